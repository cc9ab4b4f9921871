/*
 * Stands in for the phone and its user. It starts the app in Robolectric
 * from the manifest's MAIN/LAUNCHER activity, as the launcher does, and plays the system's part:
 * it grants the manifest's permissions as an install would, mounts the shared storage, starts the
 * activities the app starts (back stack, results, finishing), creates the services the app starts
 * and hands their binders to its binds, and plays the other apps the app calls (camera, gallery,
 * crop), draws the screen in front, and shows toasts. Its microphone hears the user talking (a
 * voice-like tone) as time passes, what its speaker plays is told as [sound] and its vibrations as [vibrate]. The HTTP stand-in (WebServer) is the JVM's
 * HTTP and HTTPS proxy, and its certificate is trusted. The user's part is read as commands, one
 * per line, from standard input or from the file named on the command line; "help" lists them.
 * The main looper runs in real time between commands.
 * Robolectric has no launcher of its own, so main() runs the one method phone() as a JUnit test.
 */
package standin;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import JNI.pack.ProtoEvent;
import JNI.pack.ProtoInterface;
import braderix.db.RcDbHelperManager;
import braderix.im.Fetcher;
import braderix.proto.ChannelManager;
import braderix.service.RcService;
import braderix.utils.ActivityUtil;
import braderix.utils.GlobalExceptionHandler;
import braderix.utils.LoginLogoutUtil;
import braderix.utils.StateUtil;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.SystemServices.class, Device.SystemActivities.class, Device.StatusBar.class})
public class Device {

    private static final String HELP = "commands:\n"
            + "  show                      the screen in front: views (id, type, text, [x] checked), list rows\n"
            + "  type ID TEXT              type TEXT into the field ID (replacing its text)\n"
            + "  enter ID                  the keyboard's action key (send, done) in the field ID\n"
            + "  click ID [K]              tap the view ID (the K-th of that id on the screen, from 0);\n"
            + "                            ID may be \"TEXT\": a view showing that text (no spaces)\n"
            + "  longclick ID [K]          press and hold the view ID\n"
            + "  row LIST N                tap row N of list LIST, numbered as \"show\" does\n"
            + "                            (an expandable list: N a group, G.C child C of group G)\n"
            + "  longrow LIST N            press and hold row N of list LIST\n"
            + "  swipe ID [left|right]     draw a finger across the view ID (left: to the next page)\n"
            + "  pinch ID [out|in]         spread two fingers on the view ID (out: to zoom in) or pinch them\n"
            + "  back | menu               the phone's back or menu key\n"
            + "  wait MS                   let MS milliseconds pass\n"
            + "  picture [FILE]            the camera, gallery or crop screen in front answers with FILE\n"
            + "  notify [N]                list the notifications, or tap the N-th\n"
            + "  launch                    tap the app's icon\n"
            + "  server LINE               a line to the server stand-in (another account acts)\n"
            + "  http                      what the HTTP stand-in recorded\n"
            + "  http update KEY [VALUE]   set a field of the update answer (stubs/update.json: versionCode,\n"
            + "                            versionForcedUpdating, url, ...); no VALUE: the file's again\n"
            + "  log on|off                the app's log on the output\n"
            + "  quit";

