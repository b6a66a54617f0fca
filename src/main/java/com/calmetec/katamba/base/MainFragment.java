/*
 * Shows the welcome screen, whose four buttons start Twitter login, Facebook login, sign-up or
 * log-in. Both social paths end the same way: the provider's token and user details go to a login
 * call on mActivity.st, and a successful reply has the first user's authToken saved to preferences
 * before firstTimeInit is set and authorizeUser runs on the activity. onCreate runs before
 * onCreateView in the fragment lifecycle and sets mActivity and facebookCallbackManager, both of
 * which onCreateView uses. Results from the provider sign-in screens come back through
 * onActivityResult, which hands them to both clients; the Facebook client then calls onSuccess,
 * onCancel or onError here.
 */
package com.calmetec.katamba.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calmetec.katamba.R;
import com.calmetec.katamba.login.LoginFragment;
import com.calmetec.katamba.signup.SignUpFragment;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central fragment for app.
 *
 */
public class MainFragment extends BaseFragment implements FacebookCallback<LoginResult> {

    View rootView;

    /**
     * Host activity, cast once in onCreate; every callback below reaches the progress dialog,
     * preferences and navigation through it, so this fragment must sit in a MainActivity or the
     * cast throws ClassCastException.
     */
    MainActivity mActivity;
    /**
     * Created in onCreate, registered with LoginManager in onCreateView, and fed activity results
     * in onActivityResult so that it can call back into this fragment.
     */
    CallbackManager facebookCallbackManager;
    /**
     * Stays null if its constructor throws in onCreateView; the Twitter button and
     * onActivityResult both check for null and then skip Twitter handling.
     */
    TwitterAuthClient mTwitterAuthClient = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        mActivity = (MainActivity) getActivity();
        try {
            // SDK setup comes before the callback manager is created; an exception from either
            // step is printed and leaves facebookCallbackManager null.
            FacebookSdk.sdkInitialize(mActivity);
            facebookCallbackManager = CallbackManager.Factory.create();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_fragment_layout, container, false);
        mActivity.actionBar.setTitle(getString(R.string.Welcome));

        // Twitter UI
        try {
            // A new client is built every time the view is created, replacing any earlier one.
            mTwitterAuthClient = new TwitterAuthClient();
        } catch (TwitterException e) {
            e.printStackTrace();
        }

