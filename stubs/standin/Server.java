/*
 * Stands in for the servers behind the native library proto-jni: the login
 * server, the IM server, the proxy calls and the voice-group servers. ShadowProtoInterface (the
 * stand-in for the library itself) hands every native call of the app to this one server state
 * and delivers the callbacks queued here from keeplive(). The data (accounts, friendships,
 * blocks, voice groups) comes from stubs/server-data.json, read from the working directory.
 * Every answer is computed from that data and from what was done since: the device's account is
 * one client; every other account is played here, and the device makes them act through
 * command(). All methods are synchronized, and no callback is made while the lock is held.
 *
 * Commands (one line each; <group> is a voice group's id or short id):
 *   as <name> msg <to> <text>            send an IM message to <to> (stored if <to> is not logged in)
 *   as <name> add <to> [text]            ask <to> to become a friend
 *   as <name> accept <from> [group]      accept <from>'s friend request (into that friend group)
 *   as <name> decline <from>             decline <from>'s friend request
 *   as <name> online [show] | offline    go online (show 0 normal, 1 away, 2 chat, 3 busy, 4 xa) or offline
 *   as <name> shake <to>                 send <to> a window shake
 *   as <name> picture <to> <file>        send <to> a picture: uploaded to the HTTP stand-in, sent as its URL
 *   as <name> hang                       its client hangs: still online, it confirms no message ("online" ends it)
 *   as <name> portrait <file>            upload a portrait to the HTTP stand-in
 *   as <name> vgportrait <group> <file>  upload a voice group's portrait to the HTTP stand-in
 *   as <name> invite <to> [<group>]      invite <to> by IM into <group> (default: the group <name> is in)
 *   as <name> memberinvite <to> <group> [reason]   invite <to> to become a member of <group> (managers)
 *   as <name> approve <who> <group>      accept <who>'s application for membership (managers)
 *   as <name> reject <who> <group>       turn it down
 *   as <name> join <group> [channel]     enter a voice group (channel 1, the hall, by default)
 *   as <name> move <channel>             go to another channel of that group
 *   as <name> leave                      leave the voice group
 *   as <name> say <text>                 type a text into the voice group's channel
 *   as <name> talk [seconds] [hz]        talk into the channel: a voice-like tone, Opus-coded (2 s, a tone of its own)
 *   as <name> queue | unqueue            join or leave the channel's mic queue
 *   as <name> style <0|1|2>              set the channel's mode: free, chair, mic queue (managers)
 *   as <name> micmute <on|off>           freeze or release the mic queue (managers)
 *   as <name> vgkick <who>               put <who> out of the voice group (a higher role is needed)
 *   as <name> inbox                      what <name> got by IM since the last look (messages, requests, answers)
 *   as <name> heard                      what <name> heard in its voice group since the last look (texts, voice)
 *   kick                                 log the device's account off (link status 10, KICKOFF)
 *   who                                  the logged-in account, who is online (with friends, remarks, blocks), who is in which group
 *   help                                 this list
 * The device's own account cannot be played with "as": it acts through the app.
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import braderix.im.IMUtility;
import braderix.im.ImWire;
import braderix.utils.im.IMMessageUtil;

public class Server {

    static final String DATA_FILE = "stubs/server-data.json";

    /** getSession's pid of the groups one owns or is a member of, and of one's favourites. */
    static final int PID_MINE = 1000000004;
    static final int PID_FAVORITE = 1000000000;

    static final int ROLE_VISITOR = 20;
    static final int ROLE_MEMBER = 100;
    static final int ROLE_MANAGER = 150;
    static final int ROLE_OWNER = 255;

    /** Link statuses (ILinkEvent) and session statuses (ISessionEvent) this server gives. */
    static final int LINK_OK = 5;
    static final int LINK_PASSWORD = 6;
    static final int LINK_KICKOFF = 10;
    static final int LINK_NO_USER = 19;
    static final int SESSION_NETBROKEN = 3;
    static final int SESSION_KICKOFF = 6;
    static final int SESSION_JOIN_KICKOFF = 7;
    static final int SESSION_TOOMANYUSR = 9;
    static final int SESSION_PASSWDERROR = 10;
    static final int SESSION_NOTMEMBER = 11;
    static final int SESSION_NOTEXIST = 13;

    /** Voice frames are 80 ms, the block AudioProcess records and plays. */
    static final int FRAME_MS = 80;
    static final int MAX_HEARD_FRAMES = 400;

    private static Server sInstance;
    private static Object sApplication;

    /**
     * The server state; a new one, read afresh from the data file, for each new Robolectric
     * application (each test), since the app's own state starts anew there too.
     */
    public static synchronized Server get() {
        Object app = RuntimeEnvironment.application;
        if (sInstance == null || (sApplication != null && app != null && app != sApplication)) {
            try {
                String text = new String(Files.readAllBytes(new File(DATA_FILE).toPath()), StandardCharsets.UTF_8);
                sInstance = new Server(new JSONObject(text));
            } catch (Exception e) {
                throw new IllegalStateException("cannot read " + DATA_FILE + ": " + e, e);
            }
        }
        if (app != null) {
            sApplication = app;
        }
        return sInstance;
    }

    // ------------------------------------------------------------------------------ data

    static class Friend {
        String group;
        String remark;

        Friend(String group, String remark) {
            this.group = group;
            this.remark = remark;
        }
    }

    /** A friend request waiting for an answer. */
    static class Request {
        int from;
        int to;
        String message;
        String group;
        String remark;
        /** The request as kept for the addressee's next login, until it is answered. */
        byte[] kept;
    }

    static class Account {
        String name;
        String password;
        int uid;
        String nick;
        String sign;
        int sex;
        String birth;
        int area;
        String intro;
        int points;
        boolean online;
        /** its client hangs: online, but it confirms nothing */
        boolean hung;
        int show;
        String client;
        List<Integer> favorites = new ArrayList<Integer>();
        Map<Integer, Friend> friends = new LinkedHashMap<Integer, Friend>();
        Set<Integer> blocked = new HashSet<Integer>();
        /** IM packets and proxy notices kept for the next time this account logs in. */
        List<byte[]> pendingIm = new ArrayList<byte[]>();
        List<String> pendingNotices = new ArrayList<String>();
        /** What this account got, for "inbox". */
        List<String> inbox = new ArrayList<String>();
        /** What this account heard in a voice group, for "heard". */
        List<String> heardTexts = new ArrayList<String>();
        List<byte[]> heardVoice = new ArrayList<byte[]>();
        long heardSince;
        int nextMessageId = 1;
    }

    static class Channel {
        int id;
        String name;
        int parent;
        int order;
        int access;
        String password;
        int style;
        int micTime;
        int text;
        int rate;
        int maxUsers;
        boolean queueMembersOnly;
        boolean micMuted;
        List<Integer> queue = new ArrayList<Integer>();
        long headSince;
        long frozenLeft;
    }

    static class Group {
        int id;
        int shortId;
        String name;
        int owner;
        boolean isPublic;
        boolean membersOnly;
        String password;
        int maxUsers;
        String applyPolicy;
        int textMaxLength;
        int textInterval;
        int textInitWait;
        Set<Integer> banned = new HashSet<Integer>();
        Map<Integer, Integer> roles = new LinkedHashMap<Integer, Integer>();
        Map<Integer, String> cards = new HashMap<Integer, String>();
        List<Channel> channels = new ArrayList<Channel>();
        /** Who is in the group now, and in which channel. */
        Map<Integer, Integer> present = new LinkedHashMap<Integer, Integer>();
        Map<Integer, String> applications = new LinkedHashMap<Integer, String>();
        Map<Integer, Integer> invitations = new LinkedHashMap<Integer, Integer>();
    }

    /** Voice an account plays into its channel: Opus frames, each due at its time. */
    static class Talk {
        Group group;
        ArrayDeque<byte[]> frames = new ArrayDeque<byte[]>();
        ArrayDeque<Long> due = new ArrayDeque<Long>();
        VoiceCodec.Decoder decoder;
        int decoderRate;
        short[] fifo = new short[0];
    }

    /** A callback for the app, delivered from keeplive(). */
    static class Callback {
        final String json;
        final byte[] im;
        final boolean session;

        Callback(String json, byte[] im, boolean session) {
            this.json = json;
            this.im = im;
            this.session = session;
        }
    }

    private final List<Account> mAccounts = new ArrayList<Account>();
    private final List<Group> mGroups = new ArrayList<Group>();
    private final Map<Integer, Request> mRequests = new LinkedHashMap<Integer, Request>();
    private int mNextRequest = 1;
    private final Map<Integer, VoiceCodec.Encoder> mTalkEncoders = new HashMap<Integer, VoiceCodec.Encoder>();
    private final Map<Integer, Talk> mTalks = new LinkedHashMap<Integer, Talk>();

    // the device's connection
    private Account mSelf;
    private String mLoginName;
    private String mKey = "";
    private boolean mImOnline;
    private String mStatus;
    private boolean mNetEnabled = true;
    private Group mGroup;
    private boolean mValid;
    private int mAttempted;
    private long mJoinedAt;
    private long mLastText;
    private boolean mMuted;
    private VoiceCodec.Encoder mEncoder;
    private int mIdd;

    private final ArrayDeque<Callback> mOut = new ArrayDeque<Callback>();
    private byte[] mImResponse;
    private final StringBuilder mLog = new StringBuilder();

    private Server(JSONObject data) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject o = accounts.getJSONObject(i);
            Account a = new Account();
            a.name = o.getString("account").toLowerCase(Locale.US);
            a.password = o.getString("password");
            a.uid = o.getInt("uid");
            a.nick = o.optString("nick", a.name);
            a.sign = o.optString("sign", "");
            a.sex = o.optInt("sex", 0);
            a.birth = o.optString("birth", "1990-1-1");
            a.area = o.optInt("area", 0);
            a.intro = o.optString("intro", "");
            a.points = o.optInt("points", 0);
            a.online = o.optBoolean("online", false);
            a.show = o.optInt("show", 0);
            a.client = o.optString("client", "RC-Android-80");
            JSONArray fav = o.optJSONArray("favorites");
            for (int k = 0; fav != null && k < fav.length(); k++) {
                a.favorites.add(fav.getInt(k));
            }
            mAccounts.add(a);
        }
        JSONArray friendships = data.optJSONArray("friendships");
        for (int i = 0; friendships != null && i < friendships.length(); i++) {
            JSONObject o = friendships.getJSONObject(i);
            Account a = need(o.getString("a"));
            Account b = need(o.getString("b"));
            a.friends.put(b.uid, new Friend(text(o, "groupA"), text(o, "remarkA")));
            b.friends.put(a.uid, new Friend(text(o, "groupB"), text(o, "remarkB")));
        }
        JSONArray blocks = data.optJSONArray("blocks");
        for (int i = 0; blocks != null && i < blocks.length(); i++) {
            JSONObject o = blocks.getJSONObject(i);
            need(o.getString("by")).blocked.add(need(o.getString("account")).uid);
        }
        JSONArray groups = data.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject o = groups.getJSONObject(i);
            Group g = new Group();
            g.id = o.getInt("id");
            g.shortId = o.optInt("shortId", 0);
            g.name = o.getString("name");
            g.owner = need(o.getString("owner")).uid;
            g.isPublic = o.optBoolean("public", true);
            g.membersOnly = o.optBoolean("membersOnly", false);
            g.password = text(o, "password");
            g.maxUsers = o.optInt("maxUsers", 0);
            g.applyPolicy = o.optString("applyPolicy", "manual");
            g.textMaxLength = o.optInt("textMaxLength", 0);
            g.textInterval = o.optInt("textInterval", 0);
            g.textInitWait = o.optInt("textInitWait", 0);
            JSONArray banned = o.optJSONArray("banned");
            for (int k = 0; banned != null && k < banned.length(); k++) {
                g.banned.add(need(banned.getString(k)).uid);
            }
            JSONArray members = o.optJSONArray("members");
            for (int k = 0; members != null && k < members.length(); k++) {
                JSONObject m = members.getJSONObject(k);
                Account a = need(m.getString("account"));
                g.roles.put(a.uid, m.optInt("role", ROLE_MEMBER));
                if (m.has("card")) {
                    g.cards.put(a.uid, m.getString("card"));
                }
            }
            g.roles.put(g.owner, ROLE_OWNER);
            JSONArray channels = o.getJSONArray("channels");
            for (int k = 0; k < channels.length(); k++) {
                JSONObject c = channels.getJSONObject(k);
                Channel ch = new Channel();
                ch.id = c.getInt("id");
                ch.name = c.getString("name");
                ch.parent = c.optInt("parent", 0);
                ch.order = c.optInt("order", k);
                ch.access = c.optInt("access", 0);
                ch.password = text(c, "password");
                ch.style = c.optInt("style", 0);
                ch.micTime = c.optInt("micTime", 120);
                ch.text = c.optInt("text", 0);
                ch.rate = c.optInt("rate", 16000);
                ch.maxUsers = c.optInt("maxUsers", 0);
                ch.queueMembersOnly = c.optBoolean("queueMembersOnly", false);
                ch.micMuted = c.optBoolean("micMuted", false);
                g.channels.add(ch);
            }
            JSONArray present = o.optJSONArray("present");
            for (int k = 0; present != null && k < present.length(); k++) {
                JSONObject p = present.getJSONObject(k);
                g.present.put(need(p.getString("account")).uid, p.optInt("channel", 1));
            }
            mGroups.add(g);
        }
    }

    private static String text(JSONObject o, String key) throws JSONException {
        return o.isNull(key) ? null : o.getString(key);
    }

    private Account need(String name) {
        Account a = account(name);
        if (a == null) {
            throw new IllegalArgumentException("no account " + name + " in " + DATA_FILE);
        }
        return a;
    }

    private Account account(String name) {
        if (name == null) {
            return null;
        }
        int at = name.indexOf('@');
        String shortName = (at >= 0 ? name.substring(0, at) : name).trim().toLowerCase(Locale.US);
        for (Account a : mAccounts) {
            if (a.name.equals(shortName)) {
                return a;
            }
        }
        return null;
    }

    private Account account(int uid) {
        for (Account a : mAccounts) {
            if (a.uid == uid) {
                return a;
            }
        }
        return null;
    }

    /** A voice group by its id or its short id. */
    private Group group(int id) {
        for (Group g : mGroups) {
            if (g.id == id || (g.shortId != 0 && g.shortId == id)) {
                return g;
            }
        }
        return null;
    }

    private static Channel channel(Group g, int id) {
        if (g != null) {
            for (Channel c : g.channels) {
                if (c.id == id) {
                    return c;
                }
            }
        }
        return null;
    }

    private Group groupOf(int uid) {
        for (Group g : mGroups) {
            if (g.present.containsKey(uid)) {
                return g;
            }
        }
        return null;
    }

    private static int role(Group g, int uid) {
        Integer r = g == null ? null : g.roles.get(uid);
        return r == null ? ROLE_VISITOR : r;
    }

    private boolean isSelf(Account a) {
        return a != null && a == mSelf;
    }

    private boolean online(Account a) {
        return isSelf(a) ? mImOnline : a.online;
    }

    // ------------------------------------------------------------------------------ helpers

    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }

    private static String unb64(String s) {
        try {
            return new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static String tag(String xml, String name) {
        if (xml == null) {
            return null;
        }
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static int number(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The IM server's time stamp: UTC yyyyMMdd'T'HH:mm:ss. */
    private static String timestamp() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** The login key getPassword hands out and loginRC takes back with mod=true. */
    private static String key(Account a) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(("proto-standin:" + a.name + ":" + a.password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 16; i++) {
                sb.append(String.format("%02x", d[i] & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void log(String line) {
        mLog.append("[server] ").append(line).append('\n');
    }

    private void rc(JSONObject o) {
        mOut.add(new Callback(o.toString(), null, false));
    }

    private void link(int status) {
        rc(json("methodID", 100, "LinkStatus", status, "err", status == LINK_OK ? 0 : status, "res", ""));
    }

    /** A session callback, for the device only while it is in that group. */
    private void session(Group g, JSONObject o) {
        if (mSelf != null && mValid && mGroup == g) {
            mOut.add(new Callback(o.toString(), null, true));
        }
    }

    private void notice(Account to, int type, JSONObject info) {
        String json = json("methodID", 125, "type", type,
                "info", b64(new JSONArray().put(info).toString())).toString();
        if (isSelf(to)) {
            mOut.add(new Callback(json, null, false));
        } else {
            to.pendingNotices.add(json);
        }
    }

    /** An IM packet for that account: now if it is the device's and its IM is up, else at its next login. */
    private void im(Account to, ImWire.Packet p) {
        byte[] frame = ImWire.build(p);
        if (isSelf(to) && mImOnline) {
            mOut.add(new Callback(json("methodID", 102, "dataLength", frame.length).toString(), frame, false));
        } else {
            to.pendingIm.add(frame);
        }
    }

    // ------------------------------------------------------------------------------ the link

    /** Callbacks for the app (none while the net is off); the shadow delivers them outside the lock. */
    synchronized Callback next() {
        if (!mNetEnabled || mOut.isEmpty()) {
            return null;
        }
        Callback c = mOut.poll();
        mImResponse = c.im;
        return c;
    }

    /** Called on every processed keep-live tick: the server's own clock (mic queue turns). */
    synchronized void tick() {
        long now = System.currentTimeMillis();
        for (Iterator<Talk> it = mTalks.values().iterator(); it.hasNext();) {
            Talk t = it.next();
            while (!t.due.isEmpty() && t.due.peek() < now - 1000) {
                t.due.poll();
                t.frames.poll();
            }
            if (t.due.isEmpty() && t.fifo.length == 0) {
                it.remove();
            }
        }
        for (Group g : mGroups) {
            for (Channel c : g.channels) {
                if (c.style == 2 && !c.queue.isEmpty() && !c.micMuted
                        && now - c.headSince >= c.micTime * 1000L) {
                    int head = c.queue.remove(0);
                    c.headSince = now;
                    log("mic time of " + head + " in " + g.name + "/" + c.name + " is over");
                    if (mValid && mGroup == g && channelOf(g, mSelf.uid) == c.id) {
                        session(g, json("methodID", 113));
                    }
                }
            }
        }
    }

    synchronized String getLog() {
        String s = mLog.toString();
        mLog.setLength(0);
        return s;
    }

    synchronized int getImResponse(byte[] data) {
        if (mImResponse == null || data == null || data.length != mImResponse.length) {
            return 1;
        }
        System.arraycopy(mImResponse, 0, data, 0, data.length);
        mImResponse = null;
        return 0;
    }

    synchronized void loginRC(String account, String password, boolean mod, String machineCode) {
        Account a = account(account);
        if (a == null) {
            log("login " + account + ": no such account");
            link(LINK_NO_USER);
            return;
        }
        boolean ok = mod ? key(a).equals(password) : a.password.equals(password);
        if (!ok) {
            log("login " + account + ": wrong " + (mod ? "key" : "password"));
            link(LINK_PASSWORD);
            return;
        }
        mSelf = a;
        mLoginName = account;
        mKey = key(a);
        mImOnline = false;
        mStatus = null;
        log("login " + account + " (uid " + a.uid + ") from " + machineCode);
        link(LINK_OK);
        rc(json("methodID", 101, "key", UUID.randomUUID().toString().replace("-", "")));
        for (String n : a.pendingNotices) {
            mOut.add(new Callback(n, null, false));
        }
        a.pendingNotices.clear();
    }

    synchronized void logoutRC() {
        if (mSelf != null) {
            log("logout " + mSelf.name);
            leave();
        }
        mSelf = null;
        mLoginName = null;
        mKey = "";
        mImOnline = false;
        mAttempted = 0;
        mOut.clear();
        mImResponse = null;
    }

    synchronized void setNetEnable(boolean enable) {
        mNetEnabled = enable;
        if (!enable) {
            mImOnline = false;
        }
    }

    synchronized int getSelfUID() {
        return mSelf == null ? 0 : mSelf.uid;
    }

    synchronized String getSelfAccount() {
        return mSelf == null ? "" : mLoginName;
    }

    synchronized String getPassword() {
        return mKey;
    }

    synchronized String getUserInfo(int uid) {
        Account a = account(uid);
        return a == null ? json("uid", uid).toString() : user(a).toString();
    }

    private static JSONObject user(Account a) {
        return json("uid", a.uid, "account", a.name, "nick", a.nick, "sign", a.sign, "sex", a.sex,
                "birth", a.birth, "area", a.area, "introduce", a.intro, "jifen", a.points);
    }

    // ------------------------------------------------------------------------------ profile

    private void profileChanged() {
        rc(json("methodID", 108, "uid", mSelf.uid, "para", user(mSelf).toString()));
    }

    synchronized void setNick(String nick) {
        if (mSelf != null && nick != null) {
            mSelf.nick = nick;
            profileChanged();
        }
    }

    synchronized void setSign(String sign) {
        if (mSelf != null && sign != null) {
            mSelf.sign = sign;
            profileChanged();
        }
    }

    synchronized void setIntroduce(String intro) {
        if (mSelf != null && intro != null) {
            mSelf.intro = intro;
            profileChanged();
        }
    }

    synchronized void setSex(int sex) {
        if (mSelf != null) {
            mSelf.sex = sex;
            profileChanged();
        }
    }

    synchronized void setArea(int area) {
        if (mSelf != null) {
            mSelf.area = area;
            profileChanged();
        }
    }

    synchronized void setBirth(int year, int month, int day) {
        if (mSelf != null) {
            mSelf.birth = year + "-" + month + "-" + day;
            profileChanged();
        }
    }

    // ------------------------------------------------------------------------------ IM

    synchronized void sendIMProto(byte[] data) {
        if (mSelf == null || !mNetEnabled || data == null) {
            return;
        }
        ImWire.Packet p;
        try {
            p = ImWire.parse(data);
        } catch (RuntimeException e) {
            p = null;
        }
        if (p == null) {
            log("IM packet not understood, " + data.length + " bytes");
            return;
        }
        switch (p.kind) {
        case ImWire.ROSTER:
            roster(p, data);
            break;
        case ImWire.PRESENCE:
            presence(p);
            break;
        case ImWire.MESSAGE:
            message(p);
            break;
        case ImWire.SUBSCRIBE:
            subscribe(p);
            break;
        case ImWire.PING: {
            ImWire.Packet pong = new ImWire.Packet(ImWire.PING);
            pong.type = 1;
            im(mSelf, pong);
            break;
        }
        default:
            log("IM packet of kind " + p.kind + " ignored");
        }
    }

    private ImWire.Packet presenceOf(Account a, int type, int to) {
        ImWire.Packet p = new ImWire.Packet(ImWire.PRESENCE);
        p.type = type;
        p.from = a.uid;
        p.to = to;
        p.show = a.show;
        Group g = groupOf(a.uid);
        p.status = ImWire.broadcastXml(a.nick, a.sign, a.client, g == null ? 0 : g.id, g == null ? null : g.name, 46);
        return p;
    }

    /** A played account's presence, to the device if they are friends and the device's IM is up. */
    private void presenceToSelf(Account a, int type) {
        if (a.online && mSelf != null && mImOnline && mSelf.friends.containsKey(a.uid)
                && !a.blocked.contains(mSelf.uid) && !isSelf(a)) {
            im(mSelf, presenceOf(a, type, mSelf.uid));
        }
    }

    private ImWire.Item rosterItem(int uid, Friend f) {
        ImWire.Item item = new ImWire.Item();
        item.jid = uid;
        item.remark = f == null ? null : f.remark;
        if (f != null) {
            item.groups.add(f.group);
        }
        return item;
    }

    private void roster(ImWire.Packet p, byte[] data) {
        if (p.type == 0) {
            ImWire.Packet r = new ImWire.Packet(ImWire.ROSTER);
            r.type = 0;
            r.jid = mSelf.uid;
            for (Map.Entry<Integer, Friend> e : mSelf.friends.entrySet()) {
                r.items.put(e.getKey(), rosterItem(e.getKey(), e.getValue()));
            }
            for (int uid : mSelf.blocked) {
                r.blacklist.put(uid, rosterItem(uid, null));
            }
            mImOnline = true;
            im(mSelf, r);
            for (int uid : mSelf.friends.keySet()) {
                Account f = account(uid);
                if (f != null && f.online) {
                    presenceToSelf(f, 0);
                }
            }
            List<byte[]> pending = new ArrayList<byte[]>(mSelf.pendingIm);
            mSelf.pendingIm.clear();
            for (byte[] frame : pending) {
                mOut.add(new Callback(json("methodID", 102, "dataLength", frame.length).toString(), frame, false));
            }
            log("roster of " + mSelf.name + ": " + r.items.size() + " friends, " + r.blacklist.size()
                    + " blocked, " + pending.size() + " kept packets");
            return;
        }
        for (ImWire.Item item : (p.type == 4 || p.type == 5 ? p.blacklist : p.items).values()) {
            int uid = item.jid;
            Account other = account(uid);
            switch (p.type) {
            case 1: {
                Friend f = mSelf.friends.get(uid);
                if (f != null) {
                    f.remark = item.remark;
                    if (!item.groups.isEmpty()) {
                        f.group = item.groups.get(0);
                    }
                }
                break;
            }
            case 2:
                mSelf.friends.remove(uid);
                break;
            case 3:
                mSelf.friends.remove(uid);
                mSelf.blocked.remove(uid);
                if (other != null) {
                    other.friends.remove(mSelf.uid);
                }
                break;
            case 4:
                mSelf.blocked.add(uid);
                break;
            case 5:
                mSelf.blocked.remove(uid);
                break;
            }
        }
        log("roster edit " + p.type + " by " + mSelf.name + " echoed");
        if (mImOnline) {
            mOut.add(new Callback(json("methodID", 102, "dataLength", data.length).toString(), data, false));
        }
    }

    private void presence(ImWire.Packet p) {
        if (p.from != mSelf.uid) {
            return;
        }
        if (p.type == 1) {
            // offline to all; one to a single account only hides the device from it
            if (p.to == 0) {
                mImOnline = false;
                // the friends' clients are told
                for (int uid : mSelf.friends.keySet()) {
                    Account f = account(uid);
                    if (f != null && f.online) {
                        f.inbox.add(mSelf.name + " went offline");
                    }
                }
            }
            return;
        }
        if (tag(p.status, "version") != null) {
            mStatus = p.status;
        }
        if (p.type == 0) {
            ImWire.Packet back = new ImWire.Packet(ImWire.PRESENCE);
            back.type = 0;
            back.from = mSelf.uid;
            back.to = mSelf.uid;
            back.status = p.status;
            back.show = p.show;
            im(mSelf, back);
            // the friends' clients answer a first presence with their own
            for (int uid : mSelf.friends.keySet()) {
                Account f = account(uid);
                if (f != null && f.online && (p.to == 0 || p.to == uid)) {
                    presenceToSelf(f, 2);
                }
            }
        }
    }

    private String clientVersion() {
        return tag(mStatus, "version");
    }

    private void message(ImWire.Packet p) {
        Account to = account(p.to);
        if (to == null || p.from != mSelf.uid) {
            log("message to unknown uid " + p.to + " dropped");
            return;
        }
        if (p.type == 6) {
            to.inbox.add(mSelf.name + "'s client confirms message " + number(tag(p.subject, "id")));
            return;
        }
        if (to.blocked.contains(mSelf.uid)) {
            to.inbox.add("(a message from " + mSelf.name + ", who is blocked, was dropped)");
            return;
        }
        if (p.timestamp == null) {
            p.timestamp = timestamp();
        }
        int kind = number(tag(p.subject, "type"));
        if (kind == 1) {
            String info = unb64(tag(p.subject, "inviteinfo"));
            to.inbox.add(mSelf.name + " invites you into voice group " + number(tag(info, "sid")) + " ("
                    + unb64(tag(info, "servername")) + ")");
        } else if (kind == 2) {
            to.inbox.add(mSelf.name + " nudges you");
        } else {
            to.inbox.add(mSelf.name + ": " + p.body);
        }
        to.pendingIm.add(ImWire.build(p));
        int id = number(tag(p.subject, "id"));
        if (to.online && !to.hung && id != 0 && to.friends.containsKey(mSelf.uid)
                && IMMessageUtil.reachReplyVersion(clientVersion())) {
            ImWire.Packet reply = new ImWire.Packet(ImWire.MESSAGE);
            reply.type = 6;
            reply.body = "reply";
            reply.subject = IMUtility.fillReplyMsgSubjectXml(id);
            reply.from = to.uid;
            reply.to = mSelf.uid;
            reply.timestamp = timestamp();
            im(mSelf, reply);
        }
    }

    private String subscribeXml(Account from, String extra, int type, Account to) {
        return IMUtility.fillSubscribeXml(from.name, from.nick, extra, type, to == null ? "" : to.nick,
                to == null ? "" : to.name);
    }

    private Request request(int from, int to) {
        for (Request r : mRequests.values()) {
            if (r.from == from && r.to == to) {
                return r;
            }
        }
        return null;
    }

    private void dropRequest(Request r) {
        mRequests.values().remove(r);
        Account to = account(r.to);
        if (r.kept != null && to != null) {
            to.pendingIm.remove(r.kept);
        }
    }

    private ImWire.Packet subscribePacket(int type, int from, int to, String message) {
        ImWire.Packet p = new ImWire.Packet(ImWire.SUBSCRIBE);
        p.type = type;
        p.from = from;
        p.to = to;
        p.message = message;
        return p;
    }

    /** The roster delta that tells a client of a new friend (type 1, SET). */
    private void rosterAdded(Account owner, int uid) {
        ImWire.Packet r = new ImWire.Packet(ImWire.ROSTER);
        r.type = 1;
        r.jid = owner.uid;
        r.items.put(uid, rosterItem(uid, owner.friends.get(uid)));
        im(owner, r);
    }

    private void befriend(Request r, String accepterGroup, String accepterRemark) {
        Account asker = account(r.from);
        Account accepter = account(r.to);
        asker.friends.put(accepter.uid, new Friend(r.group, r.remark));
        accepter.friends.put(asker.uid, new Friend(accepterGroup, accepterRemark));
        dropRequest(r);
    }

    private void subscribe(ImWire.Packet p) {
        switch (p.type) {
        case 0: {
            Account to = account(p.to);
            if (to == null || isSelf(to) || mSelf.friends.containsKey(to.uid)) {
                log("friend request to " + p.to + " not taken");
                return;
            }
            Request r = request(mSelf.uid, to.uid);
            if (r == null) {
                r = new Request();
                mRequests.put(mNextRequest++, r);
            }
            r.from = mSelf.uid;
            r.to = to.uid;
            r.message = p.message;
            r.group = p.group;
            r.remark = p.nick;
            im(mSelf, p);
            if (r.kept != null) {
                to.pendingIm.remove(r.kept);
            }
            r.kept = ImWire.build(subscribePacket(0, mSelf.uid, to.uid, p.message));
            to.pendingIm.add(r.kept);
            to.inbox.add(mSelf.name + " asks to be your friend: " + unb64(tag(p.message, "extra")));
            break;
        }
        case 1: {
            // the asker withdraws: both ids name the other account
            Request r = request(mSelf.uid, p.to);
            if (r != null) {
                dropRequest(r);
                account(p.to).inbox.add(mSelf.name + " withdrew the friend request");
            }
            break;
        }
        case 2: {
            Account asker = account(p.to);
            Request r = request(p.to, mSelf.uid);
            if (asker == null || r == null) {
                log("no friend request from " + p.to + " to accept");
                return;
            }
            befriend(r, p.group, p.nick);
            im(mSelf, subscribePacket(2, mSelf.uid, asker.uid, subscribeXml(mSelf, "", 0, asker)));
            rosterAdded(mSelf, asker.uid);
            ImWire.Packet accepted = subscribePacket(2, mSelf.uid, mSelf.uid, subscribeXml(mSelf, "", 0, null));
            asker.pendingIm.add(ImWire.build(accepted));
            asker.inbox.add(mSelf.name + " accepted your friend request");
            if (asker.online) {
                presenceToSelf(asker, 0);
            }
            break;
        }
        case 3: {
            Account asker = account(p.to);
            Request r = request(p.to, mSelf.uid);
            if (asker == null || r == null) {
                log("no friend request from " + p.to + " to decline");
                return;
            }
            dropRequest(r);
            im(mSelf, subscribePacket(3, mSelf.uid, asker.uid, p.message));
            asker.pendingIm.add(ImWire.build(subscribePacket(3, mSelf.uid, asker.uid, p.message)));
            asker.inbox.add(mSelf.name + " declined your friend request");
            break;
        }
        default:
            log("subscribe of type " + p.type + " ignored");
        }
    }

    // ------------------------------------------------------------------------------ proxy calls

    synchronized void protoProxy(String method, String parameter) {
        if (mSelf == null || !mNetEnabled) {
            return;
        }
        JSONObject in;
        try {
            in = new JSONObject(parameter == null ? "" : parameter);
        } catch (JSONException e) {
            proxy(method, 400, "");
            return;
        }
        try {
            if ("imhelper.im_getlist".equals(method)) {
                JSONArray lists = new JSONArray();
                for (String id : in.optString("fidlist", "").split(",")) {
                    Account a = account(number(id));
                    if (a != null) {
                        lists.put(json("uid", a.uid, "nick", a.nick, "sign", a.sign, "jifen", a.points,
                                "account", a.name));
                    }
                }
                proxy(method, 200, json("lists", lists).toString());
            } else if ("imhelper.im_getuinfo".equals(method)) {
                Account a = account(in.optString("account", null));
                if (a == null) {
                    proxy(method, 403, "");
                } else {
                    proxy(method, 200, json("uid", a.uid, "account", b64(a.name), "nick", b64(a.nick),
                            "sign", b64(a.sign)).toString());
                }
            } else if ("client_report".equals(method)) {
                log("client report: " + parameter.trim());
                proxy(method, 200, "");
            } else if ("member.join".equals(method)) {
                memberJoin(in);
            } else if ("member.setinvite".equals(method)) {
                memberSetInvite(in);
            } else if ("member.removemember".equals(method)) {
                memberRemove(in);
            } else {
                proxy(method, 404, "");
            }
        } catch (JSONException e) {
            proxy(method, 400, "");
        }
    }

    private void proxy(String method, int code, String payload) {
        rc(json("methodID", 103, "method", method, "resCode", code, "para", b64(payload), "idd", ++mIdd));
    }

    private JSONObject result(Group g, Account who, boolean agree) {
        return json("uid", who.uid, "sid", g.id, "sname", g.name, "isagree", agree ? 1 : 0);
    }

    private void memberJoin(JSONObject in) throws JSONException {
        String method = "member.join";
        Group g = group(in.getInt("sid"));
        if (g == null) {
            proxy(method, 404, "");
        } else if (role(g, mSelf.uid) >= ROLE_MEMBER || g.banned.contains(mSelf.uid)) {
            proxy(method, 403, "");
        } else if ("reject".equals(g.applyPolicy)) {
            proxy(method, 206, "");
        } else if ("accept".equals(g.applyPolicy)) {
            g.roles.put(mSelf.uid, ROLE_MEMBER);
            proxy(method, 200, "");
            notice(mSelf, 6, result(g, mSelf, true));
        } else {
            String reason = in.optString("reason", "");
            g.applications.put(mSelf.uid, reason);
            for (Map.Entry<Integer, Integer> e : g.roles.entrySet()) {
                if (e.getValue() >= ROLE_MANAGER) {
                    account(e.getKey()).inbox.add(mSelf.name + " applies for membership of " + g.name + " ("
                            + (g.shortId != 0 ? g.shortId : g.id) + "): " + reason);
                }
            }
            proxy(method, 200, "");
        }
    }

    private void memberSetInvite(JSONObject in) throws JSONException {
        String method = "member.setinvite";
        int sid = in.getInt("sid");
        Group g = group(sid);
        if (g == null || !g.invitations.containsKey(mSelf.uid)) {
            proxy(method, 404, "");
            return;
        }
        Account inviter = account(g.invitations.remove(mSelf.uid));
        boolean agree = in.optInt("isagree", 0) == 1;
        if (agree) {
            g.roles.put(mSelf.uid, ROLE_MEMBER);
        }
        inviter.inbox.add(mSelf.name + (agree ? " accepted" : " declined") + " your invitation to become a member of "
                + g.name);
        proxy(method, 200, json("sid", sid).toString());
    }

    private void memberRemove(JSONObject in) throws JSONException {
        String method = "member.removemember";
        int sid = in.getInt("sid");
        Group g = group(sid);
        int r = role(g, mSelf.uid);
        if (g == null || r < ROLE_MEMBER) {
            proxy(method, 404, "");
        } else if (r >= ROLE_OWNER) {
            proxy(method, 403, "");
        } else {
            g.roles.remove(mSelf.uid);
            g.cards.remove(mSelf.uid);
            proxy(method, 200, json("sid", sid).toString());
        }
    }

    // ------------------------------------------------------------------------------ voice groups

    private JSONObject vgEntry(Group g, int pid) {
        return json("sessionID", g.id, "aliaseID", g.shortId, "pid", pid, "name", b64(g.name), "owner", g.owner,
                "isPublic", g.isPublic ? 1 : 0, "onlineCount", g.present.size(), "md5", "");
    }

    synchronized String getSession() {
        if (mSelf == null) {
            return "";
        }
        JSONArray a = new JSONArray();
        for (Group g : mGroups) {
            if (role(g, mSelf.uid) >= ROLE_MEMBER) {
                a.put(vgEntry(g, PID_MINE));
            }
        }
        for (int id : mSelf.favorites) {
            Group g = group(id);
            if (g != null) {
                a.put(vgEntry(g, PID_FAVORITE));
            }
        }
        return a.toString();
    }

    synchronized String getSessionInfo(int sid) {
        Group g = group(sid);
        return g == null ? "" : json("sname", g.name).toString();
    }

    private void fail(int status) {
        mOut.add(new Callback(json("methodID", 105, "status", status).toString(), null, true));
    }

    synchronized void joinSession(int sid, String password) {
        leave();
        mAttempted = sid;
        if (mSelf == null) {
            fail(SESSION_NETBROKEN);
            return;
        }
        Group g = group(sid);
        if (g == null) {
            log("join " + sid + ": no such group");
            fail(SESSION_NOTEXIST);
            return;
        }
        mAttempted = g.id;
        int status = 0;
        if (g.banned.contains(mSelf.uid)) {
            status = SESSION_JOIN_KICKOFF;
        } else if (g.membersOnly && role(g, mSelf.uid) < ROLE_MEMBER) {
            status = SESSION_NOTMEMBER;
        } else if (g.password != null && !g.password.equals(password)) {
            status = SESSION_PASSWDERROR;
        } else if (g.maxUsers > 0 && g.present.size() >= g.maxUsers) {
            status = SESSION_TOOMANYUSR;
        }
        if (status != 0) {
            log("join " + g.name + " refused, status " + status);
            fail(status);
            return;
        }
        g.present.put(mSelf.uid, 1);
        mGroup = g;
        mValid = true;
        mJoinedAt = System.currentTimeMillis();
        mLastText = 0;
        log(mSelf.name + " joins " + g.name);
        session(g, json("methodID", 104));
        for (int uid : g.present.keySet()) {
            Account a = account(uid);
            if (a != null && !isSelf(a)) {
                a.heardTexts.add(mSelf.name + " came into " + g.name);
            }
        }
    }

    /** The device leaves its voice group; no callback follows. */
    private void leave() {
        if (mValid && mGroup != null && mSelf != null) {
            Integer cid = mGroup.present.remove(mSelf.uid);
            Channel c = channel(mGroup, cid == null ? 0 : cid);
            if (c != null) {
                removeFromQueue(mGroup, c, mSelf.uid, false);
            }
            for (int uid : mGroup.present.keySet()) {
                Account a = account(uid);
                if (a != null) {
                    a.heardTexts.add(mSelf.name + " left " + mGroup.name);
                }
            }
            mAttempted = 0;
        }
        mGroup = null;
        mValid = false;
        mMuted = false;
        for (Iterator<Callback> it = mOut.iterator(); it.hasNext();) {
            if (it.next().session) {
                it.remove();
            }
        }
    }

    synchronized void leaveSession() {
        leave();
    }

    synchronized int getCurSessionID() {
        return mValid ? mGroup.id : mAttempted;
    }

    synchronized int getCurAliasSessionID() {
        return mValid ? mGroup.shortId : 0;
    }

    synchronized String getCurSessionName() {
        return mValid ? mGroup.name : "";
    }

    private int channelOf(Group g, int uid) {
        Integer c = g == null ? null : g.present.get(uid);
        return c == null ? 0 : c;
    }

    private Channel myChannel() {
        return mValid ? channel(mGroup, channelOf(mGroup, mSelf.uid)) : null;
    }

    synchronized int getCurChannelID() {
        return mValid ? channelOf(mGroup, mSelf.uid) : 0;
    }

    synchronized String getChannelList() {
        JSONArray a = new JSONArray();
        if (mValid) {
            for (Channel c : mGroup.channels) {
                a.put(json("channelID", c.id, "channelName", c.name, "parentID", c.parent, "order", c.order,
                        "accessLimit", c.access));
            }
        }
        return a.toString();
    }

    synchronized String getChannelInfo(int channelID) {
        Channel c = mValid ? channel(mGroup, channelID) : null;
        return c == null ? json("channelName", "", "order", 0, "accessLimit", 0).toString()
                : json("channelName", c.name, "order", c.order, "accessLimit", c.access).toString();
    }

    synchronized String getChannelUserList() {
        JSONArray a = new JSONArray();
        if (mValid) {
            for (Map.Entry<Integer, Integer> e : mGroup.present.entrySet()) {
                Account u = account(e.getKey());
                a.put(json("userID", e.getKey(), "channelID", e.getValue(), "nick", u == null ? "" : u.nick));
            }
        }
        return a.toString();
    }

    synchronized void fetchChannelUserList() {
        // the list above is always up to date
    }

    synchronized int getQC(int channelID) {
        Channel c = mValid ? channel(mGroup, channelID) : null;
        return c == null ? 0 : (VoiceCodec.CODEC_OPUS << 24) | c.rate;
    }

    synchronized int getCurSytle() {
        Channel c = myChannel();
        return c == null ? 0 : c.style;
    }

    synchronized int getRoler(int uid, int channelId) {
        return mValid ? role(mGroup, uid) : 0;
    }

    synchronized String getSessionNick(int uid) {
        Account a = account(uid);
        return a == null ? "" : a.nick;
    }

    synchronized String getSessionCardNick(int uid) {
        String card = mValid ? mGroup.cards.get(uid) : null;
        return card == null ? "" : card;
    }

    synchronized boolean canSetCardNick(int uid) {
        return mValid && role(mGroup, uid) >= ROLE_MEMBER;
    }

    synchronized boolean setCardNick(int uid, String cardNick) {
        if (!mValid || role(mGroup, uid) < ROLE_MEMBER
                || (uid != mSelf.uid && role(mGroup, mSelf.uid) < ROLE_MANAGER)) {
            return false;
        }
        String card = cardNick == null ? "" : cardNick;
        String old = mGroup.cards.get(uid);
        if (card.equals(old == null ? "" : old)) {
            return false;
        }
        mGroup.cards.put(uid, card);
        return true;
    }

    synchronized void setChannelName(int channelID, String name) {
        Channel c = mValid ? channel(mGroup, channelID) : null;
        if (c != null && name != null && !name.isEmpty() && role(mGroup, mSelf.uid) >= ROLE_MANAGER) {
            c.name = name;
            session(mGroup, json("methodID", 120, "channelID", channelID));
        }
    }

    synchronized int getTextInitWait() {
        return mValid ? mGroup.textInitWait : 0;
    }

    synchronized int getTextInterval() {
        return mValid ? mGroup.textInterval : 0;
    }

    synchronized int getTextMaxLength() {
        return mValid ? mGroup.textMaxLength : 0;
    }

    /** Why that user may not put a text into its channel now (sendText's codes), or 0. */
    private int textRight(Group g, int uid, int chars, boolean device) {
        Channel c = channel(g, channelOf(g, uid));
        if (c == null) {
            return 4;
        }
        int r = role(g, uid);
        if (c.text == 2 && r < ROLE_MANAGER) {
            return 5;
        }
        if (c.text == 1 && r < ROLE_MEMBER) {
            return 6;
        }
        if (device && r < ROLE_MEMBER) {
            long now = System.currentTimeMillis();
            if (g.textMaxLength > 0 && chars > g.textMaxLength) {
                return 7;
            }
            if (g.textInitWait > 0 && now - mJoinedAt < g.textInitWait * 1000L) {
                return 8;
            }
            if (g.textInterval > 0 && mLastText != 0 && now - mLastText < g.textInterval * 1000L) {
                return 9;
            }
        }
        return 0;
    }

    synchronized int sendText(byte[] data) {
        if (!mValid) {
            return 4;
        }
        // the text travels as the client's ByteConvert writes it: two bytes a char, low byte first
        String text = new String(data, StandardCharsets.UTF_16LE);
        int why = textRight(mGroup, mSelf.uid, text.length(), true);
        if (why != 0) {
            return why;
        }
        mLastText = System.currentTimeMillis();
        int cid = channelOf(mGroup, mSelf.uid);
        for (Map.Entry<Integer, Integer> e : mGroup.present.entrySet()) {
            Account a = account(e.getKey());
            if (a != null && !isSelf(a) && e.getValue() == cid) {
                a.heardTexts.add(mSelf.name + ": " + text);
            }
        }
        return 0;
    }

    synchronized int toOtherChannel(int channelID, String password) {
        if (!mValid) {
            return 1;
        }
        Channel c = channel(mGroup, channelID);
        int r = role(mGroup, mSelf.uid);
        int res = 200;
        if (c == null || c.access == 2 || (c.access == 1 && r < ROLE_MEMBER)) {
            res = 403;
        } else if (c.access == 3 && r < ROLE_MANAGER && (c.password == null || !c.password.equals(password))) {
            res = 4;
        } else if (c.maxUsers > 0 && count(mGroup, channelID) >= c.maxUsers) {
            res = 707;
        }
        if (res != 200) {
            log("to channel " + channelID + ": " + res);
            session(mGroup, json("methodID", 110, "operate", 2, "res", res));
            return res;
        }
        int from = channelOf(mGroup, mSelf.uid);
        Channel old = channel(mGroup, from);
        if (old != null) {
            removeFromQueue(mGroup, old, mSelf.uid, false);
        }
        mGroup.present.put(mSelf.uid, channelID);
        session(mGroup, json("methodID", 110, "operate", 2, "res", 200));
        session(mGroup, json("methodID", 112, "from", 1));
        session(mGroup, json("methodID", 121, "userID", mSelf.uid, "fromChannelID", from, "toChannelID", channelID));
        return 0;
    }

    private static int count(Group g, int channelID) {
        int n = 0;
        for (int c : g.present.values()) {
            if (c == channelID) {
                n++;
            }
        }
        return n;
    }

    // mic queue

    private void removeFromQueue(Group g, Channel c, int uid, boolean tell) {
        int i = c.queue.indexOf(uid);
        if (i >= 0) {
            c.queue.remove(i);
            if (i == 0) {
                c.headSince = System.currentTimeMillis();
                c.frozenLeft = c.micTime * 1000L;
            }
            if (tell) {
                queueChanged(g, c);
            }
        }
    }

    private void queueChanged(Group g, Channel c) {
        if (mValid && mGroup == g && channelOf(g, mSelf.uid) == c.id) {
            session(g, json("methodID", 113));
        }
    }

    /** canJoinMicQueue's answer for that user: 10 queueing forbidden (no queue, or frozen), 9 not for visitors, else 0. */
    private static int queueRight(Group g, Channel c, int uid) {
        if (c.style != 2 || c.micMuted) {
            return 10;
        }
        if (c.queueMembersOnly && role(g, uid) < ROLE_MEMBER) {
            return 9;
        }
        return 0;
    }

    /** Whether that user's voice goes out in its channel now. */
    private static boolean maySpeak(Group g, Channel c, int uid) {
        int r = role(g, uid);
        if (c.style == 1) {
            return r >= ROLE_MANAGER;
        }
        if (c.style == 2) {
            return r >= ROLE_MANAGER || (!c.queue.isEmpty() && c.queue.get(0) == uid);
        }
        return true;
    }

    synchronized int canSay() {
        Channel c = myChannel();
        if (c == null) {
            return 1;
        }
        int r = role(mGroup, mSelf.uid);
        if (c.style == 1) {
            return r >= ROLE_MANAGER ? 0 : 2;
        }
        if (c.style == 2 && r < ROLE_MANAGER) {
            boolean head = !c.queue.isEmpty() && c.queue.get(0) == mSelf.uid;
            if (c.micMuted && !head) {
                return 7;
            }
            if (c.queue.contains(mSelf.uid) && !head) {
                return 3;
            }
        }
        return 0;
    }

    synchronized int canJoinMicQueue() {
        Channel c = myChannel();
        return c == null ? 10 : queueRight(mGroup, c, mSelf.uid);
    }

    synchronized int joinMicQueue() {
        Channel c = myChannel();
        if (c == null) {
            return 1;
        }
        int why = queueRight(mGroup, c, mSelf.uid);
        if (why != 0) {
            return why;
        }
        if (!c.queue.contains(mSelf.uid)) {
            c.queue.add(mSelf.uid);
            if (c.queue.size() == 1) {
                c.headSince = System.currentTimeMillis();
                c.frozenLeft = c.micTime * 1000L;
            }
        }
        queueChanged(mGroup, c);
        return 0;
    }

    synchronized void leaveMicQueue() {
        Channel c = myChannel();
        if (c != null) {
            removeFromQueue(mGroup, c, mSelf.uid, true);
        }
    }

    synchronized boolean inMicQueue(int uid) {
        Channel c = myChannel();
        return c != null && c.queue.contains(uid);
    }

    synchronized String getMICList() {
        Channel c = myChannel();
        if (c == null) {
            return "";
        }
        JSONArray a = new JSONArray();
        for (int uid : c.queue) {
            a.put(json("userID", uid));
        }
        return a.toString();
    }

    private static long timeLeft(Channel c) {
        if (c.queue.isEmpty()) {
            return 0;
        }
        if (c.micMuted) {
            return c.frozenLeft;
        }
        return Math.max(0, c.micTime * 1000L - (System.currentTimeMillis() - c.headSince));
    }

    synchronized int getMICTime() {
        Channel c = myChannel();
        return c == null ? 0 : (int) ((timeLeft(c) + 999) / 1000);
    }

    synchronized boolean getMicListMute() {
        Channel c = myChannel();
        return c != null && c.micMuted;
    }

    // ------------------------------------------------------------------------------ audio

    synchronized void muteVoice(boolean mute) {
        mMuted = mute;
    }

    private synchronized VoiceCodec.Encoder encoder(int rate) {
        if (mEncoder == null || mEncoder.rate() != rate) {
            mEncoder = new VoiceCodec.Encoder(rate);
        }
        return mEncoder;
    }

    /** Compresses recorded PCM into one voice frame; outside the lock, the encoder has its own. */
    int encode(int mode, int channels, int sampleRate, int bitrate, byte[] input, byte[] output) {
        if (input == null || output == null) {
            return 0;
        }
        int rate = VoiceCodec.rateOk(sampleRate) ? sampleRate : 8000;
        byte[] voice = encoder(rate).encode(input, 0, input.length);
        if (voice == null || voice.length > output.length) {
            return 0;
        }
        System.arraycopy(voice, 0, output, 0, voice.length);
        return voice.length;
    }

    synchronized void sendVoice(byte[] voice, int seq) {
        Channel c = myChannel();
        if (c == null || voice == null || !maySpeak(mGroup, c, mSelf.uid)) {
            return;
        }
        for (Map.Entry<Integer, Integer> e : mGroup.present.entrySet()) {
            Account a = account(e.getKey());
            if (a != null && !isSelf(a) && e.getValue() == c.id) {
                if (a.heardVoice.isEmpty()) {
                    a.heardSince = System.currentTimeMillis();
                }
                a.heardVoice.add(voice);
                if (a.heardVoice.size() > MAX_HEARD_FRAMES) {
                    a.heardVoice.remove(0);
                }
            }
        }
    }

    /**
     * The other members' voice in the device's channel, decoded and mixed into buf (16-bit
     * little-endian mono at rate); their uids go into userIDs. Returns how many spoke, 0 for
     * silence.
     */
    synchronized int getVoices(int fetchType, int voiceType, int rate, byte[] userIDs, byte[] buf) {
        if (mTalks.isEmpty()) {
            return 0;
        }
        long now = System.currentTimeMillis();
        int myCid = mValid ? channelOf(mGroup, mSelf.uid) : -1;
        boolean listening = fetchType == 0 && mValid && !mMuted && buf != null && VoiceCodec.rateOk(rate);
        int need = buf == null ? 0 : buf.length / 2;
        int[] mix = new int[need];
        List<Integer> speakers = new ArrayList<Integer>();
        for (Iterator<Map.Entry<Integer, Talk>> it = mTalks.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, Talk> e = it.next();
            Talk t = e.getValue();
            while (!t.due.isEmpty() && t.due.peek() < now - 1000) {
                t.due.poll();
                t.frames.poll();
            }
            boolean heard = listening && t.group == mGroup && channelOf(mGroup, e.getKey()) == myCid;
            if (!heard) {
                if (fetchType == 0) {
                    while (!t.due.isEmpty() && t.due.peek() <= now) {
                        t.due.poll();
                        t.frames.poll();
                    }
                    t.fifo = new short[0];
                }
            } else {
                if (t.decoder == null || t.decoderRate != rate) {
                    t.decoder = new VoiceCodec.Decoder(rate);
                    t.decoderRate = rate;
                    t.fifo = new short[0];
                }
                while (t.fifo.length < need && !t.due.isEmpty() && t.due.peek() <= now + FRAME_MS) {
                    t.due.poll();
                    short[] pcm = t.decoder.decode(t.frames.poll());
                    if (pcm != null) {
                        short[] more = Arrays.copyOf(t.fifo, t.fifo.length + pcm.length);
                        System.arraycopy(pcm, 0, more, t.fifo.length, pcm.length);
                        t.fifo = more;
                    }
                }
                if (t.fifo.length > 0 && (t.fifo.length >= need || t.due.isEmpty())) {
                    int n = Math.min(need, t.fifo.length);
                    for (int i = 0; i < n; i++) {
                        mix[i] += t.fifo[i];
                    }
                    t.fifo = Arrays.copyOfRange(t.fifo, n, t.fifo.length);
                    speakers.add(e.getKey());
                }
            }
            if (t.due.isEmpty() && t.fifo.length == 0) {
                it.remove();
            }
        }
        if (speakers.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < need; i++) {
            int s = Math.max(-32768, Math.min(32767, mix[i]));
            buf[2 * i] = (byte) s;
            buf[2 * i + 1] = (byte) (s >> 8);
        }
        if (userIDs != null) {
            Arrays.fill(userIDs, (byte) 0);
            for (int i = 0; i < speakers.size() && 4 * i + 3 < userIDs.length; i++) {
                int uid = speakers.get(i);
                userIDs[4 * i] = (byte) uid;
                userIDs[4 * i + 1] = (byte) (uid >> 8);
                userIDs[4 * i + 2] = (byte) (uid >> 16);
                userIDs[4 * i + 3] = (byte) (uid >> 24);
            }
        }
        return speakers.size();
    }

    // ------------------------------------------------------------------------------ for the HTTP stand-in

    /** Every voice group with the number of users now in it. */
    public synchronized JSONArray groups() {
        JSONArray a = new JSONArray();
        for (Group g : mGroups) {
            a.put(json("id", g.id, "shortId", g.shortId, "name", g.name, "online", g.present.size()));
        }
        return a;
    }

    // ------------------------------------------------------------------------------ commands

    /** Uploads FILE to the HTTP stand-in as the portrait of key ("uid <n>" or "sid <n>"). */
    private static void putPortrait(String key, String file) throws Refusal {
        try {
            WebServer.start().putPortrait(key, Files.readAllBytes(new File(file).toPath()));
        } catch (Exception e) {
            throw new Refusal("no file " + file);
        }
    }

    private static final String USAGE = "usage: as <name> msg <to> <text> | add <to> [text] | accept <from> [group]"
            + " | decline <from> | online [show] | offline | shake <to> | picture <to> <file> | hang | portrait <file> | vgportrait <group> <file> | invite <to> [<group>] | memberinvite <to> <group> [reason]"
            + " | approve <who> <group> | reject <who> <group> | join <group> [channel] | move <channel> | leave"
            + " | say <text> | talk [seconds] [hz] | queue | unqueue | style <0|1|2> | micmute <on|off>"
            + " | vgkick <who> | inbox | heard;  kick;  who;  help";

    static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    /** Makes another account act, as its own client would; returns what happened. */
    public synchronized String command(String line) {
        String[] w = line == null ? new String[0] : line.trim().split("\\s+", 4);
        try {
            if (w.length == 0 || w[0].isEmpty() || w[0].equals("help")) {
                return USAGE;
            }
            if (w[0].equals("who")) {
                return who();
            }
            if (w[0].equals("kick")) {
                return kick();
            }
            if (!w[0].equals("as") || w.length < 3) {
                throw new Refusal("unknown command: " + line);
            }
            Account a = account(w[1]);
            if (a == null) {
                throw new Refusal("no account " + w[1]);
            }
            if (isSelf(a)) {
                throw new Refusal(a.name + " is logged in on the device: it acts through the app");
            }
            String verb = w[2];
            String[] args = w.length > 3 ? w[3].split("\\s+", 3) : new String[0];
            String rest = w.length > 3 ? w[3] : "";
            return act(a, verb, args, rest);
        } catch (Refusal e) {
            return "error: " + e.getMessage() + "\n" + USAGE;
        }
    }

    private Account other(String[] args, int i) throws Refusal {
        if (args.length <= i) {
            throw new Refusal("an account name is missing");
        }
        Account a = account(args[i]);
        if (a == null) {
            throw new Refusal("no account " + args[i]);
        }
        return a;
    }

    private Group groupArg(String[] args, int i) throws Refusal {
        if (args.length <= i) {
            throw new Refusal("a voice group id is missing");
        }
        Group g = group(number(args[i]));
        if (g == null) {
            throw new Refusal("no voice group " + args[i]);
        }
        return g;
    }

    private static String after(String rest, int words) {
        String[] parts = rest.trim().split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private String act(Account a, String verb, String[] args, String rest) throws Refusal {
        if (verb.equals("msg")) {
            Account to = other(args, 0);
            String text = after(rest, 1);
            if (text.isEmpty()) {
                throw new Refusal("no text");
            }
            return message(a, to, text, 0, null);
        } else if (verb.equals("add")) {
            return ask(a, other(args, 0), after(rest, 1));
        } else if (verb.equals("accept") || verb.equals("decline")) {
            return answer(a, other(args, 0), verb.equals("accept"), after(rest, 1));
        } else if (verb.equals("online")) {
            a.online = true;
            a.hung = false;
            a.show = args.length > 0 ? Math.max(0, Math.min(4, number(args[0]))) : 0;
            presenceToSelf(a, 0);
            return a.name + " is online, show " + a.show;
        } else if (verb.equals("offline")) {
            a.online = false;
            ImWire.Packet p = presenceOf(a, 1, mSelf == null ? 0 : mSelf.uid);
            if (mSelf != null && mImOnline && mSelf.friends.containsKey(a.uid)) {
                im(mSelf, p);
            }
            return a.name + " is offline";
        } else if (verb.equals("shake")) {
            return message(a, other(args, 0), "", 2, null);
        } else if (verb.equals("picture")) {
            Account to = other(args, 0);
            File file = new File(after(rest, 1));
            if (!file.isFile()) {
                throw new Refusal("no file " + file);
            }
            String md5;
            try {
                byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
                md5 = String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
                WebServer.start().putPicture(md5, bytes);
            } catch (Exception e) {
                throw new Refusal("the picture can't be uploaded: " + e);
            }
            return message(a, to, "[image=http://upload2.voicehub.example/images/" + md5 + "][/image]", 0, null);
        } else if (verb.equals("portrait")) {
            putPortrait("uid " + a.uid, rest.trim());
            return a.name + "'s portrait is uploaded";
        } else if (verb.equals("vgportrait")) {
            Group g = groupArg(args, 0);
            putPortrait("sid " + g.id, after(rest, 1));
            return g.name + "'s portrait is uploaded";
        } else if (verb.equals("hang")) {
            a.hung = true;
            return a.name + "'s client hangs: online, it confirms no message";
        } else if (verb.equals("invite")) {
            Account to = other(args, 0);
            Group g = args.length > 1 ? groupArg(args, 1) : groupOf(a.uid);
            if (g == null) {
                throw new Refusal(a.name + " is in no voice group; name one");
            }
            return message(a, to, "", 1, g);
        } else if (verb.equals("memberinvite")) {
            return memberInvite(a, other(args, 0), groupArg(args, 1), after(rest, 2));
        } else if (verb.equals("approve") || verb.equals("reject")) {
            return approve(a, other(args, 0), groupArg(args, 1), verb.equals("approve"));
        } else if (verb.equals("join")) {
            return join(a, groupArg(args, 0), args.length > 1 ? number(args[1]) : 1);
        } else if (verb.equals("move")) {
            if (args.length == 0) {
                throw new Refusal("a channel id is missing");
            }
            return move(a, number(args[0]));
        } else if (verb.equals("leave")) {
            return vgLeave(a, false);
        } else if (verb.equals("say")) {
            return say(a, rest.trim());
        } else if (verb.equals("talk")) {
            double seconds;
            try {
                seconds = args.length > 0 ? Double.parseDouble(args[0]) : 2;
            } catch (NumberFormatException e) {
                throw new Refusal("seconds is a number");
            }
            int hz = args.length > 1 ? number(args[1]) : 300 + (a.uid % 7) * 40;
            return talk(a, seconds, hz);
        } else if (verb.equals("queue") || verb.equals("unqueue")) {
            return queue(a, verb.equals("queue"));
        } else if (verb.equals("style")) {
            return style(a, args.length > 0 ? number(args[0]) : -1);
        } else if (verb.equals("micmute")) {
            return micMute(a, args.length > 0 && args[0].equals("on"));
        } else if (verb.equals("vgkick")) {
            return vgKick(a, other(args, 0));
        } else if (verb.equals("inbox")) {
            String s = a.name + "'s inbox: " + (a.inbox.isEmpty() ? "nothing new" : String.join("\n  ", a.inbox));
            a.inbox.clear();
            return s;
        } else if (verb.equals("heard")) {
            return heard(a);
        }
        throw new Refusal("unknown action " + verb);
    }

    private String message(Account a, Account to, String text, int kind, Group g) throws Refusal {
        if (to == a) {
            throw new Refusal("a message to oneself");
        }
        String invite = g == null ? null
                : IMUtility.fillInviteToServerXml(g.shortId != 0 ? g.shortId : g.id, g.name, null);
        // the sender's client asks for a confirmation when the addressee's client gives them
        int id = kind == 0 && online(to) && IMMessageUtil.reachReplyVersion(isSelf(to) ? clientVersion() : to.client)
                ? a.nextMessageId++ : 0;
        ImWire.Packet p = new ImWire.Packet(ImWire.MESSAGE);
        p.type = 1;
        p.body = text;
        p.subject = IMUtility.fillMsgSubjuectXml(0, 0, 0, a.nick, invite, kind, id);
        p.from = a.uid;
        p.to = to.uid;
        p.timestamp = timestamp();
        im(to, p);
        if (!isSelf(to)) {
            to.inbox.add(g != null ? a.name + " invites you into voice group " + g.id + " (" + g.name + ")"
                    : a.name + ": " + text);
        }
        String what = g != null ? "an invitation into " + g.name : "a message";
        String kept = isSelf(to) && mImOnline ? "" : " (kept until " + to.name + "'s IM logs in)";
        String blocked = to.blocked.contains(a.uid) ? "; " + to.name + " blocks " + a.name : "";
        return a.name + " sends " + to.name + " " + what + kept + blocked;
    }

    private String ask(Account a, Account to, String text) throws Refusal {
        if (to == a || a.friends.containsKey(to.uid)) {
            throw new Refusal(a.name + " and " + to.name + " are already friends");
        }
        if (request(to.uid, a.uid) != null) {
            throw new Refusal(to.name + " already asked " + a.name + "; answer with accept or decline");
        }
        Request r = request(a.uid, to.uid);
        if (r == null) {
            r = new Request();
            mRequests.put(mNextRequest++, r);
        }
        r.from = a.uid;
        r.to = to.uid;
        r.message = subscribeXml(a, text, 0, to);
        im(to, subscribePacket(0, a.uid, to.uid, r.message));
        if (!isSelf(to)) {
            to.inbox.add(a.name + " asks to be your friend: " + text);
        }
        return a.name + " asks " + to.name + " to be friends";
    }

    private String answer(Account a, Account asker, boolean accept, String group) throws Refusal {
        Request r = request(asker.uid, a.uid);
        if (r == null) {
            throw new Refusal(asker.name + " has not asked " + a.name + " to be friends");
        }
        if (accept) {
            befriend(r, group.isEmpty() ? null : group, null);
            // to the asker: "to" names the new friend, and accountto is empty
            im(asker, subscribePacket(2, a.uid, a.uid, subscribeXml(a, "", 0, null)));
            rosterAdded(asker, a.uid);
            if (a.online) {
                presenceToSelf(a, 0);
            }
        } else {
            dropRequest(r);
            im(asker, subscribePacket(3, a.uid, asker.uid, subscribeXml(a, "", 1, null)));
        }
        if (!isSelf(asker)) {
            asker.inbox.add(a.name + (accept ? " accepted" : " declined") + " your friend request");
        }
        return a.name + (accept ? " accepts " : " declines ") + asker.name + "'s friend request";
    }

    private String memberInvite(Account a, Account to, Group g, String reason) throws Refusal {
        if (role(g, a.uid) < ROLE_MANAGER) {
            throw new Refusal(a.name + " is no manager of " + g.name);
        }
        if (role(g, to.uid) >= ROLE_MEMBER) {
            throw new Refusal(to.name + " is a member of " + g.name + " already");
        }
        g.invitations.put(to.uid, a.uid);
        notice(to, 2, json("sid", g.id, "sname", g.name, "uid", a.uid, "nick", a.nick, "addtime",
                System.currentTimeMillis() / 1000, "reason", reason));
        return a.name + " invites " + to.name + " to become a member of " + g.name;
    }

    private String approve(Account a, Account who, Group g, boolean agree) throws Refusal {
        if (role(g, a.uid) < ROLE_MANAGER) {
            throw new Refusal(a.name + " is no manager of " + g.name);
        }
        if (!g.applications.containsKey(who.uid)) {
            throw new Refusal(who.name + " has not applied for membership of " + g.name);
        }
        g.applications.remove(who.uid);
        if (agree) {
            g.roles.put(who.uid, ROLE_MEMBER);
        }
        notice(who, 6, result(g, who, agree));
        return a.name + (agree ? " accepts " : " turns down ") + who.name + " as a member of " + g.name;
    }

    // the played accounts in voice groups

    private Group presentGroup(Account a) throws Refusal {
        Group g = groupOf(a.uid);
        if (g == null) {
            throw new Refusal(a.name + " is in no voice group");
        }
        return g;
    }

    private String join(Account a, Group g, int cid) throws Refusal {
        Channel c = channel(g, cid);
        if (c == null) {
            throw new Refusal(g.name + " has no channel " + cid);
        }
        if (groupOf(a.uid) == g) {
            return move(a, cid);
        }
        if (g.banned.contains(a.uid) || (g.membersOnly && role(g, a.uid) < ROLE_MEMBER)
                || (g.maxUsers > 0 && g.present.size() >= g.maxUsers)) {
            throw new Refusal(a.name + " may not enter " + g.name);
        }
        if (groupOf(a.uid) != null) {
            vgLeave(a, false);
        }
        g.present.put(a.uid, cid);
        session(g, json("methodID", 119, "userID", a.uid, "channelID", cid));
        presenceToSelf(a, 2);
        return a.name + " enters " + g.name + ", channel " + c.name;
    }

    private String move(Account a, int cid) throws Refusal {
        Group g = presentGroup(a);
        Channel c = channel(g, cid);
        if (c == null) {
            throw new Refusal(g.name + " has no channel " + cid);
        }
        int from = channelOf(g, a.uid);
        Channel old = channel(g, from);
        if (old != null) {
            removeFromQueue(g, old, a.uid, true);
        }
        g.present.put(a.uid, cid);
        session(g, json("methodID", 121, "userID", a.uid, "fromChannelID", from, "toChannelID", cid));
        return a.name + " goes to " + c.name;
    }

    private String vgLeave(Account a, boolean kicked) throws Refusal {
        Group g = presentGroup(a);
        int cid = channelOf(g, a.uid);
        Channel c = channel(g, cid);
        if (c != null) {
            removeFromQueue(g, c, a.uid, true);
        }
        g.present.remove(a.uid);
        mTalks.remove(a.uid);
        session(g, json("methodID", 117, "userID", a.uid, "channelID", cid));
        presenceToSelf(a, 2);
        return a.name + (kicked ? " is put out of " : " leaves ") + g.name;
    }

    private String say(Account a, String text) throws Refusal {
        Group g = presentGroup(a);
        if (text.isEmpty()) {
            throw new Refusal("no text");
        }
        int why = textRight(g, a.uid, text.length(), false);
        if (why != 0) {
            throw new Refusal(a.name + " may not type in this channel (code " + why + ")");
        }
        int cid = channelOf(g, a.uid);
        for (Map.Entry<Integer, Integer> e : g.present.entrySet()) {
            Account o = account(e.getKey());
            if (o != null && o != a && !isSelf(o) && e.getValue() == cid) {
                o.heardTexts.add(a.name + ": " + text);
            }
        }
        boolean device = mValid && mGroup == g && channelOf(g, mSelf.uid) == cid;
        if (device) {
            rc(json("methodID", 111, "from", a.uid,
                    "msg", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_16LE))));
        }
        return a.name + " says \"" + text + "\" in " + g.name + (device ? "" : " (the device is not in that channel)");
    }

    private String talk(Account a, double seconds, int hz) throws Refusal {
        Group g = presentGroup(a);
        Channel c = channel(g, channelOf(g, a.uid));
        if (!maySpeak(g, c, a.uid)) {
            throw new Refusal(a.name + " may not speak in " + c.name + " now (mode " + c.style + ")");
        }
        if (seconds <= 0 || seconds > 60) {
            throw new Refusal("talk for 0 to 60 seconds");
        }
        VoiceCodec.Encoder enc = mTalkEncoders.get(a.uid);
        if (enc == null) {
            enc = new VoiceCodec.Encoder(8000);
            mTalkEncoders.put(a.uid, enc);
        }
        int frame = 8000 * FRAME_MS / 1000;
        short[] pcm = VoiceCodec.talk(8000, seconds, hz);
        Talk t = mTalks.get(a.uid);
        if (t == null || t.group != g) {
            t = new Talk();
            t.group = g;
            mTalks.put(a.uid, t);
        }
        long at = Math.max(System.currentTimeMillis(), t.due.isEmpty() ? 0 : t.due.peekLast() + FRAME_MS);
        int frames = 0;
        int bytes = 0;
        for (int i = 0; i + frame <= pcm.length; i += frame) {
            byte[] voice = enc.encode(Arrays.copyOfRange(pcm, i, i + frame));
            t.frames.add(voice);
            t.due.add(at + (long) frames * FRAME_MS);
            frames++;
            bytes += voice.length;
        }
        for (Map.Entry<Integer, Integer> e : g.present.entrySet()) {
            Account o = account(e.getKey());
            if (o != null && o != a && !isSelf(o) && e.getValue() == c.id) {
                o.heardTexts.add("(" + a.name + " talked for " + seconds + " s)");
            }
        }
        return a.name + " talks for " + seconds + " s in " + g.name + "/" + c.name + ": " + frames + " Opus frames, "
                + bytes + " bytes";
    }

    private String queue(Account a, boolean join) throws Refusal {
        Group g = presentGroup(a);
        Channel c = channel(g, channelOf(g, a.uid));
        if (join) {
            int why = queueRight(g, c, a.uid);
            if (why != 0) {
                throw new Refusal(a.name + " may not queue in " + c.name + " (code " + why + ")");
            }
            if (!c.queue.contains(a.uid)) {
                c.queue.add(a.uid);
                if (c.queue.size() == 1) {
                    c.headSince = System.currentTimeMillis();
                    c.frozenLeft = c.micTime * 1000L;
                }
                queueChanged(g, c);
            }
            return a.name + " is number " + (c.queue.indexOf(a.uid) + 1) + " in the mic queue of " + c.name;
        }
        removeFromQueue(g, c, a.uid, true);
        return a.name + " leaves the mic queue of " + c.name;
    }

    private String style(Account a, int style) throws Refusal {
        Group g = presentGroup(a);
        Channel c = channel(g, channelOf(g, a.uid));
        if (style < 0 || style > 2) {
            throw new Refusal("style is 0, 1 or 2");
        }
        if (role(g, a.uid) < ROLE_MANAGER) {
            throw new Refusal(a.name + " is no manager of " + g.name);
        }
        c.style = style;
        if (style != 2) {
            c.queue.clear();
        }
        if (mValid && mGroup == g && channelOf(g, mSelf.uid) == c.id) {
            session(g, json("methodID", 123, "userID", a.uid));
        }
        return c.name + " is in mode " + style + " now";
    }

    private String micMute(Account a, boolean mute) throws Refusal {
        Group g = presentGroup(a);
        Channel c = channel(g, channelOf(g, a.uid));
        if (role(g, a.uid) < ROLE_MANAGER) {
            throw new Refusal(a.name + " is no manager of " + g.name);
        }
        if (mute && !c.micMuted) {
            c.frozenLeft = timeLeft(c);
        } else if (!mute && c.micMuted) {
            c.headSince = System.currentTimeMillis() - (c.micTime * 1000L - c.frozenLeft);
        }
        c.micMuted = mute;
        if (mValid && mGroup == g && channelOf(g, mSelf.uid) == c.id) {
            session(g, json("methodID", 126, "uid", a.uid, "mute", mute));
        }
        return "the mic queue of " + c.name + (mute ? " is frozen" : " runs again");
    }

    private String vgKick(Account a, Account who) throws Refusal {
        Group g = presentGroup(a);
        if (groupOf(who.uid) != g) {
            throw new Refusal(who.name + " is not in " + g.name);
        }
        if (role(g, a.uid) < ROLE_MANAGER || role(g, a.uid) <= role(g, who.uid)) {
            throw new Refusal(a.name + " may not put " + who.name + " out");
        }
        if (isSelf(who)) {
            leave();
            // after leave(), which drops the queued session callbacks
            rc(json("methodID", 106, "reason", SESSION_KICKOFF, "err", 0));
            return a.name + " puts " + who.name + " out of " + g.name;
        }
        return vgLeave(who, true);
    }

    private String heard(Account a) {
        StringBuilder sb = new StringBuilder(a.name + " heard: ");
        if (a.heardTexts.isEmpty() && a.heardVoice.isEmpty()) {
            sb.append("nothing new");
        }
        for (String s : a.heardTexts) {
            sb.append("\n  ").append(s);
        }
        if (!a.heardVoice.isEmpty()) {
            VoiceCodec.Decoder d = new VoiceCodec.Decoder(8000);
            List<short[]> parts = new ArrayList<short[]>();
            int samples = 0;
            for (byte[] v : a.heardVoice) {
                short[] pcm = d.decode(v);
                if (pcm != null) {
                    parts.add(pcm);
                    samples += pcm.length;
                }
            }
            short[] all = new short[samples];
            int at = 0;
            for (short[] p : parts) {
                System.arraycopy(p, 0, all, at, p.length);
                at += p.length;
            }
            sb.append(String.format(Locale.US, "\n  voice from the device: %d frames, %.2f s, level %.1f dBFS",
                    a.heardVoice.size(), samples / 8000.0, VoiceCodec.level(all, samples)));
        }
        a.heardTexts.clear();
        a.heardVoice.clear();
        return sb.toString();
    }

    private String kick() throws Refusal {
        if (mSelf == null) {
            throw new Refusal("nobody is logged in on the device");
        }
        String name = mSelf.name;
        logoutRC();
        link(LINK_KICKOFF);
        return name + " is logged off (kick-off)";
    }

    private String who() {
        StringBuilder sb = new StringBuilder();
        sb.append("device: ").append(mSelf == null ? "not logged in" : mSelf.name + " (uid " + mSelf.uid + ")"
                + (mImOnline ? ", IM up" : ", IM down") + (mValid ? ", in " + mGroup.name + " channel "
                + channelOf(mGroup, mSelf.uid) : ""));
        sb.append("\naccounts:");
        for (Account a : mAccounts) {
            sb.append("\n  ").append(a.name).append(" uid ").append(a.uid).append(online(a) ? " online" : " offline")
                    .append(", friends ");
            List<String> names = new ArrayList<String>();
            for (Map.Entry<Integer, Friend> e : a.friends.entrySet()) {
                Account f = account(e.getKey());
                String remark = e.getValue().remark;
                names.add((f == null ? String.valueOf(e.getKey()) : f.name) + (remark == null || remark.isEmpty() ? "" : " (" + remark + ")"));
            }
            sb.append(names.isEmpty() ? "-" : String.join(",", names));
            List<String> blocked = new ArrayList<String>();
            for (int uid : a.blocked) {
                Account b = account(uid);
                blocked.add(b == null ? String.valueOf(uid) : b.name);
            }
            sb.append(blocked.isEmpty() ? "" : "; blocks " + String.join(",", blocked));
        }
        sb.append("\nvoice groups:");
        for (Group g : mGroups) {
            sb.append("\n  ").append(g.id).append(g.shortId != 0 ? "/" + g.shortId : "").append(' ').append(g.name)
                    .append(": ");
            List<String> in = new ArrayList<String>();
            for (Map.Entry<Integer, Integer> e : g.present.entrySet()) {
                Account u = account(e.getKey());
                in.add((u == null ? "" + e.getKey() : u.name) + "@" + e.getValue());
            }
            sb.append(in.isEmpty() ? "empty" : String.join(", ", in));
        }
        return sb.toString();
    }
}
