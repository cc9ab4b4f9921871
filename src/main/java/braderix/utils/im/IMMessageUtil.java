/*
 * Builds text IMMessage objects and prepares message text for display. It also decides from a
 * client version string whether the peer's version is above a per-platform threshold.
 */
package braderix.utils.im;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import braderix.pack.model.IMMessage;
import braderix.pack.ui.RcApplication;
import braderix.utils.EmotionUtil;

public class IMMessageUtil {

	public static final long SENT_TIMEOUT = 10000L;
	

	/**
	 * The time argument doubles as message id and, only for contentType 2, as task id. A zero time
	 * or currentTime falls back to the clock; for example, time 0 with contentType 2 gives taskId
	 * 0 and a clock-based messageId. Read state is 2 when chattingId equals from, otherwise 1.
	 */
	public static IMMessage packageTextIMMessage(int chattingId, int from, int to, String text, long time, long currentTime,
			int contentType) {
		IMMessage imm = new IMMessage();
		imm.setUid(RcApplication.getContext().getUid());
		imm.setChattingId(chattingId);
		imm.setFrom(from);
		imm.setTo(to);
		imm.setMessageType(1);
		imm.setTimestamp(currentTime == 0 ? System.currentTimeMillis() : currentTime);
		if (chattingId == from) {
			imm.setRead(2);
		} else {
			imm.setRead(1);
		}
		if (contentType == 2) {
			imm.setTaskId(time);
		} else {
			imm.setTaskId(0L);
		}
		imm.setMessageId(time == 0L ? System.currentTimeMillis() : time);
		imm.setContentType(contentType);
		imm.setSentResult(1);
		imm.setText(text);
		return imm;
	}

	public static String filterEmotion(int _id, CharSequence text){
		String str="";
		
		if(_id == 0){
			str = text.toString();
		}else{
			str = EmotionUtil.checkText(_id, text.toString());
		}
		
		Pattern sRegexHref = Pattern.compile(EmotionUtil.REGEX_RC_FORMAT_EMOTION,Pattern.CASE_INSENSITIVE);
		Matcher match = sRegexHref.matcher(str);
		while(match.find()){
			String txt = match.group();
			// String.replace swaps every occurrence of the matched literal at once, not only this
			// match.
			str = str.replace(txt, " ");
		}
		
		return str.replace('\t', '[').replace('\u0010', ']');
	}

	  /**
	   * "RC-WIN-751" and "RC-Android-77" pass, while "RC-WIN-750", other prefixes and non-digit
	   * suffixes return false. A digit suffix too long for int makes parseInt throw
	   * NumberFormatException.
	   */
	  public static boolean reachReplyVersion(String version)
	  {
	    if (TextUtils.isEmpty(version)) {
	      return false;
	    }
	    boolean reachVersion = false;
	    String preVersion = null;
	    if (version.startsWith("RC-WIN-")) {
	      preVersion = version.substring("RC-WIN-".length());
	      if (TextUtils.isDigitsOnly(preVersion)) {
	        int versionCode = Integer.parseInt(preVersion);

	        if (versionCode > 750)
	          reachVersion = true;
	      }
	    }
	    else if (version.startsWith("RC-Android-")) {
	      preVersion = version.substring("RC-Android-".length());
	      if (TextUtils.isDigitsOnly(preVersion)) {
	        int versionCode = Integer.parseInt(preVersion);
	        if (versionCode > 76) {
	          reachVersion = true;
	        }
	      }
	    }
	    return reachVersion;
}
}
