/*
 * Shows a date picker dialog with three side-by-side scrolling columns of year, month and day
 * rows, built on the shared dialog frame of RcDialog2. The selected date lives in mYear, mMonth
 * and mDay. Each column is filled from an int array padded with a blank entry at both ends, so a
 * window three rows tall can show the selected value in its middle row. Tapping a row updates the
 * date, rebuilds the day column when the year or month changes, and refreshes the title, which
 * shows the date and its weekday. Shortly after show(), a timer posts a message that scrolls each
 * column to its selected value; OK then passes the date to the positive listener.
 */
package braderix.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import braderix.pack.R;
import braderix.utils.DateUtil;
import braderix.utils.UnitUtil;

/**
 * Listeners handed to the base-class setters must implement this class's own nested interfaces,
 * since onRcPositive and onRcNegative cast to them.
 */
public class RcDateDialog extends RcDialog2 {

	public interface OnRcDialogPositiveListener extends BasicOnRcDialogPositiveListener{
		void onRcDialogPositive(int year, int month, int day);
	}
	
	public interface OnRcDialogNegativeListener extends BasicOnRcDialogNegativeListener {
		void onRcDialogNegative();
	}
	
	private int mYear;
	private int mMonth;
	private int mDay;
	
	/**
	 * MAX_YEAR stays 0 until initMinMaxYear sets it to the current calendar year; the constructors
	 * call it before any clamping.
	 */
	public int MIN_YEAR = 1900;
	public int MAX_YEAR = 0;
	private int mMinYear;
	private int mMaxYear;
	
	/**
	 * Only HALF_ITEMS_COUNT is read by the layout code; the visible window height is written as
	 * itemHeight()*3 in setDialog.
	 */
	private final int ITEMS_COUNT = 3;
	private final int HALF_ITEMS_COUNT = 1;
	private final int FONT_SIZE = 24;
	private final int ITEM_PADDING = 6;
	
	private View mView;
	private ScrollView mYearScrollView;
	private ScrollView mMonthScrollView;
	private ScrollView mDayScrollView;
	
	private LinearLayout mYearLayout;
	private LinearLayout mMonthLayout;
	private LinearLayout mDayLayout;
	
	/**
	 * Indexed by weekday minus one, filled in initData from Sunday at index 0 to Saturday at index
	 * 6.
	 */
	private final String[] WEEK = new String[7];
	private int[] mYearData;
	private int[] mMonthData;
	private int[] mDayData;
	
	private int mItemHeight = 0;
	/**
	 * Computed on first use and cached: 24 sp of text plus 6 dp of padding above and below. Every
	 * row and the three-row container use this height, so the scroll offsets line up with row
	 * boundaries.
	 */
	private int itemHeight() {
		if(mItemHeight <= 0)
			mItemHeight = UnitUtil.sp2px(mContext, FONT_SIZE) + UnitUtil.dp2px(mContext, ITEM_PADDING*2);
		
		return mItemHeight;
	}
	
	/**
	 * Offsets count the rows above the selected one, and the leading blank row pushes the
	 * selection into the middle of the visible window; with mMinYear 1900 and mYear 2000, the
	 * offset is 100 rows, so 1999 is on top and 2000 is in the middle.
	 */
	private int yearScrollY() {
		return (mYear - mMinYear) * itemHeight();
	}
	private int monthScrollY() {
		return (mMonth - 1) * itemHeight();
	}
	private int dayScrollY() {
		return (mDay - 1) * itemHeight();
	}
	
	/**
	 * Holds the dialog only weakly, so a pending message does not keep a closed dialog reachable,
	 * and it does nothing once the dialog is no longer showing.
	 */
	private static class MyHandler extends Handler {
		private static final int WHAT_SCROLL = 1;
		
		WeakReference<RcDateDialog> mWeakDialog;
		MyHandler(RcDateDialog dlg) {
			mWeakDialog = new WeakReference<RcDateDialog>(dlg);
		}
		
		@Override
		public void handleMessage(Message msg) {
			RcDateDialog dlg = mWeakDialog.get();
			if(dlg == null || !dlg.isShowing())
				return;
			
			switch(msg.what) {
			case WHAT_SCROLL:
				dlg.mYearScrollView.smoothScrollTo(0, dlg.yearScrollY());
				dlg.mMonthScrollView.smoothScrollTo(0, dlg.monthScrollY());
				dlg.mDayScrollView.smoothScrollTo(0, dlg.dayScrollY());
				break;
			}
		}
	}
	/**
	 * Created during field initialisation, so its messages run on the thread that constructed the
	 * dialog.
	 */
	private MyHandler mHandler = new MyHandler(this);
	
	private void initMinMaxYear() {
		MIN_YEAR = 1900;
		MAX_YEAR = Calendar.getInstance().get(Calendar.YEAR);
		
		mMinYear = MIN_YEAR;
		mMaxYear = MAX_YEAR;
	}
	
