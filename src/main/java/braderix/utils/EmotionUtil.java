/*
 * Converts chat emoticons between three text forms: a "[smile=/{code}][/smile]" tag, an "<img
 * src='id'/>" tag holding a drawable resource id, and the code text itself. It also sets display
 * scales for emoticon images. The static initializer fills the id-to-code table for the current
 * set, then derives the display list and the img-tag regex from it, and then fills a second table
 * for older ids. convertRcFormat2AndroidFormat reads the current table to turn smile tags into img
 * tags. checkText reads the older table to turn old img tags back into smile tags for messages
 * whose id is at or below a stored maximum.
 */
package braderix.utils;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import braderix.pack.R;
import braderix.pack.ui.RcApplication;

public class EmotionUtil {

	private static final String TAG = "EmotionUtil";

	public static final char LEFT_EMOTION_BRACKET = 17;
	public static final char RIGHT_EMOTION_BRACKET = 18;

	/**
	 * checkText puts these control characters (codes 9 and 16) in place of '[' and ']' in old
	 * messages.
	 */
	public static final char LEFT_INPUT_BRACKET = 9;
	public static final char RIGHT_INPUT_BRACKET = 16;

	/**
	 * The static initializer builds this as an alternation of every key in sRes2StringEmotions; it
	 * is null until then.
	 */
	public static String REGEX_ANDROID_FORMAT_EMOTION = null;
	/**
	 * Matches an img tag whose src is one of a fixed list of numbers; group 2 holds the number,
	 * which checkText looks up in sRes2StringOldEmotions.
	 */
	public static String REGEX_ANDROID_FORMAT_OLD_EMOTION = "(<img src=')(2130837560|2130837561|2130837562|2130837563|2130837564|2130837565|2130837566|2130837567|2130837568|2130837569|2130837570|2130837571|2130837572|2130837573|2130837574|2130837575|2130837576|2130837577|2130837578|2130837579|2130837580|2130837581|2130837582|2130837583|2130837584|2130837585|2130837586|2130837587|2130837588|2130837589|2130837590|2130837591|2130837592|2130837593|2130837594|2130837595|2130837596|2130837597|2130837598|2130837599|2130837600|2130837601|2130837602|2130837603|2130837604|2130837605|2130837606|2130837607|2130837608|2130837609|2130837610|2130837611|2130837612|2130837613|2130837614|2130837615|2130837616|2130837617|2130837618|2130837619)('/>)";
	/**
	 * Group 2 is the shortest text between "[smile=/{" and the next "][/smile]", so
	 * "[smile=/{:D][/smile]" yields ":D".
	 */
	public static String REGEX_RC_FORMAT_EMOTION = "(\\[smile=/\\{)(.+?)(]\\[/smile])";
	public static String RC_FORMAT_EMOTION_PREFIX = "[smile=/{";
	public static String RC_FORMAT_EMOTION_SUFFIX = "][/smile]";

	public static final String RESNAME_PREFIX = "emotion_";

	/**
	 * Holds one single-entry map per current emoticon, mapping key "emo" to its drawable id, in
	 * the key order of sRes2StringEmotions.
	 */
	public static ArrayList<Map<String, Integer>> sEmotions4Display = new ArrayList<Map<String, Integer>>();

	/**
	 * Maps drawable id to emoticon code for the current set; SparseArray keeps keys sorted, so
	 * index-based loops run in ascending id order rather than insertion order, and a repeated id
	 * would overwrite the earlier code.
	 */
	public static SparseArray<String> sRes2StringEmotions = new SparseArray<String>();
	/**
	 * Maps the ids that may appear in old img tags to their emoticon codes; read by checkText.
	 */
	public static SparseArray<String> sRes2StringOldEmotions = new SparseArray<String>();

	/**
	 * Wraps a code in the smile tag, for example ":D" becomes "[smile=/{:D][/smile]".
	 */
	public static String packageRcFormatEmotion(String emotion) {
		return RC_FORMAT_EMOTION_PREFIX + emotion + RC_FORMAT_EMOTION_SUFFIX;
	}

