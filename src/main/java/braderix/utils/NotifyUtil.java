/*
 * Builds and posts status-bar notifications for chat messages and group events. Every IM message
 * notification uses the fixed id 2, so each new one replaces the last. Group notifications take
 * ids from the counter mId, starting at 100, so they stack instead of replacing each other. Their
 * PendingIntents take request codes from mRequestCode, so each tap opens its own activity with its
 * own extras. cancelNotifications removes the fixed ids and every counter id issued since the last
 * reset, then sets both counters back to 100.
 */
package braderix.utils;

import JNI.pack.ProtoInterface;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import braderix.pack.R;
import braderix.pack.model.IMMessage;
import braderix.pack.model.Roster;
import braderix.pack.ui.ApplyforVgMemberResultActivity;
import braderix.pack.ui.ChattingActivity3;
import braderix.pack.ui.InvitedJoinVgActivity;
import braderix.pack.ui.InvitedVgMemberActivity;
import braderix.pack.ui.RcApplication;
import braderix.pack.ui.TActivity;

public class NotifyUtil {
    /**
     * Fixed id for the running notification; cancelNotifications removes it together with the
     * others.
     */
    public static final int NOTIFY_FOREGROUND_ID = 1;
    public static final int NOTIFY_IM_MESSAGE_RECEIVE_ID = 2;
    /**
     * Next id for a group notification; starting at 100 keeps these clear of the fixed ids 1 and
     * 2, and the cancel loop relies on every issued id lying in the range 100 to mId - 1.
     */
    private static int mId = 100;
    /**
     * Each group PendingIntent gets its own request code, because with FLAG_UPDATE_CURRENT an
     * intent that matched an earlier one would overwrite that notification's extras.
     */
    private static int mRequestCode = 100;
    
    /**
     * Posts through the application context rather than a caller's context, so it can run without
     * an activity.
     */
    private static void startNotification(int id, Notification n){
		NotificationManager manager = (NotificationManager)RcApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    	manager.notify(id, n);
    }
    
    public static void showIMNotification(Context context, IMMessage msg, int unreadFrdCount){
    	startNotification(NOTIFY_IM_MESSAGE_RECEIVE_ID, createIMNofication(context, msg, unreadFrdCount));
    }
    
    public static void showInvitedJoinVgNotification(Context context, int inviterID, String inviterName, String vgName, int vgId, String messageId){
		// Post-increment: the first group notification gets id 100, the next 101, and so on until
		// cancelNotifications resets the counter.
		startNotification(mId++, createInvitedJoinVgNofication(context, inviterID, inviterName, vgName, vgId, messageId));
    }
    
    public static void showApplyforVgMemberResult(Context context, int vgId, String vgName, boolean accept){
		startNotification(mId++, createApplyforVgMemberResultNofication(context, vgId, vgName, accept));
    }
    
    public static void showInvitedVgMember(Context context, int vgId, String vgName, int toId, String toNick, long time, String reason){
		startNotification(mId++, createInvitedMemberNofication(context, vgId, vgName, toId, toNick, time, reason));
    }
    
    /**
     * The tap intent opens TActivity with request code 0 and no PendingIntent flags, so every call
     * reuses the same PendingIntent.
     */
    public static Notification createRunningNofication(Context context){
    	boolean showNotification = true;
    	Notification notification = new Notification(showNotification ? R.drawable.ic_notify_statusbar : 0, 
    			context.getResources().getString(R.string.app_running), 
    			System.currentTimeMillis());
    	Intent appIntent = new Intent(context, TActivity.class);
		appIntent.setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK
		| 	    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		PendingIntent intent = PendingIntent.getActivity(context, 0, appIntent, 0);
		notification.setLatestEventInfo(context, 
				context.getResources().getString(R.string.app_name), 
				context.getResources().getString(R.string.app_running), 
				intent);
    	return notification;
    }
    
