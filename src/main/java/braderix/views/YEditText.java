package braderix.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import braderix.pack.ui.RcApplication;
import braderix.utils.EmotionUtil;
import braderix.utils.ImageUtil;

public class YEditText extends EditText {
	private Pattern mUrlPattern;
	private Pattern mUrlExcludeDigitsPattern;
	/**
	 * Reused by analyseUrls: cleared and refilled on each call, so a list returned earlier changes
	 * when it is called again.
	 */
	private ArrayList<String> mUrls;
	private Pattern mAndroidFormatEmotionPattern;
	private Pattern mRcFormatEmotionPattern;
	private boolean mTextWatcherAdded=false;
	
	private final String REGEX_URL = "[(http://)|(https://)]*(((([a-zA-Z0-9_])+[.]){1,}([a-zA-Z0-9]+)(((\\/[\\~]*|\\[\\~]*)([a-zA-Z0-9_])+)|[.]([a-zA-Z0-9_])+)*(((([?]([a-zA-Z0-9_])+){1}[=]*))*(([a-zA-Z0-9_])+){1}([\\&]*([a-zA-Z0-9_])*[\\=]*([a-zA-Z0-9_])*[\\%]*([a-zA-Z0-9_])*)*)*))|(www){1}([[a-zA-Z0-9_]\\.\\-/:]+)([a-zA-Z0-9]+)";
	/**
	 * Rejects candidates made only of digits and dots apart from one leading and one trailing
	 * character; e.g. "3.14" matches and is dropped, while "a.com" fails because its middle ".co"
	 * holds letters.
	 */
	private final String REGEX_URL_EXCLUDE_DIGITS = "^(.|[0-9])([0-9.]+)(.|[0-9])$";
	
	public YEditText(Context context) {
		super(context);
		inConstructMethod();
	}
	
