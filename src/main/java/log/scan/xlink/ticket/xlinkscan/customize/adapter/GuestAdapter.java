/*
 * Turns a JSONArray of guest objects into list rows. setList stores the array, and getCount and
 * getItem read it. getView inflates a new row each time and fills the name, phone, email and
 * sold-on date, showing a checked-in marker only for guests flagged as checked in.
 */
package log.scan.xlink.ticket.xlinkscan.customize.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import log.scan.xlink.ticket.xlinkscan.R;
import log.scan.xlink.ticket.xlinkscan.global.SharedData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestAdapter extends BaseAdapter {

    private Activity context;
    private JSONArray guestList;

    public GuestAdapter(Activity context) {
        this.context = context;
        this.guestList = null;
    }


    /**
     * Stores the reference as given. Until this is called, getCount reports zero rows.
     */
    public void setList(JSONArray guestList) {
        this.guestList = guestList;
    }


    @Override
    public int getCount() {
        if (guestList == null) {
            return 0;
        }
        return guestList.length();
    }


    @Override
    public JSONObject getItem(int position) {
        // Returns null for an empty array or for an entry that is not a JSON object.
        if (guestList.length() == 0) {
            return null;
        }
        try {
            return guestList.getJSONObject(position);
        } catch(JSONException e) {
            return null;
        }
    }


    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change if the array is replaced or reordered.
        return position;
    }


    @SuppressLint({"SetTextI18n", "ViewHolder"})
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            // Without an inflater the recycled view is returned unchanged.
            return view;
        }
        // A new row is inflated on every call, ignoring the recycled view.
        View guestItemView = inflater.inflate(R.layout.item_guest, parent, false);
        TextView txtTitle = guestItemView.findViewById(R.id.txt_title);
        TextView txtPhone = guestItemView.findViewById(R.id.txt_phone);
        TextView txtEmail = guestItemView.findViewById(R.id.txt_email);
        TextView txtDetail = guestItemView.findViewById(R.id.txt_detail);
        TextView txtCheckedIn = guestItemView.findViewById(R.id.txt_checked_in);

        try {
            JSONObject guest = guestList.getJSONObject(position);

            // All five fields are read before any view is set. A missing key, such as
            // customer_email, throws here and leaves every text and the marker at their layout
            // defaults.
            String guestName = guest.getString("customer_name");
            String guestPhone = guest.getString("customer_phone");
            String guestEmail = guest.getString("customer_email");
            String soldOn = guest.getString("ticket_soldon");
            // Read as a string. Android's org.json getString turns a JSON boolean true into
            // "true", so either form matches below.
            String checkedIn = guest.getString("is_checkedin");

            txtTitle.setText(guestName);
            txtPhone.setText(guestPhone);
            txtEmail.setText(guestEmail);

            // The one-argument formatDate is used because a sale has only a date string.
            txtDetail.setText(SharedData.formatDate(soldOn));

            // The match is exact and case-sensitive, so values such as "1" or "True" hide the
            // marker.
            if (checkedIn.equals("true")) {
                txtCheckedIn.setVisibility(View.VISIBLE);
            } else {
                txtCheckedIn.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            Log.e("EVENT", "JSON Exception - " + e.getLocalizedMessage());
        }

        return guestItemView;
    }

}
