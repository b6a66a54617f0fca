/*
 * Shows help entries from a JSON array, each row displaying only the record's title field. Rows
 * are inflated once from the given layout resource and reused through a ViewHolder stored in the
 * view's tag. The context must be a MainActivity, whose layout inflater and st helper getView
 * uses.
 */
package com.calmetec.katamba.adapters;

import android.content.Context;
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

public class HelpAdapter extends BaseAdapter{

    Context context;
    MainActivity mActivity;
    int layoutResourceId;
    JSONArray values;

    public HelpAdapter(Context context, int layoutResourceId, JSONArray values) {

        super();
        this.context = context;
        this.values = values;
        this.layoutResourceId = layoutResourceId;
        // This cast throws ClassCastException for any context that is not a MainActivity.
        mActivity = (MainActivity)this.context;
    }

    @Override
    public int getCount() {
        return values.length();
    }

    @Override
    public Object getItem(int position) {

        // An out-of-range position or a non-object entry returns null; the JSONException is only
        // printed.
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

        // Only the reference is replaced; the caller must notify the adapter for the list to
        // redraw.
        this.values = values;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        ViewHolder holder;

        // Inflation and the findViewById lookup happen only for a new row; recycled rows take the
        // cached holder from the tag.
        if (row == null) {

            LayoutInflater inflater = mActivity.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.textView = (TextView)row.findViewById(R.id.textView);

            row.setTag(holder);

        } else {

            holder = (ViewHolder)row.getTag();
        }

        try {

            JSONObject jsonObject = values.getJSONObject(position);

            String title = mActivity.st.jsonStringObjectNullToEmpty(jsonObject, "title");

            holder.textView.setText(title);

        } catch (JSONException e) {

            e.printStackTrace();
        }

        return row;
    }

    static class ViewHolder {

        TextView textView;
    }
}