        Button twitterButton = (Button) rootView.findViewById(R.id.twitterButton);
        // setAlpha takes 0 to 255, so 200 draws the background at about 78% opacity; the same
        // value is used on all four buttons.
        twitterButton.getBackground().setAlpha(200);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTwitterAuthClient != null) {
                    // authorize opens Twitter's sign-in for the activity; the result reaches this
                    // callback once onActivityResult passes it to mTwitterAuthClient.
                    mTwitterAuthClient.authorize(mActivity, new Callback<TwitterSession>() {
                        @Override
                        public void success(Result<TwitterSession> twitterSessionResult) {
                            // The active session is read from Twitter's session manager rather
                            // than from twitterSessionResult; a missing session or token ends the
                            // flow with no dialog and no message.
                            TwitterSession session = Twitter.getSessionManager().getActiveSession();
                            if (session != null) {
                                TwitterAuthToken authToken = session.getAuthToken();
                                if (authToken != null) {
                                    String token = authToken.token;
                                    String secret = authToken.secret;

                                    String twitterId = String.valueOf(session.getUserId());
                                    String fullName = session.getUserName();

                                    // The dialog is shown before the login call; the reply handler
                                    // hides it on the success path after the token is saved, and
                                    // on the failure path before the alert.
                                    mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait), null);
                                    mActivity.st.twitterLogin(token, secret, twitterId, fullName, new APICallbackListener() {
                                        @Override
                                        public void onEvent(APICallback callback) {
                                            JSONObject responseObject = callback.getObject();
                                            boolean success = callback.getSuccess();
                                            String message = callback.getMessage();

                                            if (success) {
                                                try {
                                                    // Only the first entry of the users array is read; a
                                                    // missing or empty array throws JSONException, which
                                                    // is printed and skips the rest of this branch.
                                                    JSONArray usersRecords = responseObject.getJSONArray("users");
                                                    JSONObject tempObject = usersRecords.getJSONObject(0);
                                                    PrefUtils.saveToPrefs(mActivity, "authToken", mActivity.st.jsonStringObjectNullToEmpty(tempObject, "authToken"));
                                                    mActivity.st.hideProgressDialogWithMessage();
                                                    // The flag is set before authorizeUser is called, so
                                                    // it is already true during that call.
                                                    mActivity.firstTimeInit = true;
                                                    mActivity.authorizeUser();

                                                } catch (JSONException e) {
                                                    e.printStackTrace();

                                                }

                                            } else {
                                                mActivity.st.hideProgressDialogWithMessage();
                                                // On failure the reply's message is shown as an
                                                // alert and nothing is saved.
                                                mActivity.st.alertViewWithMessage(message);
                                            }
                                        }
                                    });
                                }
                            }

                        }

                        @Override
                        public void failure(TwitterException e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        });


        // Facebook UI
        try {
            // Makes this fragment the receiver of LoginManager results that arrive through
            // facebookCallbackManager.
            LoginManager.getInstance().registerCallback(facebookCallbackManager, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Button facebookButton = (Button) rootView.findViewById(R.id.facebookButton);
        facebookButton.getBackground().setAlpha(200);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Asks for email, user_friends and public_profile; the login result returns by
                    // way of onActivityResult and facebookCallbackManager to onSuccess, onCancel
                    // or onError.
                    LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("email", "user_friends", "public_profile"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });


        // Sign Up button UI
        Button signUpButton = (Button) rootView.findViewById(R.id.signUpButton);
        signUpButton.getBackground().setAlpha(200);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SignUpFragment signUpFragment = new SignUpFragment();
                // A fresh SignUpFragment is built on each click and pushed onto the activity's
                // current stack.
                mActivity.pushFragment(mActivity.mCurrentStack, signUpFragment, true, "RIGHT");
            }
        });


        // Log In button UI
        Button loginButton = (Button) rootView.findViewById(R.id.loginButton);
        loginButton.getBackground().setAlpha(200);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginFragment loginFragment = new LoginFragment();
                // Same navigation as sign-up, with a new LoginFragment on each click.
                mActivity.pushFragment(mActivity.mCurrentStack, loginFragment, true, "RIGHT");
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Runs once Facebook login succeeds: a /me Graph request fetches the user's id, name and
     * email, which then go with the current access token to facebookLogin, whose reply is handled
     * the same way as the Twitter one.
     */
    @Override
    public void onSuccess(final LoginResult loginResult) {

        System.out.println("onSuccess");

        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // A Graph error is only printed; no dialog has been shown yet, so none needs
                // hiding.
                if (response.getError() != null) {
                    System.out.println("ERROR");

                } else {
                    System.out.println("Success");
                    AccessToken accessToken = null;
                    String facebook_user_auth_token = "";
                    String facebook_username = "";
                    String facebook_user_id = "";
                    String facebook_user_email = "";

                    try {
                        // Uses the SDK's current token rather than the one in loginResult; if it
                        // is null the login call is skipped.
                        accessToken = AccessToken.getCurrentAccessToken();
                        if (accessToken != null) {
                            facebook_user_auth_token = accessToken.getToken();
                            facebook_user_id = object.getString("id");
                            facebook_username = object.getString("name");
                            // Email is present only if the user granted the email permission.
                            // Without it the login call is made with an empty email.
                            facebook_user_email = object.optString("email");

                            mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait), null);
                            mActivity.st.facebookLogin(facebook_user_auth_token, facebook_user_id, facebook_username, facebook_user_email, new APICallbackListener() {
                                @Override
                                public void onEvent(APICallback callback) {
                                    JSONObject responseObject = callback.getObject();
                                    boolean success = callback.getSuccess();
                                    String message = callback.getMessage();

                                    if (success) {
                                        try {
                                            // Same handling as the Twitter reply: the first users
                                            // entry's authToken is saved, the dialog is hidden,
                                            // then authorizeUser runs.
                                            JSONArray usersRecords = responseObject.getJSONArray("users");
                                            JSONObject tempObject = usersRecords.getJSONObject(0);
                                            PrefUtils.saveToPrefs(mActivity, "authToken", mActivity.st.jsonStringObjectNullToEmpty(tempObject, "authToken"));
                                            mActivity.st.hideProgressDialogWithMessage();
                                            mActivity.firstTimeInit = true;
                                            mActivity.authorizeUser();

                                        } catch (JSONException e) {
                                            e.printStackTrace();

                                        }

                                    } else {
                                        mActivity.st.hideProgressDialogWithMessage();
                                        mActivity.st.alertViewWithMessage(message);
                                    }
                                }
                            });

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Request only the fields used above
        Bundle param = new Bundle();
        // Must list every field read in onCompleted. org.json getString throws JSONException for
        // an absent id or name, which skips the backend login.
        param.putString("fields", "id,name,email");
        request.setParameters(param);

        // The request runs asynchronously and onCompleted fires later, so onSuccess returns before
        // any login call is made.
        request.executeAsync();

    }

    /**
     * Cancel and error are only logged; the welcome screen stays as it is.
     */
    @Override
    public void onCancel() {
        System.out.println("onCancel");
    }

    @Override
    public void onError(FacebookException e) {
        System.out.println("onError");
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    // forward login results to the Twitter and Facebook clients
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result goes to both clients; the Twitter client is skipped when it could not be
        // built, and any exception is printed instead of propagating.
        try {
            if (mTwitterAuthClient != null) {
                mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
            }
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
