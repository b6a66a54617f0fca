package com.calmetec.katamba.profile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmetec.katamba.R;
import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.APICallbackListener;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.MainActivity;
import com.calmetec.katamba.base.PrefUtils;
import com.calmetec.katamba.messages.ChatFragment;
import com.calmetec.katamba.messages.MessagesFragment;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one user's profile, identified by the "userId" argument. When that id equals the logged-in
 * user's id, it shows messages, edit and options screens. Otherwise it shows follow, message,
 * report and block actions. The last server response is cached in prefs, so the screen can render
 * before the network replies.
 */
public class ProfileFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
	
	MainActivity mActivity;
	View rootView;
	SwipeRefreshLayout swipeLayout;
	MenuItem messagesMenuItem;
	TextView actionbar_messages_notifcation_textview;

	SimpleDraweeView profileImageView;
	Button profileButton;

    String userId = "";

    String fullName, username, score, bio, avatarUrl;
    String numOfStreams = "0";
    String numOfFollowers = "0";
    String numOfFollowing = "0";
    String following = "0";
    String follower = "0";
    /**
     * Stays null until a profile has been parsed, and showPopupMenu does nothing while it is null.
     * The options popup therefore opens only after at least one profile load.
     */
    String blocked = null;
    String newMessagesCount;

	JSONArray usersArray = new JSONArray();
	
	@Override
	public void onRefresh() {
		
		// The refresh indicator is set through post, so it runs from the view's message queue
		// rather than inline in this callback.
		swipeLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeLayout.setRefreshing(true);
			}
	    });
		
		// Both calls run on pull-to-refresh, but only getUsers clears the refreshing indicator.
		getUsers();
        getMessages();
	}
	
	@Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        mActivity = (MainActivity) getActivity();
        
        Bundle args = getArguments();
        if (args != null){
            userId = args.getString("userId");
        }
        setHasOptionsMenu(true);
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.profile_fragment_menu, menu);
		messagesMenuItem = menu.findItem(R.id.action_messages);

        // The messages item and its badge exist only on the user's own profile. Elsewhere the item
        // is hidden.
        if (!userId.equals(mActivity.st.loggedUserId)) {
            messagesMenuItem.setVisible(false);
        } else {

            RelativeLayout messagesLayout = (RelativeLayout) messagesMenuItem.getActionView();
            messagesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessagesFragment messagesFragment = new MessagesFragment();
                    mActivity.pushFragment(mActivity.mCurrentStack, messagesFragment, true, "RIGHT");
                }
            });

            actionbar_messages_notifcation_textview = (TextView) messagesLayout.findViewById(R.id.actionbar_messages_notifcation_textview);

            // The badge is filled from the cached messages response first, then refreshed by
            // getMessages. The key is the logged-in id, not the viewed userId.
            String messagesArrayString = PrefUtils.getFromPrefs(mActivity, mActivity.st.loggedUserId + "_messagesArray", "");
            if (!messagesArrayString.equals("")) {
                try {
                    JSONObject messagesArrayObject = new JSONObject(messagesArrayString);
                    newMessagesCount = messagesArrayObject.getString("newMessagesCount");

                    // The count is kept as a string, and the badge hides only for the exact text
                    // "0".
                    actionbar_messages_notifcation_textview.setVisibility(newMessagesCount.equals("0") ? View.GONE : View.VISIBLE);
                    actionbar_messages_notifcation_textview.setText(newMessagesCount);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            getMessages();
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
                   
		case R.id.action_messages:
			if (userId.equals(mActivity.st.loggedUserId)) {
				MessagesFragment messagesFragment = new MessagesFragment();
				mActivity.pushFragment(mActivity.mCurrentStack, messagesFragment, true, "RIGHT");
			}
			return true;
		case R.id.action_options:
			if (userId.equals(mActivity.st.loggedUserId)) {
				ProfileOptionsFragment profileOptionsFragment = new ProfileOptionsFragment();
				mActivity.pushFragment(mActivity.mCurrentStack, profileOptionsFragment, true, "RIGHT");
			} else {
				// The popup is anchored to the toolbar's options item view, looked up by the same
				// id as the menu item.
				View menuItemView = mActivity.findViewById(R.id.action_options);
				showPopupMenu(menuItemView);
			}
			return true;
        default:
			return super.onOptionsItemSelected(item);
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater    inflater, ViewGroup container, Bundle savedInstanceState)
    {	
        rootView = inflater.inflate(R.layout.profile_fragment_layout, container, false);


        // set action bar title
		mActivity.actionBar.setTitle("");
        
        // setup swipe to refresh
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_orange_light, android.R.color.holo_orange_light, android.R.color.holo_orange_light);

        profileImageView = (SimpleDraweeView) rootView.findViewById(R.id.profileImageView);
		
		
		// The cache key is per viewed user, for example "42_usersArray". Cached data is rendered
		// at once, and getUsers below always refreshes it.
		String usersArrayString = PrefUtils.getFromPrefs(mActivity, userId + "_usersArray", "");
        if (!usersArrayString.equals("")) {
        	try {
				JSONObject usersArrayObject = new JSONObject(usersArrayString);
				usersArray = usersArrayObject.getJSONArray("users");
                setUserProfile();
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        // The blocking progress dialog is shown only when nothing was cached. It is hidden in the
        // getUsers or getMessages callback, whichever runs first.
        if (usersArray.length() == 0) {
        	mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait), null);
        }
        
        getUsers();
       
        return rootView;
    }
	
	@Override
	public void onResume() {
		super.onResume();
        // Registered here and unregistered in onPause, so "getMessages" broadcasts update the
        // badge only while the fragment is resumed.
        IntentFilter iff = new IntentFilter("getMessages");
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(onNotice, iff);
    }

    private BroadcastReceiver onNotice= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            getMessages();
		}
	};

    public void getMessages() {
        mActivity.st.getMessages("", "", new APICallbackListener() {
            @Override
            public void onEvent(APICallback callback) {

                // This hides the shared progress dialog even when the call fails. It may close a
                // dialog that was opened for getUsers.
                mActivity.st.hideProgressDialogWithMessage();

                JSONObject object = callback.getObject();
                boolean success = callback.getSuccess();

                if (success)
                {
                    try {
                        newMessagesCount = object.getString("newMessagesCount");
                        // The badge view exists only after the menu was built for the user's own
                        // profile. On other profiles it stays null and only the cache is updated.
                        if (actionbar_messages_notifcation_textview != null) {
                            actionbar_messages_notifcation_textview.setVisibility(newMessagesCount.equals("0") ? View.GONE : View.VISIBLE);
                            actionbar_messages_notifcation_textview.setText(newMessagesCount);
                        }

                        // The whole response is stored, and onCreateOptionsMenu reads its
                        // "newMessagesCount" on the next visit.
                        PrefUtils.saveToPrefs(mActivity, mActivity.st.loggedUserId + "_messagesArray", object.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    public void getUsers() {

        mActivity.st.getUsers("", userId, "", new APICallbackListener() {
            @Override
            public void onEvent(APICallback callback) {

                // The dialog and the refresh spinner are hidden whatever the result. The cached
                // data change only on success, so a failed call leaves the previous profile on
                // screen.
                mActivity.st.hideProgressDialogWithMessage();
                if (swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }
                JSONObject object = callback.getObject();

                boolean success = callback.getSuccess();

                if (success)
                {
                    try {
                        usersArray = object.getJSONArray("users");

                        // The response is cached before rendering, so the next onCreateView shows
                        // this data even if setUserProfile fails partway.
                        PrefUtils.saveToPrefs(mActivity, userId + "_usersArray", object.toString());
                        setUserProfile();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    public void setUserProfile() {
        // Callbacks can arrive after the fragment is detached. getString and the views need it
        // attached, so the whole update is skipped then.
        if (isAdded())
        {
        try {
            int length = usersArray.length();
            if (length > 0) {
                // Only the first entry of "users" is shown; any further entries are ignored.
                JSONObject userObject = usersArray.getJSONObject(0);

                if (userObject != null) {

                    // userId is replaced by the server's value. The own-profile check and the ids
                    // passed to the screens below use what the server returned.
                    userId = mActivity.st.jsonStringObjectNullToEmpty(userObject, "userId");
                    fullName = mActivity.st.jsonStringObjectNullToEmpty(userObject, "fullName");
                    username = mActivity.st.jsonStringObjectNullToEmpty(userObject, "username");
                    score = mActivity.st.jsonStringObjectNullToEmpty(userObject, "score");
                    bio = mActivity.st.jsonStringObjectNullToEmpty(userObject, "bio");
                    avatarUrl = mActivity.st.jsonStringObjectNullToEmpty(userObject, "avatarUrl");
                    numOfStreams = mActivity.st.jsonStringObjectNullToEmpty(userObject, "numOfStreams");
                    numOfFollowers = mActivity.st.jsonStringObjectNullToEmpty(userObject, "numOfFollowers");
                    numOfFollowing = mActivity.st.jsonStringObjectNullToEmpty(userObject, "numOfFollowing");
                    following = mActivity.st.jsonStringObjectNullToEmpty(userObject, "following");
                    follower = mActivity.st.jsonStringObjectNullToEmpty(userObject, "follower");
                    blocked = mActivity.st.jsonStringObjectNullToEmpty(userObject, "blocked");

                    mActivity.actionBar.setTitle(username.toUpperCase(Locale.ENGLISH));
                    profileImageView.setImageURI(Uri.parse(avatarUrl));

                    TextView fullNameTextView = (TextView) rootView.findViewById(R.id.fullNameTextView);
                    fullNameTextView.setText(fullName);

                    TextView usernameTextView = (TextView) rootView.findViewById(R.id.usernameTextView);
                    usernameTextView.setText("@" + username);

                    TextView scoreTextView = (TextView) rootView.findViewById(R.id.scoreTextView);
                    scoreTextView.setText("Score: " + score);

                    TextView bioTextView = (TextView) rootView.findViewById(R.id.bioTextView);
                    // An empty bio hides the view, so no blank gap is left.
                    if (bio.equals("")) {
                        bioTextView.setVisibility(View.GONE);
                    } else {
                        bioTextView.setText(bio);
                        bioTextView.setVisibility(View.VISIBLE);
                    }

                    TextView streamsTextView = (TextView) rootView.findViewById(R.id.streamsTextView);
                    streamsTextView.setText(numOfStreams + " Streams");
                    // The listeners read the fields when clicked, not when set. They therefore use
                    // the values from the latest setUserProfile.
                    streamsTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StreamsFragment streamsFragment = new StreamsFragment();
                            Bundle args = new Bundle();
                            args.putString("userId", userId);
                            args.putString("numOfStreams", numOfStreams);
                            streamsFragment.setArguments(args);
                            mActivity.pushFragment(mActivity.mCurrentStack, streamsFragment, true, "RIGHT");
                        }
                    });

                    TextView followersTextView = (TextView) rootView.findViewById(R.id.followersTextView);
                    followersTextView.setText(numOfFollowers + " Followers");
                    followersTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            UsersFragment usersFragment = new UsersFragment();
                            Bundle args = new Bundle();
                            args.putString("userId", userId);
                            args.putString("type", "Followers");
                            usersFragment.setArguments(args);

                            mActivity.pushFragment(mActivity.mCurrentStack, usersFragment, true, "RIGHT");
                        }
                    });

                    TextView followingTextView = (TextView) rootView.findViewById(R.id.followingTextView);
                    followingTextView.setText(numOfFollowing + " Following");
                    followingTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            UsersFragment usersFragment = new UsersFragment();
                            Bundle args = new Bundle();
                            args.putString("userId", userId);
                            args.putString("type", "Following");
                            usersFragment.setArguments(args);

                            mActivity.pushFragment(mActivity.mCurrentStack, usersFragment, true, "RIGHT");
                        }
                    });

                    profileButton = (Button) rootView.findViewById(R.id.profileButton);

                    // The own profile gets an Edit Profile button. Any other profile gets a follow
                    // button whose look depends on following being "1".
                    if (userId.equals(mActivity.st.loggedUserId)) {

                        profileButton.setText(getString(R.string.EditProfile));
                        profileButton.setTextColor(Color.parseColor("#000000"));
                        profileButton.setBackgroundResource(R.drawable.round_shape_gray_btn);

                        profileButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                EditProfileFragment editProfileFragment = new EditProfileFragment();
                                mActivity.pushFragment(mActivity.mCurrentStack, editProfileFragment, true, "RIGHT");
                            }
                        });

                    } else {

                        if (following.equals("1")) {
                            profileButton.setText(mActivity.getString(R.string.following));
                            profileButton.setTextColor(Color.parseColor("#FFFFFF"));
                            profileButton.setBackgroundResource(R.drawable.round_shape_green_btn);
                        } else {
                            profileButton.setText("+ " + mActivity.getString(R.string.Follow));
                            profileButton.setTextColor(Color.parseColor("#000000"));
                            profileButton.setBackgroundResource(R.drawable.round_shape_white_btn_withborder);
                        }

                        profileButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Following needs a session. Logged-out users get a toast, and no
                                // request is sent.
                                if (mActivity.st.isLoggedIn) {
                                    userFollowAlert(userId, username, following);
                                } else {
                                    mActivity.st.toastWithMessage(mActivity.getString(R.string.youHaveToLogInFirst), Toast.LENGTH_SHORT);
                                }
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        }
    }

    private void showPopupMenu(View view) {

        if (blocked != null) {

            PopupMenu popupMenu = new PopupMenu(mActivity, view);

            // Item ids 1, 2 and 3 are the cases in the click switch below, so keep them in step.
            // Message is the first item added, which is why getItem(0) refers to it.
            popupMenu.getMenu().add(Menu.FIRST, 1, 1, getString(R.string.Message));
            // Message can be picked only when follower is "1"; any other value, including "",
            // disables it.
            popupMenu.getMenu().getItem(0).setEnabled(follower.equals("1"));

            popupMenu.getMenu().add(Menu.FIRST, 2, 2, getString(R.string.reviewUser));
            // The label and the dialog title both follow the current blocked flag. The same
            // userBlock call is made either way.
            if (blocked.equals("1")) {
                popupMenu.getMenu().add(Menu.FIRST, 3, 3, getString(R.string.unBlockUser));
            } else {
                popupMenu.getMenu().add(Menu.FIRST, 3, 3, getString(R.string.blockUser));
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    switch (item.getItemId()) {

                        case 1:

                            ChatFragment chatFragment = new ChatFragment();

                            Bundle args = new Bundle();
                            args.putString("userId", userId);
                            args.putString("fullName", fullName);

                            chatFragment.setArguments(args);
                            mActivity.pushFragment(mActivity.mCurrentStack, chatFragment, true, "RIGHT");

                            break;

                        case 2:

                            // The thank-you alert is shown on success; a failure shows the server's
                            // message.
                            mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait), null);
                            mActivity.st.userReport(userId, new APICallbackListener() {
                                @Override
                                public void onEvent(APICallback callback) {
                                    mActivity.st.hideProgressDialogWithMessage();
                                    mActivity.st.alertViewWithMessage(callback.getSuccess() ? getString(R.string.reviewSuccess) : callback.getMessage());
                                }
                            });

                            break;

                        case 3:

                            if (mActivity.st.isLoggedIn) {

                                String alertTitle;
                                if (blocked.equals("1")) {
                                    alertTitle = getString(R.string.unBlockUser);
                                } else {
                                    alertTitle = getString(R.string.blockUser);
                                }

                                AlertDialog.Builder alertBlockUserBuilder = new AlertDialog.Builder(mActivity);
                                alertBlockUserBuilder.setMessage(alertTitle)
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait), null);
                                                mActivity.st.userBlock(userId, new APICallbackListener() {
                                                    @Override
                                                    public void onEvent(APICallback callback) {
                                                        mActivity.st.hideProgressDialogWithMessage();
                                                        // The profile is reloaded after the call, so
                                                        // blocked, and with it the popup label, comes from
                                                        // the server.
                                                        getUsers();
                                                    }
                                                });
                                            }
                                        });
                                alertBlockUserBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                                AlertDialog blockUserAlert = alertBlockUserBuilder.create();
                                blockUserAlert.show();

                            } else {
                                mActivity.st.toastWithMessage(mActivity.getString(R.string.youHaveToLogInFirst), Toast.LENGTH_SHORT);
                            }

                            break;

                        default:
                            break;
                    }

                    return true;
                }
            });

            popupMenu.show();

        }
    }

    /**
     * The parameters shadow the fields of the same names. The values were captured when the button
     * was tapped.
     */
    public void userFollowAlert(final String userId, final String username, final String following) {

        // Unfollowing asks for confirmation first; following is sent at once. Both paths make the
        // same userFollow call and then reload the profile, which sets the button state from the
        // server's "following".
        if (following.equals("1")) {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
            alertBuilder.setMessage("Unfollow @" + username + "?")
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.Unfollow), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait), null);
                            mActivity.st.userFollow(userId, new APICallbackListener() {
                                @Override
                                public void onEvent(APICallback callback) {
                                    mActivity.st.hideProgressDialogWithMessage();
                                    getUsers();
                                }
                            });
                        }
                    });
            // Cancel has an empty handler, so the dialog just closes and nothing is sent.
            alertBuilder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog alertDialog = alertBuilder.create();
            alertDialog.show();

        } else {

            mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait), null);
            mActivity.st.userFollow(userId, new APICallbackListener() {
                @Override
                public void onEvent(APICallback callback) {
                    mActivity.st.hideProgressDialogWithMessage();
                    getUsers();
                }
            });

        }

    }
	
	@Override
	public void onPause() {
		super.onPause();

        // clear swipe to refresh
        if (swipeLayout != null){
            // The refreshing state is cleared so the spinner does not stay stuck if a pending
            // getUsers callback never clears it.
            swipeLayout.setRefreshing(false);
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
        }

        // This pairs with the registration in onResume. Each resume registers the receiver again,
        // so it must be unregistered on every pause.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(onNotice);
	}

}
