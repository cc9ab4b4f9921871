/*
 * Builds one sent chat message as a horizontal row with an error indicator, a timestamp, a
 * percentage badge, a content frame and a portrait icon, from left to right. The constructor reads
 * styled attributes, creates each child view, builds the layout params, then attaches the
 * children. setLp must run before addViews, because addViews passes those params in. Later setters
 * change the child views directly, and setContentType switches the frame between its text and
 * image children. The indicator, the badge and the icon start hidden.
 */
package braderix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import braderix.pack.R;
import braderix.utils.UnitUtil;

public class YChatSendView extends LinearLayout {

    private ImageView mIndicatorImageView;
    private TextView mTimestampTextView;
    private TextView mProgressTextView;
    private ImageView mSrcImageView;
    private FrameLayout mContentLayout;
    private YEditText mTextView;
    private ImageView mIconImageView;

    private Drawable mIndicator;
    private String mTimestamp;
    private int mProgress = 0;
    private Drawable mSrc;
    private String mText;
    private int mTextSize;
    private int mTimestampSize;
    private int mTimestampColor;
    /**
     * Holds the last value passed to setContentType, and stays 0 until the first call.
     */
    private int mType;
    private int mTextColor;
    private Drawable mIcon;

    private Context mContext;

    private LinearLayout.LayoutParams mIconLp;
    private LinearLayout.LayoutParams mIndicatorLp;
    private LinearLayout.LayoutParams mTimestampLp;
    private LinearLayout.LayoutParams mProgressLp;
    private FrameLayout.LayoutParams mSrcLp;
    private FrameLayout.LayoutParams mTextLp;
    private LinearLayout.LayoutParams mContentLp;

    /**
     * Ids given to the child views through setId, one per child from 1 to 7.
     */
    private static final int INDICATOR_ID = 1;
    private static final int TIMESTAMP_ID = 2;
    private static final int PROGRESS_ID = 3;
    private static final int SRC_ID = 4;
    private static final int TEXT_ID = 5;
    private static final int CONTENT_ID = 6;
    private static final int ICON_ID = 7;
    
    public YChatSendView(Context context, AttributeSet attrs) {
        // setGlobal runs before the attributes are read, so the row's 3dp padding on every side is
        // in place from the start.
        super(context, attrs);
        mContext = context;
        setGlobal();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RcStyle);

        mIcon = typedArray.getDrawable(R.styleable.RcStyle_icon);
        
        mIndicator = typedArray.getDrawable(R.styleable.RcStyle_indicator);
        // A missing indicator attribute falls back to the error drawable, so the indicator image
        // is never null after construction.
        if (mIndicator == null) {
            mIndicator = getResources().getDrawable(R.drawable.ic_im_error);
        }
        mSrc = typedArray.getDrawable(R.styleable.RcStyle_src);
        mText = typedArray.getString(R.styleable.RcStyle_text);
        // The text size comes from the attribute in pixels, or else from the standard chat text
        // dimension; the timestamp size and color always come from resources.
        mTextSize = typedArray.getDimensionPixelSize(R.styleable.RcStyle_textSize, getResources().getDimensionPixelSize(R.dimen.im_chat_textsize_standard));
        mTimestampSize = getResources().getDimensionPixelSize(R.dimen.font_small);
        mTimestampColor = getResources().getColor(R.color.font_gray2);
        mProgress = typedArray.getInteger(R.styleable.RcStyle_progress, 0);
        mTextColor = typedArray.getColor(R.styleable.RcStyle_textColor, getResources().getColor(R.color.black));
        // Every attribute is read before this line, since the TypedArray must not be used after it
        // is recycled.
        typedArray.recycle();

