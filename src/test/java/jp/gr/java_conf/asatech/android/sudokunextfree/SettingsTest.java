/*
 * Exercises the settings dialog and the camera screen for background photos. settings() opens the
 * dialog, clicks items by zero-based position and confirms; tests turn settings back off by
 * clicking the same items again. Effects are judged by window flags, layout orientation and pixels
 * of the drawn board. The camera tests open CameraActivity from the dialog's neutral button, feed
 * a red and blue NV21 frame through takeFrame, and check the saved JPEG and the activity result.
 * The registered camera is cleared after each test.
 */
package jp.gr.java_conf.asatech.android.sudokunextfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;

import jp.gr.java_conf.asatech.android.sudokunextfree.Solution.SaveLoad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    @After
    public void forgetTheCamera() {
        ShadowCamera.clearCameraInfo();
    }

    /** Ticks the settings dialog's items and confirms it. */
    void settings(int... items) {
        menu(R.id.action_settings);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The list marks its ticked rows as it shows them, as when the user scrolls through it.
        dialog.getListView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        dialog.getListView().layout(0, 0, 480, 3000);
        // Each click toggles the tick at that position before the dialog is confirmed.
        for (int item : items) {
            shadowOf(dialog).clickOnItem(item);
        }
        LoadScreenTest.confirm(dialog);
    }

    int boardPixel() {
        Bitmap picture = draw();
        // Sampled two pixels above the centre of the drawn board.
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2 - 2);
    }

    @Test
    public void eachSettingChangesWhatItSays() {
        start();
        Bitmap plain = draw();
        // Items 0, 1, 3 and 4 together lock the orientation, keep the screen on, stack the number
        // buttons vertically and lighten the board.
        settings(0, 1, 3, 4);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) activity.findViewById(R.id.number_rows)).getOrientation());
        assertEquals("light colours", 0xFFF8FEFB, boardPixel());

        // After restart, the locked orientation and vertical rows return without reopening the
        // dialog.
        restart();
        assertEquals("settings apply at every start", ActivityInfo.SCREEN_ORIENTATION_LOCKED,
                activity.getRequestedOrientation());
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) activity.findViewById(R.id.number_rows)).getOrientation());
        // Clicking 0, 1, 3 and 4 again clears them, and 9 makes the board translucent with alpha
        // 0xBF.
        settings(0, 1, 3, 4, 9);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("translucent board", 0xBF, Color.alpha(boardPixel()));

        settings(9);
        // Clicking 9 again restores the original pixel exactly.
        assertEquals(plain.getPixel(plain.getWidth() / 2, plain.getHeight() / 2 - 2), boardPixel());
        tap(0, 0);
        digit(3);
        Bitmap answer = draw();
        // Items 5 and 6 change how an entered answer is drawn, so a 3 is placed first to have
        // something to compare.
        settings(5);
        Bitmap handwritten = draw();
        assertFalse("the handwritten font", answer.sameAs(handwritten));
        settings(6);
        assertFalse("thin handwritten answers", handwritten.sameAs(draw()));
    }

    @Test
    public void completedDigitsGreyTheirButtons() {
        start();
        settings(2);
        Button three = (Button) activity.findViewById(R.id.button3);
        int normal = three.getCurrentTextColor();
        for (int i = 0; i < 81; i++) {
            // Only empty cells whose solution is 3 receive a 3. Before each entry the button must
            // still show its normal colour, so the colour may change only after the last 3.
            if (SOLUTION1.charAt(i) == '3' && digitAt(i / 9, i % 9) == 0) {
                assertEquals(normal, three.getCurrentTextColor());
                tap(i / 9, i % 9);
                digit(3);
            }
        }
        assertNotEquals(normal, three.getCurrentTextColor());
        // Digit 4 is not complete, so its button keeps the normal colour.
        assertEquals(normal, ((Button) activity.findViewById(R.id.button4)).getCurrentTextColor());
    }

    @Test
    public void photosShowBehindTheBoardInTheirOrientation() {
        start();
        SaveLoad saveLoad = new SaveLoad(activity);
        // A 30 by 40 portrait picture and a 40 by 30 landscape one, told apart later by their
        // intrinsic height.
        saveLoad.saveBitmapForBackground(Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888), "backgroundP.jpg");
        saveLoad.saveBitmapForBackground(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "backgroundL.jpg");
        ImageView photo = (ImageView) activity.findViewById(R.id.background_photo);
        settings(8);
        assertFalse("no landscape photo in portrait", visible(R.id.background_photo));
        settings(7);
        assertTrue(visible(R.id.background_photo));
        // Height 40 shows the portrait file was chosen.
        assertEquals(40, photo.getDrawable().getIntrinsicHeight());

        // Switching the qualifiers to landscape and restarting must load the 40 by 30 file, so the
        // height becomes 30.
        RuntimeEnvironment.setQualifiers("+land");
        restart();
        photo = (ImageView) activity.findViewById(R.id.background_photo);
        assertEquals(30, photo.getDrawable().getIntrinsicHeight());
    }

    Intent cameraIntent;

    /** Opens the camera screen from the settings dialog as the app does, with a back camera. */
    ActivityController<CameraActivity> openCamera() {
        // One back camera is registered before the activity is built.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        menu(R.id.action_settings);
        // The settings dialog's neutral button starts CameraActivity for a result; idling lets the
        // click's work run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        cameraIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        return Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup();
    }

    /** Does what the system does for the camera screen's surface, then delivers a frame on a touch. */
    static Camera takeFrame(CameraActivity.CameraFragment fragment, byte[] frame) throws Exception {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(fragment.mSurfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The surface is reported as 480 by 640, portrait, while the frames delivered are 640 by
        // 480.
        holder.emitSurfaceChanged(ImageFormat.NV21, 480, 640);
        long now = android.os.SystemClock.uptimeMillis();
        // A touch at (10, 10) on the root view comes before the preview callback delivers the
        // frame.
        fragment.mRootView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Field field = CameraActivity.CameraFragment.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(fragment);
        shadowOf(camera).invokePreviewCallback(frame);
        ShadowLooper.idleMainLooper();
        return camera;
    }

    /** An NV21 frame whose left half is pure red and right half pure blue (BT.601 video range). */
    static byte[] redBlueFrame(int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Luma 81 and 41 are the BT.601 video-range values for pure red and pure blue.
                frame[y * width + x] = (byte) (x < width / 2 ? 81 : 41);
                if (y % 2 == 0 && x % 2 == 0) {
                    // One V,U pair covers each 2 by 2 block. For width 4 and height 2, the pairs
                    // sit at bytes 8-9 (red) and 10-11 (blue), after the 8 luma bytes.
                    int vu = width * height + (y / 2) * width + x;
                    // NV21 stores V before U: red has V 240 and U 90, blue has V 110 and U 240.
                    frame[vu] = (byte) (x < width / 2 ? 240 : 110);
                    frame[vu + 1] = (byte) (x < width / 2 ? 90 : 240);
                }
            }
        }
        return frame;
    }

    @Test
    public void aPhotoTakenWithTheCameraIsSavedAndShown() throws Exception {
        start();
        settings(7);
        ActivityController<CameraActivity> camera = openCamera();
        CameraActivity.CameraFragment fragment = (CameraActivity.CameraFragment)
                camera.get().getFragmentManager().findFragmentById(R.id.camera_view);
        takeFrame(fragment, redBlueFrame(640, 480));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        LoadScreenTest.confirm(ask);
        assertTrue(camera.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).getResultCode());

        File saved = new File(new SaveLoad(activity).getPicturesDir(), "backgroundP.jpg");
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
        // The sensor's landscape frame is turned upright: red ends up on top.
        assertEquals(480, jpeg.getWidth());
        assertEquals(640, jpeg.getHeight());
        // Sampling the middle of the top and bottom quarters keeps clear of the red-blue boundary.
        assertNear(Color.RED, jpeg.getPixel(jpeg.getWidth() / 2, jpeg.getHeight() / 4));
        assertNear(Color.BLUE, jpeg.getPixel(jpeg.getWidth() / 2, jpeg.getHeight() * 3 / 4));

        // Handing the OK result back to the main activity must show the new photo.
        shadowOf(activity).receiveResult(cameraIntent, Activity.RESULT_OK, new Intent());
        assertTrue(visible(R.id.background_photo));
    }

    static void assertNear(int expected, int actual) {
        // Each channel may differ by at most 39, which leaves room for JPEG loss and rounding.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    @Test
    public void decliningThePhotoLeavesNoFile() throws Exception {
        start();
        ActivityController<CameraActivity> camera = openCamera();
        CameraActivity.CameraFragment fragment = (CameraActivity.CameraFragment)
                camera.get().getFragmentManager().findFragmentById(R.id.camera_view);
        takeFrame(fragment, redBlueFrame(640, 480));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining must cancel the activity and write no file.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera.get()).getResultCode());
        assertFalse(new File(new SaveLoad(activity).getPicturesDir(), "backgroundP.jpg").exists());
    }

    @Test
    public void decodeYuv420spGivesTheColoursOfAKnownFrame() {
        int[] argb = new int[8];
        // A 4 by 2 frame decodes to 8 pixels: argb[0] is the red top-left and argb[7] the blue
        // bottom-right.
        CameraActivity.CameraFragment.decodeYUV420SP(argb, redBlueFrame(4, 2), 4, 2);
        assertNear(Color.RED, argb[0]);
        assertNear(Color.BLUE, argb[7]);
        // A 2 by 1 frame with luma 16 and 235 and neutral chroma 128 must decode to opaque black
        // and near white.
        byte[] grey = {16, (byte) 235, (byte) 128, (byte) 128};
        CameraActivity.CameraFragment.decodeYUV420SP(argb, grey, 2, 1);
        assertEquals(0xFF000000, argb[0]);
        assertNear(Color.WHITE, argb[1]);
    }
}
