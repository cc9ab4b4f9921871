/*
 * Callback for account lookups, which reports a status code, the source uid and the resulting
 * Roster.
 */
package braderix.proto;

import braderix.pack.model.Roster;

public interface IAccountEvent {
	/**
	 * Status codes for onAccountStatus distinguish a lite search from a detailed lookup.
	 */
	public final static int SEARCH_ACCOUNT_INFO_LITE=33;// 搜索用户（简要信息）
	public final static int SEARCH_ACCOUNT_INFO_DETAIL=34;// 获取用户信息（详细）
	
	public void onAccountStatus(int status,long srcUid,Roster roster);
}
