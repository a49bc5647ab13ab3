/*
 * Checks the web and native pages under the settings tab. Each test begins logged in with the
 * settings tab open, and page() finds the WebView in whichever fragment is on top. Results are
 * read from the shadow WebView's last loaded URL or data. request builds fake requests to drive
 * the client's error callback.
 */
package tw.gov.alvavo.tfd.protector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** About, AED camera, intro slides, settings and data pages (jobs 13 to 17), and how the web pages show an error. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends Host {
    /**
     * Set again before every test by prepare.
     */
    private MainActivity activity;

    @Before
    public void prepare() throws Exception {
        activity = startLoggedIn("0912345678", "secret1");
        click(activity, R.id.navigation_settings);
    }

    private WebView page() {
        return webView(shown(activity).getView());
    }

    /** A request the page makes: the page itself, or a part of it (an image). */
    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            // Both URLs are under SERVER_URL, so the only difference the client can act on is
            // isForMainFrame.
            public Uri getUrl() { return Uri.parse(CommonData.SERVER_URL + (mainFrame ? "AP/PG/page.aspx" : "img/logo.png")); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void onlyThePageItselfFailingShowsTheConnectionError() {
        // Settings is clicked again on each round because opening a page moves away from it.
        for (int opens : new int[]{R.id.btn_APA211, R.id.btn_APA260, R.id.btn_APA270, R.id.navigation_event, R.id.navigation_aed}) {
            click(activity, R.id.navigation_settings);
            click(activity, opens);
            WebView page = page();
            WebViewClient client = shadowOf(page).getWebViewClient();
            // A failed image loads no replacement. A failed main frame loads error HTML,
            // containing str_connect_error, through loadDataWithBaseURL.
            client.onReceivedHttpError(page, request(false), new WebResourceResponse("image/png", "utf-8", 500, "Internal Server Error", null, null));
            assertNull(shadowOf(page).getLastLoadDataWithBaseURL());
            client.onReceivedHttpError(page, request(true), new WebResourceResponse("text/html", "utf-8", 500, "Internal Server Error", null, null));
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(activity.getString(R.string.str_connect_error)));
        }
    }

    @Test
    public void aboutLoadsItsPage() {
        click(activity, R.id.btn_APA260);
        assertEquals(CommonData.APA260_URL, shadowOf(page()).getLastLoadedUrl());
    }

    @Test
    public void aedCameraPageHandsTheDeviceIdOnlyToItsOwnSite() {
        click(activity, R.id.btn_APA270);
        WebView page = page();
        assertEquals(CommonData.APA270_URL, shadowOf(page).getLastLoadedUrl());

        // A finished page on another host gets no call. A page under SERVER_URL gets setPDA_ID
        // with the upper-case device id.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://elsewhere.example/AP/page.aspx");
        assertEquals(CommonData.APA270_URL, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, CommonData.SERVER_URL + "AP/PG/AP/APP/APP1C0/next.aspx");
        assertEquals("javascript: setPDA_ID('" + DEVICE_ID.toUpperCase() + "')", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void introSlidesShowFourImagesWithTheCurrentDotSelected() {
        click(activity, R.id.btn_APA215);
        settle();
        ViewGroup root = shown(activity).getView().findViewById(R.id.layout);
        ViewGroup slides = (ViewGroup) root.getChildAt(0);
        ViewPager pager = (ViewPager) slides.getChildAt(0);
        LinearLayout dots = (LinearLayout) slides.getChildAt(1);
        assertEquals(4, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());

        // Moving five slides ahead lands on slide (current + 5) mod 4; from slide 0 that is slide
        // 1. Its dot is then selected and dot 0 is cleared.
        pager.setCurrentItem(pager.getCurrentItem() + 5, false);
        assertEquals(1, pager.getCurrentItem() % 4);
        assertFalse(dots.getChildAt(0).isSelected());
        assertTrue(dots.getChildAt(1).isSelected());
    }

    @Test
    public void settingsPageOpensTheAppsSystemSettings() {
        click(activity, R.id.btn_APA216);
        // The first child of the layout is the button. Its intent must point at this app's own
        // package URI.
        View button = ((ViewGroup) shown(activity).getView().findViewById(R.id.layout)).getChildAt(0);
        button.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:tw.gov.alvavo.tfd.protector", intent.getDataString());
    }

    @Test
    public void dataPageLoadsItsPage() {
        // The data page is opened through CommonData.goPage rather than a button; settle lets its
        // load run.
        CommonData.goPage(activity, "APA215", 0);
        settle();
        assertEquals(CommonData.APA215_URL, shadowOf(page()).getLastLoadedUrl());
    }
}
