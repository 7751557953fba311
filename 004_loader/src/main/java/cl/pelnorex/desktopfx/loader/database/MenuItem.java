package cl.pelnorex.desktopfx.loader.database;

import cl.pelnorex.desktopfx.loader.AppUtil;
import cl.pelnorex.desktopfx.loader.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * DAO for menu.
 */
final class MenuItem extends AbstractDesktopObjectDao {

    //==========================
    //  C o n s t r u c t o r
    //==========================

    /**
     * Creates a {@link MenuItem} instance.
     *
     * @param jdbcUrl the JDBC URL
     */
    MenuItem(String jdbcUrl) {
        super(jdbcUrl, ItemType.MENU);
    }

    //=================================
    //  I n t e r f a c e   m e t h o d s
    //=================================

    /**
     * Loads a menu file into the database.
     *
     * @param name the menu name
     * @param path a {@link File} from where to load the menu from
     * @throws Exception if a database or I/O error occurs
     */
    @Override
    final void load(String name, File path) throws Exception {

        // Names are stored in upper case
        name = name.toUpperCase();

        // Parse the given menu file into a byte array
        byte[] data = AppUtil.toXmlBytes(AppUtil.parseXml(path, Main.class.getResource("res/menu.xsd")));

        // Obtain a connection
        try (Connection db = connect()) {

            // If update is ok, then we do nothing more
            if (updateBytes(db, name, data) == 1)
                System.out.printf("Updated menu '%s'%n", name);

            // Otherwise insert into database, which should succeed
            else if (insert(db, name, data) == 1)
                System.out.printf("Inserted menu '%s'%n", name);
            else
                throw new SQLException("Could not load menu: " + name);
        }
    }

    /**
     * Remove menus from the database based on their name.
     *
     * @param name the name to filter deletion, if it is "*" (asterisk), the delete deletes all
     * @throws Exception if a database error occurs
     */
    @Override
    final void delete(String name) throws Exception {
        try (Connection db = connect()) {

            int count;
            // "*" removes every menu. Any other value is passed through as a name.
            if ("*".equals(name))
                count = deleteAll(db);
            else
                count = deleteByName(db, name);
            System.out.printf("Deleted %d menus%n", count);
        }
    }

    /**
     * Unloads menus from the database storing them to the file system.
     *
     * @param name the name to filter for unloading, if it is "*" (asterisk), all menus are unloaded
     * @throws Exception if a database or I/O error occurs
     */
    @Override
    final void unload(String name) throws Exception {
        // "*" unloads every menu. Any other value keeps only the menu of that name.
        boolean loadAll = "*".equals(name);
        try (Connection db = connect()) {
            List<String> rows = listNames(db);
            // Sorted so that files are written and reported in name order.
            Collections.sort(rows);
            for (String key: rows) {
                // Load stores names upper-cased, so the argument is upper-cased before comparing;
                // "main" matches the key "MAIN".
                if (loadAll || name.toUpperCase().equals(key)) {
                    byte[] data = loadBytes(db, key);
                    String xml = AppUtil.bytesToXml(data);
                    // The file goes to the working directory, named after the lower-cased key:
                    // "MAIN" becomes "main.txt". An existing file of that name is overwritten.
                    String path = key.toLowerCase() + ".txt";
                    try (FileOutputStream fos = new FileOutputStream(path)) {
                        // UTF-8 is fixed here, so the output does not depend on the platform's
                        // default charset.
                        try (Writer writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                            writer.write(AppUtil.formatXml(xml));
                        }
                    }
                    System.out.printf("Unloaded menu '%s' into '%s'%n", key, path);
                }
            }
        }
    }
}
