package cl.pelnorex.desktopfx.loader.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * DAO for certificates.
 */
final class CertificateItem extends AbstractDesktopObjectDao {

    //==========================
    //  C o n s t r u c t o r
    //==========================

    /**
     * Creates a {@link CertificateItem} instance.
     *
     * @param jdbcUrl the JDBC URL
     */
    CertificateItem(String jdbcUrl) {
        // This DAO works only with rows of the CERTIFICATES item type.
        super(jdbcUrl, ItemType.CERTIFICATES);
    }

    //=================================
    //  I n t e r f a c e   m e t h o d s
    //=================================

    /**
     * Loads a certificate into the database.
     *
     * @param name the certificate name
     * @param path a {@link File} from where to load the certificate from
     * @throws Exception if a database or I/O error occurs
     */
    @Override
    final void load(String name, File path) throws Exception {

        // Names are stored in upper case
        name = name.toUpperCase();

        // Load the keystore
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The file is parsed as a PKCS12 keystore before anything else. A file that is not PKCS12
        // or has a wrong password fails here, before the database is touched.
        try (FileInputStream fis = new FileInputStream(path)) {
            String password = System.getProperty("password");
            // When the 'password' system property is absent, null is passed and the keystore
            // integrity check is skipped.
            keyStore.load(fis, password != null ? password.toCharArray() : null);
        }

        // Debug certificate information
        System.out.printf("Certificate: Name=[%s] Store=[%s]%n", name, path);
        // This constructor throws when the keystore holds no trusted certificate entries, so such
        // a store is rejected before any write.
        PKIXParameters params = new PKIXParameters(keyStore);
        for (TrustAnchor anchor: params.getTrustAnchors()) {
            X500Principal p = anchor.getTrustedCert().getSubjectX500Principal();
            System.out.printf("  Subject=[%s]%n", p.toString());
        }

        // Read the entire file
        byte[] pkcs12 = Files.readAllBytes(path.toPath());
        // Update-then-insert makes load replace an existing certificate of the same upper-cased
        // name.
        try (Connection db = connect()) {

            // If update is ok, then we do nothing more
            if (updateBytes(db, name, pkcs12) == 1)
                System.out.printf("Updated certificate '%s'%n", name);

            // Otherwise insert into database, which should succeed
            else if (insert(db, name, pkcs12) == 1)
                System.out.printf("Inserted certificate '%s'%n", name);
            else
                throw new SQLException("Could not load certificate: " + name);
        }
    }

    /**
     * Remove certificates from the database based on their name.
     *
     * @param name the name to filter deletion, if it is "*" (asterisk), the delete deletes all
     * @throws Exception if a database error occurs
     */
    @Override
    final void delete(String name) throws Exception {
        try (Connection db = connect()) {

            int count;
            // Only the literal "*" means all; any other value, wildcards included, is treated as
            // one name.
            if ("*".equals(name))
                count = deleteAll(db);
            else
                count = deleteByName(db, name);
            System.out.printf("Deleted %d certificates%n", count);
        }
    }

    /**
     * Unloads certificates from the database storing them to the file system.
     *
     * @param name the name to filter for unloading, if it is "*" (asterisk), all certificates are unloaded
     * @throws Exception if a database or I/O error occurs
     */
    @Override
    final void unload(String name) throws Exception {
        boolean loadAll = "*".equals(name);
        try (Connection db = connect()) {
            List<String> rows = listNames(db);
            // Sorting gives a stable output order.
            Collections.sort(rows);
            for (String key: rows) {
                // Stored names are upper case, so the requested name is upper-cased before
                // comparing.
                if (loadAll || name.toUpperCase().equals(key)) {
                    byte[] data = loadBytes(db, key);
                    // The file goes to the current working directory, overwriting any existing
                    // file. Example: key "ROOT" becomes "root.pfx".
                    String path = key.toLowerCase() + ".pfx";
                    try (FileOutputStream fos = new FileOutputStream(path)) {
                        fos.write(data, 0, data.length);
                    }
                    System.out.printf("Unloaded certificate '%s' into '%s'%n", key, path);
                }
            }
        }
    }
}
