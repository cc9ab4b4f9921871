/*
 * Base for the app's dialogs: a title bar, a content area that subclasses fill, and cancel/OK
 * buttons that call the subclass hooks onRcNegative and onRcPositive and then close. Title and
 * button texts are stored in fields and applied to views only when the dialog is created or
 * initTitle runs. An optional timeout starts a background Timer on each show(), which posts to a
 * Handler that dismisses the dialog if it is still showing; onStop cancels the timer and clears
 * the timeout, the handler and the logging identity.
 */
package braderix.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import braderix.pack.R;
import braderix.pack.ui.RcApplication;
import braderix.utils.LogUtil;

public abstract class RcDialog2 extends Dialog implements View.OnClickListener {

	public enum RcDialogType {
		MESSAGE, EDIT, SINGLE, CONFIRM, PROGRESS, LIST, DATE,
	};
	
	public interface BasicOnRcDialogNegativeListener {
	}
	
	public interface BasicOnRcDialogPositiveListener {
	}
	
	protected RcDialogType mType = RcDialogType.MESSAGE;
	protected CharSequence mTitle;
	protected CharSequence mText;
	protected EditText mTextView;
	protected BasicOnRcDialogNegativeListener mNegativeListener;
	protected BasicOnRcDialogPositiveListener mPositiveListener;
	private CharSequence mNegativeText;
	private CharSequence mPositiveText;
	
	protected Context mContext;
	protected Button mPositiveButton;
	protected Button mNegativeButton;
	
	protected boolean mCloseDialogWhenPositive = true;
	private long mTimeoutMills = 0L;
	
    private String mActName;
	
	protected RcDialog2(Context context) {
		super(context);
		
		// The activity's class name is kept only for the log lines written on show and on timeout.
		if(context instanceof Activity) {
			Activity aa = (Activity)context;
			mActName = aa.getClass().getCanonicalName();
		}
		
		mContext = context;
		initData();
		setCanceledOnTouchOutside(true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Window features have to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rc_dialog);
		
		mHandler = new MyHandler(this);
		
		//default init views
		initViews();
	}
	
	private void initViews() {
		initTitle();
		
		//bottom buttons
		mNegativeButton = (Button)findViewById(R.id.rc_dialog_bottom_cancel);
		mPositiveButton = (Button)findViewById(R.id.rc_dialog_bottom_ok);
		
		// Empty texts keep the layout's default labels. Texts set after the dialog has been
		// created are never applied, because this runs once from onCreate.
		if(!TextUtils.isEmpty(mNegativeText))
			mNegativeButton.setText(mNegativeText);
		if(!TextUtils.isEmpty(mPositiveText))
			mPositiveButton.setText(mPositiveText);
		
		mNegativeButton.setOnClickListener(this);
		mPositiveButton.setOnClickListener(this);
	}
	
	private void initData() {
		mTitle = "";
		mTextView = null;
		mNegativeListener = null;
		mPositiveListener = null;
	}
	
	protected void initTitle() {
		// title
		if (TextUtils.isEmpty(mTitle)) {
			// An empty title hides the whole title bar.
			findViewById(R.id.rc_dialog_title_layout).setVisibility(View.GONE);
		} else {
			TextView title = (TextView) findViewById(R.id.rc_dialog_title_message);
			title.setVisibility(View.VISIBLE);
			title.setText(mTitle);
		}		
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// Stores only; the view changes when initTitle next runs.
		mTitle = title;
	}
	
	@Override
	public void setTitle(int titleId) {
		Context context = RcApplication.getContext();
		mTitle = context.getResources().getString(titleId);
	}
	
	public void setCloseDialogWhenPositive(boolean flag) {
		mCloseDialogWhenPositive = flag;
	}
	
	public void setOnRcNegativeListener(CharSequence text, BasicOnRcDialogNegativeListener listener) {
		mNegativeText = text;
		mNegativeListener = listener;
	}
	
