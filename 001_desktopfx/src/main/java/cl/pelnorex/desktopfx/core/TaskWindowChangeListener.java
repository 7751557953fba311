package cl.pelnorex.desktopfx.core;

import java.util.EventListener;

/**
 * Desktop task window change listener.
 */
public interface TaskWindowChangeListener extends EventListener {

   /**
    * Notifies that a task window has changed.
    * @param window the changed window
    */
   void onTaskWindowChanged(TaskWindow window);

}
