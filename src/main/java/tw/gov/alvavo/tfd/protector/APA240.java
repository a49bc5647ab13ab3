/*
 * Hosts a WebView page and feeds it the device's position through JavaScript calls, while the page
 * calls back through the CallApApp bridge to start or stop event reporting. The shared state is
 * the CommonData config keys GETCASE, SETCASESTOP, EVENTID and GETCASEDT_OVER15MIN, plus the
 * static CommonData.EventCountDownTimer. When the page finishes loading, getGPS(1) either runs
 * dothings, which works out the position, may start a 15-second reporting timer and sends a
 * one-time marker, or, while a case is active, only resends the marker. The bridge methods rewrite
 * those keys, and onDestroy cancels the timer. Every script call is posted to the WebView's thread
 * before loadUrl runs.
 */
package tw.gov.alvavo.tfd.protector;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**************************************************************
 *  AED列表/AED定位 APA240
 * */


public class APA240 extends Fragment {

    /**
     * Log tag, used only when CommonData.bTestEnvironment is set.
     */
    private static String TAG = "APA240";

    private View myView;
    WebView aedwebview;
    private ProgressDialog pd ;
    private ProgressDialog pd2 ;
    /**
     * One builder is shared by every error path, so each show displays whichever message was set
     * last.
     */
    private AlertDialog.Builder dlg ;

    /**
     * Request code that onRequestPermissionsResult matches against.
     */
    private static final int ACCESS_FINE_LOCATION = 4;
    private static final int MSG_PROGRESS_GPS = 0x110;
    private LocationManager locationManager;
    private String provider;
    /**
     * Position as "lat,lon" text. It is spliced unquoted into the JavaScript calls, so the page
     * receives two numeric arguments; the value "0,0" means no position and blocks marker calls.
     */
    private String sLocationYX="0,0";

    private Boolean bPageFinish = false;
    /**
     * One-shot guard, so dothings sends setProtectorMarker at most once per fragment instance.
     */
    private Boolean bSetProtectorMarker = true;

    public APA240() { if (CommonData.bTestEnvironment)  Log.i(TAG,"APA240 init"); }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // The settings tab is the fallback destination whenever this screen cannot be used.
        View aed = (((BottomNavigationView) getActivity().findViewById(R.id.navigation))).findViewById(R.id.navigation_settings);

        // Returning null gives this fragment no view, and the click switches to the settings tab
        // instead.
        if (!CommonData.isConnected(getActivity())) { aed.performClick(); return null; }

        if (CommonData.isSkipRegister(getActivity())) { aed.performClick(); return null; }

        pd = new ProgressDialog(getActivity());
        pd.setMessage(getResources().getString(R.string.str_wait));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        // Hiding the spinner right away keeps it off screen; the later hide and dismiss calls are
        // safe to repeat.
        pd.hide();

        pd2 = new ProgressDialog(getActivity());
        pd2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd2.setCancelable(false);