    /**
     * Builds the chat notification and, as a side effect, stores the chat target on the
     * application. When the per-uid hide-content preference is set, both ticker and body show only
     * a generic new-message string.
     */
    private static Notification createIMNofication(Context context, IMMessage msg, int unreadFrdCount){
    	int type = msg.getContentType();
    	String ticker = "";
    	String content = "";
		boolean key_hide_message = SharedPreferencesUtil.getInstance().getBoolean("sp_key_remind_hide_content_"+RcApplication.getContext().getUid(), false);
		if (key_hide_message) {
			ticker = context.getResources().getString(R.string.im_new_message_arrived);
			content =  ticker;
		}
		else {
			content = msg.getText();
			// Text cleanup runs only on non-empty text; a null or empty text skips it and is
			// passed on as the body unchanged.
			if (!TextUtils.isEmpty(content)) {
				Pattern pattern = Pattern.compile(EmotionUtil.REGEX_RC_FORMAT_EMOTION, Pattern.CASE_INSENSITIVE);
		        Matcher ma = pattern.matcher(content);
		        while (ma.find()) {
		        	String old = ma.group();
		        	String _new = String.format(context.getResources().getString(R.string.bracket_2), context.getResources().getString(R.string.emotion));
		        	content = content.replace(old, _new);
		        }
		        content = content.replace('\t', '[');
		        content = content.replace('\u0010', ']');
			}
			
			String image = String.format(context.getResources().getString(R.string.bracket_2), context.getResources().getString(R.string.image));
			// 图片消息只在ticker中显示为[图片]
	    	ticker = type == 2 ? image : content;
		}
		
    	Intent intent = new Intent();
		intent.setClass(context, ChattingActivity3.class);
		intent.putExtra("braderix.pack.statusbar", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		 | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
	  
        // A roster holding only the uid is the fallback when the friend is not in the IM list, so
        // the coming-chat fields below are filled either way.
        Roster chattingRoster = new Roster();
		chattingRoster.setUid(msg.getChattingId());
		Roster fetchedRoster = ProtoInterface.getInstance().getIMMgr().findFrd(msg.getChattingId());
		if (fetchedRoster != null) {
			chattingRoster = fetchedRoster;
		}
		
		// This happens when the notification is built, not when it is tapped, so a later message
		// notification overwrites the chat target stored here.
		RcApplication.getContext().setComingChattingRoster(chattingRoster);
		if (chattingRoster != null) {
			RcApplication.getContext().setComingChattingId(chattingRoster.getUid());
		}
		
		// The title falls back to the app name when there is no display name; with messages from,
		// say, 3 friends, it becomes the multi-friend format filled with that title and the count
		// 3.
		String title = msg.getDisplayName()==null?context.getResources().getString(R.string.app_name):msg.getDisplayName();
    	if (unreadFrdCount > 1) {
			title = String.format(context.getResources().getString(R.string.im_new_msg_morefrd), title, unreadFrdCount);
		}
    	// Fixed request code 1 and no update flag mean the existing PendingIntent is reused; the
    	// chat to open travels through the application fields set above, not through this intent.
    	PendingIntent pendingIntent = PendingIntent.getActivity(RcApplication.getContext(), 1, intent, 0);
		NotificationCompat.Builder bd = new NotificationCompat.Builder(context);
		bd.setSmallIcon(R.drawable.ic_notify_statusbar_msg);
		bd.setTicker(ticker);
		bd.setLargeIcon(ImageUtil.readBitmap(R.drawable.ic_launcher));
		bd.setContentTitle(title);
		bd.setContentText(content);
		bd.setContentIntent(pendingIntent);
		bd.setOngoing(false);
		bd.setAutoCancel(true);
		
		return bd.build();		
    }
    
		/**
		 * The invite's message id travels under the "addition" extra; a null inviter name gives an
		 * empty title rather than null.
		 */
		private static Notification createInvitedJoinVgNofication(Context context, int inviterID, String inviterName, String vgName, int vgId, String messageId){
			Intent intt = new Intent();
			intt.setClass(context, InvitedJoinVgActivity.class);
			intt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intt.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
	        intt.putExtra("inviter_id", inviterID);
	        intt.putExtra("inviter_name", inviterName);
	        intt.putExtra("vg_name", vgName);
	        intt.putExtra("vg_id", vgId);
	        intt.putExtra("addition", messageId);
			
	        // Passing mRequestCode++ here keeps this intent distinct from earlier invites, so
	        // FLAG_UPDATE_CURRENT cannot replace their extras.
	        PendingIntent pendingIntent = PendingIntent.getActivity(context, mRequestCode++, intt, PendingIntent.FLAG_UPDATE_CURRENT);
	        String bodystring = String.format(RcApplication.getContext().getResources().getString(R.string.vg_invited_join), inviterName, vgName);
    		NotificationCompat.Builder bd = new NotificationCompat.Builder(context);
    		bd.setSmallIcon(R.drawable.ic_notify_statusbar_msg);
    		bd.setTicker(bodystring);
    		bd.setLargeIcon(ImageUtil.readBitmap(R.drawable.ic_launcher));
    		bd.setContentTitle(inviterName==null?"":inviterName);
    		bd.setContentText(bodystring);
    		bd.setContentIntent(pendingIntent);
    		bd.setOngoing(false);
    		bd.setAutoCancel(true);
    		
    		return bd.build();	
		}
		
		/**
		 * The accept flag only picks between the accepted and declined body strings; the ticker is
		 * the same generic result text for both.
		 */
		private static Notification createApplyforVgMemberResultNofication(Context context, int vgId, String vgName, boolean accept){
			String bodystring = "";
	        if (accept) {
	        	bodystring = String.format(context.getResources().getString(R.string.vg_applyfor_member_accepted), vgName);
			}
	        else {
	        	bodystring = String.format(context.getResources().getString(R.string.vg_applyfor_member_declined), vgName);
			}
	        
	        Intent intt = new Intent();
			intt.setClass(context, ApplyforVgMemberResultActivity.class);
			intt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intt.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
	        intt.putExtra("braderix.pack.vgId", vgId);
	        intt.putExtra("braderix.pack.vgName", vgName);
	        intt.putExtra("braderix.pack.accept", accept);
			
	        // Uses the application context with a fresh request code, so each result notification
	        // keeps its own group id, name and flag.
	        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), mRequestCode++, intt, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder bd = new NotificationCompat.Builder(context);
			bd.setSmallIcon(R.drawable.ic_notify_statusbar_msg);
			bd.setTicker(context.getApplicationContext().getResources().getString(R.string.vg_applyfor_member_result_notify));
			bd.setLargeIcon(ImageUtil.readBitmap(R.drawable.ic_launcher));
			bd.setContentTitle(vgName);
			bd.setContentText(bodystring);
			bd.setContentIntent(pendingIntent);
			bd.setOngoing(false);
			bd.setAutoCancel(true);
			
			return bd.build();	
		}		
		