	private String title(int year, int month, int day) {
		StringBuilder sb = new StringBuilder();
		sb.append(year).append("-").append(month).append("-").append(day);
		
		// getWeek must return 1 to 7, with 1 selecting the Sunday string, or the WEEK lookup goes
		// out of bounds.
		int week = DateUtil.getWeek(year, month, day);
		sb.append(WEEK[week - 1]);
		
		String ret = sb.toString();
		sb.setLength(0);
		
		return ret;
	}
	
	private void initData() {
		WEEK[0] = mContext.getResources().getString(R.string.sunday);
		WEEK[1] = mContext.getResources().getString(R.string.monday);
		WEEK[2] = mContext.getResources().getString(R.string.tuesday);
		WEEK[3] = mContext.getResources().getString(R.string.wednesday);
		WEEK[4] = mContext.getResources().getString(R.string.thursday);
		WEEK[5] = mContext.getResources().getString(R.string.friday);
		WEEK[6] = mContext.getResources().getString(R.string.saturday);
		
		// Runs after the base constructor has finished, so this type value replaces the MESSAGE
		// default set in RcDialog2.
		mType = RcDialogType.DATE;
		
		setTitle(title(mYear, mMonth, mDay));
	}
	
	public void setYear(int year) {
		// Clamped to the range set by initMinMaxYear, which is 1900 up to the current year.
		mYear = DateUtil.getReasonableYear(year, mMinYear, mMaxYear);
		setTitle(title(mYear, mMonth, mDay));
	}
	
	public void setMonth(int month) {
		mMonth = DateUtil.getReasonableMonth(month);
		setTitle(title(mYear, mMonth, mDay));
	}
	
	public void setDay(int day) {
		// Uses the stored year and month, so set those first for the day limit to match the
		// intended month.
		mDay = DateUtil.getReasonableDay(mYear, mMonth, day);
		setTitle(title(mYear, mMonth, mDay));
	}
	
	public RcDateDialog(Context context, int year, int month, int day) {
		super(context);
		mContext = context;

		initMinMaxYear();
		
		mYear = DateUtil.getReasonableYear(year, MIN_YEAR, MAX_YEAR);
		mMonth = DateUtil.getReasonableMonth(month);
		mDay = DateUtil.getReasonableDay(mYear, mMonth, day);
		
		initData();
	}
	
	public RcDateDialog(Context context) {
		super(context);
		mContext = context;

		initMinMaxYear();		
		initData();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDialog();
	}
	
