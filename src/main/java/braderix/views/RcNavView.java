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
import android.widget.RelativeLayout;
import android.widget.TextView;

import braderix.pack.R;
import braderix.utils.UnitUtil;

/**
 * Tab-style item: an icon, text under it, and a "new" indicator and unread-count badge to the
 * icon's right. The indicator and badge share that spot.
 */
public class RcNavView extends RelativeLayout 
{
	/** 图标Id */
	private static final int ICON_ID = 1;
	/** 文字Id */
	private static final int TEXT_ID = 2;
	/** new数字提示Id */
	private static final int INDICATOR_ID = 3;
	/** 没读取的消息数目 */
	private static final int NUM_ID = 4;
	
	/** 图标 */
	private ImageView mIconImageView;
	/** 文字 */
	private TextView mTextView;
	/** new数字提示 */
	private ImageView mIndicatorImageView;
	/** 没读取的消息数目 */
	private TextView mNumTextView;
	
	// 图标相关
	/** 图标Drawable */
	private Drawable mIcon;
	// 文字相关
	/** 文字内容 */
	private String mText;
	/** 文字颜色 */
	private int mTextColor;
	/** 文字大小 */
	private int mTextSize;
	/** new数字提示的drawable */
	private Drawable mIndicator;
	/** 没读取的消息数目 */
	private String mNum;
	/** Context */
	private Context mContext;
	/** 图标模型 */
	private RelativeLayout.LayoutParams mIconLp;
	/** 文字模型 */
	private RelativeLayout.LayoutParams mTextLp;
	/** new数字提示 */
	private RelativeLayout.LayoutParams mIndicatorLp;
	/** 没读取的消息数目 */
	private RelativeLayout.LayoutParams mNumLp;
	
	/** 
	 * 构造函数
	 * @param context 上下文
	 * @param attrs 自定义属性
	 */
	public RcNavView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		// 全局设置
		setGlobal();
		
