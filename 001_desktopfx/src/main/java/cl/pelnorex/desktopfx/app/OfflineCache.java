/*
 * Stores ProcedureResult objects on disk per login user and reads them back, but only when the
 * "desktopfx.offline.enable" setting is true. Each entry is a .dat file named after a SHA-256 hash
 * of a cache key. That key is derived from a system property, the server URL, the user's key, user
 * code, profile and entry name. save serializes the object, deflates it and encrypts it with a key
 * and IV sliced from the cache key; load reverses these steps. When offline mode is off, save does
 * nothing, load returns null and purge returns an empty string. The two Cipher objects are shared
 * and re-initialized on every call, which is why save, load and purge are synchronized.
 */
package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.core.DesktopException;
import cl.pelnorex.desktopfx.util.Convert;
import cl.pelnorex.desktopfx.util.ThreadSHA256;
import cl.pelnorex.desktopfx.web.ProcedureResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Implementación de la clase OfflineCache.
 */
final class OfflineCache {

    private final boolean offline;
    /**
     * Mixed into every cache key, so entries for different servers land in different files.
     */
    private final byte[] serverUrl;
    private final byte[] userName;
    /**
     * A single cipher for each direction, re-initialized by every save or load call.
     */
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;
    /**
     * Subdirectory "offline" under aCacheRoot, obtained through Common.getSubdirectory.
     */
    private final File directory;

