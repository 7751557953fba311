package cl.pelnorex.desktopfx.core;

/**
 * Task window root pane.
 */
public interface TaskPage {

   /**
    * Brings this page to the front.
    */
   public void bringToFront();

   /**
    * Returns the name of this page.
    * @return the page name
    */
   public String getName();

   /**
    * Assigns the name of this page.
    * @param name the page name
    */
   public void setName(String name);

   /**
    * Returns the width of page window.
    * @return the width
    */
   public double getWidth();

   /**
    * Returns the height of page window.
    * @return the height
    */
   public double getHeight();

}
