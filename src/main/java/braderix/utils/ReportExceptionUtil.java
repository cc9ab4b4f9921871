package braderix.utils;

import java.net.URLEncoder;
import java.util.HashMap;

import braderix.utils.net.HttpUtil;
import braderix.utils.net.NetUtil;

/**
 * Uploads error reports the way FeedbackActivity posts feedback: the report name as fileName,
 * and the text, Base64 and URL-encoded, as content.
 */
public class ReportExceptionUtil {

	private static final String TAG = "ReportExceptionUtil";

	/**
	 * The report is clientInfo, a blank line and the log. It is sent from a thread of its own,
	 * so the crashing thread goes on at once with its logout.
	 */
	public static void reportException(String clientInfo, String log, final String fileName) {
		final String content = URLEncoder.encode(Base64Util.encode(clientInfo + "\n\n" + log));
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("fileName", fileName);
				params.put("content", content);
				String response = HttpUtil.sendRequest(NetUtil.UPLOAD_EXCEPTION_URL, params);
				LogUtil.i(TAG, "report " + fileName + ",result=" + response);
			}
		}.start();
	}
}
