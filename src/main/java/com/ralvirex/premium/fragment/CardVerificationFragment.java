/*
 * Shows a dialog whose WebView posts a form built from the fragment's arguments to a verification
 * page, then checks the URL of each finished page and reports the outcome to the host activity.
 * The argument bundle must hold all three keys before onCreateView runs. Call setOffer first,
 * because that same offer object is passed back in both the success and the failure callback.
 */
package com.ralvirex.premium.fragment;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvirex.premium.R;
import com.ralvirex.premium.taxipro.model.entities.BookingOffer;

import org.apache.http.util.EncodingUtils;

@SuppressLint("SetJavaScriptEnabled")
public class CardVerificationFragment extends DialogFragment {
    public static final String POST_REQUEST = "POST_REQUEST";
    public static final String CVV_URL_KEY = "CVV_URL";
    public static final String RETURN_URL_KEY = "SUCCESS_URL";

    private View rootView;
    private String cvvUrl;
    private String returnUrl;
    private String postRequest;
    private BookingOffer offer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cvv_check, null);

        cvvUrl = getArguments().getString(CVV_URL_KEY).replace("\\", "");
        returnUrl = getArguments().getString(RETURN_URL_KEY).replace("\\", "");
        // Backslashes are stripped from every argument. Here each space also becomes %2b, the
        // percent-encoded '+', so the server's form decoding yields '+' at that spot instead of a
        // space.
        postRequest = getArguments().getString(POST_REQUEST).replace("\\","").replace(" ", "%2b");

        // The return URL is posted, percent-encoded, as the AcsUrl field next to PaReq.
        byte[] postData = EncodingUtils.getBytes(String.format("PaReq=%s&AcsUrl=%s", postRequest, Uri.encode(returnUrl)), "UTF-8");

        WebView www = (WebView) rootView.findViewById(R.id.wvSecureSite);
        www.setWebViewClient(client);
        www.getSettings().setJavaScriptEnabled(true);
        www.postUrl(cvvUrl, postData);

        return rootView;
    }

    private WebViewClient client = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The checks run in this order and only the first match acts. A URL containing
            // "?action=auth" only hides the dialog's content, "termurl" reports failure and
            // "ViewBooking" reports success; any other page does nothing. The activity must
            // implement CardVerificationListener or the cast throws.
            if (url.contains("?action=auth")) {
                rootView.setVisibility(View.INVISIBLE);
            } else if (url.contains("termurl")) {
                ((CardVerificationListener) getActivity()).onTransactionFailed(offer);
            } else if (url.contains("ViewBooking")) {
                ((CardVerificationListener) getActivity()).onTransactionSuccess(offer);
            }

            super.onPageFinished(view, url);
        }
    };

    public BookingOffer getOffer() {
        return offer;
    }

    public void setOffer(BookingOffer offer) {
        this.offer = offer;
    }

    public interface CardVerificationListener {
        public void onTransactionSuccess(BookingOffer offer);
        public void onTransactionFailed(BookingOffer offer);
    }
}
