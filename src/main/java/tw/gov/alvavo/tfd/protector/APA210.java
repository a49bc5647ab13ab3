/*
 * Shows a screen with an enroll-status toggle and navigation buttons, and sends status changes,
 * logout requests and a key request to a server through a background task. A toggle change or a
 * confirmed logout sets sAED_ENROLL (and bLogout for logout), then posts message 100 to myHandler.
 * That message builds an APP317 request and runs WeServiceTask with the handler, and case 101
 * reads the response object from msg.obj. On an OK reply it either clears the stored user data
 * (logout) or records the new status. Message 200, sent on view creation while IdentityList is
 * empty, fetches the values stored under APP31Y. State is shared through the static CommonData
 * fields, chiefly CONFIG.
 */
package tw.gov.alvavo.tfd.protector;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONException;
import org.json.JSONObject;

public class APA210 extends Fragment {

    /**
     * Only logs, and only in the test environment; all setup happens in onCreateView.
     */
    public APA210() {
        if (CommonData.bTestEnvironment) {
            Log.i(TAG, "APA210init");
        }
    }

    private static String TAG = "APA210";
    private View myView;
    /**
     * pd is the blocking spinner shown while a request runs and hidden when the response arrives.
     * pd2 gets its style here.
     */
    private ProgressDialog pd, pd2;
    /**
     * A single builder is reused for every message, so each show() builds a dialog with whatever
     * message was set last.
     */
    private AlertDialog.Builder dlg;
    /**
     * True only after the logout confirmation. It tells the APP317 response branch whether to
     * clear the stored account or just record the new status.
     */
    private Boolean bLogout;
    /**
     * The "Y" or "N" value sent as AED_ENROLL. It is read again when the response arrives, so it
     * must be set before message 100 is posted.
     */
    private String sAED_ENROLL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (CommonData.bTestEnvironment) {
            Log.i(TAG, "onCreate");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view creation builds a fresh spinner, kept hidden until a request shows it.
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getResources().getString(R.string.str_wait));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.hide();

        pd2 = new ProgressDialog(getActivity());
        pd2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd2.setCancelable(false);

