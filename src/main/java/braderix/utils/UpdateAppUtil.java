/*
 * Checks a remote JSON version file against the running app's version code and reports the outcome
 * through a listener. checkUpdate fetches the text, parses it and walks a fixed order of rules: up
 * to date, below the forced-update floor, listed in testUpdate, listed in needUpdate, or an
 * optional update. Each outcome sets the application's new-version flag before calling the
 * listener. The listener is called inline, before checkUpdate returns. Its status is 1 on fetch or
 * parse failure, 0 when up to date, and -1 with an UpdateInfo when a newer version exists.
 */
package braderix.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import braderix.pack.ui.RcApplication;
import braderix.utils.net.HttpUtil;

public class UpdateAppUtil {

	/**
	 * resultInfo is null for statuses 0 and 1 and filled in only for status -1.
	 */
	public static interface OnCheckUpdateListener {
		public void onCheckUpdateResult(UpdateInfo resultInfo, int status);
	}

	/**
	 * Describes the newer version; checkUpdate builds one only when the remote versionCode is
	 * above the current one.
	 */
	public static class UpdateInfo {
		/**
		 * True when the caller must update rather than being offered an optional update.
		 */
		private boolean force;

		private int latestVersionCode = 0;
		private String latestVersionName = null;
		private String updateMessage = null;
		private String url;

		public boolean isForce() {
			return force;
		}

		public void setForce(boolean force) {
			this.force = force;
		}

		public int getLatestVersionCode() {
			return latestVersionCode;
		}

		public void setLatestVersionCode(int latestVersionCode) {
			this.latestVersionCode = latestVersionCode;
		}

		public String getLatestVersionName() {
			return latestVersionName;
		}

		public void setLatestVersionName(String latestVersionName) {
			this.latestVersionName = latestVersionName;
		}

		public String getUpdateMessage() {
			return updateMessage;
		}

		public void setUpdateMessage(String updateMessage) {
			this.updateMessage = updateMessage;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

	}

	public static void checkUpdate(OnCheckUpdateListener listener, boolean force) {
		String targetUrl = "http://update.voicechat.example/download/version.json";

		String result = HttpUtil.sendRequest(targetUrl);

		// A null or empty response is treated like a parse failure: the flag is cleared and status
		// 1 is sent.
		if (TextUtils.isEmpty(result)) {
			RcApplication.getContext().setNewVersion(false);
			if (listener != null) {
				// status 1: version info could not be fetched
				listener.onCheckUpdateResult(null, 1);
			}
			return;
		}

		// A missing versionCode, versionName, updateMessage or versionForcedUpdating key throws
		// JSONException, which ends in the catch below with status 1.
		try {
			int currentVersionCode = RcApplication.getContext().getVersionCode();

			JSONObject jo = new JSONObject(result);

			int latestVersionCode = jo.getInt("versionCode");
			// Equal codes count as current; for example, current 80 and latest 80 give status 0.
			if (currentVersionCode >= latestVersionCode) {
				RcApplication.getContext().setNewVersion(false);
				if (listener != null) {
					// status 0: already up to date
					listener.onCheckUpdateResult(null, 0);
				}
			} else {
				UpdateInfo info = new UpdateInfo();
				info.setLatestVersionCode(latestVersionCode);

				String versionName = jo.getString("versionName");
				info.setLatestVersionName(versionName);

				String updateMessage = jo.getString("updateMessage");
				// The message arrives Base64-encoded, and the decoded bytes become a String in the
				// platform default charset.
				byte[] data = Base64.decode(updateMessage, Base64.DEFAULT);
				String msg = new String(data);
				info.setUpdateMessage(msg);

				// The default is kept when "url" is absent or empty.
				String url = "http://update.voicechat.example/download/Client.apk";
				if (jo.has("url")) {
					url = jo.getString("url");
					if (TextUtils.isEmpty(url)) {
						url = "http://update.voicechat.example/download/Client.apk";
					}
				}
				
				// testUrl uses the same fallback and is sent only when the current version is
				// listed in testUpdate.
				String testUrl = "http://update.voicechat.example/download/Client.apk";
				if (jo.has("testUrl")) {
					testUrl = jo.getString("testUrl");
					if (TextUtils.isEmpty(testUrl)) {
						testUrl = "http://update.voicechat.example/download/Client.apk";
					}
				}

				// Below the floor the update is forced; for example, current 70, floor 75 and
				// latest 80 send force=true with url.
				int versionForcedUpdating = jo.getInt("versionForcedUpdating");
				if (currentVersionCode < versionForcedUpdating) {
					RcApplication.getContext().setNewVersion(true);
					info.setForce(true);
					info.setUrl(url);
					if (listener != null) {
						// status -1: a newer version is available
						listener.onCheckUpdateResult(info, -1);
					}
				} else {
					// testlist stays null when the key is absent, and an empty array skips the
					// check. Each element must be an object with an int "version".
					ArrayList<Integer> testlist = null;
					if (jo.has("testUpdate")) {
						testlist = new ArrayList<Integer>();
						JSONArray array = jo.getJSONArray("testUpdate");
						if (array != null) {
							int len = array.length();
							for (int i = 0; i < len; i++) {
								JSONObject member = (JSONObject) array.get(i);
								int version = member.getInt("version");
								testlist.add(version);
							}
						}
					}
					if (testlist != null && !testlist.isEmpty()) {
						if (testlist.contains(currentVersionCode)) {
							RcApplication.getContext().setNewVersion(true);
							info.setForce(true);
							info.setUrl(testUrl);
							if (listener != null) {
								listener.onCheckUpdateResult(info, -1);
							}
							return;
						}else{
							// This value is overwritten below, because every later path sets the
							// flag again.
							RcApplication.getContext().setNewVersion(false);
						}
					}
					ArrayList<Integer> needupdateList = null;
					if (jo.has("needUpdate")) {
						needupdateList = new ArrayList<Integer>();
						JSONArray array = jo.getJSONArray("needUpdate");
						if (array != null) {
							int len = array.length();
							for (int i = 0; i < len; i++) {
								JSONObject member = (JSONObject) array.get(i);
								int version = member.getInt("version");
								needupdateList.add(version);
							}
						}
					}
					// needUpdate has the same shape as testUpdate, but a match forces the update
					// using url instead of testUrl.
					if (needupdateList != null && !needupdateList.isEmpty()) {
						if (needupdateList.contains(currentVersionCode)) {
							RcApplication.getContext().setNewVersion(true);
							info.setForce(true);
							info.setUrl(url);
							if (listener != null) {
								listener.onCheckUpdateResult(info, -1);
							}
							return;
						}else{
							RcApplication.getContext().setNewVersion(false);
						}
					}
					// No rule forced the update, so an optional update is offered with the normal
					// url.
					RcApplication.getContext().setNewVersion(true);
					info.setForce(false);
					info.setUrl(url);
					if (listener != null) {
						listener.onCheckUpdateResult(info, -1);
					}
				}
			}

		} catch (JSONException e) {
			// Malformed or incomplete JSON is reported as status 1 with no UpdateInfo.
			RcApplication.getContext().setNewVersion(false);
			e.printStackTrace();
			if (listener != null) {
				// status 1: version info could not be fetched
				listener.onCheckUpdateResult(null, 1);
			}
		}
	}

}
