/*
 * One listener that covers roster setup, presence, rings, roster item and blacklist updates, the
 * same six invite callbacks as IFrdEvent, incoming messages, connection and the after-block hook.
 * It has no default methods, so an implementer must supply every handler.
 */
package braderix.im;

public interface IIMNotifyEvent {

    void handleRosterInit(JRoster ev);
    void handleRosterPresence(JPresence ev);
    void handleFirstPresenceBack();
    void handleRing(int nType);
    void handleItemAdded(int jid);
    void handleItemRemoved(int jid);
    void handleItemUpdate(int jid, boolean removed);
    void handleBlackListUpdate(JRoster ev);

    void handleInvitedNotification(JSubscribeDetail ev, boolean changed);
    void handleInviteNotification(JSubscribeDetail ev, boolean changed);
    void handleInviteDeclined(JSubscribeDetail ev, boolean changed);
    void handleInviteAccepted(JSubscribeDetail ev, boolean changed);
    void handleDeclineInvited(JSubscribeDetail ev, boolean changed);
    void handleAcceptInvited(JSubscribeDetail ev, boolean changed);

    void handleMessage(JMessage ev);
    void onConnect();
    void handleAfterBlock();
}
