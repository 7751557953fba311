/*
 * Stores, reads and removes named byte blobs in the DESKTOPFX_OBJECT table, with each row keyed by
 * login id, a numeric type code and a name. Every method chooses its SQL text from the inherited
 * driverType and binds the inherited loginId plus the type code fixed at construction, so an
 * instance only ever touches rows of its own type. The statements run on a Connection the caller
 * supplies and keeps ownership of. SQL Server and Sybase qualify the table with dbo, Oracle draws
 * ID from a sequence, and each dialect stamps MODIFIED with its own server clock function.
 */
package cl.pelnorex.desktopfx.loader.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides vendor specific, general Jdbc based operations for database access
 */
abstract class AbstractDesktopObjectDao extends JdbcLoader {

    /**
     * The item type is reduced to its integer code once here, and that code is bound as the TYPE
     * parameter by every query below; dbConfiguration goes to JdbcLoader untouched.
     */
    AbstractDesktopObjectDao(String dbConfiguration, ItemType itemType) {
        super(dbConfiguration);
        this.type = itemType.getCode();
    }

    /**
     * Removes every row of this login and type and returns the driver's affected-row count, which
     * is 0 when nothing matched.
     */
    final int deleteAll(Connection connection) throws SQLException {
        String sql;
        // An unrecognised driver falls to the default branch and throws IllegalArgumentException
        // before any statement is prepared, so nothing reaches the database.
        switch (driverType) {
        case driverMySql:
            sql = "DELETE FROM DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=?";
            break;
        case driverOracle:
            sql = "DELETE FROM DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=?";
            break;
        case driverPostgreSQL:
            sql = "DELETE FROM DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=?";
            break;
        case driverSqlServer:
            sql = "DELETE FROM dbo.DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=?";
            break;
        case driverSybase:
            sql = "DELETE FROM dbo.DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=?";
            break;
        default:
            throw new IllegalArgumentException("Unknown database type: " + driverType);
        }

        // Try-with-resources closes only the statement; the connection stays open, and commit or
        // rollback follows the caller's connection settings.
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setBigDecimal(1, loginId);
            ps.setInt(2, type);
            return ps.executeUpdate();
        }
    }

    /**
     * Narrows the delete to one name, so the returned count is normally 0 or 1 unless the table
     * allows duplicate names for a login and type.
     */
    final int deleteByName(Connection connection, String name) throws SQLException {
        String sql;
        switch (driverType) {
        case driverMySql:
            sql = "DELETE FROM DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
            break;
        case driverOracle:
            sql = "DELETE FROM DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
            break;
        case driverPostgreSQL:
            sql = "DELETE FROM DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
            break;
        case driverSqlServer:
            sql = "DELETE FROM dbo.DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
            break;
        case driverSybase:
            sql = "DELETE FROM dbo.DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
            break;
        default:
            throw new IllegalArgumentException("Unknown database type: " + driverType);
        }

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setBigDecimal(1, loginId);
            ps.setInt(2, type);
            ps.setString(3, name);
            return ps.executeUpdate();
        }
    }

    /**
     * Overwrites the bytes of an existing row and refreshes MODIFIED; it never inserts, so a
     * return of 0 means no row had that login, type and name.
     */
    final int updateBytes(Connection connection, String name, byte[] bytes) throws SQLException {
        String sql;
        switch (driverType) {
        case driverMySql:
            // NOW(3) keeps milliseconds in MySQL, while the Oracle SYSDATE and the GETDATE calls
            // use their own precisions, so MODIFIED resolution differs per database.
            sql = "UPDATE DESKTOPFX_OBJECT SET BYTES=?,MODIFIED=NOW(3) WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
            break;
        case driverOracle:
            sql = "UPDATE DESKTOPFX_OBJECT SET BYTES=?,MODIFIED=SYSDATE WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
            break;
        case driverPostgreSQL:
            sql = "UPDATE DESKTOPFX_OBJECT SET BYTES=?,MODIFIED=NOW() WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
            break;
        case driverSqlServer:
            sql = "UPDATE dbo.DESKTOPFX_OBJECT SET BYTES=?,MODIFIED=GETDATE() WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
            break;
        case driverSybase:
            sql = "UPDATE dbo.DESKTOPFX_OBJECT SET BYTES=?,MODIFIED=GETDATE() WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
            break;
        default:
            throw new IllegalArgumentException("Unknown database type: " + driverType);
        }
        // The bytes are parameter 1 here because SET comes before WHERE, unlike the other methods
        // where loginId is first.
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setBytes(1, bytes);
            ps.setBigDecimal(2, loginId);
            ps.setInt(3, type);
            ps.setString(4, name);
            return ps.executeUpdate();
        }
    }

    /**
     * Adds a new row without checking whether the name already exists; any uniqueness rule comes
     * from the table itself, and a violation surfaces as SQLException.
     */
    final int insert(Connection connection, String name, byte[] bytes) throws SQLException {
        String sql;
        switch (driverType) {
        case driverMySql:
            sql = "INSERT INTO DESKTOPFX_OBJECT (LOGIN_ID,TYPE,NAME,BYTES,MODIFIED) VALUES (?,?,?,?,NOW(3))";
            break;
        case driverOracle:
            // Only Oracle names the ID column, filling it from DESKTOPFX_OBJECT_SQ.NEXTVAL; the
            // other dialects leave ID to the table definition.
            sql = "INSERT INTO DESKTOPFX_OBJECT (ID,LOGIN_ID,TYPE,NAME,BYTES,MODIFIED) VALUES (DESKTOPFX_OBJECT_SQ.NEXTVAL,?,?,?,?,SYSDATE)";
            break;
        case driverPostgreSQL:
            sql = "INSERT INTO DESKTOPFX_OBJECT (LOGIN_ID,TYPE,NAME,BYTES,MODIFIED) VALUES (?,?,?,?,NOW())";
            break;
        case driverSqlServer:
            sql = "INSERT INTO dbo.DESKTOPFX_OBJECT (LOGIN_ID,TYPE,NAME,BYTES,MODIFIED) VALUES (?,?,?,?,GETDATE())";
            break;
        case driverSybase:
            sql = "INSERT INTO dbo.DESKTOPFX_OBJECT (LOGIN_ID,TYPE,NAME,BYTES,MODIFIED) VALUES (?,?,?,?,GETDATE())";
            break;
        default:
            throw new IllegalArgumentException("Unknown database type: " + driverType);
        }

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setBigDecimal(1, loginId);
            ps.setInt(2, type);
            ps.setString(3, name);
            ps.setBytes(4, bytes);
            return ps.executeUpdate();
        }
    }

    /**
     * Returns the stored bytes for a name, or null when no row matches, so callers cannot tell a
     * missing row from a row whose BYTES column is SQL NULL.
     */
    final byte[] loadBytes(Connection connection, String name) throws SQLException {
        String sql;
        switch (driverType) {
        case driverMySql:
            sql = "SELECT BYTES FROM DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
            break;
        case driverOracle:
            sql = "SELECT BYTES FROM DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
            break;
        case driverPostgreSQL:
            sql = "SELECT BYTES FROM DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
            break;
        case driverSqlServer:
            sql = "SELECT BYTES FROM dbo.DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
            break;
        case driverSybase:
            sql = "SELECT BYTES FROM dbo.DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
            break;
        default:
            throw new IllegalArgumentException("Unknown database type: " + driverType);
        }

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            byte[] bytes = null;
            ps.setBigDecimal(1, loginId);
            ps.setInt(2, type);
            ps.setString(3, name);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read; if several rows share the same login, type and name,
                // which one is returned depends on the database.
                if (rs.next()) {
                    bytes = rs.getBytes(1);
                }
            }
            return bytes;
        }
    }

    /**
     * Collects the name of every row of this login and type; with no matching rows it returns an
     * empty list, never null.
     */
    final List<String> listNames(Connection connection) throws SQLException {
        String sql;
        switch (driverType) {
        case driverMySql:
            // No ORDER BY is used, so the list order is whatever the database produces and may
            // differ between dialects.
            sql = "SELECT NAME FROM DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=?";
            break;
        case driverOracle:
            sql = "SELECT NAME FROM DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=?";
            break;
        case driverPostgreSQL:
            sql = "SELECT NAME FROM DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=?";
            break;
        case driverSqlServer:
            sql = "SELECT NAME FROM dbo.DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=?";
            break;
        case driverSybase:
            sql = "SELECT NAME FROM dbo.DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=?";
            break;
        default:
            throw new IllegalArgumentException("Unknown database type: " + driverType);
        }

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setBigDecimal(1, loginId);
            ps.setInt(2, type);
            try (ResultSet rs = ps.executeQuery()) {
                List<String> names = new ArrayList<>();
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
                return names;
            }
        }
    }

    /**
     * Integer code of the item type, set in the constructor and bound as the TYPE parameter in
     * every query.
     */
    private final int type;
}
