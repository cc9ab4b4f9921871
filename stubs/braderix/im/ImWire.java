/*
 * Part of the stand-in for the native library proto-jni and the IM server behind it
 * (the rest is in package standin). The IM packets that JClient hands to
 * sendIMProto and reads back from getImResponse are written and read here with the project's own
 * serialisers, which are package-private, so that the server stand-in speaks exactly the wire
 * format the client does.
 */
package braderix.im;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import braderix.pack.DataBuffer;

public class ImWire {

    public static final int PRESENCE = JDataType.DATATYPE_PRESENCE;
    public static final int MESSAGE = JDataType.DATATYPE_MESSAGE;
    public static final int ROSTER = JDataType.DATATYPE_ROSTER;
    public static final int PING = JDataType.DATATYPE_PING;
    public static final int SUBSCRIBE = JDataType.DATATYPE_SUBSCRIBE;

    /** One roster entry: a contact, its remark and its group names (a null name is the default group). */
    public static class Item {
        public int jid;
        public String remark;
        public List<String> groups = new ArrayList<String>();
    }

    /**
     * One IM packet. kind is the packet type (PRESENCE, MESSAGE, ...); type is the packet's own type
     * field. Only the fields of that kind are used.
     */
    public static class Packet {
        public int kind;
        public int type;
        public int from;
        public int to;
        public int jid;
        public int show;
        public String status;
        public String body;
        public String subject;
        public String id;
        public String timestamp;
        public String message;
        public String nick;
        public String group;
        public Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
        public Map<Integer, Item> blacklist = new LinkedHashMap<Integer, Item>();

        public Packet(int kind) {
            this.kind = kind;
        }
    }

    /**
     * Reads one frame as JClient.onImResponse does. Null when its type is none the client sends or
     * reads.
     */
    public static Packet parse(byte[] frame) {
        JData jdata = new JData();
        jdata.deserializeFirst(new DataBuffer(frame, true));
        if (jdata.getContent() == null) {
            return null;
        }
        DataBuffer buf = new DataBuffer(jdata.getContent(), true);
        Packet p = new Packet(jdata._dataType);
        switch (jdata._dataType) {
        case JDataType.DATATYPE_PRESENCE: {
            JPresence j = new JPresence(jdata);
            j.deserializeJData(buf);
            p.type = j.getType();
            p.from = j.getFrom();
            p.to = j.getTo();
            p.status = j.getStatus();
            p.show = j.getShow();
            break;
        }
        case JDataType.DATATYPE_MESSAGE: {
            JMessage j = new JMessage(jdata);
            j.deserializeJData(buf);
            p.type = j._type;
            p.body = j._body;
            p.subject = j._subject;
            p.id = j._id;
            p.from = j._from;
            p.to = j._to;
            p.timestamp = j._timestamp;
            break;
        }
        case JDataType.DATATYPE_ROSTER: {
            JRoster j = new JRoster(jdata);
            j.deserializeJData(buf);
            p.type = j.getType();
            p.jid = j.getJid();
            copy(j.getItems(), p.items);
            copy(j.getBlacklist(), p.blacklist);
            break;
        }
        case JDataType.DATATYPE_PING: {
            JPing j = new JPing(jdata);
            j.deserializeJData(buf);
            p.type = j.getType();
            break;
        }
        case JDataType.DATATYPE_SUBSCRIBE: {
            JSubscribe j = new JSubscribe(jdata);
            j.deserializeJData(buf);
            p.type = j.getType();
            p.from = j.getFrom();
            p.to = j.getTo();
            p.message = j.getMessage();
            p.nick = j.getNick();
            p.group = j.getGroup();
            break;
        }
        default:
            return null;
        }
        return p;
    }

    private static void copy(Map<Integer, JRosterItem> from, Map<Integer, Item> to) {
        for (JRosterItem ri : from.values()) {
            Item item = new Item();
            item.jid = ri.getJid();
            item.remark = ri.getRemark();
            item.groups.addAll(ri.getGroups());
            to.put(item.jid, item);
        }
    }

    /** Writes a packet as the client's serialisers do. */
    public static byte[] build(Packet p) {
        JData data;
        switch (p.kind) {
        case JDataType.DATATYPE_PRESENCE: {
            JPresence j = new JPresence((byte) p.type, p.from, p.to);
            j.setStatus(p.status);
            j.setShow((byte) p.show);
            data = j;
            break;
        }
        case JDataType.DATATYPE_MESSAGE: {
            JMessage j = new JMessage((byte) p.type, p.body, p.from, p.to);
            j._subject = p.subject;
            j._id = p.id;
            j._timestamp = p.timestamp;
            data = j;
            break;
        }
        case JDataType.DATATYPE_ROSTER: {
            JRoster j = new JRoster();
            j.setType((byte) p.type);
            j.setJid(p.jid);
            for (Item item : p.items.values()) {
                j.addItem(item(item));
            }
            for (Item item : p.blacklist.values()) {
                j.getBlacklist().put(item.jid, item(item));
            }
            data = j;
            break;
        }
        case JDataType.DATATYPE_PING:
            data = new JPing((byte) p.type);
            break;
        case JDataType.DATATYPE_SUBSCRIBE: {
            JSubscribe j = new JSubscribe();
            j.setType((byte) p.type);
            j.setFrom(p.from);
            j.setTo(p.to);
            j.setMessage(p.message);
            j.setNick(p.nick);
            j.setGroup(p.group);
            data = j;
            break;
        }
        default:
            throw new IllegalArgumentException("no IM packet of kind " + p.kind);
        }
        return data.serializeJData();
    }

    /** A presence status as the client writes its own (no portrait md5; sid 0 is no voice group). */
    public static String broadcastXml(String nick, String sign, String version, int sid, String servername, int mask) {
        return IMUtility.fillBroadcastXml(new xim.BroadCastParam(nick, sign, version, null, "", null,
                new xim.ServerParam(sid, servername)), mask);
    }

    private static JRosterItem item(Item item) {
        JRosterItem ri = new JRosterItem(item.jid);
        ri.setRemark(item.remark);
        List<String> groups = new ArrayList<String>(item.groups);
        ri.setGroups(groups);
        return ri;
    }
}
