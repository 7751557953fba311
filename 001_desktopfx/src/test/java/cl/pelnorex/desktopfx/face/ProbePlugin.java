package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.DesktopTask;

import javafx.scene.control.Label;

/**
 * A plugin for the tests: a label that keeps the task the desktop gave it.
 */
public final class ProbePlugin extends Label {

	public ProbePlugin(DesktopTask task) {
		super(task.getLeafName());
		FaceJobsTest.TASKS.add(task);
	}

}