	public YEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		inConstructMethod();
	}
	
	public YEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inConstructMethod();
	}
	
	private void addTextWatcher(){
		mTextWatcherAdded=true;
		
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	/**
	 * Lazily compiled and case-insensitive; every URL match goes through this getter, so an
	 * override changes link detection in analyseUrls, containsLink and setLink at once.
	 */
	protected Pattern getUrlPattern() { //可以被子类重写
		if (mUrlPattern == null) {
			mUrlPattern = Pattern.compile(REGEX_URL, Pattern.CASE_INSENSITIVE);
		}
		return mUrlPattern;
	}
	
	protected Pattern getUrlExcludeDigitsPattern() { //可以被子类重写
		if (mUrlExcludeDigitsPattern == null) {
			mUrlExcludeDigitsPattern = Pattern.compile(REGEX_URL_EXCLUDE_DIGITS, Pattern.CASE_INSENSITIVE);
		}
		return mUrlExcludeDigitsPattern;
	}
	
	/**
	 * Called by all three constructors; it compiles the four patterns eagerly, so the getters'
	 * lazy branches only act if a field is still null, and it registers the text watcher at most
	 * once per instance.
	 */
	private void inConstructMethod() {
		if(!mTextWatcherAdded){
			addTextWatcher();
		}
		
		if (mUrlPattern == null) {
			mUrlPattern = Pattern.compile(REGEX_URL, Pattern.CASE_INSENSITIVE);
		}
		
		if (mUrlExcludeDigitsPattern == null) {
			mUrlExcludeDigitsPattern = Pattern.compile(REGEX_URL_EXCLUDE_DIGITS, Pattern.CASE_INSENSITIVE);
		}
		
		if (mAndroidFormatEmotionPattern == null) {
			mAndroidFormatEmotionPattern = Pattern.compile(EmotionUtil.REGEX_ANDROID_FORMAT_EMOTION, Pattern.CASE_INSENSITIVE);
		}
		
		if (mRcFormatEmotionPattern == null) {
			mRcFormatEmotionPattern = Pattern.compile(EmotionUtil.REGEX_RC_FORMAT_EMOTION, Pattern.CASE_INSENSITIVE);
		}
	}
	
	protected Pattern getAndroidFormatEmotionPattern() { //可以被子类重写
		if (mAndroidFormatEmotionPattern == null) {
			mAndroidFormatEmotionPattern = Pattern.compile(EmotionUtil.REGEX_ANDROID_FORMAT_EMOTION, Pattern.CASE_INSENSITIVE);
		}
		return mAndroidFormatEmotionPattern;
	}
	
	protected Pattern getRcFormatEmotionPattern() { //可以被子类重写
		if (mRcFormatEmotionPattern == null) {
			mRcFormatEmotionPattern = Pattern.compile(EmotionUtil.REGEX_RC_FORMAT_EMOTION, Pattern.CASE_INSENSITIVE);
		}
		return mRcFormatEmotionPattern;
	}
	
	/**
	 * Scans the current text with the URL pattern and keeps each match that contains a dot and is
	 * not number-like by the exclude pattern; empty text gives an empty list.
	 */
	public ArrayList<String> analyseUrls() {
		if (mUrls == null) {
			mUrls = new ArrayList<String>();
		} else {
			mUrls.clear();
		}
		
		CharSequence text = getText();
		if (!TextUtils.isEmpty(text)) {
			Matcher ma = getUrlPattern().matcher(text);
			while (ma.find()) {
				String href = ma.group();
				Matcher ma2 = getUrlExcludeDigitsPattern().matcher(href);
				if (!ma2.find() && href.contains(".")) {
					mUrls.add(href);
				}
			}
		}
		
		return mUrls;
	}
	
	/**
	 * True as soon as the first rc-format marker is found; empty text returns false without
	 * matching.
	 */
	public boolean containsRcFormatEmotion() {
		CharSequence text = getText();
		if (!TextUtils.isEmpty(text)) {
			Matcher ma = getRcFormatEmotionPattern().matcher(text);
			if (ma.find()) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean containsAndroidFormatEmotion() {
		CharSequence text = getText();
		if (!TextUtils.isEmpty(text)) {
			Matcher ma = getAndroidFormatEmotionPattern().matcher(text);
			if (ma.find()) {
				return true;
			}
		}
		return false;
	}
	
	private void setEmotion(boolean flag, float emotionScale) {
		CharSequence text = getText();
		if (!TextUtils.isEmpty(text)) {
			if (flag) {
				//1 含有rc或android形式表情时，统一转换成android形式，再替换成图片
				//2 不含表情时，只把\t和\u0010还原为[]
				String androidFormatText = "";
				boolean hasEmotion = false;
				if (containsRcFormatEmotion()) {
					hasEmotion = true;
					androidFormatText = EmotionUtil.convertRcFormat2AndroidFormat(text.toString());
					androidFormatText = convertCharacters(androidFormatText);
				} else if (containsAndroidFormatEmotion()) {
					hasEmotion = true;
					androidFormatText = text.toString();
					androidFormatText = convertCharacters(androidFormatText);
				} else {
					setText(convertCharacters(getText().toString()));
				}
				
				if (hasEmotion) {
					SpannableStringBuilder sb = new SpannableStringBuilder(androidFormatText);
					Matcher ma = getAndroidFormatEmotionPattern().matcher(androidFormatText);
					while (ma.find()) {
						String id = ma.group(2); // 表情id
						// Only numeric ids are turned into images; other matches stay as plain
						// text in the builder.
						if (!TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id)) {
							Bitmap bmp = ImageUtil.readBitmap(Integer.parseInt(id));
							Matrix matrix = new Matrix();
							// A scale of 0 means unset and falls back to 0.85; e.g. a 40x40 bitmap
							// becomes 34x34 after createBitmap with this matrix.
							if (emotionScale==0f) {
								emotionScale = 0.85f;
							}
							matrix.postScale(emotionScale, emotionScale);
							Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
							ImageSpan imageSpan = new ImageSpan(getContext(), resizeBmp, ImageSpan.ALIGN_BOTTOM);
							// EXCLUSIVE_EXCLUSIVE keeps the image from spreading onto text typed
							// right before or after the marker.
							sb.setSpan(imageSpan, ma.start(), ma.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
					setText(sb);
				} else {
					setText(convertCharacters(getText().toString()));
				}
			} else {
				setText(convertCharacters(getText().toString()));
			}
		}
	}
	
	/**
	 * Applies the same acceptance rule as analyseUrls, but stops at the first accepted match.
	 */
	public boolean containsLink() {
		CharSequence text = getText();
		if (!TextUtils.isEmpty(text)) {
			Matcher ma = getUrlPattern().matcher(text);
			while (ma.find()) {
				String href = ma.group();
				if (!TextUtils.isEmpty(href)) {
					Matcher ma2 = getUrlExcludeDigitsPattern().matcher(href);
					if (!ma2.find() && href.contains(".")) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private void setLink(boolean flag) {
		CharSequence text = getText();
		if (!TextUtils.isEmpty(text)) {
			// Built from the current text, so spans already present, such as emotion images, carry
			// over; setText runs even when no link is marked.
			SpannableStringBuilder sb = new SpannableStringBuilder(text);
			if (flag && containsLink()) {
				Matcher ma = getUrlPattern().matcher(text);
				while (ma.find()) {
					String href = ma.group();
					Matcher ma2 = getUrlExcludeDigitsPattern().matcher(href);
					if (!ma2.find() && href.contains(".")) {
						URLSpan urlSpan = new YURLSpan(href);
						sb.setSpan(urlSpan, ma.start(), ma.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				// LinkMovementMethod routes taps to the spans' onClick; without it the links would
				// only be coloured.
				setMovementMethod(LinkMovementMethod.getInstance());
			}
			
			setText(sb);
		}
	}
	
	private String convertCharacters(String text) { //libs2s60与Android之间对于编码中[]符号进行的处理
		return text.replace('\t', '[').replace('\u0010', ']');
	}
	
	/**
	 * Order matters: setEmotion replaces the text with image spans first, then setLink copies that
	 * spanned text and adds link spans on top.
	 */
	public void setRichText(float emotionScale, boolean markLink) {
		setEmotion(true, emotionScale);
		setLink(markLink);
	}
	
	/**
	 * Same as the other overload, with the scale taken from the application's getEmotionScale.
	 */
	public void setRichText(boolean markLink) {
		setEmotion(true, RcApplication.getContext().getEmotionScale());
		setLink(markLink);
	}
	
	public String getSendingText() {
		// 1、[]转\t\u0010
		// 2、处理安卓格式表情

		String text = getText().toString().replace('[', '\t').replace(']', '\u0010');

		// 2、处理表情
		Matcher ma = getAndroidFormatEmotionPattern().matcher(text);
		// The matcher stays bound to the string it was created on, so reassigning text below does
		// not disturb iteration; String.replace swaps every copy of the matched marker at once.
		while (ma.find()) {
			String id = ma.group(2);
			// Group 2 is parsed as an int, so a non-numeric id throws NumberFormatException; ids
			// with no mapped emotion are left unchanged.
			String emotion = EmotionUtil.sRes2StringEmotions.get(Integer.parseInt(id), null);
			if (!TextUtils.isEmpty(emotion)) {
				String rcFormatEmotion = EmotionUtil.packageRcFormatEmotion(emotion);
				String gr = ma.group();
				text = text.replace(gr, rcFormatEmotion);
			}
		}

		return text;
	}
	
	/**
	 * Counts bytes, not characters: each emotion match is removed and counted, the rest is
	 * measured in GBK, and every emotion adds 8; e.g. "ab中" plus one marker gives 1+1+2+8 = 12.
	 */
	@Override
	public int length() {
		String origi = getText().toString();
		Matcher ma = getAndroidFormatEmotionPattern().matcher(origi);
		int emotionCount = 0;
		while (ma.find()) {
			emotionCount++;
			String gr = ma.group();
			// Removing every copy at once still counts correctly, because the matcher walks the
			// original string and finds each occurrence once.
			origi = origi.replace(gr, "");
		}
		
		try {
			int oLength = origi.toString().getBytes("GBK").length; //统一用GBK编码
			return oLength + (emotionCount * 8); // 每个表情按8个字节计算
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only when GBK is unsupported; callers get -1 in that case.
		return -1;
	}
	
	/**
	 * Link span used by setLink: drawn blue without underline, and opens its URL in a viewing
	 * activity on tap.
	 */
	protected static class YURLSpan extends URLSpan {
		public YURLSpan(String url) {
			super(url);
		}
		
		@Override
		public void updateDrawState(TextPaint ds) {
			// Called first so that the colour and underline set below override the defaults
			// applied by URLSpan.
			super.updateDrawState(ds);
			ds.setUnderlineText(false); // 不显示下划线
			ds.setColor(Color.BLUE);
		}
		
		@Override
		public String getURL() {
			String url = super.getURL();
			if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}
			return url;
		}
		
		@Override
		public void onClick(View widget) {
			Uri uri = Uri.parse(getURL());
			Context context = widget.getContext();
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// FLAG_ACTIVITY_NO_USER_ACTION keeps the activity being left from receiving its
			// onUserLeaveHint callback.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			context.startActivity(intent);
		}
	}
}
