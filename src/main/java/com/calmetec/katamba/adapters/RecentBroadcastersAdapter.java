/*
 * Feeds a RecyclerView with broadcaster records from a JSON array, each item showing an avatar and
 * a full name. onBindViewHolder stores each item's position in its view tag; the click listener
 * reads that tag back, looks up the record and passes it to the callback supplied through
 * setCallback. setData swaps the array without notifying, so the caller must refresh the view.
 */
package com.calmetec.katamba.adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmetec.katamba.R;
import com.calmetec.katamba.base.CallbackListener;
import com.calmetec.katamba.base.MainActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentBroadcastersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    MainActivity mActivity;
    /**
     * Starting with an empty array makes getItemCount return 0 until setData is called.
     */
    JSONArray values = new JSONArray();
    /**
     * Must be set before any item is clicked, because onClick calls it without a null check.
     */
    CallbackListener topBroadcastersCallback;

    public RecentBroadcastersAdapter(MainActivity activity) {

        this.mActivity = activity;
    }

    @Override
    public int getItemCount() {
        return values.length();
    }

    public void setData(JSONArray values){

        this.values = values;
    }

    public void setCallback(CallbackListener topBroadcastersCallback){

        this.topBroadcastersCallback = topBroadcastersCallback;
    }

    public class WatcherClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (v != null && v.getTag() != null) {

                // The tag is the position stored at the last bind, not a live adapter position.
                int position = (Integer) v.getTag();

                // A negative tag sends null to the callback; a position at or past the array's end
                // sends nothing at all.
                if(position >= 0){

                    if(values.length() > (position)){

                        try {
                            JSONObject jsonObject = values.getJSONObject(position);
                            topBroadcastersCallback.onEvent(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {

                    topBroadcastersCallback.onEvent(null);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.topbroadcaster_recyclerview_item, viewGroup, false);

        // The listener keeps no per-item state; everything it needs comes from the tag and the
        // adapter's current values.
        view.setOnClickListener(new WatcherClickListener());
        return new VHItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // A position outside the array leaves the holder as it was, including its old tag.
        if(values.length() > (position)){

            try {

                JSONObject jsonObject = values.getJSONObject(position);
                String avatarUrl = mActivity.st.jsonStringObjectNullToEmpty(jsonObject, "avatarUrl");
                String fullName = mActivity.st.jsonStringObjectNullToEmpty(jsonObject, "fullName");

                ((VHItem)holder).imageView.setImageURI(Uri.parse(avatarUrl));
                ((VHItem)holder).fullNameTextView.setText(fullName);

                // Rebinding overwrites the tag, so a recycled view reports its new position when
                // it is clicked.
                holder.itemView.setTag(position);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    class VHItem extends RecyclerView.ViewHolder {

        public SimpleDraweeView imageView;
        public TextView fullNameTextView;

        public VHItem(View itemView) {

            super(itemView);

            imageView = (SimpleDraweeView)itemView.findViewById(R.id.imageView);
            fullNameTextView = (TextView)itemView.findViewById(R.id.fullNameTextView);
        }
    }
}
