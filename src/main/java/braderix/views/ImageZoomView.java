package braderix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows a bitmap panned and zoomed as its ZoomState says. Zoom 1 fits the whole picture in the
 * view, keeping its aspect; the pan point of the picture is drawn at the view's centre. Nothing is
 * drawn until both an image and a state are set.
 */
public class ImageZoomView extends View implements Observer {

	private Bitmap mBitmap;
	private ZoomState mState;

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/** 图片中要画的部分 */
	private final Rect mRectSrc = new Rect();
	/** 画到视图中的位置 */
	private final Rect mRectDst = new Rect();

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	/**
	 * The view observes the new state (and no longer the old one), so each notifyObservers on it
	 * redraws the view.
	 */
	public void setZoomState(ZoomState state) {
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	/**
	 * Screen pixels per picture pixel at zoom 1: the largest scale at which the whole picture
	 * fits the view.
	 */
	private float getFitScale() {
		return Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
	}

	/**
	 * On-screen width of the whole picture at zoom 1, used by SimpleZoomListener to turn a finger
	 * move into a pan.
	 */
	float getPictureWidth() {
		return mBitmap == null ? getWidth() : mBitmap.getWidth() * getFitScale();
	}

	float getPictureHeight() {
		return mBitmap == null ? getHeight() : mBitmap.getHeight() * getFitScale();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null && mState != null) {
			calculateRects();
			canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
		}
	}

	/**
	 * The view shows width/scale by height/scale picture pixels around the pan point. Where that
	 * window reaches past an edge of the picture, the source is cut at the edge and the
	 * destination shrinks by the same part, so the picture is never stretched. For example, a
	 * 100x50 picture in a 200x200 view at pan 0.5/0.5 and zoom 1 is drawn whole at (0, 50, 200, 150).
	 */
	private void calculateRects() {
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		int bitmapWidth = mBitmap.getWidth();
		int bitmapHeight = mBitmap.getHeight();

		float scale = getFitScale() * mState.getZoom();

		float left = mState.getPanX() * bitmapWidth - viewWidth / scale / 2;
		float right = left + viewWidth / scale;
		float top = mState.getPanY() * bitmapHeight - viewHeight / scale / 2;
		float bottom = top + viewHeight / scale;

		float dstLeft = 0;
		float dstRight = viewWidth;
		float dstTop = 0;
		float dstBottom = viewHeight;

		if (left < 0) {
			dstLeft = -left * scale;
			left = 0;
		}
		if (right > bitmapWidth) {
			dstRight = viewWidth - (right - bitmapWidth) * scale;
			right = bitmapWidth;
		}
		if (top < 0) {
			dstTop = -top * scale;
			top = 0;
		}
		if (bottom > bitmapHeight) {
			dstBottom = viewHeight - (bottom - bitmapHeight) * scale;
			bottom = bitmapHeight;
		}

		mRectSrc.set(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
		mRectDst.set(Math.round(dstLeft), Math.round(dstTop), Math.round(dstRight), Math.round(dstBottom));
	}
}
