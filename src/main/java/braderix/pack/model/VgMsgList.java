/*
 * Keeps at most the 30 newest messages of a group: adding a 31st through add first removes the
 * oldest one at index 0.
 */
package braderix.pack.model;

import java.util.ArrayList;

/**
 * 群中的文本消息列表
 * 
 */
public class VgMsgList extends ArrayList<IMMessage> {

    private static final long serialVersionUID = 1L;

    private static final int MAX_SIZE = 30;

    @Override
    public boolean add(IMMessage object) {
        if (size() >= MAX_SIZE)
            remove(0);

        return super.add(object);
    }

    @Override
    public VgMsgList clone() {

        return (VgMsgList) super.clone();
    }

}
