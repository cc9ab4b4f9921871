/*
 * Lets the user edit a string passed in through intent extras and sends the edited text back as
 * the activity result. getIntentData reads the title, the length bounds, the line settings, the
 * hint and the space-trimming flags, then trims and truncates the starting content. initViews,
 * which must run after it, applies those settings to the EditText and attaches a watcher that
 * keeps a "length/max" counter and rolls back edits that go over the maximum. The right title
 * button trims again, checks the bounds and returns RESULT_OK with a "content" extra; the left
 * button returns RESULT_CANCELED.
 */
package braderix.pack.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import braderix.pack.R;
import braderix.utils.StringUtil;

public class TextEditorActivity extends BasicActivity {
	
	private TextView mWordsView;
	private EditText mContentEditText;
	private String mTitle;
	/**
	 * When true, an empty result passes the check in clickTitleRight even if mMinWords is above
	 * zero.
	 */
	private boolean mEmptyAllowed; 
	/**
	 * Both bounds are measured with StringUtil.getASCLength, not String.length; they default to 1
	 * and Integer.MAX_VALUE.
	 */
	private int mMinWords;
	private int mMaxWords;
	/**
	 * When false, leading spaces are stripped from both the starting text and the submitted text;
	 * mSuffixEmptyValid does the same for trailing spaces.
	 */
	private boolean mPrefixEmptyValid;
	private boolean mSuffixEmptyValid;
	private boolean mSingleLine;
	/**
	 * Read from the intent only for multi-line editing; in single-line mode both stay 0 and are
	 * never applied.
	 */
	private int mDefaultLines;
	private int mMaxLines;
	private String mHint;
	private String mOldContent;
	private String mNewContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_editor_main);
		getIntentData();
		initViews();
		showInputMethodDelay(mContentEditText);
	}
	
	private void getIntentData(){
		Intent intent = getIntent();
		mTitle = intent.getStringExtra("title");
		mEmptyAllowed = intent.getBooleanExtra("empty_allowed", false);
		mMinWords = intent.getIntExtra("min_words", 1);
		mMaxWords = intent.getIntExtra("max_words", Integer.MAX_VALUE);
		mSingleLine = intent.getBooleanExtra("singleline", false);
		if(!mSingleLine){
			mDefaultLines = intent.getIntExtra("default_lines", 1);
			mMaxLines = intent.getIntExtra("max_lines", 1);
		}
		mHint = intent.getStringExtra("hint");
		
		mPrefixEmptyValid = intent.getBooleanExtra("prefixespace_valid", true);
		mSuffixEmptyValid = intent.getBooleanExtra("suffixspace_valid", true);
		mOldContent = intent.getStringExtra("content");
		// Trimming runs before truncation, so spaces that get removed do not count against
		// mMaxWords.
		if(!mPrefixEmptyValid){
			mOldContent = StringUtil.wipeOffPrefixSpaces(mOldContent);
		}
		if(!mSuffixEmptyValid){
			mOldContent = StringUtil.wipeOffSuffixSpaces(mOldContent);
		}
		
		// Truncates to the same measure the watcher enforces, so the editor never starts above the
		// limit.
		if(mMaxWords != 0){
			mOldContent = StringUtil.subASCString(mOldContent, mMaxWords);
		}
	}
	
	private void initViews(){
		mContentEditText = (EditText) findViewById(R.id.text_editor_main_content);
		mWordsView = (TextView) findViewById(R.id.text_editor_main_words);
		
		initTitle(getResources().getText(R.string.back),mTitle,
				getResources().getText(R.string.ok));
		mContentEditText.setHint(mHint);
		mContentEditText.setSingleLine(mSingleLine);
		if(!mSingleLine){
			mContentEditText.setLines(mDefaultLines);
			mContentEditText.setMaxLines(mMaxLines);
		}
		// The text is set before handleWordCount attaches its watcher, so this setText does not go
		// through the rollback logic.
		mContentEditText.setText(mOldContent);
		setSelectionLast();
		int len = StringUtil.getASCLength(mOldContent);
		// The counter reads like "3/20": measured length, then the maximum.
		mWordsView.setText(""+len+"/"+mMaxWords);
		handleWordCount();
		
	}
	
	@Override
	protected void clickTitleLeft() {
		hideInputMethod(mContentEditText);
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void clickTitleRight() {
		super.clickTitleRight();
		mNewContent = mContentEditText.getText().toString();
		if(mNewContent == null){
			mNewContent = "";
		}
		
		// Applies the same trimming as getIntentData, so the length check and the returned value
		// follow the same rules as the starting text.
		if(!mPrefixEmptyValid){
			mNewContent = StringUtil.wipeOffPrefixSpaces(mNewContent);
		}
		if(!mSuffixEmptyValid){
			mNewContent = StringUtil.wipeOffSuffixSpaces(mNewContent);
		}
		
		int length = StringUtil.getASCLength(mNewContent);
		// With mMinWords 2, an empty result passes here but fails in the else branch; a length of
		// 1 fails in both.
		if(mEmptyAllowed){
			if((length > 0 && length < mMinWords) || length > mMaxWords){
				// Writes the trimmed text back so the user sees exactly what was measured, puts
				// the cursor at the end, and keeps the screen open.
				mContentEditText.setText(mNewContent);
				setSelectionLast();
				String toast = String.format(getResources().getString(R.string.input_too_long_between), mMinWords, mMaxWords);
				showToast(toast);
				return;
			}
		}else{
			if(length < mMinWords || length > mMaxWords){
				mContentEditText.setText(mNewContent);
				setSelectionLast();
				String toast = String.format(getResources().getString(R.string.input_too_long_between), mMinWords, mMaxWords);
				showToast(toast);
				return;
			}
		}
		
		
		Intent intent = new Intent();
		intent.putExtra("content", mNewContent);
		hideInputMethod(mContentEditText);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Moves the cursor to the end of the text; the cast is guarded because only a Spannable can
	 * carry a selection.
	 */
	private void setSelectionLast(){
		CharSequence text = mContentEditText.getText();
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}
	}
	
	private void handleWordCount(){
		mContentEditText.addTextChangedListener(new TextWatcher() {
			// Holds the text as it was before each change, so afterTextChanged can restore it.
			String now = "";
			
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				now = s.toString();
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
				if(s != null){
					int length = StringUtil.getASCLength(s.toString());
					if(length <= mMaxWords){
						mWordsView.setText(""+length+"/"+mMaxWords);
					}else{
						// Restoring the earlier text calls this watcher again, and that nested
						// call updates the counter for the restored text before the cursor is
						// moved and the toast is shown.
						mContentEditText.setText(now);
						if (now.length() > 0) {
							CharSequence text = mContentEditText.getText();
							if (text instanceof Spannable) {
								Spannable spanText = (Spannable) text;
								Selection.setSelection(spanText, text.length());
							}
						}
						showToast(R.string.input_too_long_basic);
					}
				}
			}
		});
		
	}
	
	

	
}
