package jp.gr.java_conf.asatech.android.sudokunextfree.Recognition;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import jp.gr.java_conf.asatech.android.sudokunextfree.R;

import org.opencv.core.Point;

/**
 * カメラのプレビューに重ねて認識枠を表示するビュー
 */

public class CameraOverlayView extends View {
	private Context mContext = null;
	// ビューのサイズ
	private int mWidth;
	private int mHeight;
	// プレビューのサイズ
	private int mPreviewWidth;
	private int mPreviewHeight;
	// プレビューとビューのオフセット
	private int mOffsetX;
	private int mOffsetY;
	// プレビューからビューの倍率
	private double mPreviewRateX;
	private double mPreviewRateY;

	/**
	 * mVertex holds view coordinates. A negative x in the first point means there is no valid
	 * frame, and onDraw then skips drawing it.
	 */
	private boolean mShowFrameRequest;
	private Point[] mVertex;
	private Toast mToast = null;

	/**
	 * コンストラクタ 枠の四点をインスタンス生成する。
	 * 
	 * @param context コンテキスト
	 */
	public CameraOverlayView(Context context) {
		super(context);
		// Context を保持
		mContext = context;
		setFocusable(true);
		// 枠の四点を生成
		mVertex = new Point[4];
		// インスタンス設定
		for (int i = 0; i < 4; i++) {
			// The points are created once and only mutated by showFrame, so onDraw never sees a
			// null vertex.
			mVertex[i] = new Point();
		}
		/*
		 * Initialize vertex. vertex[0].x == -100 means vertex is invalid.
		 */
		mVertex[0].x = -100;
	}

	/**
	 * オーバーレイビューのサイズ変更時にオフセットを更新する
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
		// The offset needs both sizes. Whichever of onSizeChanged and setPreviewSize runs second
		// computes it. Example: view 1080x1920 and preview 1080x1440 give offsetX 0 and offsetY
		// 240.
		if (mPreviewWidth > 0) {
			mOffsetX = (mWidth - mPreviewWidth) / 2;
			mOffsetY = (mHeight - mPreviewHeight) / 2;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawColor(Color.TRANSPARENT);
		Paint paint = new Paint();
		
		// プレビューサイズがあるときだけ表示 後ろはブラックアウトする
		if (mPreviewWidth > 0) {
			// Black bars cover the area outside the centred preview. The view gets side bars when
			// it is wider than the preview, otherwise top and bottom bars when it is taller.
			paint.setStyle(Paint.Style.FILL);
			paint.setARGB(255, 0, 0, 0);
			// プレビューに対してビューが広い場合
			if (mWidth > mPreviewWidth) {
				canvas.drawRect(0, 0, mOffsetX, mHeight, paint);
				canvas.drawRect(mPreviewWidth + mOffsetX, 0, mWidth, mHeight,
						paint);
				// プレビューに対してビューが高い場合
			} else {
				if (mHeight > mPreviewHeight) {
					canvas.drawRect(0, 0, mWidth, mOffsetY, paint);
					canvas.drawRect(0, mPreviewHeight + mOffsetY, mWidth,
							mHeight, paint);
				}
			}
		}

		// 表示要求があり頂点が有効な時だけ枠表示する
		if (mShowFrameRequest && mVertex[0].x >= 0) {
			// paint 動作の詳細設定
			paint.setStyle(Paint.Style.STROKE);
			paint.setARGB(120, 0, 230, 0);
			paint.setStrokeWidth(8);
			paint.setStrokeJoin(Paint.Join.BEVEL);
			paint.setAntiAlias(true);
			// 線を引く
			Path path = new Path();
			// The vertices are joined in index order and closed. They must run around the frame,
			// or the outline crosses itself.
			path.moveTo((float) mVertex[0].x, (float) mVertex[0].y);
			path.lineTo((float) mVertex[1].x, (float) mVertex[1].y);
			path.lineTo((float) mVertex[2].x, (float) mVertex[2].y);
			path.lineTo((float) mVertex[3].x, (float) mVertex[3].y);
			path.close();
			canvas.drawPath(path, paint);
		}
	}

	/**
	 * プレビューのサイズと倍率を設定する
	 * 
	 * @param width プレビューの幅
	 * @param height プレビューの高さ
	 * @param rateX X方向の倍率
	 * @param rateY Y方向の倍率
	 */
	public void setPreviewSize(int width, int height, double rateX, double rateY) {
		// サイズに従って情報を更新
		mPreviewWidth = width;
		mPreviewHeight = height;
		mPreviewRateX = rateX;
		mPreviewRateY = rateY;

		// オフセットを更新
		if (mWidth > 0) {
			mOffsetX = (mWidth - mPreviewWidth) / 2;
			mOffsetY = (mHeight - mPreviewHeight) / 2;
		}

		invalidate();
	}

	/**
	 * 枠を表示する
	 * 
	 * @param show_frame フレーム表示可否
	 * @param vertices 枠の四点
	 */
	public void showFrame(boolean show_frame, Point[] vertices) {
		mShowFrameRequest = show_frame;
		if (mShowFrameRequest) {
			for (int i = 0; i < 4; i++) {
				// Maps preview coordinates to view coordinates as preview times rate plus offset.
				// Example: x 100, rate 1.5, offsetX 60 gives 210. vertices must hold at least
				// four points. When show_frame is false, the old vertices are kept but not drawn.
				mVertex[i].x = vertices[i].x * mPreviewRateX
						+ mOffsetX;
				mVertex[i].y = vertices[i].y * mPreviewRateY
						+ mOffsetY;
			}
			// Toast表示を設定
			Resources res = getResources();
			// The previous toast is cancelled first, so repeated detections do not queue toasts.
			closeToast();
			mToast = Toast.makeText(mContext, 
					res.getString(R.string.tap_and_get), Toast.LENGTH_LONG);
			mToast.setGravity(Gravity.BOTTOM, 0, 0);
			mToast.show();
		}
		invalidate();
	}

	/**
	 * Toast表示を閉じる
	 */
	public void closeToast() {
		if (null != mToast) {
			mToast.cancel();
			mToast = null;
		}
	}

	/**
	 * 失敗のToastを表示する
	 */
	public void showFailureToast() {
		// Toastを閉じる
		closeToast();
		// Toast再表示
		Resources res = getResources();
		// The previous toast is cancelled first, so the failure message appears at once instead of
		// waiting behind it.
		mToast = Toast.makeText(mContext, res.getString(R.string.recognition_failed),
				Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.BOTTOM, 0, 0);
		mToast.show();
		
	}
}
