/*
 * Tests JnlpDatabase and JnlpConfig against the live database of a Harness. Each test inserts rows
 * whose names carry the harness's unique profile number, reads them back through the server
 * classes, and then removes them, either in a finally block or through Harness.close. The database
 * helper sets the harness's transaction and data source into private fields by reflection, so
 * every read goes over the harness's single connection.
 */
package cl.pelnorex.desktopfx.jee.jnlp;

import static org.junit.jupiter.api.Assertions.*;

import cl.pelnorex.desktopfx.jee.ws.Harness;
import cl.pelnorex.desktopfx.jee.ws.PluginXmlPlugin;

import java.sql.Timestamp;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The database reads of the JNLP servlet: plugins stored by the loader, objects and startup bytes through JnlpConfig. */
class JnlpDatabaseTest {

    private static JnlpDatabase database(Harness h) throws Exception {
        // Built the way the container would, with its resources set by field name rather than by
        // constructor.
        JnlpDatabase database = new JnlpDatabase(Logger.getAnonymousLogger());
        Harness.inject(database, "transaction", h.transaction);
        Harness.inject(database, "dataSource", h.dataSource);
        return database;
    }

    @Test
    void pluginsAreListedByVendorWithTheirLastModification() throws Exception {
        try (Harness h = new Harness()) {
            // Base 26 yields digits and the letters a to p; uppercasing and turning each digit
            // into Q leaves letters only, so the vendor holds no digit except the "2" that the
            // test appends itself.
            String vendor = "T" + Integer.toString(h.profile, 26).toUpperCase().replaceAll("[0-9]", "Q");
            try {
                h.sql("INSERT INTO desktopfx_plugin (name, xml, modified) VALUES (?, '<jar href=\"a.jar\"/>', '2020-01-01 10:00:00'),"
                    + " (?, '<jar href=\"b.jar\"/>', '2021-01-01 10:00:00'), (?, '<jar href=\"c.jar\"/>', '2022-01-01 10:00:00')",
                    vendor + "-A", vendor + "2-B", vendor + "X-C");
                JnlpDatabase database = database(h);
                List<String> names = database.listPlugins(vendor + "-").stream().map(PluginXmlPlugin::getName).collect(Collectors.toList());
                // Under the prefix vendor + "-", the name with a digit after the vendor ("2-B") is
                // listed while the one with a letter after it ("X-C") is not.
                assertEquals(List.of(vendor + "-A", vendor + "2-B"), names);
                // Only checks that some plugin listed under "-" has the c.jar XML; rows from other
                // tests may also match.
                assertTrue(database.listPlugins("-").stream().anyMatch(p -> p.getXml().equals("<jar href=\"c.jar\"/>")));
                // The maximum covers only the matched plugins, so it is the 2021 row and not the
                // 2022 one; Timestamp.valueOf reads the text in the JVM's default time zone before
                // converting to epoch milliseconds.
                assertEquals(Timestamp.valueOf("2021-01-01 10:00:00").getTime(), database.findMaxModified(vendor + "-"));
                // A prefix with no matching plugin gives 0 rather than an exception.
                assertEquals(0L, database.findMaxModified(vendor + "Y-"));
            } finally {
                // LIKE vendor% removes all three rows, even when an assertion fails.
                h.sql("DELETE FROM desktopfx_plugin WHERE name LIKE ?", vendor + "%");
            }
        }
    }

    @Test
    void configServesStartupCertificateAndPropertyBytes() throws Exception {
        try (Harness h = new Harness()) {
            JnlpConfig config = new JnlpConfig(null, Logger.getAnonymousLogger(), database(h));
            // Both rows use login_id 0, and their names end with the profile number, so
            // Harness.close's cleanup of "login_id = 0 AND name LIKE %profile" deletes them.
            h.sql("INSERT INTO desktopfx_object (login_id, type, name, bytes) VALUES (0, 6, ?, ?), (0, 1, ?, ?)",
                "TRUSTSTORE" + h.profile, new byte[] { 1 }, "UPDATE" + h.profile, new byte[] { 2 });
            assertArrayEquals(new byte[] { 1 }, config.getCertificateBytes("TRUSTSTORE" + h.profile));
            assertArrayEquals(new byte[] { 2 }, config.getPropertyBytes("UPDATE" + h.profile));
            // A name stored with type 6 is not returned as a property, so the lookup filters on
            // type as well as name.
            assertNull(config.getPropertyBytes("TRUSTSTORE" + h.profile));
            // Coalesce makes the first version 1 on an empty table; the test relies on
            // getStartupBytes returning the row with the highest version.
            int version = 1 + ((Number) h.value("SELECT coalesce(max(version), 0) FROM desktopfx_startup")).intValue();
            try {
                h.sql("INSERT INTO desktopfx_startup (version, bytes) VALUES (?, ?)", version, new byte[] { 3 });
                assertArrayEquals(new byte[] { 3 }, config.getStartupBytes());
            } finally {
                h.sql("DELETE FROM desktopfx_startup WHERE version = ?", version);
            }
        }
    }
}
