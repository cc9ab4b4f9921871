/*
 * Runs a sticky foreground Android service that starts the native protocol layer and, when started
 * without a "code" extra, logs in with the stored account and key. It holds a partial wake lock
 * while alive and tracks connectivity through a broadcast receiver, mirroring each change into the
 * application object, the native layer and the IM manager. Outgoing IM messages are recorded with
 * a start time, and a repeating 10-second timer marks those still pending too long as failed in
 * the database and reports them to the IM manager. The static instance is set in onCreate and
 * onRebind and cleared in onDestroy, which also removes receivers, timers and the wake lock.
 */
package braderix.service;

import JNI.pack.ProtoInterface;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.util.LongSparseArray;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import braderix.db.AccountDbHelper;
import braderix.db.IMMessageDbHelper;
import braderix.db.RcDbHelperManager;
import braderix.im.IMMgr;
import braderix.pack.ChannelProcess;
import braderix.pack.model.RcAccount;
import braderix.pack.ui.MainActivityGroup;
import braderix.pack.ui.RcApplication;
import braderix.utils.AccountUtil;
import braderix.utils.FileUtil;
import braderix.utils.LogUtil;
import braderix.utils.LoginLogoutUtil;
import braderix.utils.NotifyUtil;

public class RcService extends Service {
    private final String TAG = "RcService";

    /**
     * Created once in onStartCommand and nulled in onDestroy; it only reacts to the two SD-card
     * message codes.
     */
    private MyHandler mHandler;
    /**
     * Null before onCreate and after onDestroy, so callers of getInstance must check for null.
     */
    private static RcService sInstance;
    private PowerManager.WakeLock mWakeLock;

    public static RcService getInstance() {
        return sInstance;
    }

    /**
     * Writes the static field through an instance method, so it changes what getInstance returns
     * for every caller.
     */
    public void setsInstance(RcService sInstance) {
        this.sInstance = sInstance;
    }

    private PhoneStatReceiver mPhoneStateReceiver;
    /**
     * Lets unregisterPhoneStateReceiver skip the unregister call when registerPhoneStateReceiver
     * was never run.
     */
    private boolean mPhoneStateReceiverRegistered = false;

    /**
     * Handed to every client in onBind; the same binder object is reused for all bindings.
     */
    private IBinder mBinder = new MyBinder();

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.i(TAG, "RcService onBind");
        return mBinder;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        LogUtil.i(TAG, "==========RcService=======onCreate===========");
        // Order matters: the native layer is started before anything else, the network receiver
        // seeds the availability flag before the wake lock is taken, and sInstance is published
        // last.
        startKeepLive();
        reportLoginDataCircularly();

        this.registerNetworkReceiver();

        //CPU lock
        acquireWakeLock();
        sInstance = this;
        RcApplication.getContext().setBound(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, "==========RcService=======onStartCommand===========" + "flags=" + flags + ",startId=" + startId);
        // Defaults to 0 when the extra is absent. A restart by the system after START_STICKY
        // delivers a null intent, which takes the else branch and logs in again from stored
        // credentials.
        byte code = 0;
        if (intent != null && intent.hasExtra("code")) {
            code = intent.getByteExtra("code", code);
            LogUtil.i(TAG, "==========RcService=======has code==========code=" + code);
        } else {
            LogUtil.i(TAG, "==========RcService=======has not code==========");
            LogUtil.d(TAG, "-----need to loginRC---------");
            this.readyToLogin();
        }
        // Reused across repeated start commands, so only the first one creates the handler.
        if (mHandler == null) {
            mHandler = new MyHandler(this);
        }

