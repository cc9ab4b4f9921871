/*
 * Confirmation dialog built on RcDialog2: it holds the message text and, once created, shows it in
 * a read-only EditText placed in the base dialog's scroll view. Button presses reach typed
 * negative and positive listeners.
 */
package braderix.views;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ScrollView;

import braderix.pack.R;

public class RcConfirmDialog extends RcDialog2 {

    public RcConfirmDialog(Context context) {
        super(context);
        mContext = context;
        initData();

    }

    /**
     * Set the text before the dialog is created; later calls do not update the EditText already
     * shown.
     */
    public void setText(CharSequence text) {
        mText = text;
    }

    public void setText(int text) {
        mText = getContext().getResources().getString(text);
    }

    private void initData() {
        mType = RcDialog2.RcDialogType.CONFIRM;
        mText = "";
        mTextView = null;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialog();
    }

    private void setDialog() {
        EditText editText = (EditText) getLayoutInflater().inflate(R.layout.rc_dialog_edittext, null);
        editText.setText(mText);
        // Disabled and without a background, the EditText reads as plain text.
        editText.setBackgroundDrawable(null);
        editText.setEnabled(false);
        // Runs after super.onCreate, which must already have set a layout holding this scroll
        // view.
        ScrollView scrollView = ((ScrollView) findViewById(R.id.rc_dialog_content_scrollview));
        scrollView.addView(editText);
    }

    @Override
    protected void onRcNegative() {
        // The stored listener is cast to this class's interface, so only listeners of that type
        // may be registered.
        if (mNegativeListener != null) {
            ((OnRcDialogNegativeListener) mNegativeListener).onRcDialogNegative();
        }
    }

    @Override
    protected void onRcPositive() {
        if (mPositiveListener != null) {
            ((OnRcDialogPositiveListener) mPositiveListener).onRcDialogPositive();
        }
    }

    public interface OnRcDialogNegativeListener extends BasicOnRcDialogNegativeListener {
        public void onRcDialogNegative();
    }

    public interface OnRcDialogPositiveListener extends BasicOnRcDialogPositiveListener {
        public void onRcDialogPositive();
    }

}