    /** The running device, for the shadows below (all in Robolectric's class loader). */
    static Device sDevice;
    /** The test's application once the app's last process ended, until the app runs again. */
    private static Object sEnded;

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("standin.commands", args[0]);
        }
        Result result = new JUnitCore().run(Request.method(Device.class, "phone"));
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One screen of the back stack: an activity of the app, or another app's screen. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        /** the other app's request, for a screen of another app */
        Intent other;
        /** who gets the result, and its request code (-1: none) */
        Activity resultTo;
        int requestCode = -1;
        boolean started;
        boolean stopped;
    }

    private static class Start {
        Activity target;
        int requestCode;
    }

    private Application mApp;
    private String mPkg;
    private final List<Screen> mStack = new ArrayList<Screen>();
    private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<String, ServiceController<? extends Service>>();
    /** for each intent the app started: who gets the result */
    private final Map<Intent, Start> mStarts = new IdentityHashMap<Intent, Start>();
    private final Map<Activity, Activity> mFinishedChildren = new IdentityHashMap<Activity, Activity>();
    private Handler mMain;
    private WebServer mWeb;
    private long mClock;
    private int mToasts;
    private String mFront = "";
    private List<String> mNotifications = new ArrayList<String>();
    private int mStartId;
    private long mLastFrame;
    /** the app's task is in the background */
    private boolean mHome;
    private Bitmap mFrame;
    private final Microphone mMicrophone = new Microphone();
    private final Speaker mSpeaker = new Speaker();
    /** the app's MediaPlayers, until their sound is told */
    private final List<ShadowMediaPlayer> mPlayers = new java.util.concurrent.CopyOnWriteArrayList<ShadowMediaPlayer>();
    private boolean mVibrating;
    private String mClip;
    /** the view animations already told */
    private final Map<Object, Boolean> mAnimations = new java.util.WeakHashMap<Object, Boolean>();

    @Test
    public void phone() throws Exception {
        on();
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        String file = System.getProperty("standin.commands");
        final boolean echo = file != null || System.console() == null;
        final InputStream in = file != null ? new FileInputStream(file) : System.in;
        Thread reader = new Thread("user") {
            @Override
            public void run() {
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        lines.put(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lines.add("quit");
            }
        };
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            pump();
            if (line == null) {
                continue;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (echo) {
                System.out.println("> " + line);
            }
            if (line.equals("quit")) {
                break;
            }
            try {
                command(line);
            } catch (Usage u) {
                System.out.println("[device] " + u.getMessage());
            } catch (Throwable t) {
                crash(t);
            }
            pump();
        }
        System.out.println("[device] off");
    }

    /** The phone switched on: the app installed and started from its launcher. */
    private void on() throws Exception {
        sDevice = this;
        sEnded = null;
        mApp = RuntimeEnvironment.getApplication();
        mPkg = mApp.getPackageName();
        mMain = new Handler(Looper.getMainLooper());
        install();
        mWeb = WebServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mWeb.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(mWeb.tlsPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(mWeb.trusting());
        System.out.println("[device] HTTP stand-in on 127.0.0.1:" + mWeb.port() + "; type \"help\" for the commands");
        mClock = System.nanoTime();
        launch();
        pump();
    }

    /**
     * For the jobs' tests (in Robolectric, with this class's shadows): the phone switched on after
     * the app's last process died (newProcess, unless the test already ended it to prepare what
     * the phone holds), and the app started from its launcher.
     */
    public static Device boot() throws Exception {
        if (sEnded != RuntimeEnvironment.getApplication()) {
            newProcess();
        }
        Device d = new Device();
        d.on();
        return d;
    }

    /**
     * For the tests: the app's last process is gone. Robolectric runs them all in one JVM, where
     * the app's statics and threads would outlive the process they belong to; here they end as
     * with it: the last phone's screens and services end, the app's own stop runs at once (the
     * task of LoginLogoutUtil.stopDelay), its background tasks finish, and what only the loading
     * of its classes makes (the singletons made at class load, the process's handler of uncaught
     * exceptions) is made anew.
     */
    public static void newProcess() throws Exception {
        Device last = sDevice;
        sDevice = null;
        RcService service = RcService.getInstance();
        if (service != null) {
            service.cancelReportLoginData();
        }
        if (last != null) {
            last.off();
        }
        ReflectionHelpers.callStaticMethod(LoginLogoutUtil.class, "cancelStopLiveTimer");
        ProtoInterface pi = ProtoInterface.getInstance();
        if (ReflectionHelpers.getField(pi, "mKeepLiveTimer") != null) {
            pi.stop();
        }
        pi.getIMMgr().logoutRC(null);
        pi.getIMMgr().clearEvents();
        // the IM manager's timers (roster retries, the invite fetch) and the fetch it waits for end too
        for (Class<?> c = pi.getIMMgr().getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == Timer.class && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    Timer timer = (Timer) f.get(pi.getIMMgr());
                    if (timer != null) {
                        timer.cancel();
                    }
                }
            }
        }
        Fetcher.getInstance().clearFetchEvent();
        StateUtil.resetAllStaticVariables();
        ActivityUtil.clearActivities();
        RcDbHelperManager.getInstance(RuntimeEnvironment.getApplication()).close();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The app's AsyncTasks are waited for until they finish, up to 30 s, unlike a process that
        // Android kills, whose threads simply stop where they are.
        for (long end = System.currentTimeMillis() + 30000; tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the app's background tasks did not end in 30 s");
            }
        }
        ReflectionHelpers.setStaticField(ProtoInterface.class, "sInstance", new ProtoInterface());
        ReflectionHelpers.setStaticField(ProtoEvent.class, "sInstance", ReflectionHelpers.callConstructor(ProtoEvent.class));
        ReflectionHelpers.setStaticField(ChannelManager.class, "sInstance", ReflectionHelpers.callConstructor(ChannelManager.class));
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        while (handler != null && handler.getClass().getName().equals(GlobalExceptionHandler.class.getName())) {
            handler = ReflectionHelpers.getField(handler, "mDefaultHandler");
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
        ReflectionHelpers.setStaticField(GlobalExceptionHandler.class, "sInstance", null);
        sEnded = RuntimeEnvironment.getApplication();
    }

    /** The phone switched off: the app's screens, the top one first, and its services end, and their timers with them. */
    private void off() {
        // Each started screen gets onPause, onStop and onDestroy here, unlike a process that
        // Android kills, which gets none of these calls.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Screen s = mStack.get(i);
            try {
                if (s.activity != null && s.started && !s.stopped) {
                    s.controller.pause().stop();
                }
                if (s.activity != null) {
                    s.controller.destroy();
                }
            } catch (Throwable t) {
                // it ends anyway
            }
        }
        mStack.clear();
        // Services get onDestroy here as well, which a killed process on Android never receives.
        for (ServiceController<? extends Service> sc : mServices.values()) {
            try {
                sc.destroy();
            } catch (Throwable t) {
                // it ends anyway
            }
        }
        mServices.clear();
    }

    /** For the jobs' tests: commands as the user types them; returns what the device printed. */
    public String run(String... lines) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            for (String line : lines) {
                System.out.println("> " + line);
                command(line);
                pump();
            }
        } finally {
            System.setOut(out);
        }
        out.print(printed.toString("UTF-8"));
        return printed.toString("UTF-8");
    }

    /** For the jobs' tests: the activity in front. */
    public Activity front() {
        Screen s = top();
        return s == null ? null : s.activity;
    }

    // ------------------------------------------------------------------ the system's part

    /** As an install: the manifest's permissions granted, shared storage mounted, a gallery. */
    private void install() throws Exception {
        String[] permissions = mApp.getPackageManager().getPackageInfo(mPkg, PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) {
            shadowOf(mApp).grantPermissions(permissions);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        ShadowAudioRecord.setSourceProvider(record -> mMicrophone.at(record.getSampleRate()));
        ShadowAudioTrack.addAudioDataListener(mSpeaker);
        // the app's own sounds (MediaPlayer) play for half a second, and its vibrations are felt
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
    }

    /** The launcher: the app's MAIN/LAUNCHER activity in a new task. */
    private void launch() {
        Intent intent = mApp.getPackageManager().getLaunchIntentForPackage(mPkg);
        if (intent == null) {
            System.out.println("[device] the manifest names no MAIN/LAUNCHER activity");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        mApp.startActivity(intent);
    }

    /** Lets the time pass since the last call on the main looper, then does the system's part. */
    private void pump() {
        for (int round = 0; round < 20; round++) {
            long now = System.nanoTime();
            long ms = (now - mClock) / 1000000L;
            mClock += ms * 1000000L;
            try {
                shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
                frame();
            } catch (Throwable t) {
                crash(t);
            }
            boolean changed;
            try {
                changed = activities();
            } catch (Throwable t) {
                crash(t);
                changed = true;
            }
            report();
            if (!changed) {
                break;
            }
        }
    }

    /**
     * The display: Robolectric lays windows out but never draws them, so what moves only while
     * drawn (a pager's scrolling to the page chosen) would never get there. Draws the screen in
     * front every 16 ms.
     */
    private void frame() {
        long now = SystemClock.uptimeMillis();
        Screen top = top();
        if (now - mLastFrame < 16 || top == null || top.activity == null || mHome) {
            return;
        }
        mLastFrame = now;
        View decor = top.activity.getWindow().getDecorView();
        View front = frontWindow();
        for (View root : front == decor ? new View[] {decor} : new View[] {decor, front}) {
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                if (mFrame == null || mFrame.getWidth() != root.getWidth() || mFrame.getHeight() != root.getHeight()) {
                    mFrame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(mFrame));
            }
        }
    }

    /** An exception on the main thread: as on a phone, to the default handler the app set. */
    private void crash(Throwable t) {
        // The main looper goes on after the handler returns, unlike Android, where an uncaught
        // exception ends the main thread.
        System.out.println("[device] uncaught on the main thread: " + t);
        t.printStackTrace();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != null) {
            handler.uncaughtException(Thread.currentThread(), t);
        }
    }

    /** Toasts shown since the last call, and a change of the screen in front. */
    private void report() {
        List<Toast> toasts = shadowOf(mApp).getShownToasts();
        for (; mToasts < toasts.size(); mToasts++) {
            Toast toast = toasts.get(mToasts);
            CharSequence text = toast.getView() != null ? texts(toast.getView())
                    : (CharSequence) ReflectionHelpers.getField(Shadow.extract(toast), "text");
            System.out.println("[toast] " + text);
        }
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<String>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            String text = n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            shown.add(text);
            if (!mNotifications.contains(text)) {
                System.out.println("[notification] " + text);
            }
        }
        mNotifications = shown;
        String sound = mSpeaker.ended();
        if (sound != null) {
            System.out.println("[sound] " + sound);
        }
        for (ShadowMediaPlayer p : mPlayers) {
            if (p.getState() == ShadowMediaPlayer.State.STARTED || p.getCurrentPositionRaw() > 0) {
                System.out.println("[sound] the app played " + (p.getSourceResId() != 0
                        ? mApp.getResources().getResourceEntryName(p.getSourceResId()) : String.valueOf(p.getDataSource())));
                mPlayers.remove(p);
            } else if (p.getState() == ShadowMediaPlayer.State.END) {
                mPlayers.remove(p);
            }
        }
        org.robolectric.shadows.ShadowVibrator vibrator = shadowOf((android.os.Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE));
        if (vibrator.isVibrating() && !mVibrating) {
            System.out.println("[vibrate] " + vibrator.getMilliseconds() + " ms");
        }
        mVibrating = vibrator.isVibrating();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence clip = clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText() : null;
        if (clip != null && !clip.toString().equals(mClip)) {
            System.out.println("[clipboard] " + clip);
        }
        mClip = clip == null ? null : clip.toString();
        animations(frontWindow());
        String front = frontName();
        if (!front.equals(mFront)) {
            mFront = front;
            System.out.println("[screen] " + front);
        }
    }

    /** Runs r on the main thread, as the system's main-thread work, and waits for it; fails after 10 s. */
    void onMain(final Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        mMain.post(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the main thread did not take the system's part in 10 s");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** startService or a bind: the service is created if it isn't yet, its binder is ready for binds, and a start reaches it. */
    void serviceStarted(Intent intent, boolean start) {
        ComponentName cn = intent.getComponent();
        if (cn == null || !mPkg.equals(cn.getPackageName())) {
            return;
        }
        ServiceController<? extends Service> sc = mServices.get(cn.getClassName());
        if (sc == null) {
            try {
                sc = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                System.out.println("[device] no service " + cn.getClassName());
                return;
            }
            mServices.put(cn.getClassName(), sc);
            // onBind runs as soon as the service is created, with the first intent, even for a
            // startService, and never again for a later bind with another intent. Android instead
            // calls onBind only when a client binds, once for each distinct intent.
            IBinder binder = sc.get().onBind(intent);
            shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent, cn, binder);
        }
        if (start) {
            // Start ids come from one counter shared by all services, unlike Android, where each
            // service numbers its own starts from 1.
            sc.withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    void serviceStopped(Intent intent) {
        ComponentName cn = intent.getComponent();
        ServiceController<? extends Service> sc = cn == null ? null : mServices.remove(cn.getClassName());
        if (sc != null) {
            // The service is destroyed at once, even while clients are still bound to it. Android
            // instead keeps a service that has BIND_AUTO_CREATE clients until they unbind, and
            // here an unbind never destroys the service.
            sc.destroy();
        }
    }

    /** The activity manager's part: starts what was started, ends what finished. True if anything changed. */
    private boolean activities() throws Exception {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            shadowOf(mApp).getNextStartedActivityForResult();
            Start start;
            synchronized (mStarts) {
                start = mStarts.remove(intent);
            }
            startActivity(intent, start == null ? null : start.target, start == null ? -1 : start.requestCode);
            report();
            changed = true;
        }
        Map<View, Activity> children = new IdentityHashMap<View, Activity>();
        for (Screen s : mStack) {
            if (s.activity != null) {
                groupChildren(s.activity, children);
            }
        }
        for (Activity child : children.values()) {
            // Robolectric's finish() only marks the activity; a child's finish() asks its group
            if (child.isFinishing() && mFinishedChildren.put(child, child) == null && child.getParent() != null) {
                child.getParent().finishFromChild(child);
                changed = true;
            }
        }
        for (Screen s : mStack) {
            if (s.activity != null && shadowOf(s.activity).isTaskMovedToBack()) {
                ReflectionHelpers.setField(shadowOf(s.activity), "isTaskMovedToBack", false);
                toBack();
                report();
                changed = true;
            }
        }
        for (Screen s : new ArrayList<Screen>(mStack)) {
            if (s.activity != null && s.activity.isFinishing()) {
                end(s, shadowOf(s.activity).getResultCode(), shadowOf(s.activity).getResultIntent());
                report();
                changed = true;
            }
        }
        return changed;
    }

    private Screen top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    private void startActivity(Intent intent, Activity resultTo, int requestCode) throws Exception {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = mApp.getPackageManager().resolveActivity(intent, 0);
            if (ri != null && mPkg.equals(ri.activityInfo.packageName)) {
                cn = new ComponentName(mPkg, ri.activityInfo.name);
            }
        }
        Screen below = top();
        Screen s = new Screen();
        s.resultTo = resultTo;
        s.requestCode = requestCode;
        // An intent that resolves to no activity of the app becomes another app's screen, even one
        // that nothing resolves at all. On Android, startActivity throws ActivityNotFoundException
        // when nothing resolves.
        if (cn == null || !mPkg.equals(cn.getPackageName())) {
            // another app's screen: the user answers it with "picture" or "back"
            s.other = intent;
            cover(below);
            mStack.add(s);
            return;
        }
        ActivityInfo info;
        try {
            info = mApp.getPackageManager().getActivityInfo(cn, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // This is only printed after the app's startActivity has returned, unlike Android,
            // where the call itself throws ActivityNotFoundException for an activity missing from
            // the manifest.
            System.out.println("[device] ActivityNotFoundException: " + cn.getClassName() + " is not in the manifest");
            return;
        }
        mHome = false; // the app's task comes to the front
        // Only the manifest's launchMode is read, so intent flags such as FLAG_ACTIVITY_CLEAR_TOP,
        // FLAG_ACTIVITY_SINGLE_TOP or FLAG_ACTIVITY_NEW_TASK change nothing here, unlike Android.
        // singleInstance is handled as singleTask within the one stack, while Android gives it a
        // task of its own.
        if (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
            // singleTop: a new intent for the one on top; singleTask/singleInstance: for the one in the stack
            for (int i = mStack.size() - 1; i >= 0; i--) {
                Screen old = mStack.get(i);
                if (old.activity != null && old.activity.getClass().getName().equals(cn.getClassName())
                        && (i == mStack.size() - 1 || info.launchMode != ActivityInfo.LAUNCH_SINGLE_TOP)) {
                    // Each screen above is ended in turn, so the one under it comes back (restart,
                    // resume and any result) before it too ends. Android destroys the screens
                    // above without bringing them back.
                    while (top() != old) {
                        Screen above = top();
                        if (above.activity != null) {
                            above.activity.finish();
                        }
                        end(above, Activity.RESULT_CANCELED, null);
                    }
                    if (!old.stopped) {
                        old.controller.pause();
                    }
                    restart(old);
                    old.controller.newIntent(new Intent(intent));
                    bringBack(old);
                    return;
                }
            }
        }
        Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        if (below != null && below.activity != null && !below.stopped) {
            below.controller.pause();
        }
        // a copy, as the system delivers it: what the activity writes into it stays out of a pending intent
        s.controller = Robolectric.buildActivity(cls, new Intent(intent));
        s.activity = s.controller.get();
        mStack.add(s);
        s.controller.create();
        if (!s.activity.isFinishing()) {
            // (one that finishes in onCreate gets no start or resume; activities() ends it)
            s.controller.start().postCreate(null).resume().visible();
            s.started = true;
            focus(s, true);
        }
        if (below != null && below.activity != null && !below.stopped) {
            focus(below, false);
            below.controller.stop();
            below.stopped = true;
        }
    }

    /** Another app, or the home screen, covers the screen. */
    private void cover(Screen s) {
        if (s != null && s.activity != null && s.started && !s.stopped) {
            s.controller.pause();
            focus(s, false);
            s.controller.stop();
            s.stopped = true;
        }
    }

    /** A screen ends (finished, or the other app answered): the result goes back, the one below comes back. */
    private void end(Screen s, int resultCode, Intent data) throws Exception {
        boolean wasTop = top() == s;
        mStack.remove(s);
        if (s.activity != null && wasTop && s.started && !s.stopped) {
            s.controller.pause();
        }
        Screen below = wasTop && !mHome ? top() : null;
        if (below != null) {
            restart(below);
        }
        if (s.resultTo != null && s.requestCode >= 0) {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(s.resultTo, s.requestCode, resultCode, data);
        }
        if (below != null) {
            bringBack(below);
        }
        if (s.activity != null) {
            if (s.started && !s.stopped) {
                s.controller.stop();
            }
            s.controller.destroy();
        }
    }

    private void restart(Screen s) {
        if (s.activity != null && s.stopped) {
            s.controller.restart();
            s.stopped = false;
        }
    }

    private void bringBack(Screen s) {
        restart(s);
        if (s.activity != null) {
            s.controller.resume();
            focus(s, true);
        }
    }

    /** The window's focus, for an activity that has a window on the screen. */
    private static void focus(Screen s, boolean hasFocus) {
        if (s.activity.getWindow().getDecorView().getViewRootImpl() != null) {
            s.controller.windowFocusChanged(hasFocus);
        }
    }

    /** The app sent its task to the back (moveTaskToBack): the home screen is in front. */
    private void toBack() {
        mHome = true;
        cover(top());
    }

    // ------------------------------------------------------------------ what the user sees

    /** The window in front: a dialog or pop-up of the top activity, else its own window. */
    private View frontWindow() {
        Screen top = top();
        if (top == null || top.activity == null || mHome) {
            return null;
        }
        View decor = top.activity.getWindow().getDecorView();
        View front = null;
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : new ArrayList<View>(roots)) {
            if (root != decor && root.getVisibility() == View.VISIBLE && owner(root) == top.activity) {
                front = root;
            }
        }
        return front != null ? front : decor;
    }

    private static Activity owner(View root) {
        Context c = root.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        Activity a = c instanceof Activity ? (Activity) c : null;
        while (a != null && a.getParent() != null) {
            a = a.getParent();
        }
        return a;
    }

    private String frontName() {
        Screen top = top();
        if (top == null) {
            return "home (no screen of the app)";
        }
        if (mHome) {
            return "home (the app is in the background; \"launch\" brings it back)";
        }
        if (top.other != null) {
            Intent i = inner(top.other);
            return "another app: " + i.getAction() + (i.getData() != null ? " " + i.getData() : "")
                    + " (answer with \"picture FILE\" or \"back\")";
        }
        View w = frontWindow();
        String name = top.activity.getClass().getSimpleName();
        if (w == top.activity.getWindow().getDecorView()) {
            return name;
        }
        return (w.getClass().getSimpleName().contains("Popup") ? "pop-up" : "dialog") + " over " + name;
    }

    private static Intent inner(Intent i) {
        Intent chosen = Intent.ACTION_CHOOSER.equals(i.getAction()) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : null;
        return chosen != null ? chosen : i;
    }

    /** The views a tap can reach, in screen order: the front window, with the current child of each activity group. */
    private List<View> roots() {
        List<View> roots = new ArrayList<View>();
        View w = frontWindow();
        if (w != null) {
            roots.add(w);
            if (w == top().activity.getWindow().getDecorView()) {
                children(top().activity, roots);
            }
        }
        return roots;
    }

    /** An activity group's current child window, if shown but not inside the group's own window. */
    private void children(Activity a, List<View> roots) {
        if (a instanceof ActivityGroup) {
            Activity child = ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
            if (child != null) {
                View decor = child.getWindow().getDecorView();
                if (visible(decor) && !inside(decor, roots)) {
                    roots.add(decor);
                }
                children(child, roots);
            }
        }
    }

    private static boolean inside(View v, List<View> roots) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (roots.contains(p)) {
                return true;
            }
        }
        return false;
    }

    /** Shown, and not scrolled off to the side (the other pages of a pager). */
    private static boolean visible(View v) {
        if (!v.isShown()) {
            return false;
        }
        int width = v.getRootView().getWidth();
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        return width == 0 || (loc[0] < width && loc[0] + Math.max(v.getWidth(), 1) > 0);
    }

    private void show() {
        StringBuilder out = new StringBuilder("== " + frontName() + "\n");
        Map<View, Activity> childWindows = new IdentityHashMap<View, Activity>();
        for (Screen s : mStack) {
            if (s.activity != null) {
                groupChildren(s.activity, childWindows);
            }
        }
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            dump(roots.get(i), "  ", out, childWindows);
        }
        Screen top = top();
        if (top != null && top.other != null) {
            Intent i = inner(top.other);
            out.append("  request: ").append(i).append(i.getExtras() != null ? " " + i.getExtras() : "").append('\n');
        }
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        if (!all.isEmpty()) {
            out.append("  status bar: ").append(all.size()).append(" notification(s), \"notify\" lists them\n");
        }
        System.out.print(out);
    }

    private static void groupChildren(Activity a, Map<View, Activity> out) {
        if (a instanceof ActivityGroup) {
            Map<String, Object> records = ReflectionHelpers.getField(((ActivityGroup) a).getLocalActivityManager(), "mActivities");
            for (Object record : records.values()) {
                Activity child = ReflectionHelpers.getField(record, "activity");
                if (child != null) {
                    out.put(child.getWindow().getDecorView(), child);
                    groupChildren(child, out);
                }
            }
        }
    }

    private void dump(View v, String indent, StringBuilder out, Map<View, Activity> childWindows) {
        if (!visible(v)) {
            return;
        }
        Activity child = childWindows.get(v);
        if (child != null) {
            out.append(indent).append("-- ").append(child.getClass().getSimpleName()).append('\n');
            indent += "  ";
        }
        String line = describe(v);
        if (line != null) {
            out.append(indent).append(line).append('\n');
        }
        if (v instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) v;
            for (int i = 0; i < av.getChildCount(); i++) {
                View row = av.getChildAt(i);
                if (!visible(row)) {
                    continue;
                }
                out.append(indent).append("  [").append(rowName(av, av.getFirstVisiblePosition() + i)).append("]\n");
                dump(row, indent + "    ", out, childWindows);
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent, out, childWindows);
            }
        }
    }

    /** "id Type "text" [x]" for views with an id, a text or a checked state. */
    private static String describe(View v) {
        String id = idName(v);
        String text = null;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            text = '"' + tv.getText().toString().replace("\n", "\\n") + '"';
            if (tv.getText().length() == 0 && tv.getHint() != null) {
                text += " (hint \"" + tv.getHint() + "\")";
            } else if (tv.getText().length() == 0 && id == null) {
                text = null;
            }
        }
        String state = v instanceof Checkable ? (((Checkable) v).isChecked() ? "[x]" : "[ ]") : null;
        if (id != null && id.startsWith("android:") && text == null && state == null && !v.isClickable()) {
            id = null; // the frames of the system's window and dialogs
        }
        String image = v instanceof android.widget.ImageView ? image(((android.widget.ImageView) v)) : null;
        if (id == null && text == null && state == null && image == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(id == null ? "-" : id).append(' ').append(typeName(v));
        if (text != null) {
            sb.append(' ').append(text);
        }
        if (state != null) {
            sb.append(' ').append(state);
        }
        if (v instanceof AdapterView) {
            sb.append(" (").append(((AdapterView<?>) v).getCount()).append(" rows)");
            if (v.getBackground() instanceof android.graphics.drawable.BitmapDrawable) {
                sb.append(" [background picture ").append(v.getBackground().getIntrinsicWidth()).append('x')
                        .append(v.getBackground().getIntrinsicHeight()).append(']');
            }
        }
        boolean inRow = false;
        for (android.view.ViewParent p = v.getParent(); p instanceof View && !inRow; p = p.getParent()) {
            inRow = p instanceof AdapterView;
        }
        if (text != null && inRow) {
            // a text of a list row (a message, a name): its size, as the screen shows it
            sb.append(String.format(java.util.Locale.US, " (%.0fsp)", ((TextView) v).getTextSize() / v.getResources().getDisplayMetrics().scaledDensity));
        }
        if (image != null) {
            sb.append(' ').append(image);
        }
        if (!(v instanceof Checkable) && v.isSelected()) {
            sb.append(" (selected)");
        }
        if (!v.isEnabled()) {
            sb.append(" (disabled)");
        }
        return sb.toString();
    }

    /** What an image shows: its drawable's name, or "[picture WxH]" for a picture. */
    private static String image(android.widget.ImageView v) {
        android.graphics.drawable.Drawable d = v.getDrawable();
        if (d == null) {
            return null;
        }
        int res = shadowOf(d).getCreatedFromResId();
        if (res <= 0) {
            res = ReflectionHelpers.getField(v, "mResource");
        }
        if (res > 0) {
            try {
                return "[drawable " + v.getResources().getResourceEntryName(res) + "]";
            } catch (Exception e) {
                // not a resource of the app
            }
        }
        return d instanceof android.graphics.drawable.BitmapDrawable
                ? "[picture " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() + "]" : null;
    }

    private static String typeName(View v) {
        Class<?> c = v.getClass();
        while (c.getSimpleName().isEmpty()) {
            c = c.getSuperclass();
        }
        return c.getSimpleName();
    }

    private static String idName(View v) {
        int id = v.getId();
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null; // none, or one set in code (no resource: looking it up only logs "Invalid ID")
        }
        try {
            String name = v.getResources().getResourceEntryName(id);
            return "android".equals(v.getResources().getResourcePackageName(id)) ? "android:" + name : name;
        } catch (Exception e) {
            return null;
        }
    }

    private static String rowName(AdapterView<?> av, int position) {
        if (av instanceof ListView && position < ((ListView) av).getHeaderViewsCount()) {
            return "header " + position;
        }
        if (av instanceof ListView && position >= av.getCount() - ((ListView) av).getFooterViewsCount()) {
            return "footer " + position;
        }
        if (av instanceof ExpandableListView) {
            long packed = ((ExpandableListView) av).getExpandableListPosition(position);
            int group = ExpandableListView.getPackedPositionGroup(packed);
            if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                return group + "." + ExpandableListView.getPackedPositionChild(packed);
            }
            if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                return String.valueOf(group);
            }
        }
        return String.valueOf(position);
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                if (t.length() > 0) {
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ what the user does

    /** A command mistyped: nothing reaches the app. */
    private static class Usage extends RuntimeException {
        Usage(String message) {
            super(message);
        }
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Usage("not a number: " + s);
        }
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        String cmd = w[0];
        String rest = line.substring(cmd.length()).trim();
        int needs = cmd.matches("row|longrow") ? 2 : cmd.matches("type|enter|click|longclick|swipe|wait|server|log") ? 1 : 0;
        if (w.length - 1 < needs) {
            throw new Usage("\"" + cmd + "\" needs more; \"help\" lists the commands");
        }
        if (cmd.equals("help")) {
            System.out.println(HELP);
        } else if (cmd.equals("show")) {
            settle();
            show();
        } else if (cmd.equals("wait")) {
            long end = System.currentTimeMillis() + number(w[1]);
            while (System.currentTimeMillis() < end) {
                Thread.sleep(Math.max(1, Math.min(10, end - System.currentTimeMillis())));
                pump();
            }
        } else if (cmd.equals("type")) {
            View v = find(w[1], 0);
            if (v instanceof TextView && v.isEnabled()) {
                // The whole text is set in one setText call with no key events, so a TextWatcher
                // sees one change instead of one per key, as a keyboard on Android would give.
                v.requestFocus();
                ((TextView) v).setText(w.length > 2 ? w[2] : "");
                if (v instanceof EditText) {
                    ((EditText) v).setSelection(((EditText) v).getText().length());
                }
            } else if (v != null) {
                System.out.println("[device] " + w[1] + " takes no text");
            }
        } else if (cmd.equals("enter")) {
            View v = find(w[1], 0);
            if (v instanceof TextView) {
                int action = ((TextView) v).getImeOptions() & EditorInfo.IME_MASK_ACTION;
                ((TextView) v).onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
            }
        } else if (cmd.equals("click") || cmd.equals("longclick")) {
            View v = find(w[1], w.length > 2 ? number(w[2]) : 0);
            if (v != null) {
                tap(v, cmd.equals("longclick"));
            }
        } else if (cmd.equals("row") || cmd.equals("longrow")) {
            row(w[1], w[2].trim(), cmd.equals("longrow"));
        } else if (cmd.equals("swipe")) {
            View v = find(w[1], 0);
            if (v != null) {
                swipe(v, !"right".equals(rest.substring(w[1].length()).trim()));
            }
        } else if (cmd.equals("pinch")) {
            View v = find(w[1], 0);
            if (v != null) {
                pinch(v, !"in".equals(rest.substring(w[1].length()).trim()));
            }
        } else if (cmd.equals("back")) {
            key(KeyEvent.KEYCODE_BACK);
        } else if (cmd.equals("menu")) {
            key(KeyEvent.KEYCODE_MENU);
        } else if (cmd.equals("picture")) {
            picture(rest.isEmpty() ? null : rest);
        } else if (cmd.equals("notify")) {
            notifications(rest.isEmpty() ? -1 : number(rest));
        } else if (cmd.equals("launch")) {
            if (mStack.isEmpty()) {
                launch();
            } else if (mHome) {
                mHome = false;
                bringBack(top());
            }
        } else if (cmd.equals("server")) {
            try {
                Object answer = Server.get().command(rest);
                if (answer != null) {
                    System.out.println(answer);
                }
            } catch (Exception e) {
                System.out.println("[server] " + e);
            }
        } else if (cmd.equals("http") && rest.startsWith("update ")) {
            String[] kv = rest.substring(7).trim().split("\\s+", 2);
            mWeb.update(kv[0], kv.length > 1 ? kv[1] : null);
        } else if (cmd.equals("http")) {
            System.out.print(mWeb.records());
        } else if (cmd.equals("log")) {
            ShadowLog.stream = w[1].equals("on") ? System.out : null;
        } else {
            throw new Usage("unknown command; \"help\" lists them");
        }
    }

    /** A moment for the screen to lay itself out. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            Thread.sleep(10);
            pump();
        }
    }

    /** The K-th visible view with that id name on the screen in front. */
    private View find(String id, int k) throws InterruptedException {
        settle();
        List<View> found = new ArrayList<View>();
        for (View root : roots()) {
            collect(root, id, found);
        }
        if (found.size() <= k) {
            System.out.println("[device] no " + id + (k > 0 ? " #" + k : "") + " on the screen");
            return null;
        }
        return found.get(k);
    }

    private static void collect(View v, String id, List<View> found) {
        if (!visible(v)) {
            return;
        }
        if (id.equals(idName(v)) || v instanceof TextView && id.equals('"' + ((TextView) v).getText().toString() + '"')) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, found);
            }
        }
    }

    /** A tap lands on the view or the nearest parent that takes it; inside a list, on the row. */
    private void tap(View v, boolean longPress) {
        for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
            if (longPress ? t.isLongClickable() : t.isClickable()) {
                if (!t.isEnabled()) {
                    System.out.println("[device] " + idName(v) + " is disabled");
                } else if (longPress) {
                    t.performLongClick();
                } else {
                    // performClick calls the click listener without any touch events, so onTouch
                    // listeners and the pressed state that a finger on Android passes through are
                    // skipped.
                    t.performClick();
                }
                return;
            }
            if (t.getParent() instanceof AdapterView) {
                AdapterView<?> av = (AdapterView<?>) t.getParent();
                tapRow(av, av.getPositionForView(t), t, longPress);
                return;
            }
        }
        if (v != null) {
            System.out.println("[device] nothing there takes a " + (longPress ? "long press" : "tap"));
        }
    }

    private void row(String listId, String which, boolean longPress) throws InterruptedException {
        View v = find(listId, 0);
        if (!(v instanceof AdapterView)) {
            System.out.println("[device] " + listId + " is not a list");
            return;
        }
        AdapterView<?> av = (AdapterView<?>) v;
        int position;
        if (av instanceof ExpandableListView) {
            String[] gc = which.split("\\.");
            long packed = gc.length > 1
                    ? ExpandableListView.getPackedPositionForChild(number(gc[0]), number(gc[1]))
                    : ExpandableListView.getPackedPositionForGroup(number(gc[0]));
            position = ((ExpandableListView) av).getFlatListPosition(packed);
        } else {
            position = number(which);
        }
        if (position < 0 || position >= av.getCount()) {
            System.out.println("[device] no row " + which + " in " + listId);
            return;
        }
        if (position < av.getFirstVisiblePosition() || position > av.getLastVisiblePosition()) {
            av.setSelection(position);
            pump();
        }
        View rowView = av.getChildAt(position - av.getFirstVisiblePosition());
        tapRow(av, position, rowView, longPress);
    }

    private void tapRow(AdapterView<?> av, int position, View rowView, boolean longPress) {
        long id = av.getItemIdAtPosition(position);
        if (rowView != null && (longPress ? rowView.isLongClickable() && longClickListener(rowView) == null
                : rowView.isClickable() && !rowView.hasOnClickListeners()) && content(rowView, longPress)) {
            // a row that takes taps but does nothing with them: the finger is on what in it does
            return;
        }
        if (rowView != null && (longPress ? rowView.isLongClickable() : rowView.isClickable())) {
            // a row that takes taps itself gets them, as under a finger
            if (longPress) {
                rowView.performLongClick();
            } else {
                rowView.performClick();
            }
        } else if (!longPress) {
            av.performItemClick(rowView, position, id);
        } else if (av.getOnItemLongClickListener() == null
                || !av.getOnItemLongClickListener().onItemLongClick(av, rowView, position, id)) {
            av.showContextMenuForChild(rowView);
        }
    }

    private static Object longClickListener(View v) {
        Object info = ReflectionHelpers.getField(v, "mListenerInfo");
        return info == null ? null : ReflectionHelpers.getField(info, "mOnLongClickListener");
    }

    /** Taps the first view shown inside v that does something with it: a listener, or a link in a text. */
    private static boolean content(View v, boolean longPress) {
        if (!visible(v)) {
            return false;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (content(((ViewGroup) v).getChildAt(i), longPress)) {
                    return true;
                }
            }
        }
        if (longPress ? longClickListener(v) != null : v.hasOnClickListeners()) {
            return longPress ? v.performLongClick() : v.performClick();
        }
        if (!longPress && v instanceof TextView && ((TextView) v).getText() instanceof android.text.Spanned) {
            android.text.Spanned text = (android.text.Spanned) ((TextView) v).getText();
            android.text.style.ClickableSpan[] links = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class);
            if (links.length > 0) {
                links[0].onClick(v);
                return true;
            }
        }
        return false;
    }

    /** A finger drawn across the view, to the left (to the next page) or to the right. */
    private void swipe(View v, boolean left) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        float y = loc[1] + v.getHeight() / 2f;
        float from = loc[0] + v.getWidth() * (left ? 0.8f : 0.2f);
        float to = loc[0] + v.getWidth() * (left ? 0.2f : 0.8f);
        long t = SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 5; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** Two fingers on the view, drawn apart (out) or together, in five steps. */
    private void pinch(View v, boolean out) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        float x = loc[0] + v.getWidth() / 2f;
        float y = loc[1] + v.getHeight() / 2f;
        float near = v.getWidth() / 8f;
        float far = v.getWidth() / 3f;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = y;
        }
        long t = SystemClock.uptimeMillis();
        View root = v.getRootView();
        for (int step = 0; step <= 6; step++) {
            float d = out ? near + (far - near) * Math.min(step, 5) / 5 : far - (far - near) * Math.min(step, 5) / 5;
            coords[0].x = x - d;
            coords[1].x = x + d;
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : step == 6 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            int count = step == 0 ? 1 : 2;
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void key(int code) throws Exception {
        Screen top = top();
        if (mHome) {
            return;
        }
        if (top != null && top.other != null) {
            if (code == KeyEvent.KEYCODE_BACK) {
                end(top, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        View w = frontWindow();
        if (w != null) {
            w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    /** Tells the view animations set on the screen in front, once each. */
    private void animations(View v) {
        if (v == null || !v.isShown()) {
            return;
        }
        for (android.view.animation.Animation a : shadowOf(v).getAnimations()) {
            if (mAnimations.put(a, true) == null) {
                String id = idName(v);
                System.out.println("[animation] " + (id == null ? typeName(v) : id) + ": " + a.getClass().getSimpleName()
                        + " for " + a.getDuration() + " ms");
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                animations(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** The other app in front answers with a picture, as the camera, a gallery or the crop screen would. */
    private void picture(String path) throws Exception {
        Screen top = top();
        if (top == null || top.other == null || mHome) {
            System.out.println("[device] no camera, gallery or crop screen in front");
            return;
        }
        Intent request = inner(top.other);
        String action = request.getAction();
        File file = path == null ? null : new File(path);
        if (file != null && !file.isFile()) {
            System.out.println("[device] no file " + path);
            return;
        }
        Intent data = new Intent();
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action) && file != null) {
            if (output != null) {
                copy(file, new File(Gallery.path(output)));
                data = null;
            } else {
                // The whole picture goes into the data extra at its own size, unlike the camera on
                // Android, which returns only a small thumbnail there.
                data.putExtra("data", BitmapFactory.decodeFile(file.getPath()));
            }
        } else if ((Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action)) && file != null) {
            data.setData(Gallery.add(file));
        } else if ("com.android.camera.action.CROP".equals(action)) {
            File source = file != null ? file : new File(Gallery.path(request.getData()));
            Bitmap bitmap = BitmapFactory.decodeFile(source.getPath());
            int x = request.getIntExtra("outputX", 0);
            int y = request.getIntExtra("outputY", 0);
            if (bitmap != null && x > 0 && y > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, x, y, true);
            }
            if (output != null && bitmap != null) {
                FileOutputStream out = new FileOutputStream(output.getPath());
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            }
            if (request.getBooleanExtra("return-data", false)) {
                data.putExtra("data", bitmap);
            }
        } else {
            System.out.println("[device] the screen in front takes no picture" + (file == null ? " without a FILE" : ""));
            return;
        }
        end(top, Activity.RESULT_OK, data);
    }

    private static void copy(File from, File to) throws Exception {
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void notifications(int n) throws Exception {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        if (n < 0) {
            for (int i = 0; i < all.size(); i++) {
                Bundle extras = all.get(i).extras;
                System.out.println("  [" + i + "] " + extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        } else if (n < all.size() && all.get(n).contentIntent != null) {
            all.get(n).contentIntent.send();
            // as the system does: a tapped notification built with setAutoCancel(true) leaves the status bar
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                if (sbn.getNotification() == all.get(n) && (all.get(n).flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    nm.cancel(sbn.getTag(), sbn.getId());
                }
            }
        } else {
            System.out.println("[device] no notification " + n + " to tap");
        }
    }

    // ------------------------------------------------------------------ the system's hooks

    /** The phone's gallery: pictures handed to the app, as the media provider serves them (_id, _data, ...). */
    public static class Gallery extends ContentProvider {
        private static final List<String> sPaths = new ArrayList<String>();

        static synchronized Uri add(File picture) throws Exception {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File copy = new File(dir, picture.getName());
            Device.copy(picture, copy);
            return add(copy.getPath());
        }

        static synchronized Uri add(String path) {
            sPaths.add(path);
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sPaths.size());
        }

        static synchronized String path(Uri uri) {
            if ("file".equals(uri.getScheme())) {
                return uri.getPath();
            }
            long id = ContentUris.parseId(uri);
            return id >= 1 && id <= sPaths.size() ? sPaths.get((int) id - 1) : null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String path = path(uri);
            if (path == null) {
                return null;
            }
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "_data", "_display_name", "mime_type"});
            c.addRow(new Object[] {ContentUris.parseId(uri), path, new File(path).getName(), "image/jpeg"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri here is typed image/jpeg, a directory uri as well as a single picture,
            // unlike Android's media provider, which gives a directory its own
            // vnd.android.cursor.dir type.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is stored and null comes back, unlike Android's media provider, where an
            // insert adds a row and returns its uri. delete and update below likewise change
            // nothing and report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        /** MediaStore.scanFile: the system hands a camera a file:// output of an old app as this gallery's uri. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            if ("scan_file".equals(method)) {
                out.putParcelable(Intent.EXTRA_STREAM, add(arg));
            }
            return out;
        }
    }

    /** The microphone: the user talking (a voice-like tone), read as fast as time passes; what a full buffer can't hold is lost. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private short[] mVoice = new short[0];
        private long mStart;
        private long mRead;

        synchronized Microphone at(int rate) {
            if (mVoice.length != rate) {
                mVoice = VoiceCodec.talk(rate, 1, 200);
            }
            return this;
        }

        @Override
        public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            int rate = mVoice.length;
            long now = System.nanoTime();
            if (mStart == 0 || now - (mStart + mRead * 1000000000L / rate) > 250000000L) {
                mStart = now - mRead * 1000000000L / rate;
            }
            int n = size / 2;
            long wait = mStart + (mRead + n) * 1000000000L / rate - now;
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            for (int i = 0; i < n; i++) {
                short s = mVoice[(int) ((mRead + i) % rate)];
                data[offset + 2 * i] = (byte) s;
                data[offset + 2 * i + 1] = (byte) (s >> 8);
            }
            mRead += n;
            return 2 * n;
        }
    }

    /** The speaker: what the app plays (16-bit), told as stretches of sound once 300 ms pass without any. */
    static class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
        private long mSamples;
        private double mSquares;
        private int mRate;
        private long mLast;

        @Override
        public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            double squares = 0;
            for (int i = 0; i + 1 < data.length; i += 2) {
                double s = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
                squares += s * s;
            }
            if (squares > 0) {
                mSamples += data.length / 2;
                mSquares += squares;
                mRate = format.getSampleRate();
                mLast = System.currentTimeMillis();
            }
        }

        synchronized String ended() {
            if (mSamples == 0 || System.currentTimeMillis() - mLast < 300) {
                return null;
            }
            String s = String.format(java.util.Locale.US, "the speaker played %.2f s at %d Hz, level %.1f dBFS",
                    (double) mSamples / mRate, mRate, 20 * Math.log10(Math.sqrt(mSquares / mSamples) / 32768.0));
            mSamples = 0;
            mSquares = 0;
            return s;
        }
    }

    /** As on a phone, the app can't cancel the notification of a service in the foreground; the service's stopForeground can. */
    @Implements(NotificationManager.class)
    public static class StatusBar extends ShadowNotificationManager {

        @Implementation
        @Override
        protected void cancel(String tag, int id) {
            Device d = sDevice;
            if (d != null && tag == null) {
                for (ServiceController<? extends Service> sc : d.mServices.values()) {
                    ShadowService service = Shadow.extract(sc.get());
                    if (service.getLastForegroundNotificationId() == id && !service.isForegroundStopped()) {
                        return;
                    }
                }
            }
            super.cancel(tag, id);
        }
    }

    /** The system's part for services: a started or bound service is created on the main thread before the call returns. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class SystemServices extends ShadowContextImpl {

        @Implementation
        @Override
        protected ComponentName startService(final Intent service) {
            // The service is created and its onStartCommand run before startService returns; a
            // caller off the main thread waits up to 10 s for this. On Android, startService
            // returns first and the service is created later on the main thread.
            ComponentName cn = super.startService(service);
            final Device d = sDevice;
            if (d != null) {
                d.onMain(new Runnable() {
                    @Override
                    public void run() {
                        d.serviceStarted(service, true);
                    }
                });
            }
            return cn;
        }

        /** A bind that creates is answered on the main thread once the service is there, with its binder. */
        @Implementation
        @Override
        protected boolean bindService(final Intent service, final ServiceConnection conn, final int flags) {
            final Device d = sDevice;
            if (d == null || (flags & Context.BIND_AUTO_CREATE) == 0) {
                return super.bindService(service, conn, flags);
            }
            final boolean[] bound = {true};
            d.onMain(new Runnable() {
                @Override
                public void run() {
                    // The service is created before bindService returns, unlike Android, where
                    // creation follows later on the main thread.
                    d.serviceStarted(service, false);
                    bound[0] = SystemServices.super.bindService(service, conn, flags);
                }
            });
            return bound[0];
        }

        @Implementation
        @Override
        protected boolean stopService(final Intent service) {
            boolean stopped = super.stopService(service);
            final Device d = sDevice;
            if (d != null) {
                d.onMain(new Runnable() {
                    @Override
                    public void run() {
                        d.serviceStopped(service);
                    }
                });
            }
            return stopped;
        }
    }

    /** Notes who gets the result of each activity the app starts (a child of an activity group gets its own). */
    @Implements(android.app.Instrumentation.class)
    public static class SystemActivities extends ShadowInstrumentation {

        @Implementation
        @Override
        protected android.app.Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            Device d = sDevice;
            if (d != null) {
                Start start = new Start();
                start.target = target;
                start.requestCode = requestCode;
                synchronized (d.mStarts) {
                    d.mStarts.put(intent, start);
                }
            }
            return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
        }

        /** Robolectric's getParent() knows only a parent set by hand: a group's child gets the group it was started in. */
        @Implementation
        protected void callActivityOnCreate(Activity activity, Bundle icicle) {
            Activity parent = ReflectionHelpers.getField(activity, "mParent");
            if (parent != null) {
                shadowOf(activity).setParent(parent);
            }
            Shadow.directlyOn(realObject, android.app.Instrumentation.class, "callActivityOnCreate",
                    ClassParameter.from(Activity.class, activity), ClassParameter.from(Bundle.class, icicle));
        }
    }
}
