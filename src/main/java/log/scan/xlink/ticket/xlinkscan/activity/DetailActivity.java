/*
 * Shows one ticket's details on three tabs (ticket, customer and event) for the scan code held in
 * SharedData.qrCode, and lets the user toggle its check-in. onCreate builds the views, requests
 * the details and selects tab 0. When the response arrives, the whole object and its three nested
 * objects are cached in fields and all three panels are filled. Tab clicks repaint the chosen
 * panel from those cached fields without a new request. The check-in button picks check-in or undo
 * from the cached IS_CHECKED_IN flag, and a successful reply reloads the details so the button
 * label and status text follow the server.
 */
package log.scan.xlink.ticket.xlinkscan.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import log.scan.xlink.ticket.xlinkscan.R;
import log.scan.xlink.ticket.xlinkscan.global.APIManager;
import log.scan.xlink.ticket.xlinkscan.global.APIManagerCallback;
import log.scan.xlink.ticket.xlinkscan.global.SharedData;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {

    /**
     * Tab labels in index order: 0 ticket, 1 customer, 2 event. activeTab pairs each label with
     * the layout at the same index in viewList, so both lists must be filled in the same order and
     * to the same size.
     */
    ArrayList<TextView> tabList = new ArrayList<>();
    ArrayList<LinearLayout> viewList = new ArrayList<>();

    /**
     * A single Toast is created once and reused by showToast, so a new message replaces the text
     * of the one on screen instead of queuing another.
     */
    private Toast toast;

    @Override
    @SuppressLint("ShowToast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // Created with empty text and not shown here, which is why the ShowToast lint is
        // suppressed. showToast sets the text each time.
        toast = Toast.makeText(DetailActivity.this, "", Toast.LENGTH_LONG);
        initUI();
        // Until the callback stores a response, the JSON fields are null. Any fill method run
        // before then throws inside its try, and the failure is only logged.
        loadTicketDetail();
        activeTab(0);
    }

    @SuppressLint("SetTextI18n")
    private void initUI() {
        // Colouring the status bar needs API 21. Older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(0xFF0C4F9C);
        }

        ImageView btnBack = findViewById(R.id.img_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final TextView txtTicketDetailTab = findViewById(R.id.txt_ticket_detail_tab);
        final TextView txtCustomerDetailTab = findViewById(R.id.txt_customer_detail_tab);
        final TextView txtEventDetailTab = findViewById(R.id.txt_event_detail_tab);

        // The add order fixes the tab indexes used by activeTab and the click listeners below.
        tabList.add(txtTicketDetailTab);
        tabList.add(txtCustomerDetailTab);
        tabList.add(txtEventDetailTab);


        // Each tab click shows its panel and repaints it from the cached JSON. Nothing is fetched
        // again.
        txtTicketDetailTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeTab(0);
                initTicketDetails();
            }
        });

        txtCustomerDetailTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeTab(1);
                initCustomerDetails();
            }
        });

        txtEventDetailTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeTab(2);
                initEventDetails();
            }
        });

        LinearLayout layoutTicket = findViewById(R.id.layout_ticket);
        LinearLayout layoutCustomer = findViewById(R.id.layout_customer);
        LinearLayout layoutEvent = findViewById(R.id.layout_event);

        // Added in the same order as tabList, so index 0 is the ticket layout, 1 the customer
        // layout and 2 the event layout.
        viewList.add(layoutTicket);
        viewList.add(layoutCustomer);
        viewList.add(layoutEvent);

        Button btnCheckIn = findViewById(R.id.btn_check_in);
        btnCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final APIManager txManager = APIManager.getInstance();
                // Installed on the shared manager just before the request below is sent. On an
                // accepted reply the details are reloaded, which relabels the button and updates
                // the status text. Every other outcome shows the same failure toast.
                txManager.setCallback(new APIManagerCallback() {
                    @Override
                    public void APICallback(boolean success, JSONObject result) {
                        if (success) {
                            try {
                                // There are two levels of success. The callback flag says the call
                                // completed, and the result's "success" key says whether the
                                // server accepted it. A missing key throws JSONException and is
                                // treated like a refusal.
                                if (result.getBoolean("success")) {
                                    loadTicketDetail();
                                }
                                else {
                                    showToast("Failed on check-in! Try again later!");
                                }
                            } catch (JSONException e) {
                                showToast("Failed on check-in! Try again later!");
                            }
                        }
                        else {
                            showToast("Failed on check-in! Try again later!");
                        }
                    }
                });

                try {
                    // The request is chosen from the cached details: true sends undoCheckIn and
                    // false sends doCheckIn, both with the same scan code. If the details never
                    // loaded, detail is null, the read throws, and the catch shows the failure
                    // toast without sending a request.
                    if (detail.getBoolean("IS_CHECKED_IN")) {
                        txManager.undoCheckIn(SharedData.getInstance().qrCode);
                    }
                    else {
                        txManager.doCheckIn(SharedData.getInstance().qrCode);
                    }
                } catch (Exception e) {
                    showToast("Failed on check-in! Try again later!");
                }
            }
        });
    }

    /**
     * Shows the layout at index and hides the others, giving the chosen label the highlight colour
     * and the rest opaque white. For example, activeTab(2) hides the ticket and customer layouts,
     * shows the event layout, hides the check-in button and shows the status text. Index 0 does
     * the reverse for the button and the status text.
     */
    private void activeTab(int index) {
        Button btnCheckIn = findViewById(R.id.btn_check_in);
        TextView txtCheckedInStatus = findViewById(R.id.txt_checked_in_status);

        for (int i = 0; i < tabList.size(); i++) {
            TextView txtTab = tabList.get(i);
            LinearLayout layoutContent = viewList.get(i);

            if (i == index) {
                txtTab.setTextColor(0xFFFFF5E0);
                layoutContent.setVisibility(View.VISIBLE);
            }
            else {
                txtTab.setTextColor(0xFFFFFFFF);
                layoutContent.setVisibility(View.GONE);
            }
        }

        if (index == 0) {
            btnCheckIn.setVisibility(View.VISIBLE);
            txtCheckedInStatus.setVisibility(View.GONE);
        }
        else {
            btnCheckIn.setVisibility(View.GONE);
            txtCheckedInStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cached from the latest successful response. detail is the whole object and carries
     * IS_CHECKED_IN; the other three are its nested objects. All four are null until the first
     * response is parsed.
     */
    private JSONObject detail;
    private JSONObject customerDetail;
    private JSONObject ticketDetail;
    private JSONObject eventDetail;

    private void loadTicketDetail() {
        final APIManager txManager = APIManager.getInstance();
        txManager.setCallback(new APIManagerCallback() {
            @Override
            public void APICallback(boolean success, JSONObject result) {
                if (success) {
                    try {
                        // detail is assigned before the nested reads. If a nested key is missing,
                        // detail already holds the new response while the fields after the failing
                        // read keep their previous values (null on the first load). The panels are
                        // then left as they were, and a toast is shown.
                        detail = result;
                        customerDetail = result.getJSONObject("CUSTOMER_DETAILS");
                        ticketDetail = result.getJSONObject("TICKET_DETAILS");
                        eventDetail = result.getJSONObject("EVENT_DETAILS");
                        // All three panels are filled, not just the visible one, so the hidden
                        // tabs already hold current data.
                        initTicketDetails();
                        initCustomerDetails();
                        initEventDetails();
                    } catch (Exception e) {
                        showToast("Error on parsing result!");
                    }
                }
                else {
                    showToast("Failed on getting guests!");
                }
            }
        });
        // The scan code was stored by the previous screen, either from a guest-list tap in
        // GuestActivity or from a QR decode in MainActivity.
        txManager.getTicketDetails(SharedData.getInstance().qrCode);
    }

    @SuppressLint("SetTextI18n")
    private void initTicketDetails() {
        TextView eventTitle = findViewById(R.id.txt_event_title);
        TextView ticketTitle = findViewById(R.id.txt_ticket_title);

        TextView txtTicketName = findViewById(R.id.txt_ticket_name);
        TextView txtTicketBookedOn = findViewById(R.id.txt_ticket_booked_on);
        TextView txtTicketSeatsBooked = findViewById(R.id.txt_ticket_seats_booked);
        TextView txtTicketCheckIn = findViewById(R.id.txt_ticket_check_in);
        TextView txtTicketTicketPrice = findViewById(R.id.txt_ticket_ticket_price);
        TextView txtTicketTotalPaid = findViewById(R.id.txt_ticket_total_paid);

        Button btnCheckIn = findViewById(R.id.btn_check_in);

        try {
            eventTitle.setText(ticketDetail.getString("event_name"));
            ticketTitle.setText(ticketDetail.getString("ticket_name"));
            txtTicketName.setText(ticketDetail.getString("ticket_name"));
            // The sale timestamp goes through the one-argument SharedData.formatDate before
            // display.
            txtTicketBookedOn.setText(SharedData.formatDate(ticketDetail.getString("ticket_soldon")));
            txtTicketSeatsBooked.setText(ticketDetail.getString("ticket_seats"));
            // Shows the check-in count against the seats. For example, ticket_checkins "1" and
            // ticket_seats "2" give "1 / 2".
            txtTicketCheckIn.setText(ticketDetail.getString("ticket_checkins") + " / " + ticketDetail.getString("ticket_seats"));
            txtTicketTicketPrice.setText(ticketDetail.getString("ticket_price"));
            txtTicketTotalPaid.setText(ticketDetail.getString("ticket_total_price"));

            // The label matches the request the button's listener will send for the same flag.
            if (detail.getBoolean("IS_CHECKED_IN")) {
                btnCheckIn.setText("UNDO CHECK-IN");
            }
            else {
                btnCheckIn.setText("CHECK-IN");
            }

        } catch (Exception e) {
            Log.d("DETAIL", "JSON Exception - " + e.getLocalizedMessage());
        }
    }

    @SuppressLint("SetTextI18n")
    private void initCustomerDetails() {

        TextView eventTitle = findViewById(R.id.txt_event_title);
        TextView ticketTitle = findViewById(R.id.txt_ticket_title);

        TextView txtCustomerName = findViewById(R.id.txt_customer_name);
        TextView txtCustomerEmail = findViewById(R.id.txt_customer_email);
        TextView txtCustomerPhone = findViewById(R.id.txt_customer_phone);
        TextView txtCustomerAddress1 = findViewById(R.id.txt_customer_address1);
        TextView txtCustomerAddress2 = findViewById(R.id.txt_customer_address2);
        TextView txtCustomerCity = findViewById(R.id.txt_customer_city);
        TextView txtCustomerState = findViewById(R.id.txt_customer_state);
        TextView txtCustomerZip = findViewById(R.id.txt_customer_zip);
        TextView txtCheckedInStatus = findViewById(R.id.txt_checked_in_status);

        try {
            eventTitle.setText(ticketDetail.getString("event_name"));
            ticketTitle.setText(ticketDetail.getString("ticket_name"));

            txtCustomerName.setText(customerDetail.getString("customer_name"));
            txtCustomerEmail.setText(customerDetail.getString("customer_email"));
            txtCustomerPhone.setText(customerDetail.getString("customer_phone"));

            txtCustomerAddress1.setText(customerDetail.getString("customer_address1"));
            txtCustomerAddress2.setText(customerDetail.getString("customer_address2"));
            txtCustomerCity.setText(customerDetail.getString("customer_city"));
            txtCustomerState.setText(customerDetail.getString("customer_state"));
            txtCustomerZip.setText(customerDetail.getString("customer_zip"));

            // txt_checked_in_status is a single view shared with the event tab; both fill methods
            // write the same text for the same flag.
            if (detail.getBoolean("IS_CHECKED_IN")) {
                txtCheckedInStatus.setText("CHECKED-IN");
            }
            else {
                txtCheckedInStatus.setText("NOT CHECKED-IN");
            }

        } catch (Exception e) {
            Log.d("DETAIL", "JSON Exception - " + e.getLocalizedMessage());
        }
    }

    @SuppressLint("SetTextI18n")
    private void initEventDetails() {
        TextView eventTitle = findViewById(R.id.txt_event_title);
        TextView ticketTitle = findViewById(R.id.txt_ticket_title);

        TextView txtEventDateTime = findViewById(R.id.txt_event_date_time);
        TextView txtEventOrganizer = findViewById(R.id.txt_event_organizer);
        TextView txtEventAddress1 = findViewById(R.id.txt_event_address1);
        TextView txtEventAddress2 = findViewById(R.id.txt_event_address2);
        TextView txtEventCity = findViewById(R.id.txt_event_city);
        TextView txtEventState = findViewById(R.id.txt_event_state);
        TextView txtEventZip = findViewById(R.id.txt_event_zip);
        TextView txtCheckedInStatus = findViewById(R.id.txt_checked_in_status);

        try {
            eventTitle.setText(ticketDetail.getString("event_name"));
            ticketTitle.setText(ticketDetail.getString("ticket_name"));

            txtEventDateTime.setText(SharedData.formatDate(eventDetail.getString("event_date"),
                    eventDetail.getString("event_time")));
            txtEventOrganizer.setText(eventDetail.getString("event_organizer"));

            txtEventAddress1.setText(eventDetail.getString("event_address1"));
            txtEventAddress2.setText(eventDetail.getString("event_address2"));
            txtEventCity.setText(eventDetail.getString("event_city"));
            txtEventState.setText(eventDetail.getString("event_state"));
            txtEventZip.setText(eventDetail.getString("event_zip"));

            if (detail.getBoolean("IS_CHECKED_IN")) {
                txtCheckedInStatus.setText("CHECKED-IN");
            }
            else {
                txtCheckedInStatus.setText("NOT CHECKED-IN");
            }

        } catch (Exception e) {
            Log.d("DETAIL", "JSON Exception - " + e.getLocalizedMessage());
        }
    }

    /**
     * Reuses the single Toast, so a later message overwrites an earlier one still on screen.
     */
    private void showToast(String str) {
        toast.setText(str);
        toast.show();
    }
}
