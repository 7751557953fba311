/*
 * Serializable snapshot of a tool bar as an array of leaf names.
 */
package cl.pelnorex.desktopfx.state;

import java.io.Serializable;

public final class ToolBarState implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String[] leafNames;
	
}
