/*
 * Writes app log messages to rotating text files on external storage instead of the system log.
 * The v, d, i, w and e methods pass non-null messages to one synchronized append routine, while
 * the methods ending in 2 have empty bodies. setLogPath must run first to fill the directory
 * paths. Each entry records the time, the foreground flag, the thread id, the tag and the message.
 * A shared counter picks the target file, and only the newest three files are kept.
 */
package braderix.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import braderix.pack.ui.RcApplication;

public class LogUtil{
    private static final String TAG = "LogUtil";
    private static final boolean DEBUG = false;
    /**
     * Master switch checked first in appendTestLog; closeApp in LoginLogoutUtil sets it to false
     * at shutdown, after which every level method writes nothing.
     */
    public static boolean sWriteTestLogs = true;
    /**
     * Running total of accepted messages across all tags; divided by RECENT_LOGS_COUNT it picks
     * the file index, so it also drives rotation.
     */
    public static int sLogsCount = 0;
    public static int RECENT_LOGS_COUNT = 100;//每个log文件保存100条记录 
    public static ArrayList<String> mRecentLogs4Report = new ArrayList<String>();
    public static String seprator = "--ttlog--";
    public static String replaceString = "--ttreplacezz--";
    static FileOutputStream _fWrite=null;
    private static String logPath;
    private static String testLogPath;
    private static String logExceptionPath;
    
    /**
     * Must run before any logging: until then testLogPath is null and appendTestLog returns without
     * writing.
     */
    public static void setLogPath() {
    	if (FileUtil.sdCardAvailable()) {
    		//SDcard正常挂载
    		logPath = Environment.getExternalStorageDirectory().getPath()+"/BradeRix/Logs";
    		testLogPath = Environment.getExternalStorageDirectory().getPath()+"/BradeRix/Logs/TestLogs";
    		logExceptionPath = Environment.getExternalStorageDirectory().getPath()+"/BradeRix/Logs/Exceptions";
		} else {
			//SDcard未正常挂载
			logPath = Environment.getExternalStorageDirectory().getPath()+"/BradeRix/Logs";
			testLogPath = Environment.getExternalStorageDirectory().getPath()+"/BradeRix/Logs/TestLogs";
			// Only the exception path moves to internal app storage when the card is not mounted;
			// appendTestLog checks card availability itself before writing.
			logExceptionPath = RcApplication.getContext().getFilesDir().getAbsolutePath()+"/BradeRix/Logs/Exceptions";
		}
    }
    
    public static String logPath(){
    	return logPath;
    } 
    
    public static String testLogPath(){
    	return testLogPath;
    } 
    
    public static String logExceptionPath(){
    	return logExceptionPath; 
    }
    
    private static synchronized void appendTestLog(String tag, String msg) {
    	if (!sWriteTestLogs || !FileUtil.sdCardAvailable() || testLogPath==null || msg == null) {
    		return;
		}
    	
    	// Messages over 2048 characters are dropped whole rather than truncated, and they do not
    	// advance the counter.
    	if (msg.length()>2048) {
    		return;
    	}
    	
    	String msg_replace;
    	try {
    		msg_replace = msg.replace("&", "|AND|");
    		
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
    	// The counter rises before the division, so file 0 gets only messages 1 to 99: message 99
    	// gives 99/100 = 0, message 100 gives 100/100 = 1, and each later file holds 100.
    	sLogsCount++;
    	int log_file_index = sLogsCount/RECENT_LOGS_COUNT;
    	String currentTimeString = DateUtil.getHMSSSSDateString(System.currentTimeMillis());
  		StringBuffer sbLog = new StringBuffer();
  		sbLog.append(currentTimeString).append(";")
  		.append(RcApplication.getContext().isAppForeground()).append(";")
  		.append("thread id=").append(Thread.currentThread().getId()).append(";")
  		.append("tag=").append(tag).append(";")
  		.append("msg=").append(msg_replace);
  		File file = new File(FileUtil.getTestLogAbsolutePath(log_file_index));
  		File test_log_dir = new File(testLogPath);
  		// The directory must exist before createNewFile, which throws IOException when a parent
  		// directory is missing.
  		if (!test_log_dir.exists()) {
  			test_log_dir.mkdirs();
		}
  		if (!file.exists()) {
  			try {
  				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
  			// Pruning runs only when a new file is created, so it happens once per rotation:
  			// creating file 5 removes file 2, leaving 3, 4 and 5.
  			if (log_file_index>=3) {
  				//只保留最近的三个test log文件，删除更早的一个
  				File del_file = new File(FileUtil.getTestLogAbsolutePath(log_file_index-3));
  				if (del_file.exists()) {
  					del_file.delete();
  				}
  			}
		}
  		FileUtil.saveStringToFile(file, sbLog.toString());
  		sbLog.setLength(0);
	}
    
    public static void v(String tag, String msg){
        if(msg != null){
        	appendTestLog(tag, msg);
        }
    }
    
    /**
     * Resolves the text through the application's resources; Resources.getString throws if the id
     * is unknown, before anything is logged.
     */
    public static void v(String tag, int stringid){
    	String msg = RcApplication.getContext().getResources().getString(stringid);
        v(tag, msg);
    }
    
    public static void d(String tag, String msg){
        if(msg != null){
        	appendTestLog(tag, msg);
        }
    }
    
    public static void d2(String tag, String msg){
    }
    
    public static void i(String tag, String msg){
        if(msg != null){
        	appendTestLog(tag, msg);
        }
    }
    
    public static void i2(String tag, String msg){
    }
    
    public static void w(String tag, String msg){
        if (msg != null) {
        	appendTestLog(tag, msg);
		}
    }
    
    public static void w2(String tag, String msg){
    }
    
    public static void e(String tag, String msg){
        if(msg != null){
        	appendTestLog(tag, msg);
        }
    }
    
    public static void e2(String tag, String msg) {
    }
    
    public static void e(String tag, String msg, Throwable tr){
        if(msg != null){
        	appendTestLog(tag, msg);
        }
    }
    
    public static void e2(String tag, String msg, Throwable tr) {
    }
    
    /**
     * Removes the whole test-log directory but leaves sLogsCount alone, so the next message
     * recreates the directory and continues at the current file index rather than at file 0.
     */
    public static void deleteTestLogs(){
    	if (testLogPath!=null) {
    		File file = new File(testLogPath);
    		if (file.exists()) {
    			FileUtil.deleteFolder(file);
    		}
		}
    }
    
    /**
     * Builds the directory path itself instead of reading testLogPath, so it does not depend on
     * setLogPath having run.
     */
    public static void deleteTestLogFiles(){
    	String testLogDir;
    	if (FileUtil.sdCardAvailable()) {
    		testLogDir = Environment.getExternalStorageDirectory().getPath()+"/BradeRix/Logs/TestLogs";
		} else {
			testLogDir = Environment.getExternalStorageDirectory().getPath()+"/BradeRix/Logs/TestLogs";
		}
    	FileUtil.deleteFilesInDirectory(testLogDir);
    }
 
}
