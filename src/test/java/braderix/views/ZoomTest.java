package braderix.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A 100x50 picture in a 200x200 view: at zoom 1 it is drawn 200x100.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZoomTest {

	private ImageZoomView mView;
	private ZoomState mState;

	@Before
	public void setUp() {
		mView = new ImageZoomView(RuntimeEnvironment.getApplication(), null);
		mView.layout(0, 0, 200, 200);
		mView.setImage(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		mState = new ZoomState();
		mView.setZoomState(mState);
	}

	private void set(float panX, float panY, float zoom) {
		mState.setPanX(panX);
		mState.setPanY(panY);
		mState.setZoom(zoom);
		mState.notifyObservers();
	}

	/** Draws the view and returns {src, dst} of its one drawBitmap. */
	private Rect[] draw() {
		final Rect[] rects = new Rect[2];
		mView.onDraw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				rects[0] = new Rect(src);
				rects[1] = new Rect(dst);
			}
		});
		return rects;
	}

	@Test
	public void panAndZoomChooseThePartDrawnWithoutStretching() {
		shadowOf(mView).clearWasInvalidated();
		set(0.5f, 0.5f, 1f);
		assertTrue(shadowOf(mView).wasInvalidated());
		Rect[] r = draw();
		assertEquals(new Rect(0, 0, 100, 50), r[0]);
		assertEquals(new Rect(0, 50, 200, 150), r[1]);

		set(0.5f, 0.5f, 2f);
		r = draw();
		assertEquals(new Rect(25, 0, 75, 50), r[0]);
		assertEquals(new Rect(0, 0, 200, 200), r[1]);

		// The left edge of the picture at the centre of the view.
		set(0f, 0.5f, 2f);
		r = draw();
		assertEquals(new Rect(0, 0, 25, 50), r[0]);
		assertEquals(new Rect(100, 0, 200, 200), r[1]);
	}

	private static MotionEvent event(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void oneFingerPansTwoFingersZoomWithinLimits() {
		set(0.5f, 0.5f, 1f);
		SimpleZoomListener listener = new SimpleZoomListener();
		listener.setZoomState(mState);

		// The picture follows the finger: 50px left of a 200px wide picture is a quarter.
		listener.onTouch(mView, event(MotionEvent.ACTION_DOWN, 100, 100));
		listener.onTouch(mView, event(MotionEvent.ACTION_MOVE, 50, 75));
		assertEquals(0.75f, mState.getPanX(), 1e-4);
		assertEquals(0.75f, mState.getPanY(), 1e-4);

		// Fingers twice as far apart double the zoom.
		listener.onTouch(mView, event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 100, 150, 100));
		listener.onTouch(mView, event(MotionEvent.ACTION_MOVE, 0, 100, 200, 100));
		assertEquals(2f, mState.getZoom(), 1e-4);

		// The finger left down drags on from where it is, at half the speed in the picture.
		listener.onTouch(mView, event(MotionEvent.ACTION_POINTER_UP, 0, 100, 200, 100));
		listener.onTouch(mView, event(MotionEvent.ACTION_MOVE, 180, 100));
		assertEquals(0.8f, mState.getPanX(), 1e-4);

		// Pan stays on the picture, zoom between 1 and 8.
		listener.onTouch(mView, event(MotionEvent.ACTION_MOVE, -1000, 1000));
		assertEquals(1f, mState.getPanX(), 0);
		assertEquals(0f, mState.getPanY(), 0);
		listener.onTouch(mView, event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 100, 200, 100));
		listener.onTouch(mView, event(MotionEvent.ACTION_MOVE, 99, 100, 101, 100));
		assertEquals(1f, mState.getZoom(), 0);
		listener.onTouch(mView, event(MotionEvent.ACTION_MOVE, -1000, 100, 1000, 100));
		assertEquals(8f, mState.getZoom(), 0);
	}
}
