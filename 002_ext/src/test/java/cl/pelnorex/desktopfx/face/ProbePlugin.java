package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.TaskEvent;

import javafx.scene.control.Label;

/**
 * A plugin for the tests: a label that keeps the task the desktop gave it.
 */
public final class ProbePlugin extends Label {

	public ProbePlugin(DesktopTask task) {
		super(task.getLeafName());
		// Kept in the list the tests search by leaf name; each ServerJobsTest test clears it
		// first, so only its own tasks remain.
		FaceJobsTest.TASKS.add(task);
		// the state kept with a page, given back as the argument when the page is opened
		task.addEventHandler(TaskEvent.TASK_STATE_REQUEST, event -> event.setTaskState("state of " + task.getLeafName()));
	}

}
