/*
 * Shows a cancel-subscription web page for one reference inside a WebView and reads the outcome
 * from the URLs that page navigates to. getInstance packs the reference, group and refresh flag
 * into arguments, and onCreate unpacks them. onCreateView builds the URL, configures the WebView
 * and attaches MyWebViewClient before loading. When the client sees a payment-success URL it shows
 * one alert. On success it also marks the group unsubscribed in memory and in GroupDB, and stores
 * a result code under PAYMENT_RESULT_INT in preferences.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

public class CancelSubscriptionWebviewFragment extends BaseFragment {

    private ProgressBar progressBar;

    private String ref = "";
    private boolean refreshPage = false;

    private WebView mWebView;
    /**
     * Set by the first alert, so repeated success URLs within one fragment instance never open a
     * second dialog.
     */
    private boolean isShowDialog = false;

    public CancelSubscriptionWebviewFragment() {
    }

    /**
     * Values travel in the arguments Bundle so they survive the fragment being recreated by the
     * system; groupObject therefore has to be Parcelable.
     */
    public static CancelSubscriptionWebviewFragment getInstance(String ref, MesGroupItem groupObject, boolean refreshPage) {
        Bundle bundle = new Bundle();
        bundle.putString("REF", ref);
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("refreshPage", refreshPage);
        CancelSubscriptionWebviewFragment cancelFragment = new CancelSubscriptionWebviewFragment();
        cancelFragment.setArguments(bundle);

        return cancelFragment;

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Each value falls back to null or false when the fragment was created without
        // getInstance's Bundle.
        ref = getArguments() != null ? getArguments().getString("REF") : null;
        groupObject = getArguments() != null ? getArguments().getParcelable("groupObject") : null;
        refreshPage = getArguments() != null ? getArguments().getBoolean("refreshPage") : false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.payment_webview, container, false);
        mWebView = (WebView) mView.findViewById(R.id.webview);
        progressBar = (ProgressBar) mView.findViewById(R.id.progressBar);

        // For example a ref of 42 gives the base URL followed by /cancel-subscription?ref=42; ref
        // is appended as-is, without URL encoding.
        String URL = BaseWebService.getBaseImageUrl() + "/cancel-subscription?ref=" + ref;

        System.out.print(URL);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setAppCacheEnabled(true);

        // The client is attached before loadUrl so that navigations started from the first page
        // already pass through shouldOverrideUrlLoading.
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.loadUrl(URL);

        // clear any previously saved payment result.
        PreferenceUtils.remove("PAYMENT_RESULT_INT", mActivity);

        return mView;
    }

    /**
     * Judges the cancellation result from each navigated URL, and drives the progress bar and the
     * error toasts.
     */
    private class MyWebViewClient extends WebViewClient {

        /**
         * Returning false lets the WebView load the URL itself, and true stops it. Only a last
         * path segment of payment-success or payment_success, in any letter case, returns false.
         * Every other URL, and any exception while parsing, falls through to true.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Uri checkUrl = Uri.parse(url);

                String path = checkUrl.getPath();
                String path2 = checkUrl.getLastPathSegment();
                String errorCodeRef = checkUrl.getQueryParameter("Ref");
                String errorCode = checkUrl.getQueryParameter("error");

                if (!TextUtils.isEmpty(path2) && (path2.equalsIgnoreCase("payment-success") || path2.equalsIgnoreCase("payment_success"))) {
                    // Success needs the error parameter to be exactly 00000, so
                    // .../payment-success?error=00000 succeeds, while a missing error parameter or
                    // error=05 leads to the failure alert.
                    if (!TextUtils.isEmpty(errorCode) && errorCode.equalsIgnoreCase("00000")) {
                        if (!isShowDialog) {
                            isShowDialog = true;
                            showAlert(R.string.cancel_subs_sucess, true);
                        }
                        // The in-memory group and its database row are both updated, keyed by the
                        // group ID, so the two agree on the new subscription value of 0.
                        if (groupObject != null) {
                            // update object.
                            groupObject.setSubscription(0);
                            // update db.
                            GroupDB.getInstance().updatePaymentStatus(groupObject.getGroupID(), -1, 0);
                        }

                        // 2 is stored when the caller asked for a page refresh and 0 otherwise;
                        // the value stays in preferences until the next onCreateView removes it.
                        if (refreshPage) {
                            PreferenceUtils.saveInt("PAYMENT_RESULT_INT", 2, mActivity);
                        } else {
                            PreferenceUtils.saveInt("PAYMENT_RESULT_INT", 0, mActivity);
                        }
                    } else {
                        if (!isShowDialog) {
                            isShowDialog = true;
                            showAlert(R.string.cancel_subs_failed, true);
                        }
                    }

                    return false;
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The progress bar is visible from the start of each page load and hidden again in
            // onPageFinished.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            // This overload is invoked only from API 23 onward; the error's text is shown as a
            // toast.
            if (error != null) {
                showToast(error.toString());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The SSL error is only reported as a toast; handling of the SslErrorHandler is left
            // to the superclass.
            super.onReceivedSslError(view, handler, error);
            if (error != null) {
                showToast(error.toString());
            }
        }

    }

}
