/*
 * Round-trip tests for the IM XML helpers: each builds a string with an IMUtility fill method and
 * checks that the matching XmlParse method gives back the same fields. They cover message subjects
 * with and without invite info and sent ids, friend-subscription messages and the generic
 * XML-to-JSON reader, plus null, empty and malformed input. They run under Robolectric so that the
 * Android classes they use, such as Base64, are available on the JVM.
 */
package braderix.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.lang.reflect.Constructor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import braderix.im.IMUtility;
import braderix.im.JSubscribe;
import braderix.im.JSubscribeDetail;
import braderix.im.MessageSubject;
import braderix.im.MessageSubjectInviteinfo;
import braderix.im.xim;

/**
 * What IMUtility writes, XmlParse reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlParseTest {

    /**
     * A type 1 subject that carries an invitation, then a type 2 subject with none. The sent id
     * read back is the last argument of fillMsgSubjuectXml: 0 in the first case and 77 in the
     * second.
     */
    @Test
    public void messageSubjectsReadBack() throws Exception {
        // a voice-group invitation (BasicIMMgr.inviteJoinVg)
        String inviteInfo = IMUtility.fillInviteToServerXml(1234, "語音群 A&B", "extra text");
        // The invitation XML is nested as the invite-info field of the subject. Its server name
        // holds an ampersand and non-ASCII text, and these must come back unchanged after being
        // embedded in XML.
        String subject = IMUtility.fillMsgSubjuectXml(0, 0, 0, "小明", inviteInfo, 1, 0);
        MessageSubject ms = XmlParse.parserMessageSubject(subject);
        assertEquals(1, ms.getType());
        assertEquals("小明", ms.getNick());
        // The nested invitation is parsed on its own, from the string that the subject parse
        // returned.
        MessageSubjectInviteinfo info = XmlParse.parserMessageSubjectInviteinfo(ms.getInviteinfo());
        assertEquals(1234, info.getSid());
        assertEquals("語音群 A&B", info.getServerName());
        assertEquals("extra text", info.getExtra());
        assertEquals(0, XmlParse.parserMessageSentId(subject));

        // a chat message with a sent id, and its reply (BasicIMMgr.sendMsg / sendReplyMsg)
        subject = IMUtility.fillMsgSubjuectXml(0x40000000, 0xBFFFFFFFL, 0x666666, "nick", null, 2, 77);
        ms = XmlParse.parserMessageSubject(subject);
        assertEquals(2, ms.getType());
        // A null invite info reads back as an empty string, not null, and parsing that empty
        // string gives null.
        assertEquals("", ms.getInviteinfo());
        assertNull(XmlParse.parserMessageSubjectInviteinfo(ms.getInviteinfo()));
        assertEquals(77, XmlParse.parserMessageSentId(subject));
        // A reply subject carries only the sent id, and it reads back the same as in the full
        // subject.
        assertEquals(77, XmlParse.parserMessageSentId(IMUtility.fillReplyMsgSubjectXml(77)));

        // no subject
        assertNull(XmlParse.parserMessageSubject(null));
        // Malformed XML gives null rather than an exception, and a null subject gives sent id 0.
        assertNull(XmlParse.parserMessageSubject("not xml <"));
        assertEquals(0, XmlParse.parserMessageSentId(null));
    }

    @Test
    public void subscriptionsKeepAnEmptyAccountToAsEmptyString() {
        // acceptToBeFriend sends accountto "", askToBeFriend the account: IMMgr tells the two
        // apart by "".equals(getMessageAccountTo())
        JSubscribe accept = new JSubscribe();
        accept.setType(JSubscribe.TYPE_ACCEPT);
        accept.setFrom(11);
        accept.setTo(22);
        accept.setGroup("g");
        accept.setMessage(IMUtility.fillSubscribeXml("acc1", "阿明", "", 0, "", ""));
        // parserJSubscribe copies the JSubscribe's own fields (from, to, type, group) and adds the
        // fields decoded from its message XML.
        JSubscribeDetail detail = XmlParse.parserJSubscribe(accept);
        // The empty accountto that was passed in comes back as "", not as null.
        assertEquals("", detail.getMessageAccountTo());
        assertEquals(11, detail.getFrom());
        assertEquals(22, detail.getTo());
        assertEquals(JSubscribe.TYPE_ACCEPT, detail.getType());
        assertEquals("g", detail.getGroup());
        assertEquals("acc1", detail.getMessageAccountFrom());
        assertEquals("阿明", detail.getMessageNickFrom());

        JSubscribe ask = new JSubscribe();
        // As these assertions show, fillSubscribeXml takes its arguments in this order: account
        // from, nick from, extra, an int, nick to, account to.
        ask.setMessage(IMUtility.fillSubscribeXml("acc1", "阿明", "let me in", 0, "Bob", "acc2"));
        detail = XmlParse.parserJSubscribe(ask);
        assertEquals("acc2", detail.getMessageAccountTo());
        assertEquals("let me in", detail.getMessageExtra());
        assertEquals("Bob", detail.getMessageNickTo());

        // a subscription without message still gives its own fields
        JSubscribe bare = new JSubscribe();
        bare.setFrom(5);
        detail = XmlParse.parserJSubscribe(bare);
        assertEquals(5, detail.getFrom());
        // With no message set, the message fields stay null, unlike the "" that an empty accountto
        // gives above.
        assertNull(detail.getMessageAccountTo());
    }

    @Test
    public void xmlJsonGivesTheRawFields() throws Exception {
        // a presence status (BasicIMMgr.broadcastPresence); IMMgr.onPresence decodes servername
        // (xim's constructors are package-private)
        Constructor<xim.ServerParam> sc = xim.ServerParam.class.getDeclaredConstructor(int.class,
                String.class);
        Constructor<xim.BroadCastParam> bc = xim.BroadCastParam.class.getDeclaredConstructor(
                String.class, String.class, String.class, String.class, String.class, String.class,
                xim.ServerParam.class);
        sc.setAccessible(true);
        bc.setAccessible(true);
        // The last argument of BroadCastParam is the ServerParam that holds the sid and the server
        // name read back below.
        xim.BroadCastParam param = bc.newInstance("nick", "sign", "RC-Android-57", "abc123", "", "",
                sc.newInstance(4321, "群"));
        JSONObject obj = XmlParse.getXmlJson(IMUtility.fillBroadcastXml(param, 3));
        assertEquals(4321, obj.getInt("sid"));
        // servername comes out of the JSON Base64-encoded, so it is decoded before it is compared
        // with the original text.
        assertEquals("群", new String(Base64.decode(obj.getString("servername"), Base64.DEFAULT)));
        assertEquals("RC-Android-57", obj.getString("version"));
        assertEquals("abc123", obj.getString("md5"));

        // the chat-image check reply read by BasicChattingActivity.sendImage
        obj = XmlParse.getXmlJson("<result><retcode>200</retcode><data>0</data></result>");
        // Both values are read as strings and parsed to ints.
        assertEquals(200, Integer.parseInt(obj.getString("retcode")));
        assertEquals(0, Integer.parseInt(obj.getString("data")));

        // A null string, an empty string and an HTML error page that is not well-formed XML all
        // give null.
        assertNull(XmlParse.getXmlJson(null));
        assertNull(XmlParse.getXmlJson(""));
        assertNull(XmlParse.getXmlJson("<html><body>502"));
    }
}
