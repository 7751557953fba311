/*
 * Collects recipients, a subject, an HTML body and attachment parts, then send packs them into a
 * MailMessage. send marshals that message with JAXB and hands the bytes to the web gateway's
 * emailSend. Index 0 of parts is a placeholder that send fills with the body, so attachments
 * always follow it. totalSize counts attachment bytes against maxSize, and the body is not
 * counted. Recipients, subject and message must all be set before send, which then resets every
 * field so the composer starts empty for the next message.
 */
package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.core.DesktopException;
import cl.pelnorex.desktopfx.core.MailSender;
import cl.pelnorex.desktopfx.util.MailUtil;
import cl.pelnorex.desktopfx.xml.MailMessage;
import cl.pelnorex.desktopfx.xml.MailPart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.activation.MimetypesFileTypeMap;

/**
 * Clase para componer y enviar mensajes de correo electrónico.
 */
final class MailComposer implements MailSender {

    /**
     * Shared lookup that picks a content type from a file name only; the file's content is never
     * inspected.
     */
    private static final MimetypesFileTypeMap MIME_TYPES = new MimetypesFileTypeMap();

    private final DesktopFxWebGateway webService;
    /**
     * A set, so adding the same address twice keeps one copy; send joins them in the set's
     * iteration order.
     */
    private final Set<String> recipients;
    private final List<MailPart> parts;
    /**
     * Limit on the sum of attachment byte lengths, read from "desktopfx.mail.message.max.size"
     * with a default of 0x100000 (1,048,576 bytes).
     */
    private final int maxSize;

    private String subject;
    private String message;
    private int totalSize;