	public void setOnRcPositiveListenerListener(CharSequence text, BasicOnRcDialogPositiveListener listener) {
		mPositiveText = text;
		mPositiveListener = listener;
	}
	
	abstract protected void onRcNegative();
	abstract protected void onRcPositive();
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.rc_dialog_bottom_cancel:
			onRcNegative();
			cancel();
			break;
		case R.id.rc_dialog_bottom_ok:
			onRcPositive();

			// Reset after each OK, so setCloseDialogWhenPositive(false) keeps the dialog open for
			// one OK press only.
			if(mCloseDialogWhenPositive)
				cancel();
			mCloseDialogWhenPositive = true;
			break;
		// Any other view that uses this dialog as its click listener closes it.
		default:
			cancel();
			break;
		}
	}
	
	protected int maxDialogBodyHeight() {
		int height = RcApplication.getContext().getScreenHeight();
		int ret;
		// Bands by screen height: a height of 800 falls in the middle band and gives 300.
		if(height <= 480)
			ret = 240;
		else if(height <= 960)
			ret = 300;
		else
			ret = 360;
		return ret;
	}
	
	//////////time out//////////
	private static class MyHandler extends Handler{
		private static final int WHAT_CANCEL_TIMEOUT = 1;
		
		WeakReference<RcDialog2> mWeakDialog;
		
		MyHandler(RcDialog2 dlg) {
			mWeakDialog = new WeakReference<RcDialog2>(dlg);
		}
		
	    @Override
	    public void handleMessage(Message msg) {
	    	RcDialog2 dlg = mWeakDialog.get();
	    	
	    	if(dlg == null || !dlg.isShowing()) return;
	    	
	    	switch(msg.what) {
	    	case WHAT_CANCEL_TIMEOUT:
	    		LogUtil.i("RcDialog2", "cur act name is " + (dlg.mActName == null ? "NULL" : dlg.mActName));
	       		LogUtil.i("RcDialog2", "cur dlg id=" + dlg.mId);
	       		// Dismisses the dialog once its timeout runs out, provided it is still showing.
	       		dlg.dismiss();
	    		break;
	    	}
	    }
	}
	private MyHandler mHandler;
	private Timer mTimeoutTimer;
	protected void cancelTimeoutTimer() {
		if(mTimeoutTimer != null) {
    		mTimeoutTimer.cancel();
    		mTimeoutTimer = null;
    	}
	}
	public void setTimeout(long timeout) {
		mTimeoutMills = timeout;
	}
	private final String TAG = "RcDialog2";
	/**
	 * Set to the show time in milliseconds, so a show log line and later close or timeout lines
	 * can be matched.
	 */
	private long mId;
    @Override
    public void show() {
    	super.show();
    	// Recreated here because onStop clears it, which lets a dialog be shown again after it was
    	// stopped.
    	if(mHandler == null)
    		mHandler = new MyHandler(this);
    	
    	mId = System.currentTimeMillis();
    	LogUtil.i(TAG, "show rcdialog " + (mActName == null ? "NULL" : mActName) + ",id=" + mId + ",timeout=" + mTimeoutMills);
    	// A timeout of 0 means no auto-dismiss; any earlier timer is cancelled before a new one
    	// starts.
    	if(mTimeoutMills != 0) {
    		cancelTimeoutTimer();
	    	mTimeoutTimer = new Timer();
	    	mTimeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(mHandler != null && isShowing())
						mHandler.sendEmptyMessage(MyHandler.WHAT_CANCEL_TIMEOUT);
				}
			}, mTimeoutMills);
    	}
    }
    
	@Override
	protected void onStop() {
    	LogUtil.i(TAG, "close rcdialog id=" + mId);
    	cancelTimeoutTimer();
    	// Clearing the timeout means each later show needs another setTimeout call to
    	// auto-dismiss; the activity name is also cleared, so later log lines show NULL.
    	mTimeoutMills = 0L;
		mHandler = null;
		mActName = null;
    	mId = 0;
		super.onStop();
	}
}