		// 提取自定义属性
		TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.RcStyle);
		mIcon = tArray.getDrawable(R.styleable.RcStyle_icon);
		mText = tArray.getString(R.styleable.RcStyle_text);
		mIndicator = getResources().getDrawable(R.drawable.ic_notify);
		mNum = tArray.getString(R.styleable.RcStyle_num);
		// The default is 10sp converted to pixels, because createTextView applies the size as
		// COMPLEX_UNIT_PX.
		mTextSize = tArray.getDimensionPixelSize(R.styleable.RcStyle_textSize, UnitUtil.sp2px(getContext(), 10));
		mTextColor = tArray.getColor(R.styleable.RcStyle_textColor, getResources().getColor(R.color.font_tab));
		// 回收资源
		tArray.recycle();
		
		// 创建图标
		createIconView();
		// 创建文字
		createTextView();
		// 创建new数字提示
		createIndicatorView();
		// 创建未读取的消息数目
		createNumView();
		// 布局设置
		setLp();
		// 添加视图
		addViews();
	}
	
	/**
	 * 创建文字
	 */
	private void createTextView()
	{
		mTextView = new TextView(mContext);
		// 设置Id
		mTextView.setId(TEXT_ID);
		// 文字大小
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		// 字体颜色
		mTextView.setTextColor(mTextColor);
		// 设置文字
		mTextView.setText(mText == null ? "":mText);
		// 单行显示
		mTextView.setSingleLine(true);
		// Ellipsize
		mTextView.setEllipsize(TextUtils.TruncateAt.END);
	}
	
	/**
	 * 创建图标
	 */
	private void createIconView()
	{
		mIconImageView = new ImageView(mContext);
		// 设置Id
		mIconImageView.setId(ICON_ID);
		// 设置图标
		mIconImageView.setImageDrawable(mIcon);
	}
	
	/**
	 * 创建new提示
	 */
	private void createIndicatorView()
	{
		mIndicatorImageView = new ImageView(mContext);
		// 设置Id
		mIndicatorImageView.setId(INDICATOR_ID);
		// 不可见且占位
		mIndicatorImageView.setVisibility(View.INVISIBLE);
		// 设置图标
		mIndicatorImageView.setImageDrawable(mIndicator);
	}
	
	/**
	 * 创建未读取的消息数目
	 */
	private void createNumView()
	{
		mNumTextView = new TextView(mContext);
		// 设置Id
		mNumTextView.setId(NUM_ID);
		// 字体大小
		mNumTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
		// 白色
		mNumTextView.setTextColor(getResources().getColor(R.color.white));
		// 单行显示
		mNumTextView.setSingleLine(true);
		// Ellipsize
		mNumTextView.setEllipsize(TextUtils.TruncateAt.END);
		// 背景
		mNumTextView.setBackgroundResource(R.drawable.bg_unreadcount);
		// 居中
		mNumTextView.setGravity(Gravity.CENTER);
		// 不显示
		if (mNum == null)
			mNumTextView.setVisibility(View.INVISIBLE);
		else
		{
			mNumTextView.setVisibility(View.VISIBLE);
			mNumTextView.setText(mNum);
		}
	}
	
	/**
	 * 布局设置
	 */
	private void setLp()
	{
		//图标模型
		mIconLp = new RelativeLayout.LayoutParams
				(-2, -2);
		//文字模型
		mTextLp = new RelativeLayout.LayoutParams
				(-2, -2);
		//new数字提示模型
		mIndicatorLp = new RelativeLayout.LayoutParams
				(-2, -2);
		//没读取的消息数目
		mNumLp = new RelativeLayout.LayoutParams
				(-2, -2);
		
		//设置水平居中
		mIconLp.addRule(RelativeLayout.CENTER_HORIZONTAL, 
				RelativeLayout.TRUE);
		//设置水平居中
		mTextLp.addRule(RelativeLayout.CENTER_HORIZONTAL, 
				RelativeLayout.TRUE);
		//置于图标之下
		mTextLp.addRule(RelativeLayout.BELOW, ICON_ID);
		//设置在图标右侧
		mIndicatorLp.addRule(RelativeLayout.RIGHT_OF,
				ICON_ID);
		//设置在图标右侧
		mNumLp.addRule(RelativeLayout.RIGHT_OF,
				ICON_ID);
		//边界
		mNumLp.leftMargin = UnitUtil.dp2px(getContext(), -10);
		//边框
		mNumTextView.setPadding(UnitUtil.dp2px(getContext(), 2)
				, UnitUtil.dp2px(getContext(), 2)
				, UnitUtil.dp2px(getContext(), 3)
				, UnitUtil.dp2px(getContext(), 2));
		// 设置居中
		setGravity(Gravity.CENTER);
	}
	
	/**
	 * 添加到容器中
	 */
	private void addViews()
	{
		if (mIconImageView != null)
			addView(mIconImageView, mIconLp);
		if (mTextView != null)
			addView(mTextView, mTextLp);
		if (mIndicatorImageView != null)
			addView(mIndicatorImageView, mIndicatorLp);
		if (mNumTextView != null)
			addView(mNumTextView, mNumLp);
	}
	
	/**
	 * 全局Dimension
	 */
	private void setDimens()
	{
		int padding = UnitUtil.dp2px(getContext(), 2);
		setPadding(padding, padding, padding, padding);
	}
	
	/**
	 * 全局设置
	 */
	private void setGlobal()
	{
		// 设置内边距
		setDimens();
	}
	
	/********************* Public *********************/
	
	/**
	 * 
	 * @param id 新内容id号
	 */
	public void setText(int id )
	{
		mText = getResources().getString(id);
		mTextView.setText(mText);
	}
	
	/**
	 * 
	 * @param text 新内容
	 */
	public void setText(CharSequence text)
	{
		// text must not be null.
		mText = text.toString();
		mTextView.setText(mText);
	}
	
	/**
	 * 
	 * @param color 新颜色
	 */
	public void setTextColor(int color)
	{
		mTextColor = color;
		mTextView.setTextColor(mTextColor);
	}
	
	/**
	 * 
	 * @param resId 图标资源Id
	 */
	public void setIcon(int resId)
	{
		mIcon = getResources().getDrawable(resId);
		mIconImageView.setImageDrawable(mIcon);
	}
	
	/**
	 * 
	 * @param dra 图标内容
	 */
	public void setIcon(Drawable dra)
	{
		mIcon = dra;
		mIconImageView.setImageDrawable(mIcon);
	}
	
	/**
	 * 
	 * @param num 设置要显示的未读取的消息数目
	 */
	public void setNum(String num)
	{
		// Showing a count hides the "new" indicator, since both sit right of the icon.
		setIndicatorGone();
		setNumVisiable();
		mNumTextView.setText(num);
	}
	
	/**
	 * 隐藏未读取的消息数目
	 */
	public void setNumGone()
	{
		// INVISIBLE, not GONE, so the badge keeps its space.
		mNumTextView.setVisibility(View.INVISIBLE);
	}
	/**
	 * 显示未读取的消息数目
	 */
	public void setNumVisiable()
	{
		mNumTextView.setVisibility(View.VISIBLE);
	}
	/**
	 * 隐藏new
	 */
	public void setIndicatorGone()
	{
		mIndicatorImageView.setVisibility(View.INVISIBLE);
	}
	/**
	 * 显示new
	 */
	public void setIndicatorVisiable()
	{
		mIndicatorImageView.setVisibility(View.VISIBLE);
	}
}
