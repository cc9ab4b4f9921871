/*
 * Static helpers that format epoch milliseconds with fixed patterns, repair out-of-range year,
 * month and day values, parse "y-M-d" strings and compact UTC timestamps, and map a month and day
 * to a star-sign string resource. The date-string parsers all go through getYMDArray or the same
 * three "reasonable" checks, and those checks rely on getDaysCount for month lengths. Any field
 * that fails a check falls back to its part of 1900-1-1.
 */
package braderix.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import braderix.pack.R;

public class DateUtil {
	private static final String TAG = "DateUtil";

	/**
	 * Every shared formatter uses Locale.CHINA and the device's default time zone, so the same
	 * millis render differently on devices in different zones.
	 */
	private static SimpleDateFormat sChatDateFormat= new SimpleDateFormat("HH:mm", Locale.CHINA);
	private static SimpleDateFormat sStandardDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	private static SimpleDateFormat sYMDDateFormat =  new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	private static SimpleDateFormat sHMSDateFormat =  new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
	private static SimpleDateFormat sLogFileNameDateFormat =  new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss", Locale.CHINA);
	private static SimpleDateFormat sNotificationDateFormat =  new SimpleDateFormat("MM/dd/yy HH:mm", Locale.CHINA);
	private static SimpleDateFormat sHMSSSSDateFormat =  new SimpleDateFormat("HH:mm:ss:SSS", Locale.CHINA);
	private static SimpleDateFormat sLongestDateFormat =  new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS", Locale.CHINA);
	private static SimpleDateFormat sSaveFileDateFormat =  new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
	
	public static String getChatDateString(long time) {
		return sChatDateFormat.format(new Date(time));
	}
	
	public static String getYMDStandardDateString(long time) {
		return sYMDDateFormat.format(new Date(time));
	}
	
	public static String getHMSStandardDateString(long time) {
		return  sHMSDateFormat.format(new Date(time));
	}

	public static String getNotificationDateString(long time) {
		return sNotificationDateFormat.format(new Date(time));
	}
	
	public static String getLogFileNameDateString(long time){
		return sLogFileNameDateFormat.format(new Date(time));
	}
	
	public static String getHMSSSSDateString(long time) {
		return sHMSSSSDateFormat.format(new Date(time));
	}
	
	public static String getLongestDateString(long time) {
		return sLongestDateFormat.format(new Date(time));
	}
	
	public static String getSaveFileDateString(long time) {
		return sSaveFileDateFormat.format(new Date(time));
	}
	
	// 获取一个理智的年数
	public static int getReasonableYear(int year) {
		int min = 1900;
		// The upper bound is the current calendar year, so a future year counts as invalid.
		int max = Calendar.getInstance().get(Calendar.YEAR);
		return getReasonableYear(year, min, max);
	}
	
	public static int getReasonableYear(int year, int min, int max) {
		// An invalid year is reset to min, not clamped: both 1850 and any year after max return
		// 1900.
		if (year < min || year > max) {
			year = min;
		}
		return year;
	}
	
	// 获取一个理智的月数
	public static int getReasonableMonth(int month) {
		if (month < 1 || month > 12) {
			month = 1;
		}
		return month;
	}
	
	// 获取一个理智的日数
	public static int getReasonableDay(int year, int month, int day) {
		// The day limit depends on the already-repaired year and month, so callers must fix those
		// first.
		int maxday = getDaysCount(year, month);
		if (day < 1 || day > maxday) {
			day = 1;
		}
		return day;		
	}
	
