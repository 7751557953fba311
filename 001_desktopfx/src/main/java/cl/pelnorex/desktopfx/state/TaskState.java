/*
 * Serializable snapshot of one task's plugin, title, flags, window bounds and state.
 */
package cl.pelnorex.desktopfx.state;

import java.io.Serializable;

public final class TaskState implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String plugin;
	public String main;
	public String title;
	public boolean visible;
	public boolean topmost;
	public double windowX;
	public double windowY;
	public double windowWidth;
	public double windowHeight;
	public String windowState;
	public String ddeTopicName;
	
	/**
	 * Must itself be serializable, or writing the enclosing object fails.
	 */
	public Object pluginState;
	
}
