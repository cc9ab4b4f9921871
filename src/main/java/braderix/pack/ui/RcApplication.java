/*
 * Serves as the process-wide holder for app state: the constructor publishes the instance through
 * the static getContext(), and other code reads and writes shared fields through plain getters and
 * setters. openService() starts and binds RcService, and getService() returns the bound instance
 * once mConn's callback has delivered it. unbindService() and stopService() undo the bind and the
 * started state. Many getters fill an empty field on first use from SharedPreferencesUtil, from
 * native ProtoInterface calls or from AccountDbHelper, and cache the result. Callers that receive
 * the VG collections share the same objects, so changes made through one reference are seen by
 * all.
 */
package braderix.pack.ui;

import JNI.pack.ProtoInterface;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import braderix.db.AccountDbHelper;
import braderix.pack.model.RcAccount;
import braderix.pack.model.Roster;
import braderix.pack.model.Vg;
import braderix.pack.model.VgMsgList;
import braderix.pack.model.VgRoster;
import braderix.service.RcService;
import braderix.utils.LogUtil;
import braderix.utils.SharedPreferencesUtil;

public class RcApplication extends Application {
	private final String TAG = "RcApplication";

	/**
	 * Intent action names and a broadcast permission, exposed as public constants so other classes
	 * can use the same strings; this class does not read them itself.
	 */
	public static final String TEXT_EDITOR_ACTION = "tw.com.braderix.android.action.TEXT_EDITOR";
	public static final String FRD_SELECTOR_ACTION = "tw.com.braderix.android.action.FRD_SELECTOR";
	public static final String SINGLE_CHOICE_ACTION = "tw.com.braderix.android.action.SINGLE_CHOICE";
	public static final String APPLYFOR_VG_MEMBER_RESULT_ACTION = "tw.com.braderix.android.action.APPLYFOR_VG_MEMBER_RESULT";
	public static final String KICKED_ACTION = "tw.com.braderix.android.action.KICKED";
	public static final String LOGOUT_ACTION = "tw.com.braderix.android.action.LOGOUT";
	public static final String QUIT_ACTION = "tw.com.braderix.android.action.QUIT";
	/** The signature permission that the app's own broadcasts are sent and received with. */
	public static final String BROADCAST_PERMISSION = "braderix.pack.permission.BROADCAST";


	public static final int DELAY_STOP_RC = 2000;
	private String testName = "";

	private int versionCode = 0;
	private String versionName = "";

	private RcService mService;
	/**
	 * Receives the binder from bindService(). onServiceConnected casts it to RcService.MyBinder,
	 * so RcService must return that binder type or the cast throws ClassCastException. Both
	 * callbacks arrive asynchronously on the main thread, after openService() has returned.
	 */
	private ServiceConnection mConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mServiceConnected = true;
			LogUtil.i(TAG, "Service connected");
			mService = ((RcService.MyBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServiceConnected = false;
			mService = null;
			LogUtil.i(TAG, "Service disconnected");
		}
	};

	public String getTestName() {
		return testName;
	}

	public void setTestName(String testName) {
		this.testName = testName;
	}

	private static RcApplication sContext = null;

	public RcApplication() {
		super();
		// Android creates the Application before any component, so getContext() returns this
		// instance from then on. Before that it returns null.
		sContext = RcApplication.this;
	}


	public static RcApplication getContext() {
		return sContext;
	}

	/**
	 * Returns null until onServiceConnected has run after openService(), and null again after a
	 * disconnect or unbindService().
	 */
	public RcService getService() {
		return mService;
	}

	private int currentSessionId = 0;

	public int getCurrentSessionId() {
		// A positive value stored through setCurrentSessionId takes precedence. Zero or a negative
		// value falls back to the native session id on every call, so setting 0 or -1 reverts to
		// the native source. Example: after set(15) this returns 15; after set(0) it returns
		// getCurSessionID_jni().
		return currentSessionId <= 0 ? ProtoInterface.getInstance().getCurSessionID_jni() : currentSessionId;
	}

	public void setCurrentSessionId(int currentSessionId) {
		this.currentSessionId = currentSessionId;
	}

	private int shortCurrentSessionId = 0;

	public int getShortCurrentSessionId() {
		// Same rule as getCurrentSessionId: a positive stored value wins, otherwise each call asks
		// getCurAliasSessionID_jni().
		return shortCurrentSessionId <= 0 ? ProtoInterface.getInstance().getCurAliasSessionID_jni()
				: shortCurrentSessionId;
	}

