/*
 * Turns an incoming push intent into a local notification that opens MainActivity. The message's
 * JSON MSGTEXT is split on "!@#". A four-part message is posted only after the device's location
 * is found within CommonData.GCMDistance metres of the coordinates in parts 1 and 2. Any other
 * message is posted at once. onHandleIntent fills the shared fields (parsed JSON, split parts,
 * original intent, tap intent, wake lock, system services) that the location callbacks,
 * displayLocation, intentMsg and showNotification read later, so it must run first. Every
 * intentMsg call also rebroadcasts the original extras under CommonData.DISPLAY_MESSAGE_ACTION.
 */
package tw.gov.alvavo.tfd.protector;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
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

import org.json.JSONException;
import org.json.JSONObject;

/* ==================================================================== */
public class GCMIntentService extends IntentService
{
	/* --------------------------------------------------------------------- */
	private NotificationManager mNM;
	private int NOTIFICATION = 783200;
	/* --------------------------------------------------------------------- */
	private ContentResolver mContentResolver;
	/* --------------------------------------------------------------------- */
	private Intent mNotificationIntent;
	/**
	 * Parsed from Build.VERSION.SDK and read only by the test-environment log line in
	 * showNotification.
	 */
	private int sysVersion = Integer.parseInt(Build.VERSION.SDK);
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
	private String messageType		= "";
	/* --------------------------------------------------------------------- */
	private String[] aMsg; //0:訊息,1:緯度,2:經度,3:ID
	/* --------------------------------------------------------------------- */
	private Intent mintent		= null;
	/* --------------------------------------------------------------------- */
	private Notification mNotification;
	/* --------------------------------------------------------------------- */
	private String tmpMsg		= "";