	private void setDialog() {
		mView = getLayoutInflater().inflate(R.layout.rc_dialog_date, null);
		
		mYearScrollView = (ScrollView)mView.findViewById(R.id.rc_dialog_date_year_scrollview);
		mMonthScrollView = (ScrollView)mView.findViewById(R.id.rc_dialog_date_month_scrollview);
		mDayScrollView = (ScrollView)mView.findViewById(R.id.rc_dialog_date_day_scrollview);
		
		mYearLayout = (LinearLayout)mView.findViewById(R.id.rc_dialog_date_year_linearlayout);
		mMonthLayout = (LinearLayout)mView.findViewById(R.id.rc_dialog_date_month_linearlayout);
		mDayLayout = (LinearLayout)mView.findViewById(R.id.rc_dialog_date_day_linearlayout);
		
		setYearData();
		setMonthData();
		setDayData();
		
		initYearLayout();
		initMonthLayout();
		initDayLayout();
			
		// Hides the generic text area and puts the picker into the alternative relative container,
		// centred and exactly three rows tall.
		ScrollView sv = (ScrollView)findViewById(R.id.rc_dialog_content_scrollview);
		sv.setVisibility(View.GONE);
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.rc_dialog_content_relaview);
		rl.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				itemHeight()*3);
		rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		rl.addView(mView, rllp);
	}
	
	private void setYearData() {
		// One entry per year in range plus one blank at each end; for 1900 to 2024 that is 125 + 2
		// = 127 entries, with 1900 at index 1.
		int count = mMaxYear-mMinYear+1+2*HALF_ITEMS_COUNT;
		mYearData = new int[count];
		for(int i = mMinYear; i <= mMaxYear; i++) {
			mYearData[i-mMinYear+HALF_ITEMS_COUNT] = i;
		}
		for(int i = 0; i < HALF_ITEMS_COUNT; i++) {
			mYearData[i] = -1;
			mYearData[count-i-1] = -1;
		}
	}
	
	private void setMonthData() {
		int len = 12+2*HALF_ITEMS_COUNT;
		mMonthData = new int[len];
		for(int i = 0; i < len; i++) {
			if(i >= HALF_ITEMS_COUNT && i < len-HALF_ITEMS_COUNT) {
				// With one blank at each end, index 1 holds month 1 and index 12 holds month 12.
				mMonthData[i] = i+1-HALF_ITEMS_COUNT;
			} else
				mMonthData[i] = -1;
		}
	}
	
	private void setDayData() {
		int count = DateUtil.getDaysCount(mYear, mMonth)+2*HALF_ITEMS_COUNT;
		mDayData = new int[count];
		for(int i = 0; i < count; i++) {
			if(i >= HALF_ITEMS_COUNT && i < count-HALF_ITEMS_COUNT) {
				mDayData[i] = i+1-HALF_ITEMS_COUNT;
			} else
				mDayData[i] = -1;
		}
		// The last real day sits just before the trailing blank. Switching from January 31 to a
		// 28-day February gives count 30 and mDayData[28] = 28, so mDay drops to 28 before the
		// column is redrawn.
		if(mDay > mDayData[count-HALF_ITEMS_COUNT-1])
			mDay = mDayData[count-HALF_ITEMS_COUNT-1];
	}
	
	private void initYearLayout() {
		if(mYearData != null) {
			int len = mYearData.length;
			
			mYearLayout.removeAllViews();
			
			for(int i = 0; i < len; i++) {
				TextView tv = createTextView(1, mYearData[i]);
		        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
		        		(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight());
		        mYearLayout.addView(tv, lp);
			}
		}
	}
	
	private void initMonthLayout() {
		if(mMonthData != null) {
			int len = mMonthData.length;
			
			mMonthLayout.removeAllViews();
			
			for(int i = 0; i < len; i++) {
				TextView tv = createTextView(2, mMonthData[i]);
		        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
		        		(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight());
		        mMonthLayout.addView(tv, lp);
			}
		}
	}
	
	private void initDayLayout() {
		if(mDayData != null) {
			int len = mDayData.length;
			
			mDayLayout.removeAllViews();
			
			for(int i = 0; i < len; i++) {
				TextView tv = createTextView(3, mDayData[i]);
		        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
		        		(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight());
		        mDayLayout.addView(tv, lp);
			}
		}
	}
	
	/**
	 * type is 1 for year, 2 for month and 3 for day; -1 marks a blank padding row that shows
	 * nothing and ignores taps.
	 */
	private TextView createTextView(final int type, final int data) {
		TextView tv = new TextView(mContext);
		tv.setGravity(Gravity.CENTER);
		if(data != -1) {
			tv.setText(String.valueOf(data));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE);
			tv.setTextColor(mContext.getResources().getColor(R.color.black));
			// The current value gets the fixed focused colour while other rows keep the selector
			// drawable, which is the state newDataChecked swaps when the selection moves.
			if((type == 1 && data == mYear)
					|| type == 2 && data == mMonth
					|| type == 3 && data == mDay) 
				tv.setBackgroundColor(mContext.getResources().getColor(R.color.bg_list_item_focused));
			else
				tv.setBackgroundResource(R.drawable.bg_date_list_item_selector);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					newDataChecked(type, data);
				}
			});
		} else {
			tv.setText("");
			tv.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
			tv.setClickable(false);
		}
		return tv;
	}
	
	/**
	 * Moves the highlight by child index instead of rebuilding the column: index is value minus
	 * the column's first value plus one, so month 3 is child 3. Out-of-range children return null
	 * and are skipped.
	 */
	private void newDataChecked(int type, int data) {
		int oldData = 0;
		LinearLayout ll = null;
		int startData = 0;
		
		if(type == 1) {
			//year
			oldData = mYear;
			mYear = data;
			ll = mYearLayout;
			startData = mMinYear;
			
			// The day count depends on year and month, so the day column is rebuilt and mDay may
			// be clamped before the title is formed.
			setDayData();
			initDayLayout();
		} else if(type == 2) {
			//month
			oldData = mMonth;
			mMonth = data;
			ll = mMonthLayout;
			startData = 1;
			
			setDayData();
			initDayLayout();
		} else if(type == 3) {
			//day
			oldData = mDay;
			mDay = data;
			ll = mDayLayout;
			startData = 1;
		}
		
		int index = oldData-startData+HALF_ITEMS_COUNT;
		View v = ll.getChildAt(index);
		if(v != null)
			v.setBackgroundResource(R.drawable.bg_date_list_item_selector);
		index = data-startData+HALF_ITEMS_COUNT;
		v = ll.getChildAt(index);
		if(v != null)
			v.setBackgroundColor(mContext.getResources().getColor(R.color.bg_list_item_focused));
		
		setTitle(title(mYear, mMonth, mDay));
		// setTitle only stores the text, so initTitle pushes it into the visible title view.
		initTitle();
	}
	
	/**
	 * Separate from the base class's private timer; this one only triggers the first scroll to the
	 * selection, half a second after showing.
	 */
	private Timer mTimeoutTimer;
	@Override
	public void show() {
		super.show();
		
		if(mTimeoutTimer != null)
			mTimeoutTimer.cancel();
		mTimeoutTimer = new Timer();
		final Timer timer = mTimeoutTimer;
		mTimeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// One-shot: the task cancels its own timer thread once it has run.
				timer.cancel();
				//directly   invoke  on  other  thread is lethal
				if(mHandler != null && isShowing())
					mHandler.sendEmptyMessage(MyHandler.WHAT_SCROLL);				
			}
		}, 500L);
	}
	
	@Override
	protected void onRcNegative() {
		if(mNegativeListener != null)
			((OnRcDialogNegativeListener)mNegativeListener).onRcDialogNegative();
	}

	@Override
	protected void onRcPositive() {
		if(mPositiveListener != null)
			((OnRcDialogPositiveListener)mPositiveListener).onRcDialogPositive(mYear, mMonth, mDay);
	}

}
