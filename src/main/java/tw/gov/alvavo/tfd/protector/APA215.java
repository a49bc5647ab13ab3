/*
 * Shows the web page at CommonData.APA215_URL in the aedwebview WebView of fragment_apa220 when
 * CommonData.isConnected reports a connection. Without one, it clicks the settings item of the
 * activity's bottom navigation instead, and the inflated view is still returned.
 */
package tw.gov.alvavo.tfd.protector;

import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * APA215：資料更新 (the page on APA215_URL)
 */
public class APA215 extends Fragment {
    private static String TAG = "APA215";

    public APA215() {
        if (CommonData.bTestEnvironment) Log.i(TAG, "APA215 init");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clearing the container before inflating leaves this fragment's view as the only one in
        // it.
        container.removeAllViews();
        View myView = inflater.inflate(R.layout.fragment_apa220, container, false);
        if (CommonData.isConnected(getActivity())) {
            WebView myWebView = (WebView) myView.findViewById(R.id.aedwebview);
            myWebView.getSettings().setJavaScriptEnabled(true);
            // A plain WebViewClient makes links open inside this WebView rather than in a browser
            // app.
            myWebView.setWebViewClient(new WebViewClient());
            myWebView.loadUrl(CommonData.APA215_URL);
        } else {
            BottomNavigationView nv = (BottomNavigationView) getActivity().findViewById(R.id.navigation);
            nv.findViewById(R.id.navigation_settings).performClick();
        }
        return myView;
    }
}
