package cl.pelnorex.desktopfx.core;

import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * User applicative profile for authentication.
 */
public final class LoginProfile {

   /**
    * Profile code.
    */
   private final ReadOnlyIntegerProperty codeValue;

   /**
    * Profile name.
    */
   private final ReadOnlyStringProperty nameValue;

   /**
    * Creates a new profile with specified code and name.
    * @param code the non-negative code
    * @param name the given name
    */
   public LoginProfile(int code, String name) {
      // The code must be between 0 and 9,999,999, which is at most seven digits.
      if (code < 0 || code > 9999999) throw new IllegalArgumentException("profile is invalid: " + code);
      if (name == null) throw new NullPointerException("profile name is null");

      // The properties are exposed only through read-only types with no setters, so code and name
      // stay as constructed.
      this.codeValue = new SimpleIntegerProperty(this, "code", code);
      this.nameValue = new SimpleStringProperty(this, "name", name);
   }

   /**
    * Getter of profile code.
    * @return property
    */
   public final ReadOnlyIntegerProperty codeProperty() {
      return this.codeValue;
   }

   /**
    * Getter of profile code value.
    * @return the code
    */
   public final int getCode() {
      return this.codeValue.get();
   }

   /**
    * Getter of profile name.
    * @return property
    */
   public final ReadOnlyStringProperty nameProperty() {
      return this.nameValue;
   }

   /**
    * Getter of profile name value.
    * @return the name
    */
   public final String getName() {
      return this.nameValue.get();
   }

}
