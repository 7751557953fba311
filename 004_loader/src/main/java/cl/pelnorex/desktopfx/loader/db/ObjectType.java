/*
 * Base for each kind of stored object, holding its display label and the numeric type code that
 * tells its rows apart. loadItems runs the connection's select query with the connection's
 * getScale() value and this type code as parameters, and turns each row into an item through
 * readItem. importFiles builds items from files with createItem, then tries the connection's
 * update statement for each and falls back to its insert statement. The binding of both statements
 * is left to subclasses.
 */
package cl.pelnorex.desktopfx.loader.db;

import cl.pelnorex.desktopfx.loader.i18n.I18n;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tipo de objeto almacenado en la base de datos.
 */
abstract class ObjectType<T extends StoredItem> {
    protected final ObjectBrowser browser;
    private final String label;
    private int typeCode;

    ObjectType(ObjectBrowser browser, String label, int typeCode) {
        this.browser = browser;
        this.label = label;
        this.typeCode = typeCode;
    }

    /**
     * Obtiene el nombre de este tipo de objeto.
     */
    @Override
    public final String toString() {
        // The combo box displays each kind through toString(), so this label is what the user
        // sees.
        return label;
    }

    /**
     * Obtiene el c\u00f3digo del tipo usado en la base de datos.
     */
    final int getTypeCode() {
        return typeCode;
    }

    /**
     * Obtiene la lista de objetos almacenados que pertenecen al usuario especificado.
     */
    final List<T> loadItems(DatabaseType connType) throws SQLException {
        final PreparedStatement st;
        final ResultSet rs;
        final List<T> list;
        try (PreparedStatement q = connType.prepare(selectSql(connType))) {
            st = q;
            bindQuery(connType, st);
            try (ResultSet rq = st.executeQuery()) {
                rs = rq;
                list = new ArrayList<>();
                while (rs.next()) {
                    list.add(readItem(rs));
                }
            }
        }
        return list;
    }

    /**
     * Overridable hooks; by default the SQL text comes from the connection.
     */
    String selectSql(DatabaseType connType) {
        return connType.getDriverName();
    }

    void bindQuery(DatabaseType connType, PreparedStatement st) throws SQLException {
        st.setBigDecimal(1, connType.getScale());
        st.setInt(2, typeCode);
    }

    abstract T readItem(ResultSet rs) throws SQLException;

    /**
     * Importa los archivos indicados, actualizando cada objeto o insert\u00e1ndolo si no existe.
     */
    final void importFiles(DatabaseType connType, List<File> files) throws Exception {
        final List<T> itemList = new ArrayList<>(files.size());
        String user;
        int pos;
        boolean updated;
        for (File file : files) {
            user = file.getName().toUpperCase();
            // The name is the upper-cased file name without its last extension: "main.menu.xml"
            // gives "MAIN.MENU". A name whose only dot comes first, like ".xml", is kept whole as
            // ".XML".
            if ((pos = user.lastIndexOf('.')) > 0) {
                user = user.substring(0, pos);
            }
            // Every file is parsed before any row is written, so a file that createItem rejects
            // aborts the import with nothing stored.
            itemList.add(createItem(file, user));
        }
        for (T item : itemList) {
            // Any update count other than exactly 1 falls through to an insert. If the insert also
            // does not report 1 row, the import stops with an SQLException, and items already
            // stored stay stored.
            updated = updateItem(connType, item) == 1;
            if (updated || insertItem(connType, item) == 1) {
                continue;
            } else {
                throw new SQLException(I18n.translate("Could not import '%s'", label));
            }
        }
    }

    abstract T createItem(File file, String user) throws Exception;

    private int updateItem(DatabaseType connType, T item) throws SQLException {
        try (PreparedStatement st = connType.prepare(updateSql(connType))) {
            bindUpdate(connType, st, item);
            return st.executeUpdate();
        }
    }

    String updateSql(DatabaseType connType) {
        return connType.getUrlTemplate();
    }

    abstract void bindUpdate(DatabaseType connType, PreparedStatement st, T item) throws SQLException;

    private int insertItem(DatabaseType connType, T item) throws SQLException {
        try (PreparedStatement st = connType.prepare(insertSql(connType))) {
            bindInsert(connType, st, item);
            return st.executeUpdate();
        }
    }

    String insertSql(DatabaseType connType) {
        return connType.getSchemaQuery();
    }

    abstract void bindInsert(DatabaseType connType, PreparedStatement st, T item) throws SQLException;
}
