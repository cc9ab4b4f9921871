/*
 * Listener for friend updates keyed by integer jid: status, type or removal.
 */
package braderix.im;

public interface IIMFriendEvent {
    void onFriendStatusChanged(int jid, int status);
    void onFriendTypeChanged(int jid, int type);
    void onFriendRemoved(int jid);
}
