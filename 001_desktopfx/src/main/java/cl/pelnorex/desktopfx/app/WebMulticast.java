package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.core.ServerMulticast;
import cl.pelnorex.desktopfx.util.Convert;
import cl.pelnorex.desktopfx.web.MulticastDirItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Multicast message implementation.
 *
 */
final class WebMulticast implements ServerMulticast {
	private final LocalDateTime validFrom;
	private final LocalDateTime validTo;
	
	private final BigDecimal id;
	private final DesktopFxWebGateway service;
	private final String attachmentType;
	private final long transmitTime;
	
	private final String message;
	private final String name;
		
	private boolean attachmentLoaded;
	private byte[] attachment;
	
	/**
	 * Create a multicast from the service poll result.
	 *
	 * @param service the web service gateway
	 * @param multicast the web multicast
	 * @param transmitTime the server transmission time in ms
	 * @param serverOffset the server clock offset in ms
	 */
	WebMulticast(final DesktopFxWebGateway service, final MulticastDirItem multicast, final long transmitTime,
			final long serverOffset) {
		if (service == null) {
			throw new NullPointerException("web service is null");
		}
		if (multicast == null) {
			throw new NullPointerException("web multicast is null");
		}
		
		this.service = service;
		this.transmitTime = transmitTime;
		
		this.name = multicast.getName();
		this.id = multicast.getId();
		this.message = multicast.getMessage();
		this.attachmentType = multicast.getAttachmentType();
		
		this.validFrom = toLocalDateTime(multicast.getValidFrom(), serverOffset);
		this.validTo = toLocalDateTime(multicast.getValidTo(), serverOffset);
	}
	
	/**
	 * Create a local time from the specified xml calendar.
	 *
	 * @param calendar the XML calendar or null
	 * @param serverOffset the server clock offset in ms
	 * 
	 * @return local time or null if the calendar is null
	 */
	private static LocalDateTime toLocalDateTime(final XMLGregorianCalendar calendar, final long serverOffset) {
		if (calendar == null) {
			return null;
		} else {
			return Convert.msecToLocalDateTime(Convert.xcalToMsec(calendar) + serverOffset);
		}
	}
	
	/**
	 * Returns the multicast identifier.
	 *
	 * @return the identifier
	 */
	@Override
	public final BigDecimal getID() {
		return id;
	}
	
	/**
	 * Returns the multicast name.
	 *
	 * @return the name
	 */
	@Override
	public final String getName() {
		return name;
	}
	
	/**
	 * Returns the multicast validity start date and time.
	 *
	 * @return the date and time or null
	 */
	@Override
	public final LocalDateTime getValidFrom() {
		return validFrom;
	}
	
	/**
	 * Returns the multicast validity end date and time.
	 *
	 * @return the date and time or null
	 */
	@Override
	public final LocalDateTime getValidTo() {
		return validTo;
	}
	
	/**
	 * Returns the multicast message.
	 *
	 * @return the message
	 */
	@Override
	public final String getMessage() {
		return message;
	}
	
	/**
	 * Returns the multicast attachment MIME type.
	 *
	 * @return the MIME type or null
	 */
	@Override
	public final String getAttachmentType() {
		return attachmentType;
	}
	
	/**
	 * Retrieve the optional multicast attachment as a byte array. Retrieval is done lazily on the first access
	 * and then the attachment is cached for later invocations.
	 *
	 * @return the attachment bytes or null
	 * 
	 * @throws Exception if the web service invocation fails
	 */
	@Override
	public final byte[] getAttachment() throws Exception {
		if (!attachmentLoaded) {
			this.attachment = service.multicastGet(id);
			this.attachmentLoaded = true;
		}
		
		return attachment;
	}
	
	/**
	 * Send a multicast text response to the server.
	 *
	 * @param message the response message
	 * 
	 * @throws NullPointerException if the response message is null or empty
	 * @throws Exception if the web service invocation fails
	 */
	@Override
	public final void sendResponse(final String message) throws Exception {
		if (message == null || message.isEmpty()) {
			throw new NullPointerException("multicast response message is null");
		}
		
		sendResponse(message, null, null);
	}
	
