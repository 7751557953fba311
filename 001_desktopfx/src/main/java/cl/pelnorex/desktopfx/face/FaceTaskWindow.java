/*
 * Adds to TaskWindow the calls the face makes on its own windows: raising, adding, removing and
 * activating a plugin, closing through an event, and taking over a child window.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.TaskWindow;

interface FaceTaskWindow extends TaskWindow {
	public abstract void toFront();
	public abstract void addPlugin(PluginTaskPane plugin);
	public abstract void removePlugin(PluginTaskPane plugin);
	public abstract boolean handleEvent(boolean remote, Object target);
	public abstract void attachChild(FaceTaskWindow window);
	public abstract void activatePlugin(PluginTaskPane plugin);
}
