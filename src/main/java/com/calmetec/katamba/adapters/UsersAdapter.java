/*
 * Lists users from a JSONArray and lets a logged-in user follow or unfollow the user on each row.
 * getView binds name, username, score and avatar, and wires a follow button whose tag holds the
 * row position. A click reads that row from the current array, records its position in the shared
 * index, and passes it to userFollowAlert, which asks for confirmation only before an unfollow.
 * userFollow then calls mActivity.st.userFollow, and in its callback calls getUsers for the same
 * user id, storing the first entry of the returned users array at index before notifying the list.
 */
package com.calmetec.katamba.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calmetec.katamba.R;
import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.APICallbackListener;
import com.calmetec.katamba.base.MainActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersAdapter extends BaseAdapter {

    Context context;
    int layoutResourceId;
    JSONArray values;
    MainActivity mActivity;
    /**
     * Position of the most recently clicked follow button. It is shared by all rows and read later
     * by the async response in userFollow.
     */
    int index;
    /**
     * A reference to this adapter, used inside the nested listeners to call notifyDataSetChanged.
     */
    UsersAdapter usersAdapter;

    public UsersAdapter(Context context, int layoutResourceId, JSONArray values) {
        super();
        this.context = context;
        this.values = values;
        this.layoutResourceId = layoutResourceId;
        // The context must be a MainActivity, or this cast throws ClassCastException.
        this.mActivity = (MainActivity) this.context;
        this.index = 0;
        this.usersAdapter = this;
    }

    @Override
    public int getCount() {
        return this.values.length();
    }

    @Override
    public Object getItem(int position) {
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
        // The position doubles as the id, so ids are not tied to particular users.
        return position;
    }

    public void setData(JSONArray data) {
        // Only swaps the array; notifyDataSetChanged must be called afterwards for the rows to
        // change.
        this.values = data;
    }


    static class ViewHolder {

        TextView fullNameTextView;
        TextView usernameTextView;
        TextView scoreTextView;
        SimpleDraweeView imageView;
        Button followButton;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(this.layoutResourceId, parent, false);

            holder = new ViewHolder();

            holder.fullNameTextView = (TextView) convertView.findViewById(R.id.fullNameTextView);
            holder.usernameTextView = (TextView) convertView.findViewById(R.id.usernameTextView);
            holder.scoreTextView = (TextView) convertView.findViewById(R.id.scoreTextView);
            holder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.imageView);
            holder.followButton = (Button) convertView.findViewById(R.id.followButton);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {

            JSONObject object = this.values.getJSONObject(position);

            final String userId = mActivity.st.jsonStringObjectNullToEmpty(object, "userId");
            String username = mActivity.st.jsonStringObjectNullToEmpty(object, "username");
            String fullName = mActivity.st.jsonStringObjectNullToEmpty(object, "fullName");
            final String following = mActivity.st.jsonStringObjectNullToEmpty(object, "following");
            String score = mActivity.st.jsonStringObjectNullToEmpty(object, "score");
            String avatarUrl = mActivity.st.jsonStringObjectNullToEmpty(object, "avatarUrl");


            holder.imageView.setImageURI(Uri.parse(avatarUrl));
            holder.fullNameTextView.setText(fullName);
            holder.usernameTextView.setText("@" + username);
            holder.scoreTextView.setText("Score: " + score);

            // The button appears only when someone is logged in and the row's user id string
            // differs from the logged-in user's id.
            if (mActivity.st.isLoggedIn == true && userId.equals(mActivity.st.loggedUserId) == false ) {
                holder.followButton.setVisibility(View.VISIBLE);
                // A following value of exactly "1" marks the row as followed; any other value
                // offers the follow action instead.
                if (following.equals("1")) {
                    holder.followButton.setText(mActivity.getString(R.string.following));
                    holder.followButton.setTextColor(Color.parseColor("#A0BE6D"));
                } else {
                    holder.followButton.setText("+ " + mActivity.getString(R.string.Follow));
                    holder.followButton.setTextColor(Color.parseColor("#000000"));
                }

                // The tag carries the position to the listener. The listener is replaced on every
                // bind and reads the row again at click time.
                holder.followButton.setTag(position);
                holder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            // Storing the position in the field tells the later async reply in
                            // userFollow which element to replace; another click before that reply
                            // arrives moves it.
                            index = Integer.parseInt(view.getTag().toString());
                            // Values are re-read at click time, so the click sees a row replaced
                            // by setData or by an earlier follow reply.
                            JSONObject object = values.getJSONObject(index);

                            String userId = mActivity.st.jsonStringObjectNullToEmpty(object, "userId");
                            String username = mActivity.st.jsonStringObjectNullToEmpty(object, "username");
                            String following = mActivity.st.jsonStringObjectNullToEmpty(object, "following");

                            userFollowAlert(userId, username, following);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else {
                holder.followButton.setVisibility(View.GONE);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }


    /**
     * When following is "1", a dialog must confirm before userFollow runs; otherwise userFollow is
     * called at once, so both paths end in the same call.
     */
    public void userFollowAlert(final String userId, final String username, final String following) {

        if (following.equals("1")) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
            // Not cancelable, so only the Unfollow or Cancel button closes the dialog.
            alertBuilder.setMessage("Unfollow @" + username + "?")
                    .setCancelable(false)
                    .setPositiveButton(mActivity.getString(R.string.Unfollow), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            userFollow(userId);
                        }
                    });
            alertBuilder.setNegativeButton(mActivity.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                // Cancel needs no action, because an AlertDialog button dismisses the dialog by
                // itself.
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alertDialog = alertBuilder.create();
            alertDialog.show();

        } else {
            userFollow(userId);
        }
    }


    public void userFollow(final String userId) {

        // The progress dialog stays up across both calls and is hidden only in the inner callback.
        mActivity.st.showProgressDialogWithMessage(mActivity.getString(R.string.PleaseWait), null);
        mActivity.st.userFollow(userId, new APICallbackListener() {
            @Override
            public void onEvent(APICallback callback) {

                // The follow call's own reply is not read; the lookup by userId runs next, and its
                // reply decides what the row shows.
                mActivity.st.getUsers("", userId, "", new APICallbackListener() {
                    @Override
                    public void onEvent(APICallback callback) {

                        mActivity.st.hideProgressDialogWithMessage();

                        JSONObject object = callback.getObject();
                        boolean success = callback.getSuccess();

                        if (success == true) {
                            try {
                                // Takes the first element of the users array; if that array is
                                // missing or empty, JSONException is thrown and the array is not
                                // changed.
                                JSONObject userObject = object.getJSONArray("users").getJSONObject(0);
                                // JSONArray.put with an existing index overwrites that element, so
                                // the row count stays the same.
                                values.put(index, userObject);
                                // Rebinding redraws the button from the new following value.
                                usersAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });

            }
        });

    }

}
