package tw.gov.alvavo.tfd.protector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.OhcaServer;

/** First start routing (job 1). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.tearDown();
    }

    @Test
    public void firstStartOnlineShowsTheAgreementWithTwoTabs() throws Exception {
        MainActivity activity = Host.start();
        assertEquals("APA211", CommonData.workStage);
        assertEquals(Arrays.asList("設定", "AED地圖"), Host.visibleTabs(activity));
        assertEquals(OhcaServer.IDENTITY_LIST, CommonData.IdentityList);
        assertEquals(Host.server.formKey, CommonData.keyStoreHelper.decrypt(CommonData.preferencesHelper.getInput()));
    }

    @Test
    public void firstStartOfflineShowsSettings() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Host.start();
        assertEquals("APA210", CommonData.workStage);
        assertEquals(Arrays.asList("設定", "AED地圖"), Host.visibleTabs(activity));
    }

    @Test
    public void aLoggedInStartOpensSettingsFetchesTheIdentitiesThenTheEventMap() throws Exception {
        Host.startLoggedIn("0912345678", "secret1");
        CommonData.IdentityList = "";
        Host.server.received.clear();

        MainActivity activity = Host.start();
        assertEquals("APA210", CommonData.workStage);
        assertEquals("APP31Y", Host.server.received.get(0).getString("CMD"));
        assertEquals(OhcaServer.IDENTITY_LIST, CommonData.IdentityList);

        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        Host.settle();
        assertEquals(4, Host.visibleTabs(activity).size());
        assertEquals("APA240", CommonData.workStage);
    }
}
