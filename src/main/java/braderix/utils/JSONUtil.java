/*
 * Converts server JSON into Vg and VgRoster model objects. Each field is read only when its key is
 * present; otherwise a default of 0, null or an empty string is kept, so a missing key never
 * throws. A present key with a wrong type raises JSONException to the caller. parserHotVgs reads a
 * JSON array string with different key names and catches parse errors, returning whatever it
 * parsed before the failure.
 */
package braderix.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import braderix.pack.model.Vg;
import braderix.pack.model.VgRoster;

public class JSONUtil {

	/**
	 * 解析json到Vg对象
	 * 
	 * @param jo
	 * @return
	 * @throws JSONException
	 */
	public static Vg parserJsonToVg(JSONObject jo) throws JSONException {
		int id = 0;
		if (jo.has("sessionID")) {
			id = jo.getInt("sessionID");
		}
		int aliaseId = 0;
		if (jo.has("aliaseID")) {
			aliaseId = jo.getInt("aliaseID");
		}
		int pid = 0;
		if (jo.has("pid")) {
			pid = jo.getInt("pid");
		}
		String name = null;
		if (jo.has("name")) {
			name = jo.getString("name");
			
			// The name arrives Base64-encoded and is decoded to text with the platform default
			// charset. Invalid Base64 throws IllegalArgumentException, which is not a
			// JSONException.
			if (name != null) {//base64解码 
				name = new String(Base64.decode(name, Base64.DEFAULT));
			}
		}
		int owner = 0;
		if (jo.has("owner")) {
			owner = jo.getInt("owner");
		}
		int isPublic = 0;
		if (jo.has("isPublic")) {
			isPublic =jo.getInt("isPublic");
		}
		int onlineCount = 0;
		if (jo.has("onlineCount")) {
			onlineCount = jo.getInt("onlineCount");
		}
		String md5 = null;
		if (jo.has("md5")) {
			md5 = jo.getString("md5");
		}
		
		Vg vg = new Vg();
		vg.setId(id);
		vg.setAliaseId(aliaseId);
		vg.setPid(pid);
		vg.setName(name);
		vg.setOwner(owner);
		// Only the value 1 means public. 0, 2 or any other number means not public.
		vg.setPublic(isPublic == 1);
		vg.setOnlineCount(onlineCount);
		vg.setMd5(md5);

		return vg;
	}

	/**
	 * 解析json到VgRoster
	 * 
	 * @param jo
	 * @return
	 * @throws JSONException
	 */
	public static VgRoster parserJsonToVgRoster(JSONObject jo)
			throws JSONException {

		int uid = 0;
		if (jo.has("userID")) {
			uid = jo.getInt("userID");
		}
		int channelId = 0;
		if (jo.has("channelID")) {
			channelId = jo.getInt("channelID");
		}
		String nick = "";
		if (jo.has("nick")) {
			nick = jo.getString("nick");
		}
		// cardName is not read from the JSON, so every roster gets an empty card name.
		String cardName ="";
		VgRoster vgRoster = new VgRoster();
		vgRoster.setUid(uid);
		vgRoster.setChannelId(channelId);
		vgRoster.setNick(nick);
		vgRoster.setCardName(cardName);

		return vgRoster;
	}
	
	/**
	 * 解析json到Vg对象
	 * 
	 * @param vgsJson
	 * @return
	 */
	public static ArrayList<Vg> parserHotVgs(String vgsJson) {
		LogUtil.i2("JSONUtil", "Hot vgs=" + vgsJson);
		ArrayList<Vg> vgs = null;
		// Null or empty input returns null, not an empty list.
		if (TextUtils.isEmpty(vgsJson)) {
			return vgs;
		}
		
		vgs = new ArrayList<Vg>();
		// A malformed element ends the loop, but the list keeps the Vgs parsed before it. For
		// example, a bad third element returns the first two.
		try {
			JSONArray vgsJsonArray = new JSONArray(vgsJson);
			int len = vgsJsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject jo = vgsJsonArray.getJSONObject(i);
				String name = null;
				int id = 0;
				int aliaseId = 0;
				int onlineCount = 0;
				if (jo.has("name")) {
					name = jo.getString("name");
				}
				// The hot-list keys differ from parserJsonToVg: sid, shortid and onlines instead
				// of sessionID, aliaseID and onlineCount. The name here is also not
				// Base64-decoded.
				if (jo.has("sid")) {
					id = jo.getInt("sid");
				}
				if (jo.has("shortid")) {
					aliaseId = jo.getInt("shortid");
				}
				if (jo.has("onlines")) {
					onlineCount = jo.getInt("onlines");
				}
				
				Vg vg = new Vg();
				vg.setName(name);
				vg.setId(id);
				vg.setAliaseId(aliaseId);
				vg.setOnlineCount(onlineCount);
				vgs.add(vg);
			}
		} catch (JSONException e) {
			LogUtil.d("JSONUtil", "JSONException when parserHotVgs");
			e.printStackTrace();
		}
		
		return vgs;
	}
}
