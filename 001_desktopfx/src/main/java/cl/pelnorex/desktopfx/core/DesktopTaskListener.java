package cl.pelnorex.desktopfx.core;

import java.util.EventListener;

/**
 * Desktop task assignment listener.
 */
public interface DesktopTaskListener extends EventListener {

   /**
    * Notifies that the desktop has associated a new task to this node.
    * @param task the assigned task
    */
   void onDesktopTaskAssigned(DesktopTask task);

}