	public GCMIntentService()
	{
		// IntentService uses this string only as the name of its worker thread.
		super(CommonData.SENDER_ID);
		if(CommonData.bTestEnvironment)
			Log.i("ACTION1","xxx");
	}
	/* ----------------------------------------------------------------- */
	private LocationRequest mLocationRequest = LocationRequest.create()
			.setInterval(1000)
			.setFastestInterval(500)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	/**
	 * Receives the live updates that startLocationUpdate requests when no cached location exists
	 * (every 1000 ms, at most every 500 ms, high accuracy). The first batch with a non-null entry
	 * goes to displayLocation, which removes this callback again, so normally only one batch is
	 * handled.
	 */
	private LocationCallback mLocationCallback = new LocationCallback(){
		@Override
		public void onLocationResult(LocationResult locationResult) {
			super.onLocationResult(locationResult);
			for (Location location : locationResult.getLocations()) {
				if (location != null) {
					// Passes the batch's last location rather than the element that was found;
					// displayLocation checks for null itself.
					displayLocation(locationResult.getLastLocation());
					break;
				}
			}
		}
	};
	/* ----------------------------------------------------------------- */
	/*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		final Context context = getApplicationContext();
		String action = intent.getAction();
		mContentResolver = context.getContentResolver();
		if(CommonData.bTestEnvironment)
			Log.i("ACTION",action);

		// Only intents with this receive action are processed; any other action ends the call
		// without a notification.
		if (action.equals("com.google.android.c2dm.intent.RECEIVE"))
		{
			// The extra carries the message as a JSON string; without it nothing further happens.
			messageType = intent.getStringExtra(CommonData.EXTRA_MESSAGE);
			if (messageType != null)
			{
				// A new partial wake lock is created for each message and held only while
				// showNotification posts with bSend true.
				PowerManager mPowerManager = (PowerManager)getSystemService(POWER_SERVICE);
				mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getResources().getString(R.string.app_name));

				// Extras are added to this tap intent later: the SOS coordinates and ID in
				// displayLocation, and the activity marker in showNotification.
				mNotificationIntent =  new Intent(context, MainActivity.class);

				//取得震動器服務物件
				mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

				// Kept so that intentMsg can read the sent time and copy the extras into the
				// rebroadcast after the asynchronous location lookup.
				mintent = intent;

				try
				{
					// Malformed JSON or a missing MSGTEXT key throws JSONException. The catch
					// below swallows it, so such a message is dropped silently.
					JSONObject wobj = new JSONObject(messageType);
					tmpMsg=wobj.getString("MSGTEXT");
					// Example: "3!@#23.1122333!@#120.001122!@#1524556312962" splits into four
					// parts (text, latitude, longitude, ID). Any other count, including one part
					// when the separator is absent, takes the else branch.
					aMsg = tmpMsg.split("!@#");

					if(aMsg.length==4)
					{	//SOS訊息有經緯度可判斷:3!@#23.1122333!@#120.001122!@#1524556312962
						// For this case the notification is posted later from displayLocation, and
						// only if fine location permission is granted.
						getPermission_LOCATION();

						// When started through GcmBroadcastReceiver's startForegroundService, the
						// service must call startForeground before the distance is known.
						// intentMsg(false) does that now, and showNotification removes that
						// notification and channel again.
						if(Build.VERSION.SDK_INT >= 26)
							intentMsg(false);
					}
					else
						intentMsg(true);
				}catch (JSONException e) {}
			}
		}
	}
	/* ----------------------------------------------------------------- */
	public void getPermission_LOCATION() {
        // Stored in a field so that stopLocationUpdate can remove the callback from the same
        // client.
        mFusedLocationClient =  LocationServices.getFusedLocationProviderClient(this);
        // Without the permission no lookup starts, so no distance-checked notification is ever
        // posted for this message.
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
            // Thrown if the permission is missing at call time. It is only printed, so no
            // notification follows.
            ex.printStackTrace();
        }
    }

    private boolean hasLocationPermission() {
        // Only fine location counts; coarse permission alone returns false.
        int permission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

	/* ----------------------------------------------------------------- */
	private void stopLocationUpdate() {
        // Called after every processed location, so live updates stop after the first result.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }
	/* ----------------------------------------------------------------- */
	private void displayLocation(Location location)
	{
		if (location != null) {
			sLocationYX=location.getLatitude()+","+location.getLongitude();

			String lat = "";
			String lon = "";
			// -1 means no distance was computed. GetDistance never returns a negative value, so
			// this marker cannot match a real distance.
			double dDistance = -1;
			if (!sLocationYX.equals("0,0"))
			{
				try
				{
					// The stored JSON is parsed again so that MSGTEXT can be replaced with the
					// text part alone, aMsg[0]. showNotification later reads messageType.
					JSONObject wobj = new JSONObject(messageType);
					if(aMsg.length==4)
					{//3!@#23.1122333!@#120.001122!@#1524556312962
						wobj.putOpt("MSGTEXT", aMsg[0]);

						lat = aMsg[1];
						lon = aMsg[2];
						// Empty coordinate parts leave the distance at -1, so no notification is
						// posted.
						if(!lat.equals("") && !lon.equals(""))
						{
							dDistance = GetDistance(location.getLatitude(),location.getLongitude(),Double.parseDouble(lat),Double.parseDouble(lon));
						}
						messageType = wobj.toString();
					}
					// Posts only when the distance in metres is at most CommonData.GCMDistance.
					// For example, a point 0.001° of latitude away is 111.3195 m, so it passes
					// only if the limit is at least that.
					if(dDistance<=CommonData.GCMDistance && dDistance!=(-1))
					{
						// These extras reach MainActivity through the PendingIntent built in
						// setBigContentView.
						mNotificationIntent.putExtra("SOS_LAT", lat);
						mNotificationIntent.putExtra("SOS_LON", lon);
						mNotificationIntent.putExtra("SOS_ID", aMsg[3]);

						intentMsg(true);
					}
				}catch (JSONException e) {}
			}
			stopLocationUpdate();
		}
	}
	/* ----------------------------------------------------------------- */
	private void intentMsg(Boolean bSend)
	{
		// google.sent_time is read as a long and cast to int, keeping its low 32 bits. The result
		// is both the notification ID and the PendingIntent request code; a missing key gives 0.
		Bundle bundle = mintent.getExtras();
		showNotification(messageType,(int)bundle.getLong("google.sent_time"),bSend);
		
		// The rebroadcast carries the original intent's extras, not the SOS extras, and is sent
		// for both values of bSend.
		Intent myintent = new Intent(CommonData.DISPLAY_MESSAGE_ACTION);
		myintent.putExtras(mintent);
		sendBroadcast(myintent);
	}
	/* ----------------------------------------------------------------- */
	private void showNotification(String msgtext,int reqid,Boolean bSend)
	{
		// Held only while a visible notification is posted; intentMsg(false) skips the wake lock.
		if(bSend)
			mWakeLock.acquire();
		try
		{
			JSONObject wobj = new JSONObject(msgtext);
			if(CommonData.bTestEnvironment)
				Log.i("version",String.valueOf(sysVersion));
			// A tap opens MainActivity with this marker, and FLAG_ACTIVITY_CLEAR_TOP brings an
			// existing instance to the top.
			mNotificationIntent.putExtra("ACTIVITY", "PushMessageActivity");
			mNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The app name is used as both channel ID and channel name, and setBigContentView
			// builds with the same ID.
			String id = getString(R.string.app_name);
			CharSequence title = getString(R.string.app_name);
			if ( Build.VERSION.SDK_INT >= 26 )
			{
				int importance = NotificationManager.IMPORTANCE_HIGH;
				NotificationChannel mChannel = mNM.getNotificationChannel(id);
				// The channel is created only when absent. Once it exists, its importance and
				// vibration stay as first created, so edits here don't reach a device that already
				// has the channel.
				if (mChannel == null) {
					mChannel = new NotificationChannel(id, title, importance);
					mChannel.enableVibration(true);
					long[] vibrate = {100,200,300,400,500,400,300,200,400};
					mChannel.setVibrationPattern(vibrate);
					mNM.createNotificationChannel(mChannel);
				}

				// Builds mNotification and calls startForeground; this happens on every API 26+
				// pass, including the bSend false one.
				setBigContentView(wobj,reqid);

				if(!bSend)
				{	//startForeground 需要存在的頻道; 距離未判斷前不顯示
					stopForeground(true);
					mNM.deleteNotificationChannel(id);
				}

			}
			else
			{
				setBigContentView(wobj,reqid);

				// Below API 26 there are no channels, so sound, LED and vibration are set on the
				// notification or triggered directly.
				mNotification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notify);

				mNotification.ledARGB = Color.MAGENTA;
				mNotification.ledOnMS = 300; // Set led blink
				mNotification.ledOffMS = 1000; // Set led blink
				mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
				mVibrator.vibrate(400);
			}
			// Posted under reqid, separate from the foreground entry that startForeground created
			// with ID 1.
			mNM.notify(reqid, mNotification);
		}catch (JSONException e) {e.printStackTrace();}

		if(bSend)
			mWakeLock.release();
	}

	@SuppressLint("NewApi")
	private void setBigContentView(JSONObject wobj,int reqid) throws JSONException
	{
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so a
		// tap delivers the extras set now.
		PendingIntent resultPendingIntent =  PendingIntent.getActivity(this,reqid,mNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification.BigTextStyle inboxStyle = new Notification.BigTextStyle();

		inboxStyle.setBigContentTitle(getText(R.string.app_name));

		// A missing MSGTEXT key throws JSONException up to showNotification.
		String msg = String.format("%s", wobj.getString("MSGTEXT"));
		inboxStyle.bigText(msg);
		String id = getString(R.string.app_name);
		if ( Build.VERSION.SDK_INT >= 26 )
		{
			mNotification = new  Notification.Builder(this, id)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setDefaults( Notification.DEFAULT_ALL )
					.setAutoCancel( true )
					.setContentIntent(resultPendingIntent)
					.setTicker(getText(R.string.app_name))
					.setStyle(inboxStyle)
					.setVibrate(new long[] {100,200,300,400,500,400,300,200,400})
					.build();
			// The foreground entry keeps ID 1 until stopForeground is called.
			startForeground( 1, mNotification );
		}
		else
		{
			mNotification = new Notification.Builder(this)
					.setSmallIcon(R.mipmap.ic_launcher)
					.setAutoCancel(true)
					.setContentIntent(resultPendingIntent)
					.setContentTitle(getText(R.string.app_name))
					.setStyle(inboxStyle)
					.build();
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
		// Haversine formula: a and b are the latitude and longitude differences in radians, and s
		// is the central angle. Example: latitudes 25.000 and 25.001 at the same longitude give a
		// ≈ 1.745329e-5 and s ≈ a, so the distance is ≈ 111.3195 m.
		double s = 2 *
			Math.asin(
			Math.sqrt(
			Math.pow(Math.sin(a/2),2) +
			Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));
		s = s * EARTH_RADIUS;
		// Rounds to four decimal places, that is, tenths of a millimetre.
		s = Math.round(s * 10000) / 10000.0;
		return s;
	}
}
/* ==================================================================== */
