package cl.pelnorex.desktopfx.core;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDateTime;

/**
 * Server multicast message.
 */
public interface ServerMulticast {

   /**
    * Internal database identifier.
    * @return identifier
    */
   public BigDecimal getID();

   /**
    * Name of message within the topic.
    * @return message name
    */
   public String getName();

   /**
    * Valid-from timestamp.
    * @return timestamp
    */
   public LocalDateTime getValidFrom();

   /**
    * Valid-to timestamp.
    * @return timestamp
    */
   public LocalDateTime getValidTo();

   /**
    * Message text.
    * @return text
    */
   public String getMessage();

   /** 
    * Attachment type.
    * @return MIME type
    */
   public String getAttachmentType();

   /**
    * Downloads the message attachment.
    * @return binary data
    * @throws Exception thrown on failure
    */
   public byte[] getAttachment() throws Exception;

   /**
    * Sends a text response.
    * @param text the response text
    * @throws Exception thrown on failure
    */
   public void sendResponse(String text) throws Exception;

   /**
    * Sends an attachment response file.
    * @param name file name
    * @param type MIME type
    * @param data binary file content
    * @throws Exception thrown on failure
    */
   public void sendResponse(String name, String type, byte[] data) throws Exception;

   /**
    * Sends the matching files of a directory as response.
    * @param dir directory to read
    * @param pattern file name pattern to filter
    * @param type MIME type
    * @throws IOException thrown on read failure
    * @throws Exception thrown on send failure
    */
   public void sendFiles(Path dir, String pattern, String type) throws IOException, Exception;

}
