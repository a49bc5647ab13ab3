/*
 * Checks the web-service layer, calling WeServiceTask directly and through the login button. A
 * command goes out encrypted with the stored form key and its answer comes back decrypted, while a
 * wrong key gives NG. A refused connection, a silent socket and a wrong path each show their own
 * dialog. prepare reaches the login page with valid credentials typed, so each login click sends
 * one request.
 */
package tw.gov.alvavo.tfd.protector;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

/** The web-service layer (job 21): encryption with the form key, and each failure shown by the screen. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest extends Host {
    private MainActivity activity;

    @Before
    public void prepare() throws Exception {
        addMember("0912345678", "secret1", "王小明");
        activity = start();
        click(activity, R.id.btn_Agree);
        type(activity, R.id.APA211_Phone, "0912345678");
        type(activity, R.id.APA211_PassWord, "secret1");
    }

    /**
     * The handler keeps only a message with what == 101, so this returns null if no such message
     * arrived. The one-slot array lets the anonymous handler write the answer.
     */
    private JSONObject call(JSONObject request) {
        final JSONObject[] answer = new JSONObject[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 101) answer[0] = (JSONObject) msg.obj;
            }
        };
        new WeServiceTask().execute(activity, handler, request);
        settle();
        return answer[0];
    }

    @Test
    public void commandsGoEncryptedWithTheFormKeyAndAnswersComeBackDecrypted() throws Exception {
        JSONObject answer = call(new JSONObject().put("CMD", "APP318").put("TEL", "0912345678").put("SOURCE", "D"));
        assertEquals("OK", answer.getString("MSG"));
        assertEquals("APP318", answer.getString("CMD"));
        // The server recorded the decrypted SOS report.
        assertEquals("D", server.sosReports.get(0).getString("SOURCE"));

        // Replaces the stored form key with a different "key^iv" pair. The server cannot decrypt
        // the request, answers NG, and records no new report.
        CommonData.preferencesHelper.setInput(CommonData.keyStoreHelper.encrypt("0123456789abcdef^fedcba9876543210"));
        answer = call(new JSONObject().put("CMD", "APP318").put("TEL", "0912345678").put("SOURCE", "E"));
        assertEquals("NG", answer.getString("MSG"));
        assertEquals(1, server.sosReports.size());
    }

    @Test
    public void networkTimeoutAndServerErrorsAreShownByTheScreen() throws Exception {
        // Binding and then closing a socket yields a port nobody listens on, so the connection is
        // refused and network_error is shown.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        CommonData.WEBSERVICE_HTTP = "http://127.0.0.1:" + closed.getLocalPort() + "/WS/OHCAService.asmx";
        click(activity, R.id.APA212_LoginBtn);
        assertEquals(activity.getString(R.string.network_error), dialogMessage());

        // This socket accepts nothing and never replies. Lowering WS_TIME_LONG to 300 keeps the
        // wait short before timeout_try_again is shown.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CommonData.WEBSERVICE_HTTP = "http://127.0.0.1:" + silent.getLocalPort() + "/WS/OHCAService.asmx";
            CommonData.WS_TIME_LONG = 300;
            click(activity, R.id.APA212_LoginBtn);
            assertEquals(activity.getString(R.string.timeout_try_again), dialogMessage());
        }

        // HttpServer answers 404 for a path with no context, and the screen shows server_error.
        CommonData.WEBSERVICE_HTTP = server.url().replace("OHCAService", "Missing");
        click(activity, R.id.APA212_LoginBtn);
        assertEquals(activity.getString(R.string.server_error), dialogMessage());
    }
}
