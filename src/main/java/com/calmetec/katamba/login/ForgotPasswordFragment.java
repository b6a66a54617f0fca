/*
 * Shows a screen where the user enters an email and asks the backend, through the activity's st
 * helper, to reset the password. A click reads the field, shows a wait dialog and calls
 * resetPassword. When the callback fires it hides the dialog and shows the returned message.
 * onPause closes the soft keyboard.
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

import com.calmetec.katamba.R;
import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.APICallbackListener;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.MainActivity;

public class ForgotPasswordFragment extends BaseFragment {

    View rootView;
    EditText emailText;
    MainActivity mActivity;

     @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

         rootView = inflater.inflate(R.layout.forgot_password_fragment_layout, container, false);

         mActivity = (MainActivity)getActivity();
         mActivity.actionBar.setTitle(getString(R.string.ForgotYourPassword));

         Button resetButton = (Button)rootView.findViewById(R.id.button);
         resetButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {

                 // The field is read at click time, after it is assigned further down in
                 // onCreateView. Its text goes out as typed, even when empty.
                 String email = emailText.getText().toString();

                 mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait), null);
                 mActivity.st.resetPassword(email, new APICallbackListener() {
                     @Override
                     public void onEvent(APICallback apiCallback) {

                         mActivity.st.hideProgressDialogWithMessage();
                         // The message is shown on success and failure alike, and no other result
                         // data is used.
                         mActivity.st.alertViewWithMessage(apiCallback.getMessage());

                     }
                 });

             }
         });

         //TextField setup
         emailText = (EditText)rootView.findViewById(R.id.emailText);

        return rootView;
    }

    @Override
    public void onPause(){
        super.onPause();

        //Hide keyboard
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The root view's window token is used so the keyboard opened for the email field closes
        // when the screen leaves the foreground.
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }
}
