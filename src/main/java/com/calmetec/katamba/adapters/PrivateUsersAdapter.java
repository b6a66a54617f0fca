/*
 * Backs a checkable, searchable list of users held in a JSON array. The selection is a list of
 * userId strings rather than row positions, so it survives both filtering and view recycling; each
 * checkbox click updates that list and puts the new count in the action bar title. The filter
 * searches orig_values, the unfiltered array, and publishes the matches into values, which
 * getCount, getItem and getView read. getSelectedValues joins the selected ids with commas for the
 * caller.
 */
package com.calmetec.katamba.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.calmetec.katamba.R;
import com.calmetec.katamba.base.MainActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateUsersAdapter extends BaseAdapter implements Filterable{

    Context context;
    MainActivity mActivity;
    int layoutResourceId;
    JSONArray values;
    /**
     * The unfiltered array that every filter pass searches; values holds either a filtered subset
     * or this same array.
     */
    JSONArray orig_values;
    /**
     * Selected ids in click order; the click handler keeps at most one copy of each.
     */
    ArrayList<String> selectedValuesArrayList = new ArrayList<String>();
    PrivateUsersAdapter privateUsersAdapter;


    public PrivateUsersAdapter(Context context, int layoutResourceId, JSONArray values) {

        super();

        this.context = context;
        this.values = values;
        // Both fields start as the same reference, so with no filter active the whole array is
        // shown.
        this.orig_values = values;
        this.layoutResourceId = layoutResourceId;
        mActivity = (MainActivity)this.context;
        privateUsersAdapter = this;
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
        // Resetting both fields drops any filter result; the selection is not cleared and may keep
        // ids that are absent from the new data.
        this.orig_values = values;
    }

    public String getSelectedValues(){

        StringBuilder result = new StringBuilder();
        for (String string : selectedValuesArrayList) {
            result.append(string);
            result.append(",");
        }
        // Example: ids "a" and "b" build "a,b," and the trailing comma is cut to give "a,b"; an
        // empty selection returns "".
        return result.length() > 0 ? result.substring(0, result.length() - 1) : "";
    }

    public int getSelectedCount(){

        return selectedValuesArrayList.size();
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        ViewHolder holder;

        if (row == null) {

            LayoutInflater inflater = mActivity.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.fullNameTextView = (TextView) row.findViewById(R.id.fullNameTextView);
            holder.usernameTextView = (TextView)row.findViewById(R.id.usernameTextView);
            holder.imageView = (SimpleDraweeView) row.findViewById(R.id.imageView);
            holder.checkBox = (CheckBox)row.findViewById(R.id.checkBox);

            row.setTag(holder);

        } else {

            holder = (ViewHolder)row.getTag();
        }

        try {

            JSONObject jsonObject = values.getJSONObject(position);

            final String userId = mActivity.st.jsonStringObjectNullToEmpty(jsonObject, "userId");
            String username = mActivity.st.jsonStringObjectNullToEmpty(jsonObject, "username");
            String fullName = mActivity.st.jsonStringObjectNullToEmpty(jsonObject, "fullName");
            String avatarUrl = mActivity.st.jsonStringObjectNullToEmpty(jsonObject, "avatarUrl");

            holder.imageView.setImageURI(Uri.parse(avatarUrl));

            holder.fullNameTextView.setText(fullName);
            holder.usernameTextView.setText("@" + username);

            // The checkbox is cleared first because a recycled row may still be checked for
            // another user; the scan then checks it only if this userId is selected.
            holder.checkBox.setChecked(false);
            for(int i = 0; i < selectedValuesArrayList.size(); i ++){

                String tmp_userId = selectedValuesArrayList.get(i);
                if(userId.equals(tmp_userId)){

                    holder.checkBox.setChecked(true);
                    break;
                }
            }

            // A new listener is attached on every bind so that it captures this row's userId. A
            // click listener is used, so the programmatic setChecked calls above do not trigger
            // it.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View buttonView) {

                        // By the time onClick runs the checkbox has already toggled, so isChecked
                        // reports the new state. Removing any existing copy before adding means
                        // unchecking only removes the id and checking leaves exactly one copy.
                        for(int i = 0; i < selectedValuesArrayList.size(); i ++){

                            String tmp_userId = selectedValuesArrayList.get(i);
                            if(userId.equals(tmp_userId)){

                                selectedValuesArrayList.remove(i);
                                break;
                            }
                        }

                        if(((CheckBox)buttonView).isChecked()){

                            selectedValuesArrayList.add(userId);
                        }

                        // The title is the privateBroadcast string followed by the count in
                        // parentheses, e.g. " (3)" after three users are checked.
                        mActivity.actionBar.setTitle(mActivity.getString(R.string.privateBroadcast) + " (" + getSelectedCount() + ")");

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return row;
    }

    static class ViewHolder {

        TextView fullNameTextView;
        TextView usernameTextView;
        SimpleDraweeView imageView;
        CheckBox checkBox;
    }

    @Override
    public Filter getFilter() {

        // performFiltering runs on a worker thread and only reads orig_values; values is replaced
        // in publishResults, which runs on the UI thread.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                // A null or empty constraint restores the full array instead of matching every
                // entry.
                if (constraint != null && constraint.length() != 0) {

                    JSONArray filterResultsData = new JSONArray();

                    for (int j = 0; j < orig_values.length(); j++){

                        try {
                            JSONObject jsonObject = orig_values.getJSONObject(j);

                            String username = mActivity.st.jsonStringObjectNullToEmpty(jsonObject, "username");
                            String fullName = mActivity.st.jsonStringObjectNullToEmpty(jsonObject, "fullName");

                            // The match is a case-sensitive substring test on username or
                            // fullName; e.g. "an" matches "ann" and "Dana" but not "ANN".
                            if (username.contains(constraint) || fullName.contains(constraint)) {

                                filterResultsData.put(jsonObject);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    results.values = filterResultsData;
                    results.count = filterResultsData.length();
                } else {

                    results.values = orig_values;
                    results.count = orig_values.length();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // This cast holds because both branches above store a JSONArray;
                // notifyDataSetChanged makes the list redraw with the new subset.
                values = (JSONArray) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
