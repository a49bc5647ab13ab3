/*
 * Shows a phone-number and password login form, records the device's Firebase token, and exchanges
 * JSON requests with a backend through WeServiceTask, whose replies come back to this fragment's
 * Handler. onCreateView sets up the dialogs and the shared helpers, queues an "APP31Y" fetch when
 * CommonData.IdentityList is empty, builds the form and starts token registration. The login
 * button validates the fields with check() and posts message 300, which sends an "APP314" request.
 * The reply arrives as message 101; on success, SaveData copies the returned member record into
 * CommonData's encrypted config before the app moves to the next page. State is shared through
 * CommonData's static fields, so other screens see what this one stores.
 */
package tw.gov.alvavo.tfd.protector;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APA212 extends Fragment {
    /**
     * Log tag; every Log call here is gated on CommonData.bTestEnvironment, so nothing is logged
     * outside the test environment.
     */
    private static String TAG = "APA212";

    /**
     * Spinner shown while a backend request is outstanding; the handler hides it when a reply
     * arrives, and onPause and onDestroy dismiss it.
     */
    private ProgressDialog pd;
    /**
     * One builder is reused for every message: callers call setMessage and then show(), so each
     * show() creates a new dialog carrying the latest text.
     */
    private AlertDialog.Builder dlg;
    private ProgressDialog pd2;
    /**
     * The inflated layout; check() and handler case 300 find the phone and password fields through
     * it, so it must be assigned before the login button can fire.
     */
    private View myView;
    private WebView myWebView;

    public APA212() {
        if (CommonData.bTestEnvironment) Log.i(TAG,"APA212 init");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Not cancelable, so the user cannot dismiss the spinner while a request runs; it only
        // goes away through the hide or dismiss calls in this class.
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
        // The empty listener still gives the dialog an OK button; pressing it only closes the
        // dialog.
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        };
        dlg.setPositiveButton(R.string.btn_confirm, OkClick);

        // The helpers are created lazily and kept in static fields. KeyStoreHelper takes the
        // preferences helper, so the preferences helper must exist first; the APP31Y reply relies
        // on both.
        if (CommonData.preferencesHelper == null){
            CommonData.preferencesHelper = new SharedPreferencesHelper(this.getContext());
        }
        if (CommonData.keyStoreHelper == null) {
            CommonData.keyStoreHelper = new KeyStoreHelper(this.getContext(),CommonData.preferencesHelper);
        }

        // Clears whatever views an earlier page left in the container, then attaches a bare
        // vertical layout directly to it.
        container.removeAllViews();

        LinearLayout myRootView = new LinearLayout(getActivity());
        myRootView.setOrientation(LinearLayout.VERTICAL);
        container.addView(myRootView);

        // sendEmptyMessage only queues the message, so the APP31Y request starts after
        // onCreateView returns. Once a successful reply sets IdentityList, later view creations
        // skip this fetch.
        if (CommonData.IdentityList.equals("")) {
            myHandler.sendEmptyMessage(200);
        }

        // Inflated with attachToRoot false; the form controls are built inside its R.id.layout
        // child, and the framework attaches the returned view.
        myView = inflater.inflate(R.layout.fragment_apa211, container, false);
        LinearLayout mRootView = (LinearLayout) myView.findViewById(R.id.layout);
        makeDisplay(mRootView);
        // Token registration is started again each time the view is created.
        initData();
        return myView;

    }

    /**
     * Runs registerInBackground once; its result is not used, and only its side effect of storing
     * TOKEN in config matters.
     */
    private void initData() {

        registerInBackground task1 = new registerInBackground();
        task1.execute();

    }

    /**
     * Builds the form inside the given layout: a ScrollView holding a vertical column with a phone
     * row, a password row and three button rows. An empty horizontal layout is then appended after
     * the ScrollView.
     */
    private void makeDisplay(LinearLayout myRootView) {

        ScrollView myScrollView = new ScrollView(getActivity());
        myRootView.addView(myScrollView);

        // 新增 1 個容器 Layout 在裡面部署元件用
        LinearLayout tmpLayout = new LinearLayout(getActivity());
        tmpLayout.setOrientation(tmpLayout.VERTICAL);
        tmpLayout.setId(R.id.APA212_Layout);
        LinearLayout.LayoutParams lps =
                new LinearLayout.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT);
        tmpLayout.setLayoutParams(lps);
        myScrollView.addView(tmpLayout);

        LinearLayout secLayout = new LinearLayout(getActivity());
        secLayout.setOrientation(secLayout.HORIZONTAL);
        secLayout.setGravity(Gravity.CENTER_VERTICAL);
        // setPadding takes raw pixels, so this spacing changes with screen density.
        secLayout.setPadding(50, 0, 50, 0);
        tmpLayout.addView(secLayout);
        ImageView imgview = new ImageView(getActivity());
        imgview.setImageResource(R.drawable.ic_local_phone_blue_24dp);
        secLayout.addView(imgview);
        EditText editText1 = new EditText(getActivity());
        secLayout.addView(editText1);
        LinearLayout.LayoutParams lps1 =
                new LinearLayout.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.WRAP_CONTENT);
        lps1.weight = 1.0f;
        editText1.setLayoutParams(lps1);
        // Numeric keyboard for the phone number; the watcher added below is constructed with 10.
        editText1.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText1.setSingleLine();
        // check() and handler case 300 look the phone field up by this id.
        editText1.setId(R.id.APA211_Phone);
        editText1.setHint(getString(R.string.str_cellphone));
        editText1.setPadding(50, 40, 50, 40);
        // The two-argument setTextAppearance is the form available before API 23; the
        // single-argument overload exists only from API 23.
        if (Build.VERSION.SDK_INT < 23) {
            editText1.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Large);
        } else {
            editText1.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
        }
        editText1.addTextChangedListener(new MagicTextLengthWatcher(10));

        LinearLayout secLayout1 = new LinearLayout(getActivity());
        secLayout1.setOrientation(secLayout1.HORIZONTAL);
        secLayout1.setGravity(Gravity.CENTER_VERTICAL);
        secLayout1.setPadding(50, 0, 50, 0);
        tmpLayout.addView(secLayout1);
        ImageView imgview1 = new ImageView(getActivity());
        imgview1.setImageResource(R.drawable.ic_lock_blue_24dp);
        secLayout1.addView(imgview1);
        // The variable is reused for the password field; the phone field stays reachable through
        // its id.
        editText1 = new EditText(getActivity());
        secLayout1.addView(editText1);
        LinearLayout.LayoutParams lps11 =
                new LinearLayout.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.WRAP_CONTENT);
        lps11.weight = 1.0f;
        editText1.setLayoutParams(lps11);
        editText1.setSingleLine();
        editText1.setId(R.id.APA211_PassWord);
        editText1.setHint(getString(R.string.str_password));
        editText1.setPadding(50, 40, 50, 40);
        if (Build.VERSION.SDK_INT < 23) {
            editText1.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Large);
        } else {
            editText1.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
        }
        // The password variation masks the typed characters; the watcher added below is
        // constructed with 15.
        editText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText1.addTextChangedListener(new MagicTextLengthWatcher(15));

        // Label order sets the button ids: index 0 is login, 1 is register or forgotten password,
        // and 2 is skip registration, matching the cases in btn_click.
        int[] workArray = {R.string.btnstr_login,R.string.btnstr_register_or_forgetpwd,R.string.btnstr_skip_register};
        for (int iCnt=0;iCnt<workArray.length; iCnt++ ){
            LinearLayout secLayout2 = new LinearLayout(getActivity());
            secLayout2.setOrientation(secLayout2.HORIZONTAL);
            secLayout2.setGravity(Gravity.CENTER_VERTICAL);
            secLayout2.setPadding(40, 10, 40, 0);
            tmpLayout.addView(secLayout2);

            Button btn = new Button(getActivity());
            btn.setText(workArray[iCnt]);
            LinearLayout.LayoutParams lps2 =
                    new LinearLayout.LayoutParams(
                            ActionBar.LayoutParams.MATCH_PARENT,
                            ActionBar.LayoutParams.WRAP_CONTENT);
            lps2.weight = 1.0f;
            btn.setLayoutParams(lps2);
            btn.setBackgroundResource(R.drawable.rectangle_button);
            btn.setGravity(Gravity.CENTER);     //指定文字對齊方式為置中對齊
            // Ids are consecutive from APA212_LoginBtn. For example, iCnt 2 gives
            // APA212_LoginBtn+2, which btn_click handles as skip registration.
            btn.setId(R.id.APA212_LoginBtn+iCnt);
            btn.setOnClickListener(btn_click);
            secLayout2.addView(btn);
            if (Build.VERSION.SDK_INT < 23) {
                btn.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Large);
            } else {
                btn.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
            }

        }

        // Appended to the root after the ScrollView, so it sits below the form.
        LinearLayout tmpLayout1 = new LinearLayout(getActivity());
        tmpLayout1.setOrientation(tmpLayout.HORIZONTAL);
        LinearLayout.LayoutParams lps2 =
                new LinearLayout.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT);
        tmpLayout1.setLayoutParams(lps2);
        myRootView.addView(tmpLayout1);

    }

    /**
     * Dispatches on the clicked view's id, using the offsets assigned in makeDisplay.
     */
    private View.OnClickListener btn_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String sRtn;
            switch (v.getId()) {
                case R.id.APA212_LoginBtn:
                    // check() returns "OK" or a localized error text. Only "OK" lets the login
                    // request go out, through message 300; any other text is shown in the dialog.
                    sRtn = check();
                    if (sRtn.equals("OK")) {
                        myHandler.sendEmptyMessage(300);
                    } else {
                        dlg.setMessage(sRtn);
                        dlg.show();
                    }
                    break;
                case (R.id.APA212_LoginBtn+1):
                    // Opens page "APA213" through CommonData.goPage, with no login request.
                    CommonData.goPage(getActivity(), "APA213", "");
                    break;
                case (R.id.APA212_LoginBtn+2):
                    //略過註冊頁面
                    CommonData.bSkipRegister = true;
                    CommonData.RefreshBottomNavigationMenu(getActivity(), 4);
                    CommonData.goPage(getActivity(), "APA210", "");
                    break;
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment. The
     * code uses 200 to start the APP31Y fetch, 300 to start login, and 101 for backend replies,
     * which WeServiceTask receives along with this handler.
     */
    private Handler myHandler = new Handler() {
        // 定義處理訊息的方法
        @Override
        public void handleMessage(Message msg) {
            JSONObject reqObj;
            WeServiceTask ws;
            EditText oAED;
            switch (msg.what) {
                // Every reply arrives here. A null obj is treated as a timeout; otherwise obj is a
                // JSONObject carrying MSG, CMD and MSGTEXT.
                case 101:
                    pd.hide();
                    if (msg.obj == null) {
                        pd.hide();
                        dlg.setMessage(getString(R.string.timeout_try_again));
                        dlg.show();
                        return;
                    }
                    try {
                        JSONObject resobj = (JSONObject) msg.obj;
                        if (CommonData.bTestEnvironment) Log.i("RES", resobj.toString());
                        // Only MSG "OK" dispatches on CMD. "NG" shows MSGTEXT as text, and any
                        // other MSG treats MSGTEXT as a string resource id.
                        if (resobj.getString("MSG").equals("OK")) {
                            String string = resobj.getString("CMD");
                            switch (string) {
                                case "APP31Y":
                                    pd.hide();
                                    // IdentityList gets the plain MSGTEXT, while MSGTEXT1 is
                                    // encrypted through keyStoreHelper before setInput stores it.
                                    CommonData.IdentityList = resobj.getString("MSGTEXT");
                                    String secString = CommonData.keyStoreHelper.encrypt(resobj.getString("MSGTEXT1"));
                                    CommonData.preferencesHelper.setInput(secString);
                                    break;
                                case "APP314":
                                    // SaveData handles its own exceptions, so the menu refresh,
                                    // clearing bSkipRegister and opening "APA214" happen even if
                                    // storing failed.
                                    SaveData(resobj);
                                    CommonData.RefreshBottomNavigationMenu(getActivity(), 4);
                                    CommonData.bSkipRegister = false;
                                    pd.hide();
                                    CommonData.goPage(getActivity(), "APA214","");
                                    break;
                            }
                        } else if (resobj.getString("MSG").equals("NG")) {
                            pd.hide();
                            dlg.setMessage(resobj.getString("MSGTEXT"));
                            dlg.show();
                        } else {
                            pd.hide();
                            // A MSGTEXT that is not a number makes parseInt throw; the catch below
                            // then shows the exception's message.
                            dlg.setMessage(getString(Integer.parseInt(resobj.getString("MSGTEXT"))));
                            dlg.show();
                        }
                    } catch (Exception e) {
                        pd.hide();
                        dlg.setMessage(e.getLocalizedMessage());
                        dlg.show();
                    }
                    break;
                // The request carries only the command name; the reply returns through case 101.
                case 200: //取歸屬資料
                    try {
                        pd.show();
                        reqObj = new JSONObject();
                        reqObj.put("CMD", "APP31Y");
                        ws = new WeServiceTask(); // 通訊物件 建構子
                        ws.execute(getActivity(), myHandler, reqObj);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 300: //登入
                    try {
                        pd.show();
                        // PHONE and PWD are read from the form as typed. TOKEN_ID is whatever
                        // registerInBackground last stored under TOKEN, and ANDROID_ID and
                        // AED_PTYPE come from CommonData.
                        reqObj = new JSONObject();
                        reqObj.put("CMD", "APP314");
                        JSONObject oParameter = new JSONObject();
                        oAED = (EditText) myView.findViewById(R.id.APA211_Phone);
                        reqObj.put("PHONE", oAED.getText().toString());
                        oAED = (EditText) myView.findViewById(R.id.APA211_PassWord);
                        reqObj.put("PWD", oAED.getText().toString());
                        reqObj.put("TOKEN_ID",CommonData.getConfigTextDES("TOKEN"));
                         /* 手機唯一識別碼  */
                        reqObj.put("ANDROID_ID",CommonData.getDeviceUniqueID(getActivity()));
                        reqObj.put("AED_PTYPE", CommonData.sPTYPE);
                        ws = new WeServiceTask(); // 通訊物件 建構子
                        ws.execute(getActivity(), myHandler, reqObj);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Returns "OK" only when both fields are non-empty. The phone field is checked first, so when
     * both are empty only the phone message comes back. Whitespace counts as content.
     */
    public String check() {
        EditText oCellPhone, oPassWord;
        String sRtn = "OK";

        // 檢查手機
        oCellPhone = (EditText) myView.findViewById(R.id.APA211_Phone);
        if (oCellPhone.getText().toString().equals("")) {
            sRtn = getString(R.string.str_cellphone_chk);
        }
        if (sRtn.equals("OK")) {
            // 檢查密碼
            oPassWord = (EditText) myView.findViewById(R.id.APA211_PassWord);
            if (oPassWord.getText().toString().equals("")) {
                sRtn = getString(R.string.str_password_chk);
            }
            if (!sRtn.equals("OK")) {
            }
        }
        return sRtn;
    }

    /**
     * Accepts DATA either as a JSON array of records or as an object whose key "1" holds the
     * record. It reads 20 fields, then writes all 20 to config, so fields not present in the reply
     * overwrite earlier values with "".
     */
    public void SaveData(JSONObject resobj) {
        Boolean bErrorArray=false,bDataYN=false;
        String sap02_aed_pdaid="",sap02_aed_member="",sap02_aed_pwd="",sap02_aed_phone="",
            sap02_aed_name="",sap02_aed_skill="",sap02_aed_grade="",sap02_aed_intm="",
            sap02_aed_enroll="",sap02_aed_token="",sap02_aed_ptype="",sap02_aed_lat="",
            sap02_aed_lon="",sap02_aed_lodt="",sap02_aed_idno="",
            sap02_aed_addr="",sap02_aed_birth="",sap02_aed_city="",sap02_aed_area="",sap02_aed_gender="";

        try {
            JSONArray oJsonArray;
            if (CommonData.bTestEnvironment) Log.i(TAG,CommonData.getJsonText(resobj,"DATA"));
            // A DATA text of exactly "{}" means no record, so bDataYN stays false and every field
            // is saved as "".
            if (CommonData.getJsonText(resobj,"DATA").equals("{}")==false){
                bDataYN = true;
                if (CommonData.getJsonText(resobj,"DATA")!=null) {
                    // This parse only probes the shape: a JSONException here sets bErrorArray,
                    // which marks DATA as the object form.
                    oJsonArray = new JSONArray(resobj.getString("DATA"));
                }
            }
        }catch (JSONException e){
            bErrorArray= true;
            if (CommonData.bTestEnvironment) Log.i(TAG,"bErrorArray= true");
        }
        try {
            if (bDataYN==true) {
                JSONObject oJsonData1;
                JSONObject oJsonData;
                // Object form: only the record under key "1" is read.
                if (bErrorArray) {
                    oJsonData1 = resobj.getJSONObject("DATA");
                    oJsonData = oJsonData1.getJSONObject("1");
                    sap02_aed_pdaid = CommonData.getJsonText(oJsonData, "AP02_AED_PDAID");
                    sap02_aed_member = CommonData.getJsonText(oJsonData, "AP02_AED_MEMBER");
                    sap02_aed_pwd = CommonData.getJsonText(oJsonData, "AP02_AED_PWD");
                    sap02_aed_phone = CommonData.getJsonText(oJsonData, "AP02_AED_PHONE");
                    sap02_aed_name = CommonData.getJsonText(oJsonData, "AP02_AED_NAME");
                    sap02_aed_skill = CommonData.getJsonText(oJsonData, "AP02_AED_SKILL");
                    sap02_aed_grade = CommonData.getJsonText(oJsonData, "AP02_AED_GRADE");
                    sap02_aed_intm = CommonData.getJsonText(oJsonData, "AP02_AED_INTM");
                    sap02_aed_enroll = CommonData.getJsonText(oJsonData, "AP02_AED_ENROLL");
                    sap02_aed_token = CommonData.getJsonText(oJsonData, "AP02_AED_TOKEN");
                    sap02_aed_ptype = CommonData.getJsonText(oJsonData, "AP02_AED_PTYPE");
                    sap02_aed_lat = CommonData.getJsonText(oJsonData, "AP02_AED_LAT");
                    sap02_aed_lon = CommonData.getJsonText(oJsonData, "AP02_AED_LON");
                    sap02_aed_lodt = CommonData.getJsonText(oJsonData, "AP02_AED_LODT");
                    sap02_aed_idno = CommonData.getJsonText(oJsonData, "AP02_AED_IDNO");
                    sap02_aed_addr = CommonData.getJsonText(oJsonData, "AP02_AED_ADDR");
                    sap02_aed_birth = CommonData.getJsonText(oJsonData, "AP02_AED_BIRTH");
                    sap02_aed_city = CommonData.getJsonText(oJsonData, "AP02_AED_CITY");
                    sap02_aed_area = CommonData.getJsonText(oJsonData, "AP02_AED_AREA");
                    sap02_aed_gender = CommonData.getJsonText(oJsonData, "AP02_AED_GENDER");
                } else {
                    JSONArray oJsonArray = new JSONArray(resobj.getString("DATA"));
                    // Array form: each pass overwrites the same variables, so the last element
                    // wins. With two records, the second is saved; an empty array leaves every
                    // field "".
                    for (int iCnt = 0; iCnt < oJsonArray.length(); iCnt++) {
                        oJsonData = oJsonArray.getJSONObject(iCnt);
                        sap02_aed_pdaid = CommonData.getJsonText(oJsonData, "AP02_AED_PDAID");
                        sap02_aed_member = CommonData.getJsonText(oJsonData, "AP02_AED_MEMBER");
                        sap02_aed_pwd = CommonData.getJsonText(oJsonData, "AP02_AED_PWD");
                        sap02_aed_phone = CommonData.getJsonText(oJsonData, "AP02_AED_PHONE");
                        sap02_aed_name = CommonData.getJsonText(oJsonData, "AP02_AED_NAME");
                        sap02_aed_skill = CommonData.getJsonText(oJsonData, "AP02_AED_SKILL");
                        sap02_aed_grade = CommonData.getJsonText(oJsonData, "AP02_AED_GRADE");
                        sap02_aed_intm = CommonData.getJsonText(oJsonData, "AP02_AED_INTM");
                        sap02_aed_enroll = CommonData.getJsonText(oJsonData, "AP02_AED_ENROLL");
                        sap02_aed_token = CommonData.getJsonText(oJsonData, "AP02_AED_TOKEN");
                        sap02_aed_ptype = CommonData.getJsonText(oJsonData, "AP02_AED_PTYPE");
                        sap02_aed_lat = CommonData.getJsonText(oJsonData, "AP02_AED_LAT");
                        sap02_aed_lon = CommonData.getJsonText(oJsonData, "AP02_AED_LON");
                        sap02_aed_lodt = CommonData.getJsonText(oJsonData, "AP02_AED_LODT");
                        sap02_aed_idno = CommonData.getJsonText(oJsonData, "AP02_AED_IDNO");
                        sap02_aed_addr = CommonData.getJsonText(oJsonData, "AP02_AED_ADDR");
                        sap02_aed_birth = CommonData.getJsonText(oJsonData, "AP02_AED_BIRTH");
                        sap02_aed_city = CommonData.getJsonText(oJsonData, "AP02_AED_CITY");
                        sap02_aed_area = CommonData.getJsonText(oJsonData, "AP02_AED_AREA");
                        sap02_aed_gender = CommonData.getJsonText(oJsonData, "AP02_AED_GENDER");
                    }
                }
            }
        }catch (Exception e){
            if (CommonData.bTestEnvironment) Log.i(TAG, "ProcessData:"+e.getMessage());
        }

        try {
            CommonData.setConfigTextAES(getActivity(),"AP02_AED_PDAID", sap02_aed_pdaid);
            CommonData.setConfigTextAES(getActivity(),"AP02_AED_MEMBER", sap02_aed_member);
            CommonData.setConfigTextAES(getActivity(),"AP02_AED_PWD",sap02_aed_pwd);
            CommonData.setConfigTextAES(getActivity(),"AP02_AED_PHONE",sap02_aed_phone);
            CommonData.setConfigTextAES(getActivity(),"AP02_AED_NAME",sap02_aed_name);

            CommonData.setConfigTextAES(getActivity(),"AP02_AED_SKILL",sap02_aed_skill);
            CommonData.setConfigTextAES(getActivity(),"AP02_AED_GRADE",sap02_aed_grade);
            CommonData.setConfigTextAES(getActivity(),"AP02_AED_INTM",sap02_aed_intm);
            CommonData.setConfigTextAES(getActivity(),"AP02_AED_ENROLL",sap02_aed_enroll);
            // APA210Status follows the enroll value just written: "Y" turns it ON and any other
            // value turns it OFF. Nothing is set when CONFIG lacks the key.
            if (CommonData.CONFIG.has("AP02_AED_ENROLL")) {
                if (CommonData.getConfigTextDES("AP02_AED_ENROLL").equals("Y")) {
                    CommonData.setConfigTextAES(getActivity(), "APA210Status", "ON");
                }else{
                    CommonData.setConfigTextAES(getActivity(), "APA210Status", "OFF");
                }
            }
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_TOKEN", sap02_aed_token);
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_PTYPE", sap02_aed_ptype);
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_LAT", sap02_aed_lat);
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_LON", sap02_aed_lon);
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_LODT", sap02_aed_lodt);

            CommonData.setConfigTextAES(getActivity(), "AP02_AED_IDNO", sap02_aed_idno);
            // The literal text "null" is stored as an empty string. The same mapping is applied to
            // area, address, birth and gender.
            if (sap02_aed_city.equals("null")) sap02_aed_city="";
            if (sap02_aed_city.equals(null)) sap02_aed_city="";
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_CITY", sap02_aed_city);

            if (sap02_aed_area.equals("null")) sap02_aed_area="";
            if (sap02_aed_area.equals(null)) sap02_aed_area="";
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_AREA", sap02_aed_area);
            if (sap02_aed_addr.equals("null")) sap02_aed_addr="";
            if (sap02_aed_addr.equals(null)) sap02_aed_addr="";
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_ADDR", sap02_aed_addr);
            if (sap02_aed_birth.equals("null")) sap02_aed_birth="";
            if (sap02_aed_birth.equals(null)) sap02_aed_birth="";
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_BIRTH", sap02_aed_birth);
            if (sap02_aed_gender.equals("null")) sap02_aed_gender="";
            if (sap02_aed_gender.equals(null)) sap02_aed_gender="";
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_GENDER", sap02_aed_gender);

            // The Login flag is set and the whole CONFIG is persisted once, after all values are
            // written.
            CommonData.CONFIG.put("Login", true);
            CommonData.storeCONFIG(getActivity());
        }catch (Exception e){
            dlg.setMessage(e.getLocalizedMessage());
            dlg.show();
        }

    }
    /**
     * Dismissing the spinner here stops it from staying on screen after the fragment is paused.
     */
    @Override
    public void onPause(){
        pd.dismiss();
        super.onPause();
    }
    @Override
    public void onDestroy(){
        pd.dismiss();
        super.onDestroy();
    }
    /**
     * Reads the Firebase instance token off the main thread and stores it encrypted under TOKEN,
     * which the login request later sends as TOKEN_ID.
     */
    private class registerInBackground extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                // getToken can return null before a token has been generated; whatever it returns
                // is stored as is.
                String sToken = FirebaseInstanceId.getInstance().getToken();
                CommonData.setConfigTextAES(getActivity(), "TOKEN", sToken);
                if (CommonData.bTestEnvironment) Log.i("TOKEN",CommonData.getConfigTextDES("TOKEN"));
                // Persists the config so the token survives restarts; any exception is only
                // printed, leaving the earlier TOKEN value in place.
                CommonData.storeCONFIG(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Nothing is done with the result; the task only exists to move token storage off the
            // main thread.
            super.onPostExecute(result);
        }
    }

}