        // The create methods only build views; the views are attached later by addViews.
        createIndicatorView();
        createTimestampView();
        createProgressView();
        createSrcView();
        createTextView();
        createContentView();
        createIconView();
        setLp();
        addViews();
    }

    private void createIndicatorView() {
        mIndicatorImageView = new ImageView(mContext);
        mIndicatorImageView.setId(INDICATOR_ID);
        // The constructor guarantees a drawable here, so the indicator always gets an image,
        // though it stays hidden until setError(true).
        if (null != mIndicator) {
            mIndicatorImageView.setImageDrawable(mIndicator);
        }
        mIndicatorImageView.setVisibility(GONE);
    }

    private void createSrcView() {
        mSrcImageView = new ImageView(mContext);
        mSrcImageView.setId(SRC_ID);
        // The bubble background is only applied when there is an image, so an empty image view
        // draws no bubble.
        if (null != mSrc) {
            mSrcImageView.setImageDrawable(mSrc);
            mSrcImageView.setBackgroundResource(R.drawable.bg_im_msg_send_selector);
        }
    }

    private void createTextView() {
        mTextView = new YEditText(mContext);
        mTextView.setId(TEXT_ID);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        mTextView.setTextColor(mTextColor);
        // A missing text attribute becomes an empty string rather than null.
        mTextView.setText(null == mText ? "" : mText);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        // Hiding the cursor and turning off focus makes the edit field act as a read-only label,
        // while it can still receive long clicks.
        mTextView.setCursorVisible(false);
        mTextView.setFocusable(false);
        mTextView.setFocusableInTouchMode(false);
        mTextView.setBackgroundResource(R.drawable.bg_im_msg_send_selector);
    }
    
    private void createContentView() {
        mContentLayout = new FrameLayout(mContext);
        mContentLayout.setId(CONTENT_ID);
        // Gives 6dp on the left and 5dp on top and bottom, with no right padding.
        mContentLayout.setPadding(UnitUtil.dp2px(mContext, 6), UnitUtil.dp2px(mContext, 5), 0, UnitUtil.dp2px(mContext, 5));
    }
    
    private void createTimestampView() {
        mTimestampTextView = new TextView(mContext);
        mTimestampTextView.setId(TIMESTAMP_ID);
        mTimestampTextView.setSingleLine(true);
        mTimestampTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTimestampSize);
        mTimestampTextView.setTextColor(mTimestampColor);
    }

    private void createProgressView() {
        mProgressTextView = new TextView(mContext);
        mProgressTextView.setId(PROGRESS_ID);
        mProgressTextView.setGravity(Gravity.CENTER);
        // The badge shows the stored percentage, for example "0%" by default.
        mProgressTextView.setText(mProgress + "%");
        // The badge uses the timestamp font size and sits on a circular background.
        mProgressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTimestampSize);
        mProgressTextView.setBackgroundResource(R.drawable.ic_circle48);
        int padding = UnitUtil.dp2px(mContext, 2); 
        mProgressTextView.setPadding(padding, padding, padding, padding);
        mProgressTextView.setVisibility(GONE);
    }

    private void createIconView() {
        mIconImageView = new ImageView(mContext);
        mIconImageView.setId(ICON_ID);
        if (null != mIcon) {
            mIconImageView.setImageDrawable(mIcon);
        }
        mIconImageView.setVisibility(GONE);
    }
    
    private void setLp() {
        mIndicatorLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mTimestampLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mProgressLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mSrcLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mTextLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mContentLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mIconLp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.my_portrait_size), getResources().getDimensionPixelSize(R.dimen.my_portrait_size));
        // Weight 1 makes the content frame take all leftover width, which pushes the icon to the
        // right edge of the row.
        mContentLp.weight = 1;
        mProgressLp.bottomMargin = UnitUtil.dp2px(mContext, 2);
        // The indicator, timestamp and badge all align to the bottom with a 2dp margin, so they
        // line up with the bottom of the bubble.
        mProgressLp.gravity = Gravity.BOTTOM;
        mTimestampLp.bottomMargin = UnitUtil.dp2px(mContext, 2);
        mTimestampLp.gravity = Gravity.BOTTOM;
        mIndicatorLp.bottomMargin = UnitUtil.dp2px(mContext, 2);
        mIndicatorLp.gravity = Gravity.BOTTOM;
        // The icon is a fixed square of the portrait size, pinned to the top with a 7dp gap from
        // the content.
        mIconLp.gravity = Gravity.TOP;
        mIconLp.leftMargin = UnitUtil.dp2px(mContext, 7);
        
        setOrientation(HORIZONTAL);
    }
    

    private void addViews() {
        // The order of the addView calls fixes the left-to-right order of the children in the row.
        if (mIndicatorImageView != null) {
            addView(mIndicatorImageView, mIndicatorLp);
        }
        if (mTimestampTextView != null) {
            addView(mTimestampTextView, mTimestampLp);
        }
        if (mProgressTextView != null) {
            addView(mProgressTextView, mProgressLp);
        }
        
        if (mSrcImageView != null) {
            // The image is added to the frame before the text, so the text is drawn above it when
            // both are visible.
            mContentLayout.addView(mSrcImageView, mSrcLp);
        }
        if (mTextView != null) {
            mContentLayout.addView(mTextView, mTextLp);
        }
        if (mContentLayout != null) {
            addView(mContentLayout, mContentLp);
        }
        
        if (mIconImageView != null) {
            addView(mIconImageView, mIconLp);
        }
        
    }

    private void setDimens() {
        setPadding(UnitUtil.dp2px(mContext, 3), UnitUtil.dp2px(mContext, 3), UnitUtil.dp2px(mContext, 3), UnitUtil.dp2px(mContext, 3));
    }

    private void setGlobal() {
        setDimens();
    }
    
    public void setText(final int resid) {
        // Resolves the string resource and hands it to the CharSequence overload.
        setText(getResources().getString(resid));
    }
    
    public void setText(final CharSequence text) {
        // text must not be null, because toString is called on it.
        mText = text.toString();
        mTextView.setText(mText);
    }
    
    public void setTextColor(int color) {
        mTextColor = color;
        mTextView.setTextColor(mTextColor);
    }

    public void setTextSize(float size) {
        // size is read as raw pixels, not sp.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Acts on the indicator view, not the icon view. A value of 0 hides the indicator but keeps
     * its old image, and a non-zero id swaps the image without changing visibility.
     */
    public void setIcon(final int resid) {
        if (resid == 0) {
            mIndicatorImageView.setVisibility(GONE);
        } else {
            mIndicator = getResources().getDrawable(resid);
            mIndicatorImageView.setImageDrawable(mIndicator);
        }
    }

    public void setSrc(final int src) {
        // A value of 0 only hides the image view. A later non-zero id sets the drawable and bubble
        // background but leaves visibility unchanged, so setContentType(2) is what shows it again.
        if (src == 0) {
            mSrcImageView.setVisibility(GONE);
        } else {
            mSrc = getResources().getDrawable(src);
            mSrcImageView.setImageDrawable(mSrc);
            mSrcImageView.setBackgroundResource(R.drawable.bg_im_msg_send_selector);
        }
    }
    
    /**
     * Wraps the bitmap in a BitmapDrawable; a null bitmap hides the view in the same way resource
     * id 0 does.
     */
    public void setSrc(Bitmap bm) {
        if (null == bm) {
            mSrcImageView.setVisibility(GONE);
        } else {
            mSrc = new BitmapDrawable(bm);
            mSrcImageView.setImageDrawable(mSrc);
            mSrcImageView.setBackgroundResource(R.drawable.bg_im_msg_send_selector);
        }
    }
    
    /**
     * A null drawable hides the image view; any other value replaces the stored image and restores
     * the bubble background.
     */
    public void setSrc(Drawable dra) {
        if (null == dra) {
            mSrcImageView.setVisibility(GONE);
        } else {
            mSrc = dra;
            mSrcImageView.setImageDrawable(mSrc);
            mSrcImageView.setBackgroundResource(R.drawable.bg_im_msg_send_selector);
        }
    }
    
    public void setProgress(final int progress) {
        // The value is not clamped, so 150 shows as "150%" and -5 as "-5%".
        mProgress = progress;
        mProgressTextView.setText(mProgress + "%");
    }

    public void setProgress(final boolean visiable){
        // Controls only whether the badge is shown; the number it displays is set by the int
        // overload.
        mProgressTextView.setVisibility(visiable ? VISIBLE : GONE);
    }
    
    public void setError(final boolean flag) {
        // true shows the indicator and false hides it, whatever image the indicator currently
        // holds.
        mIndicatorImageView.setVisibility(flag ? VISIBLE : GONE);
    }

    public void setErrorClick(OnClickListener listener){
    	mIndicatorImageView.setOnClickListener(listener);
    }
 
    public void setSrcClick(OnClickListener listener){
    	mSrcImageView.setOnClickListener(listener);
    }
    
    public void setTextLongClick(View.OnLongClickListener listener){
        mTextView.setOnLongClickListener(listener);
    }
    
    public void setTimestamp(String timestamp) {
        mTimestamp = timestamp;
        mTimestampTextView.setText(mTimestamp);
    }
    
    public void setRichText(boolean markLink){
    	// Passes the flag to YEditText's own rich text handling.
    	mTextView.setRichText(markLink);
    }
    
    /**
     * Returns the live child view, so changes made by the caller show up directly in this row.
     */
    public ImageView getSrcView(){
        return mSrcImageView;
    }

    public ImageView getIconView(){
        return mIconImageView;
    }
    
    /** Types 1 and 5 show the text view, type 2 shows the image view. */
    public void setContentType(int type){
        mType = type;
        // Any type other than 1, 5 or 2 is stored but leaves every visibility as it was. Type 2
        // also leaves the progress badge as it was.
        if (mType == 1 || type == 5) {
            mTextView.setVisibility(VISIBLE);
            mSrcImageView.setVisibility(GONE);
            mProgressTextView.setVisibility(GONE);
        } else if (mType == 2) {
            mTextView.setVisibility(GONE);
            mSrcImageView.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns the stored type, including values that changed no visibility.
     */
    public int getContentType(){
        return mType;
    }
}
