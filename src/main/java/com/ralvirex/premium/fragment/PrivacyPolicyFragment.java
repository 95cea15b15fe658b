/*
 * Shows a dialog whose only content is a WebView loading the privacy policy address from the app
 * configuration.
 */
package com.ralvirex.premium.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralvirex.premium.TaxiProApp;

/**
 * Shows the privacy policy page at the configured PRIVACY_POLICY_URL in a dialog.
 */
public class PrivacyPolicyFragment extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built fresh on each onCreateView, so the page reloads whenever the dialog's view is
		// recreated.
		WebView webView = new WebView(getActivity());
		webView.loadUrl(TaxiProApp.getConfig().PRIVACY_POLICY_URL);
		return webView;
	}
}
