package cl.pelnorex.desktopfx.loader.db;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * DatabaseType extended by API-specific implementations for the SQLServer database.
 */
final class SqlServerVendor extends DatabaseType
{
    /**
     * Creates a database type instance for the SQLServer database.
     */
    SqlServerVendor()
    {
        super("SQL Server", BigDecimal.ZERO);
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
        loadDriver("com.microsoft.sqlserver.jdbc.SQLServerDriver");

        String query = stripQuery(address);
        String url = "jdbc:sqlserver://" + query;

        // The default SQL Server port is added only when the stripped address contains no colon.
        if (query.indexOf(':') == -1)
            url += ":1433";

        if (database != null && !database.isEmpty())
            url += ";database=" + database;

        // This passes the same program-name property as PostgreSQL.
        connect(url, address, database, userId, userKey, "applicationName");
    }

    /**
     * Returns the name of the current database.
     *
     * @return Name of the current database.
     * @throws SQLException If a database access error occurs.
     */
    @Override
    final String getSchema() throws SQLException
    {
        // The server is asked for the current database name. If the query yields null, the
        // inherited result is returned instead.
        String name = queryString("SELECT DB_NAME()");

        return name != null ? name : super.getSchema();
    }


    /**
     * Returns the login name currently used by the JDBC driver.
     *
     * @return Login name currently used by the JDBC driver.
     * @throws SQLException If a database access error occurs.
     */
    @Override
    final String getUser() throws SQLException
    {
        // The login name comes from the server rather than the driver. If the query yields null,
        // the inherited value is returned.
        String name = queryString("SELECT SUSER_NAME()");

        return name != null ? name : super.getUser();
    }

    /**
     * Returns the query to import objects.
     *
     * @return Query to import objects.
     */
    @Override
    final String getDriverName()
    {
        // All tables are qualified with the dbo schema, so they resolve regardless of the login's
        // default schema.
        return "SELECT ID,NAME,BYTES FROM dbo.DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=? ORDER BY NAME";
    }

    /**
     * Returns the query to export objects.
     *
     * @return Query to export objects.
     */
    @Override
    final String getUrlTemplate()
    {
        return "UPDATE dbo.DESKTOPFX_OBJECT SET BYTES=?,MODIFIED=GETDATE() WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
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
        return "INSERT INTO dbo.DESKTOPFX_OBJECT (LOGIN_ID,TYPE,NAME,BYTES,MODIFIED) VALUES (?,?,?,?,GETDATE())";
    }

    /**
     * Returns the query for delete objects.
     *
     * @return Query for delete objects.
     */
    @Override
    final String getTableListQuery()
    {
        return "DELETE FROM dbo.DESKTOPFX_OBJECT WHERE ID=?";
    }

    /**
     * Returns the query for browsing plugins.
     *
     * @return Query for browsing plugins.
     */
    @Override
    final String getViewListQuery()
    {
        return "SELECT ID,NAME,XML FROM dbo.DESKTOPFX_PLUGIN ORDER BY NAME";
    }

    /**
     * Returns the query for import objects.
     *
     * @return Query for import objects.
     */
    @Override
    final String getProcedureListQuery()
    {
        return "UPDATE dbo.DESKTOPFX_PLUGIN SET XML=?,MODIFIED=GETDATE() WHERE NAME=?";
    }

    /**
     * Returns the query for export objects.
     *
     * @return Query for export objects.
     */
    @Override
    final String getSequenceQuery()
    {
        return "INSERT INTO dbo.DESKTOPFX_PLUGIN (NAME,ENABLED,XML,MODIFIED) VALUES (?,1,?,GETDATE())";
    }

    /**
     * Returns the query for delete objects.
     *
     * @return Query for delete objects.
     */
    @Override
    final String getIdentifierQuote()
    {
        return "DELETE FROM dbo.DESKTOPFX_PLUGIN WHERE ID=?";
    }
}
