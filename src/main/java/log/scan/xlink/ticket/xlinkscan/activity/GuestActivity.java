/*
 * Lists the guests of the event stored in SharedData.selEvent and opens the detail screen for a
 * tapped guest. onCreate fills the header from the selected event and wires up the list. onResume
 * requests the guest list each time the screen comes to the front, so coming back from the detail
 * screen after a check-in refreshes the rows. A tap copies that row's scan_code into
 * SharedData.qrCode, which DetailActivity reads when it loads.
 */
package log.scan.xlink.ticket.xlinkscan.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import log.scan.xlink.ticket.xlinkscan.R;
import log.scan.xlink.ticket.xlinkscan.customize.adapter.GuestAdapter;
import log.scan.xlink.ticket.xlinkscan.global.APIManager;
import log.scan.xlink.ticket.xlinkscan.global.APIManagerCallback;
import log.scan.xlink.ticket.xlinkscan.global.SharedData;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuestActivity extends AppCompatActivity {

    private Toast toast;
    /**
     * Holds the latest array from the response. The adapter is given this same array, so a tapped
     * row's position indexes it directly.
     */
    private JSONArray guests;
    private GuestAdapter adapter;

    @Override
    @SuppressLint("ShowToast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest);
        toast = Toast.makeText(GuestActivity.this, "", Toast.LENGTH_LONG);
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is fetched here rather than in onCreate, so it reloads on every return to this
        // screen.
        loadGuests();
    }

    @SuppressLint("SetTextI18n")
    private void initUI() {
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

        ListView guestList = findViewById(R.id.list_guest);
        adapter = new GuestAdapter(this);
        guestList.setAdapter(adapter);
        guestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // position maps straight into guests because the adapter was given this array.
                    JSONObject obj = guests.getJSONObject(position);
                    SharedData.getInstance().qrCode = obj.getString("scan_code");
                    Intent detailIntent = new Intent(GuestActivity.this, DetailActivity.class);
                    GuestActivity.this.startActivity(detailIntent);
                } catch (Exception e) {
                    Log.d("GUEST", "JSON Exception - " + e.getLocalizedMessage());
                    showToast("Something went wrong! Try restart app!");
                }
            }
        });

        // MainActivity sets selEvent before starting this screen.
        JSONObject event = SharedData.getInstance().selEvent;
        TextView eventName = findViewById(R.id.txt_event_name);
        TextView txtDate = findViewById(R.id.txt_date);

        try {
            String strEventTitle = event.getString("event_name");
            String organizerName = event.getString("event_organizer");
            String date = event.getString("event_date");
            String time = event.getString("event_time");

            // The organizer is appended only when it is not empty. For example, "Gala" with ""
            // shows "Gala", and with "Club" shows "Gala - Club".
            if (organizerName.length() > 0) {
                eventName.setText(strEventTitle + " - " + organizerName);
            }
            else {
                eventName.setText(strEventTitle);
            }

            // A missing key in the event stops the header fill, and the error is only logged; the
            // list still works.
            txtDate.setText(SharedData.formatDate(date, time));
        } catch (Exception e) {
            Log.d("GUEST", "JSON Exception - " + e.getLocalizedMessage());
        }
    }

    private void loadGuests() {
        final APIManager txManager = APIManager.getInstance();
        txManager.setCallback(new APIManagerCallback() {
            @Override
            public void APICallback(boolean success, JSONObject result) {
                if (success) {
                    try {
                        // The guest array is read from the "data" key. If it is missing, the
                        // adapter keeps its previous list and a toast is shown.
                        guests = result.getJSONArray("data");
                        adapter.setList(guests);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        showToast("Error on parsing result!");
                    }
                }
                else {
                    showToast("Failed on getting guests!");
                }
            }
        });

        try {
            // If selEvent has no event_id, the request is never sent, only a log line is written,
            // and the list stays as it was.
            txManager.getGuestList(SharedData.getInstance().selEvent.getString("event_id"));
        } catch (Exception e) {
            Log.d("GUEST", "JSON Exception - " + e.getLocalizedMessage());
        }
    }

    private void showToast(String str) {
        toast.setText(str);
        toast.show();
    }
}
