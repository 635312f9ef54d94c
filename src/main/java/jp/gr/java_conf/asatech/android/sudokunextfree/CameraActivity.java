/*
 * Runs a full-screen camera screen that grabs one preview frame, asks the user whether to keep it,
 * and saves it as a rotated background image. onCreate adds CameraFragment and sets the defaults
 * the fragment reads. When the surface appears, the fragment opens a camera, then picks preview
 * and picture sizes. A touch arms a one-shot preview callback, after autofocus when the device has
 * it, and that callback stops the preview and shows the save dialog. Static fields hold the frame
 * size, the display, the rotation flag and the dialog for both classes, so mDisplay must be set
 * before any surface callback calls getRotationValue.
 */
package jp.gr.java_conf.asatech.android.sudokunextfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.List;

import jp.gr.java_conf.asatech.android.sudokunextfree.Solution.SaveLoad;

public class CameraActivity extends Activity {

    /**
     * Chooses how a touch captures: through an autofocus pass first, or by arming the frame
     * callback at once.
     */
    private static boolean			 mHasAutoFocus;
    /**
     * Holds the last save dialog shown, so onDestroy can dismiss it along with the activity.
     */
    private static AlertDialog m_dlg = null;
    /**
     * Read by getRotationValue; it is null until onCreate sets it.
     */
    public static Display      mDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires requestWindowFeature to run before setContentView, so this order must
        // stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_camera);

        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second camera fragment.
        if(savedInstanceState == null){
            getFragmentManager().beginTransaction().add(R.id.camera_view, new CameraFragment()).commit();
        }

        mDisplay = getWindowManager().getDefaultDisplay();
        // Placeholder frame size, used by the layout listener for aspect until surfaceChanged
        // stores the chosen preview size.
        mFrameWidth	= 640;
        mFrameHeight = 480;
        // Zero means unknown, so the first getRotationValue call works the flag out again from the
        // display.
        mRotCameraFlag = 0;
        mHasAutoFocus = hasFeatureAutoFocus();

        //画面OFF禁止に
        SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
        // The ForbidSleep preference keeps the screen on while the camera is shown.
        if(pref.getBoolean("ForbidSleep", false)){
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Canceled is the default; only the save button, with a decoded frame, turns it into
        // RESULT_OK.
        setResult(RESULT_CANCELED, new Intent());
    }