        dlg = new AlertDialog.Builder(getActivity());
        dlg.setIcon(R.mipmap.ic_launcher);
        dlg.setTitle(R.string.app_name);
        // The OK listener is empty, so confirming only closes the dialog.
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) { }};
        dlg.setPositiveButton(R.string.btn_confirm, OkClick);

        myView = inflater.inflate(R.layout.fragment_apa220, container, false);

        if (CommonData.isConnected(getActivity())) {

            aedwebview = myView.findViewById(R.id.aedwebview);
            aedwebview.getSettings().setJavaScriptEnabled(true);
            // The page reaches JsInterface as window.CallApApp. This works only because JavaScript
            // is enabled on the line above.
            aedwebview.addJavascriptInterface(new JsInterface(),"CallApApp");
            aedwebview.requestFocus();
            // The client keeps navigation inside this view and pushes the position once a page
            // finishes loading.
            aedwebview.setWebViewClient(new MyWebViewClient());
            aedwebview.getSettings().setLoadWithOverviewMode(true);
            aedwebview.getSettings().setUseWideViewPort(true);
            aedwebview.getSettings().setSupportZoom(true);
            aedwebview.getSettings().setBuiltInZoomControls(true);
            // Clearing the cache makes each visit fetch the page fresh.
            aedwebview.clearCache(true);
            aedwebview.loadUrl(CommonData.APA240_URL);

        } else { aed.performClick(); }

        String sGETCASEDT = "";
        // The deadline written by setEventOn is in yyyyMMddHHmm form. Because that form is
        // fixed-width and puts the most significant field first, comparing the values as longs
        // gives the same order as comparing the times.
        sGETCASEDT = CommonData.getConfigTextDES("GETCASEDT_OVER15MIN");
        if (sGETCASEDT != null) {
            // Empty or wrongly sized values are skipped. A non-numeric value throws
            // NumberFormatException inside Long.valueOf, and the empty catch swallows it.
            if (!sGETCASEDT.equals("") && (sGETCASEDT.length() == 12) ) {
                try {
                    String sDTNow = getDataTime(0);
                    // Once the deadline is reached, the case ends the same way setEventOn_1 ends
                    // it, the deadline is cleared and the shared timer is cancelled.
                    if (Long.valueOf(sGETCASEDT) <= Long.valueOf(sDTNow)){
                        CommonData.setConfigTextAES(getActivity(), "GETCASE", "N");
                        CommonData.setConfigTextAES(getActivity(), "SETCASESTOP", "Y");
                        CommonData.setConfigTextAES(getActivity(), "EVENTID", "");
                        CommonData.setConfigTextAES(getActivity(), "GETCASEDT_OVER15MIN", "");
                        if (CommonData.EventCountDownTimer != null) CommonData.EventCountDownTimer.cancel();
                    }
                } catch (Exception ex) { }
            }
        }

        return myView;
    }

    /**
     * Returns local time shifted by min minutes as twelve digits: 0 gives now, and 10 gives the
     * deadline that setEventOn stores.
     */
    public String getDataTime(int min) {
        String dts;
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, min);
        Date NMinutesFromNow = now.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        dts = sdf.format(NMinutesFromNow);
        return dts;
    }

    /**
     * Dispatches on GETCASE, which defaults to "N" when the key is absent. With "N" it runs
     * dothings. With "Y" and iCnt above 1 it drops the timer and runs dothings, which starts a new
     * one. With "Y" and iCnt of 1 it only resends the marker. With "Y" and iCnt of 0 or less, or
     * any other GETCASE value, it does nothing.
     */
    public void getGPS(int iCnt) {
        try {
            String sGETCASE = "N";
            if (CommonData.CONFIG.has("GETCASE")) sGETCASE = CommonData.getConfigTextDES("GETCASE");

            if (sGETCASE.equals("N")) dothings();
            if (sGETCASE.equals("Y") && (iCnt > 1)) {
                if (CommonData.EventCountDownTimer != null) CommonData.EventCountDownTimer.cancel();
                // Setting the reference to null matters because dothings creates a timer only when
                // this field is null.
                CommonData.EventCountDownTimer = null;
                dothings();
            }
            if (sGETCASE.equals("Y") && (iCnt == 1)) setProtectorMarker();

        } catch (Exception e) {
            dlg.setMessage(e.getLocalizedMessage());
            dlg.show();
        }
    }

    /**
     * An empty result array, as from a cancelled request, counts as a denial and shows the GPS
     * message. A grant needs no further action here.
     */
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACCESS_FINE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    dlg.setMessage(getString(R.string.str_gps_nowork) );
                    dlg.show();
                }
                return;
        }
    }

    /**
     * Reads the stored values, works out sLocationYX, starts periodic reporting when GETCASE is
     * "Y", sends the SOS marker once, and on SETCASESTOP "Y" clears the event id and cancels the
     * timer. A failed config read is logged, and the steps below still run with whatever values
     * were read.
     */
    public void dothings() {

        String sAP02_AED_LON = "";
        String sAP02_AED_LAT = "";
        String sAED_PHONE = "";
        String sAED_PDAID = CommonData.getDeviceUniqueID(getActivity());
        String sGETCASE = "N";
        String sSETCASESTOP = "N";

        try {

            if (CommonData.CONFIG.has("SETCASESTOP")) sSETCASESTOP = CommonData.getConfigTextDES("SETCASESTOP");
            if (CommonData.CONFIG.has("AP02_AED_PHONE")) sAED_PHONE = CommonData.getConfigTextDES("AP02_AED_PHONE");
            if (CommonData.CONFIG.has("GETCASE")) sGETCASE = CommonData.getConfigTextDES("GETCASE");
            if (CommonData.CONFIG.has("EVENTID")) CommonData.getConfigText("EVENTID");
            if (CommonData.CONFIG.has("AP02_AED_LON")) sAP02_AED_LON = CommonData.getConfigTextDES("AP02_AED_LON");
            if (CommonData.CONFIG.has("AP02_AED_LAT")) sAP02_AED_LAT = CommonData.getConfigTextDES("AP02_AED_LAT");

            // The device-location fallback below runs only when the stored text is exactly "0" and
            // "0".
            sLocationYX = sAP02_AED_LAT + "," + sAP02_AED_LON;
            // Overwrites sLocationYX with the last known fix, if one is available.
            if (sLocationYX.equals("0,0")) getPermission_LOCATION_SERVICE_NEW();

        } catch (Exception ex) {
            if (CommonData.bTestEnvironment) Log.i("dothings error", ex.getMessage());
        }

        // sGETCASE = Y 以EVENT傳遞目前GPS資料 每15秒傳遞一次
        if ( sGETCASE.equals("Y")) {
            // The timer is static in CommonData, so one that is already running is left alone
            // rather than duplicated.
            if (CommonData.EventCountDownTimer == null) {
                // Runs for CommonData.iAPP31NTime milliseconds and ticks every 15000 ms. Each tick
                // rereads the config, so a changed position or EVENTID takes effect without a
                // restart.
                CommonData.EventCountDownTimer = new CountDownTimer(CommonData.iAPP31NTime, 15000) {
                    public void onTick(long millisUntilFinished) {
                        try {
                            String sAED_PHONE = CommonData.getConfigTextDES("AP02_AED_PHONE");
                            String sAED_PDAID = CommonData.getDeviceUniqueID(getActivity());
                            String sEVENTID = CommonData.getConfigText("EVENTID");
                            String sLocationYX = CommonData.getConfigTextDES("AP02_AED_LAT") + "," + CommonData.getConfigTextDES("AP02_AED_LON");
                            // These locals shadow the outer ones. The latitude and longitude stay
                            // unquoted as numbers, and the other values are quoted as strings.
                            final String url_javascript = "javascript:setProtectorMarker_1('" + sAED_PHONE + "'," + sLocationYX + ",'" + sAED_PDAID + "','" + sEVENTID + "')";
                            // loadUrl must run on the WebView's thread, and the timer callback is
                            // not guaranteed to be on it, so the call is posted.
                            aedwebview.post(new Runnable() {  @Override   public void run() { aedwebview.loadUrl(url_javascript); } });
                        } catch (Exception ex) { }
                    }
                    // When the time runs out the timer stops without any action, and the static
                    // reference stays non-null until getGPS with iCnt above 1 or onDestroy clears
                    // it.
                    public void onFinish() { }
                }.start();
            }
        }

        // SOS通知 第一次進APP顯示GPS確認定位後 再以SOS標籤
        if ( (! sLocationYX.equals("0,0")) && bSetProtectorMarker) {
            // The flag is cleared before posting, so a later dothings call in this fragment skips
            // this block.
            bSetProtectorMarker = false;
            // Carries the SOS coordinates and id from CommonData, which onPageFinished clears
            // through ClearGcmSosInfo.
            final String url_javascript = "javascript:setProtectorMarker('" + sAED_PHONE + "'," + sLocationYX + ",'" + sAED_PDAID + "','" + CommonData.sSOS_LAT + "','" + CommonData.sSOS_LON + "','" + CommonData.sSOS_ID + "')";
            aedwebview.post(new Runnable() { @Override   public void run() {
                    aedwebview.loadUrl(url_javascript); }
            });
        }

        // 如收到SETCASESTOP=Y , 啟動一次結束旗標 並停止持續傳遞EVENT
        if ( sSETCASESTOP.equals("Y")) {
            try {
                // storeCONFIG persists the cleared id. The timer is cancelled, but its reference
                // is left in place.
                CommonData.setConfigTextAES(getActivity(), "EVENTID", "");
                CommonData.storeCONFIG(getActivity());
                if (CommonData.EventCountDownTimer != null) CommonData.EventCountDownTimer.cancel();
            } catch (Exception e) {
                dlg.setMessage(e.getLocalizedMessage());
                dlg.show();
            }
        }

    }

    /**
     * Reads only the last known fix and neither requests updates nor asks for permission. Without
     * permission, with no enabled provider or with no fix, sLocationYX keeps its current value.
     */
    public void getPermission_LOCATION_SERVICE_NEW() {
        int permission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                Criteria criteria = new Criteria();

                // Empty Criteria with enabledOnly false lets any provider be chosen. A null fix
                // from it is handled below.
                provider = locationManager.getBestProvider(criteria, false);
                Location location = locationManager.getLastKnownLocation(provider);

                if (location != null) sLocationYX =location.getLatitude() + "," + location.getLongitude();
            }
        }
    }

    /**
     * getGPS calls this during an active case. It resends the marker from the stored coordinates
     * only, with no device fallback, and touches neither bSetProtectorMarker nor the timer.
     */
    public void setProtectorMarker() {
        String sAP02_AED_LON = "";
        String sAP02_AED_LAT = "";
        String sAED_PHONE = "";
        String sAED_PDAID = CommonData.getDeviceUniqueID(getActivity());

        try {
            if (CommonData.CONFIG.has("AP02_AED_PHONE")) sAED_PHONE = CommonData.getConfigTextDES("AP02_AED_PHONE");
            if (CommonData.CONFIG.has("AP02_AED_LON")) sAP02_AED_LON = CommonData.getConfigTextDES("AP02_AED_LON");
            if (CommonData.CONFIG.has("AP02_AED_LAT")) sAP02_AED_LAT = CommonData.getConfigTextDES("AP02_AED_LAT");
            // If a read throws, sLocationYX keeps its previous value, and the check below uses
            // that.
            sLocationYX = sAP02_AED_LAT + "," + sAP02_AED_LON;
        } catch (Exception ex) { }

        if (! sLocationYX.equals("0,0")) {
            final String url_javascript = "javascript:setProtectorMarker('" + sAED_PHONE + "'," + sLocationYX + ",'" + sAED_PDAID + "','" + CommonData.sSOS_LAT + "','" + CommonData.sSOS_LON + "','" + CommonData.sSOS_ID + "')";
            aedwebview.post(new Runnable() { @Override   public void run() {
                    aedwebview.loadUrl(url_javascript); }
            });
        }

    }

    private class MyWebViewClient extends WebViewClient {

        private int webViewPreviousState;
        private final int PAGE_STARTED    = 0x1;
        private final int PAGE_REDIRECTED = 0x2;
        /**
         * One client serves the view, so this flag limits the marker push in onPageFinished to a
         * single post, even when redirects or error pages finish loading later.
         */
        private boolean alreadyEvaluated = false;

        // 關閉使用外部瀏覽器執行
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
            if (CommonData.bTestEnvironment) Log.i(TAG,"URL shouldOverrideUrlLoading "+urlNewString);
            // Loading the URL in the same view and returning true keeps every navigation inside
            // the WebView.
            webViewPreviousState = PAGE_REDIRECTED;
            view.loadUrl(urlNewString);
            return true;
        }

        // 載入網頁事件開始
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (CommonData.bTestEnvironment) Log.i(TAG,"URL start "+url);
            webViewPreviousState = PAGE_STARTED;
        }

        // 載入網頁事件結束
        @Override
        public void onPageFinished(WebView view, final String url) {
            final String url_javascript;

            if (CommonData.bTestEnvironment) Log.i(TAG,"URL end "+url);
            bPageFinish = true;

            // On the first finish with GETCASE "N", both dothings and the block below can post a
            // setProtectorMarker call.
            getGPS(1);
            if ( (! sLocationYX.equals("0,0")) && bPageFinish ) {
                String sAED_PHONE  = "";
                String sAED_PDAID = CommonData.getDeviceUniqueID(getActivity());

                try {  if (CommonData.CONFIG.has("AP02_AED_PHONE")) sAED_PHONE = CommonData.getConfigTextDES("AP02_AED_PHONE");
                } catch (Exception ex) { if (CommonData.bTestEnvironment) Log.i("Page Finished error", ex.getMessage());}

                url_javascript = "javascript:setProtectorMarker('" + sAED_PHONE + "'," + sLocationYX + ",'" + sAED_PDAID + "','" + CommonData.sSOS_LAT + "','" + CommonData.sSOS_LON + "','" + CommonData.sSOS_ID + "')";
                // The SOS fields are already copied into url_javascript. Clearing them here, even
                // when alreadyEvaluated skips the post, means later marker calls carry empty SOS
                // values.
                ClearGcmSosInfo();
                if (!alreadyEvaluated) {
                    alreadyEvaluated = true;
                    aedwebview.post(new Runnable() {
                        @Override
                        public void run() {
                            aedwebview.loadUrl(url_javascript);
                        }
                    });
                }
            }
            pd.hide();
        }

        /* Shows an error page for HTTP errors other than 404. */
        @TargetApi(21)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, android.webkit.WebResourceResponse errorResponse) {
            if (CommonData.bTestEnvironment)  Log.i(TAG, String.valueOf(errorResponse.getStatusCode()));
            pd.hide();
            // Only a failure of the main document replaces the page. For example, status 500 shows
            // the black error page, while a 404 or a failed image leaves the page in place.
            if (request.isForMainFrame() && errorResponse.getStatusCode() != 404) {
                final String summy = "<html><body style='background: black;'><p style='color:red;text-align:center;'><b style='font-size:20pt;'>"+ getResources().getString(R.string.str_connect_error) + "</b></p></body></html>";
                // Loading this HTML fires onPageFinished again, and alreadyEvaluated stops a
                // second marker post from that path.
                view.loadDataWithBaseURL(null, summy, "text/html", "utf-8", null);
            }
        }

        /* Shows an error page for load errors. */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            pd.hide();
            // Any load error reported here replaces the page with the same connection-error
            // message.
            if (errorCode != 404) {
                final String summy = "<html><body style='background: black;'><p style='color:red;text-align:center;'><b style='font-size:20pt;'>"+ getResources().getString(R.string.str_connect_error) + "</b></p></body></html>";
                view.loadDataWithBaseURL(null, summy, "text/html", "utf-8", null);
            }
        }

    }



    /****************************************************************************
     * 適用HTML網頁以javascript進行呼叫APP端的方法做事情
     * <javascript>
     * javascript:window.CallApApp.setEventOn(YN, ID)   執行EVENT回報GPS訊號   第一個參數 啟動執行Y   第二個參數 EVENT ID
     * javascript:window.CallApApp.setEventOn_1(YN, ID) 撤銷EVENT回報GPS訊號   第一個參數 啟動執行Y   第二個參數未使用
     * javascript:window.CallApApp.showWebMsg(MSG, '')  APP將顯示網頁的訊息   showWebMsg 有兩個參數 1. 要顯示的資訊內容  2.顯示視窗的標題
     * </javascript>
    *
    *****************************************************************************/
    public class JsInterface{

        // setEventOn 有兩個參數 第一個啟動執行Y 第二個 EVENT ID
        @JavascriptInterface
        public void setEventOn(String sonoffYN, String sSosid) {

            // Only "Y" starts a case: GETCASE becomes "Y", the stop flag is cleared, the event id
            // is stored and a deadline is set ten minutes ahead. Other values are ignored.
            if (sonoffYN.equals("Y")) {

                try {
                    CommonData.setConfigTextAES(getActivity(), "GETCASE", "Y" );
                    CommonData.setConfigTextAES(getActivity(), "SETCASESTOP", "N" );
                    CommonData.setConfigTextAES(getActivity(), "EVENTID", sSosid );
                    // onCreateView checks this deadline and ends the case once it has passed.
                    CommonData.setConfigTextAES(getActivity(), "GETCASEDT_OVER15MIN", getDataTime(10) );
                    CommonData.storeCONFIG(getActivity());
                } catch (Exception e) {
                    dlg.setMessage(e.getLocalizedMessage() );
                    dlg.show();
                }
                // Bridge calls arrive off the UI thread, and getGPS touches the WebView and
                // dialogs, so it is posted. CommonData.iGetGPSCnt above 1 restarts reporting, and
                // a value of 1 only resends the marker.
                aedwebview.post(new Runnable() { @Override public void run() { getGPS(CommonData.iGetGPSCnt); } });
            }

        }

        // setEventOn_1 第一個參數 啟動執行Y 第二個參數未使用
        @JavascriptInterface
        public void setEventOn_1(String sonoffYN, String sSosid) {

            // Ends a case with the reverse settings of setEventOn. The cancelled timer's reference
            // stays non-null, so dothings will not start a new one until getGPS with iCnt above 1
            // or onDestroy clears it.
            if (sonoffYN.equals("Y")) {
                try {
                    CommonData.setConfigTextAES(getActivity(), "GETCASE", "N" );
                    CommonData.setConfigTextAES(getActivity(), "SETCASESTOP", "Y" );
                    CommonData.setConfigTextAES(getActivity(), "EVENTID", "" );
                    CommonData.storeCONFIG(getActivity());
                    if (CommonData.EventCountDownTimer != null) CommonData.EventCountDownTimer.cancel();
                } catch (Exception e) {
                    dlg.setMessage(e.getLocalizedMessage() );
                    dlg.show();
                }
            }

        }

        // showWebMsg 有兩個參數 1. 要顯示的資訊內容  2.顯示視窗的標題
        @JavascriptInterface
        public void showWebMsg(final String sMsg, final String sMsgTitle) {
            // 網頁在 JavaScript 的執行緒呼叫，對話窗要在畫面的執行緒建立
            aedwebview.post(new Runnable() { @Override public void run() {
            try {
                final AlertDialog.Builder webmsgDialog = CommonData.getDlgConfirm(getContext());
                // An empty title keeps whatever title the builder already has.
                if (! sMsgTitle.equals("")) webmsgDialog.setTitle(sMsgTitle);
                webmsgDialog.setMessage(sMsg);
                webmsgDialog.show();
            } catch (Exception e) {
                // A failure to build or show the dialog is only printed, so the page gets no error
                // back.
                e.printStackTrace();
            }
            } });
        }

    }

    /**
     * Resets the static SOS fields so the SOS data reaches the page only once.
     */
    public void ClearGcmSosInfo() {
        CommonData.sSOS_ID = "";
        CommonData.sSOS_LAT = "";
        CommonData.sSOS_LON = "";
    }

    public void onPause() {
        // pd is null when onCreateView returned early, hence the check. Dismissing it avoids a
        // dialog outliving the paused screen.
        if (pd != null) pd.dismiss();
        super.onPause();
    }

    public void onDestroy() {
        if (pd != null) pd.dismiss();
        // Cancelling the timer and setting its static reference to null lets a later instance's
        // dothings start a fresh timer.
        if (CommonData.EventCountDownTimer != null) CommonData.EventCountDownTimer.cancel();
        CommonData.EventCountDownTimer = null;
        super.onDestroy();
    }

}
