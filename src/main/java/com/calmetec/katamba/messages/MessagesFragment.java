/*
 * Lists the logged-in user's conversations, one row per other user, and opens a ChatFragment for
 * the tapped row. A cached copy of the last full server response is parsed at start, then
 * getMessages replaces the list wholesale from the server and updates the title with the
 * new-message count. Swiping a row left shows a delete button that clears that conversation's
 * cached chat, asks the server to delete it and reloads on success. Fetches run on resume and on
 * the local "getMessages" broadcast, listened for only between onResume and onPause.
 */
package com.calmetec.katamba.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.calmetec.katamba.R;
import com.calmetec.katamba.adapters.MessagesAdapter;
import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.APICallbackListener;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.MainActivity;
import com.calmetec.katamba.base.PrefUtils;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesFragment extends BaseFragment {

    MainActivity mActivity;
    View rootView;
    SwipeMenuListView messagesListView;
    MessagesAdapter messagesAdapter;
    /**
     * Holds the "messages" array of the latest response; row positions from clicks and swipes
     * index into it, so it must stay the same array the adapter shows.
     */
    JSONArray messagesArray = new JSONArray();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        mActivity = (MainActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.messages_fragment_layout, container, false);
        mActivity.actionBar.setTitle(getString(R.string.Messages));

        messagesListView = (SwipeMenuListView) rootView.findViewById(R.id.messagesListView);

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {

                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        mActivity.getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                // set item width
                deleteItem.setWidth(200);
                // set a icon
                deleteItem.setIcon(R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
// set creator
        messagesListView.setMenuCreator(creator);

        // step 2. listener item click event
        messagesListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Index 0 is the delete button, the one item the creator adds.
                switch (index) {
                    case 0:
                        try {
                            JSONObject deleteMessageObject = messagesArray.getJSONObject(position);
                            final String deleteUserId = mActivity.st.jsonStringObjectNullToEmpty(deleteMessageObject, "userId");

                            // The chat cache is cleared before the server answers, using the key
                            // format ChatFragment reads, so reopening that chat starts fetching
                            // from offset 0.
                            PrefUtils.saveToPrefs(mActivity, deleteUserId + "_" + mActivity.st.loggedUserId + "_messagesArray", "");

                            mActivity.st.deleteMessages(deleteUserId, new APICallbackListener() {
                                @Override
                                public void onEvent(APICallback serverResponse) {
                                    boolean success = serverResponse.getSuccess();

                                    if (success) {
                                        // A successful delete reloads the whole list from the
                                        // server.
                                        getMessages();
                                    }
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // delete
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });

        // Only a leftward swipe reveals the delete button.
        messagesListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

        // Unlike the chat key, this one holds only the logged-in id, and the value is the full
        // response object, so it is parsed as an object and its "messages" array taken out.
        String savedMessagesArray = PrefUtils.getFromPrefs(mActivity, mActivity.st.loggedUserId + "_messagesArray", "");
        if (!savedMessagesArray.equals("")) {
            try {
                JSONObject savedMessagesArrayObj  = new JSONObject(savedMessagesArray);
                messagesArray = savedMessagesArrayObj.getJSONArray("messages");
            } catch (JSONException exp) {
                exp.printStackTrace();
            }
        }

        // The adapter starts with the cached array, or an empty one when the cache is missing or
        // unparsable.
        messagesAdapter = new MessagesAdapter(mActivity, R.layout.message_listview_item, messagesArray);

        messagesListView.setAdapter(messagesAdapter);
        messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try {
                    JSONObject messageObject = messagesArray.getJSONObject(position);
                    Bundle bundle = new Bundle();
                    // These keys are the ones ChatFragment reads in onCreateView.
                    bundle.putString("userId", mActivity.st.jsonStringObjectNullToEmpty(messageObject, "userId"));
                    bundle.putString("fullName", mActivity.st.jsonStringObjectNullToEmpty(messageObject, "fullName"));

                    ChatFragment chatFragment = new ChatFragment();
                    // Arguments are set before the push, so ChatFragment finds them when its view
                    // is created.
                    chatFragment.setArguments(bundle);

                    // push fragment
                    mActivity.pushFragment(mActivity.mCurrentStack, chatFragment, true, "RIGHT");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // The dialog is shown only when nothing was cached; the fetch callback hides it.
        if (messagesArray.length() == 0) {
            mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait), null);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        getMessages();
        IntentFilter iff = new IntentFilter("getMessages");
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(onNotice, iff);
        PrefUtils.saveToPrefs(mActivity, "inMessagesFragment", "1");
    }

    /**
     * Get all users chat messages
     */
    public void getMessages() {
        // Empty user id and offset request the list of all conversations rather than one chat.
        mActivity.st.getMessages("", "", new APICallbackListener() {
            @Override
            public void onEvent(APICallback serverResponse) {

                // A response arriving after the fragment is detached is ignored, since getString
                // and the adapter need it attached.
                if (isAdded()) {
                    mActivity.st.hideProgressDialogWithMessage();
                    JSONObject response = serverResponse.getObject();
                    boolean success = serverResponse.getSuccess();

                    if (success) {

                        try {
                            // The list is replaced rather than merged, so conversations deleted on
                            // the server disappear.
                            messagesArray = response.getJSONArray("messages");
                            messagesAdapter.setData(messagesArray);
                            messagesAdapter.notifyDataSetChanged();
                            // A count of "0" gives the plain title; a count of "3" appends "(3)"
                            // to it.
                            if (response.getString("newMessagesCount").equals("0")) {
                                mActivity.actionBar.setTitle(getString(R.string.Messages));
                            } else {
                                mActivity.actionBar.setTitle(getString(R.string.Messages) + "(" + response.getString("newMessagesCount") + ")");
                            }

                            // The whole response object is saved, matching the form onCreateView
                            // parses.
                            PrefUtils.saveToPrefs(mActivity, mActivity.st.loggedUserId + "_messagesArray", response.toString());
                        } catch (JSONException exp) {
                            exp.printStackTrace();
                        }

                    }
                }
            }
        });
    }

    /**
     * Each local "getMessages" broadcast reloads the full list while this fragment is resumed.
     */
    private BroadcastReceiver onNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getMessages();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(onNotice);
        // Set back to "0" so the flag is "1" only while a messages screen is resumed.
        PrefUtils.saveToPrefs(mActivity, "inMessagesFragment", "0");
    }
}
