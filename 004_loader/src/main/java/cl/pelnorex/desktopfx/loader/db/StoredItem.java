package cl.pelnorex.desktopfx.loader.db;

import cl.pelnorex.desktopfx.loader.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Representation of an object.
 */
abstract class StoredItem
{
    /**
     * Database object browser.
     */
    private ObjectBrowser store;

    /**
     * Key derived from the object name.
     */
    private final String key;

    /**
     * Row identifier.
     */
    private final BigDecimal rowId;

    /**
     * Object name.
     */
    private final String name;

    /**
     * Creates a new stored item object instance.
     *
     * @param store Database object browser.
     * @param rowId Row identifier.
     * @param name  Object name.
     */
    StoredItem(ObjectBrowser store, BigDecimal rowId, String name)
    {
        this.store = store;
        this.rowId = rowId;
        this.name = name;

        // The key is derived once here, so it always reflects the name given at construction.
        this.key = AppUtil.key(name);
    }

    /**
     * Returns the object name.
     *
     * @return Object name.
     */
    @Override
    public final String toString()
    {
        return name;
    }

    /**
     * Returns the unique row identifier.
     *
     * @return Unique row identifier.
     */
    final BigDecimal getSchema()
    {
        return rowId;
    }

    /**
     * Returns the object name.
     *
     * @return Object name.
     */
    final String getUser()
    {
        return name;
    }

    /**
     * Returns the key derived from the object name.
     *
     * @return Key derived from the object name.
     */
    final String currentSchema()
    {
        return key;
    }

    /**
     * Returns the string representation of the object.
     *
     * @return String representation of the object.
     * @throws Exception If the action cannot be completed.
     */
    abstract String getUrl() throws Exception;

    /**
     * Returns the delete query.
     *
     * @param type Database table descriptor.
     * @return Delete query.
     */
    String deleteSql(DatabaseType type)
    {
        // By default the delete targets the object table; PluginItem overrides this for the plugin
        // table.
        return type.getTableListQuery();
    }

    /**
     * Binds the query identifier.
     *
     * @param statement Database query.
     * @throws SQLException If the action cannot be completed.
     */
    void bindId(PreparedStatement statement) throws SQLException
    {
        // The row identifier is the only parameter of the delete query.
        statement.setBigDecimal(1, rowId);
    }

    /**
     * Writes the string representation of the object to a text file.
     *
     * @param dir Directory where the object will be exported.
     * @return File to which the object was exported.
     * @throws Exception If the action cannot be completed.
     */
    final File exportTo(File dir) throws Exception
    {
        // The name is lowercased for the file name. Names that differ only in case map to the same
        // file, and the later export overwrites the earlier one.
        File target = new File(dir, name.toLowerCase() + ".txt");

        // The file is created or truncated before getUrl runs, so a failing getUrl leaves an empty
        // file behind.
        try (FileOutputStream out = new FileOutputStream(target))
        {
            // Text is written as UTF-8. The writer is closed before the stream, which flushes its
            // buffered output into the file.
            try (Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8))
            {
                writer.write(getUrl());
            }
        }

        return target;
    }
}
