/*
 * Hosts one voice group's screen. Three child activities run inside the local activity manager,
 * and their decor views become the pages of a ViewPager; tab icons and an animated underline
 * follow the selected page. onCreate registers this group for channel-process VG events and native
 * proxy replies, writes the session to the recent-groups table, builds the views, opens the middle
 * page and may join an inviter's channel; onDestroy removes the receiver and listeners. Joins go
 * through accessChannel, which leaves a pending "session,channel" key and password in
 * application-wide state that onVgStatus keeps or forgets according to the join result. Page and
 * visibility changes are pushed to children that implement the two listener interfaces below.
 */
package braderix.pack.ui;

import JNI.pack.ProtoEvent;
import JNI.pack.ProtoInterface;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import braderix.db.RecentVgDbHelper;
import braderix.pack.ChannelProcess;
import braderix.pack.ISessionEvent;
import braderix.pack.R;
import braderix.pack.model.Vg;
import braderix.pack.model.VgRoster;
import braderix.proto.ChannelManager;
import braderix.proto.IVgEvent;
import braderix.proto.ResCode;
import braderix.service.RcService;
import braderix.utils.LogUtil;
import braderix.utils.RcEnum;
import braderix.utils.UserData;
import braderix.utils.VgUtil;
import braderix.views.RcConfirmDialog;
import braderix.views.RcEditDialog;

/**
 * Implements View.OnClickListener for the tab icons and the cover, IVgEvent for channel status
 * from the channel process, and IProxyEvent for replies to proxied requests such as member
 * removal.
 */
