package cl.pelnorex.desktopfx.loader.db;

import cl.pelnorex.desktopfx.loader.AppUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Representation of an object.
 */
final class PluginItem extends StoredItem
{
    /**
     * Object XML content.
     */
    private final String xml;

    /**
     * Object string content.
     */
    private String content;

    /**
     * Creates a new plugin object instance.
     *
     * @param store Database object browser.
     * @param rowId Row identifier.
     * @param name  Object name.
     * @param xml   XML content.
     */
    PluginItem(ObjectBrowser store, BigDecimal rowId, String name, String xml)
    {
        super(store, rowId, name);

        this.xml = xml;
    }

    /**
     * Returns the XML content.
     *
     * @return XML content.
     */
    final String getScale()
    {
        return this.xml;
    }

    /**
     * Returns the string representation of the object.
     *
     * @return String representation.
     * @throws Exception If the action cannot be completed.
     */
    @Override
    final String getUrl() throws Exception
    {
        // The formatted text is computed once and cached. A null result from format is not cached
        // and is recomputed on the next call.
        if (this.content == null)
            this.content = AppUtil.format(this.xml);

        return this.content;
    }

    /**
     * Retrieves the query to delete items.
     *
     * @param type Database table descriptor.
     * @return Query to delete items.
     */
    @Override
    final String deleteSql(DatabaseType type)
    {
        return type.getIdentifierQuote();
    }

    /**
     * Binds the query identifier.
     *
     * @param statement Database query.
     * @throws SQLException If the action cannot be completed.
     */
    @Override
    final void bindId(PreparedStatement statement) throws SQLException
    {
        // The row identifier is the only parameter of the plugin delete query.
        statement.setBigDecimal(1, getSchema());
    }
}
