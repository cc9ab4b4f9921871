/*
 * Empty marker interface that declares nothing to implement.
 */
package braderix.im;

public interface IIMBasicEvent {
}
