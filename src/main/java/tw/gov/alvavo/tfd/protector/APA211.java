/*
 * A screen that shows a web page loaded from CommonData.APA211_URL in a WebView, with an agree
 * button below it. Pressing the button saves an encrypted I_AGREE=Y setting and moves to page
 * APA212. When no network is available, the screen clicks the settings tab instead of building
 * itself. When CommonData.IdentityList is empty, myHandler sends an APP31Y request through
 * WeServiceTask. A reply arriving as message 101 fills IdentityList and stores an encrypted value
 * through preferencesHelper. The spinner pd is shown while the request runs and is hidden on the
 * reply, on page finish, on web errors, on pause and on destroy.
 */
package tw.gov.alvavo.tfd.protector;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONObject;

public class APA211 extends Fragment {
    private WebView myWebView;
    /**
     * Non-cancelable spinner that blocks input while a request runs. It is created in
     * onCreateView, so onPause and onDestroy depend on that method having run.
     */
    private ProgressDialog pd;
    private ProgressDialog pd2;
    /**
     * One builder serves every error dialog: setMessage is called again before each show, and the
     * positive button only closes the dialog.
     */
    private AlertDialog.Builder dlg;
    private static String TAG = "APA211";
    private View myView;

    public APA211() {
        if (CommonData.bTestEnvironment) {
            Log.i(TAG, "APA211 init");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The dialogs are built before initData runs, because initData can post message 200, and
        // that handler case calls pd.show.
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getResources().getString(R.string.str_wait));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.hide();
        pd2 = new ProgressDialog(getActivity());
        pd2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd2.setCancelable(false);

        dlg = new AlertDialog.Builder(getActivity());
        dlg.setIcon(R.mipmap.ic_launcher);
        dlg.setTitle(R.string.app_name);

        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        };
        dlg.setPositiveButton(R.string.btn_confirm, OkClick);

        // Creates the shared helpers only when they are null, so later screens reuse them.
        // keyStoreHelper is built from preferencesHelper, so this order matters. Both must exist
        // before the APP31Y reply handler calls encrypt and setInput.
        if (CommonData.preferencesHelper == null)
            CommonData.preferencesHelper = new SharedPreferencesHelper(this.getContext());
        if (CommonData.keyStoreHelper == null)
            CommonData.keyStoreHelper = new KeyStoreHelper(this.getContext(), CommonData.preferencesHelper);

        // Clears the container and adds an empty vertical layout. myView is inflated with
        // attachToRoot false and is returned, so the fragment framework attaches it.
        container.removeAllViews();
        LinearLayout myRootView = new LinearLayout(getActivity());
        myRootView.setOrientation(LinearLayout.VERTICAL);
        container.addView(myRootView);

        myView = inflater.inflate(R.layout.fragment_apa211, container, false);
        if (CommonData.isConnected(getActivity())) {
            LinearLayout mRootView = myView.findViewById(R.id.layout);
            makeDisplay(mRootView);
            initData();
        } else {
            // Offline case: nothing is built, and clicking the settings navigation item sends the
            // user to settings. The returned myView is just the inflated layout.
            BottomNavigationView navigation = getActivity().findViewById(R.id.navigation);
            View view = navigation.findViewById(R.id.navigation_settings);
            view.performClick();
        }

