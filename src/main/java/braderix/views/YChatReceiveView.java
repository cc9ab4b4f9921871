/*
 * A horizontal row for one received chat message: an avatar at the top left, a weighted
 * FrameLayout bubble holding both an image view and a read-only YEditText, then a hidden percent
 * badge and a timestamp along the bottom. The constructor reads the attributes, creates every
 * child, builds the layout params and then adds the children in display order. setContentType
 * decides whether the text or the image shows. The setters update children after construction, and
 * passing 0 or null to setIcon or setSrc hides that view instead of clearing it.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import braderix.pack.R;
import braderix.utils.UnitUtil;

/**
 * 主要用途：聊天VIew
 */
public class YChatReceiveView extends LinearLayout {

    /**
     * Ids for the children. LinearLayout and FrameLayout do not position by id, so they only
     * identify the views.
     */
    private final static int ICON_ID = 1;
    private final static int SRC_ID = 2;
    private final static int TEXT_ID = 3;
    private final static int CONTENT_ID = 4;
    private final static int PROGRESS_ID = 5;
    private final static int TIMESTAMP_ID = 6;
    /**
     * Changed only by setContentType. Following its branches, 1 and 5 show text and 2 shows the
     * image.
     */
    private int mType;          //消息类型
    /**
     * Shown in the badge as the number followed by "%". No range is enforced.
     */
    private int mProgress = 0;
    private int mTextSize;
    private int mTimestampSize;
    private int mTimestampColor;
    private int mTextColor;
    private Context mContext;
    private ImageView mIconImageView;
    private ImageView mSrcImageView;
    private YEditText mTextView;
    private FrameLayout mContentLayout;
    private TextView mProgressTextView;
    private TextView mTimestampTextView;
    private Drawable mIcon;
    private Drawable mSrc;
    private String mText;
    private String mTimestamp;
    private LayoutParams mIconLp;
    private FrameLayout.LayoutParams mSrcLp;
    private FrameLayout.LayoutParams mTextLp;
    private LayoutParams mContentLp;
    private LayoutParams mProgressLp;
    private LayoutParams mTimestampLp;

