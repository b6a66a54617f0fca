/*
 * Shows one conversation between the logged-in user and the user whose id arrives in the fragment
 * arguments. Messages cached in preferences are shown at once, then getMessages asks the server
 * for messages past the count already held and appends them, saving the whole array back to the
 * cache. Sending posts the trimmed text and refetches on success. Fetches also run on each resume,
 * on swipe refresh and on a local "getMessages" broadcast, which is listened for only between
 * onResume and onPause.
 */
package com.calmetec.katamba.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.calmetec.katamba.R;
import com.calmetec.katamba.adapters.ChatAdapter;
import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.APICallbackListener;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.MainActivity;
import com.calmetec.katamba.base.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreate, before onCreateView runs; its st field makes every server call, shows and
     * hides the progress dialog, and supplies the logged-in user id.
     */
    MainActivity mActivity;
    View rootView;
    ListView messagesListView;
    ChatAdapter chatAdapter;
    EditText messageText;
    Button sendButton;
    /**
     * Kept in display order and only grown by appending; its length is the offset for the next
     * fetch.
     */
    JSONArray messagesArray = new JSONArray();
    /**
     * These defaults stay in use only when no arguments bundle was given.
     */
    String userId = "0";
    String fullName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        mActivity = (MainActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chat_fragment_layout, container, false);
        Bundle bundle = getArguments();

        if (bundle != null) {
            // Keys match those MessagesFragment puts when it opens this fragment.
            userId = bundle.getString("userId");
            fullName = bundle.getString("fullName");
            mActivity.actionBar.setTitle(fullName);
        }
        messagesListView = (ListView) rootView.findViewById(R.id.messagesListView);
        messageText = (EditText) rootView.findViewById(R.id.messageText);
        sendButton = (Button) rootView.findViewById(R.id.sendButton);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String message = messageText.getText().toString();
                message = message.trim();
                // The field is cleared before the request whatever its outcome, and
                // whitespace-only input sends nothing.
                messageText.setText("");
                if (!message.equals("")) {
                    mActivity.st.sendMessage(userId, message, new APICallbackListener() {
                        @Override
                        public void onEvent(APICallback serverResponse) {
                            boolean success = serverResponse.getSuccess();
                            if (success) {
                                // Refetching rather than appending locally makes the sent message
                                // appear in the form the server returns it.
                                getMessages();
                            }
                        }
                    });
                }

            }
        });

        // The cache key joins both ids, e.g. user 42 seen by logged user 7 gives
        // "42_7_messagesArray", so each conversation per account has its own entry;
        // MessagesFragment clears this same key when a conversation is deleted.
        String savedMessagesArray = PrefUtils.getFromPrefs(mActivity, userId + "_" + mActivity.st.loggedUserId + "_messagesArray", "");
        if (!savedMessagesArray.equals("")) {
            try {
                // On a parse failure the array stays empty, so the progress dialog below is shown
                // and the first fetch starts from offset 0.
                messagesArray  = new JSONArray(savedMessagesArray);
            } catch (JSONException exp) {
                exp.printStackTrace();
            }
        }

        chatAdapter = new ChatAdapter(mActivity, messagesArray);
        messagesListView.setAdapter(chatAdapter);
        messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Close the keyboard
                InputMethodManager inputManager = (InputMethodManager)
                        mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

            }
        });

        // Scrolling is posted, so it runs after the list has laid out its rows.
        scrollMyListViewToBottom();

        // The dialog is shown only when nothing was cached; the fetch callback hides it on any
        // response.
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
        // Set to "1" while this screen is resumed and back to "0" in onPause; MessagesFragment
        // writes the same key.
        PrefUtils.saveToPrefs(mActivity, "inMessagesFragment", "1");
    }

    /**
     * Get chat messages from server
     */
    public void getMessages() {

        // Captured when the request starts, so the callback can tell how many messages were
        // appended while it was in flight.
        final int offset = messagesArray.length();
        mActivity.st.getMessages(userId, Integer.toString(offset), new APICallbackListener() {
            @Override
            public void onEvent(APICallback serverResponse) {

                mActivity.st.hideProgressDialogWithMessage();
                JSONObject response = serverResponse.getObject();
                boolean success = serverResponse.getSuccess();
                if (success) {

                    try {
                        JSONArray messages = response.getJSONArray("messages");
                        if (messages.length() > 0) {
                            // Messages that an overlapping fetch from the same offset already
                            // added are skipped.
                            for (int i = messagesArray.length() - offset; i < response.getJSONArray("messages").length(); i++) {
                                messagesArray.put(response.getJSONArray("messages").get(i));
                            }

                            chatAdapter.setData(messagesArray);
                            chatAdapter.notifyDataSetChanged();
                            // The whole array is saved after each non-empty fetch, so the cache
                            // always matches what is displayed.
                            PrefUtils.saveToPrefs(mActivity, userId + "_" + mActivity.st.loggedUserId + "_messagesArray",
                                    messagesArray.toString());

                            scrollMyListViewToBottom();
                        }

                    } catch (JSONException exp) {
                        exp.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * Scroll listView to bottom
     */
    public void scrollMyListViewToBottom() {
        messagesListView.post(new Runnable() {
            @Override
            public void run() {
                // Selects the last row, so the newest message is visible.
                messagesListView.setSelection(chatAdapter.getCount() - 1);
            }
        });
    }

    @Override
    public void onRefresh() {
        getMessages();
    }

    /**
     * Any local "getMessages" broadcast triggers an incremental fetch while this fragment is
     * resumed.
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
        InputMethodManager inputManager = (InputMethodManager)
                mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard so it does not stay open over the next screen.
        inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(onNotice);
        PrefUtils.saveToPrefs(mActivity, "inMessagesFragment", "0");
    }
}
