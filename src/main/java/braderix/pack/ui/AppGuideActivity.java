/*
 * Shows a three-page swipeable guide and stores the app's version code as soon as it opens. The
 * pages are inflated into a ScrollViewGroup, the first page is selected, and a PageIndicatorView
 * is bound to that group.
 */
package braderix.pack.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import braderix.pack.R;
import braderix.utils.SharedPreferencesUtil;
import braderix.views.PageIndicatorView;
import braderix.views.ScrollViewGroup;

public class AppGuideActivity extends BasicActivity {

    private ScrollViewGroup mContentView;

    private PageIndicatorView mIndicatorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_guider_main);

        // 记录版本号
        SharedPreferencesUtil.getInstance().setVersionCode(RcApplication.getContext().getVersionCode());

        mContentView = (ScrollViewGroup) findViewById(R.id.app_guider_main_content);

        // 第一页
        View view = getLayoutInflater().inflate(R.layout.guider_1, null);
        mContentView.addView(view);

        view = getLayoutInflater().inflate(R.layout.guider_2, null);
        mContentView.addView(view);

        // The last page has the only button, and pressing it ends the guide by finishing the
        // activity.
        view = getLayoutInflater().inflate(R.layout.guider_lastone, null);
        Button btn = (Button) view.findViewById(R.id.guider_lastone_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mContentView.addView(view);

        mContentView.setCurrentScreenIndex(0);

        mIndicatorView = (PageIndicatorView) findViewById(R.id.app_guider_main_indicator);
        // Bound after all three pages have been added to the group it tracks.
        mIndicatorView.bindScrollViewGroup(mContentView);
    }
}
