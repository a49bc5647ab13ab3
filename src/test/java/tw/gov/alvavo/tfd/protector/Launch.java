/*
 * Runs Host's setup and teardown by hand, not through the JUnit hooks, so one run starts the app,
 * prints its title and tabs, and draws the screen. The finally block stops the stub server even
 * when drawing or writing fails. The qualifiers give a 360 by 640 dp xhdpi screen, which at twice
 * the density is 720 by 1280 pixels.
 */
package tw.gov.alvavo.tfd.protector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on the host as Android would (mvn -B test -Dtest=Launch), prints what the first screen shows and
 * saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void start() throws Exception {
        Host.setUp();
        try {
            MainActivity activity = Host.start();
            System.out.println("toolbar: " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
            System.out.println("tabs: " + Host.visibleTabs(activity));
            View window = activity.getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            // The NATIVE graphics mode is what makes draw put real pixels into the bitmap.
            window.draw(new Canvas(screen));
            // The target directory is expected to exist already, as it does after a Maven build.
            try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/screen.png");
        } finally {
            Host.tearDown();
        }
    }
}
