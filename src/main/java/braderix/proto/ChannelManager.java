/*
 * Process-wide singleton that receives channel callbacks, keeps the shared VG member roster in
 * RcApplication up to date, and forwards each event to the registered channel listeners.
 * vgMessageArrived turns incoming VG text into an IMMessage, stores it in the shared VG message
 * list, plays sound or vibration according to per-user preferences, and then notifies the IM
 * listeners. Listeners register and unregister through the add and remove methods, and each event
 * is dispatched in registration order.
 */
package braderix.proto;

import java.util.ArrayList;

import braderix.pack.model.IMMessage;
import braderix.pack.model.VgMsgList;
import braderix.pack.model.VgRoster;
import braderix.pack.ui.RcApplication;
import braderix.utils.MediaUtil;
import braderix.utils.SharedPreferencesUtil;

public class ChannelManager implements IChannelEvent {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static ChannelManager sInstance = new ChannelManager();

	private ArrayList<IChannelManagerEvent> mChannelEventsList = new ArrayList<IChannelManagerEvent>();
    private ArrayList<IVgIMManagerEvent> mVgIMEventsList = new ArrayList<IVgIMManagerEvent>();
    
    private ChannelManager() {}
    
    public static ChannelManager getInstance() {
        return sInstance;
    }
    
    /**
     * Returns the live list rather than a copy; changing it changes who receives events.
     */
    public ArrayList<IChannelManagerEvent> getChannelEventsList(){
    	return mChannelEventsList;
    }
    
    public ArrayList<IVgIMManagerEvent> getVgIMEventsList(){
    	return mVgIMEventsList;
    }
    
    public void addChannelManagerEvent(IChannelManagerEvent channelEvent){
    	if(mChannelEventsList==null){
    		mChannelEventsList=new ArrayList<IChannelManagerEvent>();
    	}
    	// Removing before adding prevents duplicates, and re-adding moves a listener to the end of
    	// the dispatch order, e.g. [A, B] plus A gives [B, A].
    	mChannelEventsList.remove(channelEvent);
    	mChannelEventsList.add(channelEvent);
    }
    
    public void removeChannelManagerEvent(IChannelManagerEvent channelEvent){
    	if(mChannelEventsList!=null){
    		mChannelEventsList.remove(channelEvent);
    	}
    }
    
    public void addVgIMManagerEvent(IVgIMManagerEvent vgIMEvent){
    	if(mVgIMEventsList==null){
    		mVgIMEventsList=new ArrayList<IVgIMManagerEvent>();
    	}
    	// Same remove-then-add rule as for channel listeners: no duplicates, and re-registering
    	// moves the listener last.
    	mVgIMEventsList.remove(vgIMEvent);
    	mVgIMEventsList.add(vgIMEvent);
    }
    
    public void removeVgIMManagerEvent(IVgIMManagerEvent vgIMEvent){
    	if(mVgIMEventsList!=null){
    		mVgIMEventsList.remove(vgIMEvent);
    	}
    }

	@Override
	public void onUserAndChannelChanged() {
	}

	@Override
	public void onUserAdded(int userid, int channelid) {
		// 沿用ChannelProcess已缓存的用户(含名片和昵称)
		VgRoster vgRoster = RcApplication.getContext().getVgMembers().get(userid, new VgRoster());
		vgRoster.setUid(userid);
		vgRoster.setChannelId(channelid);
		RcApplication.getContext().getVgMembers().put(vgRoster.getUid(), vgRoster);
		
		// Dispatch walks the list by index and skips null entries; each listener gets the same
		// roster object that was stored.
		if(!mChannelEventsList.isEmpty()){
			for(int i =0;i<mChannelEventsList.size();i++){
				if(mChannelEventsList.get(i)!=null){
					mChannelEventsList.get(i).onUserAdded(userid, channelid,vgRoster);
				}
			}
		}
	}

	@Override
	public void onUserRemoved(int userid, int channelid) {
		// The user is removed from the shared roster before listeners run, so they already see the
		// list without that user.
		RcApplication.getContext().getVgMembers().remove(userid);// 从VgMembers中移除该用户
		
		if(!mChannelEventsList.isEmpty()){
			for(int i =0;i<mChannelEventsList.size();i++){
				if(mChannelEventsList.get(i)!=null){
					mChannelEventsList.get(i).onUserRemoved(userid, channelid);
				}
			}
		}
	}

