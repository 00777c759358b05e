/*
 * Home screen with two tabs: the event list (index 0) and the QR scanner (index 1). Tapping an
 * event stores it in SharedData.selEvent and opens GuestActivity. A decoded code is stored in
 * SharedData.qrCode and opens DetailActivity. The camera preview starts when tab 1 is chosen and
 * is released in onPause. onResume restarts it only if the scanner layout is still visible. The
 * logout icon finishes this activity, and the back key does nothing.
 */
package log.scan.xlink.ticket.xlinkscan.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

import java.util.ArrayList;

import log.scan.xlink.ticket.xlinkscan.R;
import log.scan.xlink.ticket.xlinkscan.customize.adapter.EventAdapter;
import log.scan.xlink.ticket.xlinkscan.global.APIManager;
import log.scan.xlink.ticket.xlinkscan.global.APIManagerCallback;
import log.scan.xlink.ticket.xlinkscan.global.SharedData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private CodeScanner mCodeScanner;
    /**
     * Parallel to viewList by index: 0 event list, 1 scanner. activeTab relies on both lists
     * having the same order and size.
     */
    ArrayList<TextView> tabList = new ArrayList<>();
    ArrayList<LinearLayout> viewList = new ArrayList<>();

    private Toast toast;
    private JSONArray events;

    private EventAdapter adapter;

    @Override
    @SuppressLint("ShowToast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        initUI();
        // The toast is created after initUI, which is fine because the listeners wired there call
        // showToast only when they fire later.
        toast = Toast.makeText(MainActivity.this, "", Toast.LENGTH_LONG);

        String[] permissions = new String[] {
                Manifest.permission.CAMERA
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above, camera access is requested at runtime with request code 200.
            // Older versions grant it at install.
            requestPermissions(permissions, 200);
        }

        // Starting on tab 0 means the camera preview is not started at launch.
        activeTab(0);
        loadEventList();
    }

    private void initUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(0xFF0C4F9C);
        }

        final TextView txtEventListTab = findViewById(R.id.txt_event_list_tab);
        final TextView txtScanTicketTab = findViewById(R.id.txt_scan_ticket_tab);

        tabList.add(txtEventListTab);
        tabList.add(txtScanTicketTab);

        txtEventListTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeTab(0);
                // Leaving the scanner tab stops the preview before the event list is reloaded.
                stopScanQRCode();
                loadEventList();
            }
        });

        txtScanTicketTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeTab(1);
                startScanQRCode();
            }
        });

        LinearLayout eventListLayout = findViewById(R.id.layout_event_list);
        LinearLayout scanTicketLayout = findViewById(R.id.layout_scan_ticket);

        viewList.add(eventListLayout);
        viewList.add(scanTicketLayout);

        ImageView btnLogout = findViewById(R.id.img_logout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final CodeScannerView scannerView = findViewById(R.id.scanner_view);
        mCodeScanner = new CodeScanner(this, scannerView);
        // Decoding is limited to the library's two-dimensional formats, which include QR codes.
        mCodeScanner.setFormats(CodeScanner.TWO_DIMENSIONAL_FORMATS);
        mCodeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                // The decoded text is stored and the detail screen started from the main thread,
                // where starting an activity belongs.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The scanner preview is not stopped here but in onPause, once the detail
                        // screen covers this one. The detail screen reads this shared code, so a
                        // decode before then overwrites it.
                        SharedData.getInstance().qrCode = result.getText();
                        Intent detailIntent = new Intent(MainActivity.this, DetailActivity.class);
                        MainActivity.this.startActivity(detailIntent);
                    }
                });
            }
        });

        ListView eventList = findViewById(R.id.list_events);
        adapter = new EventAdapter(this);
        eventList.setAdapter(adapter);
        eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // position indexes events directly because the adapter was given this same
                    // array.
                    JSONObject obj = events.getJSONObject(position);
                    SharedData.getInstance().selEvent = obj;
                    Intent guestIntent = new Intent(MainActivity.this, GuestActivity.class);
                    MainActivity.this.startActivity(guestIntent);
                } catch (JSONException e) {
                    Log.d("EVENT", "JSON Exception - " + e.getLocalizedMessage());
                    showToast("Something went wrong! Try restart app!");
                }
            }
        });
    }

    /**
     * Shows the layout at index and hides the other, giving the chosen label the highlight colour
     * and the other opaque white.
     */
    private void activeTab(int index) {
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
    }

    /**
     * If startPreview throws, a toast is shown and the screen falls back to the event tab, so an
     * empty scanner panel is not left on screen.
     */
    private void startScanQRCode() {
        try {
            mCodeScanner.startPreview();
        }
        catch (Exception e) {
            showToast("Error occurred on camera use! Try again later!");
            activeTab(0);
        }

    }

    private void stopScanQRCode() {
        mCodeScanner.stopPreview();
    }

    /** The camera is released while another screen covers this one and taken again on return. */
    @Override
    protected void onResume() {
        super.onResume();
        // The visibility of viewList.get(1), the scanner layout, is how this code knows the
        // scanner tab is the selected one.
        if (viewList.get(1).getVisibility() == View.VISIBLE) {
            startScanQRCode();
        }
    }

    @Override
    protected void onPause() {
        // Camera resources are released before the framework's pause handling runs.
        mCodeScanner.releaseResources();
        super.onPause();
    }

    private void loadEventList() {
        final APIManager txManager = APIManager.getInstance();
        txManager.setCallback(new APIManagerCallback() {
            @Override
            public void APICallback(boolean success, JSONObject result) {
                if (success) {
                    try {
                        // The event array is read from the "events" key. If it is missing, the
                        // adapter keeps its previous list and a toast is shown.
                        events = result.getJSONArray("events");
                        adapter.setList(events);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        showToast("Error on parsing result!");
                    }
                }
                else {
                    showToast("Failed on getting events!");
                }
            }
        });
        // The event list request uses no parameters from SharedData.
        txManager.getEventList();
    }

    private void showToast(String str) {
        toast.setText(str);
        toast.show();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

}
