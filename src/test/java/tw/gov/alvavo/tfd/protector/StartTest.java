package tw.gov.alvavo.tfd.protector;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.OhcaServer;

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
}
