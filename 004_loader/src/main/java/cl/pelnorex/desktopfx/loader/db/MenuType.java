package cl.pelnorex.desktopfx.loader.db;

import cl.pelnorex.desktopfx.loader.Main;
import cl.pelnorex.desktopfx.loader.AppUtil;
import cl.pelnorex.desktopfx.loader.i18n.I18n;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Tipo de objeto almacenado que representa un men\u00fa.
 */
final class MenuType extends ObjectType<ContentItem> {
    private final URL menuSchema;

    MenuType(ObjectBrowser connection) {
        // Type code 4 is the TYPE value that bindQuery, bindInsert and bindUpdate send for menus.
        super(connection, I18n.translate("Menu"), 4);
        menuSchema = Main.class.getResource("res/menu.xsd");
    }

    /**
     * Crea un nuevo objeto a partir del nombre indicado y la deficinion leida del archivo.
     */
    @Override
    final ContentItem createItem(File xmlFile, String user) throws Exception {
        final byte[] xmlM, zipM;
        // The schema URL goes to compileXml, and any exception it throws stops importFiles before
        // anything is written to the database.
        xmlM = AppUtil.compileXml(xmlFile, menuSchema);
        zipM = AppUtil.compress(xmlM);
        // This BigDecimal is never bound, because inserts and updates take that value from the
        // connection.
        return new ContentItem(browser, BigDecimal.ZERO, user, zipM);
    }

    /**
     * Establece los parámetros de la sentencia "INSERT" usada para guardar en la base de datos el menú indicado.
     */
    @Override
    final void bindInsert(DatabaseType connType, PreparedStatement st, ContentItem item) throws SQLException {
        // The order must match the INSERT columns, which for MySqlDriver are LOGIN_ID, TYPE, NAME,
        // BYTES.
        st.setBigDecimal(1, connType.getScale());
        st.setInt(2, getTypeCode());
        st.setString(3, item.getUser());
        st.setBytes(4, item.getScale());
    }

    /**
     * Establece los parámetros de la sentencia "UPDATE" usada para guardar en la base de datos el menú indicado.
     */
    @Override
    final void bindUpdate(DatabaseType connType, PreparedStatement st, ContentItem item) throws SQLException {
        // The UPDATE order differs: BYTES comes first, then the WHERE keys LOGIN_ID, TYPE and
        // NAME.
        st.setBytes(1, item.getScale());
        st.setBigDecimal(2, connType.getScale());
        st.setInt(3, getTypeCode());
        st.setString(4, item.getUser());
    }

    /**
     * Lee la información que define un objeto desde la base de datos conectada.
     */
    @Override
    final ContentItem readItem(ResultSet rs) throws SQLException {
        // Columns are read by position from the select query: ID, NAME, BYTES.
        return new ContentItem(browser, rs.getBigDecimal(1), rs.getString(2), rs.getBytes(3));
    }
}
