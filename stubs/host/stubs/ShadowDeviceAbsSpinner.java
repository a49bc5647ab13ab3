// Stand-in for the device's own AbsSpinner: Robolectric's ShadowAbsSpinner calls onItemSelected from within
// setSelection, which a device never does (it tells the listener after the next layout, when the selected view is
// there). This shadow leaves setSelection to Android's code.
package stubs;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

@Implements(AbsSpinner.class)
public class ShadowDeviceAbsSpinner extends ShadowAdapterView<SpinnerAdapter> {
}
