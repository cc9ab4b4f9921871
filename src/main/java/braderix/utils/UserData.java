/*
 * Holds process-wide mutable strings as public static fields, each starting empty and readable or
 * writable from anywhere.
 */
package braderix.utils;

public class UserData {
	
	public static String sLastVgChatText= "";
	
	public static String sAllActivitiesNames = "";
	public static String sAllActivitiesNamesExceptOne = "";
	public static String sAllActivitiesNamesBeforeStartRC = "";
	public static String sCurrentVg = "";
	public static String sVgInOutTrail = "";
	public static String sVgSrc = "";
}
