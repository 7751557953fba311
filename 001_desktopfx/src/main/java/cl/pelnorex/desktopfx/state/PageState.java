/*
 * Serializable snapshot of one page: its name, selection flag, window bounds, window state string
 * and task states.
 */
package cl.pelnorex.desktopfx.state;

import java.io.Serializable;

public final class PageState implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String pageName;
	public boolean selected;
	public double windowX;
	public double windowY;
	public double windowWidth;
	public double windowHeight;
	public String windowState;
	
	public TaskState[] tasks;
	
}
