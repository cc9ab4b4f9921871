package braderix.utils;

import braderix.pack.ui.RcApplication;

/**
 * Puts the app's static state back to its start values. Statics outlive a quit or a logout as
 * long as the process lives, so a new start or a new login would otherwise go on with the old
 * ones.
 */
public class StateUtil {

	/**
	 * At a start and after the app stopped: everything that belongs to the run. The activity
	 * names of UserData are left, because the start and the close write them just around this
	 * call for the crash report.
	 */
	public static void resetAllStaticVariables() {
		resetAllStaticVariablesWhenLogout();
		LogUtil.sWriteTestLogs = true;
		LogUtil.sLogsCount = 0;
	}

	/**
	 * At a logout: what belongs to the logged-in user and its voice-group session. The key kept
	 * in memory goes too, because a start finding it goes straight to the main screen; so do the
	 * user's own profile and portrait, which the next user's screens would otherwise show.
	 */
	public static void resetAllStaticVariablesWhenLogout() {
		RcApplication.getContext().setPkey(null);
		RcApplication.getContext().setMe(null);
		RcApplication.getContext().setMyportrait(null);
		UserData.sLastVgChatText = "";
		UserData.sCurrentVg = "";
		UserData.sVgInOutTrail = "";
		UserData.sVgSrc = "";
		CacheUtil.clearCache();
	}
}
