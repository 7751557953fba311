package cl.pelnorex.desktopfx.core;

import javafx.beans.property.ReadOnlyStringProperty;

/**
 * Desktop station.
 */
public interface DesktopStation {

   /**
    * The friendly name of station.
    * @return property
    */
   public ReadOnlyStringProperty nameProperty();

   /**
    * Current value of station name.
    * @return station name
    */
   public String getName();

   /**
    * Changes the station name.
    * @param newName the proposed name.
    * @param password administrator password
    */
   public void changeName(String newName, char[] password);

   /**
    * Unique serial number.
    * @return property
    */
   public ReadOnlyStringProperty serialProperty();

   /**
    * Current value of serial number.
    * @return serial number
    */
   public String getSerial();

}
