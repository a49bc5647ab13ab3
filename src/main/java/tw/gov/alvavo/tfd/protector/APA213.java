/*
 * Runs a two-step password change for a member identified by phone number. In the first step the
 * fragment checks the phone and the two password fields locally, then sends an APP315 request. It
 * keeps the returned MSGNO as the expected verification code, locks the inputs and reveals the
 * verification row. In the second step the typed code must equal the stored one before an APP316
 * request carries the new password. A successful APP316 reply is written to CommonData's config by
 * SaveData, then the app moves to APA214. Button clicks post message codes 300 and 400 to
 * myHandler, which builds each request; WeServiceTask returns every reply to the same handler as
 * code 101, so myView, sVerification, pd and dlg are shared across the whole exchange.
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
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * APA213：修改密碼
 */
public class APA213 extends Fragment {
    /**
     * Tag for the debug logging, which only runs when CommonData.bTestEnvironment is set.
     */
    private static String TAG = "APA213";
    /**
     * Spinner shown while a request is in flight; each branch of message 101 hides it, and onPause
     * and onDestroy dismiss it so it does not outlive the fragment's window.
     */
    private ProgressDialog pd;
    private ProgressDialog pd2;
    /**
     * One builder is shared by every error path; each show() builds a new dialog from whatever
     * message was set last, with a single confirm button whose handler does nothing but close it.
     */
    private AlertDialog.Builder dlg;
    private View myView;
    /**
     * Expected verification code, set only by a successful APP315 reply (its MSGNO field) and
     * compared against the user's typing in check_Verification.
     */
    private String sVerification = "";
    /**
     * Shared by both buttons. Validation runs immediately on the click and returns the sentinel
     * "OK" or a localized error; only on "OK" is a message posted, so requests are built inside
     * myHandler rather than in the click itself.
     */
    private View.OnClickListener btn_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String sRtn;
            switch (v.getId()) {
                // First step: local checks, then code 300 sends APP315.
                case R.id.btn00: //--- 送出
                    sRtn = check();
                    if (sRtn.equals("OK")) {
                        myHandler.sendEmptyMessage(300);
                    } else {
                        dlg.setMessage(sRtn);
                        dlg.show();
                    }
                    break;
                // Second step: btn01 is only visible after changeWindowData, so this runs only
                // once an APP315 reply has filled sVerification.
                case R.id.btn01: //--- 更改密碼
                    sRtn = check_Verification();
                    if (sRtn.equals("OK")) {
                        myHandler.sendEmptyMessage(400);
                    } else {
                        dlg.setMessage(sRtn);
                        dlg.show();
                    }
                    break;
            }
        }
    };
    /**
     * A Handler built without a Looper binds to the thread that creates the fragment, so replies
     * and UI updates land on that thread. Codes: 101 is a reply from WeServiceTask with a
     * JSONObject in obj, or null when none came back; 300 sends APP315; 400 sends APP316.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject reqObj;
            switch (msg.what) {
                case 101: //--- WeServiceTask发送请求後，会发送本代码回来，代表有JSON资料回来。
                    // Hiding first means every branch below ends with the spinner hidden; the
                    // later hide() calls repeat it.
                    pd.hide();
                    if (msg.obj != null) {
                        try {
                            JSONObject resobj = (JSONObject) msg.obj;
                            if (CommonData.bTestEnvironment) {
                                Log.i("RES", resobj.toString());
                            }
                            // MSG "OK" dispatches on the CMD the server echoes back; an unknown
                            // CMD, or an MSG that is neither "OK" nor "NG", leaves the screen
                            // unchanged. A missing MSG or CMD key throws JSONException, which
                            // lands in the catch below.
                            if (resobj.getString("MSG").equals("OK")) {
                                switch (resobj.getString("CMD")) {
                                    case "APP315":
                                        pd.hide();
                                        // The code is stored before the form switches, so by the
                                        // time btn01 becomes visible there is a value to compare
                                        // against.
                                        sVerification = CommonData.getJsonText(resobj, "MSGNO");
                                        changeWindowData();
                                        break;
                                    case "APP316":
                                        // Order matters: SaveData writes the member data and sets
                                        // Login in config, then bottom-navigation item 4 is
                                        // refreshed, and only then does the app navigate to APA214
                                        // with an empty argument.
                                        SaveData(resobj);
                                        CommonData.RefreshBottomNavigationMenu(getActivity(), 4);
                                        pd.hide();
                                        CommonData.goPage(getActivity(), "APA214", "");
                                        break;
                                }
                            } else if (resobj.getString("MSG").equals("NG")) {
                                pd.hide();
                                dlg.setMessage(resobj.getString("MSGTEXT"));
                                dlg.show();
                            }
                        } catch (Exception ex) {
                            pd.hide();
                            dlg.setMessage(ex.getLocalizedMessage());
                            dlg.show();
                        }
                    } else {
                        pd.hide();
                        dlg.setMessage(getString(R.string.timeout_try_again));
                        dlg.show();
                    }
                    break;
                case 300: //--- 验证
                    // APP315 carries the phone exactly as typed and the TOKEN read back from
                    // config. An exception while building the request is only printed to the stack
                    // trace.
                    try {
                        pd.show();
                        reqObj = new JSONObject();
                        reqObj.put("CMD", "APP315");
                        reqObj.put("PHONE", ((EditText) myView.findViewById(R.id.txt00)).getText().toString());
                        reqObj.put("AED_TOKEN", CommonData.getConfigTextDES("TOKEN"));
                        WeServiceTask ws = new WeServiceTask();
                        // Passing myHandler routes the reply back here as code 101.
                        ws.execute(getActivity(), myHandler, reqObj);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                // The phone and password are read again from txt00 and txt01. changeWindowData
                // disabled those fields after APP315, so they still hold the values that check()
                // accepted in step one.
                case 400: //--- 更改密碼
                    try {
                        pd.show();
                        reqObj = new JSONObject();
                        // PIC is always sent as an empty array, and the profile fields below are
                        // sent as empty strings.
                        JSONArray adataObj = new JSONArray();
                        reqObj.put("CMD", "APP316");
                        EditText oCellPhone = (EditText) myView.findViewById(R.id.txt00);
                        EditText oPWD = (EditText) myView.findViewById(R.id.txt01);
                        // The device is identified by CommonData.getDeviceUniqueID, AED_ENROLL is
                        // fixed to "Y", and AED_PTYPE comes from CommonData.sPTYPE.
                        reqObj.put("AED_PDAID", CommonData.getDeviceUniqueID(getActivity()));
                        reqObj.put("AED_MEMBER", "");
                        reqObj.put("AED_PWD", oPWD.getText().toString());
                        reqObj.put("AED_PHONE", oCellPhone.getText().toString());
                        reqObj.put("AED_NAME", "");
                        reqObj.put("AED_SKILL", "");
                        reqObj.put("AED_GRADE", "");
                        reqObj.put("AED_ENROLL", "Y");
                        reqObj.put("AED_TOKEN", CommonData.getConfigTextDES("TOKEN"));
                        reqObj.put("AED_PTYPE", CommonData.sPTYPE);
                        reqObj.put("AED_LAT", "");
                        reqObj.put("AED_LON", "");
                        reqObj.put("AED_IDNO", "");
                        reqObj.put("AED_BIRTH", "");
                        reqObj.put("AED_ADDR", "");
                        reqObj.put("AED_CITY", "");
                        reqObj.put("AED_AREA", "");
                        reqObj.put("AED_GENDER", "");
                        reqObj.put("PIC", adataObj);
                        WeServiceTask ws = new WeServiceTask();
                        ws.execute(getActivity(), myHandler, reqObj);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * The constructor only logs in the test environment; views and dialogs are created later in
     * onCreateView.
     */
    public APA213() {
        if (CommonData.bTestEnvironment) {
            Log.i(TAG, "APA213 init");
        }
    }

    /**
     * Builds the dialogs, clears the container and adds an empty vertical layout to it, then
     * inflates fragment_apa211 and fills its R.id.layout in code. makeDisplay must run before
     * initData, because initData looks up views that makeDisplay creates and gives ids.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //--- 载入时显示进度状态
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getResources().getString(R.string.str_wait));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        pd.hide();
        pd2 = new ProgressDialog(getActivity());
        pd2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd2.setCancelable(false);

        //--- 宣告提示对话窗
        dlg = new AlertDialog.Builder(getActivity());
        dlg.setIcon(R.mipmap.ic_launcher);
        dlg.setTitle(R.string.app_name);
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        };
        dlg.setPositiveButton(R.string.btn_confirm, OkClick);

        // Removes any views already in the host container; this relies on container being
        // non-null.
        container.removeAllViews();
        LinearLayout myRootView = new LinearLayout(getActivity());
        myRootView.setOrientation(LinearLayout.VERTICAL);

        container.addView(myRootView);

        // attachToRoot is false, so the inflated view is returned unattached and the fragment
        // framework adds it to the container.
        myView = inflater.inflate(R.layout.fragment_apa211, container,
                false);

        LinearLayout mRootView = (LinearLayout) myView.findViewById(R.id.layout);  //--- fragment_apa211.xml
        makeDisplay(mRootView);
        initData();

        return myView;
    }

    /**
     * Puts the form in its first-step state: all three inputs editable, the verification field and
     * its whole row GONE (taking no space), btn00 shown and btn01 hidden. changeWindowData sets
     * the exact opposite state.
     */
    private void initData() {
        EditText oCELLPHONE = (EditText) myView.findViewById(R.id.txt00);
        oCELLPHONE.setEnabled(true);
        EditText oNEWPWD = (EditText) myView.findViewById(R.id.txt01);
        oNEWPWD.setEnabled(true);
        EditText oPWDAGAIN = (EditText) myView.findViewById(R.id.txt02);
        oPWDAGAIN.setEnabled(true);
        EditText oVerification = (EditText) myView.findViewById(R.id.txt03);
        oVerification.setVisibility(View.GONE);
        LinearLayout lVerification = (LinearLayout) myView.findViewById(R.id.secLout03);
        lVerification.setVisibility(View.GONE);
        Button oBtn_Chk = (Button) myView.findViewById(R.id.btn00);
        oBtn_Chk.setVisibility(View.VISIBLE);
        Button oBtn_chk = (Button) myView.findViewById(R.id.btn01);
        oBtn_chk.setVisibility(View.GONE);
    }

    /**
     * Builds the form in code inside a ScrollView: four rows, each an icon beside an EditText
     * (phone, new password, repeat password, verification code), then two button rows. A final
     * empty layout is appended to myRootView itself, after the scroll view.
     */
    private void makeDisplay(LinearLayout myRootView) {
        //--- 建立 Scroll View
        ScrollView myScrollView = new ScrollView(getActivity());
        myRootView.addView(myScrollView);

        LinearLayout tmpLayout = new LinearLayout(getActivity());
        tmpLayout.setOrientation(LinearLayout.VERTICAL);
        tmpLayout.setId(2131639964);

        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tmpLayout.setLayoutParams(lps);
        myScrollView.addView(tmpLayout);   //--- 将 tmpLayout 加入 scroll view 中

        LinearLayout secLayout = new LinearLayout(getActivity());
        secLayout.setOrientation(LinearLayout.HORIZONTAL);
        secLayout.setGravity(Gravity.CENTER_VERTICAL);
        secLayout.setPadding(50, 0, 50, 0);
        tmpLayout.addView(secLayout);
        ImageView imgview = new ImageView(getActivity());
        imgview.setImageResource(R.drawable.ic_local_phone_blue_24dp);
        secLayout.addView(imgview);
        EditText editText = new EditText(getActivity());
        secLayout.addView(editText);
        LinearLayout.LayoutParams lps1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A weight of 1 lets the field fill the width left beside the icon in the horizontal row.
        lps1.weight = 1;
        editText.setLayoutParams(lps1);
        // The number class brings up a digit keypad for the phone number.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setSingleLine();
        editText.setId(R.id.txt00);
        editText.setHint(getString(R.string.str_cellphone));
        editText.setPadding(50, 40, 50, 40);
        // The one-argument setTextAppearance exists only from API 23, so older devices use the
        // overload that takes a Context. The same split is repeated for every field and button
        // below.
        if (Build.VERSION.SDK_INT < 23) {
            editText.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Large);
        } else {
            editText.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
        }
        // Each field gets its own MagicTextLengthWatcher argument: 10 for the phone, 15 for each
        // password and 6 for the code.
        editText.addTextChangedListener(new MagicTextLengthWatcher(10));

        //--- 帳號密碼顯示列
        LinearLayout secLayout1 = new LinearLayout(getActivity());
        secLayout1.setOrientation(LinearLayout.HORIZONTAL);
        secLayout1.setGravity(Gravity.CENTER_VERTICAL);
        secLayout1.setPadding(50, 0, 50, 0);
        tmpLayout.addView(secLayout1);
        ImageView imgview1 = new ImageView(getActivity());
        imgview1.setImageResource(R.drawable.ic_lock_blue_24dp);
        secLayout1.addView(imgview1);
        // The editText variable is reused for each new field, so the ids set below (txt00 to
        // txt03) are the only way other methods find these fields.
        editText = new EditText(getActivity());
        secLayout1.addView(editText);
        LinearLayout.LayoutParams lps11 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lps11.weight = 1;
        editText.setLayoutParams(lps11);
        editText.setSingleLine();
        editText.setId(R.id.txt01);
        editText.setHint(getString(R.string.str_newpassword));
        editText.setPadding(50, 40, 50, 40);
        if (Build.VERSION.SDK_INT < 23) {
            editText.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Large);
        } else {
            editText.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
        }
        // The password variation masks the typed characters; the repeat field below is set up the
        // same way.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.addTextChangedListener(new MagicTextLengthWatcher(15));

        //--- 帳號密碼顯示列
        LinearLayout secLayout2 = new LinearLayout(getActivity());
        secLayout2.setOrientation(LinearLayout.HORIZONTAL);
        secLayout2.setGravity(Gravity.CENTER_VERTICAL);
        secLayout2.setPadding(50, 0, 50, 0);
        tmpLayout.addView(secLayout2);
        ImageView imgview2 = new ImageView(getActivity());
        imgview2.setImageResource(R.drawable.ic_lock_blue_24dp);
        secLayout2.addView(imgview2);
        editText = new EditText(getActivity());
        secLayout2.addView(editText);
        LinearLayout.LayoutParams lps12 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lps12.weight = 1;
        editText.setLayoutParams(lps12);
        editText.setSingleLine();
        editText.setId(R.id.txt02);
        editText.setHint(getString(R.string.str_passwordagain));
        editText.setPadding(50, 40, 50, 40);
        if (Build.VERSION.SDK_INT < 23) {
            editText.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Large);
        } else {
            editText.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
        }
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.addTextChangedListener(new MagicTextLengthWatcher(15));

        //--- 验证码
        LinearLayout secLayout3 = new LinearLayout(getActivity());
        secLayout3.setOrientation(LinearLayout.HORIZONTAL);
        secLayout3.setGravity(Gravity.CENTER_VERTICAL);
        secLayout3.setPadding(50, 0, 50, 0);
        // The row itself gets an id so initData and changeWindowData can hide or show the icon and
        // field together.
        secLayout3.setId(R.id.secLout03);
        tmpLayout.addView(secLayout3);
        ImageView imgview3 = new ImageView(getActivity());
        imgview3.setImageResource(R.drawable.ic_security_blue_24dp);
        secLayout3.addView(imgview3);
        editText = new EditText(getActivity());
        secLayout3.addView(editText);
        LinearLayout.LayoutParams lps13 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lps13.weight = 1;
        editText.setLayoutParams(lps13);
        // The phone class gives a dial-style keypad for entering the code.
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setSingleLine();
        editText.setId(R.id.txt03);
        editText.setHint(getString(R.string.str_verification));
        editText.setPadding(50, 40, 50, 40);
        if (Build.VERSION.SDK_INT < 23) {
            editText.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Large);
        } else {
            editText.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
        }
        editText.addTextChangedListener(new MagicTextLengthWatcher(6));

        //--- 设定按纽名称
        int[] workArray = {R.string.btn_confirm, R.string.btn_confirm};
        int iCnt;
        for (iCnt = 0; iCnt < workArray.length; iCnt++) {
            LinearLayout secLayout4 = new LinearLayout(getActivity());
            secLayout4.setOrientation(LinearLayout.HORIZONTAL);
            secLayout4.setGravity(Gravity.CENTER_VERTICAL);

            secLayout4.setPadding(40, 10, 40, 0);

            tmpLayout.addView(secLayout4);
            Button btn = new Button(getActivity());
            btn.setText(workArray[iCnt]);
            LinearLayout.LayoutParams lps2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lps2.weight = 1;
            btn.setLayoutParams(lps2);
            btn.setBackgroundResource(R.drawable.rectangle_button);
            btn.setGravity(Gravity.CENTER);
            // Ids are computed as btn00 + iCnt, so iCnt 0 gives btn00 and iCnt 1 gives btn00 + 1.
            // The click switch only reaches its btn01 case when that sum equals R.id.btn01.
            btn.setId(R.id.btn00 + iCnt);  //--- 代入按纽id
            btn.setOnClickListener(btn_click);

            secLayout4.addView(btn);
            if (Build.VERSION.SDK_INT < 23) {
                btn.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Large);
            } else {
                btn.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
            }
        }

        // An empty horizontal layout that fills the root after the scroll view.
        LinearLayout tmpLayout1 = new LinearLayout(getActivity());
        tmpLayout1.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lps2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tmpLayout1.setLayoutParams(lps2);
        myRootView.addView(tmpLayout1);
    }

    /**
     * Returns "OK" or the message for the first failing rule, in this order: empty phone, empty
     * new password, empty repeat, passwords differ. Only an exactly empty string counts as empty,
     * so text of spaces passes. Example: phone filled, new password "abc", repeat "abd" gives
     * str_changepassword_chk.
     */
    public String check() {
        String sRtn = "OK";

        EditText oCellPhone = (EditText) myView.findViewById(R.id.txt00);
        if (oCellPhone.getText().toString().equals("")) {
            sRtn = getString(R.string.str_cellphone_chk);
        }
        if (sRtn.equals("OK")) {
            EditText oNewPassWord = (EditText) myView.findViewById(R.id.txt01);
            if (oNewPassWord.getText().toString().equals("")) {
                sRtn = getString(R.string.str_newpassword_chk);
            }
            if (sRtn.equals("OK")) {
                EditText oPassWordAgain = (EditText) myView.findViewById(R.id.txt02);
                if (oPassWordAgain.getText().toString().equals("")) {
                    sRtn = getString(R.string.str_passwordagain_chk);
                }
                if (sRtn.equals("OK")) {
                    // The comparison is exact and case-sensitive, so "Abc" and "abc" count as
                    // different.
                    if (!oNewPassWord.getText().toString().equals(oPassWordAgain.getText().toString()) ||
                            !oPassWordAgain.getText().toString().equals(oNewPassWord.getText().toString())) {
                        sRtn = getString(R.string.str_changepassword_chk);
                    }
                    if (!sRtn.equals("OK")) {
                    }
                }
            }
        }

        return sRtn;
    }

    /**
     * Returns "OK" only when the typed code exactly equals sVerification; an empty field and a
     * wrong code both give str_verification_chk. Example: the server returned "123456" and the
     * user typed "123465", so the result is the error text.
     */
    public String check_Verification() {
        String sRtn = "OK";

        EditText oVerification = (EditText) myView.findViewById(R.id.txt03);
        if (oVerification.getText().toString().equals("")) {
            sRtn = getString(R.string.str_verification_chk);
        } else if (!oVerification.getText().toString().equals(sVerification)) {
            sRtn = getString(R.string.str_verification_chk);
        }
        if (!sRtn.equals("OK")) {
        }

        return sRtn;
    }

    /**
     * Locks the phone and both password fields, so the values sent in APP316 are the ones already
     * validated. It shows the verification row and field and swaps btn00 for btn01.
     */
    public void changeWindowData() {
        EditText oCELLPHONE = (EditText) myView.findViewById(R.id.txt00);
        oCELLPHONE.setEnabled(false);
        EditText oNEWPWD = (EditText) myView.findViewById(R.id.txt01);
        oNEWPWD.setEnabled(false);
        EditText oPWDAGAIN = (EditText) myView.findViewById(R.id.txt02);
        oPWDAGAIN.setEnabled(false);
        EditText oVerification = (EditText) myView.findViewById(R.id.txt03);
        oVerification.setVisibility(View.VISIBLE);
        LinearLayout lVerification = (LinearLayout) myView.findViewById(R.id.secLout03);
        lVerification.setVisibility(View.VISIBLE);
        Button oBtn_Chk = (Button) myView.findViewById(R.id.btn00);
        oBtn_Chk.setVisibility(View.GONE);
        Button oBtn_chk = (Button) myView.findViewById(R.id.btn01);
        oBtn_chk.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the member record from the reply's DATA into the stored config. DATA text of exactly
     * "{}" means no record, and every field is then stored as an empty string. Otherwise DATA is
     * first test-parsed as a JSONArray. If that fails, it is read as an object whose record sits
     * under key "1". If it succeeds, the loop runs over every element, so the last element's
     * values are the ones saved. The method then derives APA210Status, sets Login to true and
     * persists the config.
     */
    public void SaveData(JSONObject resobj) {
        //--- 储存会员资料
        Boolean bErrorArray = false;
        Boolean bDataYN = false;
        String sap02_aed_pdaid = "";
        String sap02_aed_member = "";
        String sap02_aed_pwd = "";
        String sap02_aed_phone = "";
        String sap02_aed_name = "";
        String sap02_aed_skill = "";
        String sap02_aed_grade = "";
        String sap02_aed_intm = "";
        String sap02_aed_enroll = "";
        String sap02_aed_token = "";
        String sap02_aed_ptype = "";
        String sap02_aed_lat = "";
        String sap02_aed_lon = "";
        String sap02_aed_lodt = "";
        String sap02_aed_idno = "";
        String sap02_aed_addr = "";
        String sap02_aed_birth = "";
        String sap02_aed_city = "";
        String sap02_aed_area = "";
        String sap02_aed_gender = "";

        try {
            if (CommonData.bTestEnvironment) {
                Log.i(TAG, CommonData.getJsonText(resobj, "DATA"));
            }

            if (!CommonData.getJsonText(resobj, "DATA").equals("{}")) {
                bDataYN = true;
                if (CommonData.getJsonText(resobj, "DATA") != null) {
                    // The array is built only to test DATA's shape and then discarded; a
                    // JSONException here sets bErrorArray.
                    new JSONArray(resobj.getString("DATA"));
                }
            }
        } catch (JSONException e) {
            //--- 不是陣列，代表是单一一笔
            bErrorArray = true;
            if (CommonData.bTestEnvironment) {
                Log.i(TAG, "bErrorArray= true");
            }
        }

        try {
            if (bDataYN) {
                // Example: DATA {"1":{...}} fails the array parse and takes this branch. DATA
                // [{...},{...}] takes the loop below, and the second element's values overwrite
                // the first's.
                if (bErrorArray) {
                    //--- 单笔资料
                    JSONObject oJsonData1 = resobj.getJSONObject("DATA");
                    JSONObject oJsonData = oJsonData1.getJSONObject("1");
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
                    //--- 多笔资料
                    JSONArray oJsonArray = new JSONArray(resobj.getString("DATA"));
                    for (int iCnt = 0; iCnt < oJsonArray.length(); iCnt++) {
                        JSONObject oJsonData = oJsonArray.getJSONObject(iCnt);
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
        } catch (Exception ex) {
            if (CommonData.bTestEnvironment) {
                Log.i(TAG, "ProcessData:" + ex.getMessage());
            }
        }

        try {
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_PDAID", sap02_aed_pdaid);
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_MEMBER", sap02_aed_member);
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_PWD", sap02_aed_pwd);
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_PHONE", sap02_aed_phone);
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_NAME", sap02_aed_name);
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_SKILL", sap02_aed_skill);
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_GRADE", sap02_aed_grade);
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_INTM", sap02_aed_intm);
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_ENROLL", sap02_aed_enroll);
            // Only when CONFIG holds AP02_AED_ENROLL, the enrollment value is read back through
            // getConfigTextDES: "Y" stores APA210Status as "ON", and any other value stores "OFF".
            if (CommonData.CONFIG.has("AP02_AED_ENROLL")) {
                if (CommonData.getConfigTextDES("AP02_AED_ENROLL").equals("Y")) {
                    CommonData.setConfigTextAES(getActivity(), "APA210Status", "ON");
                } else {
                    CommonData.setConfigTextAES(getActivity(), "APA210Status", "OFF");
                }
            }
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_TOKEN", sap02_aed_token);
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_PTYPE", sap02_aed_ptype);
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_LAT", sap02_aed_lat);
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_LON", sap02_aed_lon);
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_LODT", sap02_aed_lodt);
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_IDNO", sap02_aed_idno);
            // The literal text "null" is replaced with an empty string before storing; city, area,
            // address, birth date and gender are each handled this way.
            if (sap02_aed_city.equals("null"))
                sap02_aed_city = "";
            if (sap02_aed_city.equals(null))
                sap02_aed_city = "";
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_CITY", sap02_aed_city);
            if (sap02_aed_area.equals("null"))
                sap02_aed_area = "";
            if (sap02_aed_area.equals(null))
                sap02_aed_area = "";
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_AREA", sap02_aed_area);
            if (sap02_aed_addr.equals("null"))
                sap02_aed_addr = "";
            if (sap02_aed_addr.equals(null))
                sap02_aed_addr = "";
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_ADDR", sap02_aed_addr);
            if (sap02_aed_birth.equals("null"))
                sap02_aed_birth = "";
            if (sap02_aed_birth.equals(null))
                sap02_aed_birth = "";
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_BIRTH", sap02_aed_birth);
            if (sap02_aed_gender.equals("null"))
                sap02_aed_gender = "";
            if (sap02_aed_gender.equals(null))
                sap02_aed_gender = "";
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_GENDER", sap02_aed_gender);
            // Login is set to true directly in CONFIG, and storeCONFIG persists the whole config;
            // any failure in this block is shown in the shared dialog.
            CommonData.CONFIG.put("Login", true);
            CommonData.storeCONFIG(getActivity());
        } catch (Exception ex) {
            dlg.setMessage(ex.getLocalizedMessage());
            dlg.show();
        }
    }

    /**
     * Dismissing rather than hiding releases the spinner before the fragment leaves the screen.
     */
    @Override
    public void onPause() {
        pd.dismiss();

        super.onPause();
    }

    /**
     * Dismisses again in case the fragment is destroyed while the spinner is still attached.
     */
    @Override
    public void onDestroy() {
        pd.dismiss();

        super.onDestroy();
    }
}
