/*
 * Adds an elastic edge to a scroll view. When the content sits at its top or bottom, dragging
 * shifts the single child by a sixth of the finger movement, and releasing slides it back.
 * mOriginalRect holds the resting layout position and is empty whenever the child is not
 * displaced.
 */
package braderix.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class YScrollView extends ScrollView {

	private View mBody;
	private float mY;
	private Rect mOriginalRect= new Rect();

	public YScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		if (getChildCount() > 0) {
			mBody = getChildAt(0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mBody == null) {
			return super.onTouchEvent(ev);
		} else {
			commOnTouchEvent(ev);
			return super.onTouchEvent(ev);
		}
	}

	public void commOnTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		int deltaY;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (isAnimationNeeded()) {
				setAnimation();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float preY = mY;
			float nowY = ev.getY();
			deltaY = (int) (preY - nowY);
			mY = nowY;
			if (isMoveNeed()) { // 根据偏移量来滚动
				// The first qualifying move only records the resting bounds and skips shifting, so
				// later moves and the release can restore them.
				if (mOriginalRect.isEmpty()) { // 保持正常的布局位置
					mOriginalRect.set(mBody.getLeft(), mBody.getTop(),
							mBody.getRight(), mBody.getBottom());
					return;
				}
				// Integer division damps movement, and mY keeps the remainder; e.g. a 10px move
				// shifts the child 1px and leaves 4px to count toward the next event.
				deltaY = deltaY / 6;
				mY = preY - deltaY * 6;
				int top = mBody.getTop() - deltaY;
				int bottom = mBody.getBottom() - deltaY;
				mBody.layout(mBody.getLeft(), top, mBody.getRight(), bottom);
			}
			break;
		}
	}

	public void setAnimation() {
		// 开启移动动画
		// 参数1和参数2分别代表x开始和x结束
		// 参数3和参数4分别代表y开始和y结束
		TranslateAnimation ta = new TranslateAnimation(0, 0, mBody.getTop() - mOriginalRect.top,
				0);
		// The child is laid out back at once while the animation starts from the old offset, so it
		// appears to slide home over 400 ms.
		ta.setDuration(400);
		mBody.startAnimation(ta);
		mBody.layout(mOriginalRect.left, mOriginalRect.top, mOriginalRect.right,
				mOriginalRect.bottom);
		mOriginalRect.setEmpty();
	}

	public boolean isAnimationNeeded() {
		return !mOriginalRect.isEmpty(); //非空时，需要动画
	}

	public boolean isMoveNeed() {
		// True at the top (scrollY 0) or at the bottom, where scrollY equals the child's height
		// minus this view's height.
		int offset = mBody.getMeasuredHeight() - getHeight();
		int scrollY = getScrollY();
		if (scrollY == 0 || scrollY == offset) {
			return true;
		}
		return false;
	}
}
