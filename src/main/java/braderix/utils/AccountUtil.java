/*
 * Converts account data between formats. parseToRoster fills a Roster from a JSON string, and the
 * short and long helpers strip or add the part after '@'. The display helper joins a nick with the
 * short account, and formatIdsList splits uid lists into comma-separated batches. Every method is
 * static and shares no state besides the suffix constant.
 */
package braderix.utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import braderix.pack.model.Roster;

public class AccountUtil {
	public static final String ACCOUNT_SUFFIX = "@braderix.com.tw";
	/**
	 * Each key is optional, so a missing key leaves that Roster field at its default. On malformed
	 * JSON the stack trace is printed and the roster is returned with whatever fields were set
	 * before the failure.
	 */
	public static Roster parseToRoster(String info) {
		Roster roster = new Roster();
		try {
			JSONObject obj = new JSONObject(info);
			if(obj.has("uid")) {
				int uid = obj.getInt("uid");
				roster.setUid(uid);
			}
			if(obj.has("account")) {
				String account = obj.getString("account");
				roster.setAccount(account);
			}
			if(obj.has("nick")) {
				String nick = obj.getString("nick");
				roster.setNick(nick);
			}
			if(obj.has("sign")) {
				String sign = obj.getString("sign");
				if (sign == null) {
					sign = "";
				}
				roster.setSign(sign);
			}
			if(obj.has("sex")) {
				int sex = obj.getInt("sex");
				roster.setSex(sex);
			}
			if(obj.has("birth")) {
				String birthday = obj.getString("birth");
				roster.setBirthday(birthday);
			}
			if(obj.has("area")) {
				int area = obj.getInt("area");
				roster.setArea(area);
			}
			if(obj.has("introduce")) {
				String introduce = obj.getString("introduce");
				roster.setIntroduce(introduce);
			}
			if(obj.has("jifen")) {
				int jifen = obj.getInt("jifen");
				roster.setJifen(jifen);
			}
			
			// When the sign's default-charset bytes end in CR LF (13, 10), those two bytes become
			// zero. The string keeps its length and ends in two NUL characters rather than being
			// shortened.
			if (roster.getSign() != null && roster.getSign().length() > 2) {
				byte[] xx = roster.getSign().getBytes();
				if (xx[xx.length - 2] == 13 && xx[xx.length - 1] == 10) {
					xx[xx.length - 2] = xx[xx.length - 1] = 0;
				}
				roster.setSign(new String(xx));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return roster;
	}
	
	/**
	 * Cuts at the first '@', so "tom@host" gives "tom". Text with no '@' comes back unchanged, and
	 * null gives null.
	 */
	public static String getShortAccount(String account) {
		if (account != null) {
			int index = account.indexOf("@");
			if(index >= 0) {
				account = account.substring(0, index);
			}
		} else {
			account = null;
		}
		return account;
	}
	
	public static String getLongAccount(String account) {
		if (account != null) {
			if(!account.contains("@")) {
				account += ACCOUNT_SUFFIX;
			}
		} else {
			account = null;
		}
		return account;
	}
	
	public static String getBothNickAccountString(String nick, String account) {
		// With nick "Tom" and account "tom@host" this gives "Tom(tom)". A null nick yields just
		// "tom".
		return nick == null ? getShortAccount(account) : nick + "(" + getShortAccount(account) + ")";
	}
	
	public static String getBothNickAccountString(Roster roster) {
		return roster == null ? null : 
			getBothNickAccountString(roster.getNick(), roster.getAccount());
	}
	
	/**
	 * Walks the list from its last element to its first and closes a batch whenever nCount reaches
	 * a multiple of 50. For 120 uids it returns three strings holding 50, 50 and 20 ids, and the
	 * first starts with the uid at index 119. Null or empty input gives an empty list.
	 */
	public static ArrayList<String> formatIdsList(ArrayList<Integer> uids)
	{
		ArrayList<String> batchList = new ArrayList<String>();
		if(uids != null && !uids.isEmpty())
		{
			String uidList = new String();
			boolean bFirst = true;
			int nCount = 1;
			for(int i = uids.size() - 1; i >= 0; --i, ++nCount)	//每次最多50个
			{
				if(bFirst)
					bFirst = false;
				else
					uidList += ",";
				
				String strUid = String.format("%d", uids.get(i));
				uidList += strUid;
				
				if(nCount % 50 == 0)
				{
					batchList.add(uidList);
					uidList = new String();
					bFirst = true;
				}
			}
			if(uidList.length() > 0)
				batchList.add(uidList);
		}
		
		return batchList;
	}
}
