/*
 * Builds and drives a form screen, made in code, where the user fills in phone, name, ID number,
 * birth date, gender, city, area, address, an identity grade chosen from CommonData.IdentityList,
 * and up to three camera photos. onCreateView builds the views with makeDisplay, and initData then
 * fills them from stored config values. Saving runs check, then SaveData writes the fields back to
 * config, then message 400 on myHandler builds the APP316 JSON request (fields plus Base64 JPEG
 * photos) and runs WeServiceTask with that handler. Message 101 handles the reply. Photos flow
 * from the Camera2 activity through the shared CommonData.bitmap into mapPhoto.
 */
package tw.gov.alvavo.tfd.protector;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class APA214 extends Fragment {
    private static String TAG = "APA214";
    /**
     * Value that check_Verification requires the entered text to equal; the initializer here is
     * its only assignment in this class.
     */
    private String sVerification = "";//驗證碼
    /**
     * Full-size photos keyed by the decimal string of their capture index ("0", "1", "2").
     * initData creates the map, onActivityResult fills it, and PICdialog and message 400 read it.
     * The map holds iImageMaxCnt entries at most, because imgbtn_click checks its size first.
     */
    private HashMap mapPhoto = null;
    private File file;
    private Uri fileUri;
    private String imageFilePath;
    /**
     * Request code that onRequestPermissionsResult matches to know the answer is for the camera
     * prompt.
     */
    private static final int REQUEST_CAMERA = 3;
    private static final int ACCESS_FINE_LOCATION = 4;
    /**
     * Entries of CommonData.IdentityList split on "^", each holding "|"-separated parts: part 1 is
     * the grade code sent and stored, and part 2 is the label shown. For "x|G1|First", the code is
     * G1 and the label is First.
     */
    private String[] aIndList;
    /**
     * Spinner labels, built in the same order as aIndList, so spinner position i maps to
     * aIndList[i].
     */
    private String[] aSelectList;
    private View myView;
    /**
     * pd is the modal spinner shown while the web request runs and hidden on every reply path.
     */
    private ProgressDialog pd, pd2;
    /**
     * Shared builder for message dialogs; each setMessage followed by show makes a new dialog with
     * the app icon, title and a confirm button.
     */
    private AlertDialog.Builder dlg;
    /**
     * Kept in a field so the return button's listener in PICdialog can dismiss the dialog it
     * belongs to.
     */
    private AlertDialog alertDialog;
    /**
     * The limit of three applies only when starting a new capture; the count is read from
     * mapPhoto.size().
     */
    private int iImageMaxCnt = 3;
    /**
     * Next key for mapPhoto and the offset for thumbnail view ids; it only ever increases, by one
     * per accepted photo.
     */
    private int iPicCnt = 0;
    /**
     * Expected as "longitude,latitude": SaveData stores part 1 as latitude and part 0 as
     * longitude. It is empty unless set elsewhere.
     */
    private String sLocationYX = "";

    //建構子
    public APA214() {
        // Logs only when CommonData.bTestEnvironment is set.
        if (CommonData.bTestEnvironment) {
            Log.i(TAG, "APA214 init");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // pd is created before the early return below, so onPause and onDestroy can dismiss it
        // even when no form is built.
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getResources().getString(R.string.str_wait));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        // Starts hidden; message 400 shows it and the reply handling hides it.
        pd.hide();
        pd2 = new ProgressDialog(getActivity());
        pd2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd2.setCancelable(false);
        dlg = new AlertDialog.Builder(getActivity());
        dlg.setIcon(R.mipmap.ic_launcher);
        dlg.setTitle(R.string.app_name);
        // The listener does nothing, so confirming just closes the message dialog.
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which){
            }
        };
        dlg.setPositiveButton(R.string.btn_confirm,OkClick);
        // setVmPolicy replaces the process-wide VM policy with one from a fresh builder.
        StrictMode.VmPolicy.Builder builder3 = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder3.build());
        builder3.detectFileUriExposure();
        // The container's previous children are removed and an empty vertical layout is added in
        // their place, before the returned view is attached.
        container.removeAllViews();
        LinearLayout myRootView = new LinearLayout(getActivity());
        myRootView.setOrientation(LinearLayout.VERTICAL);
        container.addView(myRootView);
        // With no identity list there is nothing to fill the grade spinner, so the code shows an
        // error, goes to page APA210 and returns null without building the form.
        if(CommonData.IdentityList.equals("")){
            dlg.setMessage(R.string.str_get_ind_err);
            dlg.show();
            CommonData.goPage(getActivity(),"APA210",0);
            return null;
        }
        else {
            aIndList = CommonData.IdentityList.split("\\^");
        }
        // The form is not taken from this layout's own widgets; it is built into its R.id.layout
        // container by makeDisplay.
        myView =inflater.inflate(R.layout.fragment_apa211, container,false);
        LinearLayout mRootView=(LinearLayout) myView.findViewById(R.id.layout);
        // makeDisplay must run first, because initData looks up by id the views it creates.
        makeDisplay(mRootView);
        initData();
        return myView;
    }
    /**
     * Prefills the form from config values read through getConfigTextDES and creates the empty
     * photo map. The view lookups succeed only after makeDisplay has run.
     */
    private void initData() {
        mapPhoto=new HashMap();
        EditText oCellPhone = (EditText) myView.findViewById(R.id.ApaAEDCellPhone);
        EditText oName = (EditText) myView.findViewById(R.id.ApaAEDName);
        EditText oPid = (EditText) myView.findViewById(R.id.ApaAEDPID);
        EditText oBirth = (EditText) myView.findViewById(R.id.ApaAEDBirth);
        RadioGroup oGender = (RadioGroup) myView.findViewById(R.id.ApaAEDGenderGroup);
        EditText oCity = (EditText) myView.findViewById(R.id.ApaAEDAddress1);
        EditText oArea = (EditText) myView.findViewById(R.id.ApaAEDAddress2);
        EditText oAddress = (EditText) myView.findViewById(R.id.ApaAEDAddress3);
        // The phone field is disabled in makeDisplay, so this stored value is the only way it gets
        // text.
        oCellPhone.setText(CommonData.getConfigTextDES("AP02_AED_PHONE"));
        oName.setText(CommonData.getConfigTextDES("AP02_AED_NAME"));
        oPid.setText(CommonData.getConfigTextDES("AP02_AED_IDNO"));
        oBirth.setText(CommonData.getConfigTextDES("AP02_AED_BIRTH"));
        oCity.setText(CommonData.getConfigTextDES("AP02_AED_CITY"));
        oArea.setText(CommonData.getConfigTextDES("AP02_AED_AREA"));
        oAddress.setText(CommonData.getConfigTextDES("AP02_AED_ADDR"));
        String sAP02_AED_GENDER = "";
        // The gender and grade reads are wrapped in try blocks; on an exception the value stays ""
        // and the view keeps its default.
        try{
            sAP02_AED_GENDER = CommonData.getConfigTextDES("AP02_AED_GENDER");
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // Maps the stored code to the radio button at the same child index: M is 0, F is 1 and E
        // is 2, matching the hints set in makeDisplay. Any other value leaves the first button
        // checked.
        if (sAP02_AED_GENDER.equals("M")) {
            oGender.check(oGender.getChildAt(0).getId());
        } else if (sAP02_AED_GENDER.equals("F")) {
            oGender.check(oGender.getChildAt(1).getId());
        } else if (sAP02_AED_GENDER.equals("E")) {
            oGender.check(oGender.getChildAt(2).getId());
        }
        Spinner spinner1 = (Spinner) myView.findViewById(R.id.ApaAEDList);
        String sAP02_AED_GRADE = "";
        try {
            sAP02_AED_GRADE = CommonData.getConfigTextDES("AP02_AED_GRADE");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // An empty stored grade selects the first entry.
        if (sAP02_AED_GRADE.equals("")) {
            spinner1.setSelection(0);
        } else {
            // Compares the stored code with part 1 of each entry. The loop does not stop at a
            // match, so when codes repeat the last matching position is selected; with no match
            // the spinner keeps its default.
            for (int iFor = 0; iFor < aIndList.length; iFor++) {
                if (sAP02_AED_GRADE.equals(aIndList[iFor].split("\\|")[1])) {
                    spinner1.setSelection(iFor);
                }
            }
        }
    }

    /**
     * Builds the whole form in code: one row per field, then a grade spinner row, a camera button,
     * a horizontal thumbnail strip and a save button. Every view another method looks up gets its
     * id here.
     */
    private void makeDisplay(LinearLayout myRootView) {
        ScrollView myScrollView = new ScrollView(getActivity());
        myRootView.addView(myScrollView);
        LinearLayout.LayoutParams lps;
        //定義多層次內部元素
        LinearLayout tmpLayout = new LinearLayout(getActivity());
        tmpLayout.setOrientation(LinearLayout.VERTICAL);
        tmpLayout.setId(R.id.APA211_ROOT);
        lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tmpLayout.setLayoutParams(lps);
        myScrollView.addView(tmpLayout);
        //內部元素--各欄位的Hint字串
        int[] workArray={R.string.str_cellphone,R.string.str_name_hint,R.string.str_pid_hint,R.string.str_birth_hint
                ,R.string.str_gender_hint,R.string.str_address_hint1,R.string.str_address_hint2,R.string.str_address_hint3};
        // Both arrays are indexed by row: 0 phone, 1 name, 2 ID number, 3 birth date, 4 gender, 5
        // city, 6 area, 7 address. The two arrays must keep the same length and order.
        int[] imgArray = {R.drawable.ic_local_phone_blue_24dp,R.drawable.ic_person_blue_24dp,R.drawable.ic_picture_in_picture_blue_24dp
                ,R.drawable.ic_cake_blue_24dp,R.drawable.ic_wc_blue_24dp,
                R.drawable.ic_home_blue_24dp,R.drawable.ic_home_blue_24dp,R.drawable.ic_home_blue_24dp};
        for(int iCnt=0;iCnt<workArray.length;iCnt++){
            LinearLayout secLayout = new LinearLayout(getActivity());
            secLayout.setOrientation(LinearLayout.HORIZONTAL);
            secLayout.setGravity(Gravity.CENTER_VERTICAL);
            secLayout.setPadding(50,0,50,0);
            tmpLayout.addView(secLayout);
            // Row 4 is the gender row and gets a radio group instead of a text field.
            if(iCnt == 4){
                ImageView imgview = new ImageView(getActivity());
                imgview.setImageResource(imgArray[iCnt]);
                secLayout.addView(imgview);
                LinearLayout spinnerlayout=new LinearLayout(getActivity());
                spinnerlayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams lps1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                spinnerlayout.setLayoutParams(lps1);
                spinnerlayout.setPadding(30,5,30,5);
                secLayout.addView(spinnerlayout);
                RadioButton radioButton1 = new RadioButton(getActivity());
                radioButton1.setText(getString(R.string.str_male));
                // The hint carries the gender code. SaveData and message 400 send and store
                // getHint() of the checked button, so the code must stay on the hint.
                radioButton1.setHint("M");
                RadioButton radioButton2 = new RadioButton(getActivity());
                radioButton2.setText(getString(R.string.str_female));
                radioButton2.setHint("F");
                RadioButton radioButton3 = new RadioButton(getActivity());
                radioButton3.setText(getString(R.string.str_else));
                radioButton3.setHint("E");
                RadioGroup radioGroup = new RadioGroup(getActivity());
                // This gives the group id ApaAEDCellPhone + 4, and other methods find it as
                // R.id.ApaAEDGenderGroup. Those lookups work only if the two ids are equal.
                radioGroup.setId(R.id.ApaAEDCellPhone + iCnt);
                radioGroup.setOrientation(LinearLayout.HORIZONTAL);
                radioGroup.addView(radioButton1);
                radioGroup.addView(radioButton2);
                radioGroup.addView(radioButton3);
                // check is called after the buttons are added, because RadioGroup gives id-less
                // children an id when they are added. The first button therefore starts checked,
                // and getCheckedRadioButtonId later always has a button to return.
                radioGroup.check(radioButton1.getId());
                spinnerlayout.addView(radioGroup);
                // setTextAppearance(int) exists only from API 23; older devices use the overload
                // that takes a Context.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    radioButton1.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Large);
                    radioButton2.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Large);
                    radioButton3.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Large);
                } else {
                    radioButton1.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
                    radioButton2.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
                    radioButton3.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
                }

            }else{
                // The ID-number row is built and given its id but hidden, so the field still
                // exists for initData, SaveData and the request.
                if(iCnt == 2){
                    secLayout.setVisibility(View.GONE);
                }
                ImageView imgview = new ImageView(getActivity());
                imgview.setImageResource(imgArray[iCnt]);
                secLayout.addView(imgview);
                //內部元素
                EditText editText1 = new EditText(getActivity());
                secLayout.addView(editText1);
                LinearLayout.LayoutParams lps1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lps1.weight = 1;
                editText1.setLayoutParams(lps1);
                editText1.setPadding(50,40,50,40);
                // The phone field is read-only, so it holds only the text initData puts in it.
                if(iCnt == 0){
                    editText1.setInputType(InputType.TYPE_CLASS_PHONE);
                    editText1.setEnabled(false);
                }else if(iCnt == 3){
                    // Birth date is picked through a dialog: touchListener opens DateTimePicker
                    // when the field is pressed.
                    editText1.setInputType(InputType.TYPE_CLASS_DATETIME);
                    editText1.setOnTouchListener(touchListener);
                }else{
                    editText1.setInputType(InputType.TYPE_CLASS_TEXT);
                    if(iCnt == 1){
                        // Name, city, area and address each get a MagicTextLengthWatcher with
                        // their own number (30, 10, 10, 60); the ID-number row gets none.
                        editText1.addTextChangedListener(new MagicTextLengthWatcher(30));
                    }else if(iCnt == 5){
                        editText1.addTextChangedListener(new MagicTextLengthWatcher(10));
                    }else if(iCnt == 6){
                        editText1.addTextChangedListener(new MagicTextLengthWatcher(10));
                    }else if(iCnt == 7){
                        editText1.addTextChangedListener(new MagicTextLengthWatcher(60));
                    }
                }
                editText1.setSingleLine();
                // Text fields get ids ApaAEDCellPhone + index. Lookups by R.id.ApaAEDName,
                // ApaAEDPID, ApaAEDBirth and ApaAEDAddress1 to 3 depend on those ids being the
                // consecutive values after ApaAEDCellPhone.
                editText1.setId(R.id.ApaAEDCellPhone + iCnt);
                editText1.setHint(workArray[iCnt]);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    editText1.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Large);
                } else {
                    editText1.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
                }
            }
        }
        // Row for the identity grade spinner, added below the eight field rows.
        LinearLayout secLayout = new LinearLayout(getActivity());
        secLayout.setOrientation(LinearLayout.HORIZONTAL);
        secLayout.setGravity(Gravity.CENTER_VERTICAL);
        secLayout.setPadding(50,0,50,0);
        tmpLayout.addView(secLayout);
        //ID圖示
        ImageView imgview = new ImageView(getActivity());
        imgview.setImageResource(R.drawable.ic_assignment_ind_blue_24dp);
        secLayout.addView(imgview);
        //LinearLayout內部元素--LinearLayout,Spinner useLinearLayout
        LinearLayout spinnerlayout=new LinearLayout(getActivity());
        spinnerlayout.setOrientation(LinearLayout.VERTICAL);
        spinnerlayout.setId(R.id.ApaAEDListText);
        LinearLayout.LayoutParams lps1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        spinnerlayout.setLayoutParams(lps1);
        spinnerlayout.setPadding(30,0,30,0);
        secLayout.addView(spinnerlayout);
        //定義多層次內部元素spinner--Spinner
        Spinner spinner1 = new Spinner(getActivity());
        spinnerlayout.addView(spinner1);
        LinearLayout.LayoutParams lps2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lps2.weight = 1;
        // A fixed height of 150 px replaces the WRAP_CONTENT set on the params above.
        lps2.height = 150;
        spinner1.setLayoutParams(lps2);
        spinner1.setId(R.id.ApaAEDList);
        // Takes part 2 of each identity entry as the label. An entry with fewer than three "|"
        // parts throws here.
        aSelectList =new String[aIndList.length];
        for(int iFor=0; iFor < aIndList.length;iFor++){
            aSelectList[iFor]=aIndList[iFor].toString().split("\\|")[2];
        }
        ArrayAdapter<String> adapterRel = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, aSelectList);
        adapterRel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1.setAdapter(adapterRel);
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adView, View view, int i, long l) {
                // Enlarges the text of the selected item's view each time a selection is made.
                TextView parentText = (TextView) adView.getChildAt(0);
                parentText.setTextSize(22);
            }

            @Override
            public void onNothingSelected(AdapterView adView) {

            }
        });
        // Row holding the camera button. It is full width because the button has weight 1.
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setId(R.id.ApaAEDPic);
        LinearLayout.LayoutParams lps3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(lps3);
        layout.setPadding(40,0,40,0);
        tmpLayout.addView(layout);

        Button cbtn = new Button(getActivity());
        layout.addView(cbtn);
        LinearLayout.LayoutParams lps11 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lps11.weight = 1;
        cbtn.setLayoutParams(lps11);
        cbtn.setText(getString(R.string.str_skill_hint));
        cbtn.setId(R.id.ApaAEDCameraBtn);
        // imgbtn_click starts a capture only while fewer than iImageMaxCnt photos are held.
        cbtn.setOnClickListener(imgbtn_click);
        cbtn.setBackgroundResource(R.drawable.rectangle_with_stroke_dash_button);
        cbtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_camera_alt_silver_24dp, 0, 0);
        cbtn.setGravity(Gravity.CENTER_HORIZONTAL);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            cbtn.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Large);
        } else {
            cbtn.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
        }

        // Horizontal strip whose inner layout (R.id.PicLayout) receives one thumbnail per photo
        // from CreatePiclistdata.
        HorizontalScrollView myScrollView1 = new HorizontalScrollView(getActivity());
        myScrollView1.setId(R.id.PicHSLayout);
        tmpLayout.addView(myScrollView1);
        //定義多層次內部元素
        LinearLayout tmpLayout2 = new LinearLayout(getActivity());
        tmpLayout2.setOrientation(LinearLayout.HORIZONTAL);
        tmpLayout2.setId(R.id.PicLayout);
        myScrollView1.addView(tmpLayout2);

        // The array holds only the save label, so the loop makes one button, with id btnApaAEDSave
        // + 0.
        int[] workArray1 ={R.string.btn_save};
        for(int iCnt=0;iCnt<workArray1.length;iCnt++){
            LinearLayout secLayout1 = new LinearLayout(getActivity());
            secLayout1.setOrientation(LinearLayout.HORIZONTAL);
            secLayout1.setGravity(Gravity.CENTER_VERTICAL);
            secLayout1.setPadding(40,10,40,0);
            tmpLayout.addView(secLayout1);
            Button btn = new Button(getActivity());
            btn.setText(workArray1[iCnt]);
            LinearLayout.LayoutParams lps4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lps4.weight = 1;
            btn.setLayoutParams(lps4);
            btn.setBackgroundResource(R.drawable.rectangle_button);
            btn.setGravity(Gravity.CENTER);
            btn.setId(R.id.btnApaAEDSave + iCnt);
            btn.setOnClickListener(btn_click);
            secLayout1.addView(btn);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                btn.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Large);
            } else {
                btn.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
            }
        }
        // An empty horizontal layout is appended below the scroll view in the root.
        LinearLayout tmpLayout1 = new LinearLayout(getActivity());
        tmpLayout1.setOrientation(LinearLayout.HORIZONTAL);
        lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tmpLayout1.setLayoutParams(lps);
        myRootView.addView(tmpLayout1);
    }
    /**
     * Camera button handler. It asks for permission and then captures, or shows the over-limit
     * message when mapPhoto already holds iImageMaxCnt photos. Permission errors are only logged,
     * in test builds.
     */
    private View.OnClickListener imgbtn_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ApaAEDCameraBtn:
                    if(mapPhoto.size() < iImageMaxCnt){
                        try {
                            getPermission_CAMERA();
                        } catch (Exception ex) {
                            if (CommonData.bTestEnvironment) {
                                Log.i("BTNPIC", ex.getMessage());
                            }
                        }
                    }else{
                        dlg.setMessage(getString(R.string.str_over_imagemax));
                        dlg.show();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Thumbnail click handler.
     */
    private View.OnClickListener imgbtnclick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Recovers the photo index from the view id, which CreatePiclistdata set as
            // ApaAEDPicPath + index. For id ApaAEDPicPath + 2 this gives 2, and mapPhoto key "2"
            // is shown enlarged.
            int iCnt = view.getId()-R.id.ApaAEDPicPath;
            PICdialog(iCnt);
        }
    };
    private View.OnClickListener btn_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnApaAEDSave:
                    StartSave();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Opens the date picker when the birth field is pressed.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean bRet = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                switch (view.getId()) {
                    case R.id.ApaAEDBirth:
                        DateTimePicker(view);
                        break;
                    default:
                        break;
                }
                // Returning true for every down event consumes it, so the field's own touch
                // handling does not get it. Other actions return false.
                bRet = true;
            }
            return bRet;
        }
    };
    /**
     * Handles two message codes. 400 builds and sends the APP316 request, and 101 handles the
     * reply carried in msg.obj. Running on this handler keeps the view reads and dialogs on the
     * thread it belongs to.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 400:
                    //呼叫WebService
                    try {
                        // Shows the spinner before building the request; the catch below and every
                        // reply path hide it again.
                        pd.show();
                        JSONObject reqObj = new JSONObject();
                        JSONArray adataObj = new JSONArray();
                        reqObj.put("CMD", "APP316");
                        EditText oCellPhone = (EditText) myView.findViewById(R.id.ApaAEDCellPhone);
                        EditText oName = (EditText) myView.findViewById(R.id.ApaAEDName);
                        EditText oPid = (EditText) myView.findViewById(R.id.ApaAEDPID);
                        EditText oBirth = (EditText) myView.findViewById(R.id.ApaAEDBirth);
                        RadioGroup radioGroup = (RadioGroup) myView.findViewById(R.id.ApaAEDGenderGroup);
                        // The group always has a checked button from makeDisplay on, so the gender
                        // code comes from that button's hint.
                        RadioButton oGender = (RadioButton) myView.findViewById(radioGroup.getCheckedRadioButtonId());
                        EditText oCity = (EditText) myView.findViewById(R.id.ApaAEDAddress1);
                        EditText oArea = (EditText) myView.findViewById(R.id.ApaAEDAddress2);
                        EditText oAddress = (EditText) myView.findViewById(R.id.ApaAEDAddress3);
                        reqObj.put("AED_PDAID", CommonData.getDeviceUniqueID(getActivity()));
                        // Member, password and skill are sent as empty strings.
                        reqObj.put("AED_MEMBER", "");
                        reqObj.put("AED_PWD", "");
                        reqObj.put("AED_PHONE", oCellPhone.getText().toString());
                        reqObj.put("AED_NAME", oName.getText().toString());
                        reqObj.put("AED_SKILL", "");
                        Spinner spinner1 = (Spinner) myView.findViewById(R.id.ApaAEDList);
                        // Sends part 1 of the identity entry at the spinner's position. The
                        // position is valid for aIndList because the labels were built from it in
                        // the same order.
                        reqObj.put("AED_GRADE", aIndList[spinner1.getSelectedItemPosition()].split("\\|")[1]);
                        // Enrollment is "Y" only when the stored APA210Status is exactly "ON", and
                        // "N" otherwise.
                        if(CommonData.getConfigText("APA210Status").toString().equals("ON")){
                            reqObj.put("AED_ENROLL", "Y");
                        }else{
                            reqObj.put("AED_ENROLL", "N");
                        }
                        reqObj.put("AED_TOKEN", CommonData.getConfigTextDES("TOKEN"));
                        reqObj.put("AED_PTYPE", CommonData.sPTYPE);
                        // Latitude and longitude are read back from config, which SaveData has
                        // just written, so they reflect sLocationYX at save time.
                        reqObj.put("AED_LAT", CommonData.getConfigTextDES("AP02_AED_LAT"));
                        reqObj.put("AED_LON", CommonData.getConfigTextDES("AP02_AED_LON"));
                        reqObj.put("AED_IDNO", oPid.getText().toString());
                        reqObj.put("AED_BIRTH", oBirth.getText().toString());
                        reqObj.put("AED_ADDR", oAddress.getText().toString());
                        reqObj.put("AED_CITY", oCity.getText().toString());
                        reqObj.put("AED_AREA", oArea.getText().toString());
                        reqObj.put("AED_GENDER", oGender.getHint().toString());
                        // Photos are read by keys "0" to size - 1. This covers them all because
                        // keys are added from 0 in sequence and nothing in this class removes
                        // them.
                        if (mapPhoto.size() != 0) {
                            for (int i = 0; i < mapPhoto.size(); i++) {
                                Bitmap bitmap = (Bitmap) mapPhoto.get(String.valueOf(i));
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // Each full-size photo is JPEG-compressed at CommonData.iCompress
                                // quality and Base64 encoded into a PICDATA object in the PIC
                                // array.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, CommonData.iCompress, stream);
                                byte[] bytes = stream.toByteArray();
                                String sbyte = Base64.encodeToString(bytes, Base64.DEFAULT);
                                JSONObject dataObj = new JSONObject();
                                dataObj.put("PICDATA", sbyte);
                                adataObj.put(i, dataObj);
                            }
                        }
                        reqObj.put("PIC", adataObj);
                        // The task gets this handler, so the reply can be posted back for case
                        // 101.
                        WeServiceTask ws = new WeServiceTask();
                        ws.execute(getActivity(), myHandler, reqObj);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        pd.hide();
                        dlg.setMessage(ex.getLocalizedMessage());
                        dlg.show();
                    }
                    break;
                //service回傳訊息
                case 101:
                    // A null msg.obj is treated as a timeout in the else branch below. An object
                    // is cast to JSONObject and checked by its MSG field.
                    pd.hide();
                    JSONObject resobj;
                    if (msg.obj != null) {
                        try {
                            resobj = (JSONObject) msg.obj;
                            if (CommonData.bTestEnvironment) {
                                Log.i("RES", resobj.toString());
                            }
                            // On success, only an APP316 reply navigates to APA210; any other
                            // command just hides the spinner.
                            if (resobj.getString("MSG").equals("OK")) {
                                switch (resobj.getString("CMD")) {
                                    case "APP316":
                                        pd.hide();
                                        CommonData.goPage(getActivity(),"APA210","");
                                        break;
                                    default:
                                        break;
                                }
                            } else if (resobj.getString("MSG").equals("NG")) {
                                pd.hide();
                                dlg.setMessage(resobj.getString("MSGTEXT"));
                                dlg.show();
                                switch (resobj.getString("CMD")) {
                                    case "APP31Y":
                                        pd.hide();
                                        CommonData.goPage(getActivity(),"APA210","");
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // For any other MSG, MSGTEXT must be the decimal form of a string
                                // resource id. A non-numeric value throws and is shown through the
                                // catch below.
                                pd.hide();
                                dlg.setMessage(getString(Integer.parseInt(resobj.getString("MSGTEXT"))));
                                dlg.show();
                            }
                        } catch (Exception ex) {
                            pd.hide();
                            dlg.setMessage(ex.getLocalizedMessage());
                            dlg.show();
                        }
                    } else {
                        // No reply object: shows the timeout message.
                        pd.hide();
                        dlg.setMessage(getString(R.string.timeout_try_again));
                        dlg.show();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Shows a confirm dialog with a date picker that starts on today's date. On the positive
     * button it writes the chosen date, formatted year/month/day with zero padding, into the
     * touched field.
     */
    private void DateTimePicker(final View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(), R.layout.date_time_dialog, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        // The target field is looked up in the activity by the touched view's id, so the text is
        // set on the view that holds that id there.
        final TextView oTV = (TextView) getActivity().findViewById(v.getId());

        builder.setView(view);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Starts on today's date with no change listener; the date is read only when the dialog is
        // confirmed.
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
        // The builder is replaced by CommonData's confirm builder, so the view is set again on the
        // new builder below.
        builder = CommonData.getDlgConfirm(getActivity());
        builder.setTitle("");
        builder.setView(view);
        DialogInterface.OnClickListener ConfirmClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 如果按了「確定」，選取的日期會更新到欄位上
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    StringBuffer sb = new StringBuffer();
                    // The buffer is filled but never read; the field text comes from tmpdate on
                    // the next line.
                    sb.append(String.format("%d/%d/%d",
                            datePicker.getYear(),
                            datePicker.getMonth() + 1,
                            datePicker.getDayOfMonth()));
                    // DatePicker months run from 0, so 1 is added before padding. Month index 2
                    // gives "3", which becomes "03"; day 12 stays "12". The result is year/MM/dd.
                    String tmpdate = String.valueOf(datePicker.getYear()) + "/" + DateFormat(String.valueOf(datePicker.getMonth() + 1)) + "/" + DateFormat(String.valueOf(datePicker.getDayOfMonth()));
                    oTV.setText(tmpdate);
                }
            }
        };
        builder.setPositiveButton(R.string.btn_ok, ConfirmClick);
        // Both buttons share one listener, and only BUTTON_POSITIVE writes the date, so aborting
        // leaves the field unchanged.
        builder.setNegativeButton(R.string.str_abort, ConfirmClick);
        Dialog dialog = builder.create();
        dialog.show();
    }

    private String DateFormat(String text) {
        // Left-pads to two characters: "3" gives "0" + "3" = "03", and "12" gives "" + "12". Input
        // longer than two characters makes the substring end negative and throws.
        return "00".substring(0, 2 - String.valueOf(text).length()) + text;
    }
    //檢查APP需要權限
    private void getPermission_CAMERA() {
        // If permission is already granted, capture starts at once. Otherwise the system prompt is
        // shown and its answer arrives in onRequestPermissionsResult.
        switch (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.CAMERA)) {
            case PackageManager.PERMISSION_GRANTED:
                StartPIC();
                break;
            //拒絕權限
            case PackageManager.PERMISSION_DENIED:
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                break;
        }
    }
    /**
     * Starts the capture when the camera request is granted, and shows a message when it is denied
     * or the grant array is empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults){
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        switch (requestCode){
            case REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    StartPIC();
                } else {
                    dlg.setMessage(getString(R.string.str_pic_nowork));
                    dlg.show();
                }
                break;
            default:
                break;
        }
    }
    //開啟相機拍照
    public void StartPIC() {
        try {
            // The static bitmap is cleared first, so onActivityResult sees a non-null value only
            // when Camera2 set one during this capture.
            CommonData.bitmap = null;
            Intent intent = new Intent();
            intent.setClass(getContext(), Camera2.class);
            // Camera2 hands its photo back through CommonData.bitmap rather than through the
            // result Intent; onActivityResult reads it there.
            startActivityForResult(intent, CommonData.TAKE_PHOTO_IMAGE_CODE_NEW);
        } catch (Exception ex) {
            if (CommonData.bTestEnvironment) {
                Log.i("StartPIC", ex.getMessage());
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap b = null;
        // Runs only for the camera request code and only when Camera2 left a bitmap, so a
        // cancelled capture adds nothing and iPicCnt does not advance.
        if (requestCode == CommonData.TAKE_PHOTO_IMAGE_CODE_NEW) {
            if(CommonData.bitmap != null){
                Bitmap bitmap = CommonData.bitmap;
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // Each axis is scaled on its own to exactly 480x800, so the aspect ratio is not
                // kept. 960x1600 scales by 0.5 on both axes, while 1600x960 scales by 0.3 and
                // about 0.833.
                int destWidth = 480;//生成圖片的寬度
                int destHeigth = 800;//生成圖片的高度
                //要改變的圖片大小
                float scaleWidth = (float) destWidth/w;
                float scaleHeight = (float) destHeigth/h;
                Matrix mtx = new Matrix();
                mtx.postScale(scaleWidth,scaleHeight);
                b = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
                // Stores the 480x800 image under the current count; the 120x180 copy is used only
                // as the thumbnail.
                mapPhoto.put(String.valueOf(iPicCnt), b);
                bitmap = Bitmap.createScaledBitmap(b, 120, 180,true);
                CreatePiclistdata(bitmap, iPicCnt);
                iPicCnt++;
            }
        }
    }
    //生成照片到畫面
    private void CreatePiclistdata(Bitmap bitmap,int iCnt){
        // Appends a clickable thumbnail to the strip. Padding is set on the strip each time, to
        // the same values.
        LinearLayout tmpLayout = (LinearLayout) myView.findViewById(R.id.PicLayout);
        tmpLayout.setPadding(40,10,40,0);
        ImageView imageView = new ImageView(getActivity());
        tmpLayout.addView(imageView);
        imageView.setOnClickListener(imgbtnclick);
        imageView.setBackgroundResource(R.drawable.imageview_border);
        // The id encodes the mapPhoto key as an offset from ApaAEDPicPath; imgbtnclick subtracts
        // it back out.
        imageView.setId(R.id.ApaAEDPicPath+iCnt);
        imageView.setImageBitmap(bitmap);
    }
    //圖片放大
    private void PICdialog(int iCnt){
        // Shows the stored full-size photo in a dialog that can be closed only by its return
        // button, since it is not cancelable.
        View v1 = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_pic,null);
        ImageView imageViewPic = (ImageView) v1.findViewById(R.id.imageViewPic);
        Bitmap bitmap=(Bitmap)mapPhoto.get(String.valueOf(iCnt));
        imageViewPic.setBackgroundResource(R.drawable.imageview_border);
        Matrix m = new Matrix();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // An identity matrix, so this makes an unchanged copy; the next line then resizes it to
        // 480x720 for display.
        bitmap = Bitmap.createBitmap(bitmap,0,0,width,height,m,true);
        bitmap = Bitmap.createScaledBitmap(bitmap,480,720,true);
        imageViewPic.setImageBitmap(bitmap);
        Button button1 = (Button) v1.findViewById(R.id.button_return);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(v1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        // show() on the builder creates and shows the dialog, and the reference is kept for the
        // return button's dismiss.
        alertDialog = dialog.show();
        alertDialog.show();
    }
    public void SaveData() {
        // Stores every form value in config with setConfigTextAES, sets Login to true in CONFIG
        // and persists CONFIG. Any failure is shown in a dialog; the caller still goes on to send
        // the request.
        EditText oCellPhone = (EditText) myView.findViewById(R.id.ApaAEDCellPhone);
        EditText oName = (EditText) myView.findViewById(R.id.ApaAEDName);
        EditText oPid = (EditText) myView.findViewById(R.id.ApaAEDPID);
        EditText oBirth = (EditText) myView.findViewById(R.id.ApaAEDBirth);
        RadioGroup radioGroup = (RadioGroup) myView.findViewById(R.id.ApaAEDGenderGroup);
        RadioButton oGender = (RadioButton) myView.findViewById(radioGroup.getCheckedRadioButtonId());
        EditText oCity = (EditText) myView.findViewById(R.id.ApaAEDAddress1);
        EditText oArea = (EditText) myView.findViewById(R.id.ApaAEDAddress2);
        EditText oAddress = (EditText) myView.findViewById(R.id.ApaAEDAddress3);
        try {
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_PHONE", oCellPhone.getText().toString());
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_NAME", oName.getText().toString());
            Spinner spinner1 = (Spinner) myView.findViewById(R.id.ApaAEDList);
            // Stores the grade code (part 1) of the selected identity entry, not its label.
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_GRADE", aIndList[spinner1.getSelectedItemPosition()].split("\\|")[1]);
            // For "A,B" this stores B as latitude and A as longitude. An empty sLocationYX stores
            // empty strings for both.
            if (!sLocationYX.equals("")) {
                CommonData.setConfigTextAES(getActivity(), "AP02_AED_LAT", sLocationYX.split("\\,")[1]);
                CommonData.setConfigTextAES(getActivity(), "AP02_AED_LON", sLocationYX.split("\\,")[0]);
            } else {
                CommonData.setConfigTextAES(getActivity(), "AP02_AED_LAT", "");
                CommonData.setConfigTextAES(getActivity(), "AP02_AED_LON", "");
            }
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_IDNO", oPid.getText().toString());
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_ADDR", oAddress.getText().toString());
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_CITY", oCity.getText().toString());
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_AREA", oArea.getText().toString());
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_BIRTH", oBirth.getText().toString());
            CommonData.setConfigTextAES(getActivity(), "AP02_AED_GENDER", oGender.getHint().toString());
            // The Login flag is set only after every field write succeeds, because an exception
            // jumps straight to the catch.
            CommonData.CONFIG.put("Login", true);
            CommonData.storeCONFIG(this.getActivity());
        } catch (Exception ex) {
            dlg.setMessage(ex.getLocalizedMessage());
            dlg.show();
        }

    }

    /**
     * check returns "OK", an error message, or "" when offline. Only "OK" saves and sends; a
     * message is shown; "" does nothing, so no dialog appears when offline.
     */
    public void StartSave() {
        //檢查資料是否正確
        String sRtn = check();
        // SaveData must run before message 400, because the request reads latitude and longitude
        // back from the config that SaveData writes.
        if (sRtn.equals("OK")) {
            //暫存資料
            SaveData();
            //呼叫API
            myHandler.sendEmptyMessage(400);
        } else if (!sRtn.equals("")) {
            dlg.setMessage(sRtn);
            dlg.show();
        }
    }

    public String check() {
        // Returns "OK", the message for the first empty required field (name, then city, then
        // area), or "" when there is no connection. No field checks run offline.
        String sRtn = "OK";
        if (CommonData.isConnected(getContext())) {
            EditText oName = (EditText) myView.findViewById(R.id.ApaAEDName);
            EditText oCity = (EditText) myView.findViewById(R.id.ApaAEDAddress1);
            EditText oArea = (EditText) myView.findViewById(R.id.ApaAEDAddress2);
            if (oName.getText().toString().equals("")) {
                sRtn = getString(R.string.str_name_chk);
            } else if (oCity.getText().toString().equals("")) {
                sRtn = getString(R.string.str_address1_chk);
            } else if (oArea.getText().toString().equals("")) {
                sRtn = getString(R.string.str_address2_chk);
            }
        } else {
            // The empty string tells StartSave to do nothing at all.
            sRtn = "";

        }
        return sRtn;
    }

    public String check_Verification() {
        // Reads the city field (R.id.ApaAEDAddress1) through the activity. It returns "OK" only
        // when that field is non-empty and equal to sVerification, and the verification message
        // otherwise.
        String sRtn = "OK";
        EditText oVerification = (EditText) getActivity().findViewById(R.id.ApaAEDAddress1);
        if (oVerification.getText().toString().equals("")) {
            sRtn = getString(R.string.str_verification_chk);
        } else if (!oVerification.getText().toString().equals(sVerification)) {
            sRtn = getString(R.string.str_verification_chk);
        }
        if (!sRtn.equals("OK")) {
        }
        return sRtn;
    }

    @Override
    public void onPause() {
        // Dismisses the progress dialog so it does not stay up after the fragment leaves the
        // screen. onDestroy does the same.
        pd.dismiss();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        pd.dismiss();
        super.onDestroy();
    }
}