        //make service run on front.
        this.startForeground(ID_SERVICE_NOTIFY, NotifyUtil.createRunningNofication(this));
        // START_STICKY asks the system to recreate the service after it is killed, which leads
        // back to the login path above.
        return RcService.START_STICKY;
    }

    /**
     * Takes the account and key from the application object and, if the key is empty, falls back
     * to the key saved in the account database for that account. Login runs only when both are
     * non-empty; it first sets phase 2 and the current UI name to the main activity group, then
     * passes "android_" plus the device id as the device string.
     */
    private void readyToLogin(){
        RcDbHelperManager.getInstance(getApplicationContext()).openOrNot();
        String account = RcApplication.getContext().getAccount();
        String key = RcApplication.getContext().getPkey();
        if (TextUtils.isEmpty(key)) {
            RcAccount ra = AccountDbHelper.getInstance(getApplicationContext()).getAccount(AccountUtil.getLongAccount(account));
            if (ra != null) {
                key = ra.getKey();
            }
        }
        // Logs "***" in place of the key, or an empty string when no key was found.
        LogUtil.i2(TAG, "ACCOUNT=" + account  + ",KEY=" + (TextUtils.isEmpty(key) ? "" : "***"));

        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(key)) {
            RcApplication.getContext().setRcPhase(2);
            RcApplication.getContext().setCurrentUiName(MainActivityGroup.class.getCanonicalName());
            ProtoInterface.getInstance().loginRC_jni(AccountUtil.getLongAccount(account), key, true, "android_" + RcApplication.getContext().getDeviceId_2());
        }
    }

    /**
     * Leaves foreground state and removes its notification, then cancels notifications through
     * NotifyUtil; the service itself keeps running.
     */
    public void cancelNotification() {
        this.stopForeground(true);
        NotifyUtil.cancelNotifications(this);
    }


    /**
     * start Phone-state listener.
     */
    public void registerPhoneStateReceiver(){
        LogUtil.i(TAG, "\ufffd\u0282\ufffd\ufffd_\u02bc\ufffdO\u00a0\ufffd\ufffd\u0225\ufffd");
        // Receives both phone-state changes and outgoing-call broadcasts, which PhoneStatReceiver
        // tells apart by action.
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("android.intent.action.PHONE_STATE");
        localIntentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        mPhoneStateReceiver = new PhoneStatReceiver();
        registerReceiver(mPhoneStateReceiver, localIntentFilter);
        mPhoneStateReceiverRegistered = true;
    }

    public void unregisterPhoneStateReceiver(){
        LogUtil.i(TAG, "\ufffd\u0282\ufffd\ufffd\ufffd\ufffdO\u00a0\ufffd\ufffd\u0225\ufffd");
        // The finally block clears the flag even if unregistering throws, so a later call does not
        // try again.
        if(mPhoneStateReceiverRegistered) {
            try {
                if (mPhoneStateReceiver != null) {
                    unregisterReceiver(mPhoneStateReceiver);
                    mPhoneStateReceiver = null;
                }

            } catch (Exception e) {
                LogUtil.e(TAG, "\ufffd\ufffd\ufffd\ufffd]\ufffd\u0501\ufffd\u0225\ub28fV\ufffd\ufffd\ufffdr\ufffd\ufffd\ufffd\ufffd");
                e.printStackTrace();
            } finally {
                mPhoneStateReceiverRegistered = false;
            }
        }
    }

    /**
     * Sets one in-call flag on the channel processor: true for an outgoing call, ringing or
     * off-hook, and false only when idle. For phone-state broadcasts the state comes from
     * TelephonyManager, not from the intent extras.
     */
    public class PhoneStatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Looked up on each broadcast and may be null, so every branch checks it before use.
            ChannelProcess channelProcess = ProtoInterface.getInstance().getChannelProcess();
            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")){
                LogUtil.i(TAG, "\ufffd\ufffd\u0225\ufffd\u05ae*******ACTION_NEW_OUTGOING_CALL********");
                //call out
                if (channelProcess != null){
                    channelProcess.setIncomingCall(true);
                }
            } else {
                TelephonyManager tm = (TelephonyManager)getApplicationContext().getSystemService(Service.TELEPHONY_SERVICE);
                switch (tm.getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        LogUtil.i(TAG, "\ufffd\ufffd\u0225\ufffd\u05ae*******CALL_STATE_RINGING********");
                        //incoming call
                        if (channelProcess != null){
                            channelProcess.setIncomingCall(true);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        LogUtil.i(TAG, "\ufffd\ufffd\u0225\ufffd\u05ae*******CALL_STATE_OFFHOOK********");
                        //in the call.
                        if (channelProcess != null){
                            channelProcess.setIncomingCall(true);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        LogUtil.i(TAG, "\ufffd\ufffd\u0225\ufffd\u05ae*******CALL_STATE_IDLE********");
                        //idle
                        if (channelProcess != null){
                            channelProcess.setIncomingCall(false);
                        }
                        break;
                }
            }
        }
    }

    /**
     * acquire CPU lock.
     */
    private void acquireWakeLock(){
        // Creates and acquires at most one lock; later calls do nothing while the field is set. A
        // partial wake lock keeps the CPU running with the screen off until onDestroy releases it.
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(RcService.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
            mWakeLock.acquire();
        }
    }

    /**
     * relase CPU lock.
     */
    private void releaseWakeLock(){
        // The field is nulled only after a successful release, so acquireWakeLock can later create
        // a fresh lock.
        if (mWakeLock != null && mWakeLock.isHeld()){
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent){
        LogUtil.i(TAG, "==========RcService=======OnUbind===========");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent){
        LogUtil.i(TAG, "==========RcService=======onRebind===========");
        // Republishes the instance when a client binds again after every earlier client unbound.
        sInstance = this;
        super.onRebind(intent);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        LogUtil.i(TAG, "==========RcService=======onDestroy===========");
        // Cleared first so getInstance stops returning the service while it is being torn down;
        // the phone receiver, report timer, network receiver, wake lock and sent-result monitor
        // are then stopped in turn.
        sInstance = null;
        mHandler = null;
        unregisterPhoneStateReceiver();
        cancelReportLoginData();
        if (mNetworkReceiver != null) {
            this.unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
        releaseWakeLock();
        unregisterNewworkReceiver();
        cancelSentMonitorTimer();
        this.stopForeground(true);
    }


    /**
     * custom handle.
     */
    private static class MyHandler extends Handler {
        private static final int WHAT_SDCARD_MOUNTED = 1;
        private static final int WHAT_SDCARD_UNMOUNTED = 2;
        /**
         * A weak reference, so a message still in the queue does not keep a destroyed service
         * alive.
         */
        WeakReference<RcService> mService;
        MyHandler(RcService activity){
            mService = new WeakReference<RcService>(activity);
        }
        @Override
        public void handleMessage(Message msg){
            // Messages are dropped while the application phase is 0 or 6; otherwise mount and
            // unmount update the SD-card flag and rebuild the folders.
            if (RcApplication.getContext().getRcPhase() == 0 || RcApplication.getContext().getRcPhase() == 6){
                return;
            }
            RcService act = mService.get();
            if (act != null){
                switch (msg.what){
                    case WHAT_SDCARD_MOUNTED:
                        RcApplication.getContext().setSdcardMounted(true);
                        FileUtil.createFolders();
                        break;
                    case WHAT_SDCARD_UNMOUNTED:
                        RcApplication.getContext().setSdcardMounted(false);
                        FileUtil.createFolders();
                        break;
                }
            }
        }
    }


    /**
     * Notification id used by startForeground in onStartCommand.
     */
    private static final int ID_SERVICE_NOTIFY = 1;

    public void startKeepLive(){
        ProtoInterface.getInstance().start();
    }

    private Timer mReportLoginTimer;

    /**
     * Cancels any earlier timer first, so repeated calls leave a single schedule. The first run
     * comes after 36,000,000 ms (10 hours) and then repeats at that interval on the timer thread;
     * a tick reports only while the phase is 4.
     */
    public void reportLoginDataCircularly(){
        this.cancelReportLoginData();
        mReportLoginTimer = new Timer();
        mReportLoginTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (RcApplication.getContext().getRcPhase() == 4){
                    LoginLogoutUtil.reportLoginData();
                }
            }
        }, 36000000L, 36000000L);
    }

    public void cancelReportLoginData(){
        LogUtil.i2(TAG, "stop reporting login.");
        if (mReportLoginTimer != null){
            mReportLoginTimer.cancel();
            mReportLoginTimer = null;
        }
    }

    /**
     * Maps message id to the wall-clock time it started waiting for a result. Both maps are
     * created lazily in setSentResult and accessed under the service's lock.
     */
    private SparseArray<Long> sSentMonitorArray = null;

    /**
     * Maps a task id to its message id so that a result reported by task can reach the right
     * message.
     */
    private LongSparseArray<Integer> sTaskSentMonitorArray = null;

    /**
     * A message id of 0 is ignored. A true result records the current time and, for a nonzero task
     * id, the task mapping, then makes sure the monitor timer runs. A false result drops the
     * pending entry, marks the message failed in the database and notifies the IM manager with a
     * one-element list.
     */
    public synchronized void setSentResult(int messageId,long taskId, boolean result) {
        if (messageId == 0) {
            return;
        }
        if (sSentMonitorArray == null ) {
            sSentMonitorArray = new SparseArray<Long>();
        }

        if (sTaskSentMonitorArray == null) {
            sTaskSentMonitorArray = new LongSparseArray<Integer>();
        }

        if (result) {
            //记录发送前时间值
            sSentMonitorArray.put(messageId, System.currentTimeMillis());
            if (taskId != 0) {
                sTaskSentMonitorArray.put(taskId,messageId);
            }

            startMonitorSentResult();
        } else {
            sSentMonitorArray.remove(messageId);
            //发送失败，修改数据库信息
            IMMessageDbHelper.getInstance(RcApplication.getContext()).updateSentResult(messageId,false);
            //通知UI显示
            ArrayList<Integer> messageIdList = new ArrayList<Integer>();
            messageIdList.add(messageId);
            notifySentError(messageIdList);
        }
    }

    /**
     * Removes the task mapping before delegating, so an unknown or already handled task is
     * ignored. With a false result the mapping stays gone; with a true result the three-argument
     * call puts it back and resets the message's start time.
     */
    public synchronized void setSentResult(long taskId, boolean result) {
        if (sTaskSentMonitorArray != null) {
            Integer messageId = sTaskSentMonitorArray.get(taskId);
            if (messageId != null) {
                sTaskSentMonitorArray.remove(taskId);
                setSentResult(messageId,taskId,result);
            }
        }
    }

    /**
     * Once the entry is removed, checkSentResult can no longer mark this message as failed.
     */
    public synchronized void removeSentResult(int messageId) {
        if (sSentMonitorArray != null) {
            sSentMonitorArray.remove(messageId);
        }
    }

    public synchronized void removeSentResult(long taskId) {
        if (sTaskSentMonitorArray != null) {
            sTaskSentMonitorArray.remove(taskId);
        }
    }

    private Timer sSentMonitorTimer;
    private boolean sSentMonitorRunning = false;
    /**
     * 10 seconds is both the timer period and the age beyond which a pending entry counts as
     * failed.
     */
    private final int SENT_MONITOR_TIME = 10 * 1000;
    /**
     * Also empties both maps, so messages still waiting are dropped without being marked failed.
     */
    public synchronized void cancelSentMonitorTimer() {
        if (sSentMonitorTimer!= null) {
            sSentMonitorTimer.cancel();
            sSentMonitorTimer = null;
        }
        sSentMonitorRunning = false;
        if (sSentMonitorArray != null) {
            sSentMonitorArray.clear();
        }
        if (sTaskSentMonitorArray != null) {
            sTaskSentMonitorArray.clear();
        }
    }

    private void startMonitorSentResult() {
        // Called only from setSentResult with the service lock held. The running flag keeps a
        // single repeating task, and only cancelSentMonitorTimer resets it, so the timer keeps
        // ticking even when nothing is pending.
        if (!sSentMonitorRunning) {
            sSentMonitorRunning = true;
            if (sSentMonitorTimer== null) {
                sSentMonitorTimer = new Timer();
            }
            sSentMonitorTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkSentResult();
                }
            }, SENT_MONITOR_TIME,SENT_MONITOR_TIME);
        }
    }

    /**
     * Runs on the timer thread under the service lock. Only entries strictly older than 10 s fail.
     * For example, an entry started at t=1000 ms and checked at t=11000 ms has waited exactly
     * 10000 ms and stays; at the next tick, t=21000 ms, it has waited 20000 ms and fails.
     */
    private synchronized void checkSentResult() {
        if (sSentMonitorArray == null || sSentMonitorArray.size() == 0) {
            LogUtil.i("IMMessageUtil","IMMessageUtil,No message sent");
            return ;
        }
        //消息过期未收到Ack结果，则认为发送失败
        int sz = sSentMonitorArray.size();
        long curTimeMillis = System.currentTimeMillis();
        ArrayList<Integer> messageIdList = new ArrayList<Integer>();
        for (int i = 0; i < sz; i++) {
            int messageId = sSentMonitorArray.keyAt(i);
            long pendTimeMillis = sSentMonitorArray.valueAt(i);
            if (curTimeMillis - pendTimeMillis > SENT_MONITOR_TIME) {
                messageIdList.add(messageId);
            }
        }

        //处理过期消息
        for (int messageId : messageIdList) {
            sSentMonitorArray.remove(messageId);
        }

        //发送失败，修改数据库信息
        IMMessageDbHelper.getInstance(RcApplication.getContext()).updateSentResult(messageIdList,false);

        //通知UI显示
        notifySentError(messageIdList);
    }

    /**
     * Does nothing for a null or empty list or when the IM manager is not available.
     */
    private void notifySentError(ArrayList<Integer> messageIdList) {
        if (messageIdList != null && !messageIdList.isEmpty()) {
            IMMgr imMgr = ProtoInterface.getInstance().getIMMgr();
            if (imMgr != null) {
                imMgr.notifyIMMessageSentError(messageIdList);
            }
        }
    }

    private LocalNetworkReceiver mNetworkReceiver = null;

    /**
     * Acts only on transitions: the no-connectivity extra is compared with the stored availability
     * flag, so repeated broadcasts of the same state do not notify again.
     */
    private class LocalNetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                boolean noConnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                LogUtil.i(TAG, "No connect=" + noConnected);
                if (noConnected) {
                    if (RcApplication.getContext().isLocalNetworkAvailable()) {
                        networkBroken();
                    }
                } else {
                    if (!RcApplication.getContext().isLocalNetworkAvailable()) {
                        networkAvailable();
                    }
                }
            }
        }
    }

    public void registerNetworkReceiver() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Seeds the flag from the active network at registration, so the first broadcast is
        // compared with the real state; having no active network counts as unavailable.
        RcApplication.getContext().setLocalNetworkAvailable( (info != null) && info.isAvailable());

        LogUtil.i(TAG,"Start monitor network in service");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkReceiver = new LocalNetworkReceiver();
        this.registerReceiver(mNetworkReceiver, filter);
    }

    /**
     * Updates the application flag first, then the native layer, then the IM manager if present;
     * networkBroken does the same with false.
     */
    protected void networkAvailable(){
        RcApplication.getContext().setLocalNetworkAvailable(true);
        ProtoInterface.getInstance().setNetEnable_jni(true);
        IMMgr imMgr = ProtoInterface.getInstance().getIMMgr();
        if (imMgr != null) {
            imMgr.localNetworkChanged(true);
        }
    }

    protected void networkBroken(){
        RcApplication.getContext().setLocalNetworkAvailable(false);
        ProtoInterface.getInstance().setNetEnable_jni(false);
        IMMgr imMgr = ProtoInterface.getInstance().getIMMgr();
        if (imMgr != null) {
            imMgr.localNetworkChanged(false);
        }
    }


    private void unregisterNewworkReceiver() {
        LogUtil.i(TAG, "Unregister network receiver");
        // Exceptions from unregistering are logged and swallowed so teardown can continue.
        try {
            if (mNetworkReceiver != null) {
                this.unregisterReceiver(mNetworkReceiver);
                mNetworkReceiver = null;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception - unregister network receiver");
            e.printStackTrace();
        }
    }

    public class MyBinder extends Binder {
        /**
         * Gives a client bound in the same process a direct reference to the running service.
         */
        public RcService getService() {
            return RcService.this;
        }
    }
}
