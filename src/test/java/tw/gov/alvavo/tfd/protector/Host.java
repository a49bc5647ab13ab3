package tw.gov.alvavo.tfd.protector;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.view.View;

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
 * with CommonData as a fresh process has it.
 */
public final class Host {
    public static final String DEVICE_ID = "5f3c2a1b9e8d7c60";
    public static OhcaServer server;

    public static void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        server = new OhcaServer();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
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
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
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

    /** The titles of the bottom-navigation tabs a user sees. */
    public static List<String> visibleTabs(MainActivity activity) {
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            View item = navigation.findViewById(navigation.getMenu().getItem(i).getItemId());
            if (item.getVisibility() == View.VISIBLE) tabs.add(navigation.getMenu().getItem(i).getTitle().toString());
        }
        return tabs;
    }

    /** The message of the dialog shown last, or null. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }
}
