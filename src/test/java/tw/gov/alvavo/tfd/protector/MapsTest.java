/*
 * Drives the logged-in app through Host and checks three things. Locations pushed through the
 * shadow LocationManager end up in CommonData and its stored config. The map pages receive marker
 * calls, which show up as the WebView's last loaded javascript URL. Page-side bridge calls run on
 * their own thread. Every test starts from Host's fresh state. Inside a test, settle runs after
 * each step so that background web calls and posted work finish before anything is asserted.
 */
package tw.gov.alvavo.tfd.protector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Location, the AED map and the event map (jobs 20, 10 and 12). */
@RunWith(RobolectricTestRunner.class)
public class MapsTest extends Host {
    /**
     * Marker calls carry the device id in upper case, so the expected URLs use this form.
     */
    private static final String ID = DEVICE_ID.toUpperCase();

    /** The device gets a GPS fix. */
    private static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // Stamps the location as taken now, on both the wall clock and the elapsed-time clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // settle lets the app's listener, and whatever it posts, run before the caller asserts.
        settle();
    }

    /** The page calls the app as a WebView does: on the page's own thread, not the screen's. */
    private static void fromPage(Runnable call) throws InterruptedException {
        // join makes the bridge call finish first, so the settle that follows can run what the
        // call posted to the main looper.
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
        settle();
    }

    private static String lastUrl(WebView page) {
        // Each marker call is loaded as a javascript URL, so this returns the last script the app
        // ran on the page.
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void eachFixIsStoredAndBackAsksBeforeExiting() throws Exception {
        MainActivity activity = startLoggedIn("0912345678", "secret1");
        fix(25.0330, 121.5654);
        assertEquals(25.0330, CommonData.mLastLocation.getLatitude(), 0);
        // Values are compared as strings, and 25.0330 is written as "25.033" because the double's
        // shortest form drops the trailing zero.
        assertEquals("25.033", CommonData.getConfigTextDES("AP02_AED_LAT"));
        assertEquals("121.5654", CommonData.getConfigTextDES("AP02_AED_LON"));
        // A second location replaces the stored latitude rather than being added to it.
        fix(24.1477, 120.6736);
        assertEquals("24.1477", CommonData.getConfigTextDES("AP02_AED_LAT"));

        // A full press needs both down and up. The exit prompt is then the latest dialog.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.str_exit), dialogMessage());
    }

    @Test
    public void locationPermissionIsAskedWhenMissing() {
        // Only fine location is denied; coarse stays granted from Host's setup, yet the app asks
        // for the fine permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = start();
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void locationUpdatesStartAgainAfterAPause() {
        // The activity is built by hand so the controller can drive the pause and resume.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        app.pause();
        settle();
        app.resume();
        settle();
        // A location sent after the resume still reaches CommonData, which shows the updates were
        // registered again.
        fix(25.0330, 121.5654);
        assertEquals(25.0330, CommonData.mLastLocation.getLatitude(), 0);
    }

    @Test
    public void aDeniedCameraIsNotTakenForADeniedLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity activity = start();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The denial is fed back with the app's own request code. The loop then drains every
        // started intent and checks that none of them opens the app-details settings.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNotEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        }
    }

    @Test
    public void aedMapMarksTheMemberWhereTheDeviceIs() throws Exception {
        MainActivity activity = startLoggedIn("0912345678", "secret1");
        fix(25.0330, 121.5654);
        // The AED tab sets the stage to APA220, but the page it loads is APA230_URL.
        click(activity, R.id.navigation_aed);
        assertEquals("APA220", CommonData.workStage);
        WebView map = webView(shown(activity).getView());
        assertEquals(CommonData.APA230_URL, lastUrl(map));

        // The marker is only placed once the page reports it has finished. The call passes phone,
        // latitude, longitude and the upper-case id.
        shadowOf(map).getWebViewClient().onPageFinished(map, CommonData.APA230_URL);
        settle();
        assertEquals("javascript:setProtectorMarker('0912345678',25.033,121.5654,'" + ID + "')", lastUrl(map));
    }

    @Test
    public void eventMapReportsTheLocationEveryFifteenSecondsWhileAnEventIsOn() throws Exception {
        MainActivity activity = startLoggedIn("0912345678", "secret1");
        fix(25.0330, 121.5654);
        click(activity, R.id.navigation_event);
        WebView map = webView(shown(activity).getView());
        assertEquals(CommonData.APA240_URL, lastUrl(map));
        // The test takes the object registered under CallApApp, which is what the page itself
        // would call.
        APA240.JsInterface bridge = (APA240.JsInterface) shadowOf(map).getJavascriptInterface("CallApApp");

        // Turning an event on with id E100 draws the marker at the current position at once, with
        // the event id added last.
        fromPage(() -> bridge.setEventOn("Y", "E100"));
        assertEquals("javascript:setProtectorMarker_1('0912345678',25.033,121.5654,'" + ID + "','E100')", lastUrl(map));
        fix(25.0400, 121.5600);
        // Moving the clock 15 seconds runs the periodic report, so the marker follows the new
        // position, written as 25.04 and 121.56.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("javascript:setProtectorMarker_1('0912345678',25.04,121.56,'" + ID + "','E100')", lastUrl(map));

        // setEventOn_1 with an empty id stops the reports: after another move and another 15
        // seconds, the last script is still the 25.04 one.
        fromPage(() -> bridge.setEventOn_1("Y", ""));
        fix(25.0500, 121.5500);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("javascript:setProtectorMarker_1('0912345678',25.04,121.56,'" + ID + "','E100')", lastUrl(map));

        // A new event id reports straight away from the latest position, 25.05 and 121.55.
        fromPage(() -> bridge.setEventOn("Y", "E200"));
        assertEquals("javascript:setProtectorMarker_1('0912345678',25.05,121.55,'" + ID + "','E200')", lastUrl(map));

        fromPage(() -> bridge.showWebMsg("請前往現場", ""));
        assertEquals("請前往現場", dialogMessage());
    }

    @Test
    public void sosFromANotificationIsDrawnOnceAndExpiredEventsAreCleared() throws Exception {
        startLoggedIn("0912345678", "secret1");
        fix(25.0330, 121.5654);
        // Stores a taken case with a past timestamp. Opening from the notification must clear it,
        // leaving GETCASE as "N" and both other values empty.
        CommonData.setConfigTextAES(RuntimeEnvironment.getApplication(), "GETCASE", "Y");
        CommonData.setConfigTextAES(RuntimeEnvironment.getApplication(), "EVENTID", "E9");
        CommonData.setConfigTextAES(RuntimeEnvironment.getApplication(), "GETCASEDT_OVER15MIN", "202001010000");
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fcm_notification", "Y")
                .putExtra("SOS_ID", "S7").putExtra("SOS_LAT", "25.04").putExtra("SOS_LON", "121.56");

        // A second activity is started from the notification's intent, whose extras carry the SOS
        // id and position.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        settle();
        // Idling 300 ms runs work the start posted with a delay; the second settle finishes any
        // web calls that work began.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(300));
        settle();
        assertEquals("APA240", CommonData.workStage);
        assertEquals("N", CommonData.getConfigTextDES("GETCASE"));
        assertEquals("", CommonData.getConfigTextDES("EVENTID"));
        assertEquals("", CommonData.getConfigTextDES("GETCASEDT_OVER15MIN"));

        WebView map = webView(shown(activity).getView());
        String sos = "javascript:setProtectorMarker('0912345678',25.033,121.5654,'" + ID + "','25.04','121.56','S7')";
        // The first finished page draws the SOS position and id after the member's own marker,
        // then sSOS_ID is emptied. A second finished page therefore loads nothing new, and the
        // last URL stays the same.
        shadowOf(map).getWebViewClient().onPageFinished(map, CommonData.APA240_URL);
        settle();
        assertEquals(sos, lastUrl(map));
        assertEquals("", CommonData.sSOS_ID);
        shadowOf(map).getWebViewClient().onPageFinished(map, CommonData.APA240_URL);
        settle();
        assertEquals(sos, lastUrl(map));
    }
}
