package braderix.pack.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import JNI.pack.ProtoInterface;
import braderix.im.IMMgr;
import braderix.pack.R;
import standin.Device;
import standin.Server;

/**
 * What the jobs' tests share: the phone (each test boots it after the app's last process died),
 * the user's common steps on it, waiting for the app, and looks at its screen and status bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.SystemServices.class, Device.SystemActivities.class, Device.StatusBar.class})
public abstract class JobSteps {

    /**
     * The app's process ends with the test, while Robolectric still holds what the test's app
     * registered: its service's receivers unregister and its timers stop as they would.
     */
    @After
    public void processEnds() throws Exception {
        Device.newProcess();
    }

    /** The phone switched on, the app's start (its update check) over: the login screen. */
    static Device started() throws Exception {
        final Device d = Device.boot();
        until(d, () -> d.front() instanceof LoginActivity);
        return d;
    }

    /** Logged in as that account (its password: the name and 123), a new user: the guide in front. */
    static Device signedIn(String account) throws Exception {
        final Device d = started();
        d.run("type login_account " + account, "type login_password " + account + "123", "click login_enter");
        until(d, () -> d.front() instanceof AppGuideActivity);
        return d;
    }

    /** Logged in as that account, past the guide: the main screen. */
    static Device loggedIn(String account) throws Exception {
        final Device d = signedIn(account);
        d.run("back");
        until(d, () -> d.front() instanceof MainActivityGroup);
        return d;
    }

    /**
     * Logged in as that account, on the friends tab once its list shows the friends from the server
     * and each has its account and nick (fetched after the list itself).
     */
    static Device onFriendsTab(String account) throws Exception {
        final Device d = loggedIn(account);
        d.run("click main_tags_frd");
        until(d, () -> {
            View list = find(d.front().getWindow().getDecorView(), v -> v.getId() == R.id.friends_list);
            return list != null && ((ExpandableListView) list).getExpandableListAdapter() != null
                    && ((ExpandableListView) list).getExpandableListAdapter().getChildrenCount(0) > 0
                    && im().allFrdstoList().stream().allMatch(r -> !TextUtils.isEmpty(r.getAccount()));
        });
        return d;
    }

    /** Into that voice group by its id (or short id) from the main screen's voice-group page, once in its channel. */
    static void join(final Device d, final String group) throws Exception {
        d.run("type vgs_main_channel_id " + group, "click vgs_main_join_channel");
        until(d, () -> {
            ProtoInterface pi = ProtoInterface.getInstance();
            return d.front() instanceof SingleVgActivityGroup && pi.getCurChannelID_jni() > 0
                    && (group.equals(String.valueOf(pi.getCurSessionID_jni())) || group.equals(String.valueOf(pi.getCurAliasSessionID_jni())));
        });
        d.run("wait 500");
    }

    /**
     * Lets time pass on the device until the app has done it (a look that fails, as on a screen
     * not there yet, is a "not yet"); fails after 60 s, long enough for a busy machine.
     */
    static void until(Device d, Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; ; d.run("wait 100")) {
            RuntimeException why = null;
            try {
                if (done.call()) {
                    return;
                }
            } catch (RuntimeException e) {
                why = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in 60 s; in front: " + d.front(), why);
            }
        }
    }

    static String str(int id, Object... args) {
        return args.length == 0 ? RcApplication.getContext().getString(id) : RcApplication.getContext().getString(id, args);
    }

    /** A line to the server stand-in (another account acts, or "who"); its answer. */
    static String server(String line) {
        return String.valueOf(Server.get().command(line));
    }

    static IMMgr im() {
        return ProtoInterface.getInstance().getIMMgr();
    }

    /** A page (child activity) of the activity group in front. */
    static Activity page(Device d, String tag) {
        return ((ActivityGroup) d.front()).getLocalActivityManager().getActivity(tag);
    }

    /** What a page of the activity group in front shows. */
    static View pageView(Device d, String tag) {
        return page(d, tag).getWindow().getDecorView();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The text of the app's dialog in front ("" for none). */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.rc_dialog_edittext_text);
        return text == null ? "" : ((TextView) text).getText().toString();
    }

    /** The texts shown under a view, each followed by "|". */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.isShown()) {
            sb.append(((TextView) v).getText()).append('|');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The texts of the views shown under v with this id. */
    static List<String> texts(View v, final int id) {
        List<String> out = new ArrayList<String>();
        for (View t : all(v, w -> w.getId() == id && w instanceof TextView)) {
            out.add(((TextView) t).getText().toString());
        }
        return out;
    }

    /** The texts of the views with this id on the screen in front, its pages included. */
    static List<String> texts(Device d, int id) {
        return texts(d.front().getWindow().getDecorView(), id);
    }

    /** The first view of that type shown under v. */
    static <T extends View> T find(View v, Class<T> type) {
        return type.cast(find(v, type::isInstance));
    }

    /** The text view shown under v with that text. */
    static TextView find(View v, final String text) {
        return (TextView) find(v, w -> w instanceof TextView && text.equals(((TextView) w).getText().toString()));
    }

    static View find(View v, Predicate<View> which) {
        List<View> found = all(v, which);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<View> all(View v, Predicate<View> which) {
        List<View> out = new ArrayList<View>();
        if (v.isShown() && which.test(v)) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) v).getChildAt(i), which));
            }
        }
        return out;
    }

    /** The status bar's notifications. */
    static List<Notification> statusBar() {
        NotificationManager nm = (NotificationManager) RcApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** Taps the status-bar notification whose title is that, once it is there. */
    static void tapNotification(Device d, String title) throws Exception {
        until(d, () -> titled(title) >= 0);
        d.run("notify " + titled(title), "wait 300");
    }

    private static int titled(String title) {
        List<Notification> all = statusBar();
        for (int i = 0; i < all.size(); i++) {
            if (title.equals(String.valueOf(all.get(i).extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return i;
            }
        }
        return -1;
    }
}
