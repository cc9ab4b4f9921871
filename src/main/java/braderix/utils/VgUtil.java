/*
 * Reads the session JSON array returned by the native ProtoInterface and picks out entries by
 * their "pid" value. The counting method and the two list methods each parse the session string
 * again on every call. getPhotoUrl builds an image query URL on a host string that can be
 * reassigned.
 */
package braderix.utils;

import JNI.pack.ProtoInterface;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import braderix.pack.model.Vg;

public class VgUtil {

	/**
	 * Not final, so reassigning it changes every URL getPhotoUrl builds afterwards.
	 */
	public static String sUrlWithCountryTaiWan = "http://api2.voicechat.example";
	public static final int MAX_MYVGS_COUNT = 20;

	/**
	 * For example, sid 5 and target 9 give the host plus
	 * "/server/getimg.php?sid=5&uid=9&type=100".
	 */
	public static String getPhotoUrl(int sid, int target) {

		return sUrlWithCountryTaiWan + "/server/getimg.php?sid=" + sid
				+ "&uid=" + target + "&type=100";
	}

	
	/**
	 * Returns 0 for an empty session and -1 when the session is not a valid JSON array; entries
	 * without "pid" are skipped.
	 */
	public static int myVgsCount() {
		String sessionStr = ProtoInterface.getInstance().getSession_jni();
		int count = 0;
		try {
			if(!TextUtils.isEmpty(sessionStr)){
				JSONArray jsonArray = new JSONArray(sessionStr);
				count = 0;
				int arrayCount = jsonArray.length();
				for (int i = 0; i < arrayCount; i++) {
					JSONObject jo = jsonArray.getJSONObject(i);
					if (jo.has("pid") ) {
						int pid = jo.getInt("pid");
						// parent id of created vgs
						if (pid == 1000000004) {
							count = count + 1;
						}
					}
				}
			}
		} catch (JSONException e) {
			count = -1;
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Returns null for an empty or unparsable session, otherwise a possibly empty list. Every
	 * entry is converted by JSONUtil before the pid filter is applied.
	 */
	public static ArrayList<Vg> getCreateOrMemberVgs() {
		String sessionStr = null;
		if (ProtoInterface.getInstance() != null) {
			sessionStr = ProtoInterface.getInstance().getSession_jni();
		}
		ArrayList<Vg> vgs = null;
		if (!TextUtils.isEmpty(sessionStr)) {
			vgs = new ArrayList<Vg>();
			try {
				JSONArray array = new JSONArray(sessionStr);
				if (array != null) {
					int len = array.length();
					for (int i = 0; i < len; i++) {
						JSONObject member = (JSONObject) array.get(i);
						Vg vg = JSONUtil.parserJsonToVg(member);
						if (vg.getPid() == 1000000004) {
							vgs.add(vg);
						}
					}
				}
			} catch (JSONException e) {
				vgs = null;
				e.printStackTrace();
			}
		}
		return vgs;
	}

	/**
	 * Follows the same rules as getCreateOrMemberVgs but keeps entries whose pid is 1000000000.
	 */
	public static ArrayList<Vg> getCollectVgs() {
		String sessionStr = null;
		if (ProtoInterface.getInstance() != null) {
			sessionStr = ProtoInterface.getInstance().getSession_jni();
		}
		ArrayList<Vg> vgs = null;
		if (!TextUtils.isEmpty(sessionStr)) {
			vgs = new ArrayList<Vg>();
			try {
				JSONArray array = new JSONArray(sessionStr);
				if (array != null) {
					int len = array.length();
					for (int i = 0; i < len; i++) {
						JSONObject member = (JSONObject) array.get(i);
						Vg vg = JSONUtil.parserJsonToVg(member);
						// parent id of collected vgs
						if (vg.getPid() == 1000000000) {
							vgs.add(vg);
						}
					}
				}
			} catch (JSONException e) {
				vgs = null;
				e.printStackTrace();
			}
		}
		return vgs;
	}

}
