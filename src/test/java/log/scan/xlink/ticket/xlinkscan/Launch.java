package log.scan.xlink.ticket.xlinkscan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import log.scan.xlink.ticket.xlinkscan.activity.LoginActivity;
import log.scan.xlink.ticket.xlinkscan.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ticketserver.TicketServer;

/**
 * The host's part, not a test: starts the app as a phone would, against the stand-in ticket
 * server, lets the launcher's fade run and prints what the login screen it opens holds.
 * Run it with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // Unlike AppTest, this sets the address even if one is set already; port 0 takes any free
        // port.
        System.setProperty("xlinkscan.server", new TicketServer(0).address());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No time limit: this loops until the splash finishes, letting the looper run the fade's
        // posted steps every 50 ms.
        while (!splash.isFinishing()) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Built from the intent the splash started, as the system would open it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        System.out.println("Login screen, at " + System.getProperty("xlinkscan.server") + ":");
        print(login.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Every TextView printed needs an id, since getResourceEntryName throws for a view
            // without one.
            System.out.println("  " + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId())
                    + ": \"" + text.getText() + "\"" + (text.getHint() == null ? "" : ", hint \"" + text.getHint() + "\""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