	public static int getDaysCount(int year, int month) {
		// Stays 30 for any month outside 1 to 12, because no case matches.
		int maxday = 30;
		switch (month) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			maxday = 31;
			break;
		case 2:
			maxday = 28;
			// Gregorian leap rule: 2000 is divisible by 400 and gets 29 days, while 1900 is
			// divisible by 100 but not by 400 and gets 28.
			if (year % 400 == 0 || (year%4 == 0 && year%100 != 0)) {
				maxday = 29;
			}
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			maxday = 30;
			break;
		}
		return maxday;
	}
	
	// 获取一个合理的日期，格式yyyy-M-d
	public static String getReasonableDate(String date) {
		String strDate = null;
		// Needs exactly three dash-separated parts; anything else returns the 1900-1-1 fallback.
		// For "1901-2-30", day 30 exceeds February's 28 and becomes 1, giving "1901-2-1". The
		// output has no zero padding.
		String[] ymd = date.split("-");
		if (ymd != null && ymd.length == 3) {
			try { 
				int year  = getReasonableYear(Integer.parseInt(ymd[0]));
				int month = getReasonableMonth(Integer.parseInt(ymd[1]));
				int day   = getReasonableDay(year, month, Integer.parseInt(ymd[2]));
				strDate = year + "-" + month + "-" + day; 
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
				strDate = "1900-1-1";
			}
		} else {
			strDate = "1900-1-1";
		}
		return strDate;
	}
	
	// 获取合理日期的数组格式（最短格式）
	public static int[] getYMDArray(String date) {
		String[] ymd = null;
		int intYMD[] = new int[3];
		// An empty or null string skips the split and yields {1900, 1, 1}.
		if (!TextUtils.isEmpty(date)) {
			ymd = date.split("-");
		}
		if (ymd != null && ymd.length == 3) {
			// Unlike getReasonableDate, non-numeric parts are not caught here, so
			// NumberFormatException reaches the caller.
			int year  = getReasonableYear(Integer.parseInt(ymd[0]));
			int month = getReasonableMonth(Integer.parseInt(ymd[1]));
			int day   = getReasonableDay(year, month, Integer.parseInt(ymd[2]));
			intYMD[0] = year;
			intYMD[1] = month;
			intYMD[2] = day;
		} else {
			intYMD[0] = 1900;
			intYMD[1] = 1;
			intYMD[2] = 1;
		}
		return intYMD;
	}
	
	// 判断是否是公历的同一天
	public static boolean sameBirthday(int year, int month, int day, String birthday) {
		boolean sameBirthday = false;
		if (!TextUtils.isEmpty(birthday)) {
			int[] ymd = getYMDArray(birthday);
			// The compared date is repaired first, so an invalid birthday string matches 1900-1-1.
			if (year == ymd[0] && month == ymd[1] && day == ymd[2]) {
				sameBirthday = true;
			}
		}
		return sameBirthday;
	}
	
	// 判断公历是否是同一天
	public static boolean sameBirthday(String birthday1, String birthday2) {
		boolean sameBirthday = false;
		// Returns false only when both strings are empty; an empty first string is read as
		// 1900-1-1.
		if (!(TextUtils.isEmpty(birthday1) &&  TextUtils.isEmpty(birthday2))) {
			int[] ymd = getYMDArray(birthday1);
			sameBirthday = sameBirthday(ymd[0], ymd[1], ymd[2], birthday2);
		}
		return sameBirthday;
	}
	
	/**
	 * 功能:格林尼治UTC时间转换为当前时区时间字符串
	 * @param utcTime UTC时间
	 * @param localTimePatten 本地时间格式
	 * @return 本地时间字符串，失败时为null
	 */
	public static String utc2LocalString(String utcTime,String localTimePatten){		
		String timeStr = null;
		if(TextUtils.isEmpty(utcTime)){
			return timeStr;
		}
		try{
			// Every "T" is stripped, so input shaped like yyyyMMddTHH:mm:ss becomes
			// yyyyMMddHH:mm:ss before it is parsed as UTC.
			utcTime = utcTime.replace("T", "");
			SimpleDateFormat utcFormater = new SimpleDateFormat("yyyyMMddHH:mm:ss", Locale.getDefault());
			utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date gpsUTCDate = utcFormater.parse(utcTime);  
			
			// The result is rendered in the device's default zone with the caller's pattern.
			SimpleDateFormat localFormater = new SimpleDateFormat(localTimePatten);
			localFormater.setTimeZone(TimeZone.getDefault());
			Date localDate = new Date(gpsUTCDate.getTime());
			timeStr = localFormater.format(localDate);
		}catch(ParseException e){
			e.printStackTrace();
			LogUtil.e(TAG, "Error utc2LocalString("+utcTime+")");
			return null;
		}
		return timeStr;
	}
	
	/**
	 * 功能:格林尼治UTC时间转换为毫秒数
	 * @param utcTime UTC时间
	 * @return 毫秒数，失败时为0
	 */
	public static long utc2LocalMillis(String utcTime){		
		long millis = 0;
		if(TextUtils.isEmpty(utcTime)){
			return millis;
		}
		try{
			// Uses the same T-stripping and UTC parse as utc2LocalString; any exception, not only
			// ParseException, yields 0.
			String utc = utcTime.replace("T", "");
			SimpleDateFormat utcFormater = new SimpleDateFormat("yyyyMMddHH:mm:ss");
			utcFormater.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date gpsUTCDate = utcFormater.parse(utc);  
			millis = gpsUTCDate.getTime();
		}catch(Exception e){
			e.printStackTrace();
			return millis;
		}
		return millis;
	}
	
	public static int getWeek(int year, int month, int day){
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, hence month - 1; the result runs from Calendar.SUNDAY
		// (1) to SATURDAY (7).
		cal.set(year, month - 1, day);
		return cal.get(Calendar.DAY_OF_WEEK);
	}
	
	public static int getConstellation(int month, int day){
		if(month <= 0){
			//  月是从1开始的
			return 0;
		}
		
		int [] cons ={
				R.string.aquarius,
				R.string.pisces,
				R.string.aries,
				R.string.taurus,
				R.string.gemini,
				R.string.cancer,
				R.string.leo,
				R.string.virgo,
				R.string.libra,
				R.string.scorpio,
				R.string.sagittarius,
				R.string.capricorn,
		};
		// dayArr[m-1] is the first day of month m that belongs to cons[m-1]; earlier days belong
		// to the previous sign.
		int[] dayArr = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
		int i = month - 1;
		// For month 1 day 15, i becomes -1 and wraps to 11, giving capricorn; for month 3 day 25,
		// 25 ≥ 21 keeps i at 2, giving aries.
		if(day < dayArr[month-1]){
			i--;
			if(i==-1){
				i=11;
			}
		}
		
		return cons[i];
	}
	
}
