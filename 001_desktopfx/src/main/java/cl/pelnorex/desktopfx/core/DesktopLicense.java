package cl.pelnorex.desktopfx.core;

/**
 * Software license data.
 */
public interface DesktopLicense {

   /**
    * License title.
    * @return title
    */
   public String getTitle();

   /**
    * License owner company.
    * @return company name
    */
   public String getCompany();

   /**
    * Expiration warning message.
    * @return warning message
    */
   public String getMessage();

   /**
    * Expiration date.
    * @return expiration date
    */
   public long getExpiration();

}