        // The OK button has an empty handler, so pressing it only closes the dialog.
        dlg = new AlertDialog.Builder(getActivity());
        dlg.setIcon(R.mipmap.ic_launcher);
        dlg.setTitle(R.string.app_name);
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        };
        dlg.setPositiveButton(R.string.btn_confirm, OkClick);

        // The helpers are created lazily because the APP31Y response branch uses both to encrypt
        // and store the received key.
        if (CommonData.preferencesHelper == null) {
            CommonData.preferencesHelper = new SharedPreferencesHelper(getContext());
        }
        if (CommonData.keyStoreHelper == null) {
            CommonData.keyStoreHelper = new KeyStoreHelper(getContext(), CommonData.preferencesHelper);
        }

        // Reset on every view creation so that a later status change is not mistaken for a logout.
        bLogout = false;

        myView = inflater.inflate(R.layout.fragment_apa210, container, false);
        myView.findViewById(R.id.btn_APA211).setOnClickListener(btn_click);
        myView.findViewById(R.id.btn_APA214).setOnClickListener(btn_click);
        myView.findViewById(R.id.btn_APA215).setOnClickListener(btn_click);
        myView.findViewById(R.id.btn_APA216).setOnClickListener(btn_click);
        myView.findViewById(R.id.btn_APA260).setOnClickListener(btn_click);
        myView.findViewById(R.id.btn_APA270).setOnClickListener(btn_click);
        myView.findViewById(R.id.btn_Logout).setOnClickListener(btn_click);
        myView.findViewById(R.id.btn_APA212).setOnClickListener(btn_click);

        // Logout is visible only when CONFIG's Login is true, and register only when bSkipRegister
        // is set. If Login is missing, getBoolean throws before the second check, and both buttons
        // keep their layout visibility.
        try {
            if (CommonData.CONFIG.getBoolean("Login"))
                myView.findViewById(R.id.btn_Logout).setVisibility(View.VISIBLE);
            else
                myView.findViewById(R.id.btn_Logout).setVisibility(View.GONE);
            if(CommonData.bSkipRegister)
                myView.findViewById(R.id.btn_APA212).setVisibility(View.VISIBLE);
            else
                myView.findViewById(R.id.btn_APA212).setVisibility(View.GONE);
        } catch (JSONException e1) {
        }
        TextView text_status = (TextView) myView.findViewById(R.id.text_status);
        // The one-argument setTextAppearance exists only from API 23, so older devices use the
        // Context overload.
        if (Build.VERSION.SDK_INT < 23) {
            // code for lower version
            text_status.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Medium);
        } else {
            // code for API 23 and newer
            text_status.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
        }
        // Tapping the label toggles the button through performClick, which goes through the
        // checked-change listener below just like a direct tap.
        text_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToggleButton TB1 = (ToggleButton) myView.findViewById(R.id.btn_status);
                TB1.performClick();
            }
        });

        ToggleButton TB1 = (ToggleButton) myView.findViewById(R.id.btn_status);
        try {
            // A stored AP02_AED_ENROLL overrides the local status: "Y" gives ON and "N" gives OFF,
            // while any other value leaves APA210Status as it was. The toggle is then set from
            // that status, and a tourist (bSkipRegister) always sees it unchecked. These
            // setChecked calls run before the listener is attached, so they send no request.
            if (CommonData.CONFIG.has("AP02_AED_ENROLL")) {
                if (CommonData.getConfigTextDES("AP02_AED_ENROLL").equals("Y")) {
                    CommonData.setConfigTextAES(getActivity(), "APA210Status", "ON");
                } else if (CommonData.getConfigTextDES("AP02_AED_ENROLL").equals("N")) {
                    CommonData.setConfigTextAES(getActivity(), "APA210Status", "OFF");
                }
                CommonData.storeCONFIG(getActivity());
            }
            if (CommonData.getConfigTextDES("APA210Status").equals("ON"))
                TB1.setChecked(true);
            else
                TB1.setChecked(false);
            if(CommonData.bSkipRegister)
                TB1.setChecked(false);
        } catch (Exception e1) {
        }

        // When logged in, the new position is kept and message 100 sends it to the server.
        // Otherwise an error is shown and the toggle is put back. CompoundButton does not notify
        // listeners again for a setChecked made during its own notification, so the revert does
        // not re-enter this method. A missing Login key throws and skips both the request and the
        // store.
        TB1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                try {
                    if (isChecked) {
                        if (CommonData.CONFIG.getBoolean("Login")) {
                            sAED_ENROLL = "Y";
                            myHandler.sendEmptyMessage(100);
                        } else {
                            dlg.setMessage(R.string.str_status_chgerr);
                            dlg.show();
                            buttonView.setChecked(false);
                        }
                        ;
                    } else {
                        if (CommonData.CONFIG.getBoolean("Login")) {
                            sAED_ENROLL = "N";
                            myHandler.sendEmptyMessage(100);
                        } else {
                            dlg.setMessage(R.string.str_status_chgerr);
                            dlg.show();
                            buttonView.setChecked(true);
                        }
                        ;
                    }
                    // Persists CONFIG after every toggle change that did not throw.
                    CommonData.storeCONFIG(getActivity());
                } catch (JSONException e) {
                }
            }
        });
        //APP31Y
        if(CommonData.IdentityList.equals(""))
            myHandler.sendEmptyMessage(200);

        return myView;
    }

    /**
     * Flips the last requested value back: "Y" becomes OFF/"N" and "N" becomes ON/"Y", in both the
     * stored status and AP02_AED_ENROLL. The listener is attached, so setChecked here runs it, and
     * when logged in it posts message 100 with the reverted value.
     */
    public void AED_ENROLL_ROLLBACK(){
        ToggleButton TB1 = (ToggleButton) myView.findViewById(R.id.btn_status);
        try {
            if (sAED_ENROLL.equals("Y")) {
                CommonData.setConfigTextAES(getActivity(), "APA210Status", "OFF");
                sAED_ENROLL = "N";
                CommonData.setConfigTextAES(getActivity(), "AP02_AED_ENROLL", "N");
                TB1.setChecked(false);
            } else if (sAED_ENROLL.equals("N")) {
                CommonData.setConfigTextAES(getActivity(), "APA210Status", "ON");
                sAED_ENROLL = "Y";
                CommonData.setConfigTextAES(getActivity(), "AP02_AED_ENROLL", "Y");
                TB1.setChecked(true);
            }
        } catch (Exception ex) {
        }
        // Placed outside the try, so whatever was set before an exception is still persisted.
        CommonData.storeCONFIG(getActivity());
    }

    /**
     * Routes each button by view id to a page through CommonData.goPage. Several routes go nowhere
     * when isConnected returns false.
     */
    private View.OnClickListener btn_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
