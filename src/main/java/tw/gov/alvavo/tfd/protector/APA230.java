/*
 * Shows a web map in a WebView and places a marker on it by calling the page's JavaScript
 * setProtectorMarker with a phone value, a "lat,lon" string and the device ID. When a page
 * finishes loading, the web client injects the marker and calls getGPS(1). getGPS writes run flags
 * into the shared CommonData.CONFIG and posts a message to mHandler. The handler reads stored
 * coordinates from CONFIG, injects the marker again, and re-posts itself while RunGPSCnt is above
 * 1. sLocationYX is shared by the handler, the location callback and the web client, and starts at
 * "0,0", meaning no position.
 */
package tw.gov.alvavo.tfd.protector;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONException;

public class APA230 extends Fragment {
    /**
     * Tag for log lines, which are written only when CommonData.bTestEnvironment is set.
     */
    private static String TAG = "APA230";
    private View myView = null;
    private AlertDialog.Builder dlg;
    private ProgressDialog pd;
    private ProgressDialog pd2;
    /**
     * The one message code posted to mHandler; handleMessage never checks msg.what.
     */
    private static final int MSG_PROGRESS_GPS = 0x00000110;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int ACCESS_FINE_LOCATION = 0x0004;
    /**
     * "latitude,longitude" text that is spliced unquoted into the JavaScript call, so it becomes
     * two numeric arguments; while it is "0,0" the handler injects nothing.
     */
    private String sLocationYX = "0,0";
    private WebView aedwebview;

