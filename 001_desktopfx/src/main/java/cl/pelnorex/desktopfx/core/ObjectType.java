package cl.pelnorex.desktopfx.core;

import cl.pelnorex.desktopfx.i18n.I18n;

/**
 * Stored object type.
 */
public enum ObjectType {

   /**
    * Ids are stored in the database and looked up by forID, so they must stay unique and
    * unchanged.
    */
   UNDEFINED(0, I18n.i18n("Undefined")),
   /**
    * The display text is translated once at enum initialization, so later locale changes do not
    * affect it.
    */
   LOGIN    (1, I18n.i18n("LoginProperties")),
   PAGE     (2, I18n.i18n("PageSetup")),
   SETTINGS (3, I18n.i18n("PluginSettings")),
   MENU     (4, I18n.i18n("MenuXML")),
   SERVICE  (5, I18n.i18n("ServicesXML"));

   /**
    * Internal database code.
    */
   private final int id;

   /**
    * Object type text.
    */
   private final String text;

   private ObjectType(int id, String text) {
      this.id = id;
      this.text = text;
   }

   /**
    * Getter of type identifier.
    * @return internal database code
    */
   public final int getID() {
      return this.id;
   }

   /* (non-Javadoc)
    * @see java.lang.Enum#toString()
    */
   @Override
   public final String toString() {
      // This returns the translated text, so use name() or getID() as stable keys.
      return this.text;
   }

   /**
    * Returns an object type instance with the specified identifier.
    * @param id of object type
    * @return the instance, or UNDEFINED if not found
    */
   public static ObjectType forID(int id) {
      // An unknown id maps to UNDEFINED, which callers cannot tell apart from a stored 0.
      for (ObjectType value : values()) {
         if (value.getID() == id) {
            return value;
         }
      }

      return UNDEFINED;
   }

}
