/*
 * A settings-style row built entirely in code: the constructor reads icon, text, indicator, tips
 * image, text size and text colour from RcStyle attributes, creates the child views, gives each a
 * RelativeLayout rule set and adds them. The order matters: setLp() must run before addViews(),
 * which attaches each child with its params. Indicator, tips and progress spinner all sit against
 * the right edge, and setLoading() swaps the spinner and the tips image. A click anywhere on the
 * row is forwarded to the registered listener.
 */
package braderix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import braderix.pack.R;

public class RcCommonRowView extends RelativeLayout {

    /**
     * Fixed child ids that the RIGHT_OF and LEFT_OF rules in setLp() refer to, so they must stay
     * distinct.
     */
    private static final int ICON_ID = 1;
    private static final int TEXT_ID = 2;
    private static final int INDICATOR_ID = 3;
    private static final int TIPS_ID = 4;
    private static final int PROGRESSBAR_ID = 5;

    private Context mContext;

    private Drawable mIcon;
    private Drawable mIndicator;
    private Drawable mTips;
    private String mText;
    /**
     * Already in pixels; it also sets the spinner's width and height.
     */
    private int mTextSize;
    private int mTextColor;
    private ImageView mIconImageView;
    private TextView mTextView;
    private ImageView mIndicatorImageView;
    private ImageView mTipsImageView;
    private ProgressBar mProgressBar;

    private LayoutParams mIconLp;
    private LayoutParams mTextLp;
    private LayoutParams mIndicatorLp;
    private LayoutParams mTipsLp;
    private LayoutParams mProgressBarLp;

    private OnCommonRowLayoutClickListener mOnCommonRowLayoutClickListener;