	@Override
	public void onUserMoved(int userid, int channelidBefore, int channelidAfter) {
		VgRoster vgRoster = RcApplication.getContext().getVgMembers().get(userid);
		// A move for a user not in the roster changes nothing, and no listener is told about it.
		if (vgRoster != null) {
			vgRoster.setChannelId(channelidAfter);// 修改VgMembers中的用户所在的频道号
			
			if(!mChannelEventsList.isEmpty()){
				for(int i =0;i<mChannelEventsList.size();i++){
					if(mChannelEventsList.get(i)!=null){
						mChannelEventsList.get(i).onUserMoved(userid, channelidBefore, channelidAfter);
					}
				}
			}
		}
	}

	@Override
	public void onUserChanged(int userid, int channelid) {
		if(!mChannelEventsList.isEmpty()){
			for(int i =0;i<mChannelEventsList.size();i++){
				if(mChannelEventsList.get(i)!=null){
					mChannelEventsList.get(i).onUserChanged(userid, channelid);
				}
			}
		}
	}

	@Override
	public void onChannelAdded(int channelid, int channelidAfter, int childcount) {
		if(!mChannelEventsList.isEmpty()){
			for(int i =0;i<mChannelEventsList.size();i++){
				if(mChannelEventsList.get(i)!=null){
					mChannelEventsList.get(i).onChannelAdded(channelid, channelidAfter,childcount);
				}
			}
		}
	}

	@Override
	public void onChannelRemoved(int channelid, int channelidAfter) {
		if(!mChannelEventsList.isEmpty()){
			for(int i =0;i<mChannelEventsList.size();i++){
				if(mChannelEventsList.get(i)!=null){
					mChannelEventsList.get(i).onChannelRemoved(channelid, channelidAfter);
				}
			}
		}
	}

	@Override
	public void onChannelChanged(int channelid, int channelidAfter) {
		if(!mChannelEventsList.isEmpty()){
			for(int i =0;i<mChannelEventsList.size();i++){
				if(mChannelEventsList.get(i)!=null){
					mChannelEventsList.get(i).onChannelChanged(channelid, channelidAfter);
				}
			}
		}
	}

	@Override
	public void onStyleChanged(int userid) {
		if(!mChannelEventsList.isEmpty()){
			for(int i =0;i<mChannelEventsList.size();i++){
				if(mChannelEventsList.get(i)!=null){
					mChannelEventsList.get(i).onStyleChanged(userid);
				}
			}
		}
	}

	@Override
	public void onMicControlled(int channelid, boolean mbePlaying) {
		if(!mChannelEventsList.isEmpty()){
			for(int i =0;i<mChannelEventsList.size();i++){
				if(mChannelEventsList.get(i)!=null){
					mChannelEventsList.get(i).onMicControlled(channelid, mbePlaying);
				}
			}
		}
	}

	/**
	 * Called directly rather than through IChannelEvent. The message is addressed to the logged-in
	 * user, comes from the given user id, and is stamped with the local clock.
	 */
	public void vgMessageArrived(int userid, String data) {
		IMMessage imm = new IMMessage();
		imm.setUid(RcApplication.getContext().getUid());
		imm.setFrom(userid);
		imm.setMessageType(3);
		imm.setContentType(1);
		imm.setText(data);
		imm.setTimestamp(System.currentTimeMillis());
		VgMsgList vgMsgs = RcApplication.getContext().getVgMsgs();
		vgMsgs.add(imm);
		// The list is read, appended to and written back, so it grows with every message received.
		RcApplication.getContext().setVgMsgs(vgMsgs);
		
		// 接收语音提醒处理
		if (SharedPreferencesUtil.getInstance().getBoolean("sp_key_vg_remind_sound_" + RcApplication.getContext().getUid(), false)) {
			MediaUtil.playIMMessageNotificaion();
		}
		// 接收震动提醒处理
		if (SharedPreferencesUtil.getInstance().getBoolean("sp_key_vg_remind_vibrate_" + RcApplication.getContext().getUid(), false)) {
			MediaUtil.vgVibrate();
		}
		
		// Every IM listener receives the same IMMessage instance after it has been stored.
		if(!mVgIMEventsList.isEmpty()){
			for(int i =0;i<mVgIMEventsList.size();i++){
				mVgIMEventsList.get(i).onVgMessageArrived(imm);
			}
		}
	}

	@Override
	public void onChannelsOrderChanged() {
		if(!mChannelEventsList.isEmpty()){
			for(int i =0;i<mChannelEventsList.size();i++){
				if(mChannelEventsList.get(i)!=null){
					mChannelEventsList.get(i).onChannelsOrderChanged();
				}
			}
		}
	}
	
}
