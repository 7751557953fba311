/*
 * Read-only view of an authenticated user, covering personal and address data, the billing
 * contract, profile and office codes, the menu definition and capacities. The int constants form
 * two groups: profile codes from ADMIN to WATCHER, and organization types from MUTUAL_FUND to
 * BROKER_DEALER. The interface itself does not tie either group to a particular getter.
 * getLoginType returns one of LOGOUT, ANONYMOUS, KIOSK or NORMAL.
 */
package cl.pelnorex.desktopfx.core;

import java.util.Collection;
import java.util.Date;

import org.w3c.dom.Document;

/**
 * Credentials of an authenticated user.
 */
public interface DesktopUser {

   /**
    * Administrator profile.
    */
   public final static int ADMIN = 65;

   /**
    * Developer profile.
    */
   public final static int DEVELOPER = 68;

   /**
    * Broker profile.
    */
   public final static int BROKER = 67;

   /**
    * Operator profile.
    */
   public final static int OPERATOR = 79;

   /**
    * Watcher profile.
    */
   public final static int WATCHER = 80;

   /**
    * Mutual fund type. 
    */
   public final static int MUTUAL_FUND = 1;

   /**
    * Bank type.
    */
   public final static int BANK = 2;

   /**
    * Insurance company type.
    */
   public final static int INSURANCE_COMPANY = 3;

   /**
    * Pension fund type.
    */
   public final static int PENSION_FUND = 4;

   /**
    * Brokerage firm type. 
    */
   public final static int BROKERAGE_FIRM = 8;

   /**
    * Broker dealer organization type.
    */
   public final static int BROKER_DEALER = 10;

   /* User */
   public LoginType getLoginType();
   public String getCode();
   public String getFirstName();
   public String getFatherName();
   public String getMotherName();
   public String getFullName();
   public String getRut();
   public String getJobTitle();
   public Date getUserValidFrom();
   public Date getUserValidTo();
   public String getStreet();
   public String getCommune();
   public String getCity();
   public String getRegion();
   public String getCountry();
   public String getMailAddress();
   public String getPhone1();
   public String getPhone2();
   public String getFax();
   public String getUserRealm();

   /* Billing */
   public String getCompanyRut();
   public String getBillingType();
   public String getBillingCode();
   public String getContractCode();
   public String getContractAnnex();

   /* User profile */
   public int getProfileCode();
   public int getGroupCode();
   public int getOfficeCode();
   public int getEmployeeCode();
   public String getProfileName();
   public int getProfileType();
   public boolean hasPrivilege(int type);
   public String getProfileRealm();

   /* Menu */
   public String getMenuName();
   /**
    * Returns a parsed DOM Document and is the only method of this interface that declares a
    * checked Exception, so callers must handle that failure.
    */
   public Document getMenuXml() throws Exception;

   /* Capacities */
   public int getOfficeType();
   public Collection<UserCapacity> getCapacities();
   /**
    * Looks up a single capacity by its String id, while getCapacities returns the whole
    * Collection.
    */
   public UserCapacity getCapacity(String id);


}
