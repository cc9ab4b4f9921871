/*
 * Requests user profiles through ProtoInterface proxy calls and turns the JSON replies into Roster
 * objects. getAccountsInfo has AccountUtil split the uids into id-list strings. It sends one
 * im_getlist request per string while registered as a proxy listener with ProtoEvent.
 * onProxyArrive passes each successful batch to the stored IFetchEvent and counts replies until
 * they reach the expected batch count, then unregisters and reports completion. Account search
 * registers this object and the caller's IAccountEvent with ProtoEvent and handles its reply in
 * the same callback. The listener and counters are shared fields that a second getAccountsInfo
 * overwrites.
 */
package braderix.im;

import JNI.pack.ProtoEvent;
import JNI.pack.ProtoInterface;

import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import braderix.pack.model.Roster;
import braderix.proto.IAccountEvent;
import braderix.proto.ResCode;
import braderix.utils.AccountUtil;
import braderix.utils.LogUtil;

public class Fetcher implements ProtoEvent.IProxyEvent {
	private final String TAG = "Fetcher";

	private Fetcher() {
	}

	private static Fetcher sInstance = new Fetcher();

	public static Fetcher getInstance() {
		return sInstance;
	}

	public static final String FETCH_METHOD_MULTI = "imhelper.im_getlist";
	public static final String FETCH_METHOD_SINGLE_ACCOUNT = "imhelper.im_getuinfo";

	/**
	 * Used only to compute the expected number of replies; the uid split itself is done by
	 * AccountUtil.formatIdsList.
	 */
	public static final int FETCH_BATCH_COUNT = 50;

	private static int mBatchCount;

	public interface IFetchEvent {
		void onFetchResult(ArrayList<Roster> rosters);

		void onFetchFinished();

	}

	/**
	 * Counts im_getlist replies, failed ones included. Only clearFetchEvent resets it.
	 */
	private int mFetchBackCount;
	private static IFetchEvent mFetchEvent = null;

	public void clearFetchEvent() {
		mFetchEvent = null;
		mBatchCount = 0;
		mFetchBackCount = 0;
	}

	/**
	 * The event is registered under eventId before the call. If getUserInfo returns JSON at once,
	 * the registration is removed and the parsed roster is delivered with status 34. Otherwise it
	 * stays registered in ProtoEvent's map.
	 */
	public void getSingleAccountInfo(int uid, long eventId, IAccountEvent event) {
		ProtoEvent.getInstance().getAccountEvents().put(eventId, event);
		String json;
		if(ProtoInterface.getInstance() != null){
			json = ProtoInterface.getInstance().getUserInfo(uid);
			if(!TextUtils.isEmpty(json)){
				ProtoEvent.getInstance().getAccountEvents().remove(eventId);
				Roster roster = AccountUtil.parseToRoster(json);
				event.onAccountStatus(34, eventId,roster);
			}
		}
	}