	public void setShortCurrentSessionId(int shortCurrentSessionId) {
		this.shortCurrentSessionId = shortCurrentSessionId;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onLowMemory() {
		LogUtil.d(TAG, "***********************低內存onLowMemory*******************");
		super.onLowMemory();
	}

	public void openService() {
		LogUtil.d(TAG, "***********************open service*******************");
		Intent serviceIntent = new Intent(this, RcService.class);
		byte code = 1;
		// The extra is passed as a byte, so RcService must read it with getByteExtra to see the
		// value 1.
		serviceIntent.putExtra("code", code);
		// Starting as well as binding keeps the service running after the last client unbinds.
		// Until stopService() is also called, the service is not destroyed.
		this.startService(serviceIntent);
		this.bindService(serviceIntent, mConn, BIND_AUTO_CREATE);
		// Marks the bind as outstanding so unbindService() will release it. The flag does not
		// depend on whether bindService() succeeded.
		mServiceBound = true;
	}

	public void stopService() {
		Intent serviceIntent = new Intent(RcApplication.this, RcService.class);
		// Ends only the started state. Android destroys the service once it is both stopped and
		// unbound, so this and unbindService() are both needed.
		this.stopService(serviceIntent);
	}

	/**
	 * mServiceConnected follows mConn's callbacks; mServiceBound follows openService() and
	 * unbindService().
	 */
	private boolean mServiceConnected = false;
	private boolean mServiceBound = false;

	public void unbindService() {
		// Only unbinds while a bind requested by openService() is outstanding. Exceptions from
		// unbinding are logged and swallowed.
		if (mServiceBound) {
			// The flag is cleared before unbinding, so a second call does nothing even if the
			// first one threw.
			mServiceBound = false;
			try {
				this.unbindService(mConn);
			} catch (Exception e) {
				LogUtil.w(TAG, "unbindService EXCEPTION !");
				e.printStackTrace();
			}
		}
		// Android does not call onServiceDisconnected after an explicit unbind, so the connection
		// state is cleared here by hand.
		mServiceConnected = false;
		mService = null;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;

	}

	public int getVersionCode() {
		// Zero means the version is not yet known. A lookup failure leaves it at 0, so the next
		// call tries again. A nonzero value from setVersionCode skips the lookup.
		if (versionCode == 0) {
			try {
				PackageInfo packageInfo = this.getPackageManager().getPackageInfo(RcApplication.getContext().getPackageName(), 0);
				versionCode = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getVersionName() {
		// Same lazy lookup as getVersionCode, with an empty or null name as the trigger.
		if (TextUtils.isEmpty(versionName)) {
			try {
				PackageInfo packageInfo = this.getPackageManager().getPackageInfo(RcApplication.getContext().getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return versionName;
	}

	public void clearVgCaches() {
		// Clears the contents in place rather than replacing the objects, so references already
		// handed out by the getters see the empty state.
		if (vgChannels != null) {
			vgChannels.clear();
		}
		if (vgMsgs != null) {
			vgMsgs.clear();
		}
		if (vgMembers != null) {
			vgMembers.clear();
		}

	}

	private SparseArray<VgRoster> vgMembers = new SparseArray<VgRoster>();

	public SparseArray<VgRoster> getVgMembers() {
		// Recreates the array if setVgMembers(null) was called. getVgChannels and getVgMsgs follow
		// the same pattern.
		if (vgMembers == null) {
			vgMembers = new SparseArray<VgRoster>();
		}
		return vgMembers;
	}

	public void setVgMembers(SparseArray<VgRoster> vgMembers) {
		this.vgMembers = vgMembers;
	}

	private ArrayList<Vg> vgChannels = new ArrayList<Vg>();

	public ArrayList<Vg> getVgChannels() {
		if (vgChannels == null) {
			vgChannels = new ArrayList<Vg>();
		}
		return vgChannels;
	}

	public void setVgChannels(ArrayList<Vg> vgChannels) {
		this.vgChannels = vgChannels;
	}

	private VgMsgList vgMsgs = new VgMsgList();

	public VgMsgList getVgMsgs() {
		if (vgMsgs == null) {
			vgMsgs = new VgMsgList();
		}
		return vgMsgs;
	}

	public void setVgMsgs(VgMsgList vgMsgs) {
		this.vgMsgs = vgMsgs;
	}

	/** key = uid */
	private SparseArray<Roster> strangerRosters = new SparseArray<Roster>();

	public SparseArray<Roster> getStrangerRosters() {
		// If the field is null, a fresh empty array is returned and not stored, so each such call
		// gets a different object.
		return strangerRosters == null ? new SparseArray<Roster>() : strangerRosters;
	}

	private int screenWidth = 0;

	public int getScreenWidth() {
		// Zero or a negative value rereads the preference on every call until a positive width is
		// found. getScreenHeight works the same way.
		if (screenWidth <= 0) {
			screenWidth = SharedPreferencesUtil.getInstance().getScreenWidth();
		}
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	private int screenHeight = 0;

	public int getScreenHeight() {
		if (screenHeight <= 0) {
			screenHeight = SharedPreferencesUtil.getInstance().getScreenHeight();
		}
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

	private int statusBarHeight;

	public int getStatusBarHeight() {
		return statusBarHeight;
	}

	public void setStatusBarHeight(int statusBarHeight) {
		this.statusBarHeight = statusBarHeight;
	}

	private int availableScreenHeight;

	public int getAvailableScreenHeight() {

		return availableScreenHeight;
	}

	public void setAvailableScreenHeight(int availableScreenHeight) {
		this.availableScreenHeight = availableScreenHeight;
	}

	private float emotionScale = 0;// emoji

	public void setEmotionScale(float emotionScale) {
		this.emotionScale = emotionScale;
	}

	public float getEmotionScale() {
		return emotionScale;
	}

	private float smallEmotionScale = 0;// emoji

	public float getSmallEmotionScale() {
		return smallEmotionScale;
	}

	public void setSmallEmotionScale(float smallEmotionScale) {
		this.smallEmotionScale = smallEmotionScale;
	}

	private boolean localNetworkAvailable = false;

	public boolean isLocalNetworkAvailable() {
		return localNetworkAvailable;
	}

	public void setLocalNetworkAvailable(boolean localNetworkAvailable) {
		this.localNetworkAvailable = localNetworkAvailable;
	}

	private int uid;

	public int getUid() {
		// Zero means unknown. The preference default is also 0, so a missing key causes a reread
		// on each call.
		if (uid == 0) {
			uid = SharedPreferencesUtil.getInstance().getInt("sp_key_user_id", 0);
		}
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	private String account;

	public String getAccount() {
		// Loads from preferences whenever the field is null or empty. A missing key yields "",
		// which is cached and checked again on the next call.
		if (TextUtils.isEmpty(account)) {
			account = SharedPreferencesUtil.getInstance().getString("sp_key_user_account", "");
		}
		return account;
	}

	/**
	 * 
	 * 只從記憶體中取出
	 * 
	 * @return
	 */
	public String getMemoryAccount() {
		// Can return null or empty when neither setAccount nor getAccount has filled the field.
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	private String encryptedPassword;

	public String getEncryptedPassword() {
		String encryptPwd = null;
		// Lookup order: the cached field, then the native getPassword_jni(), then the
		// AccountDbHelper record for getUid(). Only a non-empty native value or a found record
		// stops later calls from searching again. Example: the field is empty, native returns "",
		// and the DB holds an account for the uid, so the method returns and caches
		// rcAccount.getKey().
		if (TextUtils.isEmpty(encryptedPassword)) {
			encryptPwd = ProtoInterface.getInstance().getPassword_jni();
			if (TextUtils.isEmpty(encryptPwd)) {
				// try to get from db
				RcAccount rcAccount = AccountDbHelper.getInstance(getContext()).exists(getUid());
				if (rcAccount != null) {
					encryptedPassword = rcAccount.getKey();
					encryptPwd = encryptedPassword;
				} else {
					// Nothing was found, so the empty native result is stored and the next call
					// repeats the whole search.
					encryptedPassword = encryptPwd;
				}
			} else {
				encryptedPassword = encryptPwd;
			}
		} else {
			encryptPwd = encryptedPassword;
		}
		return encryptPwd;
	}

	public void setEncryptedPassword(String encryptedPassword) {
		this.encryptedPassword = encryptedPassword;
	}

	private String updateSessKey;

	public String getUpdateSessKey() {
		// Same lazy preference load as getAccount, using the update-session-key entry.
		if (TextUtils.isEmpty(updateSessKey)) {
			updateSessKey = SharedPreferencesUtil.getInstance().getString("sp_key_user_update_sesskey", "");
		}

		return updateSessKey;
	}

	public void setUpdateSessKey(String updateSessKey) {
		this.updateSessKey = updateSessKey;
	}

	private String pkey;

	public String getPkey() {
		return pkey;
	}

	public void setPkey(String pkey) {
		this.pkey = pkey;
	}

	/**
	 * current user interface name.
	 */
	private String currentUiName;

	public String getCurrentUilName() {
		return currentUiName;
	}

	public void setCurrentUiName(String currentLocalName) {
		LogUtil.i(TAG, "current local name = " + currentLocalName);
		this.currentUiName = currentLocalName;
	}

	private Roster me;

	public Roster getMe() {
		return me;
	}

	public void setMe(Roster me) {
		this.me = me;
	}

	/* 自己的頭像 */
	private Drawable myportrait;

	public Drawable getMyportrait() {
		return myportrait;
	}

	public void setMyportrait(Drawable myportrait) {
		this.myportrait = myportrait;
	}

	public void setMyportrait(int resId) {
		// Resolves the resource immediately; an unknown id makes Resources throw
		// NotFoundException.
		myportrait = this.getResources().getDrawable(resId);
	}

	// ////////////////////////////////////// for vg
	// ///////////////////////////////////////////////
	private int rcPhase;

	/** indicates this application is login ? */
	public int getRcPhase() {
		return rcPhase;
	}

	public void setRcPhase(int rcPhase) {
		this.rcPhase = rcPhase;
	}

	/**
	 * Indicates whether this application is at foreground, true for yes and
	 * false for no.
	 */
	private boolean appForeground;

	public boolean isAppForeground() {
		return appForeground;
	}

	public void setAppForeground(boolean appForeground) {
		this.appForeground = appForeground;
	}

	/** 判斷是否已经Enter 某一個VG中.默認為false */
	private boolean accessingVg;

	public boolean isAccessingVg() {
		return accessingVg;
	}

	public void setAccessingVg(boolean accessingVg) {
		this.accessingVg = accessingVg;
	}

	/**
	 * 判斷是否已經進入了某一个 channel.默認為false
	 */
	private boolean accessingChannel;

	public boolean isAccessingChannel() {
		return accessingChannel;
	}

	public void setAccessingChannel(boolean accessingChannel) {
		this.accessingChannel = accessingChannel;
	}

	/**
	 * 如果进入了 VG,保存正在访问的VG 的 VG string
	 */
	private String accessingVgString;

	public String getAccessingVgString() {
		return accessingVgString;
	}

	public void setAccessingVgString(String accessingVgString) {
		this.accessingVgString = accessingVgString;
	}

	/**
	 * 如果进入了VG，保存其對應 VG String 的密碼（如果存在的话，如果不存在，保存""）
	 */
	private String accessingVgPassword;

	public String getAccessingVgPassword() {
		return accessingVgPassword;
	}

	public void setAccessingVgPassword(String accessingVgPassword) {
		this.accessingVgPassword = accessingVgPassword;
	}

	private boolean micSpeaking;

	/**
	 * 若有麥上麥，加完即下麥
	 * 
	 * @return
	 */
	public boolean isMicSpeaking() {
		return micSpeaking;
	}

	public void setMicSpeaking(boolean micSpeaking) {
		this.micSpeaking = micSpeaking;
	}

	private int chattingId;

	/**
	 * 正在发聊天的 ID
	 * 
	 * @return
	 */
	public int getChattingId() {
		return chattingId;
	}

	public void setChattingId(int chattingId) {
		this.chattingId = chattingId;
	}

	private Roster chattingRoster;

	public Roster getChattingRoster() {
		return chattingRoster;
	}

	public void setChattingRoster(Roster chattingRoster) {
		this.chattingRoster = chattingRoster;
	}

	/**
	 * 当前聊天窗口中人员的Id
	 */
	private int visiableChattingId;

	public int getVisiableChattingId() {
		return visiableChattingId;
	}

	public void setVisiableChattingId(int visiableChattingId) {
		this.visiableChattingId = visiableChattingId;
	}

	/**
	 * 來訊息的人員 ID
	 */
	private int comingChattingId;

	public int getComingChattingId() {
		return comingChattingId;
	}

	public void setComingChattingId(int comingChattingId) {
		this.comingChattingId = comingChattingId;
	}

	private Roster comingChattingRoster;

	public Roster getComingChattingRoster() {
		return comingChattingRoster;
	}

	public void setComingChattingRoster(Roster comingChattingRoster) {
		this.comingChattingRoster = comingChattingRoster;
	}

	private boolean wannaRememberPassword;

	public boolean isWannaRememberPassword() {
		return wannaRememberPassword;
	}

	public void setWannaRememberPassword(boolean b) {
		this.wannaRememberPassword = b;
	}

	private boolean wannaAutoLogin;

	public boolean isWannaAutoLogin() {
		return wannaAutoLogin;
	}

	public void setWannaAutoLogin(boolean b) {
		this.wannaAutoLogin = b;
	}

	/**
	 * 保存50條的邊界的 id，0以下含9條，0以上含大於等於50條。(給拉聊天記錄的方法)
	 */
	private int sBefore50MaxId = -2;

	public int getBefore50MaxId() {
		// -2 marks "not loaded yet". A missing preference yields -1, which differs from -2 and is
		// therefore cached. Nothing in this class resets the field to -2, so the value read first
		// stays for the rest of the process.
		if (sBefore50MaxId == -2) {
			sBefore50MaxId = SharedPreferencesUtil.getInstance().getInt("sp_key_old_maxid_before50", -1);
		}
		return sBefore50MaxId;
	}

	private boolean newVersion;

	/**
	 * 判斷当前使用的app是否為新版本
	 * 
	 * @return
	 */
	public boolean isNewVersion() {
		return newVersion;
	}

	public void setNewVersion(boolean newVersion) {
		this.newVersion = newVersion;
	}

	/** 聊天中要刷新 portrait 的 uids */
	private SparseIntArray fetchPortraitWhenChatting;

	public SparseIntArray getFetchPortraitWhenChatting() {
		// Created on first access so callers can add entries without a null check.
		if (fetchPortraitWhenChatting == null) {
			fetchPortraitWhenChatting = new SparseIntArray();
		}
		return fetchPortraitWhenChatting;
	}

	public void setFetchPortraitWhenChatting(SparseIntArray fetchPortraitWhenChatting) {
		this.fetchPortraitWhenChatting = fetchPortraitWhenChatting;
	}

	private boolean sdcardMounted;

	public boolean isSdcardMounted() {
		return sdcardMounted;
	}

	public void setSdcardMounted(boolean sdcardMounted) {
		this.sdcardMounted = sdcardMounted;
	}

	private HashMap<String, String> pwdPassedVgs;

	public HashMap<String, String> getPwdPassedVgs() {
		// Created on first access, so inPwdPassedVgs works even before setPwdPassedVgs is called.
		if (pwdPassedVgs == null) {
			pwdPassedVgs = new HashMap<String, String>();
		}

		return pwdPassedVgs;
	}

	public void setPwdPassedVgs(HashMap<String, String> map) {
		this.pwdPassedVgs = map;
	}

	/**
	 * 判斷vg頻道是否已經輸過密碼
	 * 
	 * @param vgstring
	 * @return
	 */
	public boolean inPwdPassedVgs(String vgstring) {
		// Returns true only when vgstring is non-null and equals one of the map's keys; the stored
		// value is not examined. Example: with {"abc":"pw"}, "abc" gives true, while "ABC" or null
		// gives false.
		boolean in = false;
		Set<String> keys = getPwdPassedVgs().keySet();
		if (keys != null) {
			Iterator<String> keysIter = keys.iterator();
			if (keysIter != null) {
				while (keysIter.hasNext()) {
					String currKey = keysIter.next();
					if (vgstring != null && vgstring.equals(currKey)) {
						in = true;
						break;
					}
				}
			}
		}
		return in;
	}

	private long lastVgSentMsgTime;

	/**
	 * 最近一次個 vg 發送的文字訊息的時間
	 * 
	 * @return
	 */
	public long getLastVgSentMsgTime() {
		return lastVgSentMsgTime;
	}

	public void setLastVgSentMsgTime(long lastVgSentMsgTime) {
		this.lastVgSentMsgTime = lastVgSentMsgTime;
	}

	private String lastVgSentMsgContent;

	public String getLastVgSentMsgContent() {
		return lastVgSentMsgContent;
	}

	public void setLastVgSentMsgContent(String lastVgSentMsgContent) {
		this.lastVgSentMsgContent = lastVgSentMsgContent;
	}

	private String deviceId;

	public String getDeviceId_2() {
		// Queries TelephonyManager only while the cached id is null or empty, and logs the id on
		// every call. getDeviceId() needs the phone-state permission; without it the platform
		// throws SecurityException.
		if (TextUtils.isEmpty(deviceId)) {
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			deviceId = phoneMgr.getDeviceId();
		}
		LogUtil.i(TAG, "D I = " + deviceId);
		return deviceId;
	}

	/**
	 * Independent of mServiceBound: only setBound changes it, and openService() and
	 * unbindService() never touch it.
	 */
	private boolean bound = false;

	public boolean isBound() {
		return bound;
	}

	public void setBound(boolean ifBound) {
		this.bound = ifBound;
	}
}