    /**
     * Each message re-reads CONFIG. For example, RunGPSCnt 3 re-posts after
     * CommonData.HANDLERTIME, RunGPSCnt 1 stops after this pass, and RunGPSCnt 0 also clears
     * bGPSRtn and stores CONFIG.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String sAP02_AED_LON = "", sAP02_AED_LAT = "";
            Boolean bGETGPS = false; int iRunGPSCnt = 0;
            String sAED_PHONE = ""; String sAED_PDAID = CommonData.getDeviceUniqueID(getActivity());
            try {
                if (CommonData.CONFIG.has("AP02_AED_PHONE")) sAED_PHONE = CommonData.getConfigTextDES("AP02_AED_PHONE");
                if (CommonData.CONFIG.has("bGPSRtn")) bGETGPS = CommonData.CONFIG.getBoolean("bGPSRtn");
                if (CommonData.CONFIG.has("RunGPSCnt")) iRunGPSCnt = CommonData.CONFIG.getInt("RunGPSCnt");
                // Stored coordinates replace sLocationYX only when bGPSRtn is true; otherwise the
                // value from the location callback or an earlier pass stays.
                if (bGETGPS) {
                    if (CommonData.CONFIG.has("AP02_AED_LON")) sAP02_AED_LON = CommonData.getConfigTextDES("AP02_AED_LON");
                    if (CommonData.CONFIG.has("AP02_AED_LAT")) sAP02_AED_LAT = CommonData.getConfigTextDES("AP02_AED_LAT");
                    sLocationYX = sAP02_AED_LAT + "," + sAP02_AED_LON;
                }
                // Clearing bGPSRtn means later passes leave sLocationYX alone until the flag is
                // set again.
                if (iRunGPSCnt == 0) {
                    CommonData.CONFIG.put("bGPSRtn", false); CommonData.storeCONFIG(getActivity());
                }
            } catch (JSONException e) {
                if (CommonData.bTestEnvironment) Log.i("mHandler error", e.getMessage());
            }
            if (!sLocationYX.equals("0,0")) {
                // For example, phone P, location "25.0,121.5" and ID D give
                // javascript:setProtectorMarker('P',25.0,121.5,'D').
                String url_javascript = "javascript:setProtectorMarker('" + sAED_PHONE + "'," + sLocationYX + ",'" + sAED_PDAID + "')";
                aedwebview.loadUrl(url_javascript);
            }
            if (iRunGPSCnt > 1) mHandler.sendEmptyMessageDelayed(MSG_PROGRESS_GPS, CommonData.HANDLERTIME);
        }
    };

    public APA230() {
        if (CommonData.bTestEnvironment) Log.i(TAG, "APA230 init");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When offline, this clicks the settings tab and returns null, so the dialogs and the
        // WebView are never created.
        if (!CommonData.isConnected(getActivity())) {
            BottomNavigationView navigation = (BottomNavigationView) getActivity().findViewById(R.id.navigation);
            View settingsView = navigation.findViewById(R.id.navigation_settings);
            settingsView.performClick();
            return null;
        }
        // Created hidden; the web client hides it when loading ends or fails, and onPause and
        // onDestroy dismiss it.
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getResources().getString(R.string.str_wait));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.hide();
        pd2 = new ProgressDialog(getActivity());
        pd2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd2.setCancelable(false);
        // Shared dialog builder; getGPS errors and a denied location permission set its message
        // and show it.
        dlg = new AlertDialog.Builder(getActivity());
        dlg.setIcon(R.mipmap.ic_launcher);
        dlg.setTitle(R.string.app_name);
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        dlg.setPositiveButton(R.string.btn_confirm, OkClick);

        myView = inflater.inflate(R.layout.fragment_apa220, container, false);
        // Connectivity is checked again here; the offline branch clicks settings but still returns
        // the inflated view.
        if (CommonData.isConnected(getActivity())) {
            aedwebview = (WebView) myView.findViewById(R.id.aedwebview);
            aedwebview.getSettings().setJavaScriptEnabled(true);
            aedwebview.requestFocus();
            aedwebview.setWebViewClient(new MyWebViewClient());
            aedwebview.getSettings().setLoadWithOverviewMode(true);
            aedwebview.getSettings().setUseWideViewPort(true);
            aedwebview.getSettings().setSupportZoom(true);
            aedwebview.getSettings().setBuiltInZoomControls(true);
            // Loading this URL starts the chain: onPageFinished injects the marker and calls
            // getGPS(1).
            aedwebview.loadUrl(CommonData.APA230_URL);
        } else {
            BottomNavigationView navigation = (BottomNavigationView) getActivity().findViewById(R.id.navigation);
            View settingsView = navigation.findViewById(R.id.navigation_settings);
            settingsView.performClick();
        }
        return myView;
    }

    /**
     * Records the run count and triggers one handler pass. With GETCASE "N" or absent, bRunGPS and
     * RunGPSCnt=iCnt are stored. With "Y", only counts above 1 are stored, so getGPS(1) keeps the
     * previous RunGPSCnt. Any other value stores nothing. In every case one message is posted at
     * once.
     */
    public void getGPS(int iCnt) {
        try {
            String sGETCASE = "N";
            if (CommonData.CONFIG.has("GETCASE"))
                sGETCASE = CommonData.getConfigTextDES("GETCASE");
            if (sGETCASE.equals("N")) {
                CommonData.CONFIG.put("bRunGPS", true);
                CommonData.CONFIG.put("RunGPSCnt", iCnt);
                CommonData.storeCONFIG(getActivity());
            }
            if (sGETCASE.equals("Y")) {
                if (iCnt > 1) {
                    CommonData.CONFIG.put("bRunGPS", true);
                    CommonData.CONFIG.put("RunGPSCnt", iCnt);
                    CommonData.storeCONFIG(getActivity());
                }
            }
        } catch (Exception e) {
            // Any failure, including reading the config text, is shown in the dialog, and the
            // handler message below is still sent.
            dlg.setMessage(e.getLocalizedMessage());
            dlg.show();
        }
        mHandler.sendEmptyMessage(MSG_PROGRESS_GPS);
    }

