package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.MulticastGetResult;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * JDBC wrapper for the procedure <b>desktopfx$multicast_get</b>.
 */
public final class MulticastGetCalls extends ProcedureBase {
    /**
     * Calls the procedure <b>desktopfx$multicast_get</b> and maps its results.
     *
     * @param dataSource source JDBC data source
     * @return procedure result
     * @exception SQLException if a database access error occurs
     */
    public static MulticastGetResult fetchMulticastGet(final DataSource dataSource, final String userCode, final Integer profileCode, final String stationCode, final BigDecimal multicastId) throws SQLException {
        // One connection per call, closed on return or on exception.
        try (Connection connection = dataSource.getConnection()) {
            return callMulticastGet(connection, userCode, profileCode, stationCode, multicastId);
        }
    }

    /**
     * Synchronously executes the callable statement, maps OUT/return values and closes transient JDBC resources.
     *
     * @exception SQLException JDBC or mapping failure while processing the callable statement
     */
    private static MulticastGetResult callMulticastGet(final Connection connection, final String userCode, final Integer profileCode, final String stationCode, final BigDecimal multicastId) throws SQLException {
        final MulticastGetResult result = new MulticastGetResult();
        // Four IN values come first, then six OUT values. The indices below must follow the
        // procedure's parameter order.
        try (CallableStatement statement = prepareProcedure(connection, "{call desktopfx$multicast_get(?,?,?,?,?,?,?,?,?,?)}")) {
            statement.setString(1, userCode);
            // Typed setObject binds a null Integer as SQL NULL instead of failing on unboxing.
            statement.setObject(2, profileCode, java.sql.Types.INTEGER);
            statement.setString(3, stationCode);
            statement.setBigDecimal(4, multicastId);
            statement.registerOutParameter(5, java.sql.Types.TIMESTAMP);
            statement.registerOutParameter(6, java.sql.Types.TIMESTAMP);
            statement.registerOutParameter(7, java.sql.Types.VARCHAR);
            statement.registerOutParameter(8, java.sql.Types.VARCHAR);
            statement.registerOutParameter(9, java.sql.Types.VARCHAR);
            statement.registerOutParameter(10, java.sql.Types.VARBINARY);
            // No result set is expected; all data comes back through the OUT parameters read after
            // execute.
            statement.execute();
            result.setValidFrom(statement.getTimestamp(5));
            result.setValidTo(statement.getTimestamp(6));
            result.setName(statement.getString(7));
            result.setMessage(statement.getString(8));
            result.setAttachmentType(statement.getString(9));
            // getBytes gives null when the attachment is SQL NULL.
            result.setAttachment(statement.getBytes(10));
        }
        return result;
    }
}
