/*
 * Shows one web page from CommonData.APA260_URL in a zoomable WebView when the device is
 * connected; offline, it hands control to the activity's settings tab instead. MyWebViewClient
 * keeps link navigation inside the same WebView and hides the wait dialog when a load ends. On
 * main-frame failures other than 404, it swaps the page for a built-in error message.
 */
package tw.gov.alvavo.tfd.protector;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class APA260 extends Fragment {
    private static String TAG = "APA260";

    private ProgressDialog pd;
    private ProgressDialog pd2;
    private AlertDialog.Builder dlg;

    private View myView;
    private WebView myWebView;

    public APA260() {
        if (CommonData.bTestEnvironment) Log.i(TAG, "APA260 init");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // progress dialog
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getResources().getString(R.string.str_wait));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false); // disallow cancel of ProgressDialog
        pd.hide();

        pd2 = new ProgressDialog(getActivity());
        pd2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd2.setCancelable(false); // disallow cancel of ProgressDialog

        // alert dialog
        dlg = new AlertDialog.Builder(getActivity());
        dlg.setIcon(R.mipmap.ic_launcher);
        dlg.setTitle(R.string.app_name);
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        };
        dlg.setPositiveButton(R.string.btn_confirm, OkClick);

        container.removeAllViews();

        LinearLayout myRootView = new LinearLayout(getActivity());
        myRootView.setOrientation (LinearLayout.VERTICAL);
        container.addView(myRootView);

        // The inflated layout is returned either way; offline it stays empty because makeDisplay
        // is skipped.
        myView = inflater.inflate(R.layout.fragment_apa211, container, false);
        // check network
        if (CommonData.isConnected(getActivity())) {
            LinearLayout mRootView = (LinearLayout) myView.findViewById(R.id.layout);
            makeDisplay(mRootView);
        }
        else {
            // Taps the settings item of the activity's bottom navigation in code, so the
            // activity's own navigation handling runs as if the user chose it; this needs the
            // hosting activity to contain a BottomNavigationView with id navigation.
            BottomNavigationView nv = (BottomNavigationView) getActivity().findViewById(R.id.navigation);
            View navigationMenuSettings = nv.findViewById(R.id.navigation_settings);
            navigationMenuSettings.performClick();
        }
        return myView;
    }

    private void initData() {
    }

    private void makeDisplay(LinearLayout myRootView) {
        ScrollView myScrollView = new ScrollView(getActivity());
        myRootView.addView(myScrollView);

        final LinearLayout tmpLayout = new LinearLayout(getActivity());
        tmpLayout.setOrientation(LinearLayout.VERTICAL);
        tmpLayout.setId(R.id.layout2);
        tmpLayout.setPadding(0,10,0,10);
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tmpLayout.setLayoutParams(lps);
        myScrollView.addView(tmpLayout);

        myWebView = new WebView(getActivity());
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.requestFocus();
        myWebView.setWebViewClient(new MyWebViewClient());
        // Overview mode with a wide viewport scales a page laid out for a wide screen down to fit;
        // zoom support and built-in controls let the user enlarge it again.
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        LinearLayout.LayoutParams lps1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        myWebView.setLayoutParams(lps1);
        // Loading starts before the WebView is added to the layout; the client set above already
        // receives its callbacks.
        myWebView.loadUrl(CommonData.APA260_URL);

        tmpLayout.addView(myWebView);

    }

    @Override
    public void onPause() {
        pd.dismiss();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        pd.dismiss();
        super.onDestroy();
    }

    private class MyWebViewClient extends WebViewClient {
        /**
         * Last navigation event seen by this client, either PAGE_STARTED or PAGE_REDIRECTED.
         */
        private int webViewPreviousState;
        private final int PAGE_STARTED    = 1;
        private final int PAGE_REDIRECTED = 2;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
            if (CommonData.bTestEnvironment) Log.i(TAG, "URL shouldOverrideUrlLoading " + urlNewString);
            webViewPreviousState = PAGE_REDIRECTED;
            myWebView.loadUrl(urlNewString);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (CommonData.bTestEnvironment) Log.i(TAG, "URL start " + url);
            webViewPreviousState = PAGE_STARTED;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Each finished load, including the inline error page, hides the wait dialog.
            if (CommonData.bTestEnvironment) Log.i(TAG, "URL end " + url);
            pd.hide();
        }

        @TargetApi(21)
        @Override
        public void onReceivedHttpError (WebView view,  WebResourceRequest request, WebResourceResponse errorResponse) {
            if (CommonData.bTestEnvironment) Log.i(TAG, String.valueOf(errorResponse.getStatusCode()));
            pd.hide();
            // A 404 or a failed subresource leaves the page as it is: a 500 on an image changes
            // nothing, while a 500 on the page itself shows the error page.
            if (errorResponse.getStatusCode() == 404 || !request.isForMainFrame()) { // 404, 或頁面的一部分

            }
            else {
                // show 連接錯誤
                String summy = "<html><body style='background: black;'><p style='color:red;text-align:center;'><b style='font-size:20pt;'>" + getResources().getString(R.string.str_connect_error) + "</b></p></body></html>";
                // The error markup is loaded with no base URL, and its text comes from resources
                // so it follows the device language.
                view.loadDataWithBaseURL(null, summy, "text/html", "utf-8", null);
            }
        }

        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            pd.hide();
            // Any error code except 404 replaces the content with the same inline error message.
            if (errorCode == 404) { // 404

            }
            else {
                // show 連接錯誤
                String summy = "<html><body style='background: black;'><p style='color:red;text-align:center;'><b style='font-size:20pt;'>" + getResources().getString(R.string.str_connect_error) + "</b></p></body></html>";
                view.loadDataWithBaseURL(null, summy, "text/html", "utf-8", null);
            }
        }

    }

}