    /**
     * Asks for fine location permission if it is missing. Otherwise it opens the location settings
     * when both the GPS and network providers are off, or seeds sLocationYX from the last GPS fix
     * and asks for one fresh update.
     */
    public void getPermission_LOCATION_SERVICE() {
        int permission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, ACCESS_FINE_LOCATION);
        } else {
            LocationManager mLocation = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
            if (!mLocation.isProviderEnabled(mLocation.GPS_PROVIDER) && !mLocation.isProviderEnabled(mLocation.NETWORK_PROVIDER)) {
                Toast.makeText(getActivity(), getString(R.string.str_open_gps), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } else {
                Location location = mLocation.getLastKnownLocation(mLocation.GPS_PROVIDER);
                if (location != null)
                    sLocationYX = location.getLatitude() + "," + location.getLongitude();
                // The network provider is used when enabled, GPS otherwise; the callback runs on
                // the activity's main looper.
                mLocation.requestSingleUpdate(mLocation.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (location != null)
                            sLocationYX = location.getLatitude() + "," + location.getLongitude();
                        // A new fix reloads the whole page instead of only injecting; the reload's
                        // onPageFinished then sends the marker with the updated sLocationYX.
                        if (!sLocationYX.equals("0,0")) {
                            if (CommonData.isConnected(getActivity())) {
                                WebView aedwebview = (WebView) myView.findViewById(R.id.aedwebview);
                                aedwebview.getSettings().setJavaScriptEnabled(true);
                                aedwebview.requestFocus();
                                aedwebview.setWebViewClient(new MyWebViewClient());
                                aedwebview.getSettings().setLoadWithOverviewMode(true);
                                aedwebview.getSettings().setUseWideViewPort(true);
                                aedwebview.getSettings().setSupportZoom(true);
                                aedwebview.getSettings().setBuiltInZoomControls(true);
                                aedwebview.loadUrl(CommonData.APA230_URL);
                            }else {
                                BottomNavigationView navigation = (BottomNavigationView) getActivity().findViewById(R.id.navigation);
                                View settingsView = navigation.findViewById(R.id.navigation_settings);
                                settingsView.performClick();
                            }
                        }
                    }
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }
                    @Override
                    public void onProviderEnabled(String provider) {

                    }
                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                }, getActivity().getMainLooper());

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only ACCESS_FINE_LOCATION is handled. A grant does nothing further, so
        // getPermission_LOCATION_SERVICE must be called again to fetch a location; a denial shows
        // str_gps_nowork.
        switch (requestCode) {
            case ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // permission denied
                    dlg.setMessage(getString(R.string.str_gps_nowork));
                    dlg.show();
                }
                return;
            }
        }
    }

    @Override
    public void onPause() {
        // The null check covers the offline path, where onCreateView returned before pd was
        // created.
        if (pd != null) pd.dismiss();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (pd != null) pd.dismiss();
        super.onDestroy();
    }

    /**
     * Keeps navigation inside the WebView, injects the marker on every finished page, and replaces
     * the page with a black error page when a load fails with anything other than 404.
     */
    private class MyWebViewClient extends WebViewClient {
        private final int PAGE_STARTED = 1;
        private final int PAGE_REDIRECTED = 2;

        private int webViewPreviousState;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
            if (CommonData.bTestEnvironment) Log.i(TAG, "URL shouldOverrideUrlLoading " + urlNewString);
            webViewPreviousState = PAGE_REDIRECTED;
            view.loadUrl(urlNewString);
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
            if (CommonData.bTestEnvironment) Log.i(TAG, "URL end " + url);
            // Errors while reading the phone are ignored, so the marker is then sent with an empty
            // phone.
            String sAED_PHONE = ""; String sAED_PDAID = CommonData.getDeviceUniqueID(getActivity());
            try {
                if (CommonData.CONFIG.has("AP02_AED_PHONE")) sAED_PHONE = CommonData.getConfigTextDES("AP02_AED_PHONE");
            } catch (Exception e) { }
            String url_javascript = "javascript:setProtectorMarker('" + sAED_PHONE + "'," + sLocationYX + ",'" + sAED_PDAID + "')";
            view.loadUrl(url_javascript);
            // Every finished page therefore starts at least one handler pass.
            getGPS(1);
            pd.hide();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (CommonData.bTestEnvironment) Log.i(TAG, String.valueOf(errorResponse.getStatusCode()));
            pd.hide();
            // Only main-frame errors replace the page, so a failed image or script leaves it in
            // place, and 404 responses are excluded as well.
            if (request.isForMainFrame() && errorResponse.getStatusCode() != 404) {
                String summy = "<html><body style='background: black;'><p style='color:red;text-align:center;'><b style='font-size:20pt;'>" +
                        getResources().getString(R.string.str_connect_error) + "</b></p></body></html>";
                // The error page is built from str_connect_error and has no base URL.
                view.loadDataWithBaseURL(null, summy, "text/html", "utf-8", null);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            pd.hide();
            // The older error callback swaps in the same error page for any errorCode other than
            // 404.
            if (errorCode != 404) {
                String summy = "<html><body style='background: black;'><p style='color:red;text-align:center;'><b style='font-size:20pt;'>" +
                        getResources().getString(R.string.str_connect_error) + "</b></p></body></html>";
                view.loadDataWithBaseURL(null, summy, "text/html", "utf-8", null);
            }
        }
    }

}