        return myView;
    }

    private void initData() {
        // This lookup finds the button only because makeDisplay gave it the id btn_Agree, so
        // initData must run after makeDisplay.
        Button oBtn_send = myView.findViewById(R.id.btn_Agree);
        oBtn_send.setVisibility(View.VISIBLE);
        // A stored "Y" hides the button, so agreeing is offered only until it has been recorded
        // once. Any other value keeps the button visible.
        if (CommonData.getConfigText("I_AGREE").equals("Y")) {
            oBtn_send.setVisibility(View.GONE);
        } else {
            oBtn_send.setVisibility(View.VISIBLE);
        }
        // sendEmptyMessage posts message 200 to myHandler, so the request starts on the main
        // thread after onCreateView returns.
        if (CommonData.IdentityList.equals("")) {
            myHandler.sendEmptyMessage(200);
        }
    }

    /**
     * Builds a ScrollView holding a vertical layout with the WebView and one row per button. A
     * horizontal layout is added after the ScrollView in the root.
     */
    private void makeDisplay(LinearLayout myRootView) {
        ScrollView myScrollView = new ScrollView(getActivity());
        myRootView.addView(myScrollView);

        LinearLayout tmpLayout = new LinearLayout(getActivity());
        tmpLayout.setOrientation(LinearLayout.VERTICAL);
        tmpLayout.setId(tw.gov.alvavo.tfd.protector.R.id.layoutFix);
        tmpLayout.setPadding(0, 10, 0, 10);
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tmpLayout.setLayoutParams(lps);
        myScrollView.addView(tmpLayout);

        //Web View
        myWebView = new WebView(getActivity());
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.requestFocus();
        // The custom client keeps every navigation inside this WebView and swaps failed pages for
        // an error page.
        myWebView.setWebViewClient(new MyWebViewClient());
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        LinearLayout.LayoutParams lps1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        myWebView.setLayoutParams(lps1);
        myWebView.loadUrl(CommonData.APA211_URL);
        tmpLayout.addView(myWebView);

        // Each entry in this array produces one button row. Every button receives the id
        // btn_Agree, so btn_click treats each of them as the agree action.
        int workArray[] = {
                R.string.str_i_agree
        };
        Button btn;
        for (int iCnt = 0; iCnt < workArray.length; iCnt++) {
            LinearLayout secLayout = new LinearLayout(getActivity());
            secLayout.setOrientation(LinearLayout.HORIZONTAL);
            secLayout.setGravity(Gravity.CENTER_VERTICAL);
            secLayout.setPadding(40, 10, 40, 0);
            tmpLayout.addView(secLayout);

            btn = new Button(getActivity());
            btn.setText(workArray[iCnt]);
            LinearLayout.LayoutParams lps2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lps2.weight = 1.0f;
            btn.setLayoutParams(lps2);

            btn.setBackgroundResource(R.drawable.rectangle_button);
            btn.setGravity(Gravity.CENTER);
            btn.setId(tw.gov.alvavo.tfd.protector.R.id.btn_Agree);
            btn.setOnClickListener(btn_click);
            secLayout.addView(btn);

            // Before API 23 only the Context-taking setTextAppearance exists; from API 23 on, the
            // single-argument form is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                btn.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Large);
            } else {
                btn.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
            }

        }

        LinearLayout tmpLayout1 = new LinearLayout(getActivity());
        tmpLayout1.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lps2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tmpLayout1.setLayoutParams(lps2);
        myRootView.addView(tmpLayout1);

    }

    /**
     * Stores I_AGREE as "Y" through the AES setter, then persists the config. If either step
     * throws, the error is shown in dlg, but goPage to APA212 still runs.
     */
    private View.OnClickListener btn_click = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case tw.gov.alvavo.tfd.protector.R.id.btn_Agree:
                    try {
                        CommonData.setConfigTextAES(getActivity(), "I_AGREE", "Y");
                        CommonData.storeCONFIG(getActivity());
                    } catch (Exception ee) {
                        dlg.setMessage(ee.getLocalizedMessage());
                        dlg.show();
                    }
                    CommonData.goPage(getActivity(), "APA212", "");
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onPause() {
        // Dismisses the spinner so it is not left on screen when the fragment stops being in the
        // foreground.
        pd.dismiss();
        super.onPause();
    }


    @Override
    public void onDestroy() {
        pd.dismiss();
        super.onDestroy();
    }


    private class MyWebViewClient extends WebViewClient {
        private final int PAGE_STARTED = 1;
        private final int PAGE_REDIRECTED = 2;
        private int webViewPreviousState;

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String urlNewString) {
            if (CommonData.bTestEnvironment) {
                Log.i(TAG, "URL shouldOverrideUrlLoading " + urlNewString);
            }
            webViewPreviousState = PAGE_REDIRECTED;
            myWebView.loadUrl(urlNewString);
            return true;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (CommonData.bTestEnvironment) {
                Log.i(TAG, "URL start " + url);
            }
            webViewPreviousState = PAGE_STARTED;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            if (CommonData.bTestEnvironment) {
                Log.i(TAG, "URL end " + url);
            }
            // Hides the spinner once any page finishes loading, including the injected error page.
            pd.hide();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse errorResponse) {
            if (CommonData.bTestEnvironment) {
                Log.i(TAG, String.valueOf(errorResponse.getStatusCode()));
            }
            pd.hide();
            // Only main-frame failures that are not 404 replace the page. For example, a 500 on
            // the main document shows the error page, while a 404 or a failed image leaves the
            // current page as it is.
            if (request.isForMainFrame() && errorResponse.getStatusCode() != 404) {
                String summy = "<html><body style='background: black;'><p style='color:red;text-align:center;'><b style='font-size:20pt;'>"
                        + getResources().getString(R.string.str_connect_error) + "</b></p></body></html>";
                // The error HTML is a black page with the localized connection-error text in large
                // red bold. It is loaded with a null base URL and a null history URL.
                view.loadDataWithBaseURL(null, summy, "text/html", "utf-8", null);
            }
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            pd.hide();
            // This older callback has no main-frame check: the same error page replaces the view
            // whenever errorCode is not 404.
            if (errorCode != 404) {
                String summy = "<html><body style='background: black;'><p style='color:red;text-align:center;'><b style='font-size:20pt;'>"
                        + getResources().getString(R.string.str_connect_error) + "</b></p></body></html>";
                view.loadDataWithBaseURL(null, summy, "text/html", "utf-8", null);
            }
        }
    }

    /**
     * Messages arrive on the main thread. Message 200 starts the APP31Y request, and message 101
     * carries a JSONObject reply in msg.obj.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200: {
                    try {
                        // The spinner is shown before the task starts. The request body holds only
                        // CMD=APP31Y, and myHandler is passed to WeServiceTask along with the
                        // activity.
                        pd.show();
                        JSONObject reqObj = new JSONObject();
                        reqObj.put("CMD", "APP31Y");
                        WeServiceTask ws = new WeServiceTask();
                        ws.execute(getActivity(), myHandler, reqObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 101: {
                    // The spinner is hidden first on every 101 message. A null msg.obj does
                    // nothing beyond that.
                    pd.hide();
                    JSONObject resobj;
                    if (msg.obj != null) {
                        try {
                            resobj = (JSONObject) msg.obj;
                            if (CommonData.bTestEnvironment) {
                                Log.i("RES", resobj.toString());
                            }
                            // Data is stored only when MSG is "OK" and CMD is "APP31Y". Any other
                            // MSG value, including "NG", just leaves the spinner hidden.
                            if (resobj.getString("MSG").equals("OK")) {
                                //關閉訊息OVERLAY
                                switch (resobj.getString("CMD")) {
                                    case "APP31Y": {
                                        pd.hide();
                                        // MSGTEXT goes into IdentityList as is, and once that is
                                        // non-empty, initData no longer posts a request. MSGTEXT1
                                        // is encrypted by keyStoreHelper before setInput stores
                                        // it.
                                        CommonData.IdentityList = resobj.getString("MSGTEXT");
                                        String encryptedText = CommonData.keyStoreHelper.encrypt(resobj.getString("MSGTEXT1"));
                                        CommonData.preferencesHelper.setInput(encryptedText);
                                    }
                                    break;
                                }
                            } else {
                                if (resobj.getString("MSG").equals("NG")) {
                                    pd.hide();
                                } else {
                                    pd.hide();
                                }
                            }
                        } catch (Exception ex) {
                            // A missing JSON key, a failed cast or an encryption error lands here,
                            // and its localized message is shown in dlg.
                            pd.hide();
                            dlg.setMessage(ex.getLocalizedMessage());
                            dlg.show();
                        }
                    } else {
                        pd.hide();

                    }
                }
                break;
                default:
                    break;
            }
        }
    };

}
