/*
 * Draws a thin horizontal progress bar: a gray line across the full width with a blue line over it
 * from the left edge to the fraction progress/max, both mHeight pixels thick.
 */
package braderix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import braderix.pack.R;

public class YProgressBar extends View {
	private int mMax= 100;
	private int mProgress=0;
	private int mHeight=3;
	
	private Paint mForegroundPaint;
	private Paint mBackgroudPaint;
	
	public YProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createPaints();
	}

	/**
	 * Only this constructor reads the progress attribute; the others start at 0.
	 */
	public YProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta=context.obtainStyledAttributes(attrs, R.styleable.RcStyle);
		// Initial progress comes from the progress attribute and defaults to 0.
		mProgress=ta.getInteger(R.styleable.RcStyle_progress, 0);
		createPaints();
		ta.recycle();
	}

	public YProgressBar(Context context) {
		super(context);
		createPaints();
	}

	private void createPaints(){
		if(mForegroundPaint==null){
			mForegroundPaint= new Paint();
			mForegroundPaint.setColor(Color.BLUE);
			mForegroundPaint.setStrokeWidth(mHeight);
		}
		if(mBackgroudPaint==null){
			mBackgroudPaint= new Paint();
			mBackgroudPaint.setColor(Color.GRAY);
			mBackgroudPaint.setStrokeWidth(mHeight);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the width from the spec and ignores the height spec, so the view is always mHeight
		// pixels tall.
		int w= MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(w, mHeight);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		int w = getWidth();
		int h = getHeight();
		float xstart = 0;
		float ystart = h/2.0f;
		// Float arithmetic: width 300, progress 40, max 100 gives an end of 120; a max of 0 yields
		// an infinite or NaN end rather than an exception.
		float xend = (float) w*mProgress/mMax;
		float yend = ystart;
		if(mBackgroudPaint!=null){
			canvas.drawLine(xstart, ystart, w, yend, mBackgroudPaint);
		}
		if(mForegroundPaint!=null){
			canvas.drawLine(xstart, ystart, xend, yend, mForegroundPaint);
		}
	}
	
	
	/**
	 * Does not invalidate, so a new max shows only on the next redraw.
	 */
	public void setMax(int max){
		mMax= max;
	}
	
	public void setProgress(int progress){
		if(mProgress!=progress){
			mProgress=progress;
			invalidate();
		}
	}
	
	/**
	 * Updates both stroke widths but does not request a layout, so the measured height follows
	 * only on the next measure pass.
	 */
	public void setHeight(int h){
		mHeight=h;
		mForegroundPaint.setStrokeWidth(mHeight);
		mBackgroudPaint.setStrokeWidth(mHeight);
	}

}
