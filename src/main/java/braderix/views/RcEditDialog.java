/*
 * Shows a single-line text input inside the RcDialog2 frame: text set beforehand is copied into an
 * inflated EditText when the dialog is created, and OK passes the field's current text to the
 * positive listener.
 */
package braderix.views;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ScrollView;

import braderix.pack.R;

public class RcEditDialog extends RcDialog2 {
		
	/**
	 * Null until the dialog has been created.
	 */
	public EditText getEditText() {
		return mTextView;
	}
		
	/*---public method---*/
	public void setText(CharSequence text) {
		// Read only by setDialog during creation, so calls after that do not change the field.
		mText = text;
	}

	public void setText(int text) {
		mText = getContext().getResources().getString(text);
	}
	
	public RcEditDialog(Context context) {
		super(context);
		mContext = context;
		initData();
	}
	
	private void initData() {
		mType = RcDialogType.EDIT;
		mText = "";
		mTextView = null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDialog();
	}
	
	private void setDialog() {
		mTextView = (EditText)getLayoutInflater().inflate(R.layout.rc_dialog_edittext, null);
		mTextView.setText(mText);

		ScrollView sv = (ScrollView) findViewById(R.id.rc_dialog_content_scrollview);
		// The EditText becomes the child of the shared scrolling content area from the base
		// layout.
		sv.addView(mTextView);
	}
	
	/*====override abstract method====*/
	@Override
	protected void onRcNegative() {
		if(mNegativeListener != null)
			((OnRcDialogNegativeListener)mNegativeListener).onRcDialogNegative();
	}

	@Override
	protected void onRcPositive() {
		if(mPositiveListener != null)
			((OnRcDialogPositiveListener)mPositiveListener).onRcDialogPositive(mTextView.getText().toString());
	}
	
	public interface OnRcDialogPositiveListener extends BasicOnRcDialogPositiveListener {
		void onRcDialogPositive(CharSequence text);
	}
	
	public interface OnRcDialogNegativeListener extends BasicOnRcDialogNegativeListener {
		void onRcDialogNegative();
	}

}