    public RcCommonRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Applies the row padding before any child is created.
        setGlobal();

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RcStyle);
        mIcon = ta.getDrawable(R.styleable.RcStyle_icon);
        mText = ta.getString(R.styleable.RcStyle_text);
        mIndicator = ta.getDrawable(R.styleable.RcStyle_indicator);
        mTips = ta.getDrawable(R.styleable.RcStyle_tips);
        // Falls back to a dimension resource and a colour resource when the attributes are absent.
        mTextSize = ta.getDimensionPixelSize(R.styleable.RcStyle_textSize,
                getResources().getDimensionPixelSize(R.dimen.setttings_big));
        mTextColor = ta.getColor(R.styleable.RcStyle_textColor,
                getResources().getColor(R.color.black));
        // The TypedArray is not read after this point.
        ta.recycle();
        createIconView();
        createTextView();
        createIndicatorView();
        createTipsView();
        createProgressBarView();
        setLp();
        addViews();

        // Makes the whole row the click target; with no listener set a click does nothing.
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mOnCommonRowLayoutClickListener != null) {
                    mOnCommonRowLayoutClickListener.onRowClick(RcCommonRowView.this);
                }
            }
        });
    }

    private void createTextView() {
        mTextView = new TextView(mContext);
        mTextView.setId(TEXT_ID);
        // COMPLEX_UNIT_PX because mTextSize came from getDimensionPixelSize; the default sp unit
        // would scale the value again.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        mTextView.setTextColor(mTextColor);
        // A missing text attribute shows as an empty row label.
        mTextView.setText(mText == null ? "" : mText);
        // Long labels are cut with an ellipsis at the end instead of pushing the indicator off the
        // row.
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
    }

    private void createIconView() {
        mIconImageView = new ImageView(mContext);
        mIconImageView.setId(ICON_ID);
        mIconImageView.setImageDrawable(mIcon);
    }

    private void createIndicatorView() {
        mIndicatorImageView = new ImageView(mContext);
        mIndicatorImageView.setId(INDICATOR_ID);
        mIndicatorImageView.setImageDrawable(mIndicator);
    }

    private void createTipsView() {
        mTipsImageView = new ImageView(mContext);
        mTipsImageView.setId(TIPS_ID);
        mTipsImageView.setImageDrawable(mTips);
    }

    private void createProgressBarView() {
        mProgressBar = new ProgressBar(mContext);
        mProgressBar.setId(PROGRESSBAR_ID);
        mProgressBar.setIndeterminate(false);
        mProgressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_style_spinner));
        // Hidden until setLoading(true).
        mProgressBar.setVisibility(GONE);
    }

    private void setLp() {

        mIconLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Full width, but bounded by the icon on the left and the indicator on the right, so the
        // text fills the gap between them.
        mTextLp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        mIndicatorLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mTipsLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mProgressBarLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // -1 is RelativeLayout.TRUE for rules that take no anchor view.
        mIconLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
        mIconLp.addRule(RelativeLayout.CENTER_VERTICAL, -1);

        mTextLp.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
        mTextLp.addRule(RelativeLayout.LEFT_OF, INDICATOR_ID);
        mTextLp.addRule(RelativeLayout.CENTER_VERTICAL, -1);

        mIndicatorLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        mIndicatorLp.addRule(RelativeLayout.CENTER_VERTICAL, -1);

        // Shares the right edge with the indicator and spinner, so these children overlap instead
        // of lining up.
        mTipsLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        mTipsLp.addRule(RelativeLayout.CENTER_VERTICAL, -1);

        mProgressBarLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        mProgressBarLp.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        // Square spinner as tall as the text, e.g. a 40px text size gives a 40x40 spinner.
        mProgressBarLp.width = mTextSize;
        mProgressBarLp.height = mTextSize;

        mTextLp.leftMargin = getResources().getDimensionPixelSize(R.dimen.setttings_icon_text_padding);
        mTextLp.rightMargin = getResources().getDimensionPixelSize(R.dimen.setttings_icon_text_padding);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Later children are drawn over earlier ones, so the spinner sits above the tips image, which
     * sits above the indicator.
     */
    private void addViews() {
        if (mIconImageView != null) {
            addView(mIconImageView, mIconLp);
        }
        if (mTextView != null) {
            addView(mTextView, mTextLp);
        }
        if (mIndicatorImageView != null) {
            addView(mIndicatorImageView, mIndicatorLp);
        }
        if (mTipsImageView != null) {
            addView(mTipsImageView, mTipsLp);
        }
        if (mProgressBar != null) {
            addView(mProgressBar, mProgressBarLp);
        }
    }

    private void setDimens() {
        int paddingx = getResources().getDimensionPixelSize(R.dimen.rc_toggle_layout_padding_x);
        int paddingy = getResources().getDimensionPixelSize(R.dimen.rc_toggle_layout_padding_y);
        setPadding(paddingx, paddingy, paddingx, paddingy);
    }

    private void setGlobal() {
        setDimens();
    }


    public void setOnCommonRowLayoutClickListener(OnCommonRowLayoutClickListener onRcLayoutClickListener) {
        this.mOnCommonRowLayoutClickListener = onRcLayoutClickListener;
    }

    public void setText(int resId) {
        mText = getResources().getString(resId);
        mTextView.setText(mText);
    }

    /**
     * text must be non-null, since toString() is called on it.
     */
    public void setText(CharSequence text) {
        mText = text.toString();
        mTextView.setText(mText);
    }

    public void setIcon(int resId) {
        mIcon = getResources().getDrawable(resId);
        mIconImageView.setImageDrawable(mIcon);
    }

    public void setIcon(Drawable dra) {
        mIcon = dra;
        mIconImageView.setImageDrawable(mIcon);
    }

    /**
     * A resId of 0 hides the tips image but keeps its space (INVISIBLE) and keeps the old
     * drawable.
     */
    public void setTips(int resId) {
        if (resId == 0) {
            mTipsImageView.setVisibility(View.INVISIBLE);
        } else {
            mTipsImageView.setVisibility(View.VISIBLE);
            mTips = getContext().getResources().getDrawable(resId);
            mTipsImageView.setImageDrawable(mTips);
        }
    }

    /**
     * Turning loading off always makes the tips image VISIBLE, even if setTips(0) had hidden it.
     */
    public void setLoading(boolean flag) {
        if (flag) {
            mProgressBar.setVisibility(View.VISIBLE);
            mTipsImageView.setVisibility(View.GONE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mTipsImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The callback receives the row itself, so one listener can serve several rows.
     */
    public interface OnCommonRowLayoutClickListener {
        public void onRowClick(View view);
    }
}
