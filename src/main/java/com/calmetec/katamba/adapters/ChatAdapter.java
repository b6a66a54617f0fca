/*
 * Renders a chat thread from a JSON array of message records, using one layout for the logged-in
 * user's own messages and another, with an avatar, for everyone else's. Each row also looks at its
 * neighbours: the avatar is hidden when the next record has the same sender, and the day header is
 * hidden when the previous record falls on the same calendar day. The sent field holds Unix
 * seconds, which getTime, getDay and dateIsDifferent multiply by 1000 before handing to Calendar.
 * Neighbours are found by array index, so the array order is the display order.
 */
package com.calmetec.katamba.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calmetec.katamba.R;
import com.calmetec.katamba.base.MainActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter{

    Context context;
    MainActivity mActivity;
    JSONArray values;
    int index;

    public ChatAdapter(Context context, JSONArray values) {

        super();
        this.context = context;
        this.values = values;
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


        // Recycled views are ignored and a fresh row is inflated on every call; with two layouts
        // in play, a recycled view could be of the other kind.
        try {

            JSONObject record = values.getJSONObject(position);

            String avatarUrl = mActivity.st.jsonStringObjectNullToEmpty(record, "avatarUrl");
            String senderId = mActivity.st.jsonStringObjectNullToEmpty(record, "senderId");
            String message = mActivity.st.jsonStringObjectNullToEmpty(record, "message");
            String sent = mActivity.st.jsonStringObjectNullToEmpty(record, "sent");

            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder holder = new ViewHolder();

            // Own messages are detected by comparing senderId with the logged user id as strings.
            // The mine layout has no avatar, so holder.imageView stays null on that branch and is
            // only touched under the opposite condition below.
            if (senderId.equals(mActivity.st.loggedUserId)) {

                convertView = inflater.inflate(R.layout.chat_mine_listview_item, parent, false);


            } else {

                convertView = inflater.inflate(R.layout.chat_someone_listview_item, parent, false);
                holder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.imageView);

            }

            holder.messageTextView = (TextView) convertView.findViewById(R.id.messageTextView);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);
            holder.dayTextView = (TextView) convertView.findViewById(R.id.dayTextView);

            convertView.setTag(holder);

            // The header starts visible and is hidden below only when the previous record shares
            // its calendar day, so the row at position 0 always shows it.
            holder.dayTextView.setVisibility(View.VISIBLE);

            if (!senderId.equals(mActivity.st.loggedUserId)) {

                holder.imageView.setImageURI(Uri.parse(avatarUrl));

                holder.imageView.setVisibility(View.VISIBLE);
                // Example: if records 2 and 3 share a sender, row 2's avatar becomes INVISIBLE
                // (keeping its space) so that only the last message of a run shows it. Position 0
                // skips this check and keeps its avatar, and the last row has no next record, so
                // it keeps its avatar too.
                if (position > 0) {
                    if (values.length() > (position + 1)) {
                        JSONObject nextRecord = values.getJSONObject(position + 1);
                        String nextUserId = mActivity.st.jsonStringObjectNullToEmpty(nextRecord, "senderId");
                        if (senderId.equals(nextUserId)) {
                            holder.imageView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

            // if some previous record exists
            if(position > 0){

                JSONObject prevRecord = values.getJSONObject(position - 1);
                String prevSent = mActivity.st.jsonStringObjectNullToEmpty(prevRecord, "sent");

                // Example: two messages an hour apart on the same local day give false and the
                // header is hidden; a pair that crosses local midnight gives true and the header
                // stays.
                boolean dateIsDiff = dateIsDifferent(sent, prevSent);

                if(!dateIsDiff){

                    holder.dayTextView.setVisibility(View.GONE);
                }
            }

            holder.messageTextView.setText(message);

            // Long.parseLong throws NumberFormatException, which this catch does not handle, when
            // sent is empty or not numeric.
            holder.timeTextView.setText(getTime(Long.parseLong(sent)));
            holder.dayTextView.setText(getDay(Long.parseLong(sent)));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    static class ViewHolder {

        SimpleDraweeView imageView;
        TextView messageTextView;
        TextView timeTextView;
        TextView dayTextView;
    }

    private String getTime(long timestamp){
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        // Seconds become milliseconds here, e.g. 90061 becomes 90061000; HH is the 24-hour clock,
        // so a mid-afternoon message prints like "15:05".
        cal.setTimeInMillis(timestamp * 1000);
        String time = DateFormat.format("HH:mm", cal).toString();
        return time;
    }

    private String getDay(long timestamp){

        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestamp * 1000);
        // The pattern gives a two-digit day followed by the full month name, with no year.
        String day = DateFormat.format("dd MMMM", cal).toString();
        return day;
    }

    // timestamps are in seconds
    private boolean dateIsDifferent(String startDate, String endDate) {

        // Day of month, month and year are compared, in the default time zone.
        boolean result = false;

        Calendar cal = Calendar.getInstance();
        // One Calendar serves both timestamps; day, month and year are read before the next
        // setTimeInMillis overwrites them.
        cal.setTimeInMillis(Long.parseLong(startDate) * 1000);
        int startDay = cal.get(Calendar.DAY_OF_MONTH);
        int startMonth = cal.get(Calendar.MONTH);
        int startYear = cal.get(Calendar.YEAR);

        cal.setTimeInMillis(Long.parseLong(endDate) * 1000);
        int endDay = cal.get(Calendar.DAY_OF_MONTH);
        int endMonth = cal.get(Calendar.MONTH);
        int endYear = cal.get(Calendar.YEAR);

        // All three fields are compared, so the same day and month in two different years counts
        // as different.
        if (endDay != startDay || endMonth != startMonth || endYear != startYear) {
            result = true;
        }

        return result;
    }
}
