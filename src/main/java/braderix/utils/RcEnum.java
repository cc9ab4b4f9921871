package braderix.utils;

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
		case 3: // NETBROKEN
		case 4: // CLOSING
		case 8: // RECONNECTING
		case 14: // ERR_RETYR
			resId = R.string.network_broken_retry;
			break;
		case 5: // INVALID
		case 13: // NOTEXIST
			resId = R.string.vg_exception_notExists;
			break;
		case 6: // KICKOFF
		case 7: // JOIN_KICKOFF
		case 9: // TOOMANYUSR
		case 11: // NOTMEMBER
		case 12: // NOTENOUGHJIFEN
			resId = R.string.vg_access_limit;
			break;
		case 10: // PASSWDERROR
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
