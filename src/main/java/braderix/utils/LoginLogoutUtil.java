/*
 * Saves the logged-in account, reports the login, and shuts the app down in stages. logoutApp
 * moves the app to phase 5 once and clears session state. quitApp broadcasts a quit action, sets
 * phase 6 and calls stopApp, which schedules teardown on a Timer. About two seconds later that
 * teardown stops the protocol layer, resets statics and calls closeApp. closeApp finishes the
 * activities, sets phase 0, unbinds and stops the service, and disables file logging.
 */
package braderix.utils;

import JNI.pack.ProtoInterface;

import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import braderix.db.AccountDbHelper;
import braderix.im.IMMgr;
import braderix.pack.model.RcAccount;
import braderix.pack.ui.RcApplication;
import braderix.service.RcService;
import braderix.utils.net.HttpUtil;
import braderix.utils.net.NetUtil;

public class LoginLogoutUtil {
	public static final String TAG = "LoginLogoutUtil";
	public static final String REPORT_LOGINDATA = "client_report";
	/**
	 * Pending shutdown timer; it is non-null while a delayed stop is scheduled, which keeps
	 * stopDelay from scheduling a second one.
	 */
	private static Timer mStopLiveTimer;

	/**
	 * Upserts the current login keyed by uid: an existing row is updated, otherwise a new one is
	 * inserted, with the same fields either way and the account in its long form.
	 */
	public static void saveAccountToDb(String psw, boolean rem_psw, boolean autologin){
    	long timestamp = System.currentTimeMillis();
    	int uid = RcApplication.getContext().getUid();
    	String account = RcApplication.getContext().getAccount();
        account = AccountUtil.getLongAccount(account);
    	RcAccount account_info = AccountDbHelper.getInstance(RcApplication.getContext()).exists(uid);
    	if (account_info==null) {
    		account_info = new RcAccount();
    		account_info.setUid(uid);
    		account_info.setAccount(account);
    		account_info.setKey(psw);
    		account_info.setAutoLogin(autologin);
    		account_info.setRememberPassword(rem_psw);
    		account_info.setLatestUser(true);
    		account_info.setLoginTimestamp(timestamp);
    		AccountDbHelper.getInstance(RcApplication.getContext()).insertAccount(account_info);
		}
    	else {    		
    		account_info.setUid(uid);
    		account_info.setAccount(account);
    		account_info.setKey(psw);
    		account_info.setAutoLogin(autologin);
    		account_info.setRememberPassword(rem_psw);
    		account_info.setLatestUser(true);
    		account_info.setLoginTimestamp(timestamp);
    		AccountDbHelper.getInstance(RcApplication.getContext()).updateAccount(account_info);
		}
	}
	
    /** 设备登录 **/
	public static void reportLoginData(){
		try {
	        JSONObject json = new JSONObject();
			json.put("account", RcApplication.getContext().getAccount());
			json.put("version", "android_"+RcApplication.getContext().getVersionName()+"_"+RcApplication.getContext().getVersionCode());
			json.put("report", 2);
			json.put("mac", "0");
			//机器唯一标示符 格式－－>平台名+机器码
			json.put("machineid", "android_"+RcApplication.getContext().getDeviceId_2());
			// The JSON report goes out only when the native protocol instance exists, as one line
			// with a trailing newline; a JSONException skips it, but the device-statistics request
			// below still runs.
			if (ProtoInterface.getInstance()!=null) {
				String data = json.toString();
				String client_report = "client_report";
				ProtoInterface.getInstance().protoProxy_jni(client_report, data+"\n");
	        }
			
		} catch (JSONException e) {
			e.printStackTrace();
		}  	
		
    	//Report device statistic information
        String url = NetUtil.getUploadDeviceStatUrl();
        LogUtil.i2(TAG, "report brand=" + url);
        String httpReponse = HttpUtil.sendRequest(url);
        LogUtil.i(TAG, "Upload device stat result=" + httpReponse);
	}
	
