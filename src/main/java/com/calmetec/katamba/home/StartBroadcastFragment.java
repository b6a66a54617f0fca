package com.calmetec.katamba.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.calmetec.katamba.R;
import com.calmetec.katamba.adapters.PrivateUsersAdapter;
import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.APICallbackListener;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.MainActivity;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Go live page
 */
public class StartBroadcastFragment extends BaseFragment implements SurfaceHolder.Callback {

    /**
     * Shows the camera preview under a form (title, private switch and, while private, a
     * searchable list of followers to pick). Going live creates the stream on the server; the
     * form then gives way to a stop button, and stopping ends the stream. Sending the camera's
     * video to a media server is not part of this app.
     */
    MainActivity mActivity;
    View rootView;
    ViewGroup formContainer, privateContainer;
    EditText titleEditText, searchEditText;
    Switch privateSwitch;
    ListView usersListView;
    Button goLiveButton, stopButton;
    SurfaceView surfaceView;
    PrivateUsersAdapter privateUsersAdapter;
    Camera camera;
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    boolean surfaceReady = false;
    //set once the server has created the stream, null before
    String streamId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        mActivity = (MainActivity) getActivity();

        // Reported once per visit to this page, no answer needed.
        mActivity.st.updateDeviceChipset(Build.HARDWARE, new APICallbackListener() {
            @Override
            public void onEvent(APICallback callback) {
            }
        });

        // Kept across view rebuilds so the selected followers survive.
        privateUsersAdapter = new PrivateUsersAdapter(mActivity, R.layout.private_user_listview_item, new JSONArray());
        getFollowers();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.start_broadcast_fragment_layout, container, false);

        surfaceView = (SurfaceView) rootView.findViewById(R.id.surfaceView);
        surfaceView.getHolder().addCallback(StartBroadcastFragment.this);

        formContainer = (ViewGroup) rootView.findViewById(R.id.formContainer);
        privateContainer = (ViewGroup) rootView.findViewById(R.id.privateContainer);
        titleEditText = (EditText) rootView.findViewById(R.id.titleEditText);

        privateSwitch = (Switch) rootView.findViewById(R.id.privateSwitch);
        privateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Invisible rather than gone, so the go live button stays at the bottom.
                privateContainer.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                setTitle();
            }
        });

        usersListView = (ListView) rootView.findViewById(R.id.usersListView);
        usersListView.setAdapter(privateUsersAdapter);

        searchEditText = (EditText) rootView.findViewById(R.id.searchEditText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                privateUsersAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        goLiveButton = (Button) rootView.findViewById(R.id.goLiveButton);
        goLiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goLive();
            }
        });

        stopButton = (Button) rootView.findViewById(R.id.stopButton);
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                endStream();
            }
        });

        showLive(streamId != null);

        return rootView;
    }

    public void onResume() {
        super.onResume();
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTitle();
        openCamera();
    }

    public void onPause() {
        super.onPause();
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        releaseCamera();
    }

    public void onStop() {
        super.onStop();
        mActivity.st.showActionBar();
    }

    //fills the private list with the logged user's followers
    public void getFollowers() {
        mActivity.st.getUsers("Followers", mActivity.st.loggedUserId, "", new APICallbackListener() {
            @Override
            public void onEvent(APICallback callback) {
                if (callback.getSuccess()) {
                    try {
                        privateUsersAdapter.setData(callback.getObject().getJSONArray("users"));
                        // setData drops the filter, so the current search is applied again.
                        if (searchEditText != null && searchEditText.length() > 0) {
                            privateUsersAdapter.getFilter().filter(searchEditText.getText().toString());
                        } else {
                            privateUsersAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void goLive() {
        hideKeyboard();
        String title = titleEditText.getText().toString();
        boolean isPrivate = privateSwitch.isChecked();
        mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait), null);
        mActivity.st.createStream(title, isPrivate ? "1" : "0", isPrivate ? privateUsersAdapter.getSelectedValues() : "", new APICallbackListener() {
            @Override
            public void onEvent(APICallback callback) {
                mActivity.st.hideProgressDialogWithMessage();
                if (callback.getSuccess()) {
                    try {
                        streamId = mActivity.st.jsonStringObjectNullToEmpty(callback.getObject().getJSONArray("streams").getJSONObject(0), "streamId");
                        if (isAdded()) {
                            showLive(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    mActivity.st.alertViewWithMessage(callback.getMessage());
                }
            }
        });
    }

    public void endStream() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
        alertBuilder.setMessage("End your broadcast?")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing waits for the answer: the server turns the stream into a replay.
                        mActivity.st.endStream(streamId, new APICallbackListener() {
                            @Override
                            public void onEvent(APICallback callback) {
                            }
                        });
                        streamId = null;
                        mActivity.popFragment("TOP");
                    }
                });

        // "Nah" only dismisses the dialog and the broadcast goes on.
        alertBuilder.setNegativeButton(getString(R.string.Nah), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    //the form shows before going live, the stop button while live
    public void showLive(boolean live) {
        formContainer.setVisibility(live ? View.GONE : View.VISIBLE);
        stopButton.setVisibility(live ? View.VISIBLE : View.GONE);
        if (live) {
            mActivity.st.hideActionBar();
        } else {
            mActivity.st.showActionBar();
        }
    }

    public void setTitle() {
        if (privateSwitch.isChecked()) {
            // The same title PrivateUsersAdapter sets when a follower is picked.
            mActivity.actionBar.setTitle(getString(R.string.privateBroadcast) + " (" + privateUsersAdapter.getSelectedCount() + ")");
        } else {
            mActivity.actionBar.setTitle("");
        }
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
    }

    public void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            // The front camera where there is one, else the first one.
            int cameraId = Camera.getNumberOfCameras() > 0 ? 0 : -1;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
            if (cameraId >= 0) {
                Camera.getCameraInfo(cameraId, cameraInfo);
                camera = Camera.open(cameraId);
            } else {
                // None listed: open() gives the default back camera, or null when there is none.
                camera = Camera.open();
            }
        } catch (RuntimeException e) {
            // Another app holds the camera or it failed: the page works without a preview.
            e.printStackTrace();
            camera = null;
        }
        if (camera == null) {
            return;
        }
        // Turns the preview upright for the current screen rotation; the front camera mirrors.
        int degrees = mActivity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        int rotation = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (cameraInfo.orientation + degrees) % 360) % 360
                : (cameraInfo.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(rotation);
        if (surfaceReady) {
            startPreview(surfaceView.getHolder());
        }
    }

    public void startPreview(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Before going live back just leaves; while live it asks first, as stop does.
        if (streamId != null) {
            endStream();
            return true;
        }
        return false;
    }

}
