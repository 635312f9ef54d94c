/*
 * Tests puzzle recognition from camera frames without a device. Pictures are drawn with the
 * Android canvas, turned into NV21 preview bytes, and fed either straight to ImageRecognition or
 * through a RecognitionActivity opened from the menu. The activity path needs a fixed order:
 * openRecognition registers a back camera and builds the activity, createSurface runs the surface
 * callbacks, showFrame runs the focus timer and delivers a frame, and tapAndWait triggers reading
 * and then polls for the outcome. The camera registered with ShadowCamera is cleared after every
 * test, so each test sees only its own.
 */
package jp.gr.java_conf.asatech.android.sudokunextfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import jp.gr.java_conf.asatech.android.sudokunextfree.Recognition.CameraView;
import jp.gr.java_conf.asatech.android.sudokunextfree.Recognition.ImageRecognition;
import jp.gr.java_conf.asatech.android.sudokunextfree.Recognition.RecognitionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecognitionTest extends AppTest {
    /** The givens of res/raw/sample2, row by row, 0 for an empty cell. */
    static final String PUZZLE = "600901700009000048007000500403002001002180097900000450015803004800700006000019005";

    @After
    public void forgetTheCamera() {
        ShadowCamera.clearCameraInfo();
    }

    /**
     * A printed puzzle as the camera sees it: a grid with a bold outer frame on white, a little
     * rotated, turned a further quarter (turn -90) when the sensor is mounted sideways.
     */
    static Bitmap printedPuzzle(String puzzle, float angle, int turn) {
        // A 640 by 480 landscape frame, the same size every ImageRecognition here is built with.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Rotating about the centre (320, 240) keeps the grid centred. angle + turn is one
        // rotation, for example 2 + -90 = -88 degrees.
        canvas.rotate(angle + turn, 320, 240);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        // 396 / 9 gives 44-pixel cells, so the grid spans x 122 to 518 and y 42 to 438. Turned 2
        // degrees, its corners reach about 205 pixels from the centre, still inside the 480-pixel
        // height.
        float side = 396, cell = side / 9, left = 320 - side / 2, top = 240 - side / 2;
        // Only the eight inner lines are drawn here; the outer frame follows at twice the stroke
        // width.
        for (int i = 1; i < 9; i++) {
            canvas.drawLine(left + i * cell, top, left + i * cell, top + side, paint);
            canvas.drawLine(left, top + i * cell, left + side, top + i * cell, paint);
        }
        paint.setStrokeWidth(4);
        canvas.drawRect(left, top, left + side, top + side, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.DEFAULT);
        // Each digit is centred across its cell, with its baseline 0.78 of a cell below the cell's
        // top and its size 0.7 of a cell.
        paint.setTextSize(cell * 0.7f);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < 81; i++) {
            if (puzzle.charAt(i) != '0') {
                canvas.drawText(puzzle.substring(i, i + 1), left + (i % 9 + 0.5f) * cell, top + (i / 9 + 0.78f) * cell, paint);
            }
        }
        return bitmap;
    }

    /** The picture as an NV21 preview frame (grey: only the luma varies). */
    static byte[] nv21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // NV21 holds a full-size luma plane followed by interleaved chroma at quarter resolution,
        // so 640 by 480 needs 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Setting every chroma byte to 128 makes every pixel colourless.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = bitmap.getPixel(x, y);
                // BT.601 video-range luma. White (255, 255, 255) gives 16 + 56100 / 256 = 235, and
                // black gives 16.
                frame[y * width + x] = (byte) (16 + (66 * Color.red(c) + 129 * Color.green(c) + 25 * Color.blue(c)) / 256);
            }
        }
        return frame;
    }

    /**
     * puzzleRecognition must return true and fill one byte per cell, row by row. Each byte is
     * appended as its decimal digit, so the result compares directly with PUZZLE.
     */
    static String recognize(byte[] frame, int rotation) {
        byte[] numbers = new byte[81];
        assertTrue(new ImageRecognition(640, 480, frame).puzzleRecognition(numbers, rotation));
        StringBuilder text = new StringBuilder();
        for (byte number : numbers) {
            text.append(number);
        }
        return text.toString();
    }

    @Test
    public void frameLineFindsNoGridOrANonSquareShape() {
        Bitmap blank = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // A blank page must give a nonzero result.
        assertNotEquals("no frame line", 0, new ImageRecognition(640, 480, nv21(blank)).getFrameLine());

        Canvas canvas = new Canvas(blank);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        Path triangle = new Path();
        triangle.moveTo(320, 60);
        triangle.lineTo(540, 420);
        triangle.lineTo(100, 420);
        triangle.close();
        canvas.drawPath(triangle, paint);
        // A closed outline that is not a square also gives a nonzero result; the test pins its
        // exact value.
        assertEquals(10003, new ImageRecognition(640, 480, nv21(blank)).getFrameLine());

        // The printed grid turned 2 degrees must give 0.
        assertEquals(0, new ImageRecognition(640, 480, nv21(printedPuzzle(PUZZLE, 2, 0))).getFrameLine());

        Bitmap captioned = printedPuzzle(PUZZLE, 2, 0);
        Paint caption = new Paint();
        caption.setAntiAlias(true);
        caption.setTextSize(20);
        // Text drawn at (5, 25), above the grid, must not be read as part of it.
        new Canvas(captioned).drawText("No. 3", 5, 25, caption);
        assertEquals("the grid, not the caption above it", PUZZLE, recognize(nv21(captioned), 0));
    }

    @Test
    public void aPuzzleTurnedByASidewaysSensorReadsTheSame() {
        assertEquals(PUZZLE, recognize(nv21(printedPuzzle(PUZZLE, 2, 0)), 0));
        // A grid turned a further -90 degrees and read with rotation 90 must give the same 81
        // digits as the upright one.
        assertEquals(PUZZLE, recognize(nv21(printedPuzzle(PUZZLE, 2, -90)), 90));
    }

    ActivityController<RecognitionActivity> recognition;
    Intent recognitionIntent;
    CameraView cameraView;
    /**
     * openRecognition reports this value as the FEATURE_CAMERA_AUTOFOCUS system feature, so a test
     * must set it before calling openRecognition.
     */
    boolean autoFocus = true;

    /** Opens the recognition screen from the menu, the system's camera standing in for the device. */
    void openRecognition() {
        // A back-facing camera with id 0 is registered before the menu action, so the activity
        // built below can find it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, autoFocus);
        menu(R.id.action_recognition);
        // The menu action only requests the activity, and Robolectric records the intent. Building
        // RecognitionActivity from that same intent reproduces the launch, and the intent is kept
        // for receiveResult later.
        recognitionIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognitionActivity.class.getName(), recognitionIntent.getComponent().getClassName());
        recognition = Robolectric.buildActivity(RecognitionActivity.class, recognitionIntent).setup();
        // The CameraView is found by walking the view tree from the content root rather than by a
        // view id.
        cameraView = find((ViewGroup) recognition.get().findViewById(android.R.id.content));
        createSurface();
    }

    /** What the system does when the camera screen's surface comes (back). */
    void createSurface() {
        // The holder's callbacks include the CameraView's own. surfaceCreated, then a 640 by 480
        // NV21 surfaceChanged, follow the order the system uses.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cameraView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(ImageFormat.NV21, 640, 480);
    }

    /**
     * Depth-first in child order: returns the first CameraView found, or null when the tree holds
     * none.
     */
    static CameraView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CameraView) {
                return (CameraView) child;
            }
            CameraView inside = child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (inside != null) {
                return inside;
            }
        }
        return null;
    }

    /**
     * Reads the private mCamera field by reflection. Renaming that field makes this throw
     * NoSuchFieldException.
     */
    Camera camera() throws Exception {
        Field field = CameraView.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(cameraView);
    }

    /** The timer asks for focus; the camera focuses and delivers the frame. */
    void showFrame(byte[] frame) throws Exception {
        // Idling runs the pending timer work. That work must have asked the camera to autofocus
        // before success is reported and the frame delivered.
        ShadowLooper.idleMainLooper();
        Camera camera = camera();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** A tap reads the last frame in the background. */
    void tapAndWait() throws InterruptedException {
        // A single ACTION_DOWN at (100, 100) starts the reading.
        long now = SystemClock.uptimeMillis();
        recognition.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        String failed = recognition.get().getString(R.string.recognition_failed);
        // Polls every 50 ms for at most 200 rounds, about ten seconds, idling the looper so
        // results posted from the background reach the activity. It stops as soon as the activity
        // finishes or the failure toast shows.
        for (int i = 0; i < 200 && !recognition.get().isFinishing()
                && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void aRecognizedPuzzleBecomesANewBoardOfGivens() throws Exception {
        start();
        openRecognition();
        showFrame(nv21(printedPuzzle(PUZZLE, 2, 0)));
        // Once a frame has been checked, the prompt toast asks for a tap.
        assertEquals(activity.getString(R.string.tap_and_get), ShadowToast.getTextOfLatestToast());
        tapAndWait();
        assertTrue(recognition.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recognition.get()).getResultCode());

        // The recognition activity's result intent is handed back to the main activity with
        // RESULT_OK, as a returning activity would deliver it.
        shadowOf(activity).receiveResult(recognitionIntent, Activity.RESULT_OK, shadowOf(recognition.get()).getResultIntent());
        for (int i = 0; i < 81; i++) {
            assertEquals(PUZZLE.charAt(i) - '0', digitAt(i / 9, i % 9));
            if (PUZZLE.charAt(i) != '0') {
                // Bit 0x0800 must be clear on each given cell, as in the 0x2035 given of
                // RulesTest, while its 0x2837 answer has it set.
                assertEquals("a given", 0, cell(i / 9, i % 9) & 0x0800);
            }
        }
        assertEquals("NEW", title());
        // Pausing saves the new board; the puzzle folder then holds one file, named as the title.
        controller.pause();
        String[] files = puzzleDir().list();
        assertEquals(1, files.length);
        assertEquals(files[0], title());
    }

    @Test
    public void aFailedRecognitionSaysSoAndKeepsTheCameraRunning() throws Exception {
        start();
        openRecognition();
        Bitmap square = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        // A bare square frame with no grid lines or digits inside must fail.
        new Canvas(square).drawRect(120, 40, 520, 440, paint);
        showFrame(nv21(square));
        tapAndWait();
        assertEquals(recognition.get().getString(R.string.recognition_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(recognition.get().isFinishing());
        // After a failure the activity stays open and the preview keeps running for another try.
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void aFixedFocusCameraChecksFramesWithoutFocusing() throws Exception {
        autoFocus = false;
        start();
        openRecognition();
        // The camera reports the one mode it has; the app must not ask it for another.
        camera().getParameters().setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        // Re-emitting surfaceChanged makes the view configure the camera again, now with the fixed
        // mode set.
        shadowOf(cameraView).getFakeSurfaceHolder().emitSurfaceChanged(ImageFormat.NV21, 640, 480);
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, camera().getParameters().getFocusMode());
        ShadowLooper.idleMainLooper();
        // Without autofocus no focus request is made, yet a frame delivered directly still leads
        // to the tap prompt.
        assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
        shadowOf(camera()).invokePreviewCallback(nv21(printedPuzzle(PUZZLE, 2, 0)));
        assertEquals(activity.getString(R.string.tap_and_get), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOrientationSensorIsHeldOnlyWhileTheSurfaceIs() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        // One accelerometer is registered before start so the recognition screen has a sensor to
        // listen to.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start();
        openRecognition();
        assertEquals(1, sensors.getListeners().size());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cameraView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Destroying the surface must drop the listener. Creating it again must register
            // exactly one listener and restart the preview.
            callback.surfaceDestroyed(holder);
        }
        assertEquals(0, sensors.getListeners().size());
        createSurface();
        assertEquals(1, sensors.getListeners().size());
        assertTrue(shadowOf(camera()).isPreviewing());
    }
}
