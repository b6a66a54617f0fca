/*
 * Shows live and replay streams as pins on a Google map and opens a stream pop-up when a pin is
 * tapped. Once the map is ready it re-adds any replays already held, fetches live streams and
 * starts paging replay streams. Live pins are redrawn wholesale on each fetch and on every
 * "getStreams" local broadcast received while resumed. Replay pins only accumulate, added one by
 * one on timers. Three maps tie each marker to its stream JSON: markers holds all of them for tap
 * lookup, while liveMarkers and replayMarkers track each kind.
 */
package com.calmetec.katamba.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmetec.katamba.R;
import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.APICallbackListener;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends BaseFragment {

    View rootView;
    GoogleMap googleMap;
    MapView mapView;
    ViewGroup legendContainer;

    MainActivity mActivity;

    /**
     * Replaced whole on each live fetch.
     */
    JSONArray liveStreamsArray = new JSONArray();
    /**
     * Grows across pages and lives as long as the fragment instance, so it survives the view being
     * recreated.
     */
    JSONArray replayStreamsArray = new JSONArray();

    /**
     * Holds every marker of both kinds, and the click listener looks streams up here.
     */
    private Map<Marker, JSONObject> markers = new HashMap<Marker, JSONObject>();
    /**
     * Cleared and rebuilt by putLiveMarkersOnMap on each call that passes its guard.
     */
    private Map<Marker, JSONObject> liveMarkers = new HashMap<Marker, JSONObject>();
    /**
     * Only ever added to, by the timer tasks in putReplayMarkersOnMap.
     */
    private Map<Marker, JSONObject> replayMarkers = new HashMap<Marker, JSONObject>();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.map_fragment_layout, container, false);

        mActivity = (MainActivity)getActivity();
        mActivity.actionBar.setTitle(getString(R.string.Globe));


        legendContainer = (ViewGroup)rootView.findViewById(R.id.legendContainer);
        // An alpha of 200 out of 255 leaves the legend background partly see-through over the map.
        legendContainer.getBackground().setAlpha(200);

        mapView = (MapView)rootView.findViewById(R.id.mapview);
        // MapView needs the fragment's lifecycle calls forwarded to it. The saved state goes in
        // here, and onResume is sent once the map is ready.
        mapView.onCreate(savedInstanceState);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Stored so the marker methods can tell, by a null check, whether the map exists
                // yet.
                MapFragment.this.googleMap = googleMap;

                MapFragment.this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        JSONObject streamObject = markers.get(marker);
                        mActivity.st.showStreamPopUp(streamObject);

                        // Returning false keeps the map's default tap behaviour as well as showing
                        // the pop-up.
                        return false;

                    }
                });

                mapView.onResume();

                // Replays kept from before the view was made again go on this new map; paging
                // goes on from their count.
                MapFragment.this.putReplayMarkersOnMap(0);
                // Both fetches start only after the map exists, so their callbacks find googleMap
                // set.
                MapFragment.this.getLiveStreams();
                MapFragment.this.getReplayStreams();

            }
        });

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();

        // A "getStreams" broadcast refreshes live streams only. It is registered here and
        // unregistered in onPause, so it applies only while the fragment is resumed.
        IntentFilter iff = new IntentFilter("getStreams");
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(onNotice, iff);

    }

    private BroadcastReceiver onNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only live streams are refetched, and replay paging is left as it is.
            MapFragment.this.getLiveStreams();
        }
    };

    public void putLiveMarkersOnMap(){

        // Nothing is drawn while the fragment is detached or before the map is ready. The fetched
        // array is still kept for the next call.
        if(isAdded() && googleMap != null){

            try{

                // Old live pins are taken off the map and out of the shared markers map before the
                // new set is drawn, so a refresh does not double them.
                Iterator it = liveMarkers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry)it.next();
                    Marker m = (Marker)pair.getKey();
                    m.remove();
                    markers.remove(m);
                }

                liveMarkers = new HashMap<Marker, JSONObject>();

                for (int i = 0; i < liveStreamsArray.length(); i++) {

                    // isAdded is checked for each entry because getResources below needs the
                    // fragment attached. Once it detaches, the remaining entries are skipped.
                    if (isAdded()) {

                        JSONObject streamObject = liveStreamsArray.getJSONObject(i);

                        String lat, lng;

                        // isNull is true for a missing key as well as for a JSON null, so an entry
                        // lacking either coordinate gets no pin.
                        if(streamObject.isNull("lat")) {
                            lat = "";
                        }
                        else {
                            lat = streamObject.getString("lat");
                        }

                        if(streamObject.isNull("lng")) {
                            lng = "";
                        }
                        else {
                            lng = streamObject.getString("lng");
                        }

                        if(!lat.equals("") && !lng.equals("")){

                            LatLng streamLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

                            MarkerOptions markerOptions = new MarkerOptions().position(streamLatLng)
                                    .title(null)
                                    .snippet(null)
                                    .icon(BitmapDescriptorFactory.fromResource(getResources().getIdentifier("pin_live", "drawable", mActivity.getPackageName())));
                            // The returned marker is the key that ties a later tap back to this
                            // stream object.
                            Marker m = googleMap.addMarker(markerOptions);
                            liveMarkers.put(m, streamObject);
                            markers.put(m, streamObject);

                        }

                    }
                }


            }

            catch(JSONException e) {
                e.printStackTrace();
            }

        }

    }


    // Puts markers for the replays from index from onward; the earlier ones already have theirs
    // on this map.
    public void putReplayMarkersOnMap(int from){

        if(googleMap != null){

            try{
                int timerDelay = 0;

                for (int i = from; i < replayStreamsArray.length(); i++) {
                    if (isAdded()) {

                        final JSONObject streamObject = replayStreamsArray.getJSONObject(i);

                        String lat, lng;

                        if(streamObject.isNull("lat")) {
                            lat = "";
                        }
                        else {
                            lat = streamObject.getString("lat");
                        }

                        if(streamObject.isNull("lng")) {
                            lng = "";
                        }
                        else {
                            lng = streamObject.getString("lng");
                        }

                        if(!lat.equals("") && !lng.equals("")){

                            LatLng streamLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                            final MarkerOptions markerOptions = new MarkerOptions().position(streamLatLng)
                                    .title(null)
                                    .snippet(null)
                                    .icon(BitmapDescriptorFactory.fromResource(getResources().getIdentifier("pin_replay", "drawable", mActivity.getPackageName())));

                            // Each pin gets its own Timer at a growing delay, so pins appear one
                            // after another rather than all at once.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The task runs on the timer's thread, but the map may only be
                                    // changed on the main thread, so the add is posted there.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Marker m = googleMap.addMarker(markerOptions);
                                            replayMarkers.put(m, streamObject);
                                            markers.put(m, streamObject);
                                        }
                                    });
                                    // Its one task is done, so its thread can end.
                                    timer.cancel();
                                }
                            }, timerDelay);

                        }

                        // The delay grows by 50 ms for every entry, including those without
                        // coordinates, so entry i is added after (i - from) * 50 ms (with from 0,
                        // the 10th after 450 ms).
                        timerDelay = timerDelay + 50;

                    }
                }
            }

            catch(JSONException e) {
                e.printStackTrace();
            }

        }

    }

    public void getLiveStreams(){

        mActivity.st.getStreams("live", "", "", "1", "", new APICallbackListener() {
            @Override
            public void onEvent(APICallback apiCallback) {

                try {
                    JSONObject responseObject = apiCallback.getObject();
                    // The response's "streams" array replaces the live list whole, and then the
                    // pins are redrawn.
                    liveStreamsArray = responseObject.getJSONArray("streams");
                    // putLiveMarkersOnMap itself returns early if the fragment is gone or the map
                    // is not ready.
                    MapFragment.this.putLiveMarkersOnMap();

                }catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    public void getReplayStreams(){

        // The last argument is the number of replays already held, for example "0" on the first
        // call and "50" once 50 are loaded.
        mActivity.st.getStreams("replay", "", "", "1", Integer.toString(replayStreamsArray.length()), new APICallbackListener() {
            @Override
            public void onEvent(APICallback apiCallback) {

                try {
                    JSONObject responseObject = apiCallback.getObject();
                    JSONArray localReplayStreamsArray = responseObject.getJSONArray("streams");

                    // An empty page adds nothing and ends the paging.
                    if(localReplayStreamsArray.length() > 0){

                        // The count is taken before appending so only the new entries get pins.
                        // With 50 held and 30 new, from is 50 and entries 50 to 79 are drawn.
                        int from = replayStreamsArray.length();
                        for (int i = 0; i < localReplayStreamsArray.length(); i++) {
                            replayStreamsArray.put(localReplayStreamsArray.get(i));
                        }

                        MapFragment.this.putReplayMarkersOnMap(from);

                        // Keep paging until enough replay streams are loaded
                        if(replayStreamsArray.length() < 200){
                            // The check runs after appending. With pages of 50, requests carry 0,
                            // 50, 100 and 150 and stop at 200. A page that overshoots can leave
                            // more than 200 held.
                            MapFragment.this.getReplayStreams();
                        }

                    }

                }catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    public void onPause(){
        super.onPause();

        // This pairs with the registration in onResume and uses the same receiver field both
        // times.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(onNotice);
    }

}
