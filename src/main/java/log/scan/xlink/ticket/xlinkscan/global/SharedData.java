package log.scan.xlink.ticket.xlinkscan.global;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * State shared between the screens: the session headers APIManager sends, the ticket code the
 * detail screen loads and the event the guest list shows.
 */
public class SharedData {

    private static SharedData instance = null;

    public String userToken;
    public String email;
    public String qrCode;
    public JSONObject selEvent;

    public static SharedData getInstance() {
        if (instance == null) {
            instance = new SharedData();
        }
        return instance;
    }

    public static String formatDate(String date, String time) {
        // A pair in another form comes back joined by one space: "2026-12-20" and "19:30" give
        // "2026-12-20 19:30".
        return formatDate(date + " " + time);
    }

    /**
     * Turns the server's "yyyy-MM-dd HH:mm:ss" into a readable form. Text in another form is
     * returned as it is.
     */
    public static String formatDate(String dateTime) {
        try {
            // Locale.US keeps month names and AM/PM in English on any device: "2026-12-20
            // 19:30:00" gives "Dec 20, 2026 7:30 PM".
            SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(server.parse(dateTime));
        } catch (ParseException e) {
            return dateTime;
        }
    }
}
