package cl.pelnorex.desktopfx.loader.db;

import cl.pelnorex.desktopfx.loader.AppUtil;
import cl.pelnorex.desktopfx.loader.Main;
import cl.pelnorex.desktopfx.loader.i18n.I18n;

import org.w3c.dom.Element;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Representation of object instances.
 */
final class ServiceKind extends ObjectType
{
    /**
     * URL of the service XML Schema.
     */
    private final URL schemaUrl;

    /**
     * Creates a new object type.
     *
     * @param store Database object browser.
     */
    ServiceKind(ObjectBrowser store)
    {
        // Type code 5 separates service rows from other kinds in the shared object table.
        super(store, I18n.translate("Service"), 5);

        // The schema is resolved relative to the Main class. getResource returns null when the
        // resource is absent.
        this.schemaUrl = Main.class.getResource("res/service.xsd");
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
        // The file is parsed with the service schema URL. The serialized element, not the raw
        // file, becomes the stored bytes.
        Element root = AppUtil.parseXml(dir, schemaUrl);
        byte[] data = AppUtil.serialize(root);

        // The row identifier is zero because object inserts do not bind ID and updates match by
        // LOGIN_ID, TYPE and NAME.
        return new ServiceItem(browser, BigDecimal.ZERO, id, data);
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
        ServiceItem service = (ServiceItem) item;

        // Binding order matches the object insert: LOGIN_ID, TYPE, NAME, BYTES.
        stmt.setBigDecimal(1, type.getScale());
        stmt.setInt(2, getTypeCode());
        stmt.setString(3, service.getUser());
        stmt.setBytes(4, service.getScale());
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
        ServiceItem service = (ServiceItem) item;

        // BYTES comes first, then the LOGIN_ID, TYPE, NAME filter of the object update.
        stmt.setBytes(1, service.getScale());
        stmt.setBigDecimal(2, type.getScale());
        stmt.setInt(3, getTypeCode());
        stmt.setString(4, service.getUser());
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
        BigDecimal rowId = rs.getBigDecimal(1);
        String id = rs.getString(2);
        byte[] bytes = rs.getBytes(3);

        return new ServiceItem(browser, rowId, id, bytes);
    }
}
