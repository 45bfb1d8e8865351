/*
 * Hosts the payment page in a WebView and turns its result into local state. getInstance bundles
 * the URL, the group and the refresh flag that onCreate reads back. onCreateView loads the URL and
 * clears the stored result. MyWebViewClient then inspects each navigation the page makes and
 * raises at most one alert for the whole session.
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

/**
 * The payment page of a group's subscription, as the server gave it
 * (GetSubscriptionGroupTransactionTask). The page ends on a payment-success page whose "error"
 * parameter is 00000 when the payment went through: the group is then open and subscribed, here
 * and in GroupDB, and PAYMENT_RESULT_INT tells the screen below (1 when it asked for a refresh,
 * 0 otherwise). Any other result shows the failure.
 */
public class PaymentWebviewfragment extends BaseFragment {

    private ProgressBar progressBar;

    /**
     * Starts empty and is replaced by the "URL" argument in onCreate.
     */
    private String url = "";
    private boolean refreshPage = false;

    private WebView mWebView;
    /**
     * Set by the first result alert, so later result navigations, success or failure, raise no
     * second alert.
     */
    private boolean isShowDialog = false;

    public PaymentWebviewfragment() {
    }

    /**
     * onCreate reads these three keys without a null check on getArguments(), so the fragment has
     * to be created through this method.
     */
    public static PaymentWebviewfragment getInstance(String url, MesGroupItem groupObject, boolean refreshPage) {
        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("refreshPage", refreshPage);
        PaymentWebviewfragment paymentFragment = new PaymentWebviewfragment();
        paymentFragment.setArguments(bundle);
        return paymentFragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        url = getArguments().getString("URL");
        groupObject = getArguments().getParcelable("groupObject");
        refreshPage = getArguments().getBoolean("refreshPage");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.payment_webview, container, false);
        mWebView = (WebView) mView.findViewById(R.id.webview);
        progressBar = (ProgressBar) mView.findViewById(R.id.progressBar);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);

        mWebView.setWebViewClient(new MyWebViewClient());
        // The load is only queued here; navigation callbacks run after onCreateView returns, so
        // the removal below happens before any new result can be saved.
        mWebView.loadUrl(url);

        // clear any previously saved payment result.
        PreferenceUtils.remove("PAYMENT_RESULT_INT", mActivity);

        return mView;
    }

    /**
     * The pages of the payment load in place; the result page (last path segment payment-success
     * or payment_success) is read before it loads.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // For ".../payment-success?error=00000" the last segment and error code mark a
                // success; an empty or different error counts as a failure; any other last segment
                // leaves everything untouched.
                Uri checkUrl = Uri.parse(url);
                String lastSegment = checkUrl.getLastPathSegment();
                String errorCode = checkUrl.getQueryParameter("error");

                if (!TextUtils.isEmpty(lastSegment) && (lastSegment.equalsIgnoreCase("payment-success") || lastSegment.equalsIgnoreCase("payment_success"))) {
                    if (!TextUtils.isEmpty(errorCode) && errorCode.equalsIgnoreCase("00000")) {
                        if (!isShowDialog) {
                            isShowDialog = true;
                            showAlert(R.string.payment_success, true);
                        }
                        // Runs on every success URL, even after the alert has been shown; with no
                        // groupObject, only the preference is saved.
                        if (groupObject != null) {
                            groupObject.setIsOpen(MesGroupItem.PAID_OPEN);
                            groupObject.setSubscription(1);
                            GroupDB.getInstance().updatePaymentStatus(groupObject.getGroupID(), MesGroupItem.PAID_OPEN, 1);
                        }
                        // Saves 1 only when the screen was opened with refreshPage true; since the
                        // key was cleared in onCreateView, a missing key means no success page was
                        // reached.
                        PreferenceUtils.saveInt("PAYMENT_RESULT_INT", refreshPage ? 1 : 0, mActivity);
                    } else {
                        if (!isShowDialog) {
                            isShowDialog = true;
                            showAlert(R.string.payment_failed, true);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning false lets the WebView load every URL itself, the result page included.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The bar is shown on each page start and hidden again when that page finishes.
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
            if (error != null) {
                // The error's toString text is shown as is; the page itself is left to the
                // WebView's own error handling.
                showToast(error.toString());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default handling from super runs first and cancels the load; only then is the
            // error text shown.
            super.onReceivedSslError(view, handler, error);
            if (error != null) {
                showToast(error.toString());
            }
        }
    }
}
