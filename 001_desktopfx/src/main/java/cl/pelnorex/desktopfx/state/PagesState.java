/*
 * Serializable snapshot of a page bar state and its array of pages.
 */
package cl.pelnorex.desktopfx.state;

import java.io.Serializable;

public final class PagesState implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String pageBarState;
	public PageState[] pages;
	
}
