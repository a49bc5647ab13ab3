/*
 * Takes a new install from the agreement page through login, registration with a texted code and
 * the tourist path. Each test starts with start() and clicks btn_Agree to reach login page APA212,
 * where the ids APA212_LoginBtn, +1 and +2 serve as login, register and skip. Field checks are
 * read from the latest dialog's message, and server refusals from the text the server sent back.
 * State is checked in CommonData.workStage, in the encrypted config and in what the server
 * recorded.
 */
package tw.gov.alvavo.tfd.protector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Agreement, login, register / forgot password and skipping registration (jobs 2 to 5). */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends Host {
    /**
     * The four tab labels, in the order visibleTabs reports them for a member or a tourist.
     */
    private static final String[] ALL_TABS = {"設定", "AED地圖", "SOS", "事件地圖"};

    @Test
    public void agreeingStoresItAndOpensLogin() throws Exception {
        MainActivity activity = start();
        // The agreement page loads APA211_URL in its WebView, and the first request sent is
        // APP31Y.
        assertEquals(CommonData.APA211_URL, shadowOf(webView(shown(activity).getView())).getLastLoadedUrl());
        assertEquals("APP31Y", server.received.get(0).getString("CMD"));

        click(activity, R.id.btn_Agree);

        // The agreement is stored as a plain "Y" under I_AGREE.
        assertEquals("Y", CommonData.CONFIG.getString("I_AGREE"));
        assertEquals("APA212", CommonData.workStage);
        assertTrue(shown(activity) instanceof APA212);
    }

    @Test
    public void loginSavesTheMemberEncryptedAndOpensTheProfile() throws Exception {
        MainActivity activity = startLoggedIn("0912345678", "secret1");

        // The last request recorded is the login itself.
        JSONObject login = server.received.get(server.received.size() - 1);
        assertEquals("APP314", login.getString("CMD"));
        assertEquals("secret1", login.getString("PWD"));
        // The device id is sent upper-cased as ANDROID_ID.
        assertEquals(DEVICE_ID.toUpperCase(), login.getString("ANDROID_ID"));
        // The raw config value differs from the phone number, yet getConfigTextDES returns it, so
        // the phone is stored encrypted.
        assertNotEquals("0912345678", CommonData.CONFIG.getString("AP02_AED_PHONE"));
        assertEquals("0912345678", CommonData.getConfigTextDES("AP02_AED_PHONE"));
        assertEquals("王小明", CommonData.getConfigTextDES("AP02_AED_NAME"));
        assertTrue(CommonData.CONFIG.getBoolean("Login"));
        assertEquals(Arrays.asList(ALL_TABS), visibleTabs(activity));
        assertEquals("APA214", CommonData.workStage);
    }

    @Test
    public void loginChecksItsFieldsAndShowsTheServersRefusal() throws Exception {
        addMember("0912345678", "secret1", "王小明");
        MainActivity activity = start();
        click(activity, R.id.btn_Agree);

        // With the phone field empty, the cellphone check fires before anything is sent.
        click(activity, R.id.APA212_LoginBtn);
        assertEquals(activity.getString(R.string.str_cellphone_chk), dialogMessage());
        type(activity, R.id.APA211_Phone, "091234567899");
        // The phone field keeps only the first 10 characters of the 12 typed.
        assertEquals("0912345678", ((EditText) activity.findViewById(R.id.APA211_Phone)).getText().toString());
        // A valid phone with an empty password gives the password check.
        click(activity, R.id.APA212_LoginBtn);
        assertEquals(activity.getString(R.string.str_password_chk), dialogMessage());

        type(activity, R.id.APA211_PassWord, "wrong");
        click(activity, R.id.APA212_LoginBtn);
        // The server's refusal text is shown word for word; Login stays false and the page stays
        // APA212.
        assertEquals("手機號碼或密碼錯誤", dialogMessage());
        assertFalse(CommonData.CONFIG.getBoolean("Login"));
        assertEquals("APA212", CommonData.workStage);
    }

    @Test
    public void registeringWithTheTextedCodeLogsIn() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.btn_Agree);
        click(activity, R.id.APA212_LoginBtn + 1);
        assertEquals("APA213", CommonData.workStage);

        type(activity, R.id.txt00, "0987654321");
        type(activity, R.id.txt01, "pass99");
        type(activity, R.id.txt02, "pass99");
        // btn00 asks for a code: the phone field locks and the code field txt03 appears.
        click(activity, R.id.btn00);
        assertFalse(activity.findViewById(R.id.txt00).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt03).getVisibility());

        // The code typed is the one the server generated for this phone.
        type(activity, R.id.txt03, server.codes.get("0987654321"));
        click(activity, R.id.btn01);

        // Registration stores the typed password on the server and ends logged in on APA214, like
        // a login.
        assertEquals("pass99", server.passwords.get("0987654321"));
        assertEquals("0987654321", CommonData.getConfigTextDES("AP02_AED_PHONE"));
        assertTrue(CommonData.CONFIG.getBoolean("Login"));
        assertEquals(Arrays.asList(ALL_TABS), visibleTabs(activity));
        assertEquals("APA214", CommonData.workStage);
    }

    @Test
    public void registeringChecksThePasswordsAndTheCode() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.btn_Agree);
        click(activity, R.id.APA212_LoginBtn + 1);
        type(activity, R.id.txt00, "0987654321");
        click(activity, R.id.btn00);
        // With no passwords typed, requesting a code gives the new-password check.
        assertEquals(activity.getString(R.string.str_newpassword_chk), dialogMessage());
        type(activity, R.id.txt01, "pass99");
        type(activity, R.id.txt02, "pass98");
        click(activity, R.id.btn00);
        // Mismatched passwords give the change-password check. No code was issued, so both checks
        // run before any request.
        assertEquals(activity.getString(R.string.str_changepassword_chk), dialogMessage());
        assertTrue(server.codes.isEmpty());

        type(activity, R.id.txt02, "pass99");
        click(activity, R.id.btn00);
        // Picks a code that always differs from the issued one: if the server issued 000000,
        // 111111 is typed, otherwise 000000.
        type(activity, R.id.txt03, "000000".equals(server.codes.get("0987654321")) ? "111111" : "000000");
        click(activity, R.id.btn01);
        assertEquals(activity.getString(R.string.str_verification_chk), dialogMessage());
        // A wrong code creates no member on the server.
        assertTrue(server.members.isEmpty());
    }

    @Test
    public void skippingRegistrationOpensSettingsAsATouristWhoIsRefusedMemberPages() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.btn_Agree);
        click(activity, R.id.APA212_LoginBtn + 2);

        // A tourist gets all four tabs, lands on settings (APA210) and still sees the login button
        // btn_APA212.
        assertTrue(CommonData.bSkipRegister);
        assertEquals(Arrays.asList(ALL_TABS), visibleTabs(activity));
        assertEquals("APA210", CommonData.workStage);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_APA212).getVisibility());

        // These member-only targets answer with the register toast and leave the stage at APA210.
        // ShadowToast is reset first so each check sees only its own toast.
        for (int id : new int[]{R.id.btn_APA214, R.id.btn_APA270, R.id.navigation_event}) {
            ShadowToast.reset();
            click(activity, id);
            assertEquals(activity.getString(R.string.str_register_msg), ShadowToast.getTextOfLatestToast());
            assertEquals("APA210", CommonData.workStage);
        }
    }
}
