/*
 * Holds one contact entry, encoded under data type 3: the contact's jid, an optional remark and a
 * list of group names. Reading pops the group count and that many strings, then the remark, then
 * the jid. That is the reverse of how serialize pushes jid, remark and groups.
 */
package braderix.im;

import java.util.LinkedList;
import java.util.List;

import braderix.pack.DataBuffer;

public class JRosterItem extends JData {
    public JRosterItem() {
        DATA_TYPE=3;
    }

    public JRosterItem(int jid) {
        DATA_TYPE=3;
        setJid(jid);
    }

    @Override
    public JRosterItem clone() {
        JRosterItem item = new JRosterItem();
        item._jid = _jid;
        if(_remark == null) {
            item._remark = null;
        } else {
            item._remark = new String(_remark);
        }

        for(int i = 0; i < _groups.size(); i++) {
            if(_groups.get(i) == null) {
                item._groups.add(null);
            } else {
                item._groups.add(new String(_groups.get(i)));
            }
        }
        return item;
    }

    int getJid() {
        return _jid;
    }

    void setJid(int jid) {
        _jid = jid;
    }

    public String getRemark() {
        return _remark;
    }

    public void setRemark(String name) {
        _remark = name;
    }

    public List<String> getGroups() {
        return _groups;
    }

    void setGroups(List<String> groups){
        _groups = groups;
    }

    @Override
    public void serialize(List<byte[]> buf){
        push(_jid, buf);
        push(_remark, buf);
        push((Object) _groups, buf);
    }

    @Override
    public void deserialize(DataBuffer ba){
        // Groups are appended to the existing list, so decoding into an item that already has
        // groups keeps the old ones as well.
        int groupSize = popInt32(ba);
        for(int i = 0; i < groupSize; i++) {
            String g = popString(ba);
            _groups.add(g);
        }
        _remark = popString(ba);
        _jid = popInt32(ba);
    }


    int _jid;
    String _remark;
    List<String> _groups = new LinkedList<String>();

}
