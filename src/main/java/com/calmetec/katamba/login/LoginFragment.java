/*
 * Shows the login screen and signs the user in through the activity's st helper. A button click
 * sends email and password and keeps a wait dialog up until the callback. On success it stores the
 * auth token of the first user in the response under "authToken" in preferences and hands over to
 * the activity's authorizeUser; on failure it shows the returned message. A link opens
 * ForgotPasswordFragment on the current stack, and onPause closes the soft keyboard.
 */
package com.calmetec.katamba.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calmetec.katamba.R;
import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.APICallbackListener;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.MainActivity;
import com.calmetec.katamba.base.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {

    View rootView;
    EditText emailText, passwordText;
    MainActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // This screen adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        rootView = inflater.inflate(R.layout.login_fragment_layout, container, false);

        mActivity = (MainActivity)getActivity();
        mActivity.actionBar.setTitle(getString(R.string.login_tab_title));

        Button loginButton = (Button)rootView.findViewById(R.id.button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both fields are assigned lower down in onCreateView, before any click can
                // happen. Their text is sent as typed, with no trimming or empty check.
                String email = emailText.getText().toString();
                String password = passwordText.getText().toString();

                mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait), null);
                mActivity.st.login(email, password, new APICallbackListener() {
                    @Override
                    public void onEvent(APICallback apiCallback) {
                        // The dialog is hidden first, so it goes away on every outcome, including
                        // a JSON failure below.
                        mActivity.st.hideProgressDialogWithMessage();
                        JSONObject jsonObject = apiCallback.getObject();
                        boolean success = apiCallback.getSuccess();
                        String message = apiCallback.getMessage();

                        if(success){

                            try {
                                JSONArray usersArray = jsonObject.getJSONArray("users");
                                // Only the first user is read. An empty or missing "users" array
                                // throws JSONException, so nothing is saved and no alert is shown.
                                JSONObject userObject = usersArray.getJSONObject(0);
                                PrefUtils.saveToPrefs(mActivity, "authToken", mActivity.st.jsonStringObjectNullToEmpty(userObject, "authToken"));
                                // The flag is set before authorizeUser so that call already sees
                                // it.
                                mActivity.firstTimeInit = true;
                                mActivity.authorizeUser();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        else{
                            mActivity.st.alertViewWithMessage(message);
                        }

                    }
                });

            }
        });

        //TextField setup
        emailText = (EditText)rootView.findViewById(R.id.emailText);
        passwordText = (EditText)rootView.findViewById(R.id.passwordText);

        TextView forgotYourPassword = (TextView)rootView.findViewById(R.id.forgotYourPassword);
        forgotYourPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
                // A new instance is pushed onto the activity's current stack each time the link is
                // tapped.
                mActivity.pushFragment(mActivity.mCurrentStack, forgotPasswordFragment, true, "RIGHT");
            }
        });

        return rootView;
    }

    @Override
    public void onPause(){
        super.onPause();

        //Hide keyboard
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The root view's window token is used so the keyboard opened for the login fields closes
        // when the screen leaves the foreground.
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

}
