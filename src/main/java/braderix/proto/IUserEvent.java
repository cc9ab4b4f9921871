/*
 * Refresh callbacks for user changes; only onJoinSessRefresh carries a uid.
 */
package braderix.proto;

public interface IUserEvent {
	/* 用户状态变更通知 */
	void onRefresh();
	
	
	void onJoinSessRefresh(int uid);
	
	void onEffectRefresh();
	

}
