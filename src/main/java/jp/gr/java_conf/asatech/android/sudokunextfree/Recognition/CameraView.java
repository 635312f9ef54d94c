/*
 * Shows a live camera preview and, every three seconds, runs autofocus (or skips straight to a
 * check if the device has none). It then checks the next preview frame for the puzzle's frame
 * lines and has the overlay draw the result. A frame that passes the check is kept in mFrame; a
 * touch then stops the camera and runs recognition on that frame into an 81-byte puzzle. The timer
 * and the autofocus callback hand work to the preview callback through the shared flags mIsStart
 * and mShowFrameRequest. The required order is surfaceCreated (opens the camera), then
 * surfaceChanged (picks sizes and sets mSurfaceChanged), and only then can startCamera do
 * anything; stopCamera releases the camera and stops the timer.
 */
package jp.gr.java_conf.asatech.android.sudokunextfree.Recognition;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.IOException;

import jp.gr.java_conf.asatech.android.sudokunextfree.R;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.AutoFocusCallback {

    private Camera mCamera = null;
    private int mCameraId = -1;
    private Camera.Parameters mCameraParams;
    private OrientationEventListener mOrientationListener;
    public int mRotation;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Static, and rewritten by every constructor from the autofocus feature flag of the package
     * manager.
     */
    private static boolean mHasAutoFocus;
    private int mFrameWidth;
    private int mFrameHeight;
    /**
     * Last preview frame whose frame-line count was 0; it is cleared whenever getCameraDevice
     * opens a camera, and touchEventProc returns false while it is null.
     */
    private byte[] mFrame;
    /**
     * Set when the timer starts a focus-and-check cycle and cleared once a preview frame has been
     * examined or the camera stops, so the timer never starts a second cycle while one is pending.
     */
    private boolean mIsStart = false;
    private boolean mPreviewing = false;
    /**
     * Set at the end of surfaceChanged; startCamera returns at once until then, so an early
     * onResume does nothing.
     */
    private boolean mSurfaceChanged = false;
    /**
     * Set by the timer (no autofocus) or by onAutoFocus, and consumed by exactly one preview
     * frame.
     */
    private boolean mShowFrameRequest = false;
    private CameraOverlayView mCameraOverlayView;
    private static final int TIMER_PERIOD = 3000;
    private static final int MAX_CAMERA_FRAME_HEIGHT = 480;
    private RecognitionActivity mRecognitionActivity;
    private boolean mDebugLogOutput;
    byte[] mPuzzle = new byte[81];
    Handler mHandler = new Handler();
    /**
     * Re-posts itself every TIMER_PERIOD ms whether or not it started a cycle; only
     * removeCallbacks in stopCamera ends the loop.
     */
    private Runnable timerTask = new Runnable() {
        public void run() {
            // 一定間隔でピント合わせし、枠全体が収まっているかを判定する
            synchronized (CameraView.this) {
                if (!mIsStart && mCamera != null) {
                    mIsStart = true;
                    if (mHasAutoFocus) {
                        mCamera.cancelAutoFocus();
                        mCamera.autoFocus(CameraView.this);
                    } else {
                        mShowFrameRequest = true;
                    }
                }
            }
            mHandler.postDelayed(timerTask, TIMER_PERIOD);
        }
    };

    /**
     * The context is cast to RecognitionActivity, so any other context throws ClassCastException
     * here.
     */
    public CameraView(Context context, CameraOverlayView aCameraOverlayView) {
        super(context);
        // 設定ファイルの内容を取得する
        mRecognitionActivity = (RecognitionActivity) context;
        mDebugLogOutput = mRecognitionActivity.getDebugLogOutput();
        mCameraOverlayView = aCameraOverlayView;
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHasAutoFocus = hasFeatureAutoFocus(context);
        // カメラデバイスの選択
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int aCameraIdBack = -1;
        int aCameraIdFront = -1;
        // Keeps the first back-facing camera, otherwise the first front-facing one; with neither,
        // mCameraId stays -1 and the no-argument Camera.open() is used later.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (aCameraIdBack < 0 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                aCameraIdBack = i;
            }
            else if (aCameraIdFront < 0 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                aCameraIdFront = i;
            }
        }
        mCameraId = -1;
        if (aCameraIdBack >= 0) {
            mCameraId = aCameraIdBack;
        } else if (aCameraIdFront >= 0) {
            mCameraId = aCameraIdFront;
        }
    }

    public static boolean hasFeatureAutoFocus(Context context) {
        return context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If Camera.open throws, mCamera stays null and the check below reports it; a failure in
        // setPreviewDisplay alone leaves the camera open.
        if (mCamera == null) {
            try {
                if (mCameraId >= 0) {
                    mCamera = Camera.open(mCameraId);
                } else {
                    mCamera = Camera.open();
                }
                mCamera.setPreviewDisplay(holder);
            } catch (Exception e) {
            }
            if (mCamera == null) {
                Resources resources = getResources();
                String errorMsg;
                // カメラが開けなかった
                if (Build.VERSION.SDK_INT >= 23) {
                    // Android 6.0以上ではパーミッションのエラーとして通知する
                    errorMsg = resources.getString(R.string.camera_permission_error);
                } else {
                    errorMsg = resources.getString(R.string.camera_open_failed);
                }
                Toast.makeText(mRecognitionActivity, errorMsg, Toast.LENGTH_LONG).show();
                // Finishing and returning here means no orientation listener is created.
                mRecognitionActivity.finish();
                return;
            }
        }
        mOrientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Maps the sensor angle to mRotation in 90-degree bands: 30 gives 90, 100 gives
                // 180, 200 gives 270 and 300 gives 0; 0, anything above 315, and the unknown value
                // -1 all give 90. touchEventProc passes this value to recognition.
                if (orientation > 0 && orientation <= 45)
                    mRotation = 90;
                else if (orientation > 45 && orientation <= 135)
                    mRotation = 180;
                else if (orientation > 135 && orientation <= 225)
                    mRotation = 270;
                else if (orientation > 225 && orientation <= 315)
                    mRotation = 0;
                else
                    mRotation = 90;
            }
        };
        mOrientationListener.enable();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // surfaceCreated enables a new listener each time, so this one stops here.
        if (mOrientationListener != null) mOrientationListener.disable();
        // Releases the camera; mSurfaceChanged stays set, so a later startCamera will reopen it.
        stopCamera();
        mSurfaceHolder = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // With no camera, nothing is configured and mSurfaceChanged stays false.
        if (mCamera == null) return;
        mSurfaceHolder = holder;
        // 新しい画面サイズで適切なカメラサイズを探す
        synchronized (this) {
            // The surface size stays as the preview size only if the camera lists no supported
            // sizes.
            mFrameWidth = width;
            mFrameHeight = height;
            mCameraParams = mCamera.getParameters();
            boolean findFlag = false;
            int nWidth = 0;
            int nHeight = 0;
            double minDiff = Double.MAX_VALUE;
            for (Camera.Size size : mCameraParams.getSupportedPreviewSizes()) {
                // Picks the size whose height is at most 480 and closest to it, the first such
                // size winning ties (heights 720, 480, 360 give 480). If every height exceeds 480,
                // the size with the smallest area is used instead.
                if (MAX_CAMERA_FRAME_HEIGHT >= size.height && MAX_CAMERA_FRAME_HEIGHT - size.height < minDiff) {
                    mFrameWidth = size.width;
                    mFrameHeight = size.height;
                    minDiff = MAX_CAMERA_FRAME_HEIGHT - size.height;
                    findFlag = true;
                } else if (!findFlag) {
                    // 現状では見つかっていない場合
                    if (0 == nWidth || size.width * size.height < nWidth * nHeight) {
                        nWidth = size.width;
                        nHeight = size.height;
                    }
                }
            }
            if (!findFlag && (nWidth > 0)) {
                mFrameWidth = nWidth;
                mFrameHeight = nHeight;
            }
            mCameraParams.setPreviewSize(mFrameWidth, mFrameHeight);
            findFlag = false;
            int pictureWidth = width;
            int pictureHeight = height;
            nWidth = 0;
            nHeight = 0;
            minDiff = Double.MAX_VALUE;
            // The picture size follows the same rule as the preview size, falling back to the
            // surface size.
            for (Camera.Size size : mCameraParams.getSupportedPictureSizes()) {
                if (MAX_CAMERA_FRAME_HEIGHT >= size.height && MAX_CAMERA_FRAME_HEIGHT - size.height < minDiff) {
                    pictureWidth = size.width;
                    pictureHeight = size.height;
                    minDiff = MAX_CAMERA_FRAME_HEIGHT - size.height;
                    findFlag = true;
                } else if (!findFlag) {
                    // 現状では見つかっていない場合
                    if (0 == nWidth || size.width * size.height < nWidth * nHeight) {
                        nWidth = size.width;
                        nHeight = size.height;
                    }
                }
            }
            if (!findFlag && (nWidth > 0)) {
                pictureWidth = nWidth;
                pictureHeight = nHeight;
            }
            mCameraParams.setPictureSize(pictureWidth, pictureHeight);
            if (mHasAutoFocus) mCameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mCamera.setParameters(mCameraParams);
        }
        // プレビューの縦横比に合わせてビューのサイズを調整する
        ViewGroup.LayoutParams params = getLayoutParams();

        int actualWidth;
        int actualHeight;
        // Compares aspect ratios by cross-multiplying. For a 640x480 frame on a 1080x1920 surface,
        // 480*1080 < 640*1920, so the width fills and the height becomes 480*1080/640 = 810. A
        // result within 4 px of the surface size snaps to it, to absorb integer rounding.
        if (mFrameHeight * width < mFrameWidth * height) {
            actualHeight = mFrameHeight * width / mFrameWidth;
            if (actualHeight >= height - 4 && actualHeight <= height + 4) {
                actualHeight = height;
            }
            actualWidth = width;
        } else {
            actualWidth = mFrameWidth * height / mFrameHeight;
            if (actualWidth >= width - 4 && actualWidth <= width + 4) {
                actualWidth = width;
            }
            actualHeight = height;
        }

        // A size change relayouts the view and gives the overlay its new size and its
        // view-to-frame scale factors. If the size no longer matches this surface, the method
        // returns, so the camera starts only on a surfaceChanged call whose size already fits.
        if (params.width != actualWidth || params.height != actualHeight) {
            params.width = actualWidth;
            params.height = actualHeight;
            setLayoutParams(params);
            mCameraOverlayView.setPreviewSize(params.width, params.height, (double)params.width / mFrameWidth, (double)params.height / mFrameHeight);
            if (actualWidth != width || actualHeight != height) return;
        }
        mSurfaceChanged = true;
        // While a preview is running and the surface is being recreated, only the display is
        // rebound; otherwise startCamera (re)starts the preview.
        if (mPreviewing && mSurfaceHolder.isCreating()) {
            setPreviewDisplay(mSurfaceHolder);
        } else {
            startCamera();
        }
    }

    /**
     * Runs on the recognition task's background thread. It stops the camera before recognizing the
     * stored frame with the current mRotation, which fills mPuzzle; on a false result the activity
     * restarts the camera.
     */
    public boolean touchEventProc() {
        if (mFrame == null) return false;
        synchronized (this) {
            stopCamera();
            ImageRecognition puzzleRec = new ImageRecognition(mFrameWidth, mFrameHeight, mFrame);
            return puzzleRec.puzzleRecognition(mPuzzle, mRotation);
        }
    }

    public void showFailureToast() {
        mCameraOverlayView.showFailureToast();
    }

    /**
     * The target array must have at least 81 elements.
     */
    public void getPuzzle(byte[] puzzle) {
        for(int i = 0;i < 81; i++){
            puzzle[i] = mPuzzle[i];
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        synchronized (this) {
            try {
                camera.autoFocus(null);
                camera.cancelAutoFocus();
            } catch (Exception e) {
            }
            mShowFrameRequest = true;
        }
    }

    /**
     * Reopens a camera that stopCamera released, reapplying the parameters chosen in
     * surfaceChanged so the preview and picture sizes persist. The stored frame and the overlay's
     * frame are cleared, since they belong to the previous session.
     */
    private void getCameraDevice() {
        if (mCamera == null) {
            if (mCameraId >= 0) {
                mCamera = Camera.open(mCameraId);
            } else {
                mCamera = Camera.open();
            }
            if(mCameraParams == null){
                mCameraParams = mCamera.getParameters();
            }
            mCamera.setParameters(mCameraParams);
            mFrame = null;
            mCameraOverlayView.showFrame(false, null);
        }
    }

    /**
     * An IOException is shown as an open failure and closes the activity.
     */
    private void setPreviewDisplay(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Toast.makeText(mRecognitionActivity, R.string.camera_open_failed, Toast.LENGTH_LONG).show();
            mRecognitionActivity.finish();
        }
    }

    /**
     * A call made while a preview is running restarts the whole camera; the timer is posted
     * immediately so a first check starts without waiting three seconds.
     */
    public synchronized void startCamera() {
        if (!mSurfaceChanged) return;
        if (mPreviewing) {
            stopCamera();
        }
        getCameraDevice();
        if (!mPreviewing) {
            setPreviewDisplay(mSurfaceHolder);
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                // Examines only one frame per request. A line count of 0 keeps this frame for
                // recognition; the overlay gets the pass/fail result and the vertices either way.
                // Clearing mIsStart lets the next timer tick begin a new cycle.
                public synchronized void onPreviewFrame(byte[] data, Camera camera) {
                    if (!mShowFrameRequest) return;
                    mShowFrameRequest = false;
                    ImageRecognition puzzleRec = new ImageRecognition(mFrameWidth, mFrameHeight, data);
                    int nLine = puzzleRec.getFrameLine();
                    if (nLine == 0) mFrame = data;
                    mCameraOverlayView.showFrame(nLine == 0, puzzleRec.mVertex);
                    mIsStart = false;
                }
            });
            mCamera.startPreview();
            mPreviewing = true;
        }
        mHandler.post(timerTask);
    }

    /**
     * Can be called repeatedly; it cancels the pending timer and releases the camera if one is
     * open.
     */
    public synchronized void stopCamera() {
        mCameraOverlayView.closeToast();
        mHandler.removeCallbacks(timerTask);
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mPreviewing = false;
        mIsStart = false;
    }
}
