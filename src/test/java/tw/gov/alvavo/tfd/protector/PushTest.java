/*
 * Feeds push messages into the app along two paths and checks the notification a user would see
 * and what its tap opens. The first path is an FCM intent started on MyFirebaseMessagingService.
 * The second is a GCM broadcast that GcmBroadcastReceiver passes on to GCMIntentService. prepare
 * fixes a simulated GPS position, which is what makes an SOS near or far. An SOS body is text,
 * latitude, longitude, an id and an optional limit, joined by "!@#"; a body without the separator
 * is a plain message. Each helper calls settle() before the test reads the last posted
 * notification.
 */
package tw.gov.alvavo.tfd.protector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.util.List;

/** Push alerts (jobs 18 and 19): a plain message is shown; an SOS only near its place, and its tap opens the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends Host {
    /**
     * The application context from Robolectric; the same context serves the system services used
     * here and the GCM receiver.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set in prepare, before any test runs, from the application's notification service.
     */
    private NotificationManager notifications;

    @Before
    public void prepare() throws Exception {
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This fix is the reference point for every SOS below. The "nearby" point in the tests
        // lies about 68 m from it, and the "far" point lies nearly 300 km from it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.0330);
        here.setLongitude(121.5654);
        // simulateLocation hands the fix to the shadow LocationManager, so the app's location
        // queries get this point and not an empty location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    private void fcm(String body) {
        // Builds the intent an FCM delivery carries, with the title and body in the
        // gcm.notification.* extras, then runs it through a freshly created service as a start
        // command.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "守護者").putExtra("gcm.notification.body", body);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        settle();
    }

    private GCMIntentService gcm(String text) throws Exception {
        // For GCM, the body goes as JSON under the "message" extra, with the text in MSGTEXT.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", new JSONObject().put("MSGTEXT", text).toString());
        new GcmBroadcastReceiver().onReceive(app, intent);
        // Robolectric only records startService calls, so the service the receiver started is
        // taken from the shadow application, built here, and its onHandleIntent is called by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class, started).create().get();
        service.onHandleIntent(started);
        settle();
        // The service is returned so a test can check its shadow, for example whether it left the
        // foreground.
        return service;
    }

    /** The notification a user sees: posted on a channel that exists. */
    private Notification shown() {
        // Only the latest notification counts. A notification whose channel is no longer
        // registered gives null, the same result as no notification at all.
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        Notification last = all.isEmpty() ? null : all.get(all.size() - 1);
        return last == null || notifications.getNotificationChannel(last.getChannelId()) == null ? null : last;
    }

    private static Intent tap(Notification notification) {
        // The shadow exposes the Intent saved in the content PendingIntent, which is what a tap
        // would launch, without firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void fcmPlainMessageIsShown() {
        fcm("颱風警報，請注意安全");
        // For a plain message, the big text holds the whole body, and the tap marks the launch
        // with fcm_notification "N".
        assertEquals("颱風警報，請注意安全", shown().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("N", tap(shown()).getStringExtra("fcm_notification"));
    }

    @Test
    public void fcmSosIsShownOnlyWithinItsDistanceAndItsTapOpensTheEvent() {
        // The fifth field is a limit of 30. The point is about 68 m from the fix, and the test
        // expects this message to be hidden.
        fcm("附近有人需要CPR!@#25.0335!@#121.5650!@#S9!@#30");
        assertNull(shown());
        // A far point stays hidden even with no limit field.
        fcm("遠方有人需要CPR!@#22.6273!@#120.3014!@#S8");
        assertNull(shown());

        // The same nearby point without a limit is shown.
        fcm("附近有人需要CPR!@#25.0335!@#121.5650!@#S9");
        Notification sos = shown();
        // Only the text before the first "!@#" reaches the big text.
        assertEquals("附近有人需要CPR", sos.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent opens = tap(sos);
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // "Y" marks an SOS tap. The id and coordinates arrive as the exact strings from the
        // message; for example, "121.5650" keeps its trailing zero, so they are not passed through
        // a number on the way.
        assertEquals("Y", opens.getStringExtra("fcm_notification"));
        assertEquals("S9", opens.getStringExtra("SOS_ID"));
        assertEquals("25.0335", opens.getStringExtra("SOS_LAT"));
        assertEquals("121.5650", opens.getStringExtra("SOS_LON"));
    }

    @Test
    public void gcmMessagesFollowTheSameRules() throws Exception {
        // The fourth field here is the SOS id; its value is only compared as a string below.
        ShadowService far = shadowOf(gcm("遠方有人需要CPR!@#22.6273!@#120.3014!@#1524556312962"));
        assertNull(shown());
        assertTrue(far.isForegroundStopped()); // out of the foreground before its channel is deleted

        gcm("附近有人需要CPR!@#25.0335!@#121.5650!@#1524556312962");
        Intent opens = tap(shown());
        assertEquals("1524556312962", opens.getStringExtra("SOS_ID"));
        assertEquals("25.0335", opens.getStringExtra("SOS_LAT"));

        // Without the separator, the GCM text is treated as a plain message and shown as it is.
        gcm("系統維護通知");
        assertEquals("系統維護通知", shown().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }
}