	public static void logoutApp(){
		// Phase 5 is set before any cleanup, so a repeated or re-entrant call returns here and the
		// cleanup runs once per logout.
		if (RcApplication.getContext().getRcPhase() == 5) {
			return;
		}
		
		RcApplication.getContext().setRcPhase(5);
		//清理资源
		LoginLogoutUtil.resetState();
		StateUtil.resetAllStaticVariablesWhenLogout();
		//关闭通知栏
		NotifyUtil.cancelNotifications(RcApplication.getContext());
		//上报logout
		IMMgr immgr = ProtoInterface.getInstance().getIMMgr();
		if (immgr != null) {
			immgr.logoutRC(null);
		}
		
		//取消上报设备登录
		RcService service = RcApplication.getContext().getService();
		if (service!=null) {
			service.cancelReportLoginData();
		}
	}
	
	public static void quitApp(boolean autologin){
		Intent quitintent = new Intent("tw.com.braderix.android.action.QUIT");
		RcApplication.getContext().sendBroadcast(quitintent, RcApplication.BROADCAST_PERMISSION);
		RcApplication.getContext().setRcPhase(6);
		LoginLogoutUtil.stopApp(autologin);
	}
	
	public static void stopApp(boolean autologin){
		NotifyUtil.cancelNotifications(RcApplication.getContext());
		
		// The flag decides only whether an IM logout is sent from here; the delayed teardown is
		// scheduled either way.
		if (autologin) {
			//手动退出app，通知服务器退出登录状态
			IMMgr immgr = ProtoInterface.getInstance().getIMMgr();
			if (immgr != null) {
				immgr.logoutRC(null);
			}
		}
		
		stopDelay();
	}
	
	/**
	 * The task runs about 2000 ms later on the Timer's own background thread, not the UI thread.
	 */
	private static void stopDelay(){
        if (mStopLiveTimer==null) {
        	mStopLiveTimer = new Timer();
        	mStopLiveTimer.schedule(new TimerTask() {
    			
    			@Override
    			public void run() {
    				ProtoInterface.getInstance().stop();
    				
    				RcService service = RcApplication.getContext().getService();
    				if (service!=null) {
    					service.cancelReportLoginData();
    				}
    				
    			   	IMMgr immgr = ProtoInterface.getInstance().getIMMgr();
    				if (immgr != null) {
    					immgr.clearEvents();
    				}
    				
    				//重置所有静态变量
    				StateUtil.resetAllStaticVariables();
    				//退出app
    				LoginLogoutUtil.closeApp();
    				//停止此定时器
    				LoginLogoutUtil.cancelStopLiveTimer();
    			}
    		}, 2000);
		}
	}
	
	/**
	 * Called from inside the timer's own task: cancelling there lets the current run finish, and
	 * nulling the field lets a later stop schedule a fresh timer.
	 */
	private static void cancelStopLiveTimer(){
		if (mStopLiveTimer!=null) {
			mStopLiveTimer.cancel();
			mStopLiveTimer = null;
		}
	}
	
	public static void closeApp(){
        //记录所有activity名称
		UserData.sAllActivitiesNames = "\ufffdY\ufffd\ufffd\ufffd\ufffd\u02bd\ufffdr--All Activities names\n" + ActivityUtil.getAllActivitiesNames();
		LogUtil.d(TAG, UserData.sAllActivitiesNames);
		//销毁所有activity
        ActivityUtil.clearActivities();
        //app处于未初始化阶段
        RcApplication.getContext().setRcPhase(0);
        //解绑service
		RcApplication.getContext().unbindService();
		//stop service
		RcApplication.getContext().stopService();
		
		// Logging is switched off last, so the activity list above is still written to the test
		// log.
		LogUtil.sWriteTestLogs=false;
	}
	
	/**
	 * Clears per-session flags and caches; the IM friend list is cleared only when an IMMgr
	 * exists.
	 */
	public static void resetState() {
		RcApplication.getContext().setAccessingVg(false);
		RcApplication.getContext().setAccessingChannel(false);
		CacheUtil.clearCache();
		RcApplication.getContext().getStrangerRosters().clear();
		RcApplication.getContext().setWannaRememberPassword(false);
		RcApplication.getContext().getFetchPortraitWhenChatting().clear();
		IMMgr imMgr = ProtoInterface.getInstance().getIMMgr();
    	if (imMgr!=null) {
			imMgr.clearFrds();
		}
	}
}
