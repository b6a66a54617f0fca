/*
 * Shows a list of users, first from the reply cached in preferences under "searchUsersArray" and
 * then from a fresh mActivity.st.getUsers call. The request type is "Search" when qr holds a query
 * and "Explore" when it is empty. Text typed into the action-bar SearchView is debounced by a 500
 * ms Timer, which then sets qr and fetches. Pull-to-refresh repeats the fetch with the current qr.
 * Each successful reply replaces the adapter's data and overwrites the cache, and tapping a row
 * opens ProfileFragment for that row's userId.
 */
package com.calmetec.katamba.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.calmetec.katamba.R;
import com.calmetec.katamba.adapters.UsersAdapter;
import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.APICallbackListener;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.MainActivity;
import com.calmetec.katamba.base.PrefUtils;
import com.calmetec.katamba.profile.ProfileFragment;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    View rootView;
    MainActivity mActivity;

    ListView usersListView;

    SwipeRefreshLayout swipeLayout;

    SearchView searchView;

    /**
     * The query that the last debounced search actually sent; it is assigned only inside
     * performSearch's timer task, and empty means Explore mode.
     */
    String qr = "";

    UsersAdapter usersAdapter;

    /**
     * Backs both the adapter and the row-click lookup; getUsers reassigns it and hands the same
     * array to the adapter, so row positions and array indices stay in step.
     */
    JSONArray usersArray = new JSONArray();

    @Override
    public void onRefresh() {
        // For example, qr "ann" gives "Search" and qr "" gives "Explore"; the user id is always
        // "0" here.
        String type;
        if (!qr.equals("")){
            type = "Search";
        } else {
            type = "Explore";
        }
        // Posted to the layout's queue rather than set directly, so the spinner is turned on when
        // the view next runs its queued work.
        swipeLayout.post(
                new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(true);
                    }
                }
        );
        getUsers(type, "0", qr);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Set in onCreate so that onCreateView and the callbacks can use the activity.
        mActivity = (MainActivity) getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_fragment_menu, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) item.getActionView();
        searchView.setIconifiedByDefault(false);
        // qr lives on the fragment rather than the view, so a rebuilt menu gets the last sent
        // query back in its search box. Set before the listener, so it sends no new search.
        searchView.setQuery(qr,false);
        // Both submitting and every single text change go through the same debounce; returning
        // false leaves SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                performSearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                performSearch(newText);
                return false;
            }
        });
        searchView.requestFocus();
        // The keyboard is shown 500 ms after focus is requested.
        searchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager)
                        mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(searchView, 0);
            }
        }, 500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.users_fragment_layout, container, false);
        usersListView = (ListView) rootView.findViewById(R.id.usersListView);
        mActivity.actionBar.setTitle(getString(R.string.Search));

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_orange_light);

        // A reply cached by an earlier successful getUsers is shown at once, before the network
        // answers; if parsing fails, the list stays empty.
        String searchUsersArrayString = PrefUtils.getFromPrefs(mActivity, "searchUsersArray","");
        if (!searchUsersArrayString.equals("")) {
            try {
                usersArray = new JSONObject(searchUsersArrayString).getJSONArray("users");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        usersAdapter = new UsersAdapter(mActivity, R.layout.user_listview_item, usersArray);
        usersListView.setAdapter(usersAdapter);
        usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject object = usersArray.getJSONObject(position);
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", mActivity.st.jsonStringObjectNullToEmpty(object, "userId"));
                    ProfileFragment fragment = new ProfileFragment();
                    fragment.setArguments(bundle);
                    mActivity.pushFragment(mActivity.mCurrentStack, fragment, true, "RIGHT");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The blocking dialog appears only when there is nothing cached to show; the getUsers
        // callback hides it whether the call succeeds or fails.
        if (usersArray.length() == 0){
            mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait),null);
        }

        String type;
        if (!qr.equals("")){
            type = "Search";
        } else {
            type = "Explore";
        }
        // A fetch is made on every view creation, even when the cache filled the list.
        getUsers(type, "0", qr);

        return rootView;
    }

    /**
     * On success, replaces the list and caches the whole reply. On failure, the current list stays
     * as it is, and only the progress dialog and the refresh spinner are dropped.
     */
    public void getUsers(String type, String userId, final String qr) {
        mActivity.st.getUsers(type, userId, qr, new APICallbackListener() {
            @Override
            public void onEvent(APICallback callback) {
                mActivity.st.hideProgressDialogWithMessage();
                if (swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }
                JSONObject object = callback.getObject();
                boolean success = callback.getSuccess();
                if (success) {
                    try {
                        // Reassigning the field keeps the click handler reading the new rows.
                        usersArray = object.getJSONArray("users");
                        usersAdapter.setData(usersArray);
                        usersAdapter.notifyDataSetChanged();
                        PrefUtils.saveToPrefs(mActivity, "searchUsersArray", object.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Holds the single pending debounced search; each call to performSearch replaces it.
     */
    Timer searchTimer;
    public void performSearch(final String query) {

        // Cancelling the previous timer means only the last text within 500 ms is sent: typing
        // "a", "an" and "ann" with short gaps sends only "ann", 500 ms after the last key.
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer.purge();
            searchTimer = null;
        }

        searchTimer = new Timer();
        searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                String type = "Search";
                String userId = "0";

                // qr is updated only when the search fires, so onRefresh and a rebuilt menu use
                // the query that was really sent.
                SearchFragment.this.qr = query;
                getUsers(type, userId, SearchFragment.this.qr);
            }
        }, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        // searchView is null if the options menu was never built.
        if (searchView != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A search still pending when the screen goes is not sent.
        if (searchTimer != null) {
            searchTimer.cancel();
        }
    }
}
