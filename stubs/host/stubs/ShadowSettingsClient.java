// Stand-in for Google Play services' location settings check (SettingsClient), which is the device's: a Robolectric
// shadow that finds the location settings satisfied.
package stubs;

import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SettingsClient.class)
public class ShadowSettingsClient {
    @Implementation
    protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
