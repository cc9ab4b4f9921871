package braderix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import braderix.pack.R;

/**
 * A row of dots, one per page of the bound ScrollViewGroup, centred in the view; the dot of the
 * group's current page is drawn focused. The count and the current page are read from the group
 * when drawing, and the group's page changes redraw the row.
 */
public class PageIndicatorView extends View {
	/** Dot size for a drawable without an intrinsic size, and the gap between dots, in dp. */
	private static final int DOT_SIZE_DP = 8;

	private Drawable mDefaultDrawable;
	private Drawable mFocusedDrawable;

	private int mDotWidth;
	private int mDotHeight;
	private int mSpacing;

	private ScrollViewGroup mScrollViewGroup;

	public PageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDefaultDrawable = getResources().getDrawable(R.drawable.ic_guider_indicator_default);
		mFocusedDrawable = getResources().getDrawable(R.drawable.ic_guider_indicator_focused);

		mSpacing = (int) (DOT_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
		mDotWidth = Math.max(mDefaultDrawable.getIntrinsicWidth(), mFocusedDrawable.getIntrinsicWidth());
		mDotHeight = Math.max(mDefaultDrawable.getIntrinsicHeight(), mFocusedDrawable.getIntrinsicHeight());
		if (mDotWidth <= 0) {
			mDotWidth = mSpacing;
		}
		if (mDotHeight <= 0) {
			mDotHeight = mSpacing;
		}
	}

	public void bindScrollViewGroup(ScrollViewGroup group) {
		mScrollViewGroup = group;
		mScrollViewGroup.setOnScreenChangedListener(new ScrollViewGroup.OnScreenChangedListener() {
			@Override
			public void onScreenChanged(int index) {
				invalidate();
			}
		});
		// The number of dots may have changed the size.
		requestLayout();
		invalidate();
	}

	private int getCount() {
		return mScrollViewGroup == null ? 0 : mScrollViewGroup.getChildCount();
	}

	/**
	 * Width of the row of dots: three dots are three dot widths and two gaps.
	 */
	private int getDotsWidth() {
		int count = getCount();
		return count == 0 ? 0 : count * mDotWidth + (count - 1) * mSpacing;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getPaddingLeft() + getDotsWidth() + getPaddingRight();
		int height = getPaddingTop() + mDotHeight + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getCount();
		if (count == 0) {
			return;
		}
		int current = mScrollViewGroup.getCurrentScreenIndex();
		int left = (getWidth() - getDotsWidth()) / 2;
		int top = (getHeight() - mDotHeight) / 2;
		for (int i = 0; i < count; i++) {
			Drawable dot = i == current ? mFocusedDrawable : mDefaultDrawable;
			dot.setBounds(left, top, left + mDotWidth, top + mDotHeight);
			dot.draw(canvas);
			left += mDotWidth + mSpacing;
		}
	}
}
