/*
 * Lists users of one type, such as "Following", "Followers" or "Blocked", for a userId taken from
 * the arguments. Cached JSON stored per userId and type is shown first, then getUsers fetches the
 * list again and, on success, replaces the adapter's data and the cache. A pull to refresh repeats
 * the fetch. Tapping a row opens ProfileFragment for that user. Without arguments, no adapter is
 * set and no fetch starts.
 */
package com.calmetec.katamba.profile;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calmetec.katamba.R;
import com.calmetec.katamba.adapters.UsersAdapter;
import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.APICallbackListener;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.MainActivity;
import com.calmetec.katamba.base.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
	
	UsersAdapter usersAdapter;
	MainActivity mActivity;
	View rootView;
	SwipeRefreshLayout swipeLayout;
	ListView usersListView;
	/**
	 * Both come from the arguments; type selects the title, is part of the cache key and is sent
	 * with the request.
	 */
	String type, userId;
	JSONArray usersArray;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		usersArray = new JSONArray();
		// getActivity already returns the activity here, because onCreate runs after the fragment
		// is attached.
		mActivity = (MainActivity) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.users_fragment_layout, container, false);
		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_orange_light,
				android.R.color.holo_orange_light, android.R.color.holo_orange_light);
		usersListView = (ListView) rootView.findViewById(R.id.usersListView);
		
		final Bundle bundle = this.getArguments();
		if(bundle != null) {
			type = bundle.getString("type");
			userId = bundle.getString("userId");
			
			// type must be present: switching on a null String throws NullPointerException; any
			// other value leaves the title unchanged.
			switch (type) {
				case "Following":
					mActivity.actionBar.setTitle(getString(R.string.following));
					break;
				case "Followers":
					mActivity.actionBar.setTitle(getString(R.string.followers));
					break;
				case "Blocked":
					mActivity.actionBar.setTitle(getString(R.string.blockedList));
					break;
			}
			
			// With userId "42" and type "Followers" the key is "42_Followers_usersArray", so each
			// list for each user is cached separately.
			String usersArrayString = PrefUtils.getFromPrefs(mActivity, userId + "_" + type +"_usersArray", "");
			if (!usersArrayString.equals("")) {
				try {
					usersArray = new JSONObject(usersArrayString).getJSONArray("users");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			usersAdapter = new UsersAdapter(mActivity, R.layout.user_listview_item, usersArray);
			usersListView.setAdapter(usersAdapter);
			usersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					JSONObject object;
					try {
						// usersArray is the same array the adapter was last given, so position
						// picks the row that was tapped.
						object = usersArray.getJSONObject(position);
						Bundle bundle = new Bundle();
						bundle.putString("userId", mActivity.st.jsonStringObjectNullToEmpty(object, "userId"));
						ProfileFragment profileFragment = new ProfileFragment();
						profileFragment.setArguments(bundle);
						mActivity.pushFragment(mActivity.mCurrentStack, profileFragment, true, "RIGHT");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			// The dialog is shown only when nothing is cached; the callback hides it in every
			// case.
			if(usersArray.length() == 0) {
				mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait), null);
			}
			getUsers(type, userId, "");
		}
		return rootView;
	}
	
	@Override
	public void onRefresh() {
		swipeLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeLayout.setRefreshing(true);
			}
		});
		getUsers(type, userId, "");
	}
	
	/**
	 * type and userId are final so the callback can build the same cache key that onCreateView
	 * reads.
	 */
	public void getUsers(final String type, final String userId, String query) {
		mActivity.st.getUsers(type, userId, query, new APICallbackListener() {
			
			@Override
			public void onEvent(APICallback callback) {
				mActivity.st.hideProgressDialogWithMessage();
				if(swipeLayout.isRefreshing()) {
					swipeLayout.setRefreshing(false);
				}
				JSONObject object = callback.getObject();
				boolean success = callback.getSuccess();
				// A failed response keeps the rows and cache as they were; the dialog and spinner
				// were already cleared above.
				if (success) {
					try {
						usersArray = object.getJSONArray("users");
						usersAdapter.setData(usersArray);
						usersAdapter.notifyDataSetChanged();
						PrefUtils.saveToPrefs(mActivity, userId + "_" + type +"_usersArray", object.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// swipeLayout is set only in onCreateView, hence the null check.
		if (swipeLayout != null) {
			swipeLayout.setRefreshing(false);
			swipeLayout.destroyDrawingCache();
			swipeLayout.clearAnimation();
		}
	}
}
