package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.DatesSetResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Calls the stored procedure {@code desktopfx$dates_set}.
 */
public final class DatesSetProcedure extends ProcedureBase {
    /**
     * Executes the stored procedure {@code desktopfx$dates_set}.
     *
     * @param connection The {@link java.sql.Connection} to use
     * @param codUsu The `codUsu` parameter value
     * @param ultLog The `ultLog` parameter value
     * @param primLog The `primLog` parameter value
     * @return The procedure's {@link DatesSetResult}
     * @throws SQLException
     */
    public static final DatesSetResult callDatesSet(Connection connection, String codUsu, String ultLog, String primLog) throws SQLException {
        // Nothing is read back, so the returned result stays empty once execute() completes
        // without throwing.
        final DatesSetResult result = new DatesSetResult();

        // Parameters go in the order user code, last login, first login, so callers must pass
        // ultLog before primLog.
        final String query = "{call desktopfx$dates_set(?,?,?)}";
        // Only the statement is closed here; the connection stays open and remains the caller's to
        // close.
        try (CallableStatement stmt = prepareProcedure(connection, query)) {
            stmt.setString(1, codUsu);
            stmt.setString(2, ultLog);
            stmt.setString(3, primLog);

            stmt.execute();
        }

        return result;
    }

}
