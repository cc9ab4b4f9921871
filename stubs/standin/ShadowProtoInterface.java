/*
 * Stands in for the native library proto-jni: a Robolectric shadow of
 * JNI.pack.ProtoInterface. With instrumentedPackages=JNI.pack, Robolectric routes the class's
 * native methods to the methods here and makes its System.loadLibrary a no-op. Each native
 * method asks the server stand-in (Server); keeplive(), which the app's keep-live timer calls,
 * delivers the callbacks the server queued through the app's package-private callbackProto, one
 * after the other on that timer's thread, as the library did.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import JNI.pack.ProtoInterface;

@Implements(ProtoInterface.class)
public class ShadowProtoInterface {

    /** At most this many callbacks go out per keep-live tick; the rest wait for the next. */
    private static final int CALLBACKS_PER_TICK = 200;

    @RealObject
    private ProtoInterface mReal;

    private static Method sCallback;

    private void callback(String json) {
        try {
            if (sCallback == null) {
                Method m = ProtoInterface.class.getDeclaredMethod("callbackProto", String.class);
                m.setAccessible(true);
                sCallback = m;
            }
            sCallback.invoke(mReal, json);
        } catch (InvocationTargetException e) {
            // an exception of the app's callback goes back to the app's caller of keeplive, as
            // it would through the native
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new RuntimeException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    public void keeplive() {
        Server server = Server.get();
        server.tick();
        for (int i = 0; i < CALLBACKS_PER_TICK; i++) {
            Server.Callback c = server.next();
            if (c == null) {
                break;
            }
            callback(c.json);
        }
    }

    @Implementation
    protected String getLog() {
        return Server.get().getLog();
    }

    @Implementation
    protected int getSelfUID() {
        return Server.get().getSelfUID();
    }

    @Implementation
    protected String getSelfAccount() {
        return Server.get().getSelfAccount();
    }

    @Implementation
    protected int getImResponse(byte[] data) {
        return Server.get().getImResponse(data);
    }

    @Implementation
    protected void loginRC(String account, String password, boolean mod, String machineCode) {
        Server.get().loginRC(account, password, mod, machineCode);
    }

    @Implementation
    protected void logoutRC() {
        Server.get().logoutRC();
    }

    @Implementation
    protected void joinSession(int sid, String psw) {
        Server.get().joinSession(sid, psw);
    }

    @Implementation
    protected void leaveSession() {
        Server.get().leaveSession();
    }

    @Implementation
    protected void sendIMProto(byte[] data) {
        Server.get().sendIMProto(data);
    }

    @Implementation
    protected int sendText(byte[] data) {
        return Server.get().sendText(data);
    }

    @Implementation
    protected String getChannelUserList() {
        return Server.get().getChannelUserList();
    }

    @Implementation
    protected int getCurSessionID() {
        return Server.get().getCurSessionID();
    }

    @Implementation
    protected void fetchChannelUserList() {
        Server.get().fetchChannelUserList();
    }

    @Implementation
    protected int getCurChannelID() {
        return Server.get().getCurChannelID();
    }

    @Implementation
    protected String getChannelList() {
        return Server.get().getChannelList();
    }

    @Implementation
    protected int getCurAliasSessionID() {
        return Server.get().getCurAliasSessionID();
    }

    @Implementation
    protected String getSession() {
        return Server.get().getSession();
    }

    @Implementation
    protected void setNick(String nick) {
        Server.get().setNick(nick);
    }

    @Implementation
    protected void setArea(int area) {
        Server.get().setArea(area);
    }

    @Implementation
    protected void setSex(int sex) {
        Server.get().setSex(sex);
    }

    @Implementation
    protected void setIntroduce(String introduce) {
        Server.get().setIntroduce(introduce);
    }

    @Implementation
    protected void setSign(String sign) {
        Server.get().setSign(sign);
    }

    @Implementation
    protected void setBirth(int year, int month, int day) {
        Server.get().setBirth(year, month, day);
    }

    @Implementation
    protected int getQC(int channelID) {
        return Server.get().getQC(channelID);
    }

    @Implementation
    protected String getCurSessionName() {
        return Server.get().getCurSessionName();
    }

    @Implementation
    protected void protoProxy(String method, String parameter) {
        Server.get().protoProxy(method, parameter);
    }

    @Implementation
    protected int getTextInitWait() {
        return Server.get().getTextInitWait();
    }

    @Implementation
    protected int getTextInterval() {
        return Server.get().getTextInterval();
    }

    @Implementation
    protected int getTextMaxLength() {
        return Server.get().getTextMaxLength();
    }

    @Implementation
    protected int canSay() {
        return Server.get().canSay();
    }

    @Implementation
    protected int canJoinMicQueue() {
        return Server.get().canJoinMicQueue();
    }

    @Implementation
    protected String getSessionCardNick(int userID) {
        return Server.get().getSessionCardNick(userID);
    }

    @Implementation
    protected String getSessionNick(int userID) {
        return Server.get().getSessionNick(userID);
    }

    @Implementation
    protected int toOtherChannel(int channelID, String password) {
        return Server.get().toOtherChannel(channelID, password);
    }

    @Implementation
    protected int getVoices(int fetchType, int voiceType, int outputSamplerate, byte[] userIDs, byte[] buf) {
        return Server.get().getVoices(fetchType, voiceType, outputSamplerate, userIDs, buf);
    }

    @Implementation
    public String getSessionInfo(int sessionID) {
        return Server.get().getSessionInfo(sessionID);
    }

    @Implementation
    protected int getCurSytle() {
        return Server.get().getCurSytle();
    }

    @Implementation
    protected String getMICList() {
        return Server.get().getMICList();
    }

    @Implementation
    protected String getChannelInfo(int channelID) {
        return Server.get().getChannelInfo(channelID);
    }

    @Implementation
    protected int getMICTime() {
        return Server.get().getMICTime();
    }

    @Implementation
    protected String getPassword() {
        return Server.get().getPassword();
    }

    @Implementation
    protected void muteVoice(boolean mute) {
        Server.get().muteVoice(mute);
    }

    @Implementation
    protected int getRoler(int uid, int channelId) {
        return Server.get().getRoler(uid, channelId);
    }

    @Implementation
    public String getUserInfo(int uid) {
        return Server.get().getUserInfo(uid);
    }

    @Implementation
    protected void sendVoice(byte[] voice, int seq) {
        Server.get().sendVoice(voice, seq);
    }

    @Implementation
    public int encode(int mode, int channels, int sampleRate, int bitrate, byte[] input, byte[] output) {
        return Server.get().encode(mode, channels, sampleRate, bitrate, input, output);
    }

    @Implementation
    protected boolean canSetCardNick(int uid) {
        return Server.get().canSetCardNick(uid);
    }

    @Implementation
    protected void setChannelName(int channelID, String channelName) {
        Server.get().setChannelName(channelID, channelName);
    }

    @Implementation
    protected boolean setCardNick(int uid, String cardNick) {
        return Server.get().setCardNick(uid, cardNick);
    }

    @Implementation
    public boolean getMicListMute() {
        return Server.get().getMicListMute();
    }

    @Implementation
    public int joinMicQueue() {
        return Server.get().joinMicQueue();
    }

    @Implementation
    public void leaveMicQueue() {
        Server.get().leaveMicQueue();
    }

    /** The app passes the user's uid here (SingleVgChattingActivity), whatever the name says. */
    @Implementation
    public boolean inMicQueue(int channelID) {
        return Server.get().inMicQueue(channelID);
    }

    @Implementation
    protected void setNetEnable(boolean enable) {
        Server.get().setNetEnable(enable);
    }
}