	/**
	 * An empty account returns with no callback. The reply comes back through onProxyArrive under
	 * FETCH_METHOD_SINGLE_ACCOUNT.
	 */
	public void getAccountInfoByAccount(String account, long eventId,
			IAccountEvent event) {
		if (TextUtils.isEmpty(account)) {
			return;
		}
		String fAccount = AccountUtil.getLongAccount(account);

		JSONObject json = new JSONObject();
		try {
			json.put("account", fAccount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ProtoEvent.getInstance().setSearchAccountEvent(event);
		ProtoEvent.getInstance().setSearchAccountProxyEvent(this);
		ProtoInterface.getInstance().protoProxy_jni(FETCH_METHOD_SINGLE_ACCOUNT,
				json.toString());

	}

	public void getAccountsInfo(final ArrayList<Integer> uids, IFetchEvent event) {
		mFetchEvent = event;
		if (uids != null) {
			// Example: 120 uids give 120/50+1 = 3, and 49 give 1. A null list leaves the previous
			// count in place.
			mBatchCount = uids.size()
					/ FETCH_BATCH_COUNT
					+ 1;
		}

		ArrayList<String> fidlists = AccountUtil.formatIdsList(uids);
		fetchCircularly(fidlists);

	}

	/**
	 * Drains the passed list, which is empty afterwards. Each id string becomes one request.
	 */
	private void fetchCircularly(ArrayList<String> fidlists) {
		while (fidlists != null && !fidlists.isEmpty()) {
			String uidlist = fidlists.get(0);
			fidlists.remove(0);

			JSONObject json = new JSONObject();
			try {
				json.put("fidlist", uidlist);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ProtoInterface pro = ProtoInterface.getInstance();
			if (pro != null) {
				ProtoEvent.getInstance().addProxyEvent(this);
				pro.protoProxy_jni(FETCH_METHOD_MULTI, json.toString());
			}
		}
	}

	/**
	 * Replies are told apart by method name. im_getlist replies count toward completion even when
	 * retCode is not success.
	 */
	@Override
	public void onProxyArrive(String enumMethod, int retCode, String strParam,int lPram) {
		if (FETCH_METHOD_MULTI.equals(enumMethod)) {
			if (ResCode.RES_SUCCESS == retCode) {
				ArrayList<Roster> rosters = parseToRosters(strParam);
				if (mFetchEvent != null) {
					mFetchEvent.onFetchResult(rosters);
				}
			}

			mFetchBackCount++;
			// The check is equality, so completion fires once, when the count reaches the batch
			// count exactly.
			if (mFetchBackCount == mBatchCount) {
				ProtoEvent.getInstance().removeProxyEvent(this);
				if (mFetchEvent != null) {
					mFetchEvent.onFetchFinished();
				}
			}
		}else if(FETCH_METHOD_SINGLE_ACCOUNT.equals(enumMethod)){
			// The search listener is cleared before parsing, so one reply is handled per search.
			ProtoEvent.getInstance().setSearchAccountProxyEvent(null);
			Roster roster = null;
			if(retCode == ResCode.RES_SUCCESS){
				LogUtil.i(TAG, "\ufffd\ufffd\ufffd\u063b\u0601\ufffd\u0102\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2[\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd]=" + strParam);
				roster = new Roster();
				try {
					JSONObject jsonObj = new JSONObject(strParam);
					int jid = jsonObj.getInt("uid");
					String account = new String(Base64.decode(jsonObj.getString("account"),
							Base64.DEFAULT));
					String nick = new String(Base64.decode(jsonObj.getString("nick"),
							Base64.DEFAULT));
					String sign = new String(Base64.decode(jsonObj.getString("sign"),
							Base64.DEFAULT));

					roster.setUid(jid);
					roster.setAccount(account);
					roster.setNick(nick);
					roster.setSign(sign);
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure, like a non-success code, passes a null roster on to
					// ProtoInterface.
					roster = null;
				}
			}
			ProtoInterface.getInstance().onUserInfoLiteRefresh(roster);
		}		
	}

	/**
	 * Expects a "lists" array whose items each have uid, nick, sign, jifen and account. Unlike the
	 * single-account reply, these strings are not Base64-decoded. Any missing key makes the whole
	 * result null, not partial.
	 */
	private ArrayList<Roster> parseToRosters(String data) {
		ArrayList<Roster> rosters = new ArrayList<Roster>();
		try {
			JSONObject json = new JSONObject(data);
			JSONArray array = (JSONArray) json.get("lists");
			int size = array.length();
			for (int i = 0; i < size; i++) {
				JSONObject objInfo = array.getJSONObject(i);

				int uid = objInfo.getInt("uid");
				Roster roster = new Roster();
				roster.setUid(uid);

				String nick = objInfo.getString("nick");
				roster.setNick(nick);

				String sign = objInfo.getString("sign");
				if (sign != null) {
					// Strips one trailing CRLF only.
					if (sign.endsWith("\r\n")) {
						sign = sign.substring(0, sign.length() - 2);
					}
					roster.setSign(sign);
				}

				int jifen = objInfo.getInt("jifen");
				// Integer division: 150 becomes 2.
				jifen = jifen / 60;
				roster.setJifen(jifen);

				String account = objInfo.getString("account");
				roster.setAccount(account);
				rosters.add(roster);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			rosters = null;
		}
		return rosters;
	}

}