    /**
     * Asks the package manager whether the device declares an autofocus camera.
     */
    public boolean hasFeatureAutoFocus(){
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_camera, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

     @Override
    public void onDestroy() {
        super.onDestroy();

        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

         // Closing the dialog here keeps it from outliving the activity window.
         if(m_dlg != null){
             m_dlg.dismiss();
             m_dlg = null;
         }
     }

    /**
     * Owns the Camera instance from surface creation until surface or view teardown, and runs the
     * touch, focus, frame and dialog steps of a capture.
     */
    public static class CameraFragment extends Fragment {

        SurfaceView mSurfaceView;
        View mRootView;
        /**
         * True from the moment a frame is requested until the dialog's neutral button clears it;
         * the other two buttons finish the activity instead.
         */
        public boolean mInProgress;
        /**
         * Null whenever no camera is open; every callback checks it or runs only after opening.
         */
        private Camera mCamera = null;

        /**************************************************************************
         * SurfaceHolder.Callback
         **************************************************************************/
        private SurfaceHolder.Callback surfaceListener_ = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                int cameraNum = Camera.getNumberOfCameras();
                int openCamera = -1;
                int CamId_back = -1;
                int CamId_front= -1;

                Camera.CameraInfo info = new Camera.CameraInfo();

                // Records the first back-facing and the first front-facing index; later cameras
                // with the same facing are ignored.
                for(int num=0; num<cameraNum; ++num){
                    Camera.getCameraInfo(num, info);
                    if(CamId_back < 0 && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
                        CamId_back = num;
                    }
                    else if(CamId_front < 0 && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                        CamId_front = num;
                    }
                }

                // Back-facing is preferred, then front-facing; with neither, the no-argument
                // Camera.open() is tried, which returns null when no back-facing camera exists.
                if(CamId_back >= 0)
                    openCamera = CamId_back;
                else if(CamId_front >= 0)
                    openCamera = CamId_front;

                // An open failure leaves mCamera null and is handled just below; a camera that
                // cannot show its preview closes the screen with a message.
                try{
                    if(openCamera >= 0){
                        mCamera = Camera.open(openCamera);
                    }
                    else{
                        mCamera = Camera.open();
                    }
                    mCamera.setPreviewDisplay(holder);
                }catch (Exception e) {
                    if(mCamera != null){
                        Toast.makeText(getActivity(), R.string.camera_open_failed, Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }

                // On API 23 and later the message names the camera permission instead of a plain
                // open failure.
                if(mCamera == null){
                    Resources res = getResources();
                    String msg;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        msg = res.getString(R.string.camera_permission_error);
                    else
                        msg = res.getString(R.string.camera_open_failed);

                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG	).show();
                    getActivity().finish();
                    return;
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Releasing here lets other apps use the camera while the surface is gone; nulling
                // it stops later callbacks from touching a released camera.
                if(mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if(mCamera == null)
                    return;

                // Maps rotation r to a preview orientation of (90 − r) mod 360; for example 0
                // gives 90 and 180 gives 270.
                int rotationValue = getRotationValue();

                if (rotationValue == 0) {
                    mCamera.setDisplayOrientation(90);
                } else if (rotationValue == 90) {
                    mCamera.setDisplayOrientation(0);
                } else if (rotationValue == 180) {
                    mCamera.setDisplayOrientation(270);
                } else {
                    mCamera.setDisplayOrientation(180);
                }

                // プレビューの設定
                if (width < height) {
                    if (width > 480) {
                        width = 480;
                        height = 640;
                    }
                } else {
                    if (height > 480) {
                        width = 640;
                        height = 480;
                    }
                }
                // Fallback frame size in case the supported list yields nothing.
                mFrameWidth = width;
                mFrameHeight = height;

                // Picks the supported size whose short side is the largest not above the target;
                // if none fits, the smallest by area is used. With target 480 and sizes 1280x720,
                // 640x480 and 320x240, 720 is too large, 640x480 gives difference 0, and 320x240's
                // difference of 240 does not beat it.
                boolean sizeBest = false;
                int wWorst = 0;
                int hWorst = 0;
                double diff_min = Double.MAX_VALUE;

                Camera.Parameters cameraParams = mCamera.getParameters();
                List<Camera.Size> supportedPreviewSizes = cameraParams.getSupportedPreviewSizes();
                for (Camera.Size size : supportedPreviewSizes) {
                    // At rotations 0 and 180 the size's height is matched against the target
                    // width; at other rotations it is matched against the target height.
                    if (rotationValue == 0 || rotationValue == 180) {
                        if (width >= size.height && width - size.height < diff_min) {
                            mFrameWidth = size.width;
                            mFrameHeight = size.height;
                            diff_min = width - size.height;
                            sizeBest = true;
                        }
                        else if(!sizeBest){
                            if (wWorst == 0 || (size.width * size.height < wWorst * hWorst)) {
                                wWorst = size.width;
                                hWorst = size.height;
                            }
                        }
                    } else {
                        if (height >= size.height && height - size.height < diff_min) {
                            mFrameWidth = size.width;
                            mFrameHeight = size.height;
                            diff_min = height - size.height;
                            sizeBest = true;
                        }
                        else if(!sizeBest){
                            if (wWorst == 0 || (size.width * size.height < wWorst * hWorst)) {
                                wWorst = size.width;
                                hWorst = size.height;
                            }
                        }
                    }
                }

                // No size fit under the target, so the smallest one found is used instead.
                if (!sizeBest && wWorst > 0) {
                    mFrameWidth = wWorst;
                    mFrameHeight = hWorst;
                }

                // mFrameWidth and mFrameHeight now equal the preview size, which the decoder later
                // relies on to read the frame bytes and the layout listener uses for aspect.
                cameraParams.setPreviewSize(mFrameWidth, mFrameHeight);

                // 静止画の設定
                int pictureWidth = width;
                int pictureHeight = height;

                // Resets the search state left over from the preview size loop.
                sizeBest = false;
                wWorst = 0;
                hWorst = 0;
                diff_min = Double.MAX_VALUE;

                List<Camera.Size> supportedPictureSizes = cameraParams.getSupportedPictureSizes();
                for (Camera.Size size : supportedPictureSizes) {
                    if (rotationValue == 0 || rotationValue == 180) {
                        if (width >= size.height && width - size.height < diff_min) {
                            pictureWidth = size.width;
                            pictureHeight = size.height;
                            diff_min = width - size.height;
                            sizeBest = true;
                        }
                        else if(!sizeBest){
                            if (wWorst == 0 || (size.width * size.height < wWorst * hWorst)) {
                                wWorst = size.width;
                                hWorst = size.height;
                            }
                        }
                    } else {
                        if (height >= size.height && height - size.height < diff_min) {
                            pictureWidth = size.width;
                            pictureHeight = size.height;
                            diff_min = height - size.height;
                            sizeBest = true;
                        }
                        else if(!sizeBest){
                            if (wWorst == 0 || (size.width * size.height < wWorst * hWorst)) {
                                wWorst = size.width;
                                hWorst = size.height;
                            }
                        }
                    }
                }

                if (!sizeBest && wWorst > 0) {
                    pictureWidth = wWorst;
                    pictureHeight = hWorst;
                }

                cameraParams.setPictureSize(pictureWidth, pictureHeight);

                // 設定を反映する。

                mCamera.setParameters(cameraParams);
                mCamera.startPreview();
            }
        };


        /**************************************************************************
         * OnTouchListener
         **************************************************************************/
        View.OnTouchListener ontouchListener_ = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only touch-down starts a capture; mInProgress blocks a second one while a frame
                // or dialog is pending.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    if(mCamera == null || mInProgress)
                        return false;

                    // With autofocus the frame callback is armed only once focusing completes;
                    // without it the next preview frame is taken at once.
                    if(mHasAutoFocus){
                        mCamera.autoFocus(autoFocusListener_);
                    }
                    else{
                        mCamera.setPreviewCallback( previewCallback_ );
                        mInProgress = true;
                    }
                }

                // Returning false leaves the touch unconsumed.
                return false;
            }
        };

