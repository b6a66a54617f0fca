/*
 * Feeds a RecyclerView with one avatar item per watcher in a JSONArray, plus one trailing footer
 * that shows the guest watcher count. Each bound view's tag holds its position, or -1 for the
 * footer. One listener class turns a click into a callback that carries the watcher's JSON object,
 * or null for the footer. setData, setGuestWatchers and setCallback only store values, and the
 * callback must be set before any click reaches a listener.
 */
package com.calmetec.katamba.adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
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

public class WatchersAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * The two view types must differ so onCreateViewHolder can choose the layout.
     */
    private static final int TYPE_FOOTER = 0;
    private static final int TYPE_ITEM = 1;
    JSONArray values = new JSONArray();
    CallbackListener watchersCallback;
    String currentGuestWatchers = "0";
    MainActivity mActivity;

    public WatchersAdapter(MainActivity mainActivity) {
        this.mActivity = mainActivity;
    }

    @Override
    public int getItemCount() {
        // One extra slot holds the footer. With 3 watchers the count is 4: positions 0 to 2 are
        // watchers and position 3 is the footer.
        return values.length() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionFooter(position) ? TYPE_FOOTER : TYPE_ITEM;
    }

    private boolean isPositionFooter(int position) {
        // The footer is always the last position, so with an empty array the footer is the only
        // item.
        return position == values.length();
    }


    public void setData(JSONArray data) {
        this.values = data;
    }

    public void setGuestWatchers(String data) {
        currentGuestWatchers = data;
    }

    public void setCallback(CallbackListener callback) {
        this.watchersCallback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewHolder vh;
        if (viewType == TYPE_ITEM) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.watcher_recyclerview_item, parent, false);
            v.setOnClickListener(new WatcherClickListener());

            vh = new VHItem(v);

        } else if (viewType == TYPE_FOOTER) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.guestwatchers_recyclerview_item, parent, false);
            v.setOnClickListener(new WatcherClickListener());

            vh = new VHFooter(v);
        } else {

            // Reached only if getItemViewType returned something other than the two constants.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }

        return vh;

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        if (holder instanceof VHItem) {

            // Skips binding when the position is past the end of the array, where getJSONObject
            // would throw.
            if (values.length() > position) {

                try {
                    JSONObject object = this.values.getJSONObject(position);

                    String avatarUrl = mActivity.st.jsonStringObjectNullToEmpty(object, "avatarUrl");

                    ((VHItem) holder).imageView.setImageURI(Uri.parse(avatarUrl));
                    // WatcherClickListener reads this position tag to find the watcher.
                    holder.itemView.setTag(position);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        } else if (holder instanceof VHFooter) {
            ((VHFooter) holder).textView.setText("+" + currentGuestWatchers);
            ((VHFooter) holder).textView.getBackground().setAlpha(225);

            // Compared as text, so only the exact string "0" hides the footer.
            if (currentGuestWatchers.equals("0")) {
                holder.itemView.setVisibility(View.GONE);
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
            }

            // The value -1 marks the footer, so the click listener sends null instead of an
            // object.
            holder.itemView.setTag(-1);
        }

    }


    class VHItem extends ViewHolder {
        public SimpleDraweeView imageView;

        public VHItem(View itemView) {
            super(itemView);

            this.imageView = (SimpleDraweeView) itemView.findViewById(R.id.imageView);
        }
    }

    class VHFooter extends ViewHolder {
        TextView textView;

        public VHFooter(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView.findViewById(R.id.textView);
        }
    }

    public class WatcherClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v != null && v.getTag() != null) {


                // onBindViewHolder sets every tag as an Integer, so this cast holds for bound
                // views.
                int position = (Integer) v.getTag();

                // Only the footer's tag is negative.
                if (position >= 0) {

                    if (values.length() > position) {
                        try {
                            JSONObject object = values.getJSONObject(position);
                            // watchersCallback must be non-null here, and only setCallback assigns
                            // it.
                            watchersCallback.onEvent(object);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    watchersCallback.onEvent(null);
                }
            }
        }
    }


}
