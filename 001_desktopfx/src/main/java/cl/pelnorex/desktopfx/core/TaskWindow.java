package cl.pelnorex.desktopfx.core;

import javafx.stage.Stage;

/**
 * Task window common properties.
 */
public interface TaskWindow {

   /**
    * Window state.
    */
   public enum State {

      /**
       * Normal, restored or viewport state.
       */
      NORMAL,

      /**
       * Maximized state.
       */
      MAXIMIZED,

      /**
       * Iconified state.
       */
      ICONIFIED;

      /**
       * Evaluates a window state name.
       * @param text the state name
       * @param defaultState default to use if <code>text</code> is <code>null</code>, empty or does not match any window state
       * @return generated window state
       */
      public static State fromName(String text, State defaultState) {
         // Null or empty text returns the default directly.
         if (text == null || text.isEmpty()) return defaultState;

         for (State value : values()) {
            // Matching is exact and case-sensitive against the constant name, so "maximized"
            // yields the default.
            if (text.equals(value.name())) {
               return value;
            }
         }

         return defaultState;
      }

   }

   /**
    * Getter of the window state.
    * @return the window state
    */
   public State getState();

   /**
    * Setter of the window state.
    * @param state the new window state
    */
   public void setState(State state);

   /**
    * Stage handling this window.
    * @return the task stage
    */
   public Stage getStage();

   /**
    * Returns the page of this window.
    * @return the page
    */
   public TaskPage getPage();

   /**
    * Brings this window to the front in Z order.
    */
   public void bringToFront();

   /**
    * Getter of window title.
    * @return the title
    */
   public String getTitle();

   /**
    * Setter of window title.
    * @param title the new title
    */
   public void setTitle(String title);

   /**
    * Getter of window X position on screen.
    * @return the X coordinate
    */
   public double getX();

   /**
    * Setter of window X position on screen.
    * @param x the X coordinate
    */
   public void setX(double x);

   /**
    * Getter of window Y position on screen.
    * @return the Y coordinate
    */
   public double getY();

   /**
    * Setter of window Y position on screen.
    * @param y the Y coordinate
    */
   public void setY(double y);

   /**
    * Getter of content pane X location.
    * @return the X location
    */
   public double getPageX();

   /**
    * Setter of content pane X location.
    * @param pageX the X location
    */
   public void setPageX(double pageX);

   /**
    * Getter of content pane Y location.
    * @return the Y location
    */
   public double getPageY();

   /**
    * Setter of content pane Y location.
    * @param pageY the Y location
    */
   public void setPageY(double pageY);

   /**
    * Getter of window width on screen.
    * @return the width
    */
   public double getWidth();

   /**
    * Setter of window width on screen.
    * @param width the width
    */
   public void setWidth(double width);

   /**
    * Getter of window height on screen.
    * @return the height
    */
   public double getHeight();

   /**
    * Setter of window height on screen.
    * @param height the height
    */
   public void setHeight(double height);

   /**
    * Returns whether this is a detached window.
    */
   public boolean isDetached();

   /**
    * Sets whether this is a detached window.
    */
   public void setDetached(boolean detached);

   /**
    * Returns whether the window is fullface.
    * @return the fullface condition
    */
   public boolean isFullFace();

   /**
    * Sets the fullface display of a window.
    * @param fullFace display condition
    */
   public void setFullFace(boolean fullFace);

   /**
    * Returns whether the window is fullscreen.
    * @return the fullscreen condition
    */
   public boolean isFullScreen();

   /**
    * Sets the fullscreen display of the window.
    * @param fullScreen display condition
    */
   public void setFullScreen(boolean fullScreen);

}
