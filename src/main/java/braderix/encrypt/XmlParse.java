package braderix.encrypt;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import braderix.im.JSubscribe;
import braderix.im.JSubscribeDetail;
import braderix.im.MessageSubject;
import braderix.im.MessageSubjectInviteinfo;
import braderix.utils.LogUtil;

/**
 * Reads back the XML that braderix.im.IMUtility writes. Every element without child elements
 * counts as one field named after the element, with its text as value (an empty element gives
 * ""); attributes and the enclosing result/item elements are ignored. Text fields that
 * IMUtility Base64-encodes are decoded here with the default charset, except in getXmlJson,
 * which gives the raw texts.
 */
public class XmlParse {

	private static final String TAG = "XmlParse";

	/**
	 * The fields as a flat JSONObject of strings, for example {"sid":"12","servername":"..."} for
	 * a presence status, or {"retcode":"200","data":"0"} for
	 * "&lt;result&gt;&lt;retcode&gt;200&lt;/retcode&gt;&lt;data&gt;0&lt;/data&gt;&lt;/result&gt;".
	 * Null when the text is empty, no XML or has no field.
	 */
	public static JSONObject getXmlJson(String xml) {
		Map<String, String> fields = parseFields(xml);
		if (fields == null) {
			return null;
		}
		JSONObject obj = new JSONObject();
		try {
			for (Map.Entry<String, String> e : fields.entrySet()) {
				obj.put(e.getKey(), e.getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return obj;
	}

	/**
	 * Always a detail carrying the subscription's own fields. The message fields are filled from
	 * its message (IMUtility.fillSubscribeXml); the accounts are taken as they are, so an empty
	 * accountto gives "". When the message can't be read they stay null.
	 */
	public static JSubscribeDetail parserJSubscribe(JSubscribe subscribe) {
		JSubscribeDetail detail = new JSubscribeDetail();
		detail.setType(subscribe.getType());
		detail.setFrom(subscribe.getFrom());
		detail.setTo(subscribe.getTo());
		detail.setMessage(subscribe.getMessage());
		detail.setNick(subscribe.getNick());
		detail.setGroup(subscribe.getGroup());

		Map<String, String> fields = parseFields(subscribe.getMessage());
		if (fields != null) {
			detail.setMessageNickFrom(decode(fields.get("nick")));
			detail.setMessageExtra(decode(fields.get("extra")));
			detail.setMessageType(parseInt(fields.get("type")));
			detail.setMessageAccountFrom(fields.get("account"));
			detail.setMessageNickTo(decode(fields.get("nickto")));
			detail.setMessageAccountTo(fields.get("accountto"));
		}
		return detail;
	}

	/**
	 * The &lt;id&gt; of a message or reply subject; 0 when there is none.
	 */
	public static int parserMessageSentId(String subject) {
		Map<String, String> fields = parseFields(subject);
		if (fields == null) {
			return 0;
		}
		return parseInt(fields.get("id"));
	}

	/**
	 * Null when the subject is empty or no XML. A missing type reads as 0 (normal chat).
	 */
	public static MessageSubject parserMessageSubject(String subject) {
		Map<String, String> fields = parseFields(subject);
		if (fields == null) {
			return null;
		}
		MessageSubject ms = new MessageSubject();
		ms.setNick(decode(fields.get("nick")));
		ms.setType(parseInt(fields.get("type")));
		ms.setInviteinfo(decode(fields.get("inviteinfo")));
		return ms;
	}

	/**
	 * Reads MessageSubject.getInviteinfo(). Null when it is empty (a message that is no
	 * invitation) or no XML.
	 */
	public static MessageSubjectInviteinfo parserMessageSubjectInviteinfo(String inviteinfo) {
		Map<String, String> fields = parseFields(inviteinfo);
		if (fields == null) {
			return null;
		}
		MessageSubjectInviteinfo info = new MessageSubjectInviteinfo();
		info.setSid(parseInt(fields.get("sid")));
		info.setServerName(decode(fields.get("servername")));
		info.setExtra(decode(fields.get("extra")));
		return info;
	}

	/**
	 * Element name to text for every element without child elements; null for empty text, text
	 * that is no XML, or XML without such an element.
	 */
	private static Map<String, String> parseFields(String xml) {
		if (TextUtils.isEmpty(xml)) {
			return null;
		}
		HashMap<String, String> fields = new HashMap<String, String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			StringBuilder text = new StringBuilder();
			boolean leaf = false;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					text.setLength(0);
					leaf = true;
					break;
				case XmlPullParser.TEXT:
					text.append(parser.getText());
					break;
				case XmlPullParser.END_TAG:
					if (leaf) {
						fields.put(parser.getName(), text.toString());
					}
					leaf = false;
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			LogUtil.w(TAG, "not readable: " + xml);
			return null;
		}
		return fields.isEmpty() ? null : fields;
	}

	/**
	 * Base64 text to a string; null stays null.
	 */
	private static String decode(String base64) {
		if (base64 == null) {
			return null;
		}
		return new String(Base64.decode(base64, Base64.DEFAULT));
	}

	private static int parseInt(String s) {
		if (TextUtils.isEmpty(s)) {
			return 0;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
