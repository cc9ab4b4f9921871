/*
 * Listener for roster presence updates and for the first presence reply.
 */
package braderix.im;

public interface IPresenceEvent {
    public void handleRosterPresence(JPresence ev);
    public void handleFirstPresenceBack();
}
