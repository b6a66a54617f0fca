/*
 * Shows one help page: the "object" argument is parsed back into a JSON object, its "title"
 * becomes the action bar title and its "url" is loaded into the WebView. Missing keys come back as
 * empty strings through jsonStringObjectNullToEmpty.
 */
package com.calmetec.katamba.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmetec.katamba.R;
import com.calmetec.katamba.base.BaseFragment;
import com.calmetec.katamba.base.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpSectionFragment extends BaseFragment {

	MainActivity mActivity;
	
	View rootView;

	WebView webView;
	String section;
	String title;
	String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.help_moreinfo_fragment_layout, container, false);
		mActivity = (MainActivity) getActivity();
		
		Bundle bundle = this.getArguments();
		// Without arguments, or when the string does not parse, section, title and url keep their
		// default of null.
		if (bundle != null) {
			
			try {
				final String jsonString = bundle.getString("object");
				final JSONObject jsonObj = new JSONObject(jsonString);
				
				section = mActivity.st.jsonStringObjectNullToEmpty(jsonObj, "section");
				title = mActivity.st.jsonStringObjectNullToEmpty(jsonObj, "title");
				url = mActivity.st.jsonStringObjectNullToEmpty(jsonObj, "url");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		mActivity.actionBar.setTitle(title);

		webView = (WebView) rootView.findViewById(R.id.webView1);
		// Returning false from shouldOverrideUrlLoading lets this WebView load each link the page
		// follows itself.
		webView.setWebViewClient(new WebViewClient() {

			public void onPageFinished(WebView view, String url){
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url){
				return(false);  //Allow WebView to load url
			}

		});

		webView.loadUrl(url);

		return rootView;
	}
	
}
