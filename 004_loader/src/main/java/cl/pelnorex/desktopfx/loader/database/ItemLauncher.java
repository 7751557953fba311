package cl.pelnorex.desktopfx.loader.database;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The main class for the desktop loader utility.
 */
public final class ItemLauncher {

    //======================
    //  M e t h o d s
    //======================

    /**
     * Reads its arguments from system properties ('jdbc', 'type', 'oper', 'files',
     * 'item' and 'file', or their long forms) and performs the requested operation.
     * On any error the stack trace is printed and the process exits with status 1.
     */
    public static void run() throws Exception {
        // Every failure, including the validation exceptions below, ends in a stack trace and exit
        // status 1 rather than propagating.
        try {

            // ----------------------------------------
            // 1. Get JDBC URL from system property
            // ----------------------------------------
            String jdbcURL = firstProperty("jdbc", "jdbcURL");
            // firstProperty already maps empty values to null. Each short key wins over its long
            // form.
            if (jdbcURL == null || jdbcURL.isEmpty())
                throw new NullPointerException("Missing 'jdbc' property");

            // ----------------------------------------
            // 2. Determine type of item
            // ----------------------------------------
            String type = firstProperty("type", "itemType");
            if (type == null || type.isEmpty())
                throw new NullPointerException("Missing 'type' property");
            JdbcLoader item;
            // Type names are exact, case-sensitive matches.
            if ("cert".equals(type))
                item = new CertificateItem(jdbcURL);
            else if ("menu".equals(type))
                item = new MenuItem(jdbcURL);
            else if ("plugin".equals(type))
                item = new PluginStore(jdbcURL);
            else if ("props".equals(type))
                item = new PropertiesStore(jdbcURL);
            else if ("service".equals(type))
                item = new ServiceLoader(jdbcURL);
            else
                throw new IllegalArgumentException("Invalid 'type' property: " + type);

            // ----------------------------------------
            // 3. Perform the requested operation
            // ----------------------------------------
            String oper = firstProperty("oper", "operName");
            if (oper == null || oper.isEmpty())
                throw new NullPointerException("Missing 'oper' property");
            // Operation names are exact, case-sensitive matches.
            if ("load".equals(oper)) {
                String pattern = firstProperty("files", "itemFiles");
                // When 'files' is set it takes precedence, and 'item' and 'file' are ignored.
                if (pattern != null && !pattern.isEmpty()) {
                    Path baseDir = Paths.get(".");
                    // The pattern is a glob matched against entries of the current working
                    // directory only, without recursion. Example: "*.pfx".
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(baseDir, pattern)) {
                        for (Path entry: stream) {
                            File file = entry.toFile();
                            // Directories and unreadable entries are skipped silently, unlike the
                            // single-file branch, which fails.
                            if (file.isFile() && file.canRead()) {
                                String name = entry.getFileName().toString();
                                // Only the last extension is removed: "root.ca.pfx" becomes
                                // "root.ca". With p > 0, a name that starts with its only dot,
                                // like ".pfx", stays whole.
                                int p = name.lastIndexOf('.');
                                if (p > 0)
                                    name = name.substring(0, p);
                                item.load(name, file);
                            }
                        }
                    }
                }
                else {
                    String name = firstProperty("item", "itemName");
                    if (name == null || name.isEmpty())
                        throw new NullPointerException("Missing 'item' property");
                    String path = firstProperty("file", "itemFile");
                    if (path == null || path.isEmpty())
                        throw new NullPointerException("Missing 'file' property");
                    File file = new File(path);
                    // An explicitly named file must exist and be readable, otherwise loading
                    // aborts.
                    if (!file.isFile() || !file.canRead())
                        throw new FileNotFoundException("File does not exist: " + path);
                    item.load(name, file);
                }
            }
            else if ("unload".equals(oper)) {
                String name = firstProperty("item", "itemName");
                if (name == null || name.isEmpty())
                    throw new NullPointerException("Missing 'item' property");
                // The meaning of the name, such as "*" for all, is left to the item.
                item.unload(name);
            }
            else if ("delete".equals(oper)) {
                String name = firstProperty("item", "itemName");
                if (name == null || name.isEmpty())
                    throw new NullPointerException("Missing 'item' property");
                item.delete(name);
            }
            else
                throw new IllegalArgumentException("Invalid 'oper' property: " + oper);
        }
        catch(Throwable ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }

    //======================
    //  M e t h o d s
    //======================

    /**
     * Get the first non-empty system property value among two key candidates.
     *
     * @param key the first key to test
     * @param altKey the second key to test
     * @return a valid property value or <code>null</code> if none found
     */
    private static String firstProperty(String key, String altKey) {
        // Example: with jdbc="" and jdbcURL="x", the result is "x". When both are empty or unset,
        // it is null.
        String value = System.getProperty(key);
        if (value != null && !value.isEmpty())
            return value;
        String altValue = System.getProperty(altKey);
        if (altValue != null && !altValue.isEmpty())
            return altValue;
        return null;
    }

    /**
     * Private constructor to hide the implicit public one.
     */
    private ItemLauncher() {
        super();
    }
}
