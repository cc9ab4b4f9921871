/*
 * Runs the chat screen for one contact: a scrolling list of sent and received text and picture
 * messages, a text and picture sender, and a popup menu of relationship actions such as block,
 * unblock, add, remove, blacklist and clear history. The contact arrives as a chatting id and
 * roster left on the application context; onResume consumes that hand-off in getChattingRoster,
 * checks it, and then loads the first page of messages. updateMessagesList reads pages of history
 * from the local message database on a background task and prepends them to mMessagesList, which
 * ChattingAdapter renders as send or receive bubbles. Message and friend events that arrive off
 * the UI thread are posted to MyHandler, which holds the activity weakly and refreshes the list or
 * picture controls on the UI thread.
 */
package braderix.pack.ui;

import JNI.pack.ProtoEvent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import braderix.db.IMMessageDbHelper;
import braderix.db.RecentFrdDbHelper;
import braderix.im.Fetcher;
import braderix.im.IIMFriendEvent;
import braderix.im.IIMMessage;
import braderix.pack.R;
import braderix.pack.model.IMMessage;
import braderix.pack.model.RecentFrd;
import braderix.pack.model.Roster;
import braderix.proto.IAccountEvent;
import braderix.service.RcService;
import braderix.utils.AsyncImageLoader;
import braderix.utils.CacheUtil;
import braderix.utils.DateUtil;
import braderix.utils.FileUtil;
import braderix.utils.FriendUtil;
import braderix.utils.IImageCallback;
import braderix.utils.ImageUtil;
import braderix.utils.LogUtil;
import braderix.utils.NotifyUtil;
import braderix.utils.SharedPreferencesUtil;
import braderix.utils.im.IMMessageUtil;
import braderix.views.RcConfirmDialog;
import braderix.views.RcListDialog;
import braderix.views.YChatReceiveView;
import braderix.views.YChatSendView;

/**
 * Registers itself with the IM manager for message and friend events in onCreate and unregisters
 * in onDestroy, so the IIMMessage and IIMFriendEvent callbacks below only fire while the activity
 * exists.
 */
