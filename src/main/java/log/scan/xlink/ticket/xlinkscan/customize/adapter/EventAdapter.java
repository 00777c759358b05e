/*
 * Turns a JSONArray of event objects into list rows. setList only stores the array reference.
 * getCount and getItem read that array, and getView inflates a new row for each position, copying
 * the name, organizer, date and time strings into a title and a detail line.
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

public class EventAdapter extends BaseAdapter {

    private Activity context;
    private JSONArray eventList;

    public EventAdapter(Activity context) {
        this.context = context;
        this.eventList = null;
    }


    /**
     * Stores the reference as given. A null array makes getCount report zero rows.
     */
    public void setList(JSONArray eventList) {
        this.eventList = eventList;
    }


    @Override
    public int getCount() {
        if (eventList == null) {
            return 0;
        }
        return eventList.length();
    }


    @Override
    public JSONObject getItem(int position) {
        // Returns null for an empty array or for an entry that is not a JSON object.
        if (eventList.length() == 0) {
            return null;
        }
        try {
            return eventList.getJSONObject(position);
        } catch(JSONException e) {
            return null;
        }
    }


    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids follow order and not event identity.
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
        // A fresh row is inflated on every call and the recycled view is ignored, hence the
        // ViewHolder lint suppression.
        View eventItemView = inflater.inflate(R.layout.item_event, parent, false);
        TextView txtTitle = eventItemView.findViewById(R.id.txt_title);
        TextView txtDetail = eventItemView.findViewById(R.id.txt_detail);

        try {
            JSONObject event = eventList.getJSONObject(position);

            // getString throws if any of the four keys is missing. Since all are read before any
            // setText, that leaves both texts at their layout defaults.
            String eventName = event.getString("event_name");
            String organizer = event.getString("event_organizer");
            String eventDate = event.getString("event_date");
            String eventTime = event.getString("event_time");

            // For example, "Gala" with organizer "Club" shows "Gala - Club", while an empty
            // organizer shows just "Gala".
            if (organizer.length() > 0) {
                txtTitle.setText(eventName + " - " + organizer);
            } else {
                txtTitle.setText(eventName);
            }
            txtDetail.setText(SharedData.formatDate(eventDate, eventTime));

        } catch (Exception e) {
            Log.e("EVENT", "JSON Exception - " + e.getLocalizedMessage());
        }

        return eventItemView;
    }

}
