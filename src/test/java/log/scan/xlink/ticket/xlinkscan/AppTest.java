/*
 * Drives every screen of the app through Robolectric against a TicketServer on the loopback
 * address, whose URL reaches the app through the xlinkscan.server system property. Each test
 * builds an activity, acts on its views, then calls await, which runs the main looper while the
 * app's AsyncTask requests finish; next reads the intent an activity started and builds that
 * screen from it. The SharedData singleton carries the chosen event and the scan code between
 * screens, so tests set qrCode before building DetailActivity. Check-in counts live in the
 * server's memory for the whole run, so a test that changes them undoes its change or uses a
 * ticket no other test touches.
 */
package log.scan.xlink.ticket.xlinkscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.budiyev.android.codescanner.CodeScannerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import log.scan.xlink.ticket.xlinkscan.activity.DetailActivity;
import log.scan.xlink.ticket.xlinkscan.activity.GuestActivity;
import log.scan.xlink.ticket.xlinkscan.activity.LoginActivity;
import log.scan.xlink.ticket.xlinkscan.activity.MainActivity;
import log.scan.xlink.ticket.xlinkscan.activity.SplashActivity;
import log.scan.xlink.ticket.xlinkscan.global.SharedData;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ticketserver.TicketServer;

/** The app's jobs, screen by screen, against the stand-in ticket server over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * A key the server accepts at login; wrongOrEmptyKeyIsRefused shows that other keys, including
     * an empty one, are refused.
     */
    private static final String KEY = "XLINK-2026";

    @BeforeClass
    public static void startServer() throws Exception {
        // APIManager reads the address once, so one server serves the whole run.
        if (System.getProperty("xlinkscan.server") == null) {
            // Port 0 asks the system for any free port, and address() then reports the chosen one;
            // a property already set, by -D or by an earlier class in the same JVM, is kept.
            System.setProperty("xlinkscan.server", new TicketServer(0).address());
        }
    }

    @After
    public void settle() throws Exception {
        // A request still under way would answer the next test's callback.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The cast works because AsyncTask's shared pool is a ThreadPoolExecutor; waiting for no
        // active worker and an empty queue means every request has returned, within await's 10 s
        // limit.
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // Runs the callbacks those requests posted, so they land before the next test's setup
        // rather than during it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void splashFadesThenOpensLogin() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The fade changes the logo only on the main thread, so it waits while that is held.
        View logo = splash.findViewById(R.id.img_icon);
        float alpha = logo.getAlpha();
        Thread.sleep(100);
        assertEquals(alpha, logo.getAlpha(), 0f);
        // Each await round idles the looper, which lets the fade run to its end and the splash
        // finish itself.
        await(splash::isFinishing);
        // await gives up silently after 10 s, so the outcome is still asserted here.
        assertTrue(splash.isFinishing());
        next(splash, LoginActivity.class);
    }

    @Test
    public void loginWithTheKeyOpensMainAndClearsTheField() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(login, KEY);
        assertEquals("Login success!", ShadowToast.getTextOfLatestToast());
        // A successful login empties the key field before MainActivity opens.
        assertEquals("", text(login, R.id.edt_auth));
        next(login, MainActivity.class);
    }

    @Test
    public void wrongOrEmptyKeyIsRefused() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (String key : new String[] {"wrong-key", ""}) {
            // The toast count is cumulative, so it is reset each round; otherwise login's await
            // would return at once on the previous round's toast.
            ShadowToast.reset();
            login(login, key);
            assertEquals("Failed on login! Try again!", ShadowToast.getTextOfLatestToast());
            // Null means neither key started any activity.
            assertNull(shadowOf(login).getNextStartedActivity());
        }
    }

    @Test
    public void eventListLoadsAndReloadsOnItsTab() throws Exception {
        MainActivity main = loggedIn();
        ListView events = main.findViewById(R.id.list_events);
        // Two rows are expected from the server's event data.
        assertEquals(2, events.getCount());
        View first = events.getAdapter().getView(0, null, events);
        assertEquals("Winter Jazz Night - Blue Note Club", text(first, R.id.txt_title));
        // The server's yyyy-MM-dd HH:mm:ss value is shown as SharedData.formatDate turns it into
        // MMM d, yyyy h:mm a.
        assertEquals("Dec 20, 2026 7:30 PM", text(first, R.id.txt_detail));
        assertEquals("City Marathon Expo", text(events.getAdapter().getView(1, null, events), R.id.txt_title));

        // The reload returns the same data, so it is detected by object identity rather than by
        // content.
        Object shown = events.getAdapter().getItem(0);
        main.findViewById(R.id.txt_event_list_tab).performClick();
        await(() -> events.getAdapter().getItem(0) != shown);
        assertNotSame(shown, events.getAdapter().getItem(0));
    }

    @Test
    public void eventOpensItsGuestList() throws Exception {
        MainActivity main = loggedIn();
        ListView events = main.findViewById(R.id.list_events);
        // A null view still reaches the list's click listener, which stores the event in
        // SharedData.selEvent.
        events.performItemClick(null, 0, 0);
        assertEquals("1", SharedData.getInstance().selEvent.getString("event_id"));

        // The guest screen takes its title and date from the event stored in selEvent.
        GuestActivity guest = next(main, GuestActivity.class);
        assertEquals("Winter Jazz Night - Blue Note Club", text(guest, R.id.txt_event_name));
        assertEquals("Dec 20, 2026 7:30 PM", text(guest, R.id.txt_date));
        ListView guests = guest.findViewById(R.id.list_guest);
        // The guests come from a separate request for the event's id, so the list is empty until
        // it returns.
        await(() -> guests.getCount() > 0);
        assertEquals(3, guests.getCount());
        View ana = guests.getAdapter().getView(0, null, guests);
        assertEquals("Ana Lopez", text(ana, R.id.txt_title));
        assertEquals("555-0101", text(ana, R.id.txt_phone));
        assertEquals("ana@mail.example", text(ana, R.id.txt_email));
        assertEquals("Nov 2, 2026 10:15 AM", text(ana, R.id.txt_detail));
        // The checked-in label follows is_checkedin: hidden for the first guest, shown for the
        // second.
        assertEquals(View.GONE, ana.findViewById(R.id.txt_checked_in).getVisibility());
        View ben = guests.getAdapter().getView(1, null, guests);
        assertEquals(View.VISIBLE, ben.findViewById(R.id.txt_checked_in).getVisibility());

        guests.performItemClick(null, 1, 1);
        // Tapping a guest stores that row's scan_code as the code DetailActivity will load.
        assertEquals("TK-1002", SharedData.getInstance().qrCode);
        next(guest, DetailActivity.class);
        guest.findViewById(R.id.img_back).performClick();
        assertTrue(guest.isFinishing());
    }

    @Test
    public void ticketDetailFillsItsThreeTabs() throws Exception {
        // The detail helper sets the code first, because DetailActivity reads qrCode when it is
        // created, then waits for the reply.
        DetailActivity detail = detail("TK-1001");
        assertEquals("Winter Jazz Night", text(detail, R.id.txt_event_title));
        assertEquals("VIP Table", text(detail, R.id.txt_ticket_name));
        assertEquals("Nov 2, 2026 10:15 AM", text(detail, R.id.txt_ticket_booked_on));
        // Check-ins are shown as checkins / seats: "0 / 2" is a two-seat ticket with no one in
        // yet.
        assertEquals("0 / 2", text(detail, R.id.txt_ticket_check_in));
        assertEquals("90.00", text(detail, R.id.txt_ticket_total_paid));
        // With the ticket not fully checked in, the button offers check-in and the status says so.
        assertEquals("CHECK-IN", text(detail, R.id.btn_check_in));
        assertEquals("NOT CHECKED-IN", text(detail, R.id.txt_checked_in_status));

        // Each tab shows only its own layout; the check-in button belongs to the ticket tab and
        // hides with it.
        detail.findViewById(R.id.txt_customer_detail_tab).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_customer).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.layout_ticket).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_check_in).getVisibility());
        assertEquals("Ana Lopez", text(detail, R.id.txt_customer_name));
        assertEquals("Apt 3", text(detail, R.id.txt_customer_address2));

        detail.findViewById(R.id.txt_event_detail_tab).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_event).getVisibility());
        assertEquals("Dec 20, 2026 7:30 PM", text(detail, R.id.txt_event_date_time));
        assertEquals("Blue Note Club", text(detail, R.id.txt_event_organizer));

        detail.findViewById(R.id.img_back).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void unknownCodeCannotBeParsed() throws Exception {
        // The server answers an unknown code with an object that holds only a message, so the
        // app's parsing of the detail keys fails.
        SharedData.getInstance().qrCode = "NO-SUCH-CODE";
        Robolectric.buildActivity(DetailActivity.class).setup();
        // No field gets filled on failure, so the test waits for the toast instead.
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Error on parsing result!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkInAndUndoFollowTheServer() throws Exception {
        // This ticket has one seat, so one check-in fills it: 0 + 1 = 1 of 1, and the server then
        // reports it as checked in.
        DetailActivity detail = detail("TK-1003");
        detail.findViewById(R.id.btn_check_in).performClick();
        // The button text changes only after the server's reply, so the test waits on it.
        await(() -> text(detail, R.id.btn_check_in).equals("UNDO CHECK-IN"));
        assertEquals("1 / 1", text(detail, R.id.txt_ticket_check_in));
        assertEquals("CHECKED-IN", text(detail, R.id.txt_checked_in_status));

        detail.findViewById(R.id.btn_check_in).performClick();
        // The undo step brings the count back to 0, leaving this ticket as it was for later tests.
        await(() -> text(detail, R.id.btn_check_in).equals("CHECK-IN"));
        assertEquals("0 / 1", text(detail, R.id.txt_ticket_check_in));
        assertEquals("NOT CHECKED-IN", text(detail, R.id.txt_checked_in_status));
    }

    @Test
    public void refusedCheckInShowsTheFailure() throws Exception {
        DetailActivity detail = detail("TK-2002");
        // Another scanner checks the only seat in after this screen loaded it.
        new URL(System.getProperty("xlinkscan.server") + "/admin/ajax_checkin/TK-2002").openStream().close();
        detail.findViewById(R.id.btn_check_in).performClick();
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Failed on check-in! Try again later!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannedCodeOpensItsTicketUntilTheListTabStopsThePreview() throws Exception {
        // Without this grant the scanner's startPreview throws a SecurityException, as the next
        // test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The controller is kept so the test can pause and resume the screen later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        CodeScannerView scanner = main.findViewById(R.id.scanner_view);
        main.findViewById(R.id.txt_scan_ticket_tab).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_scan_ticket).getVisibility());

        // The frame is decoded on the spot; the callback stores the text as qrCode and starts
        // DetailActivity.
        scanner.onPreviewFrame(qrCode("TK-2001"));
        assertEquals("TK-2001", SharedData.getInstance().qrCode);
        next(main, DetailActivity.class);

        // The camera is let go while another screen covers this one, and taken again on return.
        screen.pause();
        // While the screen is paused the preview is stopped, so this frame is ignored and the code
        // stays unchanged.
        scanner.onPreviewFrame(qrCode("TK-1001"));
        assertEquals("TK-2001", SharedData.getInstance().qrCode);
        screen.resume();
        // Resuming restarts the preview, so the same frame is now decoded.
        scanner.onPreviewFrame(qrCode("TK-1001"));
        assertEquals("TK-1001", SharedData.getInstance().qrCode);

        main.findViewById(R.id.txt_event_list_tab).performClick();
        // Leaving the scan tab stops the preview, so this code is ignored.
        scanner.onPreviewFrame(qrCode("TK-2001"));
        assertEquals("TK-1001", SharedData.getInstance().qrCode);
    }

    @Test
    public void cameraWithoutPermissionFallsBackToTheEventList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.txt_scan_ticket_tab).performClick();
        // The refused permission surfaces as a toast, and the screen switches back to the event
        // list.
        assertEquals("Error occurred on camera use! Try again later!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_event_list).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_scan_ticket).getVisibility());
    }

    @Test
    public void logoutReturnsToAnEmptyLoginAndBackDoesNothing() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(login, KEY);
        MainActivity main = next(login, MainActivity.class);
        // A full back press, key down then key up, leaves MainActivity running.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(main.isFinishing());

        main.findViewById(R.id.img_logout).performClick();
        // Logout finishes MainActivity; the login field was already emptied by the successful
        // login.
        assertTrue(main.isFinishing());
        assertEquals("", text(login, R.id.edt_auth));
    }

    @Test
    public void dateInAnotherFormIsShownAsItCame() {
        // Without seconds the text fails the server pattern, so formatDate returns the joined
        // "date time" string unchanged.
        assertEquals("2026-12-20 19:30", SharedData.formatDate("2026-12-20", "19:30"));
    }

    private static void login(LoginActivity login, String key) throws Exception {
        ((TextView) login.findViewById(R.id.edt_auth)).setText(key);
        login.findViewById(R.id.btn_auth).performClick();
        // Any toast counts as the outcome, success or failure, which is why callers that log in
        // twice reset the count.
        await(() -> ShadowToast.shownToastCount() > 0);
    }

    /** Logs in and waits for the event list. */
    private static MainActivity loggedIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login(login, KEY);
        MainActivity main = next(login, MainActivity.class);
        ListView events = main.findViewById(R.id.list_events);
        // The list fills only after the events request returns.
        await(() -> events.getCount() > 0);
        return main;
    }

    private static DetailActivity detail(String code) throws Exception {
        SharedData.getInstance().qrCode = code;
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
        // The ticket name is empty until the detail request returns.
        await(() -> text(detail, R.id.txt_ticket_name).length() > 0);
        return detail;
    }

    /** Opens the screen that from asked for, as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The screen that was started must be the one expected; a different class fails here.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the started intent itself, so anything the sender put in it
        // arrives.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Lets the background requests and the main looper run until done holds, or 10 s pass. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms make the 10 s limit; a timeout ends quietly, and callers
        // assert afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Sleeping lets background threads finish, and idling runs what they posted to the
            // main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity activity, int id) {
        // The decor view covers the whole window, so any view of the screen can be found from it.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Bitmap qrCode(String code) throws Exception {
        // Each module of the 200 x 200 matrix is copied into one pixel, black for set and white
        // for clear, so the scanner's zxing reader can find the code.
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                frame.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return frame;
    }
}