//welcome name
                case R.id.btn_APA211:
                    if (CommonData.isConnected(getActivity()))
                        CommonData.goPage(getActivity(), "APA211", 0);
                    break;
//case record
                case R.id.btn_APA214:
                    // Nothing happens when isSkipRegister returns true. Otherwise a logged-in user
                    // opens APA214 and a logged-out user is sent to APA212, both only when
                    // connected.
                    try {
                        if(!CommonData.isSkipRegister(getActivity())) {
                            if (CommonData.CONFIG.getBoolean("Login")) {//is logged in?
                                if (CommonData.isConnected(getActivity()))
                                    CommonData.goPage(getActivity(), "APA214", 0);
                            } else {//not logged in
                                if (CommonData.isConnected(getActivity()))
                                    CommonData.goPage(getActivity(), "APA212", 0);
                            }
                        }
                    } catch (JSONException e) {
                    }
                    break;
//data update
                case R.id.btn_APA215:
                    // This button opens page APA290, not a page named after its id.
                    CommonData.goPage(getActivity(), "APA290", 0);
                    break;
//setting
                case R.id.btn_APA216:
                    CommonData.goPage(getActivity(), "APA216", 0);
                    break;
//about this app
                case R.id.btn_APA260:
                    CommonData.goPage(getActivity(), "APA260", 0);
                    break;
//aed camera
                case R.id.btn_APA270:
                    // Both a connection and isSkipRegister returning false are required; otherwise
                    // the tap does nothing.
                    if (CommonData.isConnected(getActivity())) {
                        if(!CommonData.isSkipRegister(getActivity()))//not tourists
                            CommonData.goPage(getActivity(), "APA270", 0);
                    }
                    break;
//logout
                case R.id.btn_Logout:
                    if (CommonData.isConnected(getActivity())) {
                        // Both buttons share one listener, and only BUTTON_POSITIVE acts.
                        // Connectivity is checked again at the moment of pressing, since it may
                        // have changed while the dialog was open.
                        AlertDialog.Builder Logout_dlg = new AlertDialog.Builder(getActivity());
                        Logout_dlg.setTitle(R.string.app_name);
                        Logout_dlg.setMessage(R.string.str_logout_confirm);
                        Logout_dlg.setIcon(R.mipmap.ic_launcher);
                        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (arg1 == DialogInterface.BUTTON_POSITIVE) {
                                    if (CommonData.isConnected(getActivity())) {
                                        // Logout reuses the APP317 request with AED_ENROLL "N".
                                        // Local data is cleared only after an OK response, so a
                                        // failed request leaves the user logged in.
                                        bLogout = true;
                                        sAED_ENROLL = "N";
                                        myHandler.sendEmptyMessage(100);
                                    }
                                }
                            }
                        };
                        Logout_dlg.setPositiveButton(R.string.btn_ok, OkClick);
                        Logout_dlg.setNegativeButton(R.string.str_abort, OkClick);
                        Logout_dlg.show();
                    }
                    break;
