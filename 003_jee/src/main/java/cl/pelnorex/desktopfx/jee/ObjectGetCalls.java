package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.ObjectGetResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * JDBC wrapper for the procedure <b>desktopfx$object_get</b>.
 */
public final class ObjectGetCalls extends ProcedureBase {
    /**
     * Calls the procedure <b>desktopfx$object_get</b> and maps its results.
     *
     * @param dataSource source JDBC data source
     * @return procedure result
     * @exception SQLException if a database access error occurs
     */
    public static ObjectGetResult fetchObjectGet(final DataSource dataSource, final String userCode, final Integer profileCode, final String stationCode, final Integer level, final Integer type, final String name) throws SQLException {
        return runObjectGet(dataSource, userCode, profileCode, stationCode, level, type, name);
    }

    /**
     * Owns the connection for one call; try-with-resources closes it on return or on exception.
     */
    private static ObjectGetResult runObjectGet(final DataSource dataSource, final String userCode, final Integer profileCode, final String stationCode, final Integer level, final Integer type, final String name) throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            return callObjectGet(connection, userCode, profileCode, stationCode, level, type, name);
        }
    }

    /**
     * Synchronously executes the callable statement, maps OUT/return values and closes transient JDBC resources.
     *
     * @exception SQLException JDBC or mapping failure while processing the callable statement
     */
    private static ObjectGetResult callObjectGet(final Connection connection, final String userCode, final Integer profileCode, final String stationCode, final Integer level, final Integer type, final String name) throws SQLException {
        final ObjectGetResult result = new ObjectGetResult();
        // Six IN values come first, then two binary OUT values at indices 7 and 8.
        try (CallableStatement statement = prepareProcedure(connection, "{call desktopfx$object_get(?,?,?,?,?,?,?,?)}")) {
            statement.setString(1, userCode);
            // Typed setObject binds null Integers as SQL NULL.
            statement.setObject(2, profileCode, java.sql.Types.INTEGER);
            statement.setString(3, stationCode);
            statement.setObject(4, level, java.sql.Types.INTEGER);
            statement.setObject(5, type, java.sql.Types.INTEGER);
            statement.setString(6, name);
            statement.registerOutParameter(7, java.sql.Types.VARBINARY);
            statement.registerOutParameter(8, java.sql.Types.VARBINARY);
            // OUT values can be read only after execute, and no result set is consumed.
            statement.execute();
            // Index 7 maps to bytes and index 8 to gbytes. getBytes yields null for SQL NULL, so
            // either field may be null.
            result.setBytes(statement.getBytes(7));
            result.setGbytes(statement.getBytes(8));
        }
        return result;
    }
}
