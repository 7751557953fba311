package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.ErrorSetResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Calls the stored procedure {@code desktopfx$error_set}.
 */
public final class ErrorSetProcedure extends ProcedureBase {
    /**
     * Executes the stored procedure {@code desktopfx$error_set}.
     *
     * @param connection The {@link java.sql.Connection} to use
     * @param codUsu The `codUsu` parameter value
     * @param errorLogin The `errorLogin` parameter value
     * @param fecErrLog The `fecErrLog` parameter value
     * @return The procedure's {@link ErrorSetResult}
     * @throws SQLException
     */
    public static final ErrorSetResult setError(Connection connection, String codUsu, Integer errorLogin, String fecErrLog)
    throws SQLException {
        // The caller owns the connection; only the statement is closed here.
        return executeErrorSet(connection, codUsu, errorLogin, fecErrLog);
    }

    private static ErrorSetResult executeErrorSet(Connection connection, String codUsu, Integer errorLogin, String fecErrLog)
    throws SQLException {
        // Nothing is read back, so the returned result stays empty.
        final ErrorSetResult result = new ErrorSetResult();

        final String query = "{call desktopfx$error_set(?,?,?)}";
        try (CallableStatement stmt = prepareProcedure(connection, query)) {
            stmt.setString(1, codUsu);
            // setObject with Types.INTEGER sends a null errorLogin as SQL NULL; setInt would fail
            // unboxing it.
            stmt.setObject(2, errorLogin, Types.INTEGER);
            stmt.setString(3, fecErrLog);

            //
            // Execute the procedure & return the results
            //
            stmt.execute();
        }

        return result;
    }
}
