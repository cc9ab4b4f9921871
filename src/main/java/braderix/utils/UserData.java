package braderix.utils;

public class UserData {
	
	public static String sBufferTest= "";
	
	public static String sAllActivitiesNames = "";
	public static String sAllActivitiesNamesExceptOne = "";
	public static String sAllActivitiesNamesBeforeStartRC = "";
	public static String sCurrentVg = "";
	public static String svg = "";
	public static String sVgSrc = "";
}
