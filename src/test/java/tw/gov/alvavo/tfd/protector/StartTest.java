/*
 * Checks where MainActivity lands on start. An online first start shows the agreement page
 * (APA211) with two tabs and has fetched the identity list and the form key. An offline first
 * start goes to settings (APA210). A logged-in start fetches the identities on settings, then
 * moves to the event map (APA240) with four tabs.
 */
package tw.gov.alvavo.tfd.protector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.OhcaServer;

/** First start routing (job 1). */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Host {
    @Test
    public void firstStartOnlineShowsTheAgreementWithTwoTabs() throws Exception {
        MainActivity activity = start();
        assertEquals("APA211", CommonData.workStage);
        assertEquals(Arrays.asList("設定", "AED地圖"), visibleTabs(activity));
        assertEquals(OhcaServer.IDENTITY_LIST, CommonData.IdentityList);
        // The form key is kept in preferences encrypted by keyStoreHelper; decrypting it must give
        // the server's key.
        assertEquals(server.formKey, CommonData.keyStoreHelper.decrypt(CommonData.preferencesHelper.getInput()));
    }

    @Test
    public void firstStartOfflineShowsSettings() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the start count as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = start();
        assertEquals("APA210", CommonData.workStage);
        assertEquals(Arrays.asList("設定", "AED地圖"), visibleTabs(activity));
    }

    @Test
    public void aLoggedInStartOpensSettingsFetchesTheIdentitiesThenTheEventMap() throws Exception {
        startLoggedIn("0912345678", "secret1");
        // Clearing the identity list and the recorded requests forces the second start to fetch
        // again, so its first request must be APP31Y.
        CommonData.IdentityList = "";
        server.received.clear();

        MainActivity activity = start();
        assertEquals("APA210", CommonData.workStage);
        assertEquals("APP31Y", server.received.get(0).getString("CMD"));
        assertEquals(OhcaServer.IDENTITY_LIST, CommonData.IdentityList);

        // The move to APA240 is delayed; advancing the main looper by 300 ms runs it.
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        settle();
        assertEquals(4, visibleTabs(activity).size());
        assertEquals("APA240", CommonData.workStage);
    }
}
