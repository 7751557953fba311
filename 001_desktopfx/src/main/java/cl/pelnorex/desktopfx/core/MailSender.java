package cl.pelnorex.desktopfx.core;

import java.io.File;

/**
 * Mail builder.
 */
public interface MailSender {

   /**
    * Adds recipient addresses.
    * @param addresses the email address list
    * @return this mail sender
    * @throws Exception thrown on failure
    */
   public MailSender addRecipients(String...addresses) throws Exception;

   /**
    * Sets the mail subject.
    * @param subject the title
    * @return this mail sender
    * @throws Exception thrown on failure
    */
   public MailSender setSubject(String subject) throws Exception;

   /**
    * Sets the mail message.
    * @param message the content
    * @return this mail sender
    * @throws Exception thrown on failure
    */
   public MailSender setMessage(String message) throws Exception;

   /**
    * Adds a file attachment.
    * @param file the source file
    * @return this mail sender
    * @throws Exception thrown on failure
    */
   public MailSender addPart(File file) throws Exception;

   /**
    * Adds a file attachment.
    * @param file the source file
    * @param type the MIME type
    * @return this mail sender
    * @throws Exception thrown on failure
    */
   public MailSender addPart(File file, String type) throws Exception;

   /**
    * Adds a binary attachment.
    * @param data the file content
    * @return this mail sender
    * @throws Exception thrown on failure
    */
   public MailSender addPart(byte[] data) throws Exception;

   /**
    * Adds a binary attachment.
    * @param data the file content
    * @param name the file name
    * @return this mail sender
    * @throws Exception thrown on failure
    */
   public MailSender addPart(byte[] data, String name) throws Exception;

   /**
    * Adds a binary attachment.
    * @param data the file content
    * @param name the file name
    * @param type the MIME type
    * @return this mail sender
    * @throws Exception thrown on failure
    */
   public MailSender addPart(byte[] data, String name, String type) throws Exception;

   /**
    * Sends the prepared message.
    * @throws Exception thrown on failure
    */
   public void send() throws Exception;

}
