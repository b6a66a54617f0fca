/*
 * Shows a list of help sections and opens a chosen one in its own screen. The list starts empty,
 * and on each resume a progress dialog is shown while mActivity.st.getHelp fetches the sections.
 * On success the "helpSections" array replaces helpSectionsArray and is handed to the adapter.
 * Tapping a row turns that section's JSON object into a string argument for a new
 * HelpSectionFragment, which is pushed onto the current stack from the right. The click listener
 * reads helpSectionsArray when the tap happens, so it always indexes the array from the last
 * successful fetch.
 */
package com.calmetec.katamba.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calmetec.katamba.R;
import com.calmetec.katamba.adapters.HelpAdapter;
import com.calmetec.katamba.base.APICallback;
import com.calmetec.katamba.base.APICallbackListener;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpFragment extends BaseFragment {

	MainActivity mActivity;
	
	View rootView;

	ListView helpListView;
	HelpAdapter helpAdapter;

	/**
	 * Starts as an empty array so the adapter built in onCreateView has rows to bind before the
	 * first fetch returns.
	 */
	JSONArray helpSectionsArray = new JSONArray();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.help_fragment_layout, container, false);
		// onResume relies on this field, and it works because a fragment's view is created before
		// it resumes.
		mActivity = (MainActivity) getActivity();

		mActivity.actionBar.setTitle(getString(R.string.help_tab_title));

		helpListView = (ListView) rootView.findViewById(R.id.helpListView);

		helpAdapter = new HelpAdapter(mActivity, R.layout.help_listview_item, helpSectionsArray);
		helpListView.setAdapter(helpAdapter);

		helpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					// The list has no header, so the row position is the array index as it stands.
					final JSONObject object = helpSectionsArray.getJSONObject(position);
					
					Bundle bundle = new Bundle();
					// The section travels as a JSON string under "object", the key
					// HelpSectionFragment parses back.
					bundle.putString("object", object.toString());
	
					HelpSectionFragment helpSectionFragment = new HelpSectionFragment();
					helpSectionFragment.setArguments(bundle);
					mActivity.pushFragment(mActivity.mCurrentStack, helpSectionFragment, true, "RIGHT");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		mActivity.st.showProgressDialogWithMessage(getString(R.string.PleaseWait), null);

		mActivity.st.getHelp(new APICallbackListener() {

			@Override
			public void onEvent(APICallback callback) {

				// The dialog is hidden before success is checked, so a failed fetch also dismisses
				// it.
				mActivity.st.hideProgressDialogWithMessage();

				JSONObject object = callback.getObject();
				boolean success = callback.getSuccess();

				if(success) {
					try {
						// Both the field and the adapter get the new array: the click listener
						// reads the field, and the adapter still holds the empty array it was
						// built with.
						helpSectionsArray = object.getJSONArray("helpSections");

						helpAdapter.setData(helpSectionsArray);
						helpAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

}