//tourists register
                case R.id.btn_APA212:
                    // The flag is cleared before RefreshBottomNavigationMenu runs, so the refresh
                    // sees the user as no longer a tourist.
                    CommonData.bSkipRegister = false;
                    CommonData.RefreshBottomNavigationMenu(getActivity(), 2);
                    CommonData.goPage(getActivity(), "APA212", 0);
                    break;
            }
        }
    };

    @Override
    public void onPause() {
        // The spinner is dismissed on pause and destroy, so it is not left showing over the
        // activity while this fragment is not active.
        pd.dismiss();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        pd.dismiss();
        super.onDestroy();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * Codes 100 and 200 start requests, and 101 handles a response whose object arrives in
     * msg.obj.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100: {//android server
                    try {
                        // Shown before the task starts. Every path of case 101 hides it again.
                        pd.show();
                        JSONObject reqObj = new JSONObject();
                        reqObj.put("CMD", "APP317");
                        // A missing phone is sent as an empty string, while TOKEN is read without
                        // a presence check.
                        if (!CommonData.CONFIG.has("AP02_AED_PHONE"))
                            reqObj.put("AED_PHONE", "");
                        else
                            reqObj.put("AED_PHONE", CommonData.getConfigTextDES("AP02_AED_PHONE"));
                        reqObj.put("AED_TOKEN", CommonData.getConfigTextDES("TOKEN"));
                        reqObj.put("AED_ENROLL", sAED_ENROLL);

                        // The task receives myHandler so it can post its result back to this same
                        // handler.
                        WeServiceTask ws = new WeServiceTask();
                        ws.execute(getActivity(), myHandler, reqObj);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                break;
                case 200: {//android server get msg key
                    try {
                        pd.show();
                        JSONObject reqObj = new JSONObject();
                        // Both branches send the same command; only the AED_PHONE value differs.
                        if (!CommonData.CONFIG.has("AP02_AED_PHONE")) {
                            reqObj.put("CMD", "APP31Y");
                            reqObj.put("AED_PHONE", "");
                        } else {
                            reqObj.put("CMD", "APP31Y");
                            reqObj.put("AED_PHONE", CommonData.getConfigTextDES("AP02_AED_PHONE"));
                        }
                        reqObj.put("AED_TOKEN", CommonData.getConfigTextDES("TOKEN"));

                        WeServiceTask ws = new WeServiceTask();
                        ws.execute(getActivity(), myHandler, reqObj);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
                case 101: {//android server response
                    pd.hide();
                    // A null result is handled like a timeout: the page is reloaded and the
                    // timeout message is shown.
                    if (msg.obj != null) {
                        try {
                            JSONObject resobj = (JSONObject) msg.obj;
                            if (CommonData.bTestEnvironment)
                                Log.i("RES", resobj.toString());
                            // MSG decides the path: OK dispatches on CMD, NG reloads the page, and
                            // any other value shows the timeout message.
                            if (resobj.getString("MSG").equals("OK")) {
                                switch (resobj.getString("CMD")) {
                                    case "APP317"://登入/登出結果
                                        pd.hide();
                                        // APA210Status is set back to ON rather than cleared. The
                                        // token, every AP02 profile field and EVENTID are emptied,
                                        // the GPS flags are reset, and Login is set to false, so
                                        // the next view hides the logout button.
                                        if (bLogout) {//登出
                                            CommonData.setConfigTextAES(getActivity(), "APA210Status", "ON");
                                            CommonData.setConfigTextAES(getActivity(), "TOKEN", "");
                                            //local user data info
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_PDAID", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_MEMBER", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_PWD", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_PHONE", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_NAME", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_SKILL", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_GRADE", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_INTM", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_ENROLL", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_TOKEN", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_PTYPE", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_LAT", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_LON", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_LODT", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_IDNO", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_CITY", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_AREA", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_ADDR", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_BIRTH", "");
                                            CommonData.setConfigTextAES(getActivity(), "AP02_AED_GENDER", "");
                                            CommonData.setConfigTextAES(getActivity(), "EVENTID", "");
                                            // GPS setting
                                            CommonData.CONFIG.put("bRunGPS", false);
                                            CommonData.setConfigTextAES(getActivity(), "RunGPSCnt", "0");
                                            CommonData.CONFIG.put("bGPSRtn", false);
                                            CommonData.CONFIG.put("Login", false);
                                            CommonData.setConfigTextAES(getActivity(), "GETCASEDT_OVER15MIN", "");
                                        } else {//資料更新
                                            // The stored status and AP02_AED_ENROLL are made to
                                            // match the value just sent. The toggle already shows
                                            // it from the tap.
                                            if (sAED_ENROLL.equals("Y")) {
                                                CommonData.setConfigTextAES(getActivity(), "APA210Status", "ON");
                                                CommonData.setConfigTextAES(getActivity(), "AP02_AED_ENROLL", "Y");
                                            }
                                            if (sAED_ENROLL.equals("N")) {
                                                CommonData.setConfigTextAES(getActivity(), "APA210Status", "OFF");
                                                CommonData.setConfigTextAES(getActivity(), "AP02_AED_ENROLL", "N");
                                            }
                                        }
                                        // have to save
                                        CommonData.storeCONFIG(getActivity());
                                        // The MainActivity navigation happens only after the
                                        // store, so the cleared values are saved before the page
                                        // changes.
                                        if (bLogout)
                                            CommonData.goPage(getActivity(), "MainActivity", 0);
                                        break;
                                    //APP31Y (表單加密用)
                                    case "APP31Y":
                                        pd.hide();
                                        // Filling IdentityList stops message 200 from being sent
                                        // on later view creations. MSGTEXT1 is never kept in plain
                                        // form: only its encrypted form is saved.
                                        CommonData.IdentityList = resobj.getString("MSGTEXT");
                                        // encrypt the received key through the KeyStore helper
                                        String encryptedText = CommonData.keyStoreHelper.encrypt(resobj.getString("MSGTEXT1"));
                                        // save  encrypted key to SP
                                        CommonData.preferencesHelper.setInput(encryptedText);
                                        break;
                                }
                            } else if (resobj.getString("MSG").equals("NG")) {
                                pd.hide();
                                // Reloads APA210 and shows the server's MSGTEXT when connected,
                                // except for APP31Y, whose failure stays silent. When offline,
                                // only non-APP31Y commands reload the page, and no dialog is
                                // shown.
                                if (CommonData.isConnected(getContext())) {
                                    CommonData.goPage(getActivity(), "APA210", 0);
                                    if (!resobj.getString("CMD").equals("APP31Y")) {
                                        dlg.setMessage(resobj.getString("MSGTEXT"));
                                        dlg.show();
                                    }
                                } else {
                                    if (!resobj.getString("CMD").equals("APP31Y"))
                                        CommonData.goPage(getActivity(), "APA210", 0);
                                }
                            } else {
                                // Reached when MSG is neither OK nor NG. The user sees the timeout
                                // message.
                                pd.hide();
                                dlg.setMessage(getString(R.string.timeout_try_again));
                                dlg.show();
                            }
                        } catch (Exception ex) {
                            // Any exception, such as a missing response key or a non-JSONObject
                            // result, reloads the page and shows the exception's message.
                            pd.hide();
                            CommonData.goPage(getActivity(), "APA210", 0);
                            dlg.setMessage(ex.getLocalizedMessage());
                            dlg.show();
                        }
                    } else {
                        pd.hide();
                        CommonData.goPage(getActivity(), "APA210", 0);
                        dlg.setMessage(getString(R.string.timeout_try_again));
                        dlg.show();
                    }
                }
                break;
            }
        }

    };
}
