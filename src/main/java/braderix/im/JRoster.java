/*
 * Carries a contact-list operation for one jid: an operation type, the contacts and the blacklist.
 * Both maps are keyed by each contact's jid, so a second item with the same jid replaces the
 * first. serialize copies both maps' values into lists and pushes items, blacklist, type, jid;
 * deserialize pops jid, type, then the blacklist and finally the items. Each nested entry is
 * decoded in two steps: deserializeFirst on the outer buffer, then deserializeJData on a fresh
 * DataBuffer over that entry's _dataContent.
 */
package braderix.im;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import braderix.pack.DataBuffer;

public class JRoster extends JData {
    public static final byte TYPE_GET = 0;
    public static final byte TYPE_SET = 1;
    public static final byte TYPE_REMOVE = 2;
    public static final byte TYPE_PURGE = 3;
    public static final byte TYPE_BLACKLIST_ADD = 4;
    public static final byte TYPE_BLACKLIST_REMOVE = 5;

    public byte  DataType(){
        return 4;
    }

    public void setJid(int jid){
        _jid = jid;
    }

    public int getJid(){
        return _jid;
    }

    @Override
    public void  serialize(List<byte[]> buf){
        // Values are gathered into lists and passed through the Object overload of push. HashMap
        // iteration order is unspecified, so entry order in the output can differ between runs.
        List<JRosterItem> items = new LinkedList<JRosterItem>();
        Iterator<Map.Entry<Integer, JRosterItem>> it = _items.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, JRosterItem> pair = it.next();
            items.add(pair.getValue());
        }
        List<JRosterItem> blacklist = new LinkedList<JRosterItem>();
        it = _blacklist.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, JRosterItem> pair = it.next();
            blacklist.add(pair.getValue());
        }

        push((Object) items, buf);
        push((Object) blacklist, buf);
        push(_type, buf);
        push(_jid, buf);

    }

    @Override
    public  void  deserialize(DataBuffer ba){
        _jid = popInt32(ba);
        _type = popByte(ba);

        // On read, each list is preceded by its Int32 entry count. A count of 0 or less skips the
        // loop and leaves that map as it was.
        int blackSize = popInt32(ba);
        for(int i = 0; i < blackSize; i++) {
            JRosterItem item = new JRosterItem();
            item.deserializeFirst(ba);
            DataBuffer bufItem = new DataBuffer(item._dataContent, true);
            item.deserializeJData(bufItem);
            _blacklist.put(item.getJid(), item);
        }
        int itemsSize = popInt32(ba);
        for(int i = 0; i < itemsSize; i++) {
            JRosterItem item = new JRosterItem();
            item.deserializeFirst(ba);
            DataBuffer bufItem = new DataBuffer(item._dataContent, true);
            item.deserializeJData(bufItem);
            _items.put(item.getJid(), item);
        }
    }

    JRoster() {
        DATA_TYPE=4;
        _type = TYPE_GET;
    }

    JRoster( JData data){
        this._dataType = data._dataType;
        this._dataContent = data._dataContent;
    }

    void setType(byte type) {
        _type = type;
    }

    byte getType(){
        return _type;
    }

    /**
     * Empties only the contact map; the blacklist is left as it is.
     */
    void clear(){
        _items.clear();
    }

    void addItem(JRosterItem item) {
        _items.put(item.getJid(), item);
    }

    void dropItem(int jid){
        _items.remove(jid);
    }

   Map<Integer, JRosterItem> getItems(){
       return _items;
   }

    Map<Integer, JRosterItem> getBlacklist(){
        return _blacklist;
    }

    byte _type;
    int _jid;
    Map<Integer, JRosterItem> _items = new HashMap<Integer, JRosterItem>();
    Map<Integer, JRosterItem> _blacklist = new HashMap<Integer, JRosterItem>();

}
