package braderix.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import braderix.pack.R;

/**
 * Read-only message dialog. The cancel button is hidden, leaving only OK.
 */
public class RcMessageDialog extends RcDialog2{
	
	/**
	 * This class reads mText only in setDialog, so set it before the dialog is first shown.
	 */
	public void setText(CharSequence text) {
		mText = text;
	}
	
	public void setText(int text) {
		mText = getContext().getResources().getString(text);
	}
	
	public RcMessageDialog(Context context) {
		super(context);
		mContext = context;
		initData();
	}

	/**
	 * Initialize all the values
	 */
	private void initData() {
		mType = RcDialogType.MESSAGE;
		mText = "";
		mTextView = null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDialog();
		findViewById(R.id.rc_dialog_bottom_cancel).setVisibility(View.GONE);
	}
	
	/**
	 * Set the layout of the dialog
	 */
	private void setDialog() {
		EditText editText = (EditText)getLayoutInflater().inflate(R.layout.rc_dialog_edittext, null);
		editText.setText(mText);
		// No background and disabled, so the EditText shows as plain text that cannot be edited.
		editText.setBackgroundDrawable(null);
		editText.setEnabled(false);
		
		ScrollView scrollView = (ScrollView)findViewById(R.id.rc_dialog_content_scrollview);
		scrollView.addView(editText);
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
