/*
 * Keeps a process-wide registry of Activity instances, which register and unregister themselves.
 * It uses that registry to test for, list, finish or locate activities by canonical class name.
 * Every method shares the static sAllActivities queue. An activity is known here only between its
 * addActivity and removeActivity calls, and finishing an activity does not remove it. topActivity
 * also asks the system ActivityManager for the top task and matches it against the registry.
 */
package braderix.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import braderix.pack.ui.RcApplication;

public class ActivityUtil {
	private static final String TAG = "ActivityUtil";
	
	/**
	 * A ConcurrentLinkedQueue gives weakly consistent iterators, so the loops here do not throw
	 * when an activity registers or unregisters during iteration. Duplicates are allowed, so an
	 * activity added twice needs two removals.
	 */
	private static ConcurrentLinkedQueue<Activity> sAllActivities = 
		new ConcurrentLinkedQueue<Activity>();
	
	/**
	 * 注册Activity
	 * */
	public static void addActivity(Activity activity, String oldestParentName) {
		sAllActivities.add(activity);
	}
		
	/**
	 * 注销Activity
	 * */
	public static void removeActivity(Activity activity) {
		sAllActivities.remove(activity);
	}
	
	/**
	 * Activity是否存在
	 * */
	public static boolean isActivityExists(String name) {
		// Compares the full canonical name, such as "a.b.MainActivity", not the simple class name.
		// A null or empty name gives false.
		boolean exists = false;
		if(!TextUtils.isEmpty(name)) {
			Iterator<Activity> ite = sAllActivities.iterator();
			if (ite != null) {
				Activity act;
				while (ite.hasNext()) {
					act = ite.next();
					if (act != null) {
						if (act.getClass().getCanonicalName().equals(name)) {
							exists = true;
							break;
						}
					}
				}
			}
		}
		return exists;
	}
		
	/**
	 * 所有Activity的名字
	 * */
	public static String getAllActivitiesNames() {
		// Meant for logging: it gives one canonical name per line, or a fixed marker text when the
		// registry is empty.
		String s;
		if (sAllActivities == null || sAllActivities.isEmpty()) {
			s = "--list..sAllctivities is empty--";
		} else {
			Iterator<Activity> ite = sAllActivities.iterator();
			if (ite == null) {
				s = "--ite..sAllctivities is empty--";
			} else {
				StringBuffer buffer = new StringBuffer(); 
				for(;ite.hasNext();) {
					Activity act = ite.next();
					buffer.append(act.getClass().getCanonicalName()).append("\n");
				}
				s = buffer.toString();
			}
		}
		return s;
	}
	
	/**
	 * 清空Activity
	 * */
	public static void clearActivities() {
		// Only forgets the references; the activities themselves keep running.
		if (sAllActivities != null) {
			sAllActivities.clear();
		}
	}

	/**
	 * 结束所有Activity
	 * */
	public static void finishAllActivities() {
		if (sAllActivities != null) {
			// Child activities embedded in a parent are skipped, as are those already finishing.
			// Finished entries stay registered until removeActivity is called.
			for (Activity activity : sAllActivities) {
				if (activity != null && !activity.isChild() && 
						!activity.isFinishing()) {
					LogUtil.d(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffdP\ufffd]" + activity.getClass().getCanonicalName());
					activity.finish();
				}
			}
		}
	}
	
	/**
	 * 结束所有Activity,只剩该Activity
	 * */
	public static void finishAllActivitiesExceptOne(String name) {
		if (sAllActivities != null) {
			if (name == null) {
				finishAllActivities();
			} else {
				// Every registered instance whose class matches name survives, not just one. A
				// null name finishes all of them.
				for (Activity activity : sAllActivities) {
					if (activity != null && !activity.isChild() && 
							!activity.isFinishing() && 
							!name.equals(activity.getClass().
							getCanonicalName())) {
						activity.finish();
					}
				}
			}
		}
	}
	
	/**
	 * 最后一个Activity
	 * */
	public static Activity topActivity()
	{
	    Activity activity = null;
	    ActivityManager manager = (ActivityManager) (RcApplication.getContext().
	    		getSystemService(Context.ACTIVITY_SERVICE));
	    // Reads only the class name of the top task's top activity. It then picks the first
	    // registered instance with that canonical name and climbs getParent() to its outermost
	    // parent. Returns null when no task is reported or no registered activity matches.
	    List<ActivityManager.RunningTaskInfo> taskList = manager.getRunningTasks(1);
	    if (taskList != null && taskList.size() > 0) {
	        ActivityManager.RunningTaskInfo task = taskList.get(0);
	        if (task.topActivity != null) {
	            String topActivityName = task.topActivity.getClassName();
	            if (sAllActivities != null && sAllActivities.size() > 0) {
	            	Activity t = null;
	            	for (Activity activity1 : sAllActivities) {
	    				if (activity1 != null && topActivityName.
	    						equals(activity1.getClass().
	    						getCanonicalName())) {
	    					t = activity1;
	    					break;
	    				}
	    			}
	            	while (t != null) {
	            		if (t.getParent() != null) {
	            			t = t.getParent();
	            		} else {
	            			break;
	            		}
	            	}
	            	if (t != null) {
	            		activity = t;
	            	}
	            }
	        }
	    }
	    return activity;
	}
}