        // Converts a YUV420SP (NV21) preview frame into ARGB pixels.
        public static void decodeYUV420SP(int[] rgba, byte[] yuv420sp, int width, int height) {
            final int frameSize = width * height;
            int yp = 0;
            for (int j = 0; j < height; j++) {
                // Two luma rows map to one chroma row, hence the row index j is halved.
                int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;

                for (int i = 0; i < width; i++) {
                    int y = (255 & yuv420sp[yp]) - 16;
                    if (y < 0) {
                        y = 0;
                    }
                    // On even columns a new pair is read, V first and then U, as NV21 stores them.
                    if ((i & 1) == 0) {
                        v = (255 & yuv420sp[uvp++]) - 128;
                        u = (255 & yuv420sp[uvp++]) - 128;
                    }

                    int y1192 = 1192 * y;
                    int r = (y1192 + 1634 * v);
                    int g = (y1192 - 833 * v - 400 * u);
                    int b = (y1192 + 2066 * u);

                    if (r < 0) {
                        r = 0;
                    }
                    else if (r > 262143) {
                        r = 262143;
                    }
                    if (g < 0) {
                        g = 0;
                    }
                    else if (g > 262143) {
                        g = 262143;
                    }
                    if (b < 0) {
                        b = 0;
                    }
                    else if (b > 262143) {
                        b = 262143;
                    }

                    // Shifts each 18-bit channel down to its top 8 bits in place: red by 10 bits
                    // to bits 16..23, green to bits 8..15, blue to bits 0..7, all with full alpha.
                    rgba[yp] = (0xff000000) | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
                    yp++;
                }
            }
        }

        private final Camera.PreviewCallback previewCallback_ = new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // The frame is copied, since it is decoded later in the dialog's click handler,
                // after this callback has returned.
                final byte[] frameData = data.clone();
                // Unregistering makes the capture one-shot, and stopping the preview freezes the
                // screen while the dialog is open.
                mCamera.setPreviewCallback( null );
                mCamera.stopPreview();

                final int degrees = getRotationValue();

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                String fileName;
                String dialogText;
                SaveLoad saveLoad = new SaveLoad(getActivity());

                String pictureDir = saveLoad.getPicturesDir();
                // Rotation values that are multiples of 180 save to backgroundP.jpg with the P
                // message; the others save to backgroundL.jpg with the L message.
                if(degrees % 180 == 0){
                    fileName = "backgroundP.jpg";
                    String dstName = "\"" + pictureDir + fileName + "\"";
                    dialogText = getString(R.string.save_photo_alert1) + dstName + getString(R.string.save_photo_alert_p);
                }
                else{
                    fileName = "backgroundL.jpg";
                    String dstName = "\"" + pictureDir + fileName + "\"";
                    dialogText = getString(R.string.save_photo_alert1) + dstName + getString(R.string.save_photo_alert_l);
                }

