package braderix.views;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for an ImageZoomView: one finger drags the picture, two fingers pinch to zoom.
 * The pan stays on the picture (0 to 1) and the zoom between the whole picture (1) and MAX_ZOOM.
 */
public class SimpleZoomListener implements View.OnTouchListener {

	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 8f;

	private ZoomState mState;

	/** 上次单指的位置 */
	private float mX;
	private float mY;
	/** 上次两指间的距离, 0 while only one finger is down */
	private float mDistance;

	public void setZoomState(ZoomState state) {
		mState = state;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mX = event.getX();
			mY = event.getY();
			mDistance = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mDistance = spacing(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left on the view goes on dragging from where it is now.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mX = event.getX(index);
			mY = event.getY(index);
			mDistance = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2 && mDistance > 0) {
				float distance = spacing(event);
				mState.setZoom(limit(mState.getZoom() * distance / mDistance, MIN_ZOOM, MAX_ZOOM));
				mDistance = distance;
			} else {
				// A move of the finger by the picture's on-screen width moves the pan by 1, so the
				// picture follows the finger.
				ImageZoomView view = (ImageZoomView) v;
				float dx = event.getX() - mX;
				float dy = event.getY() - mY;
				mState.setPanX(limit(mState.getPanX() - dx / (view.getPictureWidth() * mState.getZoom()), 0, 1));
				mState.setPanY(limit(mState.getPanY() - dy / (view.getPictureHeight() * mState.getZoom()), 0, 1));
				mX = event.getX();
				mY = event.getY();
			}
			mState.notifyObservers();
			break;
		default:
			break;
		}
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private float limit(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}
}