public class SingleVgActivityGroup extends BasicActivityGroup implements View.OnClickListener, IVgEvent,
        ProtoEvent.IProxyEvent {

    private final String TAG = "SingleVgActivityGroup";

    /**
     * Keys under which the local activity manager starts each child; initViews uses the same keys
     * with getActivity to fetch the child instances.
     */
    public static final String TAG_LIST = "tag_list";
    public static final String TAG_CHATTING = "tag_chatting";
    public static final String TAG_MEMBERS = "tag_members";
    /**
     * Bounds passed as the min_words and max_words extras when editCardNick opens the text editor.
     */
    private final int MIN_CARDNICK_WORD_COUNT = 2;
    private final int MAX_CARDNICK_WORD_COUNT = 32;
    /**
     * Request codes matched in onActivityResult to tell which launched screen returned a result.
     */
    private final int REQUEST_EDIT_CARDNICK = 1;
    private final int REQUEST_FRD_SELECTOR = 2;

    /**
     * Child activities implement this to get visibility notices; notifyActivityState calls
     * onStateChanged on every child in mChildrenList that implements it, passing the current page
     * index.
     */
    public interface OnSingleVgStateChangedListener {
        public static final int STATE_SHOW = 1;
        public static final int STATE_HIDE = 2;
        public static final int STATE_QUITING = 3;

        public void onStateChanged(int state, int currentPosition);
    }

    /**
     * A child implementing this gets onPageChanged with the new index each time the pager selects
     * a page.
     */
    public interface OnSingleVgPageChangedListener {
        public void onPageChanged(int position);
    }

    /**
     * Decor views of the three children in page order, list at 0, chatting at 1, members at 2;
     * MyPagerAdapter adds and removes these same instances.
     */
    private ArrayList<View> mPagerViews;
    private View mTitleBarView;
    private ViewPager mViewPager;
    private ImageView mTagListImageView = null;
    private ImageView mTagChattingImageView = null;
    private ImageView mTagMembersImageView = null;

    /**
     * Child activities in the same order as mPagerViews, used to fan out page and state notices.
     */
    private ArrayList<Activity> mChildrenList = null;

    /**
     * Page index last applied by changeIconState; the underline animation starts from this slot.
     */
    private int mCurrentPosition = 0;
    private ImageView mSlideLineImageView = null;
    /**
     * Width of one tab slot in pixels, a third of the screen width, set in onCreate; underline
     * offsets are multiples of it.
     */
    private int mSlideLineLength = 0;
    /**
     * Overlay shown while the more popup is open; tapping it or dismissing the popup hides it
     * again.
     */
    private ImageView mCoverImageView;
    /**
     * Read from the back extra; when true, onCreate skips phone-state registration and the
     * recent-group write.
     */
    private boolean mBack = false;
    // 音效關閉與否
    private boolean mSoundOff = false;
    // 更多選單
    private PopupWindow mPw;
    // 接收螢幕開啟和關閉廣播
    private MyScreenOnOffReceiver mScreenReceiver;

    /**
     * True from onResume until onStop or a screen-off broadcast; gates the STATE_SHOW notice sent
     * on screen-on.
     */
    private boolean mShowing;
    /**
     * Card nick read when the editor was opened; onActivityResult compares the edited text with it
     * so unchanged text is not submitted.
     */
    private String mOldCardNick = "";
    /**
     * Quit-member confirmation, kept in a field so onStop can cancel it if it is still showing.
     */
    RcConfirmDialog mRcDialog;

    /**
     * initViews creates mViewPager and the children, so it must run before initDatas,
     * setCurrentItem and any notice to children; forwardChannel runs last.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Appends an entry marker to a shared trail string; onDestroy appends the matching exit
        // marker.
        UserData.sVgInOutTrail += "-in-";

        int phase = RcApplication.getContext().getRcPhase();
        boolean empty = false;
        if (getIntent() == null) {
            empty = true;
        }
        LogUtil.i(TAG, "RC phase=" + phase + ", getIntent() is null ? =" + empty);

        // 沒有 Intent 時結束畫面
        if (empty) {
            finish();
        }

        // 來源統計
        if (getIntent() != null && getIntent().hasExtra("src")) {
            String src = getIntent().getStringExtra("src");
            // Wraps the source in dashes before appending it to the shared source trail, e.g. src
            // "abc" becomes "-abc-", and a null value becomes "--".
            src = "-" + (src != null ? src : "") + "-";
            LogUtil.i(TAG, "src=" + src);
            UserData.sVgSrc += src;
        }

        setContentView(R.layout.single_vg_main);

        // A missing intent and a missing extra both give false.
        mBack = getIntent() != null && getIntent().hasExtra("back") ? getIntent().getBooleanExtra("back", false) : false;
        LogUtil.i(TAG, "back=" + mBack);
        ProtoEvent.getInstance().addProxyEvent(this);
        // Three tabs share the screen width, e.g. a 1080 px screen gives 360 px per slot.
        mSlideLineLength = RcApplication.getContext().getScreenWidth() / 3;
        // Subscribes this group to VG status events and the channel manager to channel events on
        // the same channel process; onDestroy removes this group's VG subscription.
        getChannelProcess().addVgEvent(this);
        ChannelManager cm = ChannelManager.getInstance();
        getChannelProcess().addChannelEvent(cm);

        // 非返回進入時才註冊電話狀態並寫入最近群組
        if (!mBack) {
            RcService service = RcApplication.getContext().getService();
            if (service != null) {
                service.registerPhoneStateReceiver();
            }

            // Writes the current session to the recent-groups table on a worker thread so the
            // database write stays off the UI thread.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    insertRecentVgToDatabase();
                    return null;
                }
            };
            task.execute(new Void[0]);
        }

        initViews();
        initDatas();
        // Opens on the chatting page, index 1.
        mViewPager.setCurrentItem(1);
        // Screen on and off broadcasts drive STATE_SHOW and STATE_HIDE notices; the receiver is
        // unregistered in onDestroy.
        registerScreenOnOffReceiver();

        // 進入特定頻道的
        forwardChannel();
    }

    /**
     * 進入特定頻道的
     */
    private void forwardChannel() {
        // An absent inviter_id extra reads as 0, which means no forwarding.
        int invitedId = getIntent().getIntExtra("inviter_id", 0);

        if (invitedId != 0) {
            // 找出邀請人在所在哪個頻道
            SparseArray<VgRoster> sp = RcApplication.getContext().getVgMembers();
            final int size = sp.size();
            int channelId = 0;

            // Linear scan of the cached roster; the first entry whose uid matches gives the
            // channel, and channelId stays 0 when none matches.
            for (int i = 0; i < size; i++) {
                VgRoster vr = sp.valueAt(i);

                if (vr != null && vr.getUid() == invitedId) {
                    channelId = vr.getChannelId();
                    break;
                }
            }

            if (channelId != 0) {
                int curId = ProtoInterface.getInstance().getCurChannelID_jni();

                // The user is already in the inviter's channel, so there is nothing to join.
                if (curId == channelId) {
                    return;
                }

                ArrayList<Vg> list = RcApplication.getContext().getVgChannels();

                // The access limit comes from the cached channel list; if the channel is not
                // listed, no join is attempted.
                for (Vg vg : list) {

                    if (vg != null && vg.getId() == channelId) {
                        accessChannel(false, channelId, vg.getAccessLimit());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds a Vg holding only the current session's id, short alias id and name, then inserts or
     * updates it through RecentVgDbHelper; onCreate runs it on an AsyncTask worker thread.
     */
    private void insertRecentVgToDatabase() {
        int sessionId = RcApplication.getContext().getCurrentSessionId();
        int shortSessionId = RcApplication.getContext().getShortCurrentSessionId();
        String sessionName = ProtoInterface.getInstance().getCurSessionName_jni();
        Vg group = new Vg();

        group.setId(sessionId);
        group.setAliaseId(shortSessionId);
        group.setName(sessionName);

        RecentVgDbHelper.getInstance(RcApplication.getContext()).insertOrUpdateRecentVg(group);
    }

    /**
     * Shows the current session name in the title; onVgStatus calls it again after a channel
     * change to refresh the name.
     */
    private void initDatas() {
        TextView mid = getTitleMiddleView();
        mid.setVisibility(View.VISIBLE);
        mid.setText(ProtoInterface.getInstance().getCurSessionName_jni());
    }

    /**
     * Starts the three children inside this group's local activity manager and uses their decor
     * views as pager pages; click listeners are attached to the tabs and the cover.
     */
    private void initViews() {
        mTitleBarView = findViewById(R.id.single_vg_main_title_bar);
        mTagListImageView = (ImageView) findViewById(R.id.single_vg_main_tag_list);
        mTagChattingImageView = (ImageView) findViewById(R.id.single_vg_main_tag_chatting);
        mTagMembersImageView = (ImageView) findViewById(R.id.single_vg_main_tag_members);
        mSlideLineImageView = (ImageView) findViewById(R.id.single_vg_main_slideline);
        mCoverImageView = (ImageView) findViewById(R.id.single_vg_main_cover);

        initTitle(getResources().getText(R.string.back), "", "");
        getTitleRightView().setBackgroundResource(R.drawable.ic_more_selector);
        mTagListImageView.setOnClickListener(this);
        mTagChattingImageView.setOnClickListener(this);
        mTagMembersImageView.setOnClickListener(this);
        mCoverImageView.setOnClickListener(this);

        mViewPager = (ViewPager) findViewById(R.id.single_vg_main_content);
        mPagerViews = new ArrayList<View>();

        // Each startActivity call returns the child's window, and its decor view becomes one page.
        View view01 = getLocalActivityManager().startActivity(TAG_LIST, new Intent(this, SingleVgListActivity.class))
                .getDecorView();
        View view02 = getLocalActivityManager().startActivity(TAG_CHATTING,
                new Intent(this, SingleVgChattingActivity.class)).getDecorView();
        View view03 = getLocalActivityManager().startActivity(TAG_MEMBERS,
                new Intent(this, SingleVgMembersActivity.class)).getDecorView();

        mPagerViews.add(view01);
        mPagerViews.add(view02);
        mPagerViews.add(view03);

        Activity act01 = getLocalActivityManager().getActivity(TAG_LIST);
        Activity act02 = getLocalActivityManager().getActivity(TAG_CHATTING);
        Activity act03 = getLocalActivityManager().getActivity(TAG_MEMBERS);

        // The list is reused if it already exists, so a repeated call replaces the children rather
        // than adding duplicates.
        if (mChildrenList == null) {
            mChildrenList = new ArrayList<Activity>();
        } else {
            mChildrenList.clear();
        }

        mChildrenList.add(act01);
        mChildrenList.add(act02);
        mChildrenList.add(act03);

        mViewPager.setAdapter(new MyPagerAdapter());
        mViewPager.clearAnimation();
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                changeIconState(position);

                // Forwards the selection to every child implementing OnSingleVgPageChangedListener
                // after the icons and underline have moved.
                if (mChildrenList != null && !mChildrenList.isEmpty()) {
                    Activity actt;
                    final int size = mChildrenList.size();

                    for (int i = 0; i < size; i++) {
                        actt = mChildrenList.get(i);

                        if (actt instanceof OnSingleVgPageChangedListener) {
                            ((OnSingleVgPageChangedListener) actt).onPageChanged(position);
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Builds a new more popup on each tap, shows it below the title bar's right button, and shows
     * or hides its entries by the user's role in the current channel and the native card-nick
     * permission.
     */
    @Override
    protected void clickTitleRight() {
        super.clickTitleRight();

        View view = LayoutInflater.from(this).inflate(R.layout.single_vg_more_popup, null);
        View mainView = findViewById(R.id.single_vg_main_mainlayout);

        mPw = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        mPw.setBackgroundDrawable(new BitmapDrawable());

        // The top of the visible frame is the status bar height; adding it to the title bar's
        // bottom gives the popup's screen y, e.g. 72 + 168 = 240.
        Rect rect = new Rect();
        mTitleBarView.getWindowVisibleDisplayFrame(rect);
        final int statusBarHeight = rect.top;

        mPw.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Clearing mPw on dismiss lets dismissPw and onBackPressed see that no popup
                // exists.
                mPw = null;
                mCoverImageView.setVisibility(View.GONE);
            }
        });

        mPw.setAnimationStyle(R.style.pop_chatting_anim);

        mCoverImageView.setVisibility(View.VISIBLE);
        mPw.showAtLocation(mainView, Gravity.NO_GRAVITY, getTitleRightView().getLeft(), (mTitleBarView.getBottom() + statusBarHeight));

        int channelId = ProtoInterface.getInstance().getCurChannelID_jni();
        int uid = RcApplication.getContext().getUid();
        int role = ProtoInterface.getInstance().getRoler_jni(uid, channelId);
        boolean can = ProtoInterface.getInstance().canSetCardNick_jni(uid);
        TextView soundSwitch = (TextView) view.findViewById(R.id.single_vg_more_popup_soundoff);
        TextView applyforMember = (TextView) view.findViewById(R.id.single_vg_more_popup_applyformember);
        TextView quitMember = (TextView) view.findViewById(R.id.single_vg_more_popup_quitmember);
        TextView editCardnick = (TextView) view.findViewById(R.id.single_vg_more_popup_editcardnick);
        TextView inviteJoin = (TextView) view.findViewById(R.id.single_vg_more_popup_invite_join);
        TextView quit = (TextView) view.findViewById(R.id.single_vg_more_popup_quit);

        // 設定編輯名片
        if (role >= 100 && can) {
            editCardnick.setVisibility(View.VISIBLE);
        } else {
            editCardnick.setVisibility(View.GONE);
        }

        // 正式成員以上不顯示申請成員
        if (role >= 100) {
            applyforMember.setVisibility(View.GONE);

            // 角色 255 不顯示退出正式成員
            if (role < 255) {
                quitMember.setVisibility(View.VISIBLE);
            } else {
                quitMember.setVisibility(View.GONE);
            }

        } else {
            // 非正式成員只顯示申請成員
            quitMember.setVisibility(View.GONE);
            applyforMember.setVisibility(View.VISIBLE);
        }

        // 音效設定先確認現在狀態(靜音或啟動)
        mSoundOff = getChannelProcess().getMute();

        // The label names the action a tap will take: when muted it offers sound on, otherwise
        // sound off.
        if (mSoundOff) {
            soundSwitch.setText(R.string.sound_on);
        } else {
            soundSwitch.setText(R.string.sound_off);
        }

        soundSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 設定語音頻道的靜音或恢復
                getChannelProcess().setMute(!mSoundOff);
                // 將狀態替換到相反
                mSoundOff = !mSoundOff;
                dismissPw();
            }

        });

        applyforMember.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPw();

                // Refuses to open the application screen once VgUtil counts 20 or more groups for
                // the user.
                if (VgUtil.myVgsCount() >= 20) {
                    showToast(R.string.vg_count_limited);
                } else {
                    applyforMember();
                }
            }
        });

        quitMember.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPw();
                // Quitting membership asks for confirmation; the positive button sends the removal
                // request, and its reply arrives in onProxyArrive.
                mRcDialog = new RcConfirmDialog(SingleVgActivityGroup.this);
                mRcDialog.setOnRcPositiveListenerListener(null, new RcConfirmDialog.OnRcDialogPositiveListener() {
                    public void onRcDialogPositive() {
                        quitMember();
                    }
                });
                // The dialog text puts the session name into the vg_quit_member_tips format
                // string.
                String text = String.format(getResources().getString(R.string.vg_quit_member_tips),
                        ProtoInterface.getInstance().getCurSessionName_jni());
                mRcDialog.setText(text);
                mRcDialog.show();
            }
        });

        editCardnick.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPw();
                editCardNick();
            }
        });

        inviteJoin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPw();
                forwardFrdSelector();
            }
        });

        quit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "點擊[退出]退出語音群");
                // Children get STATE_QUITING first, then both shared access flags are cleared
                // before the channel process is destroyed.
                notifyActivityState(OnSingleVgStateChangedListener.STATE_QUITING);
                SingleVgActivityGroup.this.showProgressDialog(R.string.quiting);
                RcApplication.getContext().setAccessingVg(false);
                RcApplication.getContext().setAccessingChannel(false);

                // Destroying the channel process and clearing caches run on a worker thread; the
                // progress dialog closes and the group finishes only in onPostExecute, after both
                // steps are done.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... arg0) {
                        ProtoInterface pi = SingleVgActivityGroup.this.getProtoInterface();
                        pi.destroyChannelProcess();
                        RcApplication.getContext().clearVgCaches();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);

                        SingleVgActivityGroup.this.closeProgressDialog();
                        finish();
                    }
                };

                task.execute(new Void[0]);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Tells children the group is visible again when it returns from the stopped state.
        notifyActivityState(OnSingleVgStateChangedListener.STATE_SHOW);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks the group visible so that a later screen-on broadcast sends STATE_SHOW again.
        mShowing = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the more popup so it does not outlive the visible window.
        dismissPw();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared here as well, so a screen-on broadcast while the group is stopped sends no
        // STATE_SHOW.
        mShowing = false;
        notifyActivityState(OnSingleVgStateChangedListener.STATE_HIDE);

        if (mRcDialog != null && mRcDialog.isShowing()) {
            mRcDialog.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate: appends the exit marker, removes the screen receiver, the proxy
        // listener and the VG listener, then drops the pages and children before the base class
        // runs.
        UserData.sVgInOutTrail += "-out-";

        if (mScreenReceiver != null) {
            SingleVgActivityGroup.this.unregisterReceiver(mScreenReceiver);
        }

        ProtoEvent.getInstance().removeProxyEvent(this);
        ProtoInterface pi = getProtoInterface();
        // The channel process can already be gone, for example after the quit entry destroyed it,
        // so the VG listener is removed only when one exists.
        ChannelProcess cp = pi.getChannelProcess();

        if (cp != null) {
            cp.removeVgEvent(this);
        }

        mPagerViews.clear();
        mViewPager.removeAllViews();

        if (mChildrenList != null) {
            mChildrenList.clear();
        }

        super.onDestroy();
    }

    /**
     * Does nothing when no popup exists or it is already hidden.
     */
    private void dismissPw() {

        if (mPw != null && mPw.isShowing()) {
            mPw.dismiss();
        }
    }

    /**
     * 圖示, 滑動變化
     * 
     * @param i
     */
    private void changeIconState(int i) {

        // Exactly one tab gets its focused drawable for indexes 0 to 2; any other index leaves the
        // icons unchanged but still moves the underline.
        if (i == 0) {
            mTagListImageView.setImageResource(R.drawable.ic_vg_list_focused);
            mTagChattingImageView.setImageResource(R.drawable.ic_vg_chatting);
            mTagMembersImageView.setImageResource(R.drawable.ic_vg_members);
        } else if (i == 1) {
            mTagListImageView.setImageResource(R.drawable.ic_vg_list);
            mTagChattingImageView.setImageResource(R.drawable.ic_vg_chatting_focused);
            mTagMembersImageView.setImageResource(R.drawable.ic_vg_members);
        } else if (i == 2) {
            mTagListImageView.setImageResource(R.drawable.ic_vg_list);
            mTagChattingImageView.setImageResource(R.drawable.ic_vg_chatting);
            mTagMembersImageView.setImageResource(R.drawable.ic_vg_members_focused);
        }

        // Animates from the old slot to the new one; with 360 px slots, going from page 1 to page
        // 2 moves the underline from x 360 to x 720. setFillAfter keeps it at the end point
        // because the view itself never moves.
        int top = mSlideLineImageView.getTop();
        int beforeLeft = mCurrentPosition * mSlideLineLength;
        int afterLeft = i * mSlideLineLength;
        // 滑動變化
        TranslateAnimation anim = new TranslateAnimation(beforeLeft, afterLeft, top, top);
        anim.setFillAfter(true);
        anim.setDuration(300);
        mSlideLineImageView.startAnimation(anim);

        // Updated only after the animation is set up, because the start offset needs the old
        // index.
        this.mCurrentPosition = i;
    }

    @Override
    public void onClick(View v) {

        // Tab icons scroll the pager smoothly; the page listener then updates the icons and the
        // children.
        switch (v.getId()) {
        case R.id.single_vg_main_tag_list:
            mViewPager.setCurrentItem(0, true);
            break;

        case R.id.single_vg_main_tag_chatting:
            mViewPager.setCurrentItem(1, true);
            break;

        case R.id.single_vg_main_tag_members:
            mViewPager.setCurrentItem(2, true);
            break;

        case R.id.single_vg_main_cover:
            // Tapping the cover only hides it; dismissing the popup hides it too.
            mCoverImageView.setVisibility(View.GONE);
            break;

        default:
            break;
        }
    }

    private void applyforMember() {
        // Passes the session name and the alias session id to the application screen.
        Intent intent = new Intent(this, ApplyforVgMemberActivity.class);
        intent.putExtra("vg_name", ProtoInterface.getInstance().getCurSessionName_jni());
        intent.putExtra("vg_id", ProtoInterface.getInstance().getCurAliasSessionID_jni());
        startActivityInRC(intent);
    }

    /**
     * Sends the removal through the native proxy with the alias session id as sid; the reply comes
     * back to onProxyArrive, which closes the progress dialog shown here.
     */
    private void quitMember() {
        showProgressDialog(R.string.vg_quiting_member);

        JSONObject param = new JSONObject();

        try {
            param.put("sid", ProtoInterface.getInstance().getCurAliasSessionID_jni());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ProtoInterface.getInstance().protoProxy_jni("member.removemember", param.toString());
    }

    /**
     * Opens the shared text editor by its action with the current card nick filled in; empty text
     * is allowed, word bounds of 2 and 32 are passed, and the result returns under
     * REQUEST_EDIT_CARDNICK.
     */
    private void editCardNick() {
        int uid = RcApplication.getContext().getUid();
        mOldCardNick = ProtoInterface.getInstance().getSessionCardNick_jni(uid);

        Intent intent = new Intent();
        intent.setAction("tw.com.braderix.android.action.TEXT_EDITOR");
        intent.putExtra("title", getResources().getString(R.string.vg_card));
        intent.putExtra("empty_allowed", true);
        intent.putExtra("min_words", MIN_CARDNICK_WORD_COUNT);
        intent.putExtra("max_words", MAX_CARDNICK_WORD_COUNT);
        intent.putExtra("singleline", true);
        intent.putExtra("content", mOldCardNick);
        startActivityForResultInRC(intent, REQUEST_EDIT_CARDNICK);
    }
    
    /**
     * Opens the friend picker without offline friends, strangers, the blacklist or empty groups;
     * the chosen uids come back in the frds extra.
     */
    private void forwardFrdSelector() {
        Intent intent = new Intent();
        intent.setAction("tw.com.braderix.android.action.FRD_SELECTOR");
        intent.putExtra("show_offline", false);
        intent.putExtra("show_strangers", false);
        intent.putExtra("show_blacklist", false);
        intent.putExtra("show_emptygroups", false);
        startActivityForResultInRC(intent, REQUEST_FRD_SELECTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only RESULT_OK with non-null data for the two request codes; any other result is
        // ignored.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_EDIT_CARDNICK) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String content = data.getStringExtra("content");
                    int cId = ProtoInterface.getInstance().getCurChannelID_jni();
                    // The role is read again when the result arrives, so a user whose role is
                    // below 100 at that point gets no update.
                    int r = ProtoInterface.getInstance().getRoler_jni(RcApplication.getContext().getUid(), cId);
                    
                    if (r >= 100) {

                        // Unchanged text is dropped without a native call; a null old nick always
                        // counts as changed.
                        if (mOldCardNick == null || !mOldCardNick.equals(content)) {
                            int uid = RcApplication.getContext().getUid();
                            boolean diffname = ProtoInterface.getInstance().setCardNick_jni(uid, content);

                            // A false return from setCardNick_jni shows the vg_cardnick_same toast
                            // and reopens the editor; a true return tells the session listener
                            // that this user changed in the current channel.
                            if (diffname) {
                                if (ProtoEvent.getInstance().getSessionEvent() != null) {
                                    ProtoEvent.getInstance().getSessionEvent().onUserChanged(uid, cId);
                                }
                                
                            } else {
                                showToast(R.string.vg_cardnick_same);
                                editCardNick();
                            }
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_FRD_SELECTOR) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    ArrayList<Integer> list = data.getIntegerArrayListExtra("frds");
                    String sessionName = null;
                    int sessionId = RcApplication.getContext().getCurrentSessionId();
                    int shortSessionId = RcApplication.getContext().getShortCurrentSessionId();
                    sessionName = ProtoInterface.getInstance().getCurSessionName_jni();
                    // Uses the short alias id when it is positive, otherwise the full session id;
                    // e.g. alias 0 and session 12345 give 12345.
                    int sid = shortSessionId > 0 ? shortSessionId : sessionId;
                    String mynick = "";

                    // Finds the user's own nick in the roster to put in each invitation; it stays
                    // empty if the user is not found.
                    SparseArray<VgRoster> sp = RcApplication.getContext().getVgMembers();
                    final int size = sp.size();

                    for (int i = 0; i < size; i++) {
                        VgRoster vr = sp.valueAt(i);

                        if (vr != null && vr.getUid() == RcApplication.getContext().getUid()) {
                            mynick = vr.getNick();
                            break;
                        }
                    }

                    // Sends one invitation per chosen friend, then shows a single toast after all
                    // sends.
                    for (int to : list) {
                        getIMMgr().inviteJoinVg(mynick, sid, sessionName, "", to);
                    }

                    showToast(R.string.invite_sent);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Default back handling runs when no popup exists or the popup is showing.
        if (mPw == null || mPw.isShowing()) {
            super.onBackPressed();
        }
    }

    /**
     * 加入語音頻道
     * @param channelId 語音頻道ID
     */
    protected void accessChannel(int channelId) {
        // Looks up the access limit in the cached channel list; an id that is not listed does
        // nothing.
        ArrayList<Vg> list = RcApplication.getContext().getVgChannels();

        for (Vg vg : list) {

            if (vg != null && vg.getId() == channelId) {
                accessChannel(false, channelId, vg.getAccessLimit());
                break;
            }
        }
    }

    /**
     * 加入語音頻道
     * @param silent 是否不顯示進度框
     * @param channelId 語音頻道ID
     * @param accessLimit 頻道進入限制
     */
    protected void accessChannel(boolean silent, final int channelId, int accessLimit) {

        // While the shared accessing flag is set, a new attempt only shows the accessing_prompt
        // toast.
        if (RcApplication.getContext().isAccessingChannel()) {
            showToast(R.string.accessing_prompt);
        } else if (accessLimit == 2) {
            showToast(R.string.vg_displayonly_prompt);
        } else {

            // 密碼頻道
            if (accessLimit == 3) {

                // A role of 150 or more joins the password channel without a password.
                if (ProtoInterface.getInstance().getRoler_jni(RcApplication.getContext().getUid(), channelId) >= 150) {
                    RcApplication.getContext().setAccessingChannel(true);

                    if (!silent) {
                        showProgressDialog(R.string.accessing);
                    }

                    ProtoInterface.getInstance().toOtherChannel_jni(channelId, null);
                } else {
                    // Remembered passwords are keyed by "session,channel", e.g. session 500 and
                    // channel 7 give "500,7"; onVgStatus saves the pair on success and removes it
                    // on failure.
                    String vgstring = RcApplication.getContext().getCurrentSessionId() + "," + channelId;
                    boolean passed = RcApplication.getContext().inPwdPassedVgs(vgstring);

                    if (passed) {
                        String password = RcApplication.getContext().getPwdPassedVgs().get(vgstring);
                        // Stores the key and password as the pending join so onVgStatus can keep
                        // or forget them once the result arrives.
                        RcApplication.getContext().setAccessingVgString(vgstring);
                        RcApplication.getContext().setAccessingVgPassword(password);
                        RcApplication.getContext().setAccessingChannel(true);

                        if (!silent) {
                            showProgressDialog(R.string.accessing);
                        }

                        ProtoInterface.getInstance().toOtherChannel_jni(channelId, password);
                    } else {
                        RcEditDialog mEditDialog = new RcEditDialog(this);
                        mEditDialog.setTitle(R.string.vg_input_channel_password);
                        mEditDialog.setOnRcPositiveListenerListener(null, new RcEditDialog.OnRcDialogPositiveListener() {

                            @Override
                            public void onRcDialogPositive(CharSequence text) {
                                // The flag is set before the empty check and reset when the entry
                                // is empty, so an empty password leaves no join pending and clears
                                // the pending key.
                                RcApplication.getContext().setAccessingChannel(true);
                                String password = text.toString();

                                if (TextUtils.isEmpty(password)) {
                                    RcApplication.getContext().setAccessingChannel(false);
                                    RcApplication.getContext().setAccessingVgString(null);
                                    RcApplication.getContext().setAccessingVgPassword(null);
                                    showToast(R.string.vg_input_channel_password);
                                } else {
                                    showProgressDialog(R.string.accessing);
                                    RcApplication.getContext().setAccessingVgString(vgstring);
                                    RcApplication.getContext().setAccessingVgPassword(password);
                                    ProtoInterface.getInstance().toOtherChannel_jni(channelId, password);
                                }
                            }
                        });

                        mEditDialog.show();
                        EditText et = mEditDialog.getEditText();

                        if (et != null) {
                            et.setSingleLine(true);
                            // Masks the input and binds the Go action, so pressing Go or Enter
                            // submits the same way as the dialog's positive button.
                            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            et.setImeOptions(EditorInfo.IME_ACTION_GO);

                            et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    boolean result = false;

                                    // Go from the input method, or a hardware Enter key-down,
                                    // submits; anything else returns false and keeps the default
                                    // handling.
                                    if (actionId == EditorInfo.IME_ACTION_GO
                                            || (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))) {
                                        result = true;
                                        hideInputMethod(et);
                                        RcApplication.getContext().setAccessingChannel(true);

                                        String password = mEditDialog.getEditText().getText().toString();

                                        // The edit dialog is cancelled before the join, and the
                                        // progress dialog takes its place.
                                        mEditDialog.cancel();

                                        if (TextUtils.isEmpty(password)) {
                                            RcApplication.getContext().setAccessingChannel(false);
                                            RcApplication.getContext().setAccessingVgString(null);
                                            RcApplication.getContext().setAccessingVgPassword(null);
                                            showToast(R.string.vg_input_channel_password);
                                        } else {
                                            showProgressDialog(R.string.accessing);
                                            RcApplication.getContext().setAccessingVgString(vgstring);
                                            RcApplication.getContext().setAccessingVgPassword(password);
                                            ProtoInterface.getInstance().toOtherChannel_jni(channelId, password);
                                        }
                                    }

                                    return result;
                                }
                            });
                        }
                    }
                }
            } else {
                // Any other access limit joins directly with no password and shows the progress
                // dialog whatever silent says.
                RcApplication.getContext().setAccessingChannel(true);
                showProgressDialog(R.string.accessing);
                ProtoInterface.getInstance().toOtherChannel_jni(channelId, null);
            }
        }
    }

    /**
     * Status callback from the channel process. VG_CLOSED clears the per-channel access and
     * message state and closes the group. CHANGE_CHANNEL_SUCCESS is logged as a channel change; it
     * refreshes the title and returns to the chatting page. JOIN_CHANNEL_FAILED carries an Integer
     * reason in obj. These two post their view work to the UI thread.
     */
    @Override
    public void onVgStatus(int res, final Object obj) {

        if (res == IVgEvent.VG_CLOSED) {
            RcApplication.getContext().setAccessingVgString(null);
            RcApplication.getContext().setAccessingVgPassword(null);
            RcApplication.getContext().setMicSpeaking(false);
            RcApplication.getContext().setLastVgSentMsgTime(0l);
            RcApplication.getContext().setLastVgSentMsgContent(null);
            finish();

        } else if (res == IVgEvent.CHANGE_CHANNEL_SUCCESS) {
            String vgstring = RcApplication.getContext().getAccessingVgString();

            // The password is stored only when the pending key matches this session and the
            // channel actually joined, so it is not saved under a different channel.
            if (vgstring != null
                    && vgstring.equals(RcApplication.getContext().getCurrentSessionId() + "," + getProtoInterface().getCurChannelID_jni())) {
                RcApplication.getContext().getPwdPassedVgs().put(vgstring, RcApplication.getContext().getAccessingVgPassword());
            }

            RcApplication.getContext().setAccessingVgString(null);
            RcApplication.getContext().setAccessingVgPassword(null);
            RcApplication.getContext().setMicSpeaking(false);
            RcApplication.getContext().setLastVgSentMsgTime(0l);
            RcApplication.getContext().setLastVgSentMsgContent(null);
            LogUtil.i(TAG, "更改頻道了");

            runOnUiThread(new Runnable() {

                public void run() {
                    SingleVgActivityGroup.this.closeProgressDialog();
                    initDatas();
                    mViewPager.setCurrentItem(1);
                }
            });

        } else if (res == IVgEvent.JOIN_CHANNEL_FAILED) {
            // The failed key is removed first, so the retry below finds no stored password for it
            // and asks for one again.
            HashMap<String, String> map = RcApplication.getContext().getPwdPassedVgs();
            String ss = RcApplication.getContext().getAccessingVgString();

            map.remove(ss);

            runOnUiThread(new Runnable() {

                public void run() {
                    SingleVgActivityGroup.this.closeProgressDialog();
                    int objInt = (Integer) obj;
                    
                    // 錯誤碼 10 時重新嘗試進入原本的頻道
                    if (objInt == ISessionEvent.PASSWDERROR) {
                        String str = RcApplication.getContext().getAccessingVgString();

                        if (!TextUtils.isEmpty(str)) {
                            // The channel id is the text after the comma of "session,channel",
                            // e.g. "500,7" gives 7.
                            int index = str.indexOf(",");
                            String cid = str.substring((index + 1));
                            accessChannel(Integer.parseInt(cid));
                        }
                    }

                    // Shows the reason text that RcEnum maps from the code, then clears the
                    // pending key and password after any retry above has started.
                    showToast(RcEnum.getJoinChannelFailedReason(objInt));
                    RcApplication.getContext().setAccessingVgString(null);
                    RcApplication.getContext().setAccessingVgPassword(null);

                    // 錯誤碼 3 或 6 時清除群快取並離開
                    if (objInt == ISessionEvent.NETBROKEN || objInt == ISessionEvent.KICKOFF) {
                        RcApplication.getContext().clearVgCaches();
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Serves the three prebuilt decor views; each page object is the view itself, so
     * isViewFromObject compares by identity.
     */
    class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPagerViews == null ? 0 : mPagerViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mPagerViews.get(position));
        }

        /**
         * Adds the stored view to the pager and returns it as the page object; destroyItem removes
         * the same view, so pages are reused rather than rebuilt.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mPagerViews.get(position));
            return mPagerViews.get(position);

        }
    }

    /**
     * Turns screen broadcasts into child notices: screen-off clears mShowing and sends STATE_HIDE,
     * and screen-on sends STATE_SHOW only while mShowing is true.
     */
    private class MyScreenOnOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                final String action = intent.getAction();

                if (action != null) {
                    if (Intent.ACTION_SCREEN_ON.equals(action)) {
                        LogUtil.d(TAG, "*********螢幕開啟*********");

                        // mShowing is cleared on screen-off, so STATE_SHOW goes out here only if
                        // onResume has set it again in between.
                        if (mShowing) {
                            notifyActivityState(OnSingleVgStateChangedListener.STATE_SHOW);
                        }

                    } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        LogUtil.d(TAG, "*********螢幕關閉*********");
                        mShowing = false;
                        notifyActivityState(OnSingleVgStateChangedListener.STATE_HIDE);
                    }
                }
            }
        }
    }

    /**
     * Registered at runtime, since screen on and off broadcasts reach only receivers registered
     * this way; the reference is kept so onDestroy can unregister it.
     */
    private void registerScreenOnOffReceiver() {
        LogUtil.i(TAG, "準備開始監聽螢幕開啟和關閉");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        SingleVgActivityGroup.this.mScreenReceiver = new MyScreenOnOffReceiver();
        SingleVgActivityGroup.this.registerReceiver(mScreenReceiver, filter);
    }
    
    /**
     * Sends the state code and the current page index to every child implementing
     * OnSingleVgStateChangedListener; does nothing while mChildrenList is null or empty.
     */
    private void notifyActivityState(int state) {

        if (mChildrenList != null && !mChildrenList.isEmpty()) {
            Activity actt;
            final int size = mChildrenList.size();

            for (int i = 0; i < size; i++) {
                actt = mChildrenList.get(i);

                if (actt instanceof OnSingleVgStateChangedListener) {
                    ((OnSingleVgStateChangedListener) actt).onStateChanged(state, mCurrentPosition);
                }
            }
        }
    }

    /*************************************************************************************************************************************************
     * Implements IProxyEvent
     ************************************************************************************************************************************************/

    @Override
    public void onProxyArrive(String method, final int resCode, String data, int id) {

        // Only the member removal reply is handled. A RES_SUCCESS result counts as success and
        // reloads the session data. Dialog and toast work is posted to the UI thread.
        if ("member.removemember".equals(method)) {

            if (resCode == ResCode.RES_SUCCESS) {

                // On success, the session data is fetched again before the progress dialog closes
                // and the success toast shows.
                runOnUiThread(new Runnable() {

                    public void run() {
                        // 重新取得群資料
                        ProtoInterface.getInstance().getSession_jni();
                        SingleVgActivityGroup.this.closeProgressDialog();
                        SingleVgActivityGroup.this.showToast(R.string.vg_quiti_member_suc);
                    }
                });
            } else {
                // Any other result code closes the progress dialog and shows the failure toast.
                runOnUiThread(new Runnable() {

                    public void run() {
                        SingleVgActivityGroup.this.closeProgressDialog();
                        SingleVgActivityGroup.this.showToast(R.string.vg_quiti_member_failed);
                    }
                });
            }
        }
    }
}
