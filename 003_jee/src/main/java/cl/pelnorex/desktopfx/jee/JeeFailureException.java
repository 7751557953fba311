package cl.pelnorex.desktopfx.jee;

/** Indicates that some failures occurred during operation on JEE resources.
*
*/
public final class JeeFailureException extends JeeException {

/**
 * This extends JeeException, so a handler catching JeeException also receives these failures.
 */
private static final long serialVersionUID = 1L;

/** Constructs an instance of <code>JeeFailureException</code>.
*
*/
public JeeFailureException() {
super();
}

/** Constructs an instance of <code>JeeFailureException</code>.
*
* @param message
* Description of problem
*
*/
public JeeFailureException(String message) {
super(message);
}

}
