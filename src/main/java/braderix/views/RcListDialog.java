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
 * One row per value. Tapping a row, or its operation icon, cancels the dialog and reports that
 * row's index. The bottom button bar is hidden.
 */
public class RcListDialog extends RcDialog2 {

	/********************** Variables **********************/
	// Values
	private ArrayList<String> values = new ArrayList<String>();
	private int operationImageResourceId;
	// Interface
	private OnRcListDialogOperationListener mOperationListener;
	
	public RcListDialog(Context context) {
		super(context);
		mContext = context;
		initData();
	}
	
	/********************** Getters and Setters **********************/
	
	public ArrayList<String> getListValues() {
		return this.values;
	}
	
	public void setValues(ArrayList<String> values) {
		// The list is kept by reference, not copied. Set it before the dialog is first shown,
		// because onCreate builds the rows from it only once.
		this.values = values;
	}
	
	public int getOperationImageResourceId() {
		return operationImageResourceId;
	}
	
	public void setOperationImageResourceId(int operationImageResourceId) {
		this.operationImageResourceId = operationImageResourceId;
	}

	/********************** Overrides **********************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setDialog();
		// The rows themselves act as the choice, so no OK/cancel buttons are needed.
		findViewById(R.id.rc_dialog_bottom_layout).setVisibility(View.GONE);
	}

	/********************** Initialization method **********************/
	
	/**
	 * Initialize all the values
	 */
	private void initData() {
		mType = RcDialogType.LIST;
		if (values != null)
			values.clear();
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
		
		// values must not be null here. An empty list leaves the content area empty.
		int count = values.size();
		for (int i = 0; i < count; i++) {
			View listView = getLayoutInflater().inflate(R.layout.rc_dialog_list, null);
			TextView textView = (TextView)listView.findViewById(R.id.rc_dialog_list_text);
			textView.setText(values.get(i));
			ImageView operationView = (ImageView)listView.findViewById(R.id.rc_dialog_list_operation);
			// 0 means no operation icon. GONE removes it from the row's layout entirely.
			if (operationImageResourceId == 0) {
				operationView.setVisibility(View.GONE);
			}
			else {
				operationView.setVisibility(View.VISIBLE);
				operationView.setImageResource(operationImageResourceId);
			}
			// The last row drops its divider so no line sits under the final entry.
			if (i == count - 1)
				listView.findViewById(R.id.rc_dialog_list_line).setVisibility(View.GONE);
			
			// Each listener captures its own copy of i, so row 2 always reports 2.
			final int index = i;
			
			listView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is cancelled before the callback runs.
					cancel();
					// Only this class's OnRcDialogPositiveListener gets the index. Any other
					// positive listener type is skipped.
					if (mPositiveListener != null && mPositiveListener instanceof OnRcDialogPositiveListener)
						((OnRcDialogPositiveListener)mPositiveListener).onRcDialogPositive(index);
				}
			});
			
			operationView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancel();
					if (mOperationListener != null)
						mOperationListener.onRcListDialogOperation(index);
				}
			});
			
			linearLayout.addView(listView);
		}
		
		// A ScrollView takes a single direct child, so all rows go into one LinearLayout first.
		ScrollView scrollView = (ScrollView)findViewById(R.id.rc_dialog_content_scrollview);
		scrollView.addView(linearLayout);
		
	}
	
	/********************** Buttons click listener **********************/
	
	/**
	 * Set listener for the dialog operation
	 * @param listener Listener instance
	 */
	public void setOnRcOperationListener(OnRcListDialogOperationListener listener) {
		mOperationListener = listener;
	}
	
	@Override
	protected void onRcNegative() {
		if (mNegativeListener != null) {
			;
		}
	}

	@Override
	protected void onRcPositive() {
		if (mPositiveListener != null) {
			;
		}
	}

	/********************** Interfaces **********************/
	
	/**
	 * Interface when the positive button is clicked
	 *
	 */
	public interface OnRcDialogPositiveListener extends RcDialog2.BasicOnRcDialogPositiveListener {
		void onRcDialogPositive(int index);
	}
	
	/**
	 * Interface when the negative button is clicked
	 *
	 */
	public interface OnRcDialogNegativeListener extends RcDialog2.BasicOnRcDialogNegativeListener {
		void onRcDialogNegative();
	}
	
	/**
	 * Interface when the operation button is clicked
	 *
	 */
	public interface OnRcListDialogOperationListener {
		void onRcListDialogOperation(int index);
	}
	
}
