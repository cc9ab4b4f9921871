package braderix.utils;

import braderix.pack.ISessionEvent;
import braderix.pack.R;
import braderix.pack.ui.RcApplication;

/**
 * Codes to the texts shown for them.
 */
public class RcEnum {

	/**
	 * The reason a voice group or channel could not be joined, for a status code of
	 * braderix.pack.ISessionEvent.
	 */
	public static String getJoinChannelFailedReason(int code) {
		int resId;
		switch (code) {
		case ISessionEvent.NETBROKEN:
		case ISessionEvent.CLOSING:
		case ISessionEvent.RECONNECTING:
		case ISessionEvent.ERR_RETYR:
			resId = R.string.network_broken_retry;
			break;
		case ISessionEvent.INVALID:
		case ISessionEvent.NOTEXIST:
			resId = R.string.vg_exception_notExists;
			break;
		case ISessionEvent.KICKOFF:
		case ISessionEvent.JOIN_KICKOFF:
		case ISessionEvent.TOOMANYUSR:
		case ISessionEvent.NOTMEMBER:
		case ISessionEvent.NOTENOUGHJIFEN:
			resId = R.string.vg_access_limit;
			break;
		case ISessionEvent.PASSWDERROR:
			resId = R.string.vg_input_channel_password;
			break;
		default:
			resId = R.string.error;
			break;
		}
		return RcApplication.getContext().getString(resId);
	}

	/**
	 * The name of a friend notification type, as stored by BasicIMMgr and
	 * InvitingAccountActivity: 2 and 3 a request to me, 1 and 4 my request, 6 and 7 accepted, 8
	 * and 9 declined.
	 */
	public static String getNotificationTypeName(int type) {
		int resId;
		switch (type) {
		case 2:
		case 3:
			resId = R.string.im_fr_add;
			break;
		case 1:
		case 4:
			resId = R.string.im_fr_request_sent;
			break;
		case 6:
		case 7:
			resId = R.string.accept;
			break;
		case 8:
		case 9:
			resId = R.string.decline;
			break;
		default:
			resId = R.string.notification;
			break;
		}
		return RcApplication.getContext().getString(resId);
	}
}
