/*
 * Fills a list of stream rows from a JSONArray of JSON objects, with one row for each element at
 * the same index. getView inflates a row once, caches its child views in a ViewHolder stored as
 * the row's tag, and on every call rebinds the text, avatar and preview image from the element at
 * that position. A section header shows only where the type changes from the previous element, so
 * the array is expected to be ordered in runs by type. setData can swap the array, but the list
 * must then be told to refresh.
 */
package com.calmetec.katamba.adapters;

import android.content.Context;
import android.graphics.Color;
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

public class StreamsAdapter extends BaseAdapter {

    Context context;
    int layoutResourceId;
    JSONArray values;
    MainActivity mActivity;


    public StreamsAdapter(Context context, int layoutResourceId, JSONArray values) {
        super();
        // The context must be a MainActivity; any other Context throws ClassCastException here.
        mActivity = (MainActivity) context;
        this.context = context;
        this.values = values;
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public int getCount() {
        // The count follows the current array, so it changes as soon as setData runs.
        return this.values.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the index is out of range or the element is not a JSON object, because
        // the exception is only printed.
        JSONObject jsonObject = null;
        try {
            jsonObject = this.values.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an id names a place in the list rather than a
        // particular stream.
        return position;
    }

    public void setData(JSONArray data) {
        // Only replaces the reference; rows stay as they are until notifyDataSetChanged is called
        // on this adapter.
        this.values = data;
    }


    /**
     * Holds the child views looked up once per inflated row, so recycled rows skip findViewById.
     */
    static class ViewHolder {

        TextView fullNameTextView;
        TextView usernameTextView;
        ViewGroup headerLabelContanierView;
        TextView headerLabelTextView;

        TextView typeTextView;
        TextView privateTextView;

        TextView titleTextView;
        TextView timeTextView;

        TextView watchersTextView;
        TextView likesTextView;


        SimpleDraweeView imageView;
        SimpleDraweeView previewImageView;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(this.layoutResourceId, parent, false);

            holder = new ViewHolder();

            holder.headerLabelContanierView = (ViewGroup) convertView.findViewById(R.id.headerLabelContanierView);
            holder.headerLabelTextView = (TextView) convertView.findViewById(R.id.headerLabelTextView);

            holder.typeTextView = (TextView) convertView.findViewById(R.id.typeTextView);
            holder.privateTextView = (TextView) convertView.findViewById(R.id.privateTextView);

            holder.usernameTextView = (TextView) convertView.findViewById(R.id.usernameTextView);
            holder.fullNameTextView = (TextView) convertView.findViewById(R.id.fullNameTextView);

            holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.timeTextView);

            holder.watchersTextView = (TextView) convertView.findViewById(R.id.watchersTextView);
            holder.likesTextView = (TextView) convertView.findViewById(R.id.likesTextView);

            holder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.imageView);
            holder.previewImageView = (SimpleDraweeView) convertView.findViewById(R.id.previewImageView);

            // The holder goes into the tag so the else branch can get it back when this row view
            // is reused.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {

            JSONObject object = this.values.getJSONObject(position);

            String title = mActivity.st.jsonStringObjectNullToEmpty(object, "title");
            String timeString = mActivity.st.jsonStringObjectNullToEmpty(object, "timeString");
            String likesCount = mActivity.st.jsonStringObjectNullToEmpty(object, "likesCount");
            String watchersCount = mActivity.st.jsonStringObjectNullToEmpty(object, "watchersCount");
            String username = mActivity.st.jsonStringObjectNullToEmpty(object, "username");
            String fullName = mActivity.st.jsonStringObjectNullToEmpty(object, "fullName");
            String avatarUrl = mActivity.st.jsonStringObjectNullToEmpty(object, "avatarUrl");
            String previewUrl = mActivity.st.jsonStringObjectNullToEmpty(object, "previewUrl");
            String type = mActivity.st.jsonStringObjectNullToEmpty(object, "type");
            String isPrivate = mActivity.st.jsonStringObjectNullToEmpty(object, "private");


            holder.fullNameTextView.setText(fullName);
            // A username of abc is shown as @abc.
            holder.usernameTextView.setText("@" + username);
            holder.titleTextView.setText(title);
            holder.timeTextView.setText(timeString);
            holder.likesTextView.setText(likesCount);
            holder.watchersTextView.setText(watchersCount);
            holder.imageView.setImageURI(Uri.parse(avatarUrl));
            holder.previewImageView.setImageURI(Uri.parse(previewUrl));
            // Visibility is reset on each bind because a reused row may have had its header hidden
            // for an earlier position.
            holder.headerLabelContanierView.setVisibility(View.VISIBLE);

            // Hides the header when the type matches the previous element. For types live, live,
            // replay, rows 0 and 2 show headers and row 1 hides its header.
            if (position > 0) {
                JSONObject prevObject = this.values.getJSONObject(position - 1);
                String prevtype = mActivity.st.jsonStringObjectNullToEmpty(prevObject, "type");
                if (prevtype.equals(type) == true) {
                    holder.headerLabelContanierView.setVisibility(View.GONE);
                }
            }

            // Only the values "live" and "replay" set the header text and the badge text and
            // colour.
            if (type.equals("live")) {
                holder.headerLabelTextView.setText("Live");
                holder.typeTextView.setText("LIVE");
                holder.typeTextView.setBackgroundColor(Color.parseColor("#FF2200"));
            } else if (type.equals("replay")) {
                holder.headerLabelTextView.setText("Replays");
                holder.typeTextView.setText("REPLAY");
                holder.typeTextView.setBackgroundColor(Color.parseColor("#0077FF"));
            }


            // A private value of exactly "1" shows the private label, and any other value hides
            // it.
            if (isPrivate.equals("1")) {
                holder.privateTextView.setVisibility(View.VISIBLE);
            } else {
                holder.privateTextView.setVisibility(View.GONE);
            }


        } catch (JSONException e) {
            // A JSON failure is only printed, and the row view is still returned.
            e.printStackTrace();
        }


        return convertView;
    }
}