    //<editor-fold defaultstate="collapsed" desc="Creación">
    MailComposer(final DesktopCore aCoreBase, final DesktopFxWebGateway aWebService) {
        super();

        if (aWebService == null) {
            throw new NullPointerException("webService is null");
        }

        webService = aWebService;
        maxSize = aCoreBase.getConfig().getInteger("desktopfx.mail.message.max.size", 0x100000);
        recipients = new HashSet<>();
        parts = new ArrayList<>();
        // Builds the initial empty state, including the body placeholder at index 0.
        reset();
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Método reset">
    private void reset() {
        subject = null;
        message = null;
        totalSize = 0;
        parts.clear();
        // A fresh empty part is put back at index 0 each time, since send overwrites that slot
        // with the body.
        parts.add(new MailPart());
        recipients.clear();
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Método reserveBytes">
    private boolean reserveBytes(final int aCount) {
        final int newSize;

        // Example with the default limit: totalSize 900,000 plus 200,000 gives 1,100,000, which
        // exceeds 1,048,576, so false is returned and totalSize is left unchanged.
        newSize = totalSize + aCount;
        if (newSize > maxSize) {
            return false;
        }

        totalSize = newSize;
        return true;
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Método addRecipients">
    @Override
    public final MailSender addRecipients(final String... aRecipients) throws Exception {
        String mailadd;

        if (aRecipients == null) {
            throw new NullPointerException("mail recipients is null");
        }

        for (final String mailaddresses : aRecipients) {

            for (final String mailaddress : mailaddresses.split(",")) {
                mailadd = mailaddress.trim();
                // An empty or one-character entry aborts the call, but entries already added
                // earlier in the same call stay in the set.
                if (mailadd.length() <= 1) {
                    throw new IllegalArgumentException("invalid mail address: " + mailadd);
                }
                // Entries starting with '=' are stored without MailUtil.checkMailAddress; every
                // other entry must pass it.
                if (mailadd.charAt(0) != '=' && !MailUtil.checkMailAddress(mailadd)) {
                    throw new IllegalArgumentException("invalid mail address: " + mailadd);
                }

                recipients.add(mailadd);
            }
        }
        return this;
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Método setSubject">
    @Override
    public final MailSender setSubject(final String aValue) throws Exception {
        if (aValue == null) {
            throw new NullPointerException("mail subject is null");
        }

        subject = aValue;
        return this;
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Método setMessage">
    @Override
    public final MailSender setMessage(final String aValue) throws Exception {
        if (aValue == null) {
            throw new NullPointerException("mail message is null");
        }

        // Only text that starts exactly with "<html>" is kept as given; "Hola" becomes
        // "<html><body>Hola</body></html>".
        if (aValue.startsWith("<html>")) {
            message = aValue;
        } else {
            message = new StringBuilder("<html><body>").append(aValue).append("</body></html>").toString();
        }
        return this;
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Métodos addPart">
    @Override
    public final MailSender addPart(final File aFile) throws Exception {
        if (aFile == null) {
            throw new NullPointerException("file is null");
        }

        // The type is derived from the name alone, e.g. "report.pdf".
        addPart(aFile, MIME_TYPES.getContentType(aFile.getName()));
        return this;
    }

    @Override
    public final MailSender addPart(final File aFile, final String aType) throws Exception {
        final byte[] bytes, buffer;
        final int len, total;
        int reads;

        if (aFile == null) {
            throw new NullPointerException("file is null");
        }
        if (aType == null || aType.isEmpty()) {
            throw new NullPointerException("type is null or empty");
        }
        // Directories, missing files and unreadable files are all rejected here.
        if (aFile.isFile() == false || aFile.canRead() == false) {
            throw new IllegalArgumentException("cannot read file: " + aFile);
        }
        // Only check the size here; the bytes are reserved when the part is added below
        if ((total = (int) aFile.length()) <= 0 || totalSize + total > maxSize) {
            // Zero-length files are rejected by the same test, as is any length whose int cast is
            // not positive.
            throw new IllegalArgumentException("file is too large: " + aFile);
        }

        // The output buffer is presized to the file length, and the input is copied in 0x800-byte
        // (2 KB) chunks until read returns -1.
        try (FileInputStream in = new FileInputStream(aFile); ByteArrayOutputStream out = new ByteArrayOutputStream(total)) {
            len = 0x800;
            buffer = new byte[len];
            while ((reads = in.read(buffer, 0, len)) != -1) {
                out.write(buffer, 0, reads);
            }
            bytes = out.toByteArray();
        }
        // The byte overload makes the final size decision on the bytes actually read and records
        // the file name as the part name.
        addPart(bytes, aType, aFile.getName());
        return this;
    }

    @Override
    public final MailSender addPart(final byte[] aBytes) throws Exception {
        // Raw bytes get a generic binary type and no name.
        addPart(aBytes, "application/octet-stream", null);
        return this;
    }

    @Override
    public final MailSender addPart(final byte[] aBytes, final String aType) throws Exception {
        addPart(aBytes, aType, null);
        return this;
    }

    @Override
    public final MailSender addPart(final byte[] aBytes, final String aType, final String aName) throws Exception {
        final MailPart part;
        final int total;

        if (aBytes == null) {
            throw new NullPointerException("bytes is null");
        }
        if (aType == null || aType.isEmpty()) {
            throw new NullPointerException("type is null or empty");
        }
        // The bytes are reserved before the part is added; if the limit is exceeded, nothing is
        // added and totalSize stays as it was.
        if (reserveBytes(total = aBytes.length) == false) {
            throw new IllegalArgumentException("bytes is too large: " + total);
        }

        part = new MailPart();
        part.contentType = aType;
        // The caller's array is stored as is, so later changes to it show up in the sent part.
        part.contentBytes = aBytes;
        part.contentName = aName;
        parts.add(part);
        return this;
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Método send">
    @Override
    public final void send() throws Exception {
        final StringBuilder sb;
        final MailMessage xml;
        final MailPart part;
        final byte[] bytes;

        if (recipients.size() == 0) {
            throw new IllegalStateException("missing mail recipients");
        }
        if (subject == null) {
            throw new IllegalStateException("missing mail subject");
        }
        if (message == null) {
            throw new IllegalStateException("missing mail message");
        }

        // The body is written into the placeholder slot with an HTML UTF-8 type, so it always
        // precedes the attachments.
        part = parts.get(0);
        part.contentType = "text/html; charset=UTF-8";
        part.contentBytes = message.getBytes(StandardCharsets.UTF_8);
        sb = new StringBuilder(0x40);
        for (final String recipient : recipients) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(recipient);
        }

        xml = new MailMessage();
        xml.recipients = sb.toString();
        xml.subject = subject;
        // The array snapshot is taken before reset clears the list, so the message keeps its
        // parts.
        xml.parts = parts.toArray(new MailPart[parts.size()]);
        // State is discarded before marshalling and sending, so if either step fails the caller
        // must compose the message again.
        reset();

        try {
            bytes = Common.marshal(MailMessage.getJAXBContext(), xml);
        } catch (final Throwable thr) {
            // Any failure while marshalling becomes a DesktopException.
            throw new DesktopException("Could not build mail message");
        }

        webService.emailSend(bytes);
    }
//</editor-fold>

}
