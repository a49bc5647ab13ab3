/*
 * Forwards each received intent to GCMIntentService by setting its component explicitly. Below API
 * 26 it starts the service through WakefulBroadcastReceiver, so a wake lock covers the launch. On
 * API 26+ it uses startForegroundService, which obliges the service to call startForeground; the
 * service does this in setBigContentView.
 */
package tw.gov.alvavo.tfd.protector;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/* ==================================================================== */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
	/* ----------------------------------------------------------------- */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(CommonData.bTestEnvironment)
			Log.i("GcmBroadcastReceiver","GcmBroadcastReceiver");

		// Start the service, keeping the device awake while it is launching.
		ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());

		// API 26 restricts starting services from the background, hence the split.
		if(Build.VERSION.SDK_INT < 26)
			startWakefulService(context, (intent.setComponent(comp)));
		else
			context.startForegroundService(intent.setComponent(comp));
	}
	/* ----------------------------------------------------------------- */
}
/* ==================================================================== */
