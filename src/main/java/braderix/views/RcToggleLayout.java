/*
 * A settings row built from code that shows an optional black title, an optional gray description
 * under it, and an on/off label pinned to the right edge. Tapping anywhere on the row flips the
 * state. The constructor reads the attributes, creates the child TextViews, builds their
 * RelativeLayout rules and then adds them. The mIsOn field drives how the on/off label looks
 * through setOnOffView. A tap goes through onCheckedToggle and notifies the listener, while
 * setChecked only repaints the label.
 */
package braderix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import braderix.pack.R;

public class RcToggleLayout extends RelativeLayout {

    /**
     * Fixed ids let the RelativeLayout rules in setLp refer to siblings through LEFT_OF and BELOW,
     * so each id must stay distinct within this layout.
     */
    private static final int TITLE_ID = 1;
    private static final int CONTENT_ID = 2;
    private static final int ONOFF_ID = 3;

    private Context mContext;
    private TextView mTitleTextView;
    private TextView mContentTextView;
    private TextView mOnOffTextView;

    private String mTitleText;
    private String mContentText;
    /**
     * Current state. It is read from the "on" attribute, flipped on each tap and overwritten by
     * setChecked, and setOnOffView is what makes it visible.
     */
    private boolean mIsOn = false;

    private LayoutParams mTitleLp;
    private LayoutParams mContentLp;
    private LayoutParams mOnOffLp;

    /**
     * Pixel sizes that are applied with COMPLEX_UNIT_PX, so the value read from a dimension is not
     * scaled a second time.
     */
    private int mTitleTextSize = 0;
    private int mContentSize = 0;

    private OnCheckedChangedListener mOnCheckedChangedListener;

    public RcToggleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // Runs after the superclass constructor has applied the XML attributes, so the padding
        // from the dimens replaces any padding set in the layout file.
        setGlobal();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RcStyle);

        mTitleText = a.getString(R.styleable.RcStyle_title);
        mContentText = a.getString(R.styleable.RcStyle_content);
        mIsOn = a.getBoolean(R.styleable.RcStyle_on, false);

        // When the attribute is absent, the size falls back to the dimension resource.
        mTitleTextSize = a.getDimensionPixelSize(
                R.styleable.RcStyle_titleTextSize,
                getResources().getDimensionPixelSize(R.dimen.setttings_big));

        mContentSize = a.getDimensionPixelSize(
                R.styleable.RcStyle_contentTextSize,
                getResources().getDimensionPixelSize(R.dimen.setttings_small));

        // Every attribute read must come before recycle, because the TypedArray cannot be used
        // afterwards.
        a.recycle();

        // The order matters. createOnOffView needs mIsOn to be read already, and addViews needs
        // both the views and the layout params from setLp.
        createTitleView();
        createContentView();
        createOnOffView();
        setLp();
        addViews();

        // The whole row is the click target, not just the on/off label.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckedToggle();
            }
        });
    }

    /**
     * Flips the state, repaints and then notifies. For example, from off a tap sets mIsOn to true,
     * the label shows the on text and the listener receives true.
     */
    private void onCheckedToggle() {
        mIsOn = !mIsOn;
        setOnOffView();

        if (mOnCheckedChangedListener != null) {
            mOnCheckedChangedListener.onCheckedChanged(this, mIsOn);
        }
    }

    private void createTitleView() {
        // mTitleText is null when the title attribute is missing, so no title view is created and
        // addViews skips it.
        if (mTitleText != null) {
            mTitleTextView = new TextView(mContext);
            mTitleTextView.setId(TITLE_ID);
            mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
            mTitleTextView.setTextColor(getResources().getColor(R.color.black));
            mTitleTextView.setText(mTitleText);
            mTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    private void createContentView() {

        // As with the title, a missing content attribute leaves mContentTextView null and nothing
        // is added for it.
        if (mContentText != null) {
            mContentTextView = new TextView(mContext);
            mContentTextView.setId(CONTENT_ID);
            mContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContentSize);
            mContentTextView.setTextColor(getResources().getColor(R.color.gray));
            mContentTextView.setText(mContentText);
            mContentTextView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    private void createOnOffView() {
        mOnOffTextView = new TextView(mContext);
        mOnOffTextView.setId(ONOFF_ID);

        setOnOffView();
    }

    /**
     * Both branches set padding, background, text and gravity together, so repeated calls never
     * leave a mix of on and off styling. The on state pads the left side and aligns the text left,
     * while the off state pads the right side and aligns it right.
     */
    private void setOnOffView() {

        int padding = getResources().getDimensionPixelSize(R.dimen.rc_toggle_layout_onoff_padding_x);

        if (mIsOn) {

            mOnOffTextView.setPadding(padding, 0, 0, 0);
            mOnOffTextView.setBackgroundResource(R.drawable.ic_switch_on);
            mOnOffTextView.setText(R.string.on_short);
            mOnOffTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

        } else {

            mOnOffTextView.setPadding(0, 0, padding, 0);
            mOnOffTextView.setBackgroundResource(R.drawable.ic_switch_off);
            mOnOffTextView.setText(R.string.off_short);
            mOnOffTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }
    }

    private void setLp() {

        mTitleLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        mContentLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        mOnOffLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // The on/off label is vertically centred at the right edge. The title and content are
        // constrained to its left, so their width ends where the label begins.
        mOnOffLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        mOnOffLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        mTitleLp.addRule(RelativeLayout.LEFT_OF, ONOFF_ID);
        mTitleLp.addRule(ALIGN_PARENT_LEFT, TRUE);

        mContentLp.addRule(RelativeLayout.BELOW, TITLE_ID);
        mContentLp.addRule(RelativeLayout.LEFT_OF, ONOFF_ID);
        mContentLp.addRule(ALIGN_PARENT_LEFT, TRUE);
        // Gap between the title and the description, taken from a dimension resource.
        mContentLp.topMargin = getResources().getDimensionPixelSize(R.dimen.rc_toggle_layout_padding_y_space);

        // Centres the group of children vertically within the row's height.
        this.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Absent title or content views are skipped, so the row can be just the on/off label.
     */
    private void addViews() {
        if (mTitleTextView != null) {
            addView(mTitleTextView, mTitleLp);
        }
        if (mContentTextView != null) {
            addView(mContentTextView, mContentLp);
        }
        if (mOnOffLp != null) {
            addView(mOnOffTextView, mOnOffLp);
        }
    }

    /**
     * Horizontal and vertical padding both come from dimension resources and are applied
     * symmetrically.
     */
    private void setDimens() {
        int paddingx = getResources().getDimensionPixelSize(R.dimen.rc_toggle_layout_padding_x);
        int paddingy = getResources().getDimensionPixelSize(R.dimen.rc_toggle_layout_padding_y);
        setPadding(paddingx, paddingy, paddingx, paddingy);
    }

    private void setGlobal() {
        setDimens();
    }

    /**
     * Unlike a tap, this does not call the listener, so setting the state from code causes no
     * callback.
     */
    public void setChecked(boolean isChecked) {
        mIsOn = isChecked;
        setOnOffView();
    }

    public void setOnCheckedChangedListener(
            OnCheckedChangedListener onCheckedChangedListener) {
        // Only one listener is held. A new one replaces the previous one, and null stops the
        // callbacks.
        mOnCheckedChangedListener = onCheckedChangedListener;
    }

    /**
     * Receives the row that changed and its new state after a tap.
     */
    public interface OnCheckedChangedListener {
        void onCheckedChanged(RcToggleLayout layout, boolean isOn);
    }
}
