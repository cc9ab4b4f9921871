/*
 * Callbacks for the stages of a friend invitation. Each handler gets the subscribe detail and a
 * changed flag, and there is one more hook that runs after a block.
 */
package braderix.im;

public interface IFrdEvent {
    void handleInvitedNotification(JSubscribeDetail ev, boolean changed);
    void handleInviteNotification(JSubscribeDetail ev, boolean changed);
    void handleInviteDeclined(JSubscribeDetail ev, boolean changed);
    void handleInviteAccepted(JSubscribeDetail ev, boolean changed);
    void handleDeclineInvited(JSubscribeDetail ev, boolean changed);
    void handleAcceptInvited(JSubscribeDetail ev, boolean changed);

    void handleAfterBlock();
}
