/*
 * Declares an activity subclass of BasicActivity with no members of its own.
 */
package braderix.pack.ui;

public class ImageDisplayer2 extends BasicActivity{

}