    //<editor-fold defaultstate="collapsed" desc="Creación">
    OfflineCache(final PropertyConfig aConfig, final File aCacheRoot, final URL aServerUrl) throws Exception {
        super();

        offline = aConfig.getBoolean("desktopfx.offline.enable", false);
        if (offline) {
            serverUrl = aServerUrl.toExternalForm().getBytes(StandardCharsets.UTF_8);
            // Reads a system property whose name is given as a byte array; its UTF-8 value is
            // mixed into every cache key.
            userName = System.getProperty(new String(new byte[]{
                (byte) 0x75, (byte) 0x73, (byte) 0x65, (byte) 0x72, (byte) 0x2e, (byte) 0x6e, (byte) 0x61, (byte) 0x6d, (byte) 0x65
            })).getBytes(StandardCharsets.UTF_8);
            encryptCipher = Common.createCipher();
            decryptCipher = Common.createCipher();
            directory = Common.getSubdirectory(aCacheRoot, "offline");
        } else {
            // With offline mode off, every field stays null; the other methods test offline before
            // using any of them.
            serverUrl = null;
            userName = null;
            encryptCipher = null;
            decryptCipher = null;
            directory = null;
        }
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Método isOffline">
    final boolean isOffline() {
        return offline;
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Método purge">
    final synchronized String purge() throws IOException {
        final StringBuilder sb;
        final Path directorypath;
        Path datfilepath;
        long datsize;

        sb = new StringBuilder(0x200);
        if (offline) {
            directorypath = directory.toPath();
            // Only files matching "*.dat" directly in the cache directory are visited.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directorypath, "*.dat")) {
                for (final Path datpath : stream) {
                    // The size is read before deletion because the file is gone afterwards.
                    datsize = Files.size(datpath);
                    // Only files actually deleted are listed, one per line, as "path (N bytes)".
                    if (Files.deleteIfExists(datfilepath = datpath)) {
                        sb.append(datfilepath.toString());
                        sb.append(" (").append(datsize).append(" bytes)");
                        sb.append('\n');
                    }
                }
            }
        }
        return sb.toString();
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Método save">
    final synchronized void save(final LoginUser aLoginUser, final String aName, final ProcedureResult aObject) {
        final byte[] cacheKey, key, iv;
        final String fileHex, fileName;
        final File file;

        if (aLoginUser == null) {
            throw new NullPointerException("loginUser is null");
        }
        // A null name fails on isEmpty itself; an empty name is rejected with an explicit message.
        if (aName.isEmpty()) {
            throw new NullPointerException("name is null or empty");
        }
        if (aObject == null) {
            throw new NullPointerException("object is null");
        }

        // Arguments are validated even when offline mode is off.
        if (offline == false) {
            return;
        }
        cacheKey = deriveCacheKey(aLoginUser, aName);
        // The file name depends on the user's key, code, profile and the entry name, so the same
        // name saved for two users goes to two files, and saving again overwrites.
        fileHex = Convert.bytesToHex(ThreadSHA256.getInstance().digest(cacheKey));
        fileName = new StringBuilder(fileHex).append(".dat").toString();
        file = new File(directory, fileName);
        try {
            key = new byte[0x10];
            // The SHA-256 cache key is 32 bytes: the key is bytes 4 to 19 and the IV is bytes 10
            // to 25, both inside the digest.
            System.arraycopy(cacheKey, 4, key, 0, 0x10);
            iv = new byte[0x10];
            System.arraycopy(cacheKey, 0xA, iv, 0, 0x10);
            Common.initEncryptCipher(encryptCipher, key, iv);
        } catch (final Throwable thr) {
            throw new DesktopException("Could not save object in offline database", thr);
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Closing the ObjectOutputStream closes the chain, which finishes deflation and lets
            // CipherOutputStream write its final block before the file is closed.
            try (CipherOutputStream cos = new CipherOutputStream(fos, encryptCipher);  DeflaterOutputStream dos = new DeflaterOutputStream(cos)) {
                try (ObjectOutputStream oos = new ObjectOutputStream(dos)) {
                    oos.writeObject(aObject);
                }
            }
        } catch (final Throwable thr) {
            throw new DesktopException("Could not save object in offline database", thr);
        }
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Método load">
    final synchronized Object load(final LoginUser aLoginUser, final String aName) {
        final byte[] cacheKey, key, iv;
        final String fileHex, fileName;
        final File file;

        if (aLoginUser == null) {
            throw new NullPointerException("loginUser is null");
        }
        if (aName.isEmpty()) {
            throw new NullPointerException("name is null or empty");
        }

        if (offline == false) {
            return null;
        }
        cacheKey = deriveCacheKey(aLoginUser, aName);
        fileHex = Convert.bytesToHex(ThreadSHA256.getInstance().digest(cacheKey));
        fileName = new StringBuilder(fileHex).append(".dat").toString();
        file = new File(directory, fileName);
        // A missing or unreadable file returns null, the same result as disabled mode.
        if (file.isFile() == false || file.canRead() == false) {
            return null;
        }
        try {
            key = new byte[0x10];
            System.arraycopy(cacheKey, 4, key, 0, 0x10);
            iv = new byte[0x10];
            System.arraycopy(cacheKey, 0xA, iv, 0, 0x10);
            // Same derivation as save; after a password change the user's key differs, so the file
            // name differs and older entries are simply not found.
            Common.initDecryptCipher(decryptCipher, key, iv);
        } catch (final Throwable thr) {
            throw new DesktopException("Could not read object from offline database", thr);
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            // Reverse chain: decrypt, then inflate, then deserialize.
            try (CipherInputStream cis = new CipherInputStream(fis, decryptCipher); InflaterInputStream ins = new InflaterInputStream(cis)) {
                try (ObjectInputStream ois = new ObjectInputStream(ins)) {
                    // Returns the deserialized object as Object; the caller must cast it.
                    return ois.readObject();
                }
            }
        } catch (final Throwable thr) {
            throw new DesktopException("Could not read object from offline database", thr);
        }
    }
//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Método deriveCacheKey">
    private byte[] deriveCacheKey(final LoginUser aLoginUser, final String aName) {
        final String profileText;
        final MessageDigest digest;
        final String userCode;

        userCode = aLoginUser.getUserCode();
        profileText = Integer.toString(aLoginUser.getProfileCode());
        digest = ThreadSHA256.getInstance();
        // Fields must be fed in this exact order for save and load to reproduce the same key.
        digest.update(userName);
        digest.update(serverUrl);
        // An anonymous user's key is the anonymous byte record, which includes the station name,
        // so anonymous entries differ per station.
        digest.update(aLoginUser.getKey());
        digest.update(userCode.getBytes(StandardCharsets.UTF_8));
        digest.update(profileText.getBytes(StandardCharsets.UTF_8));
        digest.update(aName.getBytes(StandardCharsets.UTF_8));
        return digest.digest();
    }
//</editor-fold>

}
