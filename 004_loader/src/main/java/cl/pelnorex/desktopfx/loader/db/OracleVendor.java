package cl.pelnorex.desktopfx.loader.db;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * DatabaseType extended by API-specific implementations for the Oracle database.
 */
final class OracleVendor extends DatabaseType
{
    /**
     * Creates a database type instance for the Oracle database.
     */
    OracleVendor()
    {
        // Vendor display name used for this database type.
        super("Oracle Server", BigDecimal.ZERO);
    }

    /**
     * Returns the name of the current database catalog used by this connection, or null if not applicable.
     *
     * @return Current database catalog used by this connection, or null if not applicable.
     * @throws SQLException If the current catalog name cannot be retrieved.
     */
    @Override
    final String currentCatalog() throws SQLException
    {
        // Oracle reports the schema in place of a catalog, so the schema name is returned as the
        // current catalog.
        return getSchema();
    }

    /**
     * Establishes a database connection.
     *
     * @param address  URL of the host where the database is installed.
     * @param database Name of the database to which the connection will be established.
     * @param userId   User account associated to the connection.
     * @param userKey  User credential associated to the connection.
     * @throws SQLException If the connection cannot be established.
     */
    @Override
    final void connectTo(String address, String database, String userId, String userKey) throws SQLException
    {
        loadDriver("oracle.jdbc.OracleDriver");

        String query = stripQuery(address);
        String url = "jdbc:oracle:thin:@" + query;

        // The default listener port is added only when the stripped address has no colon at all.
        // Any colon, even one in a bare IPv6 literal, suppresses it.
        if (query.indexOf(':') == -1)
            url += ":1521";

        // The database is appended as an SID. For example, address "dbhost" and database "ORCL"
        // give "jdbc:oracle:thin:@dbhost:1521:ORCL". With no database, the URL ends at the port.
        if (database != null && !database.isEmpty())
            url += ":" + database;

        // The last argument is the Oracle connection property for the program name; the other
        // vendors pass applicationName.
        connect(url, address, database, userId, userKey, "v$session.program");
    }

    /**
     * Returns the query to import objects.
     *
     * @return Query to import objects.
     */
    @Override
    final String getDriverName()
    {
        return "SELECT ID,NAME,BYTES FROM DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=? ORDER BY NAME";
    }

    /**
     * Returns the query to export objects.
     *
     * @return Query to export objects.
     */
    @Override
    final String getUrlTemplate()
    {
        // Placeholders are BYTES, LOGIN_ID, TYPE, NAME in that order, matching the bindUpdate
        // order of the object kinds.
        return "UPDATE DESKTOPFX_OBJECT SET BYTES=?,MODIFIED=SYSDATE WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
    }

    /**
     * Returns the query for create objects.
     *
     * @return Query for create objects.
     */
    @Override
    final String getSchemaQuery()
    {
        // ID comes from the DESKTOPFX_OBJECT_SQ sequence, so only LOGIN_ID, TYPE, NAME and BYTES
        // are bound, in that order.
        return "INSERT INTO DESKTOPFX_OBJECT (ID,LOGIN_ID,TYPE,NAME,BYTES,MODIFIED) VALUES (DESKTOPFX_OBJECT_SQ.NEXTVAL,?,?,?,?,SYSDATE)";
    }

    /**
     * Returns the query for delete objects.
     *
     * @return Query for delete objects.
     */
    @Override
    final String getTableListQuery()
    {
        return "DELETE FROM DESKTOPFX_OBJECT WHERE ID=?";
    }

    /**
     * Returns the query for browsing plugins.
     *
     * @return Query for browsing plugins.
     */
    @Override
    final String getViewListQuery()
    {
        return "SELECT ID,NAME,XML FROM DESKTOPFX_PLUGIN ORDER BY NAME";
    }

    /**
     * Returns the query for import items.
     *
     * @return Query for import items.
     */
    @Override
    final String getProcedureListQuery()
    {
        return "UPDATE DESKTOPFX_PLUGIN SET XML=?,MODIFIED=SYSDATE WHERE NAME=?";
    }

    /**
     * Returns the query for export items.
     *
     * @return Query for export items.
     */
    @Override
    final String getSequenceQuery()
    {
        // ENABLED is fixed to 1 for new plugins, and the placeholders are NAME then XML.
        return "INSERT INTO DESKTOPFX_PLUGIN (ID,NAME,ENABLED,XML,MODIFIED) VALUES (DESKTOPFX_PLUGIN_SQ.NEXTVAL,?,1,?,SYSDATE)";
    }

    /**
     * Returns the query for delete items.
     *
     * @return Query for delete items.
     */
    @Override
    final String getIdentifierQuote()
    {
        return "DELETE FROM DESKTOPFX_PLUGIN WHERE ID=?";
    }
}