public class ChattingActivity3 extends BasicChattingActivity implements View.OnClickListener, IIMFriendEvent,
        IIMMessage {

    private final String TAG = "ChattingActivity3";
    private View mMainView;
    private View mTitleBarView;
    private ListView mListView;
    private View mHeaderView;
    private TextView mLoadHistoryView;
    private ChattingAdapter mAdapter;
    /**
     * Messages in display order, oldest first; history pages are inserted at index 0 and new
     * messages are appended, and ChattingAdapter reads this list directly.
     */
    private ArrayList<IMMessage> mMessagesList;
    /**
     * Size of mMessagesList after the last page load; setMyAdapter uses it as the scroll target
     * for jumping to the newest row.
     */
    private int mCurrentCount = 0;
    /**
     * Page size passed to loadMoreMessages on every history query.
     */
    private final int COUNT_LOAD_ONE_TIME = 20;
    /**
     * Text size applied to every bubble in getView; replaced on each resume by setChatTextSize
     * from the user preference.
     */
    private float mChatTextSize = 24f;
    /**
     * Uid of the contact being chatted with; 0 means not yet known, and several steps fill it in
     * from the roster when it is 0.
     */
    private int mChattingId;
    private ImageView mCoverImageView;
    /**
     * Relationship popup; set when the title's right button is tapped and set back to null by
     * dismissPw once a showing popup is closed.
     */
    private PopupWindow mPw;
    private RcConfirmDialog mRcDialog = null;
    private Bitmap mBitmap;
    /**
     * True between onResume and onPause; onMessage only marks messages read and refreshes the list
     * while this is set.
     */
    private boolean mShowing = false;
    /**
     * Rounded portrait shared by every received row; built once by getPhoto and cleared whenever
     * the contact changes so the next row reloads it.
     */
    private Drawable mChattingPortrait;
    private AsyncImageLoader mAsyncImageLoader;
    private RcListDialog mListDialog;
    /**
     * Task ids of pictures sent from this screen whose upload has not finished; getView shows a
     * progress state for rows with these ids, and uploadImageFinished removes them.
     */
    private ArrayList<Long> mTempUploadTaskIdsList = null;
    private MyHandler mHandler;
    /**
     * Set once the server returns account info for the contact, after which onResume stops asking
     * for it again.
     */
    private boolean mInfoUpdated = false;
    /**
     * Position marker returned by loadMoreMessages and passed back as the start point when the
     * list is empty; -1 means no page has been loaded for this contact yet.
     */
    private int mMark_id = -1;
    /**
     * When true, a request for more history returns -1 without touching the database; it is reset
     * to false whenever the contact changes and in onDestroy.
     */
    private boolean mNoMoreHistory = false;
    /**
     * Height of the history header, measured on the first focus gain because it is 0 before
     * layout.
     */
    private int mHeaderHeight = 0;
    /**
     * True while a page-load task is running; onClick ignores taps on the load-history header
     * until onPostExecute clears it.
     */
    private boolean mLoadingList = false;
    private Roster mChattingRoster;
    /**
     * True only from onCreate until the first onResume finishes, so only the first load after
     * creation scrolls the list to the bottom.
     */
    private boolean mOncreateBeforOnresume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the message list must exist before any callback can append to it,
        // and the handler must exist before this activity is registered as a listener, because the
        // callbacks post to it.
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or Android throws when the
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mOncreateBeforOnresume = true;

        if (mMessagesList == null) {
            mMessagesList = new ArrayList<IMMessage>();
        }

        setContentView(R.layout.chatting_main);

        // The handler is created before the listener registration below because friend and message
        // callbacks send messages to it.
        mHandler = new MyHandler(this);

        if (getIMMgr() != null) {
            getIMMgr().addIMMessageEvent(this);
            getIMMgr().addIMFriendEvent(this);
        }

        mAsyncImageLoader = new AsyncImageLoader();

        // initViews must run first because it creates mListView, the header and the cover image
        // that the later setup and onResume depend on.
        initViews();
        initBasicChattingViews();
        initEmotionViews();

        loadPortrait();
    }

    /**
     * Limits portrait refreshes per contact through a counter map on the application context. Each
     * call that finds a count below 3 increments it and forces a new fetch. For example, a stored
     * count of 2 leads to a fetch and stores 3; every later call for that contact reads 3 and only
     * logs.
     */
    private void loadPortrait() {
        // onResume has not run yet at this point, so the id is taken straight from the application
        // context's hand-off if one is set.
        if (RcApplication.getContext().getChattingId() != 0) {
            mChattingId = RcApplication.getContext().getChattingId();
        }
        // Fetch the portrait anew at most 3 times per contact
        int times = RcApplication.getContext().getFetchPortraitWhenChatting().get(mChattingId);
        if (times < 3) {
            LogUtil.i(TAG, "");
            RcApplication.getContext().getFetchPortraitWhenChatting().put(mChattingId, ++times);
            mAsyncImageLoader.fetchNewPortrait(true, 1, mChattingId,
                    FriendUtil.getPhotoUrl(mChattingId), null, null, null);
        } else {
            LogUtil.i(TAG, "");
        }
    }

    /**
     * Plays the shake animation on the whole main layout; MyHandler calls it for messages of
     * content type 5 while the screen is showing.
     */
    private void shake() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
        mMainView.startAnimation(animation);
    }

    /**
     * Validates the resolved contact. It finishes when neither a roster nor an id is known, and it
     * finishes with a toast when the roster type is 1. finish() does not return from the caller,
     * so onResume still runs to the end afterwards; a missing id is filled in from the roster.
     */
    private void checkRoster() {
        if (mChattingRoster == null && mChattingId == 0) {
            LogUtil.d(TAG, "Roster is null and id is 0, finish this activity.");
            finish();
        } else {
            if (mChattingRoster != null) {
                if (mChattingRoster.getType() == 1) {
                    showToast(R.string.im_fr_cannot_chat_blacklist);
                    finish();
                }
                if (mChattingId == 0) {
                    mChattingId = mChattingRoster.getUid();
                }
            }
        }
    }

    /**
     * Loads the chat background from its file path, or falls back to a bundled drawable when that
     * file does not decode. MIRROR tiling in both directions lets a small image fill a longer list
     * without hard seams.
     */
    private void setBg() {
        String path = FileUtil.getReadChatBgPath();
        Bitmap sourceBmp = ImageUtil.getBitmapByPath(path);
        if (sourceBmp == null) {
            sourceBmp = ImageUtil.readBitmap(R.drawable.cd);
        }
        BitmapDrawable dra = new BitmapDrawable(getResources(), sourceBmp);
        dra.setTileModeXY(Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        dra.setDither(true);
        dra.setAntiAlias(true);
        if (dra != null) {
            mListView.setBackgroundDrawable(dra);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that onResume reads its extras, including the status-bar flag,
        // instead of those of the intent that first created the activity.
        setIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The header has no height before its first layout, so it is measured on the first focus
        // gain and kept from then on.
        if (hasFocus && mHeaderHeight == 0) {
            mHeaderHeight = mHeaderView.getHeight();
            System.out.println("mHeaderHeight=" + mHeaderHeight);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean statusbar = false;
        Intent itt = getIntent();
        if (itt != null) {
            // The status-bar flag is a one-shot marker: it is written back as false so that later
            // resumes of the same intent do not repeat the reset below.
            statusbar = itt.getBooleanExtra("braderix.pack.statusbar", false);
            if (statusbar) {
                itt.putExtra("braderix.pack.statusbar", false);
                setIntent(itt);
            }
        }
        // Opened from a notification: the old list and marker are dropped, and the notification's
        // contact id and roster are copied into the chatting hand-off fields so that
        // getChattingRoster picks them up.
        if (statusbar) {
            mMessagesList.clear();
            mMark_id = -1;
            int coming = RcApplication.getContext().getComingChattingId();
            if (coming != 0) {
                LogUtil.d(TAG, "-----Set chattingId when ChattingActivity,comingChattingId=" + coming);
                RcApplication.getContext().setChattingId(coming);
            }
            Roster r = RcApplication.getContext().getComingChattingRoster();
            if (r != null) {
                LogUtil.d(TAG, "-----Set chattingRoster when ChattingActivity");
                RcApplication.getContext().setChattingRoster(r);
            }
        }
        // clearIMNotify runs before getChattingRoster, so it compares the notification's contact
        // with the id resolved on the previous resume or in loadPortrait.
        if (clearIMNotify() || statusbar) {
            NotifyUtil.cancelIMNotification();
        }
        getChattingRoster();
        checkRoster();
        mShowing = true;
        setRosterInfoUI();
        // The server account request is retried on every resume until a roster has come back once.
        if (!mInfoUpdated) {
            updateRosterInfo(mChattingId);
        }
        // Read state 1 is written for this contact in both the message table and the
        // recent-contact table; onMessage does the same for messages that arrive while the screen
        // is showing.
        if (mChattingRoster != null) {
            IMMessageDbHelper.getInstance(getApplicationContext())
                    .updateReadState(mChattingId, 1);
            RecentFrdDbHelper.getInstance(getApplicationContext())
                    .updateReadState(mChattingId, 1);
        }
        setBg();
        setChatTextSize();
        // Scrolls to the bottom only on the first resume after onCreate; later resumes refresh the
        // list in place.
        updateMessagesList(false, mOncreateBeforOnresume);
        mOncreateBeforOnresume = false;
    }

    /**
     * True only when a notification contact id is set, meaning non-zero, and equals the current
     * contact.
     */
    private boolean clearIMNotify() {
        return RcApplication.getContext().getComingChattingId() != 0
                && RcApplication.getContext().getComingChattingId() == mChattingId;
    }

    /**
     * Shows the contact's name and the more button only once a roster is known, because the popup
     * behind that button reads the roster's type and name.
     */
    private void setRosterInfoUI() {
        if (mChattingRoster != null) {
            getTitleMiddleView().setText(mChattingRoster.getDisplayName());
            getTitleRightView().setVisibility(View.VISIBLE);
        } else {
            getTitleRightView().setVisibility(View.INVISIBLE);
        }

        setPictureViews();
    }

    /**
     * Picture sending is set up only for roster types 0 and 3, the same two types that
     * forwardProfileActivity opens as editable; every other type, or no roster, resets the picture
     * views.
     */
    private void setPictureViews() {
        if (mChattingRoster != null
                && (mChattingRoster.getType() == 0 || mChattingRoster
                        .getType() == 3)) {
            initPictureViews();
        } else {
            resetPictureViews();
        }
    }

    /**
     * Asks the server for the contact's account info. The answer can come on another thread, so
     * the roster merge and UI update are moved to the UI thread. If the answer carries no roster,
     * mInfoUpdated stays false and the next onResume asks again.
     */
    private void updateRosterInfo(int id) {
        if (id == 0) {
            LogUtil.d(TAG, "id is 0--updateRosterInfo");
        } else {
            final long now = System.currentTimeMillis();
            // The request time serves as the tag that identifies the answer
            Fetcher.getInstance().getSingleAccountInfo(id, now, new IAccountEvent() {
                        public void onAccountStatus(int status, final long tag, final Roster roster) {
                            // Answers for other requests share this listener path; only the one
                            // whose tag equals this request's timestamp is handled, and its entry
                            // is then removed from ProtoEvent's account-event map under that tag.
                            if (tag == now) {
                                ProtoEvent protoEvent = ProtoEvent.getInstance();
                                protoEvent.getAccountEvents().remove(tag);
                                if (roster != null) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            mInfoUpdated = true;
                                            getIMMgr().setFrd(roster);
                                            if (mChattingRoster == null) {
                                                mChattingRoster = roster;
                                            } else {
                                                // An existing roster is updated in place rather than
                                                // replaced, so the references already held by this
                                                // screen keep seeing the new data.
                                                mChattingRoster.setByReplace(roster);
                                            }
                                            if (mChattingId == 0 && mChattingRoster != null) {
                                                mChattingId = mChattingRoster.getUid();
                                            }
                                            setRosterInfoUI();
                                        }
                                    });
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Maps the stored preference index to a dimension: 0 small, 1 standard (the default when
     * unset), 2 large, 3 extra large, and any other value standard. Case 1 uses
     * getDimensionPixelSize, which rounds to whole pixels, while the other cases keep the
     * fractional value from getDimension.
     */
    private void setChatTextSize() {
        int flag = SharedPreferencesUtil.getInstance().getInt(
                "sp_key_im_chat_textsize", 1);
        switch (flag) {
            case 0:
                mChatTextSize = getResources().getDimension(R.dimen.im_chat_textsize_small);
                break;

            case 1:
                mChatTextSize = getResources().getDimensionPixelSize(
                        R.dimen.im_chat_textsize_standard);
                break;

            case 2:
                mChatTextSize = getResources().getDimension(R.dimen.im_chat_textsize_large);
                break;

            case 3:
                mChatTextSize = getResources().getDimension(R.dimen.im_chat_textsize_xlarge);
                break;

            default:
                mChatTextSize = getResources().getDimension(R.dimen.im_chat_textsize_standard);
                break;
        }
    }

    /**
     * Closes the popup only if it is showing; only in that case is the reference dropped, so a
     * popup that is not showing stays assigned to mPw.
     */
    private void dismissPw() {
        if (mPw != null) {
            if (mPw.isShowing()) {
                mPw.dismiss();
                mPw = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first so that messages arriving while paused are not marked read and do not
        // trigger list refreshes.
        mShowing = false;
        dismissPw();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An open confirm dialog is cancelled so that none of its actions can run after the screen
        // is hidden.
        if (mRcDialog != null && mRcDialog.isShowing()) {
            mRcDialog.cancel();
        }
        // Clears the visible chatting id that getChattingRoster publishes on the application
        // context when the screen resumes.
        RcApplication.getContext().setVisiableChattingId(0);

    }

    @Override
    protected void onDestroy() {
        // Listeners are removed before the rest of the teardown so that no new callback can reach
        // this activity while its state is being cleared.
        if (getIMMgr() != null) {
            getIMMgr().removeIMMessageEvent(this);
            getIMMgr().removeIMFriendEvent(this);
        }
        mChattingPortrait = null;
        if (mTempUploadTaskIdsList != null) {
            mTempUploadTaskIdsList.clear();
        }
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        mMark_id = -1;
        mNoMoreHistory = false;
        // Clearing the weak reference makes any handler messages still queued find no activity and
        // be dropped.
        if (mHandler != null && mHandler.mActivity != null) {
            mHandler.mActivity.clear();
        }
        super.onDestroy();
    }

    /**
     * Consumes the contact hand-off from the application context. A new non-zero id that differs
     * from the current one resets all per-contact state. For example, chatting with 100 and then
     * opening a notification for 200 clears the list and sets the id to 200, and the roster stays
     * null until a hand-off roster or the server answer supplies it.
     */
    private void getChattingRoster() {
        if (RcApplication.getContext().getChattingId() != 0) {
            if (mChattingId != RcApplication.getContext().getChattingId()) {
                mChattingId = RcApplication.getContext().getChattingId();
                mChattingRoster = null;
                mMessagesList.clear();
                mCurrentCount = 0;
                setTitle("");
                mInputEditText.setText("");
                mChattingPortrait = null;
                mMark_id = -1;
                mNoMoreHistory = false;
                mLoadingList = false;
            }
        }
        // The hand-off id is cleared right after it is read, so a later resume without a new
        // hand-off keeps the current contact.
        RcApplication.getContext().setChattingId(0);
        RcApplication.getContext().setVisiableChattingId(mChattingId);
        if (RcApplication.getContext().getChattingRoster() != null) {
            mChattingRoster = RcApplication.getContext().getChattingRoster();
            mChattingPortrait = null;
        }
        if (mChattingId == 0 && mChattingRoster != null) {
            mChattingId = mChattingRoster.getUid();
        }

        // The roster hand-off is likewise cleared once consumed.
        RcApplication.getContext().setChattingRoster(null);
    }

    /**
     * The header is attached before any adapter is set, which older ListView versions require;
     * setMyAdapter attaches the adapter later.
     */
    private void initViews() {
        createHeaderView();
        mMainView = findViewById(R.id.chatting_main_mainlayout);
        mTitleBarView = findViewById(R.id.chatting_main_title_bar);
        initTitle(getResources().getText(R.string.back), "", "");
        getTitleRightView().setBackgroundResource(R.drawable.ic_more_selector);
        mListView = (ListView) findViewById(R.id.chatting_main_list);
        mListView.addHeaderView(mHeaderView);
        mCoverImageView = (ImageView) findViewById(R.id.chatting_main_cover);
        // The cover image is shown behind the popup while it is open, and a tap on it closes the
        // popup.
        mCoverImageView.setOnClickListener(this);
    }

    /**
     * Builds and shows the relationship popup below the title's right button. Its entries depend
     * on the roster type, and every action first closes the popup and then asks for confirmation
     * in a dialog.
     */
    @Override
    protected void clickTitleRight() {
        super.clickTitleRight();
        View view = LayoutInflater.from(this).inflate(R.layout.chatting_more_popup, null);

        // -2 is WRAP_CONTENT for both sides; the popup is focusable so that it receives the back
        // key and taps.
        mPw = new PopupWindow(view, -2, -2, true);
        // A background drawable is set so that the popup closes on outside touches; on older
        // platform versions a popup without a background does not.
        mPw.setBackgroundDrawable(new BitmapDrawable());
        mPw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                if (mCoverImageView != null) {
                    mCoverImageView.setVisibility(View.GONE);
                }
            }
        });

        Rect rect = new Rect();
        mTitleBarView.getWindowVisibleDisplayFrame(rect);
        // The top of the visible frame is the status bar's height; it is added because the title
        // bar's bottom is measured inside the window, while showAtLocation places the popup in
        // screen coordinates.
        int statusBarHeight = rect.top;

        mPw.setAnimationStyle(R.style.pop_chatting_anim);
        mCoverImageView.setVisibility(View.VISIBLE);
        mPw.showAtLocation(mMainView, 0, getTitleRightView().getLeft(), mTitleBarView
                .getBottom()
                + statusBarHeight);

        final TextView blockTextView = (TextView) view
                .findViewById(R.id.chatting_more_popup_block);
        final TextView unblockTextView = (TextView) view
                .findViewById(R.id.chatting_more_popup_unblock);
        final TextView addFriendTextView = (TextView) view
                .findViewById(R.id.chatting_more_popup_addfriend);
        TextView removeTextView = (TextView) view.findViewById(R.id.chatting_more_popup_remove);

        // The more button is visible only when a roster exists (see setRosterInfoUI), so the
        // roster is not null here.
        int type = mChattingRoster.getType();
        // Type 0 offers block and remove; types 2 and 4 offer add and remove; type 3 offers
        // unblock and remove; type 5 offers add only. Other types keep the visibility set in the
        // layout.
        switch (type) {
            case 0:
                blockTextView.setVisibility(View.VISIBLE);
                unblockTextView.setVisibility(View.GONE);
                addFriendTextView.setVisibility(View.GONE);
                removeTextView.setVisibility(View.VISIBLE);
                removeTextView.setText("");
                break;

            case 2:
                blockTextView.setVisibility(View.GONE);
                unblockTextView.setVisibility(View.GONE);
                addFriendTextView.setVisibility(View.VISIBLE);
                removeTextView.setVisibility(View.VISIBLE);
                removeTextView.setText("");
                break;

            case 3:
                blockTextView.setVisibility(View.GONE);
                unblockTextView.setVisibility(View.VISIBLE);
                addFriendTextView.setVisibility(View.GONE);
                removeTextView.setVisibility(View.VISIBLE);
                removeTextView.setText("");
                break;

            case 4:
                blockTextView.setVisibility(View.GONE);
                unblockTextView.setVisibility(View.GONE);
                addFriendTextView.setVisibility(View.VISIBLE);
                removeTextView.setVisibility(View.VISIBLE);
                removeTextView.setText("");
                break;

            case 5:
                blockTextView.setVisibility(View.GONE);
                unblockTextView.setVisibility(View.GONE);
                addFriendTextView.setVisibility(View.VISIBLE);
                removeTextView.setVisibility(View.GONE);
                break;
        }

        view.findViewById(R.id.chatting_more_popup_profile).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        LogUtil.i(TAG, "");
                        forwardProfileActivity();
                    }
                });

        blockTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogUtil.i(TAG, "");
                dismissPw();
                mRcDialog = new RcConfirmDialog(ChattingActivity3.this);
                mRcDialog.setOnRcPositiveListenerListener(null,
                        new RcConfirmDialog.OnRcDialogPositiveListener() {
                            public void onRcDialogPositive() {
                                // The screen closes right after blocking or unblocking, because
                                // checkRoster and the popup entries depend on a type that these
                                // actions change.
                                getIMMgr().block(mChattingId, null);
                                finish();
                            }
                        });
                String text = String.format(getResources().getString(
                        R.string.cfm_block), mChattingRoster
                        .getDisplayName());
                mRcDialog.setText(text);
                mRcDialog.show();
            }
        });

        unblockTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogUtil.i(TAG, "");
                dismissPw();
                mRcDialog = new RcConfirmDialog(ChattingActivity3.this);
                mRcDialog.setOnRcPositiveListenerListener(null,
                        new RcConfirmDialog.OnRcDialogPositiveListener() {
                            public void onRcDialogPositive() {
                                getIMMgr().unblock(mChattingId);
                                finish();
                            }
                        });
                String text = String.format(getResources().getString(
                        R.string.cfm_unblock), mChattingRoster
                        .getDisplayName());
                mRcDialog.setText(text);
                mRcDialog.show();
            }
        });

        addFriendTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogUtil.i(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
                dismissPw();
                Roster exist = getIMMgr().findFrd(mChattingId);
                // The invite screen opens only when the contact is absent from the friend list or
                // has type 4 or 2; any other existing entry gets a toast that the friend already
                // exists.
                if (exist == null || exist.getType() == 4
                        || exist.getType() == 2) {
                    Intent intent = new Intent(ChattingActivity3.this,
                            InvitingAccountActivity.class);
                    intent.putExtra("roster", mChattingRoster);
                    startActivityInRC(intent);
                } else {
                    showToast(String.format(getResources().getString(
                            R.string.im_fr_exists), mChattingRoster.getDisplayName()));
                }
            }
        });

        view.findViewById(R.id.chatting_more_popup_remove).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        LogUtil.i(TAG, "");
                        dismissPw();
                        mRcDialog = new RcConfirmDialog(ChattingActivity3.this);
                        mRcDialog.setOnRcPositiveListenerListener(null,
                                new RcConfirmDialog.OnRcDialogPositiveListener() {
                                    public void onRcDialogPositive() {
                                        // finish() only schedules the close, so removeRelationship
                                        // below still runs in this callback.
                                        finish();
                                        getIMMgr().removeRelationship(mChattingId);
                                    }
                                });
                        String text = String.format(getResources().getString(
                                R.string.cfm_remove), mChattingRoster.getDisplayName());
                        mRcDialog.setText(text);
                        mRcDialog.show();
                    }
                });

        view.findViewById(R.id.chatting_more_popup_movetoblacklist).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        LogUtil.i(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
                        dismissPw();
                        mRcDialog = new RcConfirmDialog(ChattingActivity3.this);
                        mRcDialog.setOnRcPositiveListenerListener(null,
                                new RcConfirmDialog.OnRcDialogPositiveListener() {
                                    public void onRcDialogPositive() {
                                        getIMMgr().moveToBlackList(mChattingId,
                                                mChattingRoster.getNick());
                                        finish();
                                    }
                                });
                        String text = String.format(getResources().getString(
                                R.string.cfm_movetoblacklist), mChattingRoster.getDisplayName());
                        mRcDialog.setText(text);
                        mRcDialog.show();
                    }
                });

        view.findViewById(R.id.chatting_more_popup_remove_chathistory).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        LogUtil.i(TAG, "");
                        dismissPw();
                        mRcDialog = new RcConfirmDialog(ChattingActivity3.this);
                        mRcDialog.setOnRcPositiveListenerListener(null,
                                new RcConfirmDialog.OnRcDialogPositiveListener() {
                                    public void onRcDialogPositive() {
                                        // After the IM manager deletes the history, the count and
                                        // list are reset and the adapter is told at once so that
                                        // no stale rows render; the reload then scrolls to the
                                        // bottom of whatever remains.
                                        getIMMgr().deleteIMMessages(mChattingId);
                                        mCurrentCount = 0;
                                        if (mMessagesList != null) {
                                            mMessagesList.clear();
                                        }
                                        if (mAdapter != null) {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                        updateMessagesList(false, true);
                                    }
                                });
                        String text = String.format(getResources().getString(
                                R.string.cfm_removechathistory), mChattingRoster
                                .getDisplayName());
                        mRcDialog.setText(text);
                        mRcDialog.show();
                    }
                });
    }

    /**
     * Builds the list header that holds the load-history text. Its own click handlers are set to
     * null, so only the text's click, routed to onClick, loads older messages.
     */
    private void createHeaderView() {
        mHeaderView = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.chatting_main_header, null);
        mHeaderView.setOnClickListener(null);
        mHeaderView.setOnLongClickListener(null);
        mLoadHistoryView = (TextView) mHeaderView
                .findViewById(R.id.chatting_main_header_load_history);
        setTextColorState(mLoadHistoryView, getResources().getColor(R.color.font_blue),
                getResources().getColor(R.color.gray));
        mLoadHistoryView.setOnClickListener(this);
    }

    @Override
    protected void sendMessage() {
        // Sending goes ahead only when beforeSend(-1) returns -1. A contact that is not in the
        // friend list is first passed to strangerComes, and afterSend runs only after the content
        // has been handed to sendContent.
        if (beforeSend(-1) == -1) {
            int uid = mChattingId;
            if (!getIMMgr().frdExists(uid)) {
                LogUtil.d(TAG, "");
                getIMMgr().strangerComes(uid);
            }
            sendContent(mInputEditText.getSendingText());
            afterSend();
        }
    }

    /**
     * Removes the first cached row whose network message id matches, then tells the adapter;
     * nothing changes if no row matches or the list is null.
     */
    private void removeMessageInCache(long messageId) {
        if (mMessagesList == null) {
            return;
        }
        int index = -1;
        int size = mMessagesList.size();
        for (int i = 0; i < size; i++) {
            IMMessage imm = mMessagesList.get(i);
            if (imm != null) {
                if (imm.getMessageId() == messageId) {
                    index = i;
                    break;
                }
            }
        }
        if (index != -1) {
            mMessagesList.remove(index);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the first row with this task id as 1 on success or 2 on failure; the adapter shows
     * only 1 as sent. Task id 0 is ignored because text messages are sent with task id 0 and would
     * all match.
     */
    private void setSentResult(long taskId, boolean sentResult) {
        if (mMessagesList == null || taskId == 0) {
            return;
        }
        int size = mMessagesList.size();
        for (int i = 0; i < size; i++) {
            IMMessage imm = mMessagesList.get(i);
            if (imm != null) {
                if (imm.getTaskId() == taskId) {
                    imm.setSentResult(sentResult ? 1 : 2);
                    break;
                }
            }
        }
    }

    /**
     * Offers delete at position 0 and resend at position 1 for a failed message; the chosen
     * position is passed to clickErrorListDialog together with the captured message details.
     */
    private void showErrorClickDialog(final int type, final long messageId, final long taskId,
            final String text) {
        ArrayList<String> values = new ArrayList<String>();
        values.add(getResources().getString(R.string.delete));
        values.add(getResources().getString(R.string.resend));
        RcListDialog dlg = new RcListDialog(this);
        dlg.setValues(values);
        dlg.setOnRcPositiveListenerListener(null,
                new RcListDialog.OnRcDialogPositiveListener() {
                    public void onRcDialogPositive(int position) {
                        clickErrorListDialog(type, messageId, taskId, text, position);
                    }
                });
        dlg.show();
    }

    /**
     * Both choices first remove the failed row from the database and the cache. Resend then sends
     * it again as a new message: a picture from its recovered file path under the same task id, or
     * the text through sendContent. Types other than 1 and 2 are only deleted.
     */
    private void clickErrorListDialog(int type, long messageId, long taskId, String text,
            int position) {
        if (position == 0) {
            IMMessageDbHelper.getInstance(getApplicationContext()).deleteIMMessage(messageId);
            removeMessageInCache(messageId);
            updateMessagesList(false, false);
        } else if (position == 1) {
            IMMessageDbHelper.getInstance(getApplicationContext()).deleteIMMessage(messageId);
            removeMessageInCache(messageId);
            if (type == 2) {
                String recover = FileUtil.getRecoverChatPicturePath(taskId);
                sendPicture(recover, taskId);
            } else if (type == 1) {
                sendContent(text);
            }
        }
    }

    /**
     * Looks the message up by its database _id; only content types 1 and 5 get the menu, whose
     * single entry copies the text.
     */
    private void showLongClickMsgDialog(int _id) {
        final IMMessage imm = IMMessageDbHelper.getInstance(getApplicationContext()).query(_id);
        if (imm == null) {
            return;
        }
        if (imm.getContentType() != 1
                && imm.getContentType() != 5) {
            return;
        }
        ArrayList<String> values = new ArrayList<String>();
        values.add(getResources().getString(R.string.im_copy_text));

        mListDialog = new RcListDialog(this);
        mListDialog.setValues(values);
        mListDialog.setOnRcPositiveListenerListener(null,
                new RcListDialog.OnRcDialogPositiveListener() {
                    public void onRcDialogPositive(int position) {
                        clickListDialog(imm, position);
                    }
                });
        mListDialog.show();
    }

    private void clickListDialog(IMMessage imm, int position) {
        switch (position) {
            case 0:
                copy(imm);
                break;

        }
    }

    /**
     * Copies the message text to the clipboard after IMMessageUtil.filterEmotion processes it;
     * only content types 1 and 5 are copied.
     */
    private void copy(IMMessage imm) {
        if (imm == null) {
            return;
        }
        if (imm.getContentType() != 1
                && imm.getContentType() != 5) {
            return;
        }
        ClipboardManager cl = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cl.setText(IMMessageUtil.filterEmotion(imm.get_id(), imm.getText()));
    }

    /**
     * Every received row shares one portrait. On a cache miss, loadDrawable returns whatever it
     * can give right away, or null; the default portrait is shown until the callback delivers the
     * loaded image, which then replaces the cached drawable. Both paths round the corners before
     * display.
     */
    private void getPhoto(int id, ImageView view) {
        if (mChattingPortrait != null) {
            view.setImageDrawable(mChattingPortrait);
        } else {
            Drawable drawable = mAsyncImageLoader.loadDrawable(true, 1, id,
                    FriendUtil.getPhotoUrl(id), view,
                    new IImageCallback() {
                        public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl) {
                            if (imageDrawable == null) {
                                mChattingPortrait = getResources().getDrawable(
                                        R.drawable.ic_portrait_default);
                            } else {
                                mChattingPortrait = imageDrawable;
                            }
                            mChattingPortrait = ImageUtil
                                    .getRoundedCornerDrawable(mChattingPortrait);
                            imageView.setImageDrawable(mChattingPortrait);
                        }

                        // The Bitmap overload of the callback does nothing here; only the Drawable
                        // overload updates the portrait.
                        public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageUrl) {

                        }

                    });
            if (drawable == null) {
                mChattingPortrait = getResources().getDrawable(R.drawable.ic_portrait_default);
            } else {
                mChattingPortrait = drawable;
            }
            mChattingPortrait = ImageUtil.getRoundedCornerDrawable(mChattingPortrait);
            view.setImageDrawable(mChattingPortrait);
        }

    }

    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.chatting_main_cover:
                dismissPw();
                break;

            case R.id.chatting_main_header_load_history:
                // Taps on the header during a running load are ignored so that two tasks do not
                // prepend the same page twice.
                if (!mLoadingList) {
                    loadMoreHistory();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = false;
        // The back key first closes an open popup and is consumed; only when no popup is showing
        // does it reach the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mPw != null && mPw.isShowing()) {
            dismissPw();
            b = true;
        } else {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    private void loadMoreHistory() {
        LogUtil.i(TAG, "");
        updateMessagesList(true, false);
    }

    /**
     * Opens the profile screen for the contact, editable only for roster types 0 and 3 and
     * read-only for every other type or when the roster is unknown. When mChattingId is 0, cId
     * stays 0 in both branches.
     */
    private void forwardProfileActivity() {
        Intent intent = new Intent(this, ProfileActivity.class);
        int cId = 0;
        if (mChattingId == 0) {
            if (mChattingRoster != null) {
                cId = mChattingId;
            }
        } else {
            cId = mChattingId;
        }
        if (mChattingRoster != null) {
            if (mChattingRoster.getType() == 0
                    || mChattingRoster.getType() == 3) {
                intent.putExtra("read_only", false);
            } else {
                intent.putExtra("read_only", true);
            }
        } else {
            intent.putExtra("read_only", true);
        }
        intent.putExtra("uid", cId);
        intent.putExtra("roster", mChattingRoster);
        startActivityInRC(intent);
    }

    /**
     * Loads a page of messages or refreshes the view on a background task. more asks for an older
     * page; scrollBottom moves to the newest row after the update. The background step returns -1
     * when no more history exists, 0 when nothing was queried, or the number of messages loaded.
     */
    public void updateMessagesList(final boolean more, final boolean scrollBottom) {
        AsyncTask<Object, Void, Integer> task = new AsyncTask<Object, Void, Integer>() {
            private boolean mMore;
            private boolean mScrollBottom;
            private ArrayList<IMMessage> mLoaded = new ArrayList<IMMessage>();

            @Override
            protected Integer doInBackground(Object... params) {
                // The loading flag is set only when the background step starts, and onPostExecute
                // clears it again.
                mLoadingList = true;
                mMore = (Boolean) params[0];
                mScrollBottom = (Boolean) params[1];
                // With no roster the task returns null, which onPostExecute treats as 0, so the
                // adapter is still attached or refreshed.
                if (mChattingRoster == null) {
                    return null;
                } else {
                    if (mMore && mNoMoreHistory) {
                        // -1: no more history
                        return -1;
                    }
                    int add = 0;
                    // The database is queried only for an empty list or an explicit request for
                    // more; a plain refresh of a non-empty list adds nothing and just re-renders,
                    // which is how the handler's refreshes show newly appended rows.
                    if (mMessagesList == null || mMessagesList.isEmpty() || mMore) {
                        ArrayList<IMMessage> temp = new ArrayList<IMMessage>();
                        // The start point is the stored marker for an empty list, or else the _id
                        // of the oldest shown message. For example, with _ids 41 to 60 shown, a
                        // request for more asks for up to 20 messages older than 41; if none come
                        // back, -1 is returned and a toast appears.
                        mMark_id = IMMessageDbHelper.getInstance(getApplicationContext())
                                .loadMoreMessages(mChattingId, COUNT_LOAD_ONE_TIME, mMessagesList.isEmpty()
                                        ? mMark_id : mMessagesList.get(0).get_id(), temp);
                        LogUtil.i2(TAG, "Mark_id=" + mMark_id);
                        if (temp.isEmpty() && mMore) {
                            return -1;
                        }
                        add = temp.size();
                        // mLoaded starts empty, so when no query runs the prepend in onPostExecute
                        // inserts nothing.
                        mLoaded = temp;
                    }
                    return add;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == null) {
                    result = 0;
                }
                super.onPostExecute(result);
                if (result == -1) {
                    showToast(R.string.no_more_history);
                } else if (result >= 0) {
                    // the list that the adapter reads changes on the UI thread only
                    mMessagesList.addAll(0, mLoaded);
                    mCurrentCount = mMessagesList.size();
                    setMyAdapter(result, mMore, mScrollBottom);
                }
                mLoadingList = false;
            }
        };
        task.execute(more, scrollBottom);
    }

    /**
     * The first call creates and attaches the adapter; later calls only notify it. more jumps to
     * position 0, the header. scrollBottom uses mCurrentCount because the header takes position 0:
     * with 20 messages the positions run from 0 to 20, and setSelection(20) shows the newest
     * message.
     */
    private void setMyAdapter(int add, boolean more, boolean scrollBottom) {
        closeProgressDialog();
        if (mAdapter == null) {
            mAdapter = new ChattingAdapter();
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        if (more) {
            mListView.setSelection(0);
        } else if (scrollBottom && mCurrentCount > 0) {
            mListView.setSelection(mCurrentCount);
        }
    }

    /**
     * Friend events can arrive off the UI thread, so the type change for this contact is passed in
     * arg1 and arg2 to the handler, which applies it and updates the picture views.
     */
    public void onFriendTypeChanged(int uid, int type) {
        if (uid == mChattingId && mHandler != null) {
            Message msg = new Message();
            msg.arg1 = uid;
            msg.arg2 = type;
            msg.what = MyHandler.WHAT_FRD_TYPE_CHANGED;
            mHandler.sendMessage(msg);
        }

    }

    /**
     * A removed friend's roster gets type 4, the type for which the popup offers add and remove.
     */
    public void onFriendRemoved(int uid) {
        if (mChattingRoster != null && uid == mChattingId) {
            mChattingRoster.setType(4);
        }

    }

    /**
     * The stored status is read by sendContent, where a status of -1 turns off the reply request.
     */
    public void onFriendStatusChanged(int uid, int status) {
        if (uid == mChattingId && mChattingRoster != null) {
            mChattingRoster.setStatus(status);
        }

    }

    /**
     * Sends the picture message text with its task id. For uploads, the id is recorded so that
     * getView shows the row as uploading until uploadImageFinished removes it.
     */
    protected void sendImageUrl(String content, long taskId, boolean uploadTask) {
        sendContent(content, taskId);
        if (uploadTask) {
            if (mTempUploadTaskIdsList == null) {
                mTempUploadTaskIdsList = new ArrayList<Long>();
            }
            mTempUploadTaskIdsList.add(taskId);
        }
    }

    /**
     * Stores the outgoing message locally, updates the recent-contacts entry, and hands the
     * message to the IM manager. Content containing an image is stored as type 2, anything else as
     * type 1. The database row id becomes the message's _id; -1 means the insert failed, and the
     * method then shows a toast and sends nothing.
     */
    private void sendContent(String content, long taskId) {
        int uid = mChattingId;
        String filteredEmotion = content;
        long now = System.currentTimeMillis();
        int contentType = (ImageUtil.containsImage(content)) ?
                2 : 1;
        IMMessage imm = IMMessageUtil.packageTextIMMessage(uid, RcApplication.getContext().getUid(), uid, filteredEmotion, taskId, now, contentType);
        long msg_id = IMMessageDbHelper.getInstance(getApplicationContext())
                .insertIMMessage(imm);
        imm.set_id((int) msg_id);
        if (msg_id == -1) {
            showToast(R.string.im_error_send);
            LogUtil.d(TAG, "Send im msg failed. insert to db error.task=" + taskId);
        } else {
            RecentFrd rf = new RecentFrd();

            rf.setMsg_id(msg_id);
            rf.setRecentName(mChattingRoster == null ? "" : mChattingRoster.getDisplayName());
            rf.setUid(uid);
            rf.setText(filteredEmotion);
            rf.setMsgType(imm.getMessageType());
            rf.setContentType(contentType);
            rf.setTimestamp(now);
            // The recent-contact entry is written with zero unread, since the latest message is
            // the user's own.
            rf.setUnreadCount(0);

            RecentFrdDbHelper.getInstance(RcApplication.getContext()).insertRecentFrd(rf);

            LogUtil.i(TAG, taskId + "");

            // The time is built with unpadded fields, so 9:05:07 reads as 9:5:7.
            Date date = new Date();
            String dateString = (mChattingRoster == null ? "" : mChattingRoster
                    .getDisplayName())
                    + "  "
                    + date.getHours()
                    + ":"
                    + date.getMinutes()
                    + ":"
                    + date.getSeconds();
            // Own nick: profile nick, then server info, then account name
            String nick = null;
            if (RcApplication.getContext().getMe() != null) {
                String meNick = RcApplication.getContext().getMe().getNick();
                if (TextUtils.isEmpty(meNick)) {
                    nick = RcApplication.getContext().getAccount();
                } else {
                    nick = meNick;
                }
            } else {
                // Without a loaded profile, the nick is read from the JSON user info; a parse
                // failure leaves it null, which falls through to the account name below.
                String myInfo = getProtoInterface().getUserInfo(RcApplication.getContext().getUid());
                try {
                    JSONObject object = new JSONObject(myInfo);
                    nick = object.getString("nick");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (TextUtils.isEmpty(nick)) {
                    nick = RcApplication.getContext().getAccount();
                }
            }

            // A reply is requested only when the contact's status is not -1 and its client version
            // passes IMMessageUtil.reachReplyVersion.
            boolean needReplied = mChattingRoster != null && mChattingRoster.getStatus() != -1
                    && IMMessageUtil.reachReplyVersion(mChattingRoster.getRcVersion());
            getIMMgr().sendMsg(needReplied, content,
                    nick, dateString, mChattingId,
                    0, (int) msg_id, taskId);

            // Type 2 is the value that onMessage handles as an outgoing message, matched on its
            // recipient.
            getIMMgr().notifyNewIMMessage(2, imm, -1);
        }
    }

    private void sendContent(String content) {
        sendContent(content, 0);
    }

    /**
     * Finishes a picture upload. The service keeps a sent result only for failures; the row is
     * marked, and the task id leaves the uploading list and the upload cache, so the refresh below
     * draws the final picture or the error state.
     */
    protected void uploadImageFinished(long taskId, boolean success, String url,
            String path) {
        RcService service = RcApplication.getContext().getService();
        if (service != null) {
            if (success) {
                service.removeSentResult(taskId);
            } else {
                service.setSentResult(taskId, false);
            }
        }
        setSentResult(taskId, success);
        // The long task id is boxed to a Long here, so this removes that value from the list
        // rather than the element at an index.
        mTempUploadTaskIdsList.remove(taskId);
        outUploadCache(taskId);
        updateMessagesList(false, false);
    }

    /**
     * Type 1 is an incoming message, matched on its sender; type 2 is an outgoing one, matched on
     * its recipient. Messages for other contacts are ignored. While the screen is showing, content
     * type 5 also shakes the screen, and a refresh that scrolls to the bottom is posted to the
     * handler.
     */
    public void onMessage(int type, final IMMessage imm, int unreadFriendsCount) {
        if (imm == null) {
            return;
        }
        if (type == 1) {
            if (mChattingRoster != null && imm.getFrom() == mChattingId) {
                // a received message comes on the network thread; the adapter's list changes, and the
                // adapter is told, on the UI thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        mMessagesList.add(imm);
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
                // Incoming messages seen while the screen is showing are marked read at once, so
                // they never count as unread for this contact.
                if (mShowing) {
                    IMMessageDbHelper.getInstance(getApplicationContext()).updateReadState(
                            mChattingId, 1);
                    RecentFrdDbHelper.getInstance(getApplicationContext()).updateReadState(
                            mChattingId, 1);
                    if (imm.getContentType() == 5) {
                        Message msgShake = new Message();
                        msgShake.what = MyHandler.WHAT_SHAKE;
                        if (mHandler != null) {
                            mHandler.sendMessage(msgShake);
                        }
                    }
                    Message msg = new Message();
                    msg.what = MyHandler.WHAT_UPDATE_LIST;
                    msg.arg1 = 1;
                    if (mHandler != null) {
                        mHandler.sendMessage(msg);
                    }
                }
            }
        } else if (type == 2) {
            if (mChattingRoster != null && imm.getTo() == mChattingId) {
                // Unlike the incoming branch, the outgoing message is appended on the thread that
                // calls this method.
                mMessagesList.add(imm);
                if (mShowing) {
                    if (imm.getContentType() == 5) {
                        Message msgShake = new Message();
                        msgShake.what = MyHandler.WHAT_SHAKE;
                        if (mHandler != null) {
                            mHandler.sendMessage(msgShake);
                        }
                    }
                    Message msg = new Message();
                    msg.what = MyHandler.WHAT_UPDATE_LIST;
                    msg.arg1 = 1;
                    if (mHandler != null) {
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * Passes the database _ids of failed messages to the handler, which marks the matching rows as
     * failed before refreshing; arg1 0 keeps the scroll position.
     */
    public void onMessageError(ArrayList<Integer> errorIds) {
        Message msg = new Message();
        msg.what = MyHandler.WHAT_UPDATE_LIST;
        msg.arg1 = 0;
        Bundle data = new Bundle();
        data.putIntegerArrayList("error_ids", errorIds);
        msg.setData(data);
        if (mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Renders mMessagesList. Each row holds both a send and a receive bubble, and only the one
     * matching the sender is shown. Rows from the user's own uid use the send bubble.
     */
    class ChattingAdapter extends BaseAdapter {

        public int getCount() {
            return mMessagesList == null ? 0 : mMessagesList.size();
        }

        public IMMessage getItem(int position) {
            return mMessagesList == null ? null : mMessagesList.get(position);
        }

        /**
         * The position serves as the id; rows have no stable ids, since history is inserted at the
         * front.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Inflated rows keep their two bubbles in a ViewHolder tag; recycled rows reuse them,
            // so text size, visibility, content and click handlers are set again for each
            // position.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.chatting_item2, null);
                holder = new ViewHolder();
                holder.receive = (YChatReceiveView) convertView
                        .findViewById(R.id.chatting_item_receiveview);
                holder.send = (YChatSendView) convertView
                        .findViewById(R.id.chatting_item_sendeview);
                convertView.setTag(holder);
                convertView.setClickable(false);
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.send.setTextSize(mChatTextSize);
            holder.receive.setTextSize(mChatTextSize);
            final IMMessage msg = getItem(position);
            final int _id = msg.get_id();
            final long messageId = msg.getMessageId();
            final int fromUid = msg.getFrom();
            final int type = msg.getContentType();
            final String textContent = msg.getText();
            final long timestamp = msg.getTimestamp();
            final String timestampString = DateUtil.getChatDateString(timestamp);
            boolean sentResult;
            int sentResultInt = msg.getSentResult();
            // Only a sent result of 1 counts as sent; any other value draws the error state on the
            // send bubble.
            if (sentResultInt == 1) {
                sentResult = true;
            } else {
                sentResult = false;
            }

            boolean send;
            if (fromUid == RcApplication.getContext().getUid()) {
                send = true;

                holder.receive.setVisibility(View.GONE);

                holder.send.setVisibility(View.VISIBLE);
                holder.send.setTimestamp(timestampString);
                holder.send.setContentType(type);
            } else {
                send = false;
                holder.receive.setVisibility(View.VISIBLE);
                holder.receive.setTimestamp(timestampString);
                holder.receive.setContentType(type);

                holder.send.setVisibility(View.GONE);
            }
            // The task id is read only for pictures; other content types keep 0.
            long taskId = 0;
            if (type == 2) {
                taskId = msg.getTaskId();
            }
            holder.send.setError(!sentResult);
            if (send) {
                if (sentResult) {
                    if (type == 2) {
                        LogUtil.i2(TAG, "Picture.Task id=" + taskId);
                        // For a sent picture whose file is still uploading, the view is registered
                        // in the upload cache and shows the default image with a progress state;
                        // once uploading has finished, the picture is loaded from disk.
                        if (FileUtil.imageFileExists(taskId)) {
                            if ((mTempUploadTaskIdsList != null
                                    && mTempUploadTaskIdsList.contains(taskId)) ||
                                    isUploading(taskId)) {
                                LogUtil.d2(TAG, "Uploading, taskId=" + taskId);
                                inUploadCache(taskId, holder.send);
                                holder.send.setSrc(CacheUtil.getDefaultIMImageBitmap());
                                holder.send.setProgress(true);
                            } else {
                                LogUtil.d2(TAG, "Not uploading,taskId=" + taskId);
                                Bitmap bm = loadImage(null, taskId, false);
                                if (bm != null) {
                                    holder.send.setSrc(bm);
                                }
                                holder.send.setProgress(false);
                            }
                        } else {
                            holder.send.setSrc(CacheUtil.getDefaultIMImageBitmap());
                        }
                        final long clickedTaskId = taskId;
                        // Tapping a sent picture opens the full-screen viewer, but only after its
                        // upload has finished and the local file exists and is not empty.
                        holder.send.setSrcClick(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (!isUploading(clickedTaskId)) {
                                    String path = FileUtil.getReadChatPicturePath(clickedTaskId);
                                    File file = new File(path);
                                    if (file.exists() && file.length() > 0) {
                                        Intent intent = new Intent(ChattingActivity3.this,
                                                ImageDisplayer.class);
                                        intent.putExtra("path", path);
                                        intent.putExtra("function", 50);
                                        intent.putExtra("tag_time", timestamp);
                                        startActivityInRC(intent);
                                    }
                                }
                            }
                        });
                    } else if (type == 1) {
                        holder.send.setText(textContent);
                        holder.send.setTextColor(getResources().getColor(R.color.black));
                        holder.send.setRichText(true);
                    } else if (type == 5) {
                        holder.send.setText(textContent);
                        holder.send.setTextColor(getResources().getColor(R.color.font_gray));
                    }
                } else {
                    // A failed picture shows the broken-image bitmap and loses its tap action; the
                    // error marker opens the delete or resend dialog for this row.
                    if (type == 2) {
                        holder.send.setSrc(CacheUtil.getBrokenIMImageBitmap());
                        holder.send.setSrcClick(null);
                    } else if (type == 1) {
                        holder.send.setText(textContent);
                        holder.send.setTextColor(getResources().getColor(R.color.black));
                        holder.send.setRichText(true);
                    }
                    holder.send.setError(true);
                    final long clickedTaskId = taskId;
                    holder.send.setErrorClick(new View.OnClickListener() {
                        public void onClick(View v) {
                            showErrorClickDialog(type, messageId, clickedTaskId, textContent);
                        }
                    });
                }
                holder.send.setTextLongClick(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        showLongClickMsgDialog(_id);
                        return true;
                    }

                });
            } else {
                // Received pictures mirror the sent case, with downloading in place of uploading:
                // an active download registers the view in the download cache and shows progress.
                if (type == 2) {
                    if (FileUtil.imageFileExists(taskId)) {
                        if (isDownloading(taskId)) {
                            LogUtil.d2(TAG, "Downloading, taskId=" + taskId);
                            inDownloadCache(taskId, holder.receive);
                            holder.receive.setSrc(CacheUtil.getDefaultIMImageBitmap());
                            holder.receive.setProgress(true);
                        } else {
                            LogUtil.i2(TAG, "Not downloading, taskId=" + taskId);
                            Bitmap bm = loadImage(null, taskId, false);
                            if (bm != null) {
                                holder.receive.setSrc(bm);
                            }
                            holder.receive.setProgress(false);
                        }
                    } else {
                        holder.receive.setSrc(CacheUtil.getDefaultIMImageBitmap());
                    }
                    final long clickedTaskId = taskId;
                    // Tapping a received picture opens the viewer when the file is present;
                    // otherwise the download starts from the URL found in the message text. If no
                    // bitmap comes back at once, the view is put in the download cache to receive
                    // it later.
                    holder.receive.setSrcClick(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!isDownloading(clickedTaskId)) {
                                String path = FileUtil.getReadChatPicturePath(clickedTaskId);
                                File file = new File(path);
                                if (file.exists() && file.length() > 0) {
                                    Intent intent = new Intent(ChattingActivity3.this,
                                            ImageDisplayer.class);
                                    intent.putExtra("path", path);
                                    intent.putExtra("function",
                                            50);
                                    intent.putExtra("tag_time", timestamp);
                                    startActivityInRC(intent);
                                } else {
                                    String url = ImageUtil.getUrl(textContent);
                                    Bitmap bm = loadImage(url, clickedTaskId, true);
                                    if (bm != null) {
                                        holder.receive.setSrc(bm);
                                    } else {
                                        inDownloadCache(clickedTaskId, holder.receive);
                                        holder.receive.setSrc(CacheUtil
                                                .getDefaultIMImageBitmap());
                                    }
                                }
                            }
                        }
                    });
                } else if (type == 1) {
                    holder.receive.setText(textContent);
                    holder.receive.setTextColor(getResources().getColor(R.color.black));
                    holder.receive.setRichText(true);
                } else if (type == 5) {
                    holder.receive.setText(textContent);
                    holder.receive.setTextColor(getResources().getColor(R.color.font_gray));
                }
                holder.receive.setTextLongClick(new View.OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        showLongClickMsgDialog(_id);
                        return true;
                    }

                });
                // Each received row's icon uses the one shared contact portrait.
                getPhoto(mChattingId, holder.receive.getIconView());
            }
            return convertView;
        }

        /**
         * The two bubbles of one row; exactly one of them is visible.
         */
        class ViewHolder {
            YChatReceiveView receive;

            YChatSendView send;
        }

    }

    // ////////////////////////////////handler//////////////////////////////
    private static class MyHandler extends Handler {
        /**
         * Static, holding the activity through a WeakReference, so queued messages do not keep a
         * destroyed activity in memory; onDestroy clears the reference to drop any that are still
         * pending.
         */
        private final static int WHAT_UPDATE_LIST = 1;
        private final static int WHAT_SHAKE = 2;
        private final static int WHAT_FRD_TYPE_CHANGED = 3;
        WeakReference<ChattingActivity3> mActivity;

        MyHandler(ChattingActivity3 activity) {
            mActivity = new WeakReference<ChattingActivity3>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped unless the application phase is 4 or when the activity is gone.
            if (RcApplication.getContext().getRcPhase() != 4) {
                return;
            }
            ChattingActivity3 act = mActivity.get();
            if (act == null) {
                return;
            }
            switch (msg.what) {
                case WHAT_UPDATE_LIST:
                    Bundle data = msg.getData();
                    // Failed _ids are marked 2 before the refresh so the re-rendered rows show the
                    // error state. For example, error_ids holding 57 marks the row with _id 57;
                    // ids that match no shown row change nothing.
                    if (data != null && data.getIntegerArrayList("error_ids") != null) {
                        ArrayList<Integer> list = data.getIntegerArrayList("error_ids");
                        if (list != null) {
                            for (int i = 0; i < list.size(); i++) {
                                for (IMMessage imm : act.mMessagesList) {
                                    if (imm.get_id() == list.get(i)) {
                                        imm.setSentResult(2);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // arg1 1, from new messages, also scrolls to the newest row; arg1 0, from
                    // errors, keeps the position.
                    act.updateMessagesList(false, msg.arg1 == 1 ? true : false);
                    break;

                case WHAT_SHAKE:
                    act.shake();
                    break;

                case WHAT_FRD_TYPE_CHANGED:
                    int uid = msg.arg1;
                    int type = msg.arg2;
                    // The type is applied only if the contact is still the one on screen, and the
                    // picture views are then rebuilt from it.
                    if (act.mChattingRoster != null && uid == act.mChattingId) {
                        act.mChattingRoster.setType(type);
                    }
                    act.setPictureViews();
                    break;

                default:
                    break;
            }
        }
    }

}
