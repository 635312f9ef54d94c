/*
 * Full-screen activity that hosts the camera view, with its overlay and a centered progress
 * spinner layered on top, and returns a recognized puzzle to its caller. The result is
 * RESULT_CANCELED until recognition succeeds. A touch runs recognition in an AsyncTask. On success
 * it stores the 81 cells as extras "puzzle0" to "puzzle80" with RESULT_OK and finishes. On failure
 * it shows a toast and restarts the camera. The camera is started and stopped with the activity's
 * resume, pause and destroy callbacks, together with the keep-screen-on flag.
 */
package jp.gr.java_conf.asatech.android.sudokunextfree.Recognition;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import jp.gr.java_conf.asatech.android.sudokunextfree.R;

public class RecognitionActivity extends Activity {
    private boolean mDebugLogOutput;
    private CameraView mCameraView;

    private ProgressBar mProgress;

    /**
     * Static so that it can be reached without an activity instance; it is assigned in onCreate.
     */
    public static ContentResolver mContentResolver;

    //---------------------------------------------------------------------------------------------
    //　メイン画面表示
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // ステータスバーを非表示にする
        SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Must be read before the CameraView is constructed, because that constructor calls
        // getDebugLogOutput.
        mDebugLogOutput = pref.getBoolean("DebugLogOutput", false);
        CameraOverlayView aCameraOverlayView = new CameraOverlayView(this);
        mCameraView = new CameraView(this,aCameraOverlayView);
        RelativeLayout aRelativeLayout = new RelativeLayout(this);
        aRelativeLayout.setGravity(Gravity.CENTER);
        setContentView(aRelativeLayout);
        aRelativeLayout.addView(mCameraView);
        // The overlay and then the progress layer are added as full-screen layers above the
        // centered camera view.
        addContentView(aCameraOverlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mContentResolver = getContentResolver();
        RelativeLayout aRelativeLayoutPG = new RelativeLayout(this);
        aRelativeLayoutPG.setGravity(Gravity.CENTER);
        addContentView(aRelativeLayoutPG, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mProgress = new ProgressBar(this);
        mProgress.setVisibility(View.INVISIBLE);
        aRelativeLayoutPG.addView(mProgress);
        Intent intent = new Intent();
        // The default result, so leaving without a recognized puzzle returns RESULT_CANCELED.
        setResult(RESULT_CANCELED,intent);
    }


    @Override
    public void onPause() {
        super.onPause();
        mCameraView.stopCamera();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        // If the surface is not ready yet, startCamera returns early and surfaceChanged starts the
        // camera later.
        mCameraView.startCamera();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        mCameraView.stopCamera();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }


    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int nAction = e.getAction();
        if (nAction == MotionEvent.ACTION_DOWN) {
            // Each press starts a recognition task; returning true consumes every touch event.
            new AsyncRecognitionTask().execute();
        }
        return true;
    }

    public boolean getDebugLogOutput() {
        return mDebugLogOutput;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_recognition, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    class AsyncRecognitionTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // 前処理
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // カメラ画像から問題を認識する
            if(mCameraView.touchEventProc()){
                byte[] puzzle = new byte[81];
                mCameraView.getPuzzle(puzzle);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                for(int i = 0; i < 81; i++) {
                    // Each cell is stored as one byte under "puzzle" plus its index.
                    bundle.putByte("puzzle" + i, puzzle[i]);
                }
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                // The result set here is delivered by finish() in onPostExecute.
                return 1;
            }else return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // 非同期で呼び出された処理の呼び出しが終わった後、最後に一度だけ呼び出される
            mProgress.setVisibility(View.INVISIBLE);
            // Failure shows a toast and reopens the camera, which touchEventProc had released.
            if(result == 0){
                mCameraView.showFailureToast();
                mCameraView.startCamera();
            }else{
                finish();
            }
        }
    }
}
