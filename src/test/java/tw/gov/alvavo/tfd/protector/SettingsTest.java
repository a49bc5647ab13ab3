/*
 * Checks the settings screen reached through the settings tab. Each button moves
 * CommonData.workStage to its page code. The on-duty ToggleButton sends an enrolment change and
 * keeps its state in the encrypted config, while a tourist's toggle is refused without a request.
 * Logout asks for confirmation, clears the member and restarts MainActivity. Results are read from
 * the recorded server state, from CommonData and from the latest dialog.
 */
package tw.gov.alvavo.tfd.protector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The settings home, the on-duty toggle and logout (jobs 6 to 8). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Host {
    @Test
    public void settingsButtonsOpenTheirPages() throws Exception {
        MainActivity activity = startLoggedIn("0912345678", "secret1");
        // Buttons and page codes are paired by index. The third button, btn_APA215, leads to stage
        // APA290, so a page code does not always match its button's name.
        int[] buttons = {R.id.btn_APA211, R.id.btn_APA214, R.id.btn_APA215, R.id.btn_APA216, R.id.btn_APA260, R.id.btn_APA270};
        String[] pages = {"APA211", "APA214", "APA290", "APA216", "APA260", "APA270"};
        for (int i = 0; i < buttons.length; i++) {
            // Settings is reopened each round because every button leaves it; the APA210 check
            // confirms the starting page before each click.
            click(activity, R.id.navigation_settings);
            assertEquals("APA210", CommonData.workStage);
            click(activity, buttons[i]);
            assertEquals(pages[i], CommonData.workStage);
        }
    }

    @Test
    public void onDutyToggleSendsTheEnrolmentAndKeepsTheStatus() throws Exception {
        MainActivity activity = startLoggedIn("0912345678", "secret1");
        click(activity, R.id.navigation_settings);
        ToggleButton toggle = activity.findViewById(R.id.btn_status);
        // A logged-in member starts on duty, so the first click turns the toggle off.
        assertTrue(toggle.isChecked());

        click(activity, R.id.btn_status);
        // Turning the toggle off sends AED_ENROLL "N" as the last request, the server's member
        // record follows it, and APA210Status is saved as "OFF" through the DES config. The second
        // click reverses all three.
        assertEquals("N", server.received.get(server.received.size() - 1).getString("AED_ENROLL"));
        assertEquals("N", server.members.get("0912345678").getString("AP02_AED_ENROLL"));
        assertEquals("OFF", CommonData.getConfigTextDES("APA210Status"));

        click(activity, R.id.btn_status);
        assertEquals("Y", server.members.get("0912345678").getString("AP02_AED_ENROLL"));
        assertEquals("ON", CommonData.getConfigTextDES("APA210Status"));
    }

    @Test
    public void onDutyToggleSpringsBackWhenLoggedOut() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.btn_Agree);
        // The same id offset that SignUpTest uses to skip registration, so this user is a tourist.
        click(activity, R.id.APA212_LoginBtn + 2);
        // The request count is taken before the click so the last assert can prove that the
        // refused toggle sent nothing.
        int requests = server.received.size();

        click(activity, R.id.btn_status);

        assertEquals(activity.getString(R.string.str_status_chgerr), dialogMessage());
        // After the refusal dialog, the toggle springs back to unchecked.
        assertFalse(((ToggleButton) activity.findViewById(R.id.btn_status)).isChecked());
        assertEquals(requests, server.received.size());
    }

    @Test
    public void logoutClearsTheMemberAndRestartsTheApp() throws Exception {
        MainActivity activity = startLoggedIn("0912345678", "secret1");
        click(activity, R.id.navigation_settings);
        click(activity, R.id.btn_Logout);
        assertEquals(activity.getString(R.string.str_logout_confirm), dialogMessage());
        // Pressing the positive button of the confirmation dialog is what carries out the logout.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // Logout also sets the member's enrolment to "N" on the server, empties the stored phone
        // and name, and clears Login.
        assertEquals("N", server.members.get("0912345678").getString("AP02_AED_ENROLL"));
        assertEquals("", CommonData.getConfigTextDES("AP02_AED_PHONE"));
        assertEquals("", CommonData.getConfigTextDES("AP02_AED_NAME"));
        assertFalse(CommonData.CONFIG.getBoolean("Login"));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The restart Intent is replayed into a new activity, which must open login (APA212) with
        // only the first two tabs.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        settle();
        assertEquals("APA212", CommonData.workStage);
        assertEquals(Arrays.asList("設定", "AED地圖"), visibleTabs(restarted));
    }
}
