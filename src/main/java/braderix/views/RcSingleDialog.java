package braderix.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import braderix.pack.R;

/**
 * Single-choice dialog. Tapping a row moves the focused radio icon. OK reports the chosen
 * position.
 */
public class RcSingleDialog extends RcDialog2 {

	/********************** Variables **********************/
	// Values
	private ArrayList<String> values = new ArrayList<String>();
	// Radio icons
	private ArrayList<ImageView> mRadioIconViews = new ArrayList<ImageView>();
	// Current position
	private int mCurrentPosition = -1;
	
	public RcSingleDialog(Context context) {
		super(context);
		mContext = context;
		initData();
	}
	
	/********************** Getters and Setters **********************/
	
	/**
	 * Get all values
	 * @return ArrayList<String> values
	 */
	public ArrayList<String> getValues() {
		return this.values;
	}
	
	/**
	 * Set all values
	 * @param values ArrayList<String> values
	 */
	public void setValues(ArrayList<String> values) {
		// Kept by reference. Set it before the first show, since onCreate builds the rows once.
		this.values = values;
	}
	
	/**
	 * Get current selection position
	 * @return Current selection position
	 */
	public int getCurrentPosition() {
		return mCurrentPosition;
	}
	
	/**
	 * Set current selection position
	 */
	public void setCurrentPosition(int position) {
		// Set it before the first show to preselect a row. -1 means nothing is selected.
		mCurrentPosition = position;
	}

	/********************** Overrides **********************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDialog();
	}

	/********************** Initialization method **********************/
	
	/**
	 * Initialize all the values
	 */
	private void initData() {
		mType = RcDialogType.SINGLE;
		if (values != null)
			values.clear();
		mCurrentPosition = -1;
		if (mRadioIconViews != null)
			mRadioIconViews.clear();
	}
	
	/**
	 * Set the layout of the dialog
	 */
	private void setDialog() {
		LinearLayout linearLayout = new LinearLayout(mContext);
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(linearParams);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		int count = values.size();
		for (int i = 0; i < count; i++) {
			View singleChoiceView = getLayoutInflater().inflate(R.layout.rc_dialog_single_choice, null);
			TextView textView = (TextView)singleChoiceView.findViewById(R.id.rc_dialog_single_choice_text);
			textView.setText(values.get(i));
			if (i == count - 1)
				singleChoiceView.findViewById(R.id.rc_dialog_single_choice_line).setVisibility(View.GONE);
			
			ImageView iconView = (ImageView)singleChoiceView.findViewById(R.id.rc_dialog_single_choice_icon);
			final int position = i;
			// Only the preselected row gets the focused icon. Other rows keep the layout's default
			// icon.
			if (mCurrentPosition != -1 && i == mCurrentPosition) {
				iconView.setImageResource(R.drawable.ic_single_choice_focused);
			}
			
			singleChoiceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mRadioIconViews is filled in row order, so a position indexes its own row's
					// icon.
					if (mCurrentPosition != -1) {
						mRadioIconViews.get(mCurrentPosition).setImageResource(R.drawable.ic_single_choice);
					}
					mCurrentPosition = position;
					mRadioIconViews.get(mCurrentPosition).setImageResource(R.drawable.ic_single_choice_focused);
				}
			});
			
			// Adding icons in row order keeps list index equal to row position.
			mRadioIconViews.add(iconView);
			linearLayout.addView(singleChoiceView);
		}
		
		ScrollView scrollView = (ScrollView)findViewById(R.id.rc_dialog_content_scrollview);
		scrollView.addView(linearLayout);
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
			((OnRcDialogPositiveListener)mPositiveListener).onRcDialogPositive(mCurrentPosition);
		}
	}

	/********************** Interfaces **********************/
	
	/**
	 * Interface when the positive button is clicked
	 *
	 */
	public interface OnRcDialogPositiveListener extends RcDialog2.BasicOnRcDialogPositiveListener {
		void onRcDialogPositive(int position);
	}
	
	/**
	 * Interface when the negative button is clicked
	 *
	 */
	public interface OnRcDialogNegativeListener extends RcDialog2.BasicOnRcDialogNegativeListener {
		void onRcDialogNegative();
	}
	
}
