/*
 * Lists conversations from a JSON array of records, each row showing the avatar, full name,
 * message text, a preformatted time string and an indicator for unseen messages. Rows follow the
 * ViewHolder pattern: they are inflated and looked up once, then rebound from the record at their
 * position on every call. The indicator is shown only for records that are not marked received and
 * were not sent by the logged-in user.
 */
package com.calmetec.katamba.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calmetec.katamba.R;
import com.calmetec.katamba.base.MainActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesAdapter extends BaseAdapter{

    Context context;
    MainActivity mActivity;
    int layoutResourceId;
    JSONArray values;
    int index;

    public MessagesAdapter(Context context, int layoutResourceId, JSONArray values) {

        super();
        this.context = context;
        this.values = values;
        this.layoutResourceId = layoutResourceId;
        // The context must be a MainActivity, or this cast throws ClassCastException; the st
        // helper and loggedUserId are read through it.
        mActivity = (MainActivity)this.context;
        index = 0;
    }

    @Override
    public int getCount() {
        return values.length();
    }

    @Override
    public Object getItem(int position) {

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

        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Only a new row pays for inflation and five view lookups; a recycled row reuses the
        // holder from its tag.
        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.newIndicatorView = convertView.findViewById(R.id.newIndicatorView);
            holder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.imageView);
            holder.fullNameTextView = (TextView) convertView.findViewById(R.id.fullNameTextView);
            holder.messageTextView = (TextView) convertView.findViewById(R.id.messageTextView);
            holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder)convertView.getTag();
        }

        try {

            // Every view is set again on each bind, because a recycled row still shows the
            // previous record's values.
            JSONObject record = values.getJSONObject(position);

            String avatarUrl = mActivity.st.jsonStringObjectNullToEmpty(record, "avatarUrl");
            String senderId = mActivity.st.jsonStringObjectNullToEmpty(record, "senderId");
            String fullName = mActivity.st.jsonStringObjectNullToEmpty(record, "fullName");
            String message = mActivity.st.jsonStringObjectNullToEmpty(record, "message");
            String received = mActivity.st.jsonStringObjectNullToEmpty(record, "received");
            String timeString = mActivity.st.jsonStringObjectNullToEmpty(record, "timeString");

            holder.imageView.setImageURI(Uri.parse(avatarUrl));

            holder.fullNameTextView.setText(fullName);
            holder.messageTextView.setText(message);

            // timeString is shown exactly as stored; no timestamp conversion happens in this
            // adapter.
            holder.dateTextView.setText(timeString);

            // Example: received "0" from another user shows the indicator, while received "1" or
            // any record whose senderId is the logged user hides it. Any value other than exactly
            // "1", including an empty string, counts as not received.
            boolean signIsVisible = (!received.equals("1") && !senderId.equals(mActivity.st.loggedUserId));
            // Visibility is set both ways on every bind so that a recycled row cannot keep an
            // indicator from another record; GONE frees the indicator's space.
            holder.newIndicatorView.setVisibility(signIsVisible ? View.VISIBLE : View.GONE);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    static class ViewHolder {

        SimpleDraweeView imageView;
        TextView fullNameTextView;
        TextView messageTextView;
        TextView dateTextView;
        View newIndicatorView;
    }
}
