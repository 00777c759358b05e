/*
 * Stand-in for the ticket server behind APIManager, which can't be had here: a small HTTP server on
 * 127.0.0.1 that serves the app's six calls from tickets.json beside it and keeps check-ins in
 * memory. Start it alone with: TicketServer [port]
 */
package ticketserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketServer {

    // The calls come after whatever prefix the app's address has: .../app/{call}/{argument}
    private static final Pattern CALL = Pattern.compile(".*/(?:app|admin)/(\\w+)(?:/([^/]*))?");

    private final JSONObject data;
    private final HttpServer server;

    public TicketServer(int port) throws IOException, JSONException {
        try (InputStream in = TicketServer.class.getResourceAsStream("tickets.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        TicketServer server = new TicketServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Ticket server at " + server.address());
    }

    /** The address to give the app as its server. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/index.php";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        Matcher call = CALL.matcher(exchange.getRequestURI().getPath());
        try {
            reply = call.matches() ? reply(call.group(1), call.group(2)) : null;
        } catch (JSONException e) {
            reply = null;
        }
        if (reply == null) {
            status = 404;
            reply = "Not found";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String reply(String call, String argument) throws JSONException {
        switch (call) {
            case "validate_app_password":
                return data.getString("app_password").equals(argument) ? "1" : "0";
            case "all_events":
                return new JSONObject().put("events", data.getJSONArray("events")).toString();
            case "guest_list":
                return new JSONObject().put("data", guests(argument)).toString();
            case "ticket_detail":
                return detail(find("tickets", "scan_code", argument)).toString();
            case "ajax_checkin":
                return checkIn(find("tickets", "scan_code", argument), 1).toString();
            case "ajax_undo_checkin":
                return checkIn(find("tickets", "scan_code", argument), -1).toString();
            default:
                return null;
        }
    }

    private JSONArray guests(String eventId) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray tickets = data.getJSONArray("tickets");
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject ticket = tickets.getJSONObject(i);
            if (ticket.getString("event_id").equals(eventId)) {
                rows.put(new JSONObject(ticket.getJSONObject("customer"),
                        new String[] {"customer_name", "customer_phone", "customer_email"})
                        .put("ticket_soldon", ticket.getString("ticket_soldon"))
                        .put("is_checkedin", isCheckedIn(ticket))
                        .put("scan_code", ticket.getString("scan_code")));
            }
        }
        return rows;
    }

    private JSONObject detail(JSONObject ticket) throws JSONException {
        if (ticket == null) {
            return new JSONObject().put("message", "No ticket for that code");
        }
        JSONObject event = find("events", "event_id", ticket.getString("event_id"));
        JSONObject ticketDetails = new JSONObject(ticket, new String[] {"ticket_name", "ticket_soldon",
                "ticket_seats", "ticket_checkins", "ticket_price", "ticket_total_price"});
        return new JSONObject()
                .put("IS_CHECKED_IN", isCheckedIn(ticket))
                .put("TICKET_DETAILS", ticketDetails.put("event_name", event.getString("event_name")))
                .put("CUSTOMER_DETAILS", ticket.getJSONObject("customer"))
                .put("EVENT_DETAILS", event);
    }

    /** Checks one more seat in (step 1) or undoes one (step -1), within 0 and the ticket's seats. */
    private JSONObject checkIn(JSONObject ticket, int step) throws JSONException {
        boolean success = false;
        if (ticket != null) {
            int checkins = ticket.getInt("ticket_checkins") + step;
            success = checkins >= 0 && checkins <= ticket.getInt("ticket_seats");
            if (success) {
                ticket.put("ticket_checkins", checkins);
            }
        }
        return new JSONObject().put("success", success);
    }

    private static boolean isCheckedIn(JSONObject ticket) throws JSONException {
        return ticket.getInt("ticket_checkins") == ticket.getInt("ticket_seats");
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }
}
