/*
 * Receives cloud messages and turns the notification body into a local notification that opens
 * MainActivity. The body is split on "!@#": a four-part body gets CommonData.GCMDistance appended
 * as a fifth part. A five-part body is posted only after the fused location client places the
 * device within part 4's distance in metres of parts 1 and 2; any other body is posted at once.
 * onMessageReceived stores the message, parts and body in fields that the location callbacks,
 * displayLocation, intentMsg and sendNotification read later. handleIntent rewraps raw intent
 * extras as a data message.
 */
package tw.gov.alvavo.tfd.protector;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/* ==================================================================== */
/* ==================================================================== */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /* --------------------------------------------------------------------- */
    private static final String TAG = "MyFirebaseMsgService";
    /* --------------------------------------------------------------------- */
    private NotificationManager mNM;
    private int NOTIFICATION = 783200;
    /* --------------------------------------------------------------------- */
    protected PowerManager.WakeLock mWakeLock;
    /* --------------------------------------------------------------------- */
    private LocationManager locationManager;
    private Vibrator mVibrator;
    /* --------------------------------------------------------------------- */
    private static final int ACCESS_FINE_LOCATION = 4;
    /* --------------------------------------------------------------------- */
    private FusedLocationProviderClient mFusedLocationClient;
    /* --------------------------------------------------------------------- */
    private String	sLocationYX		="0,0";
    /* --------------------------------------------------------------------- */
    private String[] aMsg; //0:訊息,1:緯度,2:經度,3:ID,4:顯示距離
    /* --------------------------------------------------------------------- */
    private Notification mNotification;
    /* --------------------------------------------------------------------- */
    private String tmpMsg		= "";
    /* --------------------------------------------------------------------- */
    private RemoteMessage R_remoteMessage;
    /* --------------------------------------------------------------------- */
    private String SOS_LAT = "";
    /**
     * These stay empty, like SOS_LAT, unless displayLocation's distance check passes.
     * sendNotification treats an empty SOS_ID as a plain message.
     */
    private String SOS_LON = "";
    private String SOS_ID = "";
    /* --------------------------------------------------------------------- */
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if(CommonData.bTestEnvironment)
            Log.d(TAG, "onMessageReceived:" + remoteMessage + ", from:" + remoteMessage.getFrom() + ", data=" + remoteMessage.getData());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            if(CommonData.bTestEnvironment)
                Log.d(TAG, "Message data notifytitle: " + remoteMessage.getData().get("notifytitle"));

            if(CommonData.bTestEnvironment)
                Log.d(TAG, "Message data notifybody: " + remoteMessage.getData().get("notifybody"));

            if(CommonData.bTestEnvironment)
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            if(CommonData.bTestEnvironment)
                Log.d(TAG, "Message Notification title: " + remoteMessage.getData().get("title"));

            if(CommonData.bTestEnvironment)
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // A new partial wake lock is created for each message and held only around the posting in
        // sendNotification.
        PowerManager mPowerManager = (PowerManager)getSystemService(POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getResources().getString(R.string.app_name));
        //取得震動器服務物件
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Also if you intend on generating your own notifications as a result of a received FCM
        // message, here is where that should be initiated. See sendNotification method below.
        R_remoteMessage = remoteMessage;
        // Cleared for each message so that a plain message never carries the SOS extras of an
        // earlier one.
        SOS_LAT = "";
        SOS_LON = "";
        SOS_ID = "";

        // Requires a notification payload, since getNotification() returns null without one.
        tmpMsg=R_remoteMessage.getNotification().getBody();
        aMsg = tmpMsg.split("!@#");
        // Example: "3!@#23.1122333!@#120.001122!@#15" has four parts, so GCMDistance is appended.
        // The second split yields five parts, with aMsg[4] holding that default.
        if(aMsg.length==4)
        {	//SOS訊息有經緯度可判斷:3!@#23.1122333!@#120.001122!@#15,補上預設顯示距離
            tmpMsg =tmpMsg + "!@#" + CommonData.GCMDistance;
            aMsg = tmpMsg.split("!@#");
        }

        // Five parts, whether sent or completed above, wait for a location. Without fine location
        // permission no notification is posted for them.
        if(aMsg.length==5)
        {	//SOS訊息有經緯度可判斷:3!@#23.1122333!@#120.001122!@#15!@#顯示距離
            getPermission_LOCATION();

            if(Build.VERSION.SDK_INT >= 26 && CommonData.bTestEnvironment)
                Log.d(TAG, "onMessageReceived 需判斷距離訊息 ");
        }
        else {
            if(CommonData.bTestEnvironment)
                Log.d(TAG, "onMessageReceived 一般推播訊息 ");

            // Any other part count, including a body without a separator (one part), is posted
            // immediately with the full body text.
            intentMsg(true);
        }

    }
    /* ----------------------------------------------------------------- */
    @Override
    public final void handleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if(extras==null)
                super.handleIntent(intent);
            else {
                RemoteMessage.Builder builder = new RemoteMessage.Builder("MyFirebaseMessagingService");

                for (String key : extras.keySet()) {
                    // A null extra value throws NullPointerException here, which sends the intent
                    // to super.handleIntent.
                    builder.addData(key, extras.get(key).toString());
                }

                this.onMessageReceived(builder.build());
            }
        } catch (Exception e) {
            super.handleIntent(intent);
        }
    }
    /* ----------------------------------------------------------------- */
    private void intentMsg(Boolean bSend){
        // tmpMsg is the full body for plain messages, or only the text part after displayLocation
        // shortened it.
        sendNotification(R_remoteMessage.getNotification().getTitle(),tmpMsg,bSend);
    }


    private void sendNotification(String notifytitle,String notifybody,Boolean bSend) {

        if(bSend)
            mWakeLock.acquire();

        // A fresh tap intent for each notification, carrying whatever the SOS fields hold now.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The marker is "Y" only after a passed distance check has filled SOS_ID.
        if(SOS_ID.equals("")) {
            intent.putExtra("fcm_notification", "N");
        }else{
            intent.putExtra("fcm_notification", "Y");
        }
        intent.putExtra("SOS_LAT", SOS_LAT);
        intent.putExtra("SOS_LON", SOS_LON);
        intent.putExtra("SOS_ID", SOS_ID);

        // No google.sent_time extra is put on this intent, so getLong returns its default 0 and
        // the request code is 0.
        int reqid = (int)intent.getExtras().getLong("google.sent_time");

        try {
            String id = getString(R.string.app_name);
            CharSequence title = getString(R.string.app_name);
            if ( Build.VERSION.SDK_INT >= 26 ) {

                // Both services use the app name as channel ID. Whichever creates the channel
                // first fixes its importance: default here, high in GCMIntentService.
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = mNM.getNotificationChannel(id);
                if (mChannel == null) {
                    mChannel = new NotificationChannel(id, title, importance);
                    mChannel.enableVibration(true);

                    long[] vibrate = {100,200,300,400,500,400,300,200,400};
                    mChannel.setVibrationPattern(vibrate);
                    mNM.createNotificationChannel(mChannel);
                }

                if(!bSend)
                    mNM.deleteNotificationChannel(id);

                setBigContentView(notifybody,intent,reqid);

            }
            else {
                setBigContentView(notifybody,intent,reqid);
                // Below API 26 there are no channels, so sound, LED and vibration are set on the
                // notification or triggered directly.
                mNotification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notify);

                mNotification.ledARGB = Color.MAGENTA;
                mNotification.ledOnMS = 300; // Set led blink
                mNotification.ledOffMS = 1000; // Set led blink
                mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
                mVibrator.vibrate(400);
            }
            // Fixed ID 1, the same as startForeground, so each new message replaces the previous
            // notification.
            mNM.notify(1,mNotification);
        } catch (Exception e) {
            if(CommonData.bTestEnvironment)
                Log.d(TAG, "sendNotification EX: " + e.getMessage());
        }

        if(bSend)
            mWakeLock.release();
    }


    private void setBigContentView(String notifybody,Intent mNotificationIntent,int reqid) throws Exception{
        if(CommonData.bTestEnvironment)
            Log.d(TAG, "setBigContentView Start ");

        // FLAG_CANCEL_CURRENT cancels an existing PendingIntent with the same intent and request
        // code, so a tap delivers the current extras.
        PendingIntent resultPendingIntent =  PendingIntent.getActivity(this,reqid,mNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.BigTextStyle inboxStyle = new Notification.BigTextStyle();

        inboxStyle.setBigContentTitle(getText(R.string.app_name));

        // The %s format yields the body text unchanged; a null body becomes "null".
        String msg = String.format("%s", notifybody);
        inboxStyle.bigText(msg);

        String id = getString(R.string.app_name);
        if ( Build.VERSION.SDK_INT >= 26 ) {
            mNotification = new Notification.Builder(this, id)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel( true )
                    .setContentIntent(resultPendingIntent)
                    .setTicker(getText(R.string.app_name))
                    .setStyle(inboxStyle)
                    .build();

            if(CommonData.bTestEnvironment)
                Log.d(TAG, "setBigContentView  Notification.Builder OK ");

            // Entering and then leaving the foreground state with stopForeground(false) keeps the
            // notification shown; notify(1) reposts it right after.
            startForeground(1, mNotification);
            stopForeground(false);
        }
        else {
            mNotification = new Notification.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel( true )
                    .setContentIntent(resultPendingIntent)
                    .setContentTitle(getText(R.string.app_name))
                    .setStyle(inboxStyle)
                    .build();
        }
    }

    /**-----------------------------------------------------------------**/
    public void getPermission_LOCATION() {
        // Stored in a field so that stopLocationUpdate removes the callback from the same client.
        mFusedLocationClient =  LocationServices.getFusedLocationProviderClient(this);
        if (hasLocationPermission()) {
            startLocationUpdate();
        }
    }
    private void startLocationUpdate() {
        try {
            // A cached last location is used when one exists; only when it is null are live
            // updates requested through mLocationCallback.
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null){
                                displayLocation(location);
                            }else{
                                mFusedLocationClient.requestLocationUpdates(
                                        mLocationRequest, mLocationCallback, null);
                            }
                        }
                    });
        } catch (SecurityException ex) {
            // Printed only, so this message gets no notification.
            ex.printStackTrace();
        }
    }

    private boolean hasLocationPermission() {
        // Only fine location counts; coarse permission alone returns false.
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
    /**-----------------------------------------------------------------**/
    private void stopLocationUpdate() {
        // Called after each processed location, so live updates stop after one result.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    /* ----------------------------------------------------------------- */
    private LocationRequest mLocationRequest = LocationRequest.create()
            .setInterval(1000)
            .setFastestInterval(500)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Requests run every 1000 ms, at most every 500 ms, with high accuracy. The first batch with a
     * non-null entry is passed on, and displayLocation then removes this callback.
     */
    private LocationCallback mLocationCallback = new LocationCallback(){
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            for (Location location : locationResult.getLocations()) {
                if (location != null) {
                    // Passes the batch's last location, not the element found; displayLocation
                    // checks for null itself.
                    displayLocation(locationResult.getLastLocation());
                    break;
                }
            }
        }
    };
    /* ----------------------------------------------------------------- */
    private void displayLocation(Location location)
    {
        if (location != null) {
            sLocationYX=location.getLatitude()+","+location.getLongitude();

            String lat = "";
            String lon = "";
            // -1 means no distance was computed. GetDistance never returns a negative value, so
            // this cannot match a real distance.
            double dDistance = -1;
            if (!sLocationYX.equals("0,0"))
            {
                try
                {
                    // Starts from the default, but part 4 of a five-part body overrides it,
                    // whether that part was sent or appended in onMessageReceived.
                    int nShowDistance=CommonData.GCMDistance;
                    if(aMsg.length==5)
                    {//3!@#23.1122333!@#120.001122!@#5!@#-789111
                        lat = aMsg[1];
                        lon = aMsg[2];
                        if(!lat.equals("") && !lon.equals(""))
                            dDistance = GetDistance(location.getLatitude(),location.getLongitude(),Double.parseDouble(lat),Double.parseDouble(lon));
                        // Shortens the body to the text part, so the notification shows only that.
                        tmpMsg = aMsg[0];
                        // A non-integer fifth part throws NumberFormatException. The catch below
                        // absorbs it and nothing is posted, while stopLocationUpdate still runs
                        // because it sits outside the try.
                        nShowDistance = Integer.parseInt(aMsg[4]);
                    }

                    if(CommonData.bTestEnvironment)
                        Log.d(TAG, "ShowDistance = "+nShowDistance+",Real Distance = "+dDistance);

                    // Example: with aMsg[4] "15", a device 12.5 m away is notified and one
                    // 111.3195 m away is not. The -1 test excludes messages with empty
                    // coordinates.
                    if(dDistance<=nShowDistance && dDistance!=(-1))
                    {
                        if(CommonData.bTestEnvironment)
                            Log.d(TAG, "displayLocation 範圍內推播訊息 ");

                        SOS_LAT = lat;
                        SOS_LON = lon;
                        // Filling SOS_ID makes sendNotification mark the tap intent with "Y".
                        SOS_ID = aMsg[3];

                        intentMsg(true);
                    }
                    else{
                        if(CommonData.bTestEnvironment)
                            Log.d(TAG, "displayLocation 範圍外推播訊息 ");
                    }
                }catch (Exception e) {e.printStackTrace();}
            }
            stopLocationUpdate();
        }
    }
    /* ----------------------------------------------------------------- */
    private static double rad(double d) { return d * Math.PI / 180.0; }
    /* ----------------------------------------------------------------- */
    public static double GetDistance(
            double lat1,
            double lng1,
            double lat2,
            double lng2)
    {
        // Equatorial radius in metres, so the result is in metres.
        double EARTH_RADIUS = 6378137.0;
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        // Haversine formula: a and b are the latitude and longitude differences in radians.
        // Example: 0.001° of latitude gives a ≈ 1.745329e-5, which is ≈ 111.3195 m after scaling.
        double s = 2 *
                Math.asin(
                        Math.sqrt(
                                Math.pow(Math.sin(a/2),2) +
                                        Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));
        s = s * EARTH_RADIUS;
        // Rounds to four decimal places; the value is never negative.
        s = Math.round(s * 10000) / 10000.0;
        return s;
    }
}
/* ==================================================================== */
