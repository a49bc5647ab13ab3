/*
 * Checks the SOS page APA250 for a logged-in member whose saved position is written to config
 * first. The 119 call button asks for confirmation, reports the phone and position with SOURCE
 * "D", and starts a call. When the 119 app's launcher activity is registered, the app button opens
 * that app and reports SOURCE "E". When it is not registered, the button offers the app's store
 * page and sends no report.
 */
package tw.gov.alvavo.tfd.protector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** SOS (job 11): call 119 or open the 119 app, reporting to the server. */
@RunWith(RobolectricTestRunner.class)
public class SosTest extends Host {
    private MainActivity activity;

    @Before
    public void prepare() throws Exception {
        activity = startLoggedIn("0912345678", "secret1");
        // The position is stored before the SOS tab opens; the report carries these exact strings.
        CommonData.setConfigTextAES(activity, "AP02_AED_LAT", "25.033");
        CommonData.setConfigTextAES(activity, "AP02_AED_LON", "121.5654");
        click(activity, R.id.navigation_sos);
        assertEquals("APA250", CommonData.workStage);
    }

    private static void confirm() {
        // Presses the positive button of the latest dialog, then calls settle().
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void calling119ReportsTheSosAndDials() throws Exception {
        click(activity, R.id.btn_call_119);
        assertEquals(activity.getString(R.string.str_call_119), dialogMessage());
        confirm();

        JSONObject report = server.sosReports.get(0);
        assertEquals("0912345678", report.getString("PHONE"));
        assertEquals("25.033", report.getString("LAT"));
        assertEquals("121.5654", report.getString("LON"));
        assertEquals("D", report.getString("SOURCE"));
        // Robolectric records the ACTION_CALL intent for tel:119 without dialing.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:119", call.getDataString());
    }

    @Test
    public void the119AppIsOpenedWhenInstalledElseItsStorePageIsOffered() throws Exception {
        click(activity, R.id.btn_open_119app);
        assertEquals(activity.getString(R.string.str_download_119app), dialogMessage());
        confirm();
        // With the app absent, confirming opens its store page, and no SOS is reported.
        assertEquals("market://details?id=taipei.gov.fdapp", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(server.sosReports.isEmpty());

        ComponentName app119 = new ComponentName("taipei.gov.fdapp", "taipei.gov.fdapp.MainActivity");
        PackageManager packageManager = activity.getPackageManager();
        // The activity and a MAIN/LAUNCHER filter are registered so the package manager resolves a
        // launcher activity for the 119 app's package.
        shadowOf(packageManager).addActivityIfNotPresent(app119);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(app119, launcher);
        click(activity, R.id.btn_open_119app);

        // Once the app is installed, the click launches it with no dialog to confirm.
        assertEquals(app119, shadowOf(activity).getNextStartedActivity().getComponent());
        // This is the first report, since the store path sent none.
        assertEquals("E", server.sosReports.get(0).getString("SOURCE"));
    }
}
