/*
 * Installs a process-wide crash handler that reports the crash, logs the user out, shows a
 * blocking prompt and then ends the process. uncaughtException hands each throwable to
 * handleException, and falls back to the previously installed default handler only when that
 * returns false, which happens just for a null throwable. Reports are throttled through a stored
 * exception time in SharedPreferencesUtil. Each report gets a file-name prefix chosen from the
 * stack trace text, plus extra context from UserData and the newest test log files.
 * showExceptionDialog runs on its own Looper thread so the prompt can appear even though the
 * crashing thread never returns.
 */
package braderix.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import braderix.pack.R;
import braderix.pack.ui.RcApplication;
import braderix.views.RcMessageDialog;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final static String TAG = "GlobalExceptionHandler";
    /**
     * Holds the time of the current crash; it is also used for the report file name and the
     * time-since-login figure.
     */
    private long mExceptionTime = 0;
    private String mFileName = "";
    private long mUseTime = 0;
    private String mTextContent = "";
    private String mTestLogs = "";

    /**
     * Captured once in the constructor, before this handler replaces it, so unhandled cases can
     * still reach the platform's handler.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private static GlobalExceptionHandler sInstance;
    private String mClientInfo;
    private RcMessageDialog mMsgDialog = null;

    private GlobalExceptionHandler() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        mClientInfo = DeviceUtil.deviceInfo();
    }

    /**
     * Double-checked creation so that concurrent first calls build one instance, and the previous
     * default handler is captured only once.
     */
    public static GlobalExceptionHandler getInstance() {
        if (sInstance == null) {
            synchronized (GlobalExceptionHandler.class) {
                if (sInstance == null) {
                    sInstance = new GlobalExceptionHandler();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Short-circuit order matters: the crash is always processed first, and the default
        // handler runs only if processing declined it.
        if (!handleException(ex) && mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private boolean handleException(Throwable ex) {
        boolean mHandled = false;
        // For a null throwable the session is still torn down, but false is returned so the
        // default handler also runs.
        if (ex == null) {
            LoginLogoutUtil.logoutApp();
            RcApplication.getContext().setRcPhase(0);
            RcApplication.getContext().stopService();
            RcApplication.getContext().unbindService();
            LogUtil.w(TAG, "handleException --- ex==null");
        } else {
            mExceptionTime = System.currentTimeMillis();
            long lastTimeExceptionTime = SharedPreferencesUtil.getInstance().getLong(
                    "sp_key_exception_time", 0);
            boolean isReportException = true;
            // Throttles reports to one per minute: with a stored time of 100000 ms and a crash at
            // 130000 ms, the gap of 30000 is under 60000, so nothing is reported.
            if (mExceptionTime - lastTimeExceptionTime < 60 * 1000) {
                isReportException = false;
            }

            // Stored even when the report is skipped, so a steady stream of crashes keeps
            // extending the quiet window.
            SharedPreferencesUtil.getInstance().setExceptionTime(mExceptionTime);
            if (isReportException) {
                LogUtil.e(TAG, "RC uncaugthtException");
                ex.printStackTrace();
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                final PrintStream ps = new PrintStream(buffer);
                ex.printStackTrace(ps);
                String errorMsg = new String(buffer.toByteArray());

                // The first matching check wins, so a trace containing both a MainActivityGroup
                // frame and OutOfMemoryError gets "create", not "oom"; with no match the prefix
                // stays empty.
                String prefix = "";
                if (errorMsg != null) {
                    if (errorMsg.contains("UnsatisfiedLinkError")) {
                        prefix = "e730";
                    } else if (errorMsg.contains("android.database.sqlite.SQLite")) {
                        prefix = "sql";
                    } else if (errorMsg.contains("braderix.im.Fetcher.getSingleAccountInfo")
                            || errorMsg.contains("braderix.utils.AccountUtil.getAccountInfo")) {
                        prefix = "getaccount";
                        // Account-lookup crashes attach the recorded activity-name lists from
                        // UserData as extra context.
                        mTextContent = "\ufffdy\u04cbActivities NAMES:\n" + UserData.sAllActivitiesNames + "\n"
                                + UserData.sAllActivitiesNamesExceptOne + "\n"
                                + UserData.sAllActivitiesNamesBeforeStartRC;
                    } else if (errorMsg.contains("braderix.pack.ui.MainActivityGroup")
                            || errorMsg.contains("braderix.pack.ui.SingleVgActivityGroup.onCreate")
                            || errorMsg.contains("braderix.pack.ui.SingleVgListActivity")
                            || errorMsg.contains("braderix.pack.ui.SingleVgMembersActivity.onCreate")
                            || errorMsg.contains("braderix.pack.ui.SingleVgMembersActivity.initData")) {
                        prefix = "create";
                        // Activity-creation crashes attach the activity lists along with the
                        // current Vg, its in/out trail and its source.
                        mTextContent = "\ufffdy\u04cbActivities NAMES:\n" + UserData.sAllActivitiesNames + "\n"
                                + UserData.sAllActivitiesNamesExceptOne + "\n"
                                + UserData.sAllActivitiesNamesBeforeStartRC + "\n" + UserData.sCurrentVg + "\n"
                                + UserData.sVgInOutTrail + "\n" + UserData.sVgSrc;
                    } else if (errorMsg.contains("OutOfMemoryError")) {
                        prefix = "oom";
                    } else if (errorMsg.contains("Pushback buffer full")) {
                        prefix = "emotion";
                        mTextContent = UserData.sLastVgChatText;
                    } else if (errorMsg.contains("The content of the adapter has changed but ListView")) {
                        prefix = "list";
                    } else if (errorMsg.contains("ConcurrentModificationException")) {
                        prefix = "cme";
                    } else if (errorMsg.contains("ExpandableListView.drawDivider")) {
                        prefix = "divider";
                    } else if (errorMsg.contains("braderix.pack.ui.PreparingLoginAppActivity.login")) {
                        prefix = "prelogin";
                    }
                    // Appends the newest test log files to mTestLogs, which is appended to the end
                    // of the report.
                    readTestLogs();
                }

                // Milliseconds since the stored login time: a login at 1,000,000 and a crash at
                // 1,450,000 give 450000, shown as 450 in the report.
                mUseTime = mExceptionTime - SharedPreferencesUtil.getInstance().getLong(
                        "sp_key_login_time", 0);
                // File name is prefix, app version, crash date, account and user id joined in that
                // order, with underscores before the account and the id.
                mFileName = prefix + RcApplication.getContext().getVersionName()
                        + DateUtil.getLogFileNameDateString(mExceptionTime) + "_"
                        + SharedPreferencesUtil.getInstance().getString("sp_key_user_account", "") + "_"
                        + SharedPreferencesUtil.getInstance().getInt("sp_key_user_id", 0);

                final StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("\ufffdr\ufffdg\u04db\u46e3\ufffd\n\n\ufffd\ufffd\ufffd\ufffdr\ufffdg=")
                        .append(DateUtil.getLogFileNameDateString(SharedPreferencesUtil.getInstance().getLong(
                                "sp_key_login_time", 0)))
                        .append("\t\t\ufffdl\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u01f0\ufffd\ufffd\ufffd\u00d1\ufffd\u02b9\ufffd\ufffdRC\ufffdZ\ufffd\ufffd\ufffdr\ufffdL=")
                        .append(mUseTime / 1000).append("\ufffd\ufffd\n")
                        .append("\ufffd\ufffd\u01f0\ufffdr\ufffdg=").append(DateUtil.getLongestDateString(mExceptionTime))
                        .append("\t\t\ufffd\u03f4\u0388\ufffd\ufffde\ufffdr\ufffdg=")
                        .append(DateUtil.getLogFileNameDateString(lastTimeExceptionTime)).append("\t\t\ufffd\ufffd\ufffd=")
                        .append((mExceptionTime - lastTimeExceptionTime) / 1000).append("\ufffd\ufffd")
                        .append("\n\n").append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\n\n").append(mTextContent)
                        .append("\n\n").append(errorMsg).append("\n\n")
                        .append("\n\n\ufffdy\u0507\ufffd\ufffd\ufffdI\ufffd\ufffd\n").append(mTestLogs);

                final String pLog = sBuilder.toString();
                sBuilder.delete(0, sBuilder.length());

                // Sends the device description captured at construction together with the
                // assembled log text.
                ReportExceptionUtil.reportException(mClientInfo, pLog, mFileName);
            }

            // Session teardown runs whether or not a report was sent.
            LoginLogoutUtil.logoutApp();
            RcApplication.getContext().setRcPhase(0);
            RcApplication.getContext().stopService();
            RcApplication.getContext().unbindService();

            // Skips a second prompt while one is already showing, for example when another thread
            // crashes during the countdown.
            if (mMsgDialog == null || !mMsgDialog.isShowing()) {
                showExceptionDialog();
            }

            mHandled = true;
        }
        return mHandled;
    }

    /**
     * Uses a new thread because the crashing thread must not block. Looper.prepare gives that
     * thread a message queue, so the dialog can be built and shown from it.
     */
    private void showExceptionDialog() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Looper.prepare();
                Activity top = ActivityUtil.topActivity();
                if (top != null) {
                    mMsgDialog = new RcMessageDialog(top);
                    mMsgDialog.setCancelable(false);
                    mMsgDialog.setCanceledOnTouchOutside(false);
                    mMsgDialog.setText(R.string.exception_prompt);
                    // Dismissing the dialog is the normal path to ending the process: the app is
                    // quit, then the VM exits.
                    mMsgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            try {
                                LoginLogoutUtil.quitApp(true);
                                System.exit(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Passes a 3000 ms timeout to the dialog.
                    mMsgDialog.setTimeout(3000L);
                    mMsgDialog.show();
                } else {
                    // Without an activity to show the prompt on, the process ends right away.
                    try {
                        LoginLogoutUtil.quitApp(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    System.exit(0);
                }
                // Keeps this thread processing messages so the dialog stays live until the exit
                // call ends the process.
                Looper.loop();
            }
        }).start();
    }

    /**
     * Takes up to three of the newest files in the test log directory and appends a file count,
     * then each file's path, size in KB and contents, to mTestLogs.
     */
    private void readTestLogs() {
        File path = new File(LogUtil.testLogPath());
        // Fixed at three slots; unused slots stay null and are skipped when appending.
        File[] arrFile = new File[]{null, null, null};
        int fileCount = 0;
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                files = new File[0];
            }
            // Counts every file in the directory, not just the up to three that are read.
            fileCount = files.length;
            ArrayList<File> listFile = new ArrayList<File>();
            for (File temp : files) {
                listFile.add(temp);
            }

            // sort
            Collections.sort(listFile, new Comparator<File>() {

                @Override
                public int compare(File lhs, File rhs) {
                    // Compares rhs to lhs, so the list is ordered newest first by modification
                    // time.
                    if (lhs != null && rhs != null) {
                        return Long.valueOf(rhs.lastModified()).compareTo(Long.valueOf(lhs.lastModified()));
                    } else {
                        return 0;
                    }
                }
            });

            // put to array
            int min = Math.min(listFile.size(), 3);
            for (int i = 0; i < min; i++) {
                arrFile[i] = listFile.get(i);
            }

        }
        String info = "TestLogs\ufffd\ufffd\ufffd\ufffd" + fileCount + "\ufffd\ufffd\ufffd\u013c\ufffd";
        mTestLogs += info;

        // Walks the slots backwards, so the oldest of the chosen files comes first and the newest
        // ends up at the very bottom of the report.
        for (int i = arrFile.length - 1; i >= 0; i--) {
            if (arrFile[i] != null && arrFile[i].exists()) {
                mTestLogs += "\n****************************************\n";
                mTestLogs += arrFile[i].getAbsolutePath() + ",Size=" + arrFile[i].length() / 1024;
                mTestLogs += "\n****************************************\n";
                mTestLogs += FileUtil.readFile(arrFile[i]);
            }
        }

    }
}