                final String fileName2 = fileName;
                builder.setMessage(dialogText);
                builder.setPositiveButton(getString(R.string.save_photo_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Decodes with mFrameWidth by mFrameHeight, so those must still match the
                        // preview size that produced frameData.
                        int[] rgb = new int[mFrameWidth * mFrameHeight];
                        Bitmap source = null;
                        try{
                            source = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
                            decodeYUV420SP(rgb, frameData, mFrameWidth, mFrameHeight);
                            source.setPixels(rgb, 0, mFrameWidth, 0, 0, mFrameWidth, mFrameHeight);
                        }catch(Exception e){ source = null; }

                        if(source != null){
                            Matrix matrix = new Matrix();
                            // Turns the camera-oriented frame upright. With flag 1 at 0 or 180 the
                            // angle is 270 − degrees, otherwise 90 − degrees; for example flag 2
                            // at degrees 0 rotates by 90.
                            if(mRotCameraFlag == 1 && degrees % 180 == 0) {
                                matrix.setRotate(270 - degrees);
                            }
                            else{
                                matrix.setRotate(90 - degrees);
                            }

                            Bitmap bmp = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

                            SaveLoad saveLoad = new SaveLoad(getActivity());
                            saveLoad.saveBitmapForBackground(bmp, fileName2);

                            // Both bitmaps are recycled after saving to free their pixel memory at
                            // once.
                            source.recycle();
                            bmp.recycle();
                        }

                        Intent intent = new Intent();
                        // A frame that could not be decoded saves nothing and leaves RESULT_CANCELED.
                        if(source != null) getActivity().setResult(RESULT_OK, intent);
                        getActivity().finish();
                    }
                });
                // Declining finishes with RESULT_CANCELED and nothing saved.
                builder.setNegativeButton(getString(R.string.save_photo_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        getActivity().setResult(RESULT_CANCELED, intent);
                        getActivity().finish();
                    }
                });
                // Returns to live preview without finishing. The frame callback stays unset until
                // the next touch arms it again.
                builder.setNeutralButton(getString(R.string.save_photo_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCamera.startPreview();
                        mInProgress = false;
                    }
                });
                // Kept so onDestroy can dismiss a dialog still on screen.
                m_dlg = builder.show();
            }
        };

        /**
         * Arms the frame callback whether or not focusing succeeded, so a failed focus still
         * captures.
         */
        private Camera.AutoFocusCallback autoFocusListener_ = new Camera.AutoFocusCallback(){
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                mCamera.setPreviewCallback( previewCallback_ );
                mInProgress = true;
            }
        };

        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mRootView = inflater.inflate(R.layout.activity_camera, container, false);
            mSurfaceView = (SurfaceView) mRootView.findViewById(R.id.surface_view);
            SurfaceHolder holder = mSurfaceView.getHolder();
            holder.addCallback(surfaceListener_);
            // Older platforms need push buffers for a camera preview surface; newer ones set this
            // automatically.
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    		/* タッチリスナーを設定 */
            mRootView.setOnTouchListener(ontouchListener_);

            /*カメラプレビューViewの縦横比をフレームサイズに合わせる*/
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Stretches the surface along its long side so its aspect matches the
                            // frame, e.g. a height of 720 with a 640x480 frame gives a width of
                            // 960. Only a change is applied, as each one lays the view out again.
                            boolean landscape = mRootView.getWidth() > mRootView.getHeight();
                            ViewGroup.LayoutParams layout = mSurfaceView.getLayoutParams();
                            int width = landscape ? mSurfaceView.getHeight() * mFrameWidth / mFrameHeight : mSurfaceView.getWidth();
                            int height = landscape ? mSurfaceView.getHeight() : mSurfaceView.getWidth() * mFrameWidth / mFrameHeight;
                            // Skipping unchanged sizes avoids a fresh layout pass, which would
                            // call this listener again without end.
                            if (layout.width != width || layout.height != height) {
                                layout.width = width;
                                layout.height = height;
                                mSurfaceView.setLayoutParams(layout);
                            }
                        }
                    });

            return mRootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Also releases here in case surfaceDestroyed has not run; both paths null the field,
            // so the camera is not released twice.
            if(mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * Frame size of the current preview, shared by the layout listener, the size selection and the
     * frame decoder.
     */
    private static int					mFrameWidth;
    private static int					mFrameHeight;
    /**
     * 0 means not yet derived, 1 means the display is landscape at rotation 0 or 180, and 2 means
     * any other case.
     */
    private static int 					mRotCameraFlag;

    /**
     * Turns the display rotation into degrees, then adds 90 when flag 1 is set. On the first call
     * it sets the flag by comparing the display's width and height. For example, a display wider
     * than tall at ROTATION_0 sets flag 1 and returns 90, while a taller one at ROTATION_0 sets
     * flag 2 and returns 0.
     */
    public static int getRotationValue() {
        int value = 0;
        int rotation = mDisplay.getRotation();

        switch (rotation) {
            case Surface.ROTATION_90:
                value = 90;
                break;
            case Surface.ROTATION_180:
                value = 180;
                break;
            case Surface.ROTATION_270:
                value = 270;
                break;
            // ROTATION_0 and any unlisted value count as 0 degrees.
            default:
                break;
        }

        // The flag is worked out only once per onCreate, since onCreate resets it to 0.
        if(mRotCameraFlag == 0){
            int mod = value % 180;
            int height = mDisplay.getHeight();
            int width = mDisplay.getWidth();
            if(width > height){
                mRotCameraFlag = (mod == 0) ? 1 : 2;
            }
            else{
                mRotCameraFlag = (mod != 0) ? 1 : 2;
            }
        }

        // Adding 90 modulo 360 keeps the result in 0..270, e.g. 270 becomes 0.
        if(mRotCameraFlag == 1){
            value += 90;
            value %= 360;
        }

        return value;
    }
}
