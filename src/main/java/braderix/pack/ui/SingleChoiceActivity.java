/*
 * Lets the user pick one entry from a string list passed in the starting intent, and returns its
 * index as the result. onCreate reads the title, the values and the preselected index, shows a
 * spinner, and posts a message through MyHandler that builds the list after 1000 ms. Tapping a row
 * moves the highlighted icon and updates mSelected. The right title button returns RESULT_OK with
 * "selected" only when that index is valid, and the left button returns RESULT_CANCELED.
 */
package braderix.pack.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import braderix.pack.R;

/**
 * 单项选择页<br>
 * 调用方法：<br>
 * Intent intent = new Intent(this, SingleChoiceActivity.class);<br>
 * intent.putExtra("title", title);<br>
 * intent.putExtra("selected", selected); // 当前选择<br>
 * intent.putExtra("values", values); // 可选项<br>
 * 
 * <b><br>
 * 确认时以 Activity.RESULT_OK 返回</b><br>
 * 再从intent中取出selected值即是用户选择项
 *
 */
public class SingleChoiceActivity extends BasicActivity {

    /**
     * Holds the activity only weakly, so a delayed message still queued after the activity is gone
     * does not keep it alive.
     */
    private MyHandler mHandler;

    private String mTitle;
    private String[] mValues;
    /**
     * Holds one icon per row, added in row order, so index i here is the icon of value i and can
     * be looked up with mSelected.
     */
    private ArrayList<ImageView> mRadioIconViews = new ArrayList<ImageView>();
    private ProgressBar mLoadingProgressBar;
    private ScrollView mScrollView;
    /** 当前选中位置 */
    private int mSelected = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_choice_main);

        mHandler = new MyHandler(this);
        getIntentData();

        initViews();

        if (mHandler != null) {
            mLoadingProgressBar.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.GONE);
            // The spinner stays up for this fixed delay before initValues swaps it for the list.
            mHandler.sendEmptyMessageDelayed(MyHandler.WHAT_LOAD_DATA, 1000);
        }
    }

    private void getIntentData() {
        Intent intent = getIntent();
        mTitle = intent.getStringExtra("title");
        // A missing "selected" extra gives 0, so the first value is highlighted unless the caller
        // passes another index.
        mSelected = intent.getIntExtra("selected", 0);
        mValues = intent.getStringArrayExtra("values");
    }

    private void initViews() {
        initTitle(getResources().getText(R.string.back), mTitle, getResources().getText(R.string.ok));

        mLoadingProgressBar = (ProgressBar) findViewById(R.id.single_choice_loading);
        setSpinnerProgressBarRCStyle(mLoadingProgressBar);
        mScrollView = (ScrollView) findViewById(R.id.single_choice_scrollview);
    }

    @Override
    protected void clickTitleLeft() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void clickTitleRight() {
        super.clickTitleRight();
        // Closes without setting a result when the values are missing or the index is out of
        // range. For example, with three values, mSelected 3 or -1 just finishes, while mSelected
        // 1 returns RESULT_OK with selected=1.
        if (mValues == null || mValues.length <= 0) {
            finish();
        } else {
            int size = mValues.length;
            if (mSelected < 0 || mSelected >= size) {
                finish();
            } else {
                Intent intent = new Intent();
                intent.putExtra("selected", mSelected);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }

    }

    private void initValues() {
        LinearLayout mainLayout = new LinearLayout(this);
        LinearLayout.LayoutParams mainLayoutLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(mainLayoutLp);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // A null values array builds an empty list.
        int count = mValues == null ? 0 : mValues.length;
        for (int i = 0; i < count; i++) {
            View item = getLayoutInflater().inflate(R.layout.single_choice_item, null);
            item.setBackgroundResource(R.drawable.bg_list_item_selector);
            TextView textView = (TextView) item.findViewById(R.id.single_choice_item_text);
            textView.setText(mValues[i]);

            final int position = i;

            ImageView iconView = (ImageView) item.findViewById(R.id.single_choice_item_icon);
            // Only the preselected row gets the focused icon here; the other rows keep the icon
            // from the item layout.
            if (mSelected != -1 && i == mSelected) {
                iconView.setImageResource(R.drawable.ic_single_choice_focused);
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 把上次ImageView的背景去掉
                    if (mSelected >= 0 && mSelected < mRadioIconViews.size()) {
                        mRadioIconViews.get(mSelected).setImageResource(R.drawable.ic_single_choice);
                    }
                    // For example, with row 1 highlighted, tapping row 2 resets icon 1, sets
                    // mSelected to 2 and focuses icon 2. The bounds check above skips the reset
                    // when mSelected is -1 or past the list.
                    mSelected = position;
                    mRadioIconViews.get(mSelected).setImageResource(R.drawable.ic_single_choice_focused);
                }
            });
            mRadioIconViews.add(iconView);
            mainLayout.addView(item);
        }
        // A ScrollView holds only a single direct child, so all rows go into one vertical
        // LinearLayout that is added here.
        ScrollView scrollView = (ScrollView) findViewById(R.id.single_choice_scrollview);
        scrollView.addView(mainLayout);

        mLoadingProgressBar.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference makes handleMessage return early if the delayed load message
        // arrives after destruction.
        if (mHandler != null && mHandler.mActivity != null) {
            mHandler.mActivity.clear();
        }
    }

    private static class MyHandler extends Handler {
        private static final int WHAT_LOAD_DATA = 1;

        WeakReference<SingleChoiceActivity> mActivity;

        MyHandler(SingleChoiceActivity activity) {
            mActivity = new WeakReference<SingleChoiceActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // This is null once the activity has been collected or onDestroy has cleared the
            // reference, and the message is then dropped.
            SingleChoiceActivity act = mActivity.get();
            if (act == null) {
                return;
            }
            switch (msg.what) {
            case WHAT_LOAD_DATA:
                act.initValues();
                break;
            }
        }
    }
}
