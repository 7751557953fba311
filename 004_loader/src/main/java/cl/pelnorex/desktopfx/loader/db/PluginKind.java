package cl.pelnorex.desktopfx.loader.db;

import cl.pelnorex.desktopfx.loader.AppUtil;
import cl.pelnorex.desktopfx.loader.i18n.I18n;

import java.io.File;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Representation of object instances.
 */
final class PluginKind extends ObjectType
{
    /**
     * Creates a new object type.
     *
     * @param store Database object browser.
     */
    PluginKind(ObjectBrowser store)
    {
        // Type code 3 is never bound here, because the plugin table has no TYPE column and its
        // queries are not filtered by login.
        super(store, I18n.translate("Plugin"), 3);
    }

    /**
     * Retrieves the query to import objects.
     *
     * @param type Database table descriptor.
     * @return Query to import objects.
     */
    @Override
    final String selectSql(DatabaseType type)
    {
        // This query reads ID, NAME, XML in that order, which readItem relies on by column index.
        // It has no placeholders, which is why bindQuery binds nothing.
        return type.getViewListQuery();
    }

    /**
     * Binds the query to import objects.
     *
     * @param type Database table descriptor.
     * @param stmt Database query.
     * @throws SQLException If the action cannot be completed.
     */
    @Override
    final void bindQuery(DatabaseType type, PreparedStatement stmt) throws SQLException
    {
    }

    /**
     * Retrieves the query to export objects.
     *
     * @param type Database table descriptor.
     * @return Query to export objects.
     */
    @Override
    final String updateSql(DatabaseType type)
    {
        return type.getProcedureListQuery();
    }

    /**
     * Retrieves the query to create objects.
     *
     * @param type Database table descriptor.
     * @return Query to create objects.
     */
    @Override
    final String insertSql(DatabaseType type)
    {
        return type.getSequenceQuery();
    }

    /**
     * Creates an item from the content of the given file.
     *
     * @param dir File with the object content.
     * @param id  Object name.
     * @return Created item.
     */
    @Override
    final StoredItem createItem(File dir, String id) throws Exception
    {
        String xml = AppUtil.readText(dir);

        // The row identifier is zero because the plugin insert takes ID from the database and the
        // update matches by NAME, so neither uses it.
        return new PluginItem(browser, BigDecimal.ZERO, id, xml);
    }

    /**
     * Binds the query to create objects.
     *
     * @param type Database table descriptor.
     * @param stmt Database query.
     * @param item Reference to the item instance.
     * @throws SQLException If the action cannot be completed.
     */
    @Override
    final void bindInsert(DatabaseType type, PreparedStatement stmt, StoredItem item) throws SQLException
    {
        PluginItem plugin = (PluginItem) item;

        // Insert order is NAME then XML; the update uses the reverse order, XML then NAME.
        stmt.setString(1, plugin.getUser());
        stmt.setString(2, plugin.getScale());
    }

    /**
     * Binds the query to update objects.
     *
     * @param type Database table descriptor.
     * @param stmt Database query.
     * @param item Reference to the item instance.
     * @throws SQLException If the action cannot be completed.
     */
    @Override
    final void bindUpdate(DatabaseType type, PreparedStatement stmt, StoredItem item) throws SQLException
    {
        PluginItem plugin = (PluginItem) item;

        // The update matches by NAME only, so every plugin row sharing that name is overwritten.
        stmt.setString(1, plugin.getScale());
        stmt.setString(2, plugin.getUser());
    }

    /**
     * Reads the item at the current row of the provided ResultSet object.
     *
     * @param rs Reference to the database query.
     * @return Item at the current row.
     * @throws SQLException If the column index is out of range.
     */
    @Override
    final StoredItem readItem(ResultSet rs) throws SQLException
    {
        // Column order follows the plugin select: ID, NAME, XML.
        BigDecimal rowId = rs.getBigDecimal(1);
        String id = rs.getString(2);
        String xml = rs.getString(3);

        return new PluginItem(browser, rowId, id, xml);
    }
}