    public YChatReceiveView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        // Padding is set before the attributes are read and replaces any padding from the XML.
        setGlobal();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RcStyle);

        mIcon = a.getDrawable(R.styleable.RcStyle_icon);
        mSrc = a.getDrawable(R.styleable.RcStyle_src);
        mText = a.getString(R.styleable.RcStyle_text);
        mTextSize = a.getDimensionPixelSize(R.styleable.RcStyle_textSize,
                getResources().getDimensionPixelSize(R.dimen.im_chat_textsize_standard));

        // The timestamp size and colour come from resources rather than attributes. The progress
        // badge reuses the same text size.
        mTimestampSize = getResources().getDimensionPixelSize(R.dimen.font_small);
        mTimestampColor = getResources().getColor(R.color.font_gray2);

        mProgress = a.getInteger(R.styleable.RcStyle_progress, 0);

        mTextColor = a.getColor(R.styleable.RcStyle_textColor, getResources().getColor(R.color.black));

        a.recycle();

        // Each create method reads fields filled in just above. setLp and addViews must follow,
        // because addViews needs both the views and their params.
        createIconView();
        createSrcView();
        createTextView();
        createContentView();
        createTimestampView();
        createProgressView();
        setLp();
        addViews();
    }

    private void createIconView() {
        mIconImageView = new ImageView(mContext);
        mIconImageView.setId(ICON_ID);

        // The avatar view is created even without an icon, so setIcon can fill it later.
        if (mIcon != null) {
            mIconImageView.setImageDrawable(mIcon);
        }
    }

    private void createSrcView() {
        mSrcImageView = new ImageView(mContext);
        mSrcImageView.setId(SRC_ID);

        // The bubble background is applied only together with an image. The setSrc overloads
        // repeat this pairing.
        if (mSrc != null) {
            mSrcImageView.setImageDrawable(mSrc);
            mSrcImageView.setBackgroundResource(R.drawable.bg_im_msg_receive_selector);
        }
    }

    /**
     * A YEditText is used as a label. The cursor is hidden and focus is disabled so a tap does not
     * start editing.
     */
    private void createTextView() {
        mTextView = new YEditText(mContext);
        mTextView.setId(TEXT_ID);

        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        mTextView.setTextColor(mTextColor);
        // A null text attribute becomes an empty string.
        mTextView.setText(mText == null ? "" : mText);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setCursorVisible(false);
        mTextView.setFocusable(false);
        mTextView.setFocusableInTouchMode(false);
        mTextView.setBackgroundResource(R.drawable.bg_im_msg_receive_selector);
    }

    private void createContentView() {
        mContentLayout = new FrameLayout(mContext);
        mContentLayout.setId(CONTENT_ID);
        // 5dp padding on the top, right and bottom, and none on the left, because the avatar
        // already has a 7dp right margin.
        mContentLayout.setPadding(0, UnitUtil.dp2px(mContext, 5), UnitUtil.dp2px(mContext, 5), UnitUtil.dp2px(mContext, 5));
    }

    private void createProgressView() {
        mProgressTextView = new TextView(mContext);
        mProgressTextView.setId(PROGRESS_ID);
        mProgressTextView.setGravity(Gravity.CENTER);
        // The initial text comes from the progress attribute. For example, 40 shows "40%".
        mProgressTextView.setText(mProgress + "%");
        mProgressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTimestampSize);
        mProgressTextView.setBackgroundResource(R.drawable.ic_circle48);
        int padding = UnitUtil.dp2px(mContext, 2);
        mProgressTextView.setPadding(padding, padding, padding, padding);
        // Hidden until setProgress(true) is called.
        mProgressTextView.setVisibility(GONE);
    }

    private void createTimestampView() {
        mTimestampTextView = new TextView(mContext);
        mTimestampTextView.setId(TIMESTAMP_ID);
        mTimestampTextView.setSingleLine(true);
        mTimestampTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTimestampSize);
        mTimestampTextView.setTextColor(mTimestampColor);
    }

    private void setLp() {
        // Square avatar whose size comes from one dimension resource.
        mIconLp = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.my_portrait_size),
                getResources().getDimensionPixelSize(R.dimen.my_portrait_size));

        mSrcLp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        mTextLp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        mContentLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        mProgressLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        mTimestampLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // Keeps the avatar at the top when the bubble grows taller than it.
        mIconLp.gravity = Gravity.TOP;
        mIconLp.rightMargin = UnitUtil.dp2px(mContext, 7);

        // With weight 1, the bubble takes whatever width remains after the avatar, badge and
        // timestamp, which pushes those two views to the right end.
        mContentLp.weight = 1;

        mProgressLp.bottomMargin = UnitUtil.dp2px(mContext, 2);
        // The badge and timestamp both sit at the bottom, 2dp above the row's padding.
        mProgressLp.gravity = Gravity.BOTTOM;

        mTimestampLp.bottomMargin = UnitUtil.dp2px(mContext, 2);
        mTimestampLp.gravity = Gravity.BOTTOM;

        setOrientation(HORIZONTAL);
    }

    /**
     * The order of the addView calls is the left-to-right order. Inside the bubble the text is
     * added after the image, so it is drawn above the image if both are visible.
     */
    private void addViews() {
        if (mIconImageView != null) {
            addView(mIconImageView, mIconLp);
        }
        if (mSrcImageView != null) {
            mContentLayout.addView(mSrcImageView, mSrcLp);
        }
        if (mTextView != null) {
            mContentLayout.addView(mTextView, mTextLp);
        }
        if (mContentLayout != null) {
            addView(mContentLayout, mContentLp);
        }
        if (mProgressTextView != null) {
            addView(mProgressTextView, mProgressLp);
        }
        if (mTimestampTextView != null) {
            addView(mTimestampTextView, mTimestampLp);
        }

    }

    /**
     * 3dp padding on every side, converted to pixels through UnitUtil.
     */
    private void setDimens() {
        setPadding(UnitUtil.dp2px(mContext, 3), UnitUtil.dp2px(mContext, 3),
                UnitUtil.dp2px(mContext, 3), UnitUtil.dp2px(mContext, 3));
    }

    private void setGlobal() {
        setDimens();
    }

    /**
     * Looks up the string resource and passes it to the CharSequence overload.
     */
    public void setText(int resId) {
        String text = getResources().getString(resId);
        setText(text);
    }

    /**
     * Replaces the stored and displayed text, and also removes any click listener on the text
     * view.
     */
    public void setText(CharSequence text) {
        mText = text.toString();
        mTextView.setText(mText);
        //删除之前绑定的监听
        mTextView.setOnClickListener(null);
    }

    public void setTextColor(int color) {
        mTextColor = color;
        mTextView.setTextColor(mTextColor);
    }

    /**
     * The size is in pixels, the same unit the constructor uses.
     */
    public void setTextSize(float size) {
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * 0 hides the avatar. Any other id sets its drawable but leaves its visibility as it was.
     */
    public void setIcon(int resId) {
        if (resId == 0) {
            mIconImageView.setVisibility(GONE);
        } else {
            mIcon = getResources().getDrawable(resId);
            mIconImageView.setImageDrawable(mIcon);
        }
    }

    /**
     * Same rule as setIcon: 0 hides the image, otherwise the drawable and the bubble background
     * are applied together.
     */
    public void setSrc(int src) {
        if (src == 0) {
            mSrcImageView.setVisibility(GONE);
        } else {
            mSrc = getResources().getDrawable(src);
            mSrcImageView.setImageDrawable(mSrc);
            mSrcImageView.setBackgroundResource(R.drawable.bg_im_msg_receive_selector);
        }
    }

    public void setSrc(Bitmap bm) {
        if (bm == null) {
            mSrcImageView.setVisibility(GONE);
        } else {
            // The bitmap is wrapped in a BitmapDrawable so that it follows the same path as the
            // other overloads.
            mSrc = new BitmapDrawable(bm);
            mSrcImageView.setImageDrawable(mSrc);
            mSrcImageView.setBackgroundResource(R.drawable.bg_im_msg_receive_selector);
        }
    }

    /**
     * A null drawable hides the image, like 0 and a null bitmap in the other overloads.
     */
    public void setSrc(Drawable dra) {
        if (dra == null) {
            mSrcImageView.setVisibility(GONE);
        } else {
            mSrc = dra;
            mSrcImageView.setImageDrawable(mSrc);
            mSrcImageView.setBackgroundResource(R.drawable.bg_im_msg_receive_selector);
        }
    }

    /**
     * 消息发送或接收的百分比
     */
    public void setProgress(int progress) {
        // Updates only the badge text, not its visibility. For example, 75 shows "75%".
        mProgress = progress;
        mProgressTextView.setText(mProgress + "%");
    }

    /**
     * Shows or hides the badge without changing its number.
     */
    public void setProgress(boolean visiable) {
        mProgressTextView.setVisibility(visiable ? VISIBLE : GONE);
    }

    /**
     * Attaches the click to the image view only.
     */
    public void setSrcClick(OnClickListener listener) {
        mSrcImageView.setOnClickListener(listener);
    }

    /**
     * Attaches the long click to the text view. setText removes only the click listener and leaves
     * this one in place.
     */
    public void setTextLongClick(OnLongClickListener listener) {
        mTextView.setOnLongClickListener(listener);
    }

    public void setTimestamp(String timestamp) {
        mTimestamp = timestamp;
        mTimestampTextView.setText(mTimestamp);
    }

    public void setRichText(boolean markLink) {
        mTextView.setRichText(markLink);
    }

    public ImageView getIconView() {
        return mIconImageView;
    }

    public ImageView getSrcView() {
        return mSrcImageView;
    }

    /**
     * 接收消息类型
     **/
    public void setContentType(int type) {
        // Types 1 and 5 show the text and hide both the image and the badge. Type 2 hides the
        // text, shows the image and leaves the badge as it was. Any other value is only stored.
        this.mType = type;
        //文字
        if (mType == 1 || type == 5) {
            mTextView.setVisibility(VISIBLE);
            mSrcImageView.setVisibility(GONE);
            mProgressTextView.setVisibility(GONE);
        } else if (mType == 2) { //图片
            mTextView.setVisibility(GONE);
            mSrcImageView.setVisibility(VISIBLE);
        }
    }

    /**
     * 获取百分比
     */
    public int getPro() {
        // Returns the last value set through the attribute or setProgress(int).
        return mProgress;
    }

    /**
     * 获取接收消息的类型
     */
    public int getContentType() {
        // Returns the value last stored by setContentType, or 0 if it was never called.
        return mType;
    }
}
