package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.app.LoginUser;
import cl.pelnorex.desktopfx.core.DesktopConfig;
import cl.pelnorex.desktopfx.core.DesktopException;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.util.Convert;
import cl.pelnorex.desktopfx.util.ThreadSHA256;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Interface to offline database with methods to encrypt/decrypt data.
 */
public class Common
{
    /**
     * Trim a string.
     *
     * @param s associated string or null
     * @return trimmed string or null
     */
    public static String trim(String s)
    {
        return (s != null) ? s.trim() : null;
    }   // eo trim

    /**
     * Convert a string to simple ASCII.
     *
     * @param s associated string or null or empty
     * @return normalized ASCII string or original string (if null or empty)
     */
    public static String normalizeAscii(String s)
    {
        if ((s == null) || s.isEmpty())
            return s;
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray())
            if (c <= '\u007F')
                sb.append(c);
        return sb.toString().toLowerCase();
    }   // eo normalizeAscii

    /**
     * Resolve against a URL forwarding a <i>null</i> pointer exception and
     * wrapping a malformed exception. This method is a thin wrapper for the
     * standard constructor <code>new URL(URL, String)</code>.
     *
     * @param base URL base
     * @param spec path relative to the base URL
     * @return a fully qualified URL
     * @throws NullPointerException if <code>spec</code> is null
     * @throws IllegalArgumentException if <code>spec</code> is malformed
     */
    public static URL resolve(URL base, String spec)
    {
        if (spec == null)
            throw new NullPointerException("spec is null");
        try
        {
            return new URL(base, spec);
        }
        catch (MalformedURLException ex)
        {
            throw new IllegalArgumentException(I18n.i18n.tr("Invalid URL: %s", spec), ex);
        }
    }   // eo resolve

    private final boolean enabled;

    private final byte[] urlBytes;
    private final byte[] userName;
    private final Cipher encryptor;
    private final Cipher decryptor;
    private final File offlineDir;

    /**
     * Create database interface.
     *
     * @param config user configuration
     * @param downloadsDir downloads parent directory
     * @param codeBase URL to application realm
     * @throws Exception if database could not be initialized
     */
    public Common(
        DesktopConfig config,
        File downloadsDir,
        URL codeBase)
            throws Exception
    {
        // should we use offline cache?
        this.enabled = config.getBoolean("desktopfx.offline.enable", false);

        if (isEnabled())    // offline cache enabled?
        {
            // capture bytes of codebase and user.name
            String key = codeBase.toExternalForm();
            this.urlBytes = key.getBytes(StandardCharsets.UTF_8);
            key = new String(new byte[]
            {
                'u', 's', 'e', 'r', '.', 'n', 'a', 'm', 'e'
            });
            key = System.getProperty(key);
            this.userName = key.getBytes(StandardCharsets.UTF_8);
            // create encryptor/decryptor
            this.encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.offlineDir = cl.pelnorex.desktopfx.app.Common.makeSubDirectory(downloadsDir, "offline");
        }
        else    // offline disabled
        {
            // no cache settings
            this.urlBytes = null;
            this.userName = null;
            this.encryptor = null;
            this.decryptor = null;
            this.offlineDir = null;
        }
    }   // eo constructor

    /**
     * Check if offline support is enabled.
     *
     * @return true if enabled
     */
    public boolean isEnabled()
    {
        return this.enabled;
    }   // eo isEnabled

    /**
     * Delete offline data files for the application.
     *
     * @return list of deleted files
     * @throws IOException if there is an error deleting the files
     */
    public synchronized String deleteFiles()
        throws IOException
    {
        StringBuilder sb = new StringBuilder(512);

        if (isEnabled())    // offline enabled?
        {
            Path path = offlineDir.toPath();
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(path, "*.dat"))
            {
                for (Path file : dirStream)
                {
                    // size must be read before the file is gone
                    long size = Files.size(file);
                    if (Files.deleteIfExists(file))
                        sb.append(file.toString())
                            .append(" (").append(size).append(" bytes)")
                            .append('\n');
                }
            }
        }

        return sb.toString();
    }   // eo deleteFiles

    /**
     * Save an object as a file in the offline database for the login user and
     * object identifier.
     *
     * @param loginUser login credentials
     * @param objectId object identifier
     * @param object object to be persisted in the database
     * @throws NullPointerException if any parameter is null or objectId is
     * empty
     * @throws DesktopException if the object could not be saved
     */
    public synchronized void saveObject(
        LoginUser loginUser,
        String objectId,
        Object object)
    {
        if (loginUser == null)      // login user not found?
            throw new NullPointerException("loginUser is null");
        if (objectId.isEmpty())     // name not supplied?
            throw new NullPointerException("name is null or empty");
        if (object == null)         // instance not supplied?
            throw new NullPointerException("object is null");
        if (!isEnabled())           // offline disabled?
            return;

        byte[] digest = hashKey(loginUser, objectId);
        String fileName = Convert.bytesToHex(ThreadSHA256.getInstance().digest(digest)) + ".dat";
        File file = new File(offlineDir, fileName);
        // create encryptor
        try
        {
            byte[] keyData = new byte[16];
            System.arraycopy(digest, 4, keyData, 0, 16);
            byte[] ivData = new byte[16];
            System.arraycopy(digest, 10, ivData, 0, 16);
            cl.pelnorex.desktopfx.app.Common.aesInitEncryptor(encryptor, keyData, ivData);
        }
        catch (Throwable thr)
        {
            throw new DesktopException("Could not save object in offline database", thr);
        }
        // open file and write object
        try (FileOutputStream fos = new FileOutputStream(file))
        {
            try (CipherOutputStream cos = new CipherOutputStream(fos, encryptor))
            {
                try (DeflaterOutputStream dos = new DeflaterOutputStream(cos))
                {
                    try (ObjectOutputStream oos = new ObjectOutputStream(dos))
                    {
                        oos.writeObject(object);
                    }
                    // data automatically flushed
                }
            }
        }
        catch (Throwable thr)
        {
            throw new DesktopException("Could not save object in offline database", thr);
        }
    }   // eo saveObject

    /**
     * Read an object from the offline database for the login user and object
     * identifier.
     *
     * @param loginUser login credentials
     * @param objectId object identifier
     * @return object or null if it does not exist
     * @throws NullPointerException if loginUser is null or objectId is null
     * or empty
     * @throws DesktopException if the object could not be read
     */
    public synchronized Object readObject(
        LoginUser loginUser,
        String objectId)
    {
        if (loginUser == null)      // login user not found?
            throw new NullPointerException("loginUser is null");
        if (objectId.isEmpty())     // name not supplied?
            throw new NullPointerException("name is null or empty");
        if (!isEnabled())           // offline disabled?
            return null;

        byte[] digest = hashKey(loginUser, objectId);
        String fileName = Convert.bytesToHex(ThreadSHA256.getInstance().digest(digest)) + ".dat";
        File file = new File(offlineDir, fileName);
        // nonexistent file?
        if (!file.isFile() || !file.canRead())
            return null;
        // create decryptor
        try
        {
            byte[] keyData = new byte[16];
            System.arraycopy(digest, 4, keyData, 0, 16);
            byte[] ivData = new byte[16];
            System.arraycopy(digest, 10, ivData, 0, 16);
            cl.pelnorex.desktopfx.app.Common.aesInitDecryptor(decryptor, keyData, ivData);
        }
        catch (Throwable thr)
        {
            throw new DesktopException("Could not read object from offline database", thr);
        }

        // open file and read object
        try (FileInputStream fis = new FileInputStream(file))
        {
            try (CipherInputStream cis = new CipherInputStream(fis, decryptor))
            {
                try (InflaterInputStream iis = new InflaterInputStream(cis))
                {
                    try (ObjectInputStream ois = new ObjectInputStream(iis))
                    {
                        return ois.readObject();
                    }
                }
            }
        }
        catch (Throwable thr)
        {
            throw new DesktopException("Could not read object from offline database", thr);
        }
    }   // eo readObject

    private byte[] hashKey(LoginUser loginUser, String objectId)
    {
        String userCode = loginUser.getUserCode();
        String profileCode = Integer.toString(loginUser.getProfileCode());
        MessageDigest md = ThreadSHA256.getInstance();
        md.update(this.userName);
        md.update(this.urlBytes);
        md.update(loginUser.getUserword());
        md.update(userCode.getBytes(StandardCharsets.UTF_8));
        md.update(profileCode.getBytes(StandardCharsets.UTF_8));
        md.update(objectId.getBytes(StandardCharsets.UTF_8));
        return md.digest();
    }   // eo hashKey

}   // eo class Common
