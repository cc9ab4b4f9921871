package braderix.utils.net;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import braderix.utils.LogUtil;
import braderix.utils.StringUtil;

/**
 * Plain HTTP requests that return the response body as text (UTF-8). A request made on the main
 * thread, where Android refuses network access, is sent from a thread of its own instead; the
 * call then returns null at once and the answer is only logged. The callers there
 * (LoginLogoutUtil.reportLoginData on login, the sign report) only log it too.
 */
public class HttpUtil {

    private static final String TAG = "HttpUtil";

    /**
     * GET. The body for HTTP 200, else null.
     */
    public static String sendRequest(String url) {
        return sendRequest(url, null);
    }

    /**
     * POST of the parameters as a form, "name=value&..." with the values as given: the callers
     * URL-encode the values that need it. Null parameters make it a GET. The body for HTTP 200,
     * else null.
     */
    public static String sendRequest(final String url, final HashMap<String, String> params) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread() {
                @Override
                public void run() {
                    String result = execute(url, params);
                    LogUtil.i(TAG, "url=" + url + ",result=" + result);
                }
            }.start();
            return null;
        }
        return execute(url, params);
    }

    private static String execute(String url, HashMap<String, String> params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            if (params != null) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    sb.append(e.getKey()).append("=").append(e.getValue());
                }
                byte[] body = sb.toString().getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.close();
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtil.w(TAG, "url=" + url + ",code=" + code);
                return null;
            }
            InputStream is = connection.getInputStream();
            byte[] data = StringUtil.inputStreamToByte(is);
            is.close();
            return data == null ? null : new String(data, "UTF-8");
        } catch (IOException e) {
            LogUtil.w(TAG, "url=" + url + "," + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
