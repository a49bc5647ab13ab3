/*
 * Starts the device's camera app on first creation. When the camera app returns, this stores its
 * Bitmap in CommonData.bitmap and finishes with a result telling the caller whether a Bitmap is
 * there.
 */
package tw.gov.alvavo.tfd.protector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Takes one picture for APA214 (request TAKE_PHOTO_IMAGE_CODE_NEW) with the device's camera app and leaves the
 * Bitmap it returns in CommonData.bitmap.
 */
public class Camera2 extends Activity {
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the activity was recreated, for example after rotation, while the
        // camera request was already out; starting it again would open a second camera.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            CommonData.bitmap = (Bitmap) data.getExtras().get("data");
        }
        setResult(CommonData.bitmap != null ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