	/**
	 * Builds the img form that REGEX_ANDROID_FORMAT_EMOTION matches, for example id 5 gives "<img
	 * src='5'/>".
	 */
	public static String packageAndroidFormatEmotion(int id) {
		return "<img src='" + id + "'" + "/>";
	}

	static {
		// 新版表情放在最前
		sRes2StringEmotions.put(R.drawable.emotion_01, ":)");
		sRes2StringEmotions.put(R.drawable.emotion_02, ":D");
		sRes2StringEmotions.put(R.drawable.emotion_03, ";)");
		sRes2StringEmotions.put(R.drawable.emotion_04, ":O");
		sRes2StringEmotions.put(R.drawable.emotion_05, ":P");
		sRes2StringEmotions.put(R.drawable.emotion_06, ":@");
		sRes2StringEmotions.put(R.drawable.emotion_07, ":s");
		sRes2StringEmotions.put(R.drawable.emotion_08, ":$");
		sRes2StringEmotions.put(R.drawable.emotion_09, ":(");
		sRes2StringEmotions.put(R.drawable.emotion_10, ";(");
		sRes2StringEmotions.put(R.drawable.emotion_11, ":|");
		sRes2StringEmotions.put(R.drawable.emotion_12, "|-)");
		sRes2StringEmotions.put(R.drawable.emotion_13, "rofl");
		sRes2StringEmotions.put(R.drawable.emotion_14, ":*");

		sRes2StringEmotions.put(R.drawable.emotion_15, "inlove");
		sRes2StringEmotions.put(R.drawable.emotion_16, "sweat");
		sRes2StringEmotions.put(R.drawable.emotion_17, "drooling");
		sRes2StringEmotions.put(R.drawable.emotion_18, "puke");
		sRes2StringEmotions.put(R.drawable.emotion_19, "?");
		sRes2StringEmotions.put(R.drawable.emotion_20, ":-#");
		sRes2StringEmotions.put(R.drawable.emotion_21, ":x");
		sRes2StringEmotions.put(R.drawable.emotion_22, ":!");
		sRes2StringEmotions.put(R.drawable.emotion_23, ">:)");
		sRes2StringEmotions.put(R.drawable.emotion_24, "o.o");
		sRes2StringEmotions.put(R.drawable.emotion_25, ":><:");
		sRes2StringEmotions.put(R.drawable.emotion_26, "O.o");
		sRes2StringEmotions.put(R.drawable.emotion_27, "^.^");
		sRes2StringEmotions.put(R.drawable.emotion_28, "@.@");
		sRes2StringEmotions.put(R.drawable.emotion_29, "nose");
		sRes2StringEmotions.put(R.drawable.emotion_30, ">D");

		sRes2StringEmotions.put(R.drawable.emotion_31, "clap");
		sRes2StringEmotions.put(R.drawable.emotion_32, "blush");
		sRes2StringEmotions.put(R.drawable.emotion_33, ">.<");
		sRes2StringEmotions.put(R.drawable.emotion_34, "kiss");
		sRes2StringEmotions.put(R.drawable.emotion_35, ";_;");
		sRes2StringEmotions.put(R.drawable.emotion_36, "giggle");
		sRes2StringEmotions.put(R.drawable.emotion_37, "rose");
		sRes2StringEmotions.put(R.drawable.emotion_38, "-.-\"");
		sRes2StringEmotions.put(R.drawable.emotion_39, "wave");
		sRes2StringEmotions.put(R.drawable.emotion_40, "eh");
		sRes2StringEmotions.put(R.drawable.emotion_41, "dance");
		sRes2StringEmotions.put(R.drawable.emotion_42, "joy");
		sRes2StringEmotions.put(R.drawable.emotion_43, "D<");
		sRes2StringEmotions.put(R.drawable.emotion_44, "cool");

		sRes2StringEmotions.put(R.drawable.emotion_45, "sympathy");
		sRes2StringEmotions.put(R.drawable.emotion_46, "<3");
		sRes2StringEmotions.put(R.drawable.emotion_47, "thumbsdown");
		sRes2StringEmotions.put(R.drawable.emotion_48, "thumbsup");
		sRes2StringEmotions.put(R.drawable.emotion_49, "shake");
		sRes2StringEmotions.put(R.drawable.emotion_50, "shit");
		sRes2StringEmotions.put(R.drawable.emotion_51, "heading");
		sRes2StringEmotions.put(R.drawable.emotion_52, "type");
		sRes2StringEmotions.put(R.drawable.emotion_53, "scriptures");
		sRes2StringEmotions.put(R.drawable.emotion_54, "flowers");
		sRes2StringEmotions.put(R.drawable.emotion_55, "beverage");
		sRes2StringEmotions.put(R.drawable.emotion_56, "watermelon");
		sRes2StringEmotions.put(R.drawable.emotion_57, "gift");
		sRes2StringEmotions.put(R.drawable.emotion_58, "music");
		sRes2StringEmotions.put(R.drawable.emotion_59, "clock");
		sRes2StringEmotions.put(R.drawable.emotion_60, "knif");

		// Collects "id|" for each key, so with ids a and b the builder holds "(<img src=')(a|b|"
		// before the tail is fixed.
		final StringBuilder sb = new StringBuilder(700);
		sb.append("(<img src=')(");
		int size = sRes2StringEmotions.size();
		// The same loop fills the display list, so its order matches the regex alternation.
		for (int i = 0; i < size; i++) {
			int key = sRes2StringEmotions.keyAt(i);
			sb.append(key).append("|");
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			map.put("emo", key);
			sEmotions4Display.add(map);
		}

		// Drops the trailing '|' and closes the groups, giving "(<img src=')(a|b)('/>)", where
		// group 2 captures the id.
		if (sb != null && sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
			sb.append(")('/>)");
			REGEX_ANDROID_FORMAT_EMOTION = sb.toString();
			sb.setLength(0);
		}

		// The old table is filled after the regex is built, so its ids enter neither
		// REGEX_ANDROID_FORMAT_EMOTION nor the display list.
		sRes2StringOldEmotions.put(R.drawable.bg_search, ":)");
		sRes2StringOldEmotions.put(R.drawable.bg_search_bar, ":D");
		sRes2StringOldEmotions.put(R.drawable.bg_search_bar_xml, ";)");
		sRes2StringOldEmotions.put(R.drawable.bg_search_box, ":O");
		sRes2StringOldEmotions.put(R.drawable.bg_settings_item_default, ":P");
		sRes2StringOldEmotions.put(R.drawable.bg_settings_item_focused, ":@");
		sRes2StringOldEmotions
				.put(R.drawable.bg_settings_item_selector, ":s");
		sRes2StringOldEmotions.put(R.drawable.bg_tips2, ":$");
		sRes2StringOldEmotions.put(R.drawable.bg_title_transparent, ":(");
		sRes2StringOldEmotions.put(R.drawable.bg_unreadcount, ";(");
		sRes2StringOldEmotions.put(R.drawable.bg_vg_input, ":|");
		sRes2StringOldEmotions
				.put(R.drawable.bg_vg_list_child_item_selector, "|-)");
		sRes2StringOldEmotions
				.put(R.drawable.bg_vg_msg_receive_default, "rofl");
		sRes2StringOldEmotions.put(R.drawable.bg_vg_msg_receive_focused, ":*");
		sRes2StringOldEmotions.put(R.drawable.bg_vg_msg_receive_selector,
				"inlove");
		sRes2StringOldEmotions.put(R.drawable.bg_vg_tag_xml, "sweat");
		sRes2StringOldEmotions.put(R.drawable.cd, "drooling");
		sRes2StringOldEmotions.put(R.drawable.emotion_01, "puke");
		sRes2StringOldEmotions.put(R.drawable.emotion_02, "?");
		sRes2StringOldEmotions.put(R.drawable.emotion_03, ":-#");
		sRes2StringOldEmotions.put(R.drawable.emotion_04, ":x");
		sRes2StringOldEmotions.put(R.drawable.emotion_05, ":!");
		sRes2StringOldEmotions.put(R.drawable.emotion_06, ">:)");
		sRes2StringOldEmotions.put(R.drawable.emotion_07, "o.o");
		sRes2StringOldEmotions.put(R.drawable.emotion_08, ":><:");
		sRes2StringOldEmotions.put(R.drawable.emotion_09, "O.o");
		sRes2StringOldEmotions.put(R.drawable.emotion_10, "^.^");
		sRes2StringOldEmotions.put(R.drawable.emotion_11, "@.@");
		sRes2StringOldEmotions.put(R.drawable.emotion_12, "nose");
		sRes2StringOldEmotions.put(R.drawable.emotion_13, ">D");
		sRes2StringOldEmotions.put(R.drawable.emotion_14, "clap");
		sRes2StringOldEmotions.put(R.drawable.emotion_15, "blush");
		sRes2StringOldEmotions.put(R.drawable.emotion_16, ">.<");
		sRes2StringOldEmotions.put(R.drawable.emotion_17, "kiss");
		sRes2StringOldEmotions.put(R.drawable.emotion_18, ";_;");
		sRes2StringOldEmotions.put(R.drawable.emotion_19, "giggle");
		sRes2StringOldEmotions.put(R.drawable.emotion_20, "rose");
		sRes2StringOldEmotions.put(R.drawable.emotion_21, "-.-\"");
		sRes2StringOldEmotions.put(R.drawable.emotion_22, "wave");
		sRes2StringOldEmotions.put(R.drawable.emotion_23, "eh");
		sRes2StringOldEmotions.put(R.drawable.emotion_24, "dance");
		sRes2StringOldEmotions.put(R.drawable.emotion_25, "joy");
		sRes2StringOldEmotions.put(R.drawable.emotion_26, "D<");
		sRes2StringOldEmotions.put(R.drawable.emotion_27, "cool");
		sRes2StringOldEmotions.put(R.drawable.emotion_28, "sympathy");
		sRes2StringOldEmotions.put(R.drawable.emotion_29, "<3");
		sRes2StringOldEmotions.put(R.drawable.emotion_30, "thumbsdown");
		sRes2StringOldEmotions.put(R.drawable.emotion_31, "thumbsup");
		sRes2StringOldEmotions.put(R.drawable.emotion_32, "shake");
		sRes2StringOldEmotions.put(R.drawable.emotion_33, "shit");
		sRes2StringOldEmotions.put(R.drawable.emotion_34, "heading");
		sRes2StringOldEmotions.put(R.drawable.emotion_35, "type");
		sRes2StringOldEmotions.put(R.drawable.emotion_36, "scriptures");
		sRes2StringOldEmotions.put(R.drawable.emotion_37, "flowers");
		sRes2StringOldEmotions.put(R.drawable.emotion_38, "beverage");
		sRes2StringOldEmotions.put(R.drawable.emotion_39, "watermelon");
		sRes2StringOldEmotions.put(R.drawable.emotion_40, "gift");
		sRes2StringOldEmotions.put(R.drawable.emotion_41, "music");
		sRes2StringOldEmotions.put(R.drawable.emotion_42, "clock");
		sRes2StringOldEmotions.put(R.drawable.emotion_43, "knif");


	}
	/**
	 * 将非Android自己的表情格式转换为android表情
	 * 
	 * @param text
	 * @return
	 */
	public static String convertRcFormat2AndroidFormat(String text) {
		// The pattern is compiled on every call; CASE_INSENSITIVE affects only the fixed tag text,
		// because the captured code is compared with equals below.
		Pattern pattern = Pattern.compile(REGEX_RC_FORMAT_EMOTION,
				Pattern.CASE_INSENSITIVE);
		// text must not be null; the matcher walks the original string while text is rebuilt, so
		// each tag is still found after earlier replacements.
		Matcher ma = pattern.matcher(text);
		int size = sRes2StringEmotions.size();

		while (ma.find()) {
			String gr = ma.group();
			String g = ma.group(2);
			// A linear search over the values: the first id in ascending order whose code equals
			// the captured text wins, and replace swaps every occurrence of the whole tag at once.
			// An unknown code leaves the tag unchanged.
			for (int i = 0; i < size; i++) {
				String value = sRes2StringEmotions.valueAt(i);
				if (value != null && value.equals(g)) {
					int id = sRes2StringEmotions.keyAt(i);
					// An id of 0 is skipped and the search continues with later entries.
					if (id != 0) {
						text = text.replace(gr, packageAndroidFormatEmotion(id));
						break;
					}
				}
			}
		}
		return text;
	}