	/**
	 * Send a multicast response to the server.
	 *
	 * @param message the response message
	 * @param attachmentType the response attachment MIME type
	 * @param attachment the response attachment bytes
	 * 
	 * @throws IllegalArgumentException if there is attachment data but no type, or there is attachment type but not data
	 * @throws NullPointerException if the response message is null or empty
	 * @throws Exception if the web service invocation fails
	 */
	@Override
	public final void sendResponse(final String message, final String attachmentType, final byte[] attachment) throws Exception {
		if (message == null || message.isEmpty()) {
			throw new NullPointerException("multicast response message is null");
		}
		if (attachment != null && (attachmentType == null || attachmentType.isEmpty())) {
			throw new IllegalArgumentException("attachment data with no attachment type");
		}
		if (attachment == null && attachmentType != null && !attachmentType.isEmpty()) {
			throw new IllegalArgumentException("attachment type with no attachment data");
		}
		
		service.mresponseAdd(id, transmitTime, message, attachmentType, attachment);
	}
	
	/**
	 * Read files from the directory matching the specified glob pattern and send one multicast response
	 * for each file to the server. Files are compressed before being sent to the server.
	 * <p>
	 * If a specific file type is given as an argument, then it will be set for all the sent file responses,
	 * otherwise the content type of each file will be automatically determined, and if the content type could
	 * not be determined a default one will be used: "text/plain; charset=" + the default charset.
	 *
	 * @param directory the source directory that contains the files
	 * @param glob the glob expression that selects the files to be sent (e.g.: "*.txt")
	 * @param fileType the type of all files or null if the content type should be determined for each file
	 * 
	 * @throws NullPointerException if the directory path or the glob pattern is null or empty
	 * @throws IllegalArgumentException if the supplied directory path is not a valid directory
	 * @throws IOException if an I/O error occurs
	 * @throws Exception if the response message cannot be sent to the server
	 */
	@Override
	public final void sendFiles(final Path directory, final String glob, final String fileType)
			throws IOException, Exception {
		if (directory == null) {
			throw new NullPointerException("directory path is null");
		}
		if (!Files.isDirectory(directory)) {
			throw new IllegalArgumentException("path is not a directory");
		}
		if (glob == null || glob.isEmpty()) {
			throw new NullPointerException("glob pattern is null or empty");
		}
		
		byte[] readBuffer = null;
		ByteArrayOutputStream baos = null;
		FileNameMap nameMap = null;
		String defaultType = null;
		
		try (DirectoryStream<Path> paths = Files.newDirectoryStream(directory, glob)) {
			for (final Path path : paths) {
				final File file = path.toFile();
				try (FileInputStream fis = new FileInputStream(file)) {
					if (readBuffer == null) {
						readBuffer = new byte[8192];
					}
					if (baos == null) {
						baos = new ByteArrayOutputStream(8192);
					}
					baos.reset();
					
					int readLength;
					while ((readLength = fis.read(readBuffer, 0, readBuffer.length)) != -1) {
						baos.write(readBuffer, 0, readLength);
					}
					
					//Retrieve file content type
					String type = fileType;
					if (type == null || type.isEmpty()) {
						final String fileName = file.getName();
						if (nameMap == null) {
							nameMap = URLConnection.getFileNameMap();
						}
						type = nameMap.getContentTypeFor(fileName);
						if (type == null || type.isEmpty()) {
							if (defaultType == null) {
								defaultType = "text/plain; charset=" + Charset.defaultCharset();
							}
							type = defaultType;
						}
					}
					
					//Send file response to server
					final byte[] data = baos.toByteArray();
					final byte[] compressedData = Convert.compressBytes(data);
					sendResponse(file.getName(), type, compressedData);
				}
			}
		}
	}
}
