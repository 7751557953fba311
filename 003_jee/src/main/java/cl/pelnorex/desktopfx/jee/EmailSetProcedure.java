package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.EmailSetResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

/**
 * Calls the stored procedure {@code desktopfx$email_set}.
 */
public final class EmailSetProcedure extends ProcedureBase {
    /**
     * Executes the stored procedure {@code desktopfx$email_set}.
     *
     * @param dataSource The {@link javax.sql.DataSource} to use
     * @param codUsu The `codUsu` parameter value
     * @param emailAddr The `emailAddr` parameter value
     * @return The {@link EmailSetResult} with the `updated` attribute filled
     * @throws SQLException
     */
    public static final EmailSetResult setEmail(DataSource dataSource, String codUsu, String emailAddr)
    throws SQLException {
        // This method opens and closes its own connection, separate from any connection the caller
        // holds.
        try (Connection connection = dataSource.getConnection()) {
            return executeEmailSet(connection, codUsu, emailAddr);
        }
    }

    private static EmailSetResult executeEmailSet(Connection connection, String codUsu, String emailAddr)
    throws SQLException {
        final EmailSetResult result = new EmailSetResult();

        final String query = "{call desktopfx$email_set(?,?,?)}";
        try (CallableStatement stmt = prepareProcedure(connection, query)) {
            stmt.setString(1, codUsu);
            stmt.setString(2, emailAddr);
            // Out parameter 3 must be registered as INTEGER before execute().
            stmt.registerOutParameter(3, Types.INTEGER);

            //
            // Execute the procedure & return the results
            //
            stmt.execute();
            // getObject keeps a SQL NULL as null, where getInt would give 0; toInteger converts
            // whatever comes back.
            result.setUpdated(toInteger(stmt.getObject(3)));
        }

        return result;
    }

}
