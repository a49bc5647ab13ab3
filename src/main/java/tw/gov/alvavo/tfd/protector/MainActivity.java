/*
 * Hosts the app's single screen: a toolbar, a bottom navigation bar and a content frame that holds
 * the fragment for the current work stage, plus a fused-location client that copies each new fix
 * into the shared CommonData config. onCreate copies any SOS extras from a push-notification
 * intent, builds the location objects, then uses the stored Login flag to choose how many bottom
 * tabs to show and which start page to open. Selecting a tab sets CommonData.workStage and calls
 * makeMenu, which empties the back stack, hides the attached fragments and adds the fragment
 * mapped from that stage. Location updates start only after the settings check succeeds and a
 * location permission is granted. onResume, onPause and onDestroy re-request permissions and start
 * or remove updates.
 */
package tw.gov.alvavo.tfd.protector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity  {
    /**
     * Most log calls that use this tag only run when CommonData.bTestEnvironment is set; the error
     * log for unfixable settings and the debug log in stopLocationUpdates run every time.
     */
    private  String TAG = MainActivity.class.getSimpleName();
    /**
     * Request codes passed with the camera and call-phone permission requests in onResume;
     * onRequestPermissionsResult only acts on code 34, so results for these two just reach super.
     */
    private static final int REQUEST_CAMERA = 3;
    private static final int REQUEST_CALL_PHONE = 5;

    /**
     * Holds the Menu the framework passes to onCreateOptionsMenu so makeMenu can clear it and
     * inflate into it later; it stays null until that callback has run.
     */
    private Menu myItemMenu;
	private Toolbar mToolbar;

    private  Map<String, Fragment> myFragment;
    /**
     * Set to the selected tab's item id on every selection; onCreateOptionsMenu switches on it,
     * but that switch has only a default branch, so every value gives the same result.
     */
    private int BottomNavigationViewSelected;
    /**
     * Tab ids in the order BottomNavigationMenuCtrl reveals them: a MenuLevel of 2 shows settings
     * and aed, and 4 shows all four.
     */
    public  int[] NavigationMenu;
    /**
     * Set true just before the location-settings resolution dialog is launched and reset in
     * onActivityResult, so a repeated settings failure cannot start a second dialog while one is
     * open.
     */
    public Boolean bRequestPermission = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated here; the menu is stored and true is returned, so the options menu
        // stays empty until makeMenu inflates R.menu.navigation into it.
        if(CommonData.bTestEnvironment) Log.i(TAG, "onCreateOptionsMenu");
        switch (this.BottomNavigationViewSelected){
            default:
                myItemMenu = menu;
                return true;
        }
    }

    /**
     * 移除掉Back Stack中所有的Fragment
     */
    private boolean removeFragFromBackStack(){
        // Returns false only when popping throws; the exception is printed and then swallowed.
        boolean success=true;
        try {
            FragmentManager fm = getSupportFragmentManager();
            List<Fragment> fragsList = fm.getFragments();
            // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry. The pop is
            // queued rather than run at once, and it is skipped when the manager holds no
            // fragments.
            if(fragsList.size() !=0)
                fm.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    success=false;
                }
        return success;
    }
    /**
     * Rebuilds the screen for CommonData.workStage: it refreshes the options menu, pops the whole
     * back stack, hides each attached fragment, resets the toolbar title, then maps the stage name
     * to a key and adds that stage's fragment with its title. Tab selections call it after they
     * set workStage.
     */
    public void makeMenu(){
        int key = - 1;
        TextView tv;

        // The clear and the inflate are both skipped while myItemMenu is null, which is the case
        // before onCreateOptionsMenu has run.
        if(this.myItemMenu != null)
            this.myItemMenu.clear();
        this.invalidateOptionsMenu();
        if(this.myItemMenu != null)
            getMenuInflater().inflate(R.menu.navigation, this.myItemMenu);
        FragmentManager fm_o = getSupportFragmentManager();

        try {
            // This pop runs at once, unlike removeFragFromBackStack, so the fragment list read
            // below already reflects it; any exception it throws is ignored.
            fm_o.popBackStackImmediate(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);;

        }catch( Exception err ){

        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Fragments are hidden, not removed, so they stay attached to the manager; each stage
        // change adds one more fragment on top of the hidden ones.
        List<Fragment> fragments = fm.getFragments();
        if( fragments != null ) {
            for (Fragment fragment : fm.getFragments()) {
                ft.hide(fragment);
            }
        }
        ft.commit();

        this.invalidateOptionsMenu();

        // The title is first reset to the app name in a large white style; the stage switch below
        // replaces the text for keys 1 to 13.
        tv = (TextView) findViewById(R.id.toolbar_title);
        tv.setText(getResources().getString(R.string.app_name));
        // The one-argument setTextAppearance only exists from API 23, so older devices use the
        // overload that takes a Context.
        if (Build.VERSION.SDK_INT < 23) {
            tv.setTextAppearance(MainActivity.this, R.style.TextAppearance_AppCompat_Large);
        } else {
            tv.setTextAppearance(R.style.TextAppearance_AppCompat_Large);
        }
        tv.setTextColor(Color.WHITE);

        // Maps the stage name to a key. The numbers do not follow the stage order, so APA290 gives
        // 7 and APA216 gives 8. A stage not listed leaves key at -1, no case below matches, and
        // the title stays the app name.
        switch (CommonData.workStage) {
            case "MainActivity":
                key = 0;
                break;
            case "APA210":
                key = 1;
                break;
            case "APA211":
                key = 2;
                break;
            case "APA212":
                key = 3;
                break;
            case "APA213":
                key = 4;
                break;
            case "APA214":
                key = 5;
                break;
            case "APA215":
                key = 6;
                break;
            case "APA216":
                key = 8;
                break;
            case "APA220":
                key = 9;
                break;
            case "APA240":
                key = 11;
                break;
            case "APA250":
                key = 10;
                break;
            case "APA260":
                key = 12;
                break;
            case "APA270":
                key = 13;
                break;
            case "APA290":
                key = 7;
                break;
        }
        switch (key) {
            // Key 0 finishes this activity and starts a new MainActivity, so onCreate runs again
            // and repeats the Login-based routing.
            case 0:
                this.finish();
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, MainActivity.class);
                startActivity(intent);
                break;
            case 1:
                this.openNoHistoryFragment( new APA210() );
                tv.setText(getResources().getString(R.string.str_program_APA210));
                break;
            case 2:
                this.openNoHistoryFragment( new APA211() );
                tv.setText(getResources().getString(R.string.str_program_APA211));
                break;
            case 3:
                this.openNoHistoryFragment( new APA212() );
                tv.setText(getResources().getString(R.string.str_program_APA212));
                break;
            case 4:
                this.openNoHistoryFragment( new APA213() );
                tv.setText(getResources().getString(R.string.str_program_APA213));
                break;
            case 5:
                this.openNoHistoryFragment( new APA214() );
                tv.setText(getResources().getString(R.string.str_program_APA214));
                break;
            case 6:
                this.openNoHistoryFragment( new APA215() );
                tv.setText(getResources().getString(R.string.str_program_APA215));
                break;
            case 7:
                this.openNoHistoryFragment( new APA290() );
                tv.setText(getResources().getString(R.string.str_program_APA290));
                break;
            case 8:
                this.openNoHistoryFragment( new APA216() );
                tv.setText(getResources().getString(R.string.str_program_APA216));
                break;
            // Stage APA220, set by the aed tab, lands here; the fragment added is APA230, and the
            // title uses the APA220 string.
            case 9:
                this.openNoHistoryFragment( new APA230() );
                tv.setText(getResources().getString(R.string.str_program_APA220));
                break;
            case 10:
                this.openNoHistoryFragment( new APA250() );
                tv.setText(getResources().getString(R.string.str_program_APA250));
                break;
            case 11:
                this.openNoHistoryFragment( new APA240() );
                tv.setText(getResources().getString(R.string.str_program_APA240));
                break;
            case 12:
                this.openNoHistoryFragment( new APA260() );
                tv.setText(getResources().getString(R.string.str_program_APA260));
                break;
            case 13:
                this.openNoHistoryFragment( new APA270() );
                tv.setText(getResources().getString(R.string.str_program_APA270));
                break;


        }

    }
    /**
     * The fragment is added to content_frame without addToBackStack, so back-stack pops never
     * remove it. The commit is asynchronous, so the fragment is attached after this method
     * returns.
     */
    public void openNoHistoryFragment(Fragment f){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, f);
        ft.commit();
    }


    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Intent intent_o = getIntent();
        // SOS data is copied only when fcm_notification is exactly "Y" and an SOS_ID extra exists;
        // SOS_LAT and SOS_LON are then copied as given and may be null if absent.
        String fcm_notification = intent_o.getStringExtra("fcm_notification");
        String sSOS_ID;

        if( fcm_notification != null ){
            if( fcm_notification.equals("Y") ){
                sSOS_ID = intent_o.getStringExtra("SOS_ID");
                if( sSOS_ID != null ){
                    CommonData.sSOS_ID = sSOS_ID;
                    CommonData.sSOS_LAT = intent_o.getStringExtra("SOS_LAT");
                    CommonData.sSOS_LON = intent_o.getStringExtra("SOS_LON");
                }
            }
        }
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Caches the localized connection-error text in CommonData so code that has no Context can
        // use it.
        CommonData.STR_CONNECT_ERROR = getResources().getString(R.string.str_connect_error);
        myFragment  = new HashMap<String,Fragment>();

        final BottomNavigationView navigation     = (BottomNavigationView) findViewById(R.id.navigation);

        // Defaults to wanting updates; updateValuesFromBundle below may replace this with the
        // value saved before a recreation.
        mRequestingLocationUpdates = true;
        mLastUpdateTime = "";

        updateValuesFromBundle(savedInstanceState);
        // Order matters here: the callback and the request must exist before
        // buildLocationSettingsRequest reads mLocationRequest, and before startLocationUpdates
        // uses all three.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mSettingsClient = LocationServices.getSettingsClient(this);
        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();
        // Starts updates when they are wanted and permission is held, and asks for permission when
        // it is missing. If the flag is false and permission is held, neither branch runs.
        if( mRequestingLocationUpdates  //如果需要位置更新
                && CommonData.checkLocationPermissions(this) ){  //並確認系統具有位置權限
            startLocationUpdates();  //取得位置資訊
        }
        else if (!CommonData.checkLocationPermissions(this)  ) {//若沒有系統權限
            requestPermissions();//就去向系統要求位置的系統權限
        }

        // Loads the stored config into CommonData.CONFIG before the has() and getBoolean() reads
        // below.
        CommonData.restoreCONFIG(this);

        try {
            // The AED coordinates are reset to "0" on every launch. The settings-check listener
            // runs on the main thread after onCreate returns, so a real fix can only overwrite
            // these later, through updateLocationUI.
            CommonData.setConfigTextAES(MainActivity.this , "AP02_AED_LAT", "0");
            CommonData.setConfigTextAES(MainActivity.this , "AP02_AED_LON", "0");

            CommonData.CONFIG.put("bRunGPS",true);
            CommonData.setConfigTextAES(this, "RunGPSCnt", "1");

            // Stores "N" when I_AGREE has never been set, so the I_AGREE checks below and in the
            // settings tab always find a stored value.
            if(!CommonData.CONFIG.has("I_AGREE"))
                CommonData.setConfigTextAES(MainActivity.this , "I_AGREE", "N");
            // A stored Login of true shows all four tabs and then opens the event tab. A stored
            // false, or no Login key at all, shows two tabs and routes by connectivity and
            // agreement.
            if(CommonData.CONFIG.has("Login")){
                if(CommonData.CONFIG.getBoolean("Login")){
                    this.BottomNavigationMenuCtrl(4);
                    final View view = navigation.findViewById(R.id.navigation_event);
                    // The timer fires once after 300 ms, with no useful tick. Its click selects
                    // the event tab after BottomNavigationMenuCtrl has already clicked the
                    // settings tab.
                    new CountDownTimer(300,300) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            view.performClick();
                        }
                    }.start();

                } else{
                    this.BottomNavigationMenuCtrl(2);
                    // Online with I_AGREE "Y" goes to APA212, online without agreement goes to
                    // APA211, and offline goes to APA210.
                    if (CommonData.isConnected(this)){
                        if( CommonData.getConfigTextDES("I_AGREE").equals("Y") )
                            CommonData.goPage(MainActivity.this,"APA212",0);
                        else
                            CommonData.goPage(MainActivity.this,"APA211",0);
                    }
                    else
                        CommonData.goPage(MainActivity.this,"APA210",0);
                }
            }
            else {
                this.BottomNavigationMenuCtrl(2);
                if (CommonData.isConnected(this)) {
                    if( CommonData.getConfigTextDES("I_AGREE").equals("Y") )
                        CommonData.goPage(MainActivity.this, "APA212", 0);
                    else
                        CommonData.goPage(MainActivity.this,"APA211",0);
                }
                else
                    CommonData.goPage(MainActivity.this,"APA210",0);
                // Only the branch with no Login key writes Login false, so later launches take the
                // has("Login") branch; storeCONFIG below saves the config in every branch.
                CommonData.CONFIG.put("Login", false);
            }
            // Runs after all the edits above so the reset coordinates, GPS flags, I_AGREE default
            // and Login value are saved together.
            CommonData.storeCONFIG(MainActivity.this);
        }catch(JSONException err){
            err.printStackTrace();
        }
    }


	/**
	 * Shows the first MenuLevel entries of NavigationMenu and hides the rest. It attaches the
	 * selection listener and ends by clicking the settings tab, so each call also runs the
	 * settings branch of the listener. A MenuLevel above 4 indexes past the array; the exception
	 * is caught, and items not yet handled keep their old visibility.
	 */
	public void BottomNavigationMenuCtrl(int MenuLevel){
        int menusize;
        this.NavigationMenu = new int[] { R.id.navigation_settings ,
                                          R.id.navigation_aed ,
                                          R.id.navigation_sos ,
                                          R.id.navigation_event
                                         };
		final BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
    Menu menu        = navigation.getMenu();
    menusize     = menu.size();
     try {
        for (int i = 0; i < menusize; i++) {
            Boolean bVisible = false;
            MenuItem menuItem = menu.getItem(i);
            int j;
            // An item is visible when its id matches any of the first MenuLevel ids; for example,
            // with level 2 the sos and event items match neither settings nor aed, so they are
            // hidden.
            for (j=0; j < MenuLevel; j++) {
                if (menuItem.getItemId() == this.NavigationMenu[j]) {
                    bVisible = true;
                }
            }
            // Both the MenuItem and the item view found by that id are updated, so a hidden tab is
            // marked GONE and takes no space in the bar.
            menuItem.setVisible(bVisible);
            if( bVisible ){
                navigation.findViewById(menuItem.getItemId()).setVisibility(View.VISIBLE);
            }
            else{
                navigation.findViewById(menuItem.getItemId()).setVisibility(View.GONE);
                }
            }
        }catch( Exception err ){
            err.printStackTrace();
        }
		BottomNavigationViewHelper.disableShiftMode(navigation);
        // The listener is attached before the click below, so the click goes through
        // onNavigationItemSelected and leads to makeMenu.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        View view = navigation.findViewById(R.id.navigation_settings);
        view.performClick();
	}
	private  BottomNavigationView.OnNavigationItemSelectedListener  mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

		@Override
		@SuppressWarnings("ResourceType")
		public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            // Forces onCreateOptionsMenu to run again; it records the selected id and then sets
            // workStage for the tab.
            MainActivity.this.invalidateOptionsMenu();
            MainActivity.this.BottomNavigationViewSelected = item.getItemId();
            switch (item.getItemId()) {

                case R.id.navigation_sos:
                    CommonData.workStage = "APA250";
                    makeMenu();
                    break;
                case R.id.navigation_event:
                    CommonData.workStage = "APA240";
                    makeMenu();
                    break;
                case R.id.navigation_aed:
                    CommonData.workStage = "APA220";
                    makeMenu();
                    break;
                // Chooses the stage for the settings tab. Login true, or offline, gives APA210;
                // online without agreement gives APA211; online and agreed gives APA210 when
                // bSkipRegister is set, otherwise APA212. If Login is missing, getBoolean throws,
                // the empty catch swallows it, and makeMenu is skipped, so workStage is left as it
                // was.
                case R.id.navigation_settings:
                    try {
                    if(CommonData.CONFIG.getBoolean("Login"))
                        CommonData.workStage = "APA210";
                    else{
                        if (CommonData.isConnected(MainActivity.this)){
                            if( CommonData.getConfigTextDES("I_AGREE").equals("Y") ) {
                                if( CommonData.CONFIG.getBoolean("Login") || CommonData.bSkipRegister)
                                    CommonData.workStage = "APA210";
                                else
                                    CommonData.workStage = "APA212";
                            }
                            else
                                CommonData.workStage = "APA211";
                        }
                        else
                            CommonData.workStage = "APA210";
                    }
                      makeMenu();
                    }catch( JSONException err){

                    }
                    break;


            }
            // Every tab selection re-checks location: updates restart when they are wanted and
            // permitted, and permission is requested again when it is missing.
            if (mRequestingLocationUpdates  //如果需要位置更新
                    && CommonData.checkLocationPermissions(MainActivity.this)){  //並確認系統具有位置權限
                startLocationUpdates();  //取得位置資訊
            }
            else if (!CommonData.checkLocationPermissions(MainActivity.this)  ) {//若沒有系統權限
                requestPermissions();//就去向系統要求位置的系統權限
            }

            // Returning true marks the tapped item as selected in the bar.
            return true;
        }
	};
    // Tracks the status of the location updates request.
    private Boolean mRequestingLocationUpdates;

    // Provides access to the Fused Location Provider API.
    private FusedLocationProviderClient mFusedLocationClient;

    // Provides access to the Location Settings API.
    private SettingsClient mSettingsClient;

    // Stores parameters for requests to the FusedLocationProviderApi.
    private LocationRequest mLocationRequest;

    // Stores the types of location services the client is interested in using. Used for checking
    // settings to determine if the device has optimal location settings.
    private LocationSettingsRequest mLocationSettingsRequest;

    // Callback for Location events.
    private LocationCallback mLocationCallback;

    // Represents a geographical location.
    private Location mCurrentLocation;

    // Time at which the location was updated.
    private String mLastUpdateTime;

    /**
     * Request code for the location-settings resolution dialog; its result is handled in
     * onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;//1 GPS

    /**
     * Updates never arrive faster than every 5000 ms; the normal interval comes from
     * CommonData.UPDATE_INTERVAL_IN_MILLISECONDS.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

    /**
     * Code that marks the fine-location permission request, so onRequestPermissionsResult can tell
     * it from the camera and call-phone requests.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    /**
     * These Bundle keys are written in onSaveInstanceState and read in updateValuesFromBundle;
     * both places must use the same strings.
     */
    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_LAST_UPDATED_TIME_STRING = "last-updated-time-string";

    /**
     * Restores each field only when its key is in the Bundle, so a missing key keeps the default
     * set in onCreate. It does nothing when the Bundle is null, as on a first launch.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Update the value of mRequestingLocationUpdates from the Bundle.
            if (savedInstanceState.keySet().contains(KEY_REQUESTING_LOCATION_UPDATES)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                        KEY_REQUESTING_LOCATION_UPDATES);
            }

            // Update the value of mCurrentLocation from the Bundle.
            if (savedInstanceState.keySet().contains(KEY_LOCATION)) {
                mCurrentLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            }


            // Update the value of mLastUpdateTime from the Bundle and update the UI.
            if (savedInstanceState.keySet().contains(KEY_LAST_UPDATED_TIME_STRING)) {
                mLastUpdateTime = savedInstanceState.getString(KEY_LAST_UPDATED_TIME_STRING);
            }
            // Pushes a restored location into the config right away, if one was saved.
            updateUI();
        }
    }

    /**
     * Sets the location request parameters.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(CommonData.UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        // High-accuracy priority asks for the most precise source available, such as GPS.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    }

    /**
     * Creates a callback for receiving location events.
     */
    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Keeps only the newest location in the batch; updateLocationUI skips the config
                // writes when it is null.
                mCurrentLocation = locationResult.getLastLocation();
                // A time-only string in the device's locale; it is saved in the Bundle but not
                // written to the config.
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                updateLocationUI();
            }
        };
    }

    /**
     * Uses a {@link com.google.android.gms.location.LocationSettingsRequest.Builder} to build
     * a {@link com.google.android.gms.location.LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        // Wraps the single location request so the settings check tests exactly what
        // startLocationUpdates will ask for.
        mLocationSettingsRequest = builder.build();
    }
    /**
     * Only the settings-resolution result is handled. OK runs the settings check again and starts
     * updates; cancel closes the activity and ends the process, so the app does not keep running
     * without the needed location settings.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
        /** 1 GPS */
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if(CommonData.bTestEnvironment) Log.i(TAG, "User agreed to make required location settings changes.");
                        // Clearing the guard lets a later settings failure show the resolution
                        // dialog again.
                        bRequestPermission = false;
                        startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        if(CommonData.bTestEnvironment) Log.i(TAG, "User chose not to make required location settings changes.");
                        bRequestPermission =  false;
                        finish();
                        System.exit(0);
                        break;
                }
                break;
        }
    }
    /**
     * Acts only when updates are not already wanted; it sets the flag and then starts them.
     */
    public void startUpdatesButtonHandler(View view) {
        if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true;
            startLocationUpdates();
        }
    }
    /**
     * Checks the device location settings first. On success, updates are registered if fine or
     * coarse permission is held; on a resolvable failure, the system dialog is shown once; on an
     * unfixable failure, the user is told and the update flag is turned off. Each call from
     * onCreate, onResume and every tab selection runs the whole check again.
     */
    public void startLocationUpdates() {
        if(CommonData.bTestEnvironment) Log.i(TAG, "startLocationUpdates");
        mSettingsClient
                .checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        if(CommonData.bTestEnvironment) Log.i(TAG, "All location settings are satisfied.");

                        // Either fine or coarse permission is accepted here, while
                        // requestPermissions only asks for fine. Without either one, no updates
                        // are registered and nothing is reported.
                        if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
                                // Looper.myLooper() is the main looper, because this listener runs
                                // on the activity's main thread, so location results arrive on the
                                // UI thread.
                                mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                    mLocationCallback, Looper.myLooper());
                                updateUI();
                        }
                    }
                }) .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The failure is treated as an ApiException in order to read its status
                        // code.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                if(CommonData.bTestEnvironment) Log.i(TAG, "Location settings are not satisfied. " +
                                        "Attempting to upgrade location settings ");
                                try {
                                    // Without this guard, each onResume or tab selection during a
                                    // failing check would try to open another resolution dialog.
                                    if( !bRequestPermission){
                                        bRequestPermission = true;
                                        ResolvableApiException rae = (ResolvableApiException) e;
                                        rae.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                                    }
                                } catch (IntentSender.SendIntentException sie) {
                                    if(CommonData.bTestEnvironment) Log.i(TAG, "PendingIntent unable to execute request.");
                                }
                                break;
                            // Setting the flag to false stops later onResume and tab-selection
                            // paths from calling startLocationUpdates while permission is held.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.";
                                Log.e(TAG, errorMessage);
                                Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                mRequestingLocationUpdates = false;
                        }
                        // Runs after every failure case so any location already held is still
                        // written to the config.
                        updateUI();
                    }
                });
    }

    private void updateUI() {
        updateLocationUI();
    }

    /**
     * Writes the latest fix to shared state: it sets CommonData.mLastLocation, stores latitude and
     * longitude as Double.toString text (for example 25.0330 becomes "25.033"), and sets bGPSRtn
     * to "true". Nothing is written while no fix is held.
     */
    private void updateLocationUI() {
        if (mCurrentLocation != null) {
            if(CommonData.bTestEnvironment) Log.i(TAG, "updateLocationUI");
            CommonData.mLastLocation = mCurrentLocation;
            CommonData.setConfigTextAES(MainActivity.this,"AP02_AED_LAT", Double.toString(mCurrentLocation.getLatitude()));
            CommonData.setConfigTextAES(MainActivity.this,"AP02_AED_LON", Double.toString(mCurrentLocation.getLongitude()));
            CommonData.setConfigTextAES(MainActivity.this,"bGPSRtn", "true");
            if(CommonData.bTestEnvironment) Log.i(TAG, "MainCurrentLocation : "+mCurrentLocation);
        }
    }

    /**
     * Does nothing when updates were never wanted. The flag is cleared only once the removal task
     * completes, not when this method returns.
     */
    private void stopLocationUpdates() {
        if(CommonData.bTestEnvironment) Log.i(TAG, "stopLocationUpdates");
        if (!mRequestingLocationUpdates) {
            Log.d(TAG, "stopLocationUpdates: updates never requested, no-op.");
            return;
        }

        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        mRequestingLocationUpdates = false;
                    }
                });
    }
    /**
     * Saves the fields before calling super so they go into the Bundle that updateValuesFromBundle
     * reads after a recreation.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(KEY_REQUESTING_LOCATION_UPDATES, mRequestingLocationUpdates);
        savedInstanceState.putParcelable(KEY_LOCATION, mCurrentLocation);
        savedInstanceState.putString(KEY_LAST_UPDATED_TIME_STRING, mLastUpdateTime);
        super.onSaveInstanceState(savedInstanceState);
    }

    //要求定位權限，REQUEST_PERMISSIONS_REQUEST_CODE = 34 由 onRequestPermissionsResult 回呼處理
    private void requestPermissions() {
        // The rationale flag is true only when the user has denied fine location before without
        // choosing not to be asked again. In that case nothing is requested and only a log line is
        // written.
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION);

        /*This would happen if the user denied the request previously,
        * but didn't check the "Don't ask again" checkbox.*/

        if (shouldProvideRationale) {
            if(CommonData.bTestEnvironment) Log.i(TAG, "Displaying permission rationale to provide additional context.");
        } else {
            if(CommonData.bTestEnvironment) Log.i(TAG, "Requesting permission");
            /*Request permission plus REQUEST_PERMISSIONS_REQUEST_CODE = 34 To identify a onRequestPermissionsResult callback*/
            ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Handles only request code 34. An empty result array means the dialog was cancelled. A grant
     * sets the update flag but does not start updates; the next onResume or tab selection does. A
     * denial shows a toast and, when no rationale would be shown, opens this app's system settings
     * page.
     */
    public void onRequestPermissionsResult(int requestCode,    @NonNull String[] permissions,   @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(CommonData.bTestEnvironment) Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If requesting for permission is canceled, the result array is empty.
                if(CommonData.bTestEnvironment) Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {/*User accepts*/
                if(CommonData.bTestEnvironment) Log.i(TAG, "Permission granted, updates requested, starting location updates");
                mRequestingLocationUpdates = true;
            } else {
                Toast.makeText(this, R.string.str_permission, Toast.LENGTH_SHORT).show();
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                } else {
                    // A "package:" URI with this app's package name opens its app-details
                    // settings, where the user can grant the permission by hand.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back never pops fragments here; it always asks before quitting. Both buttons share one
        // listener, and only the positive button finishes the activity and ends the process. The
        // negative button just closes the dialog.
        AlertDialog.Builder adlg = new AlertDialog.Builder(this);
        adlg.setIcon(R.mipmap.ic_launcher);
        adlg.setTitle(R.string.app_name);
        adlg.setMessage(R.string.str_exit);
        DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    finish();
                    System.exit(0);
                }
            }
        };

        adlg.setPositiveButton(R.string.btn_ok, OkClick);// send the Positive button instruction to Dialog
        adlg.setNegativeButton(R.string.str_abort, OkClick);// send the Negative button instruction to Dialog
        adlg.show();
    }
    /**
     * Each missing permission (fine location, camera, call phone) gets its own requestPermissions
     * call on every resume, so several requests may be issued back to back.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(CommonData.bTestEnvironment) Log.i(TAG, "onResume");
        int permissionState;
        Boolean permissionState_CAMERA     = false;
        Boolean permissionState_CALL_PHONE = false;
        permissionState = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            permissionState_CAMERA = true;
        }
        permissionState = ActivityCompat.checkSelfPermission(this,Manifest.permission.CALL_PHONE);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            permissionState_CALL_PHONE = true;
        }

        if (!CommonData.checkLocationPermissions(this)) {
            /**Android 6 startup mechanism, first determine whether there is permission, no permission then follow*/
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_PERMISSIONS_REQUEST_CODE);
        }
        if (!permissionState_CAMERA) {
            /**Android 6 startup mechanism, first determine whether there is permission, no permission then follow*/
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},REQUEST_CAMERA);
        }
        if (!permissionState_CALL_PHONE) {
            /**Android 6 startup mechanism, first determine whether there is permission, no permission then follow*/
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},REQUEST_CALL_PHONE);
        }
        // Repeats the onCreate location logic. When location permission is missing,
        // requestPermissions() may ask for the same permission a second time, right after the
        // request above.
        if (mRequestingLocationUpdates  //如果需要位置更新
                && CommonData.checkLocationPermissions(this)){  //並確認系統具有位置權限
            startLocationUpdates();  //取得位置資訊
        }
        else if (!CommonData.checkLocationPermissions(this)  ) {//若沒有系統權限
            requestPermissions();//就去向系統要求位置的系統權限
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(CommonData.bTestEnvironment) Log.i(TAG, "onPause");
        // Updates are removed while paused but the flag stays true, so onResume starts them again.
        if (mRequestingLocationUpdates) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }



    @Override
    protected void onDestroy() {
        if(CommonData.bTestEnvironment) Log.i(TAG, "onDestroy");
        // Stop location updates to save battery.
        if (mRequestingLocationUpdates) {
        stopLocationUpdates();
        }
        super.onDestroy();
    }

}
