/*
 * Shows a user's replay streams: JSON cached in preferences under the userId is listed at once,
 * then mActivity.st.getStreams fetches fresh data, which replaces the adapter's data and the
 * cache. A pull to refresh repeats the fetch. Tapping a row opens WatchReplayFragment with that
 * stream's JSON. The progress dialog is shown only when nothing is cached, while the callback
 * always hides it.
 */
package com.calmetec.katamba.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calmetec.katamba.R;
import com.calmetec.katamba.adapters.StreamsAdapter;
import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.APICallbackListener;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.MainActivity;
import com.calmetec.katamba.base.PrefUtils;
import com.calmetec.katamba.home.WatchReplayFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
	
	StreamsAdapter streamsAdapter;
	MainActivity mActivity;
	View rootView;
	SwipeRefreshLayout swipeLayout;
	ListView streamsListView;
	/**
	 * Both are read from the arguments; the "" defaults from onCreate remain only when there are
	 * no arguments at all, and a bundle without a key yields null.
	 */
	String userId, numOfStreams;
	/**
	 * The callback replaces this field and also hands the same array to the adapter, so click
	 * positions index the rows currently shown.
	 */
	JSONArray streamsArray;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		userId = "";
		numOfStreams = "";
		streamsArray = new JSONArray();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.streams_fragment_layout, container, false);
		final Bundle bundle = this.getArguments();
		
		if(bundle != null) {
			userId = bundle.getString("userId");
			numOfStreams = bundle.getString("numOfStreams");
		}
		
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_orange_light,
				android.R.color.holo_orange_light, android.R.color.holo_orange_light);
		mActivity = (MainActivity) getActivity();
		// With numOfStreams "12" the title reads "12 Streams"; with no arguments it is " Streams".
		mActivity.actionBar.setTitle(numOfStreams + " " + getString(R.string.Streams));
		streamsListView = (ListView) rootView.findViewById(R.id.streamsListView);
		// With userId "42" the key is "42_streamsArray"; the stored value is the whole response
		// object, so "streams" is read out of it.
		String streamsArrayString = PrefUtils.getFromPrefs(mActivity, userId + "_streamsArray", "");
		if (!streamsArrayString.equals("")) {
			try {
				streamsArray = new JSONObject(streamsArrayString).getJSONArray("streams");
			} catch (JSONException e) {
				// Unreadable cached JSON leaves the list empty, and the fetch below still runs.
				e.printStackTrace();
			}
		}
		streamsAdapter = new StreamsAdapter(mActivity, R.layout.stream_listview_item, streamsArray);
		streamsListView.setAdapter(streamsAdapter);
		streamsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					JSONObject object = streamsArray.getJSONObject(position);
					Bundle bundle = new Bundle();
					bundle.putString("object", object.toString());
					WatchReplayFragment watchReplayFragment = new WatchReplayFragment();
					watchReplayFragment.setArguments(bundle);
					mActivity.pushFragment(mActivity.mCurrentStack, watchReplayFragment, true, "BOTTOM");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		if(streamsArray.length() == 0) {
			mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait), null);
		}
		// Fetching always runs, even when the cache filled the list, so cached rows are only shown
		// until the response arrives.
		getStreams();
		return rootView;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onRefresh() {
		// The refreshing flag is set through post, so it takes effect on a later pass of the UI
		// thread.
		swipeLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeLayout.setRefreshing(true);
			}
		});
		getStreams();
	}
    
    public void getStreams() {
	    // The "replay" type, userId and three empty strings are passed to st.getStreams as they
	    // stand.
	    mActivity.st.getStreams("replay", userId, "", "", "", new APICallbackListener() {
	
		    @Override
		    public void onEvent(APICallback callback) {
			    // Hiding is unconditional because on the refresh path no dialog was shown.
			    mActivity.st.hideProgressDialogWithMessage();
			    if (swipeLayout.isRefreshing()) {
				    swipeLayout.setRefreshing(false);
			    }
			    // There is no success check here; a response without "streams" throws
			    // JSONException, and the old rows and cache are kept.
			    try {
				    JSONObject object = callback.getObject();
				    streamsArray = object.getJSONArray("streams");
				    streamsAdapter.setData(streamsArray);
				    streamsAdapter.notifyDataSetChanged();
				    // The full object is stored, matching the read in onCreateView that takes
				    // "streams" from it.
				    PrefUtils.saveToPrefs(mActivity, userId + "_streamsArray", object.toString());
			    } catch (JSONException e) {
				    e.printStackTrace();
			    }
		    }
	    });
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// This stops the spinner when leaving the screen, so it is not left running if the
		// fragment comes back.
		if (swipeLayout != null) {
			swipeLayout.setRefreshing(false);
			swipeLayout.destroyDrawingCache();
			swipeLayout.clearAnimation();
		}
		// Closes any open keyboard using the root view's window token.
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
	}
	
}
