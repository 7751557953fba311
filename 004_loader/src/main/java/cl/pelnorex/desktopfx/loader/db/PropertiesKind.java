package cl.pelnorex.desktopfx.loader.db;

import cl.pelnorex.desktopfx.loader.AppUtil;
import cl.pelnorex.desktopfx.loader.i18n.I18n;

import java.io.File;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Representation of object instances.
 */
final class PropertiesKind extends ObjectType
{
    /**
     * Creates a new object type.
     *
     * @param store Database object browser.
     */
    PropertiesKind(ObjectBrowser store)
    {
        // Type code 1 is bound into the TYPE column of object inserts and updates, which separates
        // these rows from other kinds.
        super(store, I18n.translate("Properties"), 1);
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
        // The stored bytes come from the loaded properties, not from the raw file content.
        Properties props = AppUtil.loadProperties(dir);
        byte[] bytes = AppUtil.toBytes(props);

        // The row identifier is zero because object inserts do not bind ID and updates match by
        // LOGIN_ID, TYPE and NAME.
        return new PropertiesItem(browser, BigDecimal.ZERO, id, bytes);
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
        PropertiesItem props = (PropertiesItem) item;

        // Binding order must match the object insert: LOGIN_ID, TYPE, NAME, BYTES. The login value
        // comes from the vendor's getScale.
        stmt.setBigDecimal(1, type.getScale());
        stmt.setInt(2, getTypeCode());
        stmt.setString(3, props.getUser());
        stmt.setBytes(4, props.getScale());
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
        PropertiesItem props = (PropertiesItem) item;

        // Binding order must match the object update: BYTES first, then the LOGIN_ID, TYPE, NAME
        // filter.
        stmt.setBytes(1, props.getScale());
        stmt.setBigDecimal(2, type.getScale());
        stmt.setInt(3, getTypeCode());
        stmt.setString(4, props.getUser());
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
        // Columns follow the object select: ID, NAME, BYTES.
        BigDecimal rowId = rs.getBigDecimal(1);
        String id = rs.getString(2);
        byte[] bytes = rs.getBytes(3);

        return new PropertiesItem(browser, rowId, id, bytes);
    }
}
