package tw.gov.alvavo.tfd.protector;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import stubs.AndroidKeyStoreProvider;
import stubs.OhcaServer;

/**
 * The host that every test and the launcher run on: it plays the device's and the network's part (the Android
 * Keystore, the OHCAService server on this machine, the device id, the granted permissions) and starts each run
 * with CommonData as a fresh process has it. The tests extend it; the launcher calls setUp and tearDown.
 */
public class Host {
    /**
     * This value is served as Settings.Secure.ANDROID_ID. The tests expect the app to send it
     * upper-cased.
     */
    public static final String DEVICE_ID = "5f3c2a1b9e8d7c60";
    public static OhcaServer server;

    @Before
    public void startHost() throws Exception {
        setUp();
    }

    @After
    public void stopHost() {
        tearDown();
    }

    /**
     * Static fields of the app keep their values from one test to the next, so every field a run
     * depends on is reset here. The Keystore provider is installed before anything can ask for a
     * key.
     */
    public static void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        server = new OhcaServer();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
        // Points every web-service call at the in-process OhcaServer created just above.
        CommonData.WEBSERVICE_HTTP = server.url();
        CommonData.WS_TIME_LONG = 90000;
        CommonData.CONFIG = null;
        CommonData.workStage = "";
        CommonData.IdentityList = "";
        CommonData.bSkipRegister = false;
        CommonData.preferencesHelper = null;
        CommonData.keyStoreHelper = null;
        CommonData.bitmap = null;
        CommonData.mLastLocation = null;
        CommonData.EventCountDownTimer = null;
        CommonData.sSOS_ID = CommonData.sSOS_LAT = CommonData.sSOS_LON = "";
    }

    public static void tearDown() {
        server.stop();
    }

    /** Starts the app as Android does and lets its first screen settle. */
    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Lets the web-service calls in the background finish and the main looper run what they post. */
    public static void settle() {
        // Background web-service calls run on this pool. Its active count and queue tell whether
        // any work is still pending.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A 20-second cap, so a task that never ends cannot hang the test.
        long end = System.currentTimeMillis() + 20000;
        // Three quiet rounds in a row are needed, which is at least about 60 ms with the 20 ms
        // sleeps. Work that is still running or queued resets the count, because a finished call
        // can post more to the main looper.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A member the server already knows, with the phone and password given. */
    public static void addMember(String phone, String password, String name) throws Exception {
        JSONObject member = new JSONObject();
        // Every listed AP02_AED_ field is present, empty unless it is set below.
        for (String field : new String[]{"PDAID", "MEMBER", "SKILL", "INTM", "TOKEN", "PTYPE", "LAT", "LON", "LODT", "IDNO", "ADDR", "BIRTH", "GENDER"}) {
            member.put("AP02_AED_" + field, "");
        }
        // ProfileTest expects grade "03" to show as spinner position 2.
        member.put("AP02_AED_PHONE", phone).put("AP02_AED_NAME", name).put("AP02_AED_GRADE", "03").put("AP02_AED_ENROLL", "Y")
                .put("AP02_AED_CITY", "臺北市").put("AP02_AED_AREA", "信義區");
        server.members.put(phone, member);
        server.passwords.put(phone, password);
    }

    /** Starts the app, agrees, and logs in as a member the server knows: the app is left on APA214. */
    public static MainActivity startLoggedIn(String phone, String password) throws Exception {
        addMember(phone, password, "王小明");
        MainActivity activity = start();
        click(activity, R.id.btn_Agree);
        type(activity, R.id.APA211_Phone, phone);
        type(activity, R.id.APA211_PassWord, password);
        click(activity, R.id.APA212_LoginBtn);
        return activity;
    }

    public static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The fragment on the screen now. */
    public static Fragment shown(MainActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The fragment added last is taken as the one shown. An empty list throws.
        return fragments.get(fragments.size() - 1);
    }

    /** The first WebView inside the view given. */
    public static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        // Depth-first, in child order. Returns null when no WebView is found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The titles of the bottom-navigation tabs a user sees. */
    public static List<String> visibleTabs(MainActivity activity) {
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            View item = navigation.findViewById(navigation.getMenu().getItem(i).getItemId());
            // Items that are hidden are left out, so the list holds only the tabs a user can
            // reach.
            if (item.getVisibility() == View.VISIBLE) tabs.add(navigation.getMenu().getItem(i).getTitle().toString());
        }
        return tabs;
    }

    /** The message of the dialog shown last, or null. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that was dismissed counts as none.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }
}
