/*
 * Holds the server endpoints the app uses and builds request URLs by filling their format
 * placeholders with values from RcApplication's context, such as the user id and the URL-encoded
 * update session key. The device-statistics URL assembles a query string, encrypts it with
 * RCEncrypt and URL-encodes the result into one param value. isNetworkAvailable asks the
 * connectivity service whether any network is connected.
 */
package braderix.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import braderix.encrypt.RCEncrypt;
import braderix.pack.ui.RcApplication;
import braderix.utils.StringUtil;

public class NetUtil {

    public static final String FEEDBACK_URL             = "http://dev.voicehub.example/logs/user_feedback/post.php";
    /**
     * Same string as the connectivity broadcast action, so receivers can register for network
     * changes through this class.
     */
    public static final String ACTION_NETWORK_STATE     = ConnectivityManager.CONNECTIVITY_ACTION;
    public static final String GET_VGS_URL              = "http://www.voicehub.example/mobile/recommend/recommend.json";
    public static final String GET_HOT_VGS_URL          = "http://tongji.voicehub.example/data/TxtBook/group_ranking.php";
    public static final String REPORT_SIGN_URL          = "http://api2.voicehub.example/feed/im_feed.php";
    public static final String CHECK_IMAGE_URL          = "http://api2.voicehub.example/user/querychatimg.php?md5=%s";
    /**
     * Placeholders in order are filename, uid (%d, so an integer is required), session key and
     * md5; a count or type mismatch makes String.format throw.
     */
    public static final String UPLOAD_IMAGE_URL         = "http://api2.voicehub.example/user/uploadchatimg.php?filename=%s&uid=%d&param=%s&md5=%s";
    public static final String UPLOAD_PORTRAIT_URL      = "http://api2.voicehub.example/user/uploadimg.php?filename=%s&uid=%d&param=%s&sid=%s";
    public static final String UPLOAD_ACT_STAT_URL      = "http://upload.voicehub.example/actstate.php?param=%s";
    public static final String UPLOAD_EXCEPTION_URL     = "http://dev.voicehub.example/logs/post.php";
    public static final String SEND_IMAGE_URL           = "[image=http://upload2.voicehub.example/images/%s][/image]";
    public static final String GET_UPDATEINFO_URL       = "http://update.voicehub.example/download/version.json";
    public static final String GET_UPDATEINFO_URL_TEST  = "http://update.voicehub.example/rctc/mobile/version_test.json";
    public static final String NEW_VERSION_URL_BACKUP   = "http://update.voicehub.example/download/Client.apk";

    /**
     * Builds plain text such as
     * "uid=42&act=1000&rcver=...&extra=sysver:...,brand:...,model:brand_model,pixels:1080_1920",
     * encrypts it and URL-encodes the result as the single param value of UPLOAD_ACT_STAT_URL.
     */
    public static String getUploadDeviceStatUrl() {
        int uid = RcApplication.getContext().getUid();
        int act = 1000;
        String rcver = RcApplication.getContext().getVersionName();
        rcver = StringUtil.wipeOffSpaces(rcver);

        String sysver = Build.VERSION.RELEASE;
        sysver = StringUtil.wipeOffSpaces(sysver);

        String brand = Build.BRAND;
        brand = StringUtil.wipeOffSpaces(brand);

        String model = Build.MODEL;
        model = StringUtil.wipeOffSpaces(model);

        // Width and height joined by an underscore, for example 1080 and 1920 give "1080_1920".
        String pixels = RcApplication.getContext().getScreenWidth() + "_" + RcApplication.getContext().getScreenHeight();

        StringBuffer sb = new StringBuffer();
        // The extra fields are separated by commas rather than ampersands so they stay inside the
        // one extra value.
        sb.append("uid=").append(uid)
          .append("&act=").append(act)
          .append("&rcver=").append(rcver)
          .append("&extra=").append("sysver:").append(sysver).append(",")
          .append("brand:").append(brand).append(",")
          .append("model:").append(brand).append("_").append(model).append(",")
          .append("pixels:").append(pixels);

        String result = sb.toString();
        // Encoding is applied after encryption, so whatever characters encryptActStat produces are
        // escaped before entering the query.
        result = URLEncoder.encode(RCEncrypt.encryptActStat(result));
        sb.setLength(0);

        return String.format(UPLOAD_ACT_STAT_URL, result);
    }

    public static String getCheckImageMd5Url(String md5) {
        return String.format(CHECK_IMAGE_URL, md5);
    }

    /**
     * The md5 fills both the filename and md5 slots; if UTF-8 encoding of the session key throws,
     * the raw key is used.
     */
    public static String getUploadImageUrl(String md5) {
        String key = RcApplication.getContext().getUpdateSessKey();
        try {
            key = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return String.format(UPLOAD_IMAGE_URL, md5, RcApplication.getContext().getUid(), key, md5);
    }

    public static String getSendImageUrl(String md5) {
        return String.format(SEND_IMAGE_URL, md5);
    }

    public static String getUploadPortraitUrl() {
        String key = RcApplication.getContext().getUpdateSessKey();
        try {
            key = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The sid argument is null, which String.format renders as the text "null".
        return String.format(UPLOAD_PORTRAIT_URL, "1", RcApplication.getContext().getUid(), key, null);
    }

    /**
     * Returns true as soon as any entry from getAllNetworkInfo is CONNECTED; a missing service, a
     * null array or no connected entry yields false.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) RcApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager != null) {
            NetworkInfo[] mNetworkInfo = mConnectivityManager.getAllNetworkInfo();
            if (mNetworkInfo != null) {
                for (int i = 0; i < mNetworkInfo.length; i++) {
                    if (mNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
