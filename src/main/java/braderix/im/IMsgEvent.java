/*
 * Listener that receives each new incoming message packet.
 */
package braderix.im;

public interface IMsgEvent {
     void onNewMsg(JMessage imMessage);
}