		/**
		 * Carries every field of the invitation, including its time and reason, as extras so the
		 * opened activity can show it without another lookup.
		 */
		private static Notification createInvitedMemberNofication(Context context, int vgId, String vgName, int toId, String toNick, long time, String reason){
			String bodystring = String.format(context.getApplicationContext().getResources().getString(R.string.vg_invited_member), toNick, vgName);			
			Intent intt = new Intent();
	        PendingIntent pendingIntent;
	        
	        intt.setClass(context, InvitedVgMemberActivity.class);
	        intt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intt.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
	        intt.putExtra("braderix.pack.vgId", vgId);
	        intt.putExtra("braderix.pack.vgName", vgName);
	        intt.putExtra("braderix.pack.toId", toId);
	        intt.putExtra("braderix.pack.toNick", toNick);
	        intt.putExtra("braderix.pack.reason", reason);
	        intt.putExtra("braderix.pack.time", time);
	        pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), mRequestCode++, intt, PendingIntent.FLAG_UPDATE_CURRENT);
	        
			NotificationCompat.Builder bd = new NotificationCompat.Builder(context);
			bd.setSmallIcon(R.drawable.ic_notify_statusbar_msg);
			bd.setTicker(vgName);
			bd.setLargeIcon(ImageUtil.readBitmap(R.drawable.ic_launcher));
			bd.setContentTitle(vgName);
			bd.setContentText(bodystring);
			bd.setContentIntent(pendingIntent);
			bd.setOngoing(false);
			bd.setAutoCancel(true);
			
			return bd.build();	
		}
		
		/**
		 * Removes only the chat notification; group notifications and their counters are
		 * untouched.
		 */
		public static void cancelIMNotification(){
	    	NotificationManager mNM = (NotificationManager)RcApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	    	mNM.cancel(NOTIFY_IM_MESSAGE_RECEIVE_ID);
		}
		
		/**
		 * After three group notifications, mId is 103, so the loop cancels 100, 101 and 102; both
		 * counters are then reset, so later notifications start again at 100.
		 */
		public static void cancelNotifications(Context context){
			NotificationManager mMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			mMgr.cancel(NOTIFY_FOREGROUND_ID);
			mMgr.cancel(NOTIFY_IM_MESSAGE_RECEIVE_ID);
			for (int i = 100; i < mId; i++) {
				mMgr.cancel(i);
			}
			mId = 100;
			mRequestCode = 100;
		}
}
