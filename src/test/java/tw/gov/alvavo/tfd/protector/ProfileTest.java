/*
 * Tests the profile page, which startLoggedIn leaves open for a member added by Host. takePhoto
 * acts out Camera2 and the system camera, and each picture it returns is added to PicLayout, up to
 * three. Saving sends an APP316 request to the stub server, then stores the new values in config
 * and goes back to APA210. Checks that fail send nothing and keep the stage at APA214.
 */
package tw.gov.alvavo.tfd.protector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The profile page (job 9): stored data, birth date, photos and saving. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends Host {
    /**
     * Set again before every test by prepare.
     */
    private MainActivity activity;

    @Before
    public void prepare() throws Exception {
        activity = startLoggedIn("0912345678", "secret1");
    }

    /** Taps the camera button and plays the camera app's part with a picture. */
    private void takePhoto() {
        click(activity, R.id.ApaAEDCameraBtn);
        ShadowActivity.IntentForResult toCamera2 = shadowOf(activity).getNextStartedActivityForResult();
        // A tap that the app refuses starts nothing, so the helper stops here.
        if (toCamera2 == null) return;
        // Camera2 is built from the intent the profile sent. It asks the system camera for a
        // picture, and a 640 by 480 bitmap comes back in the "data" extra.
        Activity camera2 = Robolectric.buildActivity(Camera2.class, toCamera2.intent).setup().get();
        ShadowActivity.IntentForResult toCameraApp = shadowOf(camera2).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, toCameraApp.intent.getAction());
        shadowOf(camera2).receiveResult(toCameraApp.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)));
        // Camera2 must finish once it has the picture. Its result code and intent are then handed
        // back as the answer to the profile's own request.
        assertTrue(camera2.isFinishing());
        shadowOf(activity).receiveResult(toCamera2.intent, shadowOf(camera2).getResultCode(), shadowOf(camera2).getResultIntent());
        settle();
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheMemberTakesABirthDateAndPhotosAndSaves() throws Exception {
        assertEquals("0912345678", text(R.id.ApaAEDCellPhone));
        assertEquals("王小明", text(R.id.ApaAEDName));
        assertEquals("臺北市", text(R.id.ApaAEDAddress1));
        // addMember gave the member grade "03", and the spinner shows it at position 2.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.ApaAEDList)).getSelectedItemPosition());

        // The birth field opens its picker on touch down, not on a click.
        activity.findViewById(R.id.ApaAEDBirth).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(1990, 2, 7);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("1990/03/07", text(R.id.ApaAEDBirth));

        takePhoto();
        takePhoto();
        ViewGroup photos = activity.findViewById(R.id.PicLayout);
        assertEquals(2, photos.getChildCount());
        // Tapping a thumbnail opens it enlarged with an image, and the return button closes it.
        photos.getChildAt(1).performClick();
        Dialog enlarged = ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) enlarged.findViewById(R.id.imageViewPic)).getDrawable());
        enlarged.findViewById(R.id.button_return).performClick();

        type(activity, R.id.ApaAEDAddress2, "大安區");
        click(activity, R.id.btnApaAEDSave);

        // The save is the last request received. It carries the birth date and both pictures, each
        // with non-empty PICDATA, and the new area reaches both the server's member and the local
        // config.
        JSONObject saved = server.received.get(server.received.size() - 1);
        assertEquals("APP316", saved.getString("CMD"));
        assertEquals("1990/03/07", saved.getString("AED_BIRTH"));
        JSONArray pictures = saved.getJSONArray("PIC");
        assertEquals(2, pictures.length());
        assertTrue(pictures.getJSONObject(0).getString("PICDATA").length() > 0);
        assertTrue(pictures.getJSONObject(1).getString("PICDATA").length() > 0);
        assertEquals("大安區", server.members.get("0912345678").getString("AP02_AED_AREA"));
        assertEquals("大安區", CommonData.getConfigTextDES("AP02_AED_AREA"));
        assertEquals("1990/03/07", CommonData.getConfigTextDES("AP02_AED_BIRTH"));
        assertEquals("APA210", CommonData.workStage);
    }

    @Test
    public void theCameraIsAskedForWhenNotYetAllowed() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        click(activity, R.id.ApaAEDCameraBtn);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The permission request also shows up as a started activity with the REQUEST_PERMISSIONS
        // action. Once the camera is granted and the answer is passed back, Camera2 is started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Camera2.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aFourthPhotoIsRefused() {
        takePhoto();
        takePhoto();
        takePhoto();
        takePhoto();
        assertEquals(activity.getString(R.string.str_over_imagemax), dialogMessage());
        // The fourth photo brings up the limit message, and the three earlier ones stay.
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.PicLayout)).getChildCount());
    }

    @Test
    public void savingNeedsNameCityAndArea() {
        // The count is taken before the checks. Each field is blanked on its own and then
        // restored, so every save fails on exactly one message, and none of them reaches the
        // server.
        int requests = server.received.size();
        int[] fields = {R.id.ApaAEDName, R.id.ApaAEDAddress1, R.id.ApaAEDAddress2};
        int[] messages = {R.string.str_name_chk, R.string.str_address1_chk, R.string.str_address2_chk};
        for (int i = 0; i < fields.length; i++) {
            String kept = text(fields[i]);
            type(activity, fields[i], "");
            click(activity, R.id.btnApaAEDSave);
            assertEquals(activity.getString(messages[i]), dialogMessage());
            type(activity, fields[i], kept);
        }
        assertEquals(requests, server.received.size());
        assertEquals("APA214", CommonData.workStage);
    }
}
