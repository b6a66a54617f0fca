/*
 * Home screen with a list of streams and a header above it. The header holds a horizontal row of
 * recent broadcasters and a view that is shown only when there are no live streams. onCreateView
 * fills both from responses cached in prefs. onResume and a pull to refresh fetch fresh data:
 * recent broadcasters first, then live streams, with the replay request chained inside the live
 * callback. Each step rebuilds streamsArray as live rows followed by replay rows and caches the
 * raw response. A local "getStreams" broadcast, registered in onResume and dropped in onPause,
 * starts a new stream fetch. The broadcast button asks for camera and then audio permission, each
 * result leading to the next step, before StartBroadcastFragment is pushed.
 */
package com.calmetec.katamba.home;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calmetec.katamba.R;
import com.calmetec.katamba.adapters.RecentBroadcastersAdapter;
import com.calmetec.katamba.adapters.StreamsAdapter;
import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.APICallbackListener;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.CallbackListener;
import com.calmetec.katamba.base.MainActivity;
import com.calmetec.katamba.base.PrefUtils;
import com.calmetec.katamba.map.MapFragment;
import com.calmetec.katamba.profile.ProfileFragment;
import com.calmetec.katamba.search.SearchFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	MainActivity mActivity;

	/**
	 * Request codes handed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	static final int MY_PERMISSIONS_REQUEST_CAMERA = 0;
	static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
	
	View rootView;

	SwipeRefreshLayout swipeLayout;
	
	ListView streamsListView;
	StreamsAdapter streamsAdapter;
	
	ViewGroup liveContainerView;
	FloatingActionButton startBroadcastButton;
	
	RecyclerView recentBroadcastersRecyclerView;
	RecentBroadcastersAdapter recentBroadcastersAdapter;
	RecyclerView.LayoutManager recentBroadcastersLayoutManager;
	
	JSONArray recentBroadcastersArray = new JSONArray();
	JSONArray streamsArray = new JSONArray();
	/**
	 * liveStreamsArray and replayStreamsArray keep the last known half of each kind, so either
	 * fetch can rebuild streamsArray using the other half's previous value.
	 */
	JSONArray liveStreamsArray = new JSONArray();
	JSONArray replayStreamsArray = new JSONArray();
	
	/**
	 * Receives a tapped broadcaster's JSON from the adapter and opens that user's pop-up.
	 */
	CallbackListener recentBroadcastersCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.home_fragment_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean status;

		switch (item.getItemId()) {

		case R.id.action_search: {
			SearchFragment searchFragment = new SearchFragment();
			mActivity.pushFragment(mActivity.mCurrentStack, searchFragment, true, "RIGHT");

			status = true;
			break;
		}
		case R.id.action_globe: {
			MapFragment mapFragment = new MapFragment();
			mActivity.pushFragment(mActivity.mCurrentStack, mapFragment, true, "RIGHT");

			status = true;
			break;
		}

		case R.id.action_profile: {
			ProfileFragment profileFragment = new ProfileFragment();

			Bundle bundle = new Bundle();
			// The profile shown is the logged-in user's, passed by id under "userId".
			bundle.putString("userId", mActivity.st.loggedUserId);

			profileFragment.setArguments(bundle);
			mActivity.pushFragment(mActivity.mCurrentStack, profileFragment, true, "RIGHT");
			status = true;
			break;
		}

		default:
			// Items not handled here go to the superclass, which decides the return value.
			status = super.onOptionsItemSelected(item);
			break;
		}

		return status;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.home_fragment_layout, container, false);
		
	    swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // The same colour is given four times, so the refresh spinner stays one colour all the way
        // through.
        swipeLayout.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_orange_light);
	    
		mActivity = (MainActivity) getActivity();
		mActivity.actionBar.setTitle("");

		streamsListView = (ListView) rootView.findViewById(R.id.streamsListView);

		View header = inflater.inflate(R.layout.home_listview_header, streamsListView, false);

		// The header is added as not selectable, so it cannot be clicked, yet it still takes list
		// position 0.
		streamsListView.addHeaderView(header, null, false);
		
		liveContainerView = (ViewGroup) header.findViewById(R.id.liveContainerView);
		
		startBroadcastButton = (FloatingActionButton) rootView.findViewById(R.id.startBroadcastButton);
		startBroadcastButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Only when both camera and audio are granted does the broadcast screen open at
				// once; otherwise the permission chain starts.
				if((ContextCompat.checkSelfPermission(mActivity,
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(mActivity,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {

					mActivity.pushFragment(mActivity.mCurrentStack, new StartBroadcastFragment(), true, "BOTTOM");
                } else {
                    askForPermissions();
                }

			}
		});
		
		// The cached string is the whole response object saved by getRecentBroadcasters, so its
		// "users" array is read out here; an empty default means nothing was cached, and the field
		// keeps its empty array.
		String recentBroadcastersArrayString = PrefUtils.getFromPrefs(mActivity, "recentBroadcastersArray", "");
		try {
			if(!recentBroadcastersArrayString.equals("")) {
				JSONObject recentBroadcastersObject = new JSONObject(recentBroadcastersArrayString);
				recentBroadcastersArray = recentBroadcastersObject.getJSONArray("users");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		recentBroadcastersRecyclerView = (RecyclerView) header.findViewById(R.id.recentBroadcastersRecyclerView);
		// The row's size does not depend on its contents, so RecyclerView can skip measuring it
		// again when items change.
		recentBroadcastersRecyclerView.setHasFixedSize(true);
		
		recentBroadcastersLayoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
		recentBroadcastersRecyclerView.setLayoutManager(recentBroadcastersLayoutManager);
		
		recentBroadcastersAdapter = new RecentBroadcastersAdapter(mActivity);
		recentBroadcastersRecyclerView.setAdapter(recentBroadcastersAdapter);
		
		recentBroadcastersAdapter.setData(recentBroadcastersArray);
		recentBroadcastersAdapter.notifyDataSetChanged();
		
		recentBroadcastersCallback = new CallbackListener() {
			
			@Override
			public void onEvent(JSONObject callback) {
				// A null JSON object is ignored; otherwise missing fields reach showUserPopUp as
				// empty strings.
				if(callback != null) {
					
					String userId = mActivity.st.jsonStringObjectNullToEmpty(callback, "userId");
					String fullName = mActivity.st.jsonStringObjectNullToEmpty(callback, "fullName");
					String username = mActivity.st.jsonStringObjectNullToEmpty(callback, "username");
					String avatarUrl = mActivity.st.jsonStringObjectNullToEmpty(callback, "avatarUrl");

					mActivity.st.showUserPopUp(userId, fullName, username, avatarUrl, true);
				}
				
			}
		};
		
		recentBroadcastersAdapter.setCallback(recentBroadcastersCallback);
		
		
		// Both caches hold full responses saved by getStreams, and each one keeps its list under
		// "streams".
		String liveStreamsArrayString = PrefUtils.getFromPrefs(mActivity, "liveStreamsArray", "");
		String replayStreamsArrayString = PrefUtils.getFromPrefs(mActivity, "replayStreamsArray", "");
		
		try {

			// Merged as live then replay, the same order getStreams keeps, so cached and fresh
			// lists line up. Built afresh, as a view made again keeps the old rows in this field.
			streamsArray = new JSONArray();
			if(!liveStreamsArrayString.equals("")) {
				JSONObject liveStreamsObject = new JSONObject(liveStreamsArrayString);
				liveStreamsArray = liveStreamsObject.getJSONArray("streams");

				for(int i = 0; i < liveStreamsArray.length(); i++) {
					streamsArray.put(liveStreamsArray.get(i));
				}
			}

			if(!replayStreamsArrayString.equals("")) {
				JSONObject replayStreamsObject = new JSONObject(replayStreamsArrayString);
				replayStreamsArray = replayStreamsObject.getJSONArray("streams");

				for(int i = 0; i < replayStreamsArray.length(); i++) {
					streamsArray.put(replayStreamsArray.get(i));
				}
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}

		streamsAdapter = new StreamsAdapter(mActivity, R.layout.stream_listview_item, streamsArray);
		streamsListView.setAdapter(streamsAdapter);

		streamsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					// The list header takes position 0
					JSONObject object = streamsArray.getJSONObject(position - 1);
					
					// A stream with no "type", or a null one, is opened as live.
					String streamType = "live";
					if(!object.isNull("type"))
						streamType = object.getString("type");

					Bundle bundle = new Bundle();
					bundle.putString("object", object.toString());

					Fragment watchStreamFragment = new Fragment();

					if(streamType.equals("live"))
						watchStreamFragment = new WatchLiveFragment();
					else if(streamType.equals("replay"))
						watchStreamFragment = new WatchReplayFragment();

					watchStreamFragment.setArguments(bundle);
					mActivity.pushFragment(mActivity.mCurrentStack, watchStreamFragment, true, "BOTTOM");

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		
		// Set from the cached live list for now, and set again in getStreams: 0 live streams shows
		// the view, 3 hide it.
		liveContainerView.setVisibility(liveStreamsArray.length() > 0 ? View.GONE : View.VISIBLE);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Both lists are fetched on every resume, so a return from a pushed screen refreshes them.
		getRecentBroadcasters();
		getStreams();
		
		IntentFilter iff = new IntentFilter("getStreams");
		// Registered on each resume and paired with the unregister in onPause, so only a resumed
		// fragment reacts to "getStreams" broadcasts.
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(onNotice, iff);
	}
	
	public void askForPermissions() {
		
        // Camera is asked for first; if it is already granted, the chain goes straight to audio.
        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
        	askForCameraPermission();
        } else if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
        	askForAudioPermission();
        } 
		
	}
	
	public void askForCameraPermission() {
		
		if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
			
			// When a rationale is due, the dialog cannot be cancelled, and the request is made
			// only after OK is tapped.
			if(shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
				
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
				alertBuilder.setMessage("Katamba needs permission to record VIDEO on your device in order for you to live stream.")
				.setCancelable(false)
					.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							requestPermissions(new String[]{Manifest.permission.CAMERA},
                                    MY_PERMISSIONS_REQUEST_CAMERA);
						}
					});

				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
			}
			else {
				// No explanation needed, we can request the permission.
		        requestPermissions(new String[]{Manifest.permission.CAMERA},
		                MY_PERMISSIONS_REQUEST_CAMERA);
			}
			
        }
			
	}
	
	public void askForAudioPermission() {
		
		// Reached from askForPermissions or after camera is granted, so a granted audio permission
		// here means both are in place.
		if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
			
			if(shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
				
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
				alertBuilder.setMessage("Katamba needs permission to record audio on your device in order for you to live stream.")
				.setCancelable(false)
					.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
						}
					});

				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
			}
			else {
				// No explanation needed, we can request the permission.
		        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
		                MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
			}
			
        } else {
        	// Audio was granted before camera, so the broadcast screen opens now.
        	mActivity.pushFragment(mActivity.mCurrentStack, new StartBroadcastFragment(), true, "BOTTOM");
        }
			
	}
	
	public void getRecentBroadcasters() {
		// Only a successful call replaces the row. The whole response is cached under the same key
		// that onCreateView reads, so the next start shows these users before the fetch returns.
		mActivity.st.getUsers("Recent", "", "", new APICallbackListener() {

			@Override
			public void onEvent(APICallback callback) {

				JSONObject object = callback.getObject();
				boolean success = callback.getSuccess();

				if(success) {
					try {
						recentBroadcastersArray = object.getJSONArray("users");

						recentBroadcastersAdapter.setData(recentBroadcastersArray);
						recentBroadcastersAdapter.notifyDataSetChanged();
						
						PrefUtils.saveToPrefs(mActivity, "recentBroadcastersArray", object.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
	}
	
	public void getStreams() {

		// The replay request is sent only from inside this callback, so replay data always arrives
		// after the live result. For example, 2 live and 3 cached replay streams give 5 rows here;
		// when replay then returns 4, the list becomes 6 rows.
		mActivity.st.getStreams("live", "", "", "", "", new APICallbackListener() {

			@Override
			public void onEvent(APICallback callback) {

				try {
					
					JSONObject object = callback.getObject();

					// A response without "streams" throws here and jumps to the catch, so
					// streamsArray, the cache and the replay request are all skipped for this
					// round.
					liveStreamsArray = object.getJSONArray("streams");
					
					streamsArray = new JSONArray();
					
					for(int i = 0; i < liveStreamsArray.length(); i++) {
						streamsArray.put(liveStreamsArray.get(i));
					}
					
					for(int i = 0; i < replayStreamsArray.length(); i++) {
						streamsArray.put(replayStreamsArray.get(i));
					}

					streamsAdapter.setData(streamsArray);
					streamsAdapter.notifyDataSetChanged();
					
					// The raw response is cached under the key onCreateView reads back.
					PrefUtils.saveToPrefs(mActivity, "liveStreamsArray", object.toString());
			        
			        liveContainerView.setVisibility(liveStreamsArray.length() > 0 ? View.GONE : View.VISIBLE);
					
					mActivity.st.getStreams("replay", "", "", "", "", new APICallbackListener() {

						@Override
						public void onEvent(APICallback callback) {
							
							// The refresh spinner is stopped as soon as the replay callback runs,
							// before parsing, so it stops even when that response has no
							// "streams".
							if(swipeLayout.isRefreshing())
		                    	swipeLayout.setRefreshing(false);

							try {
								JSONObject object = callback.getObject();

								replayStreamsArray = object.getJSONArray("streams");
								
								// Rebuilt from the live list this round just fetched, plus the new
								// replay list, keeping live rows first.
								streamsArray = new JSONArray();
								
								for(int i = 0; i < liveStreamsArray.length(); i++) {
									streamsArray.put(liveStreamsArray.get(i));
								}
								
								for(int i = 0; i < replayStreamsArray.length(); i++) {
									streamsArray.put(replayStreamsArray.get(i));
								}

								streamsAdapter.setData(streamsArray);
								streamsAdapter.notifyDataSetChanged();
								
								PrefUtils.saveToPrefs(mActivity, "replayStreamsArray", object.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

				} catch (JSONException e) {
					e.printStackTrace();
					
					// If the live response fails to parse, no replay callback will ever stop the
					// spinner, so it is stopped here.
					if(swipeLayout.isRefreshing())
                    	swipeLayout.setRefreshing(false);
				}
				
			}
		});

	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String permissions[], @NonNull int[] grantResults) {
        // Each grant moves the chain one step on: camera leads to the audio check, and audio opens
        // the broadcast screen. An empty result array counts as denied.
        switch (requestCode) {
        case MY_PERMISSIONS_REQUEST_CAMERA: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                
            	// Audio may already be granted; askForAudioPermission then pushes the broadcast
            	// screen without asking.
            	askForAudioPermission();

            } else {
            	
            	mActivity.st.alertViewWithMessage("Camera permission denied. can't start live stream.");

            }
            return;
        }

        case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            	mActivity.pushFragment(mActivity.mCurrentStack, new StartBroadcastFragment(), true, "BOTTOM");

            } else {
            	
            	mActivity.st.alertViewWithMessage("Audio permission denied. can't start live stream.");

            }
            return;
        }

        // Add other 'case' lines to check for other
        // permissions this app might request.
        }
    }

	public void onPause() {
		super.onPause();

        // The null check covers a pause before any view was created.
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
        }

        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any soft keyboard open over this screen is closed when it leaves the foreground.
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        
        // Matches the registration in onResume.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(onNotice);
    }

	private BroadcastReceiver onNotice = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only streams are fetched again; the recent broadcasters row stays as it is.
			getStreams();
			
		}

	};

	@Override
	public void onRefresh() {
		
		// Posted to the layout's message queue, so the spinner is turned on after this callback
		// returns; getStreams turns it off in its replay callback or its failure path.
		swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        });

        getRecentBroadcasters();
        getStreams();
		
	}
	
}