	/**
	 * 设置比例
	 */
	public static void setScale() {
		// Chooses scales from the total pixel count w*h; for example 480x800 gives 384000, which
		// passes the first bound but is within the second (409920), so the scale is 0.75 and the
		// small scale is 0.6.
		int w = RcApplication.getContext().getScreenWidth();
		int h = RcApplication.getContext().getScreenHeight();
		int pxs = w * h;
		float scale;
		float smallScale;
		// The bounds are tested in ascending order; the small scale is 0.8 of the main one except
		// above the last bound, where both are 1.0.
		if (pxs <= 1920 * 80) {
			scale = 0.45f;
			smallScale = scale * 0.8f;
		} else if (pxs <= 854 * 480) {
			scale = 0.75f;
			smallScale = scale * 0.8f;
		} else if (pxs <= 1600 * 640) {
			scale = 0.85f;
			smallScale = scale * 0.8f;
		} else {
			scale = 1.0f;
			smallScale =scale;
		}

		// The results are stored on the application context rather than returned.
		RcApplication.getContext().setEmotionScale(scale);
		RcApplication.getContext().setSmallEmotionScale(smallScale);
	}
	
	/**
	 * 检查历史聊天消息中的表情，如果id小于等于50以前，旧版表情需要转换
	 * 
	 * @param srcText
	 * @return
	 */
	public static String checkText(int _id,String srcText) {
		// Null or empty text is returned as given.
		if (TextUtils.isEmpty(srcText))
			return srcText;
		// An id of -2 skips conversion entirely.
		if (_id == -2) {
			return srcText;
		}
		// A stored maximum of -1 turns conversion off; otherwise only messages with _id at or
		// below it are converted.
		int maxOldId = RcApplication.getContext().getBefore50MaxId();
		if (maxOldId != -1 && _id <= maxOldId) {
			// Brackets already in the text become control characters before any smile tags are
			// inserted, so afterwards the only literal '[' and ']' are those added by
			// packageRcFormatEmotion.
			srcText = srcText.replace('[',
					EmotionUtil.LEFT_INPUT_BRACKET);
			srcText = srcText.replace(']',
					EmotionUtil.RIGHT_INPUT_BRACKET);
			Pattern p = Pattern.compile(
					EmotionUtil.REGEX_ANDROID_FORMAT_OLD_EMOTION,
					Pattern.CASE_INSENSITIVE);
			Matcher ma = p.matcher(srcText);
			String id, emotion;
			while (ma.find()) {
				id = ma.group(2);
				// The regex already limits group 2 to listed numbers; this check keeps anything
				// else away from parseInt.
				if (!TextUtils.isDigitsOnly(id)) {
					continue;
				}
				// An id absent from the old table gives null, and the tag stays in place.
				emotion = EmotionUtil.sRes2StringOldEmotions
						.get(Integer.parseInt(id));
				if (!TextUtils.isEmpty(emotion)) {
					// Replaces every copy of the matched tag, so an old tag whose id maps to ":D"
					// becomes "[smile=/{:D][/smile]".
					srcText = srcText.replace(ma.group(),
							EmotionUtil.packageRcFormatEmotion(emotion));
				}
			}
		}
		return srcText;
	}
	
}
