package cl.pelnorex.desktopfx.loader.db;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * DatabaseType extended by API-specific implementations for the Postgres database.
 */
final class PostgresVendor extends DatabaseType
{
    /**
     * Creates a database type instance for the PostgreSQL database.
     */
    PostgresVendor()
    {
        super("PostgreSQL Server", BigDecimal.ZERO);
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
        loadDriver("org.postgresql.Driver");

        String query = stripQuery(address);
        String url = "jdbc:postgresql://" + query;

        // The default PostgreSQL port is added only when the stripped address contains no colon.
        if (query.indexOf(':') == -1)
            url += ":5432";

        // A null or empty name falls back to a fixed default. Unlike the other vendors, connect
        // receives the substituted name, not the raw argument.
        String ds = (database == null || database.isEmpty() ? "ecubas" : database);

        connect(url + "/" + ds, address, ds, userId, userKey, "applicationName");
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
        return "UPDATE DESKTOPFX_OBJECT SET BYTES=?,MODIFIED=NOW() WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
    }

    /**
     * Returns the query for create objects.
     *
     * @return Query for create objects.
     */
    @Override
    final String getSchemaQuery()
    {
        // ID is omitted, so the table must generate it. Placeholders are LOGIN_ID, TYPE, NAME,
        // BYTES.
        return "INSERT INTO DESKTOPFX_OBJECT (LOGIN_ID,TYPE,NAME,BYTES,MODIFIED) VALUES (?,?,?,?,NOW())";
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
     * Returns the query for import objects.
     *
     * @return Query for import objects.
     */
    @Override
    final String getProcedureListQuery()
    {
        return "UPDATE DESKTOPFX_PLUGIN SET XML=?,MODIFIED=NOW() WHERE NAME=?";
    }

    /**
     * Returns the query for export objects.
     *
     * @return Query for export objects.
     */
    @Override
    final String getSequenceQuery()
    {
        // ENABLED is fixed to 1, and the placeholders are NAME then XML, as PluginKind binds them.
        return "INSERT INTO DESKTOPFX_PLUGIN (NAME,ENABLED,XML,MODIFIED) VALUES (?,1,?,NOW())";
    }

    /**
     * Returns the query for delete objects.
     *
     * @return Query for delete objects.
     */
    @Override
    final String getIdentifierQuote()
    {
        return "DELETE FROM DESKTOPFX_PLUGIN WHERE ID=?";
    }
}
