/*
 * Renders the main screen once to be looked at by eye; nothing is asserted. The activity goes
 * through its full launch lifecycle on a 411 by 891 dp xxhdpi screen, and its decor view is drawn
 * into a bitmap of the window's own size. Native graphics mode makes the canvas paint real pixels.
 */
package jp.gr.java_conf.asatech.android.sudokunextfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, under Robolectric as the Android host, and writes its
 * window to target/screenshot.png: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class RunApp {
    @Test
    public void start() throws Exception {
        // Android/data is made first, as the other tests do before the app touches its folders.
        new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or FileOutputStream throws. The PNG is written at quality 100.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
