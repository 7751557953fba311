package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.ObjectDelResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * JDBC wrapper for the procedure <b>desktopfx$object_del</b>.
 */
public final class ObjectDelCalls extends ProcedureBase {
    /**
     * Calls the procedure <b>desktopfx$object_del</b>.
     *
     * @param dataSource source JDBC data source
     * @return procedure result
     * @exception SQLException if a database access error occurs
     */
    public static ObjectDelResult deleteObject(final DataSource dataSource, final String userCode, final Integer profileCode, final String stationCode, final Integer level, final Integer type, final String name) throws SQLException {
        // One connection per call, closed on return or on exception.
        try (Connection connection = dataSource.getConnection()) {
            return callDeleteObject(connection, userCode, profileCode, stationCode, level, type, name);
        }
    }

    /**
     * Synchronously executes the callable statement and closes transient JDBC resources.
     *
     * @exception SQLException JDBC failure while processing the callable statement
     */
    private static ObjectDelResult callDeleteObject(final Connection connection, final String userCode, final Integer profileCode, final String stationCode, final Integer level, final Integer type, final String name) throws SQLException {
        // The result carries no data, so completing without an SQLException is the only success
        // signal.
        final ObjectDelResult result = new ObjectDelResult();
        // There are six IN parameters and no OUT values, so nothing is read back after execute.
        try (CallableStatement statement = prepareProcedure(connection, "{call desktopfx$object_del(?,?,?,?,?,?)}")) {
            statement.setString(1, userCode);
            statement.setObject(2, profileCode, java.sql.Types.INTEGER);
            statement.setString(3, stationCode);
            // Typed setObject lets a null level or type go through as SQL NULL.
            statement.setObject(4, level, java.sql.Types.INTEGER);
            statement.setObject(5, type, java.sql.Types.INTEGER);
            statement.setString(6, name);
            statement.execute();
        }
        return result;
    }
}
