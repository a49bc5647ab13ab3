// Stand-in for the OHCAService SOAP web service (WS/OHCAService.asmx, a server that can't be had here): a SOAP 1.1
// server on 127.0.0.1, on a free port, answering getJsonData(JsonData) as WebService2 calls it. APP31Y hands out the
// identity list and the form key ("key^iv", made at random when the server starts); every other command arrives as
// {CMD, RQBODY, Encode:"Y"}, AES-encrypted with that key, and is answered as {"RSBODY": the encrypted answer}.
// Members are kept in memory by phone.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

public class OhcaServer {
    /** The identities a member can choose from, as the app splits them: "n|code|name" joined by ^. */
    public static final String IDENTITY_LIST = "1|01|一般民眾^2|02|醫事人員^3|03|消防人員^4|04|義勇消防人員";
    private static final String[] MEMBER_FIELDS = {"PDAID", "MEMBER", "PHONE", "NAME", "SKILL", "GRADE", "INTM", "ENROLL",
            "TOKEN", "PTYPE", "LAT", "LON", "LODT", "IDNO", "ADDR", "BIRTH", "CITY", "AREA", "GENDER"};

    public final String formKey;
    /** Members by phone, with their AP02_AED_* fields. */
    public final Map<String, JSONObject> members = new ConcurrentHashMap<>();
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** The verification code APP315 last sent to each phone. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Every request as the server read it (decrypted), and the SOS reports of APP318. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    public final List<JSONObject> sosReports = new CopyOnWriteArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public OhcaServer() throws IOException {
        formKey = randomText(16) + "^" + randomText(16);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/WS/OHCAService.asmx", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/WS/OHCAService.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String xml;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element method = (Element) doc.getElementsByTagNameNS("*", "getJsonData").item(0);
            String jsonData = method.getElementsByTagNameNS("*", "JsonData").item(0).getTextContent();
            xml = "<getJsonDataResponse xmlns=\"" + method.getNamespaceURI() + "\"><getJsonDataResult>"
                    + escape(answer(new JSONObject(jsonData))) + "</getJsonDataResult></getJsonDataResponse>";
        } catch (Exception e) {
            status = 500;
            xml = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></soap:Fault>";
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + xml + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    String answer(JSONObject request) throws Exception {
        if (request.optString("CMD").equals("APP31Y")) {
            received.add(request);
            return ok().put("MSGTEXT", IDENTITY_LIST).put("MSGTEXT1", formKey).toString();
        }
        JSONObject body;
        try {
            body = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(request.getString("RQBODY"))), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return ng("無法解密的請求").toString();
        }
        received.add(body);
        String answer = command(body).toString();
        return new JSONObject().put("RSBODY", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, answer.getBytes(StandardCharsets.UTF_8)))).toString();
    }

    private JSONObject command(JSONObject rq) throws JSONException {
        switch (rq.optString("CMD")) {
            case "APP315": {
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(rq.optString("PHONE"), code);
                return ok().put("MSGNO", code);
            }
            case "APP316": {
                String phone = rq.optString("AED_PHONE");
                if (phone.isEmpty()) return ng("請輸入手機號碼");
                JSONObject member = members.get(phone);
                if (member == null) {
                    member = new JSONObject();
                    for (String field : MEMBER_FIELDS) member.put("AP02_AED_" + field, "");
                    members.put(phone, member);
                }
                for (String field : MEMBER_FIELDS) {
                    String value = rq.optString("AED_" + field);
                    if (!value.isEmpty()) member.put("AP02_AED_" + field, value);
                }
                if (!rq.optString("AED_PWD").isEmpty()) passwords.put(phone, rq.optString("AED_PWD"));
                return memberData(member);
            }
            case "APP314": {
                String phone = rq.optString("PHONE");
                if (!members.containsKey(phone) || !rq.optString("PWD").equals(passwords.get(phone))) return ng("手機號碼或密碼錯誤");
                return memberData(members.get(phone));
            }
            case "APP317": {
                JSONObject member = members.get(rq.optString("AED_PHONE"));
                if (member != null) member.put("AP02_AED_ENROLL", rq.optString("AED_ENROLL"));
                return ok();
            }
            case "APP318":
                sosReports.add(new JSONObject().put("PHONE", rq.optString("TEL")).put("LAT", rq.optString("LAT"))
                        .put("LON", rq.optString("LON")).put("SOURCE", rq.optString("SOURCE")));
                return ok();
            default:
                return ng("不支援的指令：" + rq.optString("CMD"));
        }
    }

    private static JSONObject memberData(JSONObject member) throws JSONException {
        JSONObject data = new JSONObject(member.toString()).put("AP02_AED_PWD", "");
        return ok().put("DATA", new JSONArray().put(data));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("MSG", "OK").put("MSGTEXT", "");
    }

    private static JSONObject ng(String text) throws JSONException {
        return new JSONObject().put("MSG", "NG").put("MSGTEXT", text);
    }

    private byte[] aes(int mode, byte[] data) throws Exception {
        String[] halves = formKey.split("\\^");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(halves[0].getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(halves[1].getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(data);
    }

    private String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(chars.charAt(random.nextInt(chars.length())));
        return s.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
