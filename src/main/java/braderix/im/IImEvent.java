/*
 * Takes raw IM response bytes; JClient implements it to decode incoming packets.
 */
package braderix.im;

public interface IImEvent {
    void onImResponse(byte[] res);
}
