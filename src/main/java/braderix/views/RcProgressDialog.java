package braderix.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import braderix.pack.R;

/**
 * Spinner or horizontal progress dialog. The button bar is hidden unless setCancelButton(true) is
 * called.
 */
public class RcProgressDialog extends RcDialog2 {

	/**
	 * setStyle ignores any value other than these two.
	 */
	public static final int SPINNER = 1;
	public static final int HORIZONTAL = 2;
	
	/********************** Variables **********************/
	// Progress View
	private TextView mProgressTextView;
	private ProgressBar mProgressBarSpinner;
	private ProgressBar mProgressBarHorizontal;
	
	public RcProgressDialog(Context context) {
		super(context);
		mContext = context;
		initData();
	}

	/********************** Overrides **********************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDialog();
		findViewById(R.id.rc_dialog_bottom_layout).setVisibility(View.GONE);
	}

	/********************** Initialization method **********************/
	
	/**
	 * Initialize all the values
	 */
	private void initData() {
		mType = RcDialogType.PROGRESS;
		mText = "";
		mProgressTextView = null;
		mProgressBarSpinner = null;
		mProgressBarHorizontal = null;
	}
	
	/**
	 * Set the layout of the dialog
	 */
	private void setDialog() {
		View progressView = getLayoutInflater().inflate(R.layout.rc_dialog_progress, null);
		mProgressBarSpinner = (ProgressBar)progressView.findViewById(R.id.rc_dialog_progress_bar_spinner);
		mProgressBarHorizontal = (ProgressBar)progressView.findViewById(R.id.rc_dialog_progress_bar_horizontal);
		mProgressTextView = (TextView)progressView.findViewById(R.id.rc_dialog_progress_text);
		
		ScrollView scrollView = (ScrollView)findViewById(R.id.rc_dialog_content_scrollview);
		scrollView.addView(progressView);
	}
	
	/********************** Public Methods **********************/

	/**
	 * Set the dialog progress
	 * @param progress dialog progress from 0 to 100
	 */
	public void setProgress(int progress) {
		// The views exist only after onCreate, so calls made before then change nothing. The value
		// is not clamped: 42 shows "42/100", 150 shows "150/100".
		if (mProgressBarHorizontal != null)
			mProgressBarHorizontal.setProgress(progress);
		setText(progress + "/100");
	}

	/**
	 * Set the dialog style
	 * @param style 
	 * 		<li>RcProgressDialog.SPINNER - Progress bar only</li>
	 * 		<li>RcProgressDialog.HORIZONTAL - Progress bar with progress text</li>
	 */
	public void setStyle(int style) {
		// Both helpers use views created in setDialog, so call this only after the dialog has been
		// shown.
		if (style == SPINNER) {
			setSpinner();
		}
		else if (style == HORIZONTAL) {
			setHorizontal();
		}
	}
	
	/**
	 * Set the style as spinner
	 */
	private void setSpinner() {
		mProgressBarHorizontal.setVisibility(View.GONE);
		mProgressTextView.setVisibility(View.GONE);
		mProgressBarSpinner.setVisibility(View.VISIBLE);
		
		// This is looked up from the dialog tree, which holds the same bar as mProgressBarSpinner
		// once setDialog has added it.
		ProgressBar progressBarSpinner = (ProgressBar)findViewById(R.id.rc_dialog_progress_bar_spinner);
		progressBarSpinner.setIndeterminate(false);
		// Swaps in the spinner drawable used by this dialog.
		progressBarSpinner.setIndeterminateDrawable(getContext().getResources().getDrawable(R.drawable.progress_style_spinner));
	}
	
	/**
	 * Set the style as horizontal
	 */
	private void setHorizontal() {
		mProgressBarSpinner.setVisibility(View.GONE);
		mProgressBarHorizontal.setVisibility(View.VISIBLE);
		mProgressTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * Set the text in the middle of the dialog
	 * @param text Text to be set
	 */
	private void setText(CharSequence text)
	{
		if (mProgressTextView != null)
			mProgressTextView.setText(text);
	}
	
	/**
	 * Set the text in the middle of the dialog
	 * @param text Text id from strings.xml to be set
	 */
	public void setText(int text) {
		setText(getContext().getResources().getString(text));
	}
	
	/**
	 * Set the cancel button of this dialog
	 * @param visiable True to show the button, or hide it
	 */
	public void setCancelButton(boolean visiable) {
		// false does nothing, so it does not hide a cancel button that is already shown. true
		// shows the bar with only cancel, since OK is hidden.
		if (visiable) {
			View cancelView = findViewById(R.id.rc_dialog_bottom_layout);
			cancelView.setVisibility(View.VISIBLE);
			cancelView.findViewById(R.id.rc_dialog_bottom_ok).setVisibility(View.GONE);
		}
	}

	/********************** Buttons click listener **********************/
	
	@Override
	protected void onRcNegative() {
		if (mNegativeListener != null) {
			((OnRcDialogNegativeListener)mNegativeListener).onRcDialogNegative();
		}
	}

	@Override
	protected void onRcPositive() {
		if (mPositiveListener != null) {
			((OnRcDialogPositiveListener)mPositiveListener).onRcDialogPositive();
		}
	}

	/********************** Interfaces **********************/
	
	/**
	 * Interface when the positive button is clicked
	 *
	 */
	public interface OnRcDialogPositiveListener extends RcDialog2.BasicOnRcDialogPositiveListener {
		void onRcDialogPositive();
	}
	
	/**
	 * Interface when the negative button is clicked
	 *
	 */
	public interface OnRcDialogNegativeListener extends RcDialog2.BasicOnRcDialogNegativeListener {
		void onRcDialogNegative();
	}
	
}
