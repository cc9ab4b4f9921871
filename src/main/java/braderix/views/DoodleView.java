/*
 * A finger-drawing surface: touch down starts a stroke in mPath, each move extends it with a
 * quadratic segment, and lifting the finger commits the stroke (or a single dot for a tap) onto an
 * off-screen bitmap. onDraw fills the background colour, creates that bitmap at view size on the
 * first draw, then paints the bitmap, any pending dot and the stroke in progress on top. The
 * bitmap holds finished strokes and mPath holds only the current one.
 */
package braderix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DoodleView extends View {
    /**
     * Replaced by init(), which every constructor calls.
     */
    private int mCanvasColor = Color.TRANSPARENT;

    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath;
    private Paint mBitmapPaint;
    private Paint mPaint;

    /**
     * A non-zero pair marks a tap dot still waiting to be drawn; move() zeroes it so a drag leaves
     * no extra dot.
     */
    private float mSinglePointX = 0;
    private float mSinglePointY = 0;

    /**
     * Previous touch point, used as the control point of the next quadTo segment.
     */
    private float mLastX;
    private float mLastY;

    public DoodleView(Context context) {
        super(context);

        mBitmap = null;
        init();
    }

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DoodleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mCanvasColor = 0xffffff00;

        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(8);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // Used only to blit the committed bitmap onto the view canvas.
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mPath = new Path();

    }

    /**
     * Committed strokes are drawn here, so getBitmap() returns the background colour plus every
     * finished stroke.
     */
    private void initBitmap(int w, int h) {
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);

        mCanvas.drawColor(mCanvasColor);
    }

    private void down(float x, float y) {
        mSinglePointX = x;
        mSinglePointY = y;
        mPath.reset();
        mPath.moveTo(x, y);
        mLastX = x;
        mLastY = y;
    }

    private void move(float x, float y) {
        mSinglePointX = 0;
        mSinglePointY = 0;
        // The curve uses the previous point as control and ends at the new one, e.g. last (10,10)
        // and now (20,15) gives control (10,10), end (20,15).
        mPath.quadTo(mLastX, mLastY, x, y);
        mLastX = x;
        mLastY = y;
        invalidate();
    }

    private void up(float x, float y) {
        // Ends the stroke at the last move point; the lift coordinates themselves are not used.
        mPath.lineTo(mLastX, mLastY);

        // a touch without movement leaves a single dot
        if (mSinglePointX != 0 && mSinglePointY != 0) {
            mCanvas.drawPoint(mSinglePointX, mSinglePointY, mPaint);
        }

        // Commits the stroke to the bitmap, then resets the path so drawPicture does not draw it a
        // second time.
        mCanvas.drawPath(mPath, mPaint);
        mPath.reset();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true below claims the gesture, so MOVE and UP events keep arriving after DOWN;
        // other actions are ignored.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                down(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                up(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                move(event.getX(), event.getY());
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(mCanvasColor);

        // Created lazily because getWidth() and getHeight() are only known once the view has been
        // laid out.
        if (mBitmap == null) {
            initBitmap(getWidth(), getHeight());
        }

        drawPicture(canvas);
    }

    private void drawPicture(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        if (mSinglePointX != 0 && mSinglePointY != 0) {
            canvas.drawPoint(mSinglePointX, mSinglePointY, mPaint);
        }
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Returns null until the first onDraw has run.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Paints the new colour over the whole bitmap, so an opaque colour hides strokes already
     * committed.
     */
    public void setCanvasColor(int color) {
        mCanvasColor = color;
        if (mCanvas != null) {
            mCanvas.drawColor(mCanvasColor);
        }
    }

    /**
     * The same Paint draws the live stroke and future commits, so the current stroke changes
     * colour too.
     */
    public void setPaintColor(int color) {
        mPaint.setColor(color);
    }

}
