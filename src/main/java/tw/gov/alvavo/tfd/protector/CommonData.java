/*
 * Holds app-wide static state and helpers: server endpoints, timeouts, flags, the last location,
 * SOS fields and the CONFIG JSON of settings. CONFIG is persisted as one string under "DATA" in
 * the "app_config.json" preferences. restoreCONFIG must run before the config getters and setters,
 * which dereference CONFIG, and preferencesHelper and keyStoreHelper must be assigned before the
 * encrypted AP02_AED_* keys are read or written. The remaining helpers cover a gzip-plus-Base64
 * string codec, network and permission checks, dialogs, phone calls and page switching through
 * MainActivity.
 */
package tw.gov.alvavo.tfd.protector;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonData {
    /**
     * Gates debug logging and selects SERVER_URL. The choice is made once during static
     * initialization, so changing this flag later leaves the URLs unchanged.
     */
    public static Boolean bTestEnvironment = false;
    public static String STR_CONNECT_ERROR;
    public static Bitmap bitmap = null;

    public static final long HANDLERTIME=1000;
    public static final int iGetGPSCnt = 5;
    public static Location mLastLocation;

    public static final int TAKE_PHOTO_IMAGE_CODE_NEW=7832;

    /** Start-FCM **/
    //FCM sender id
    public static String SENDER_ID = "YOUR_FCM_SENDER_ID";
    public static String EXTRA_MESSAGE = "message";

    public static String DISPLAY_MESSAGE_ACTION =
            "tw.gov.alvavo.tfd.protector.DISPLAY_MESSAGE";
    /** End-FCM **/

    public static SharedPreferencesHelper preferencesHelper;
    public static KeyStoreHelper keyStoreHelper;

    /**
     * Each endpoint below concatenates SERVER_URL at class initialization; reassigning SERVER_URL
     * afterwards does not update them.
     */
    public static String SERVER_URL = bTestEnvironment ? "https://protector-test.example/AP/" : "https://protector-service.example/AP/";
    public static String WEBSERVICE_HTTP = SERVER_URL + "WS/OHCAService.asmx";
    public static String APA211_URL = SERVER_URL + "AP/PG/AP/APP/APP160/APP160.aspx";
    public static String APA215_URL = SERVER_URL + "AP/PG/AP/APP/APP170/APP170.aspx";
    public static String APA220_URL = SERVER_URL + "AP/PG/AP/APP/APP140/APP140.aspx?mode=getAED";
    public static String APA230_URL = SERVER_URL + "AP/PG/AP/APP/APP180/APP180.aspx";
    public static String APA240_URL = SERVER_URL + "AP/PG/AP/APP/APP140/APP140.aspx";
    public static String APA260_URL = SERVER_URL + "AP/PG/AP/APP/APP1B0/APP1B0.aspx";
    public static String APA270_URL = SERVER_URL + "AP/PG/AP/APP/APP1C0/APP1C0.aspx";

    public static String sPTYPE = "01";
    public static int iCompress = 80;
    public static int iPicwidth = 640;
    public static int iPicheight = 360;

    public static int WS_TIME_DEFAULT = 10000;
    public static int WS_TIME_GET_WORK = 30000;
    public static int WS_TIME_LONG = 90000;

    public static final long UPDATE_INTERVAL_IN_MILLISECONDS =  1000 * 10;

    /**
     * Null until restoreCONFIG runs.
     */
    public static JSONObject CONFIG=null;  //全系統設定檔
    public static String workStage="";  //key APP頁面status
    public static String workLastStage="";

    public static int NETWORK_ERROR=R.string.network_error;
    public static int TIMEOUT_ERROR=R.string.timeout_try_again;
    public static int SERVER_ERROR=R.string.server_error;
    public static String PHONE_NUMBER_119="119";

    public static int GCMDistance = 1000;
    public static String IdentityList="";

    public static Boolean bSkipRegister=false;

    /**
     * 310 * 1000 = 310000 ms.
     */
    public static final int iAPP31NTime = 310*1000;
    public static final int iAPP31NCnt=20;
    public static CountDownTimer EventCountDownTimer;

    public static String sSOS_ID="";
    public static String sSOS_LAT="";
    public static String sSOS_LON="";

    /**
     * Gzips a whole file in memory, reading it in 2048-byte chunks. The gzip stream is closed
     * before toByteArray so that its trailer is included in the returned bytes.
     */
    public static byte[] zipFiles(String fileIn) throws Exception {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream zos = new GZIPOutputStream(baos);
        byte bytes[] = new byte[2048];
        int bytesRead;
        FileInputStream fsIn = new FileInputStream(fileIn);
        BufferedInputStream bis = new BufferedInputStream(fsIn);

        while ((bytesRead = bis.read(bytes)) != -1) {
            zos.write(bytes, 0, bytesRead);
        }

        fsIn.close();
        bis.close();
        zos.flush();
        baos.flush();
        zos.close();
        baos.close();

        return baos.toByteArray();

    }

    /**
     * Writes all of CONFIG as a single string, and commit writes synchronously. Any exception is
     * printed and swallowed, including a NullPointerException when CONFIG is still null.
     */
    public static void storeCONFIG(Context context){

        try{
            SharedPreferences sharedpreferences = context.getSharedPreferences("app_config.json", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("DATA", CONFIG.toString());  //把JSONObject轉String放入
            editor.commit();
            if (bTestEnvironment) {
                Log.i("CONFIG-W", CONFIG.toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Loads the stored JSON if "DATA" exists. A parse failure leaves CONFIG as it was. Otherwise
     * it starts a new object with BADGECOUNT 0, which is not saved until storeCONFIG runs.
     */
    public static void restoreCONFIG(Context context){
        SharedPreferences sharedpreferences = context.getSharedPreferences("app_config.json", Context.MODE_PRIVATE);
        if(sharedpreferences.contains("DATA")){
            try {
                CONFIG=new JSONObject(sharedpreferences.getString("DATA", "{}"));  //把String轉JSONObject取出,
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else{
            try{
                CONFIG=new JSONObject();
                CONFIG.put("BADGECOUNT", 0);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        if (bTestEnvironment) {
            Log.i("CONFIG-R", CONFIG.toString());
        }
    }

    /**
     * Clears the launcher badge, records the zero in CONFIG and persists it.
     */
    public static void resetBadgeCount(Context context){
        int badgecnt = 0;
        try{
            ShortcutBadger.applyCount(context, badgecnt);
            CONFIG.put("BADGECOUNT", badgecnt);
            storeCONFIG(context);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static String getIP(Context context){
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        return ip;
    }

    public static String getDeviceUniqueID(Context context){
        String device_unique_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Returns the ANDROID_ID setting in upper case.
        return device_unique_id.toUpperCase();
    }

    /**
     * Encodes to UTF-8 bytes, gzips them, then applies Base64 DEFAULT, which wraps lines.
     * DecodeBase64 reverses each step.
     */
    public static String EncodeBase64(String value) throws Exception, IOException
    {
        return Base64.encodeToString(Compress(value.getBytes("UTF-8")), Base64.DEFAULT);
    }

    public static byte[] Compress(byte[] data) throws IOException, Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        // Closing finishes the gzip trailer, so it must come before toByteArray.
        gzip.close();
        return out.toByteArray();
    }

    public static String DecodeBase64(String value) throws Exception, IOException
    {
        byte[] data = DeCompress(Base64.decode(value, Base64.DEFAULT));
        String result = new String(data, "UTF-8");
        return result;
    }

    public static byte[] DeCompress(byte[] data) throws IOException, Exception
    {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        GZIPInputStream gzip = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Inflates in 128-byte chunks until read returns -1.
        byte[] buffer = new byte[128];
        while (true)
        {
            int count=gzip.read(buffer);
            if (count==-1) break;
            out.write(buffer, 0, count);
        }
        gzip.close();
        out.close();
        return out.toByteArray();
    }

    /**
     * Returns null when the key is missing or CONFIG is null, because the exception is caught.
     */
    public static String getConfigText(String sCfgNm){
        String sRtn=null;
        try{
            sRtn=CONFIG.getString(sCfgNm);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return sRtn;
    }

    public static void setConfigTextAES(Context context, String sCfgNm, String sVal){
        try{

            String encryStr=null;
            byte[] encryBytes;
            // These ten key names must match the list in getConfigTextDES, or a stored value would
            // not be decrypted on read. All other keys are stored as plain text.
            if(sCfgNm.equals("AP02_AED_LAT") || sCfgNm.equals("AP02_AED_LON") || sCfgNm.equals("AP02_AED_PWD") ||
                    sCfgNm.equals("AP02_AED_PHONE") || sCfgNm.equals("AP02_AED_NAME") || sCfgNm.equals("AP02_AED_IDNO") ||
                    sCfgNm.equals("AP02_AED_CITY") || sCfgNm.equals("AP02_AED_AREA") || sCfgNm.equals("AP02_AED_ADDR") ||
                    sCfgNm.equals("AP02_AED_BIRTH")) {
                // Splits the keystore-decrypted preference input on '^' and passes field 1, then
                // field 0, as UTF-8 bytes to AESUtil.encryptAES.
                encryBytes = AESUtil.encryptAES(keyStoreHelper.decrypt(CommonData.preferencesHelper.getInput()).split("\\^")[1].getBytes("UTF-8"),
                        keyStoreHelper.decrypt(CommonData.preferencesHelper.getInput()).split("\\^")[0].getBytes("UTF-8"),
                        sVal.getBytes("UTF-8"));
                // The ciphertext is stored as Base64 text because JSON holds strings.
                encryStr = Base64.encodeToString(encryBytes, Base64.DEFAULT);
            }else{
                encryStr = sVal;
            }

            CONFIG.put(sCfgNm, encryStr);  //把JSONObject轉String放入
            storeCONFIG(context);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static String getConfigTextDES(String sCfgNm){
        String sRtn=null;
        try{
            sRtn=CONFIG.getString(sCfgNm);
            // sRtn holds the stored text before decryption. If decryption throws, that Base64 text
            // is returned unchanged; a missing key returns null.
            if(sCfgNm.equals("AP02_AED_LAT") || sCfgNm.equals("AP02_AED_LON") || sCfgNm.equals("AP02_AED_PWD") ||
                    sCfgNm.equals("AP02_AED_PHONE") || sCfgNm.equals("AP02_AED_NAME") || sCfgNm.equals("AP02_AED_IDNO") ||
                    sCfgNm.equals("AP02_AED_CITY") || sCfgNm.equals("AP02_AED_AREA") || sCfgNm.equals("AP02_AED_ADDR") ||
                    sCfgNm.equals("AP02_AED_BIRTH")) {
                byte[] descryptBytes = AESUtil.decryptAES(keyStoreHelper.decrypt(CommonData.preferencesHelper.getInput()).split("\\^")[1].getBytes("UTF-8"),
                        keyStoreHelper.decrypt(CommonData.preferencesHelper.getInput()).split("\\^")[0].getBytes("UTF-8"), Base64.decode(sRtn.getBytes("UTF-8"), Base64.DEFAULT));
                // Android's default charset is UTF-8, which matches the UTF-8 used on the write
                // side.
                String encryptString = new String(descryptBytes);
                sRtn = encryptString;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return sRtn;
    }

    public static String getJsonText(JSONObject oJson, String sTagNm){
        String sRtn=null;
        try{
            sRtn=oJson.getString(sTagNm);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return sRtn;
    }

    /**
     * An nMsgID of zero or below means no message to show.
     */
    public static void goPage(Context context, String sGoPGID, int nMsgID){
        String sMsg="";
        if(nMsgID>0) {
            sMsg=context.getResources().getString(nMsgID);
        }
        goPage(context, sGoPGID, sMsg);
    }

    public static void goPage(Context context, String sGoPGID, String sMsg){
        // A dialog appears only for a non-empty message. "Main" maps to stage "110", and the
        // context must be a MainActivity or the cast throws.
        if(sMsg.equals("")==false){
            AlertDialog.Builder dlg=new AlertDialog.Builder(context);
            dlg.setMessage(sMsg);
            dlg.show();
        }
        workStage= sGoPGID.equals("Main")?"110":sGoPGID;
        MainActivity mainActivity=(MainActivity) context;
        mainActivity.makeMenu();
    }

    public static boolean isWifiConnected(Context context){
        boolean bRtn=false;
        if(!getIP(context).equals("0.0.0.0")){
            bRtn=true;
        }
        return bRtn;
    }

    /**
     * Checks the active network first, then falls back to a non-zero Wi-Fi IP. It shows a toast
     * only when both checks fail.
     */
    public static boolean isConnected(Context context){
        boolean bRtn=false;
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
// if no network is available networkInfo will be null
// otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnected()) {
            bRtn=true;
        }
        if(!bRtn) {
            if (!getIP(context).equals("0.0.0.0")) {
                bRtn = true;
            }
        }

        if(!bRtn)
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();

        return bRtn;
    }

    /**
     * Shows a notice toast whenever registration is being skipped.
     */
    public static boolean isSkipRegister(Context context){
        boolean bRtn=bSkipRegister;
        if(bRtn)
            Toast.makeText(context, R.string.str_register_msg, Toast.LENGTH_SHORT).show();

        return bRtn;
    }

    /**
     * A numeric text is treated as a string resource id and looked up; any other text, for example
     * "Timeout", is returned unchanged.
     */
    public static String getWSMsg(Context context, String sMsgText){
        return isNumeric(sMsgText)?context.getString(Integer.parseInt(sMsgText)):sMsgText;
    }

    /**
     * Any text Integer.parseInt accepts counts as numeric, so "-5" passes. Null, "1.5" and values
     * outside the int range fail.
     */
    public static boolean isNumeric(String str)
    {
        boolean bRtn=true;
        try
        {
            int d = Integer.parseInt(str);
        }
        catch(NumberFormatException nfe)
        {
            bRtn=false;
        }
        return bRtn;
    }

    /**
     * Presets only the icon and title; callers add the message and buttons.
     */
    public static AlertDialog.Builder getDlgConfirm(Context context){
        AlertDialog.Builder dlg=new AlertDialog.Builder(context);

        dlg.setIcon(R.mipmap.ic_launcher);
        dlg.setTitle(R.string.app_name);
        return dlg;
    }

    public static void RefreshBottomNavigationMenu(Context context, int MenuLevel){
        MainActivity mainActivity=(MainActivity) context;
        mainActivity.BottomNavigationMenuCtrl(MenuLevel);
    }

    /**
     * Only fine location permission is checked.
     */
    public static boolean checkLocationPermissions(Context context){
        int permissionState = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    public static void phoneIntentCall(Context context, String sTel){
        // '#' becomes ',' because a raw '#' in a URI would begin the fragment and cut off the
        // number.
        String sPhoneNumber="tel:" + sTel.replace('#', ',');
        Intent phoneIntent = new Intent(Intent.ACTION_CALL);
        phoneIntent.setData(Uri.parse(sPhoneNumber));
        try{
            // Without CALL_PHONE permission nothing happens and no error is shown. A missing
            // dialer activity is caught and logged only in the test environment.
            if (ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.CALL_PHONE ) == PackageManager.PERMISSION_GRANTED) {
                context.startActivity(phoneIntent);
            }
        }
        catch (ActivityNotFoundException ex){
            if (CommonData.bTestEnvironment) {
                Log.i("CommonException", "ATM call phone fail:" + ex.getMessage());
            }
        }

    }
}
