package braderix.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Three 480px wide pages, as the guide adds them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GuidePagesTest {

	private Context mContext;
	private ScrollViewGroup mGroup;
	private long mTime;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mGroup = new ScrollViewGroup(mContext, null);
		for (int i = 0; i < 3; i++) {
			mGroup.addView(new View(mContext));
		}
		mGroup.setCurrentScreenIndex(0);
		mGroup.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		mGroup.layout(0, 0, 480, 800);
	}

	/** A finger moving from fromX to toX in steps of 10ms. */
	private void swipe(float fromX, float toX, int steps) {
		long down = mTime;
		mGroup.dispatchTouchEvent(MotionEvent.obtain(down, mTime, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		for (int i = 1; i <= steps; i++) {
			mTime += 10;
			float x = fromX + (toX - fromX) * i / steps;
			mGroup.dispatchTouchEvent(MotionEvent.obtain(down, mTime, MotionEvent.ACTION_MOVE, x, 400, 0));
		}
		mGroup.dispatchTouchEvent(MotionEvent.obtain(down, mTime, MotionEvent.ACTION_UP, toX, 400, 0));
		mTime += 1000;
	}

	@Test
	public void pageIndexStaysInRangeAndFollowsSwipes() {
		mGroup.setCurrentScreenIndex(5);
		assertEquals(2, mGroup.getCurrentScreenIndex());
		assertEquals(960, mGroup.getScrollX());
		mGroup.setCurrentScreenIndex(-1);
		assertEquals(0, mGroup.getCurrentScreenIndex());
		assertEquals(0, mGroup.getScrollX());

		// Slow (100px/s): past half a page turns it, less springs back.
		swipe(400, 100, 300);
		assertEquals(1, mGroup.getCurrentScreenIndex());
		swipe(400, 300, 100);
		assertEquals(1, mGroup.getCurrentScreenIndex());
		// A quick flick (1200px/s) turns the page however short.
		swipe(300, 240, 5);
		assertEquals(2, mGroup.getCurrentScreenIndex());

		// Not past the last page, while dragging or after.
		mGroup.setCurrentScreenIndex(2);
		swipe(400, 100, 300);
		assertEquals(2, mGroup.getCurrentScreenIndex());
		assertEquals(960, mGroup.getScrollX());
		swipe(100, 160, 5);
		assertEquals(1, mGroup.getCurrentScreenIndex());
	}

	@Test
	public void indicatorHasOneDotPerPageAndRedrawsOnPageChange() {
		PageIndicatorView indicator = new PageIndicatorView(mContext, null);
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		ScrollViewGroup onePage = new ScrollViewGroup(mContext, null);
		onePage.addView(new View(mContext));
		indicator.bindScrollViewGroup(onePage);
		indicator.measure(unspecified, unspecified);
		int dot = indicator.getMeasuredWidth();
		assertTrue(dot > 0);

		// Three dots with two 8dp gaps (density 1 here).
		indicator.bindScrollViewGroup(mGroup);
		indicator.measure(unspecified, unspecified);
		assertEquals(3 * dot + 2 * 8, indicator.getMeasuredWidth());

		shadowOf(indicator).clearWasInvalidated();
		swipe(400, 100, 300);
		assertTrue(shadowOf(indicator).wasInvalidated());
		shadowOf(indicator).clearWasInvalidated();
		mGroup.setCurrentScreenIndex(0);
		assertTrue(shadowOf(indicator).wasInvalidated());
	}
}
