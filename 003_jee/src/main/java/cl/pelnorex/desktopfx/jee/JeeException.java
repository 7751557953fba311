package cl.pelnorex.desktopfx.jee;

/** Represents any kind of problem related to JEE resources.
*
*/
public class JeeException extends Exception {

/**
 * Keep this fixed unless serialized instances are meant to become incompatible.
 */
private static final long serialVersionUID = 1L;

/** Constructs an instance of <code>JeeException</code>.
*
*/
public JeeException() {
super();
}

/** Constructs an instance of <code>JeeException</code>.
*
* @param message
* Description of problem
*
*/
public JeeException(String message) {
super(message);
}

}
