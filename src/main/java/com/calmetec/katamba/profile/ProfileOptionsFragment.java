/*
 * Builds the profile options menu: a fixed five-row list whose taps are dispatched by row index.
 * Rows 0 to 2 share the app through a chooser, open the blocked users list, or open help, and rows
 * 3 and 4 ask for confirmation before calling mActivity.st.logout or deleteAccount. Each of those
 * callbacks hides the progress dialog, sets firstTimeInit and calls authorizeUser. The order in
 * which labels are added, the colours in getView and the cases in onItemClick all rely on the same
 * positions, so they must be changed together.
 */
package com.calmetec.katamba.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetec.katamba.R;
import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.APICallbackListener;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.MainActivity;
import com.calmetec.katamba.help.HelpFragment;

import java.util.ArrayList;

public class ProfileOptionsFragment extends BaseFragment {
	
	/**
	 * Holds the row labels, which are turned into an array for the adapter; onCreateView rebuilds
	 * it each time the view is created.
	 */
	ArrayList<String> optionsListArray;
	MainActivity mActivity;
	View rootView;
    ListView optionsListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		optionsListArray = new ArrayList<String>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.profile_options_fragment_layout, container, false);
		mActivity = (MainActivity) getActivity();
		mActivity.actionBar.setTitle(getString(R.string.action_options));
		optionsListView = (ListView) rootView.findViewById(R.id.optionsListView);
		// Starting from a new list keeps exactly five labels when the view is rebuilt, for example
		// after coming back to this fragment; appending to the old list would repeat every entry.
		optionsListArray = new ArrayList<String>();
		// Positions follow this order: 0 share, 1 blocked list, 2 help, 3 logout, 4 delete
		// account; inserting a label shifts every colour and click case after it.
		optionsListArray.add(mActivity.getString(R.string.shareKatamba));
		optionsListArray.add(mActivity.getString(R.string.blockedList));
		optionsListArray.add(mActivity.getString(R.string.help_tab_title));
		optionsListArray.add(mActivity.getString(R.string.Logout));
		optionsListArray.add(mActivity.getString(R.string.DeleteAccount));
		
		
		String[] optionsArray = optionsListArray.toArray(new String[optionsListArray.size()]);
		// getView is overridden only to restyle the row that the base adapter builds, so text and
		// recycling stay with ArrayAdapter.
		ArrayAdapter<String> adapter = new ArrayAdapter(mActivity, android.R.layout.simple_list_item_1, optionsArray) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Row view for the current item
				View view = super.getView(position,convertView,parent);
				// The cast holds because the root of android.R.layout.simple_list_item_1 is a
				// TextView.
				TextView textView = (TextView) view;
				textView.setTextSize(16);
				// Each branch sets a colour explicitly because recycled rows keep their old
				// colour: a view reused from the blue logout row would otherwise stay blue in a
				// black row.
				if(position == 3){
					textView.setTextColor(Color.parseColor("#0000FF"));
				} else if(position == 4){
					textView.setTextColor(Color.parseColor("#FF0000"));
				} else {
					textView.setTextColor(Color.parseColor("#000000"));
				}
				
				return view;
			}
		};
		
		optionsListView.setAdapter(adapter);
		optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle = new Bundle();
				switch (position) {
					case 0:
						shareKatamba();
						break;
					case 1:
						UsersFragment usersFragment = new UsersFragment();
						// The "Blocked" type selects UsersFragment's title, cache key and request;
						// no userId is added, so that fragment reads null and its cache key
						// becomes "null_Blocked_usersArray".
						bundle.putString("type", "Blocked");
						usersFragment.setArguments(bundle);
						mActivity.pushFragment(mActivity.mCurrentStack, usersFragment, true, "RIGHT");
						break;
					case 2:
						HelpFragment helpFragment = new HelpFragment();
						mActivity.pushFragment(mActivity.mCurrentStack, helpFragment, true, "RIGHT");
						break;
					case 3:
						// setCancelable(false) stops back presses and outside taps from closing
						// the dialog, so only Ok or close can close it.
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setMessage(getString(R.string.Logout)).setCancelable(false)
								.setPositiveButton(getString(R.string.Ok),
										new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialogInterface, final int i) {
												// The progress dialog stays up until the logout
												// callback hides it.
												mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait),null);
												mActivity.st.logout(new APICallbackListener() {
													@Override
													public void onEvent(APICallback callback) {
														mActivity.st.hideProgressDialogWithMessage();
														// The callback ignores the result, so these steps
														// run after a failed logout too.
														mActivity.firstTimeInit = true;
														mActivity.authorizeUser();
		
													}
												});
											}
										});
						// The listener is empty because an AlertDialog button dismisses the dialog
						// on its own.
						builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialogInterface, final int i) {
		
							}
						});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						break;
					case 4:
						// Built like the logout dialog, with its own Ok handler.
						AlertDialog.Builder alertDeleteAccountBuilder = new AlertDialog.Builder(mActivity);
						alertDeleteAccountBuilder.setMessage(getString(R.string.DeleteAccount)).setCancelable(false)
								.setPositiveButton(getString(R.string.Ok),
										new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialogInterface, final int i) {
												mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait),null);
												mActivity.st.deleteAccount(new APICallbackListener() {
													@Override
													public void onEvent(APICallback callback) {
														mActivity.st.hideProgressDialogWithMessage();
														// This is the same sequence as logout. The dialog is
														// hidden and authorizeUser is rerun whatever the
														// response, as the session is already cleared; a
														// failure also shows the server's message.
														if (!callback.getSuccess()) {
															mActivity.st.alertViewWithMessage(callback.getMessage());
														}
														mActivity.firstTimeInit = true;
														mActivity.authorizeUser();
		
													}
												});
											}
										});
						alertDeleteAccountBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialogInterface, final int i) {
		
							}
						});
						AlertDialog deleteAccountAlert = alertDeleteAccountBuilder.create();
						deleteAccountAlert.show();
						break;
				}
			}
		});
		return rootView;
	}
    
    private void shareKatamba() {
        // An ACTION_SEND text/plain intent, wrapped by createChooser so the user picks a target
        // app on every share, titled with the shareKatamba string.
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Katamba - Go LIVE!");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Katamba - Go LIVE!" +
				"\nDownload the app now from http://www.download.example");
        startActivity(Intent.createChooser(sharingIntent, mActivity.getResources().getText(R.string.shareKatamba)));
    }
}
