/*
 * Builds a screen of two full-width buttons. One asks for confirmation and dials 119 through
 * CommonData.phoneIntentCall. The other launches another installed app by package name or, if that
 * app is absent, offers its store page. Unless CommonData.bSkipRegister is set, both paths first
 * store a source letter in sSource and queue message 100 on myHandler. Message 100 builds an
 * APP318 JSON request and hands it, with the handler, to WeServiceTask, and message 101 takes a
 * JSON reply. getGPS separately records GPS run flags in CommonData.CONFIG and persists them.
 */
package tw.gov.alvavo.tfd.protector;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONObject;

public class APA250 extends Fragment {
    private static final int MSG_PROGRESS_GPS = 0x0110;
    private static String TAG = "APA250";

    private ProgressDialog pd;
    private ProgressDialog pd2;
    private AlertDialog.Builder dlg;

    private View myView;
    /**
     * Letter sent as SOURCE in the APP318 request: "D" from the dial path, "E" from the app-launch
     * path. It is read only when message 100 is handled, so if both buttons are used before then,
     * both requests carry the later letter.
     */
    private String sSource = "";

    public APA250() {
        if (CommonData.bTestEnvironment) Log.i(TAG, "APA250 init");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // progress dialog
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getResources().getString(R.string.str_wait));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false); // disallow cancel of ProgressDialog
        // The wait dialog starts hidden; the handler's reply and failure paths hide it, and
        // onPause and onDestroy dismiss it so its window does not outlive the fragment.
        pd.hide();

        pd2 = new ProgressDialog(getActivity());
        pd2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd2.setCancelable(false); // disallow cancel of ProgressDialog

        // alert dialog
        dlg = new AlertDialog.Builder(getActivity());
        dlg.setIcon(R.mipmap.ic_launcher);
        dlg.setTitle(R.string.app_name);
        // The OK button only closes the dialog; dlg is reused by the app-launch failure path and
        // by getGPS, each of which sets its own message before show().
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        };
        dlg.setPositiveButton(R.string.btn_confirm, OkClick);

        // Clears any views the container already holds so content from a previously shown fragment
        // does not remain under this one.
        container.removeAllViews();

        LinearLayout myRootView = new LinearLayout(getActivity());
        myRootView.setOrientation (LinearLayout.VERTICAL);
        container.addView(myRootView);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; adding it here too would give it two parents.
        myView = inflater.inflate(R.layout.fragment_apa211, container, false);
        LinearLayout mRootView = (LinearLayout) myView.findViewById(R.id.layout);

        makeDisplay(mRootView);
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
        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tmpLayout.setLayoutParams(lps);
        myScrollView.addView(tmpLayout);

        // Parallel arrays: index i gives button i its label and top icon, so both must have the
        // same length, since the loop runs over workArray.length and reads imgArray at the same
        // index.
        final int[] workArray = {R.string.btn_call_119, R.string.btn_open_119app};
        final int[] imgArray = {R.drawable.ic_local_phone_blue_24dp, R.drawable.ic_local_phone_blue_24dp};
        for(int iCnt=0; iCnt<workArray.length; iCnt++) {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setId(R.id.layout3 + iCnt);
            LinearLayout.LayoutParams lps1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(lps1);
            layout.setPadding(40,150,40,0);
            tmpLayout.addView(layout);

            Button cbtn = new Button(getActivity());
            layout.addView(cbtn);
            LinearLayout.LayoutParams lps11 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lps11.weight = 1;
            cbtn.setLayoutParams(lps11);
            cbtn.setText(getString(workArray[iCnt]));
            // Button ids are btn_call_119 + index, while the click switch tests btn_call_119 and
            // btn_open_119app, so the second button is handled only while btn_open_119app equals
            // btn_call_119 + 1 among the generated ids.
            cbtn.setId(R.id.btn_call_119+iCnt);
            cbtn.setOnClickListener(imgbtn_click);
            cbtn.setBackgroundResource(R.drawable.rectangle_with_stroke_dash_button);
            cbtn.setCompoundDrawablesWithIntrinsicBounds(0, imgArray[iCnt], 0, 0);
            cbtn.setGravity(Gravity.CENTER_HORIZONTAL);
            // The single-argument setTextAppearance exists only from API 23; older devices need
            // the deprecated form that also takes a Context.
            if (android.os.Build.VERSION.SDK_INT < 23) {
                cbtn.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Large);
            } else {
                cbtn.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
            }
        }

        final LinearLayout tmpLayout1 = new LinearLayout(getActivity());
        tmpLayout1.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lps1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tmpLayout1.setLayoutParams(lps1);
        myRootView.addView(tmpLayout1);
    }

    private View.OnClickListener imgbtn_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch ( v.getId() ) {

                // call 119
                case R.id.btn_call_119:
                    AlertDialog.Builder adlg = new AlertDialog.Builder(getContext());
                    adlg.setIcon(R.mipmap.ic_launcher);
                    adlg.setTitle(R.string.app_name);
                    adlg.setMessage(R.string.str_call_119);
                    DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The same listener serves both dialog buttons, so only the positive
                            // one dials; the negative button just closes the dialog.
                            if(which==DialogInterface.BUTTON_POSITIVE) {
                                if (!CommonData.bSkipRegister) {
                                    sSource = "D";
                                    // The report is only queued here; the dial starts right away,
                                    // and message 100 runs later on the handler's thread after
                                    // this click returns.
                                    myHandler.sendEmptyMessage(100);
                                }
                                CommonData.phoneIntentCall(getContext(), CommonData.PHONE_NUMBER_119);
                            }
                        }
                    };
                    adlg.setPositiveButton(R.string.btn_ok,OkClick);
                    adlg.setNegativeButton(R.string.str_abort,OkClick);
                    adlg.show();
                    break;

                // open 119app
                case R.id.btn_open_119app:
                    // open 119app, or offer to download it
                    try {
                        // Returns null when no app with this package is installed, which sends
                        // control to the download offer below instead of launching.
                        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage("taipei.gov.fdapp");
                        if (intent != null) {
                            if (!CommonData.bSkipRegister) {
                                sSource = "E";
                                myHandler.sendEmptyMessage(100);
                            }
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            AlertDialog.Builder adlg2 = new AlertDialog.Builder(getContext());
                            adlg2.setIcon(R.mipmap.ic_launcher);
                            adlg2.setTitle(R.string.app_name);
                            adlg2.setMessage(R.string.str_download_119app);
                            DialogInterface.OnClickListener OkClick2 = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if(which==DialogInterface.BUTTON_POSITIVE) {
                                        Intent mIntent = new Intent(Intent.ACTION_VIEW);
                                        // A market: URI opens the app's details page in whichever
                                        // store app handles that scheme; the negative button
                                        // ignores the click and just closes.
                                        mIntent.setData(Uri.parse("market://details?id=taipei.gov.fdapp"));
                                        startActivity(mIntent);
                                    }
                                }
                            };
                            adlg2.setPositiveButton(R.string.btn_ok, OkClick2);
                            adlg2.setNegativeButton(R.string.str_abort, OkClick2);
                            adlg2.show();
                        }
                    } catch (Exception e) {
                        // Any exception while resolving or starting the other app lands here and
                        // shows str_open_119app_err in the shared dialog.
                        dlg.setMessage(getString(R.string.str_open_119app_err));
                        dlg.show();
                    }
                    break;
            }
        }
    };

    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // The device id and config entries are read through getConfigTextDES when the
                // message is handled, not when the button was clicked; address, location and
                // description always go empty.
                case 100 :
                    try {
                        JSONObject reqObj = new JSONObject();
                        reqObj.put("CMD", "APP318");
                        reqObj.put("AED_PDAID", CommonData.getDeviceUniqueID(getActivity()));
                        reqObj.put("AED_TOKEN", CommonData.getConfigTextDES( "TOKEN"));
                        reqObj.put("LAT", CommonData.getConfigTextDES( "AP02_AED_LAT"));
                        reqObj.put("LON", CommonData.getConfigTextDES( "AP02_AED_LON"));
                        reqObj.put("ADDR", "");
                        reqObj.put("LOC", "");
                        reqObj.put("DESC", "");
                        reqObj.put("TEL", CommonData.getConfigTextDES( "AP02_AED_PHONE"));
                        reqObj.put("SOURCE", sSource);
                        // myHandler goes along with the request so the task has this handler to
                        // deliver its reply to.
                        WeServiceTask ws = new WeServiceTask();
                        ws.execute(getActivity(), myHandler, reqObj);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        pd.hide();
                    }
                    break;

                // Expects msg.obj to be a JSONObject with MSG and CMD strings; a null object, a
                // failed cast or a missing key each end up only hiding the wait dialog.
                case 101:
                    pd.hide();
                    if (msg.obj != null) {
                        try {
                            JSONObject resobj = (JSONObject) msg.obj;
                            if (CommonData.bTestEnvironment) Log.i("RES", resobj.toString());
                            // Only MSG "OK" goes on to match CMD, and the one listed command,
                            // APP316, takes no action; "NG" or any other MSG only hides the
                            // dialog.
                            if(resobj.getString("MSG").equals("OK")) {
                                switch(resobj.getString("CMD")) {
                                    case "APP316" :
                                        break;

                                }
                            }
                            else if (resobj.getString("MSG").equals("NG")) {
                                pd.hide();
                            }
                        } catch (Exception e) {
                            pd.hide();
                        }
                    }
                    else {
                        pd.hide();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void getGPS(int iCnt) {
        try {
            String sGETCASE = "N";
            // GETCASE defaults to "N" when absent, and with "N" bRunGPS and RunGPSCnt are always
            // written and stored, whatever iCnt is.
            if (CommonData.CONFIG.has("GETCASE")) sGETCASE = CommonData.getConfigTextDES( "GETCASE");
            if(sGETCASE.equals("N")) {
                CommonData.CONFIG.put("bRunGPS", true);
                CommonData.CONFIG.put("RunGPSCnt", iCnt);
                CommonData.storeCONFIG(getActivity());
            }
            // With GETCASE "Y", flags are written only for iCnt above 1 and only while bRunGPS is
            // false: getGPS(1) does nothing, getGPS(3) with bRunGPS false stores RunGPSCnt 3, and
            // a later getGPS(5) keeps 3. Any other GETCASE writes nothing.
            if(sGETCASE.equals("Y") && iCnt > 1) {
                if(!CommonData.CONFIG.getBoolean("bRunGPS")) {
                    CommonData.CONFIG.put("bRunGPS", true);
                    CommonData.CONFIG.put("RunGPSCnt", iCnt);
                    CommonData.storeCONFIG(getActivity());
                }
            }
        }
        catch (Exception e){
            // Any exception, such as getBoolean failing when bRunGPS was never stored, shows its
            // message in the shared dialog instead of propagating.
            dlg.setMessage(e.getLocalizedMessage());
            dlg.show();
        }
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

}
