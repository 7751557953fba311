/*
 * Holds, in public fields with no logic, a serializable snapshot of stage bounds, bar visibility,
 * divider position and nested toolbar, page and task states.
 */
package cl.pelnorex.desktopfx.state;

import java.io.Serializable;

public final class FaceState implements Serializable {
	
	/**
	 * Fixed so that serialized instances stay readable after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;
	
	public double stageX;
	public double stageY;
	public double stageWidth;
	public double stageHeight;
	
	public boolean menuBarVisible;
	public boolean toolBarVisible;
	public String treeMenuState;
	public double dividerPosition;
	public boolean statusBarVisible;
	
	public ToolBarState toolBarState;
	public PagesState pageStackState;
	public PageState detachedState;
	
	public int maxInactivityTime;
	
}
