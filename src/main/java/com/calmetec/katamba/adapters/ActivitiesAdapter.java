/*
 * Backs a list view with a JSON array of activity records, showing each row as the username
 * followed by the text, with the username highlighted by colour spans. Rows are inflated once from
 * the given layout and reused through a ViewHolder kept in the view's tag. Field values are read
 * through the hosting MainActivity's st helper. setData only swaps the array, so the caller has to
 * refresh the list itself.
 */
package com.calmetec.katamba.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calmetec.katamba.R;
import com.calmetec.katamba.base.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesAdapter extends BaseAdapter {

    Context context;
    MainActivity mActivity;
    int layoutResourceId;
    JSONArray values;

    public ActivitiesAdapter(Context context, int layoutResourceId, JSONArray values) {

        super();

        this.context = context;
        this.values = values;
        this.layoutResourceId = layoutResourceId;
        // The context must be a MainActivity, or this cast throws ClassCastException; getView
        // relies on this reference for both the inflater and the st helper.
        mActivity = (MainActivity)this.context;
    }

    @Override
    public int getCount() {
        return values.length();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position or a non-object entry yields null instead of an exception; the
        // JSONException is only printed.
        JSONObject jsonObject = null;
        try {
            jsonObject = values.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setData(JSONArray values){

        // Only the reference changes; nothing here calls notifyDataSetChanged.
        this.values = values;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        ViewHolder holder = null;

        // A null row means there is no recycled view, so one is inflated and its TextView lookup
        // is cached in the tag; a recycled row reuses that holder.
        if (row == null) {

            LayoutInflater inflater = mActivity.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.activityTextView = (TextView)row.findViewById(R.id.activityTextView);

            row.setTag(holder);

        } else {

            holder = (ViewHolder)row.getTag();
        }

        try {

            JSONObject record = values.getJSONObject(position);

            String text = mActivity.st.jsonStringObjectNullToEmpty(record, "text");
            String username = mActivity.st.jsonStringObjectNullToEmpty(record, "username");

            // Example: username "ann" and text "liked a post" give "ann liked a post", and both
            // spans below cover offsets 0 to 3, the username only.
            String t = username + " " + text;

            // Setting the text as SPANNABLE makes getText return a Spannable, so the cast on the
            // next line holds and the spans attach to the shown text.
            holder.activityTextView.setText(t, TextView.BufferType.SPANNABLE);
            Spannable s = (Spannable)holder.activityTextView.getText();
            s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, username.length(), 0);

            // An alpha of 180 out of 255 gives a mostly opaque white band behind the username.
            s.setSpan(new BackgroundColorSpan(Color.argb(180, 255, 255, 255)), 0, username.length(), 0);

            holder.activityTextView.setText(s, TextView.BufferType.SPANNABLE);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return row;
    }

    static class ViewHolder {

        TextView activityTextView;
    }
}
