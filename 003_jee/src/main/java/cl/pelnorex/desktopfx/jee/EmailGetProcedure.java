package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.EmailGetResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

/**
 * Calls the stored procedure {@code desktopfx$email_get}.
 */
public final class EmailGetProcedure extends ProcedureBase {
    /**
     * Executes the stored procedure {@code desktopfx$email_get}.
     *
     * @param dataSource The {@link javax.sql.DataSource} to use
     * @param codUsu The `codUsu` parameter value
     * @return The {@link EmailGetResult} with the `emailAddr` attribute filled
     * @throws SQLException
     */
    public static final EmailGetResult getEmail(DataSource dataSource, String codUsu) throws SQLException {
        return queryEmail(dataSource, codUsu);
    }

    private static final EmailGetResult queryEmail(DataSource dataSource, String codUsu) throws SQLException {
        // Each call borrows its own connection and closes it on return, so the out value must be
        // read inside this block.
        try (Connection connection = dataSource.getConnection()) {
            return executeEmailGet(connection, codUsu);
        }
    }

    private static EmailGetResult executeEmailGet(Connection connection, String codUsu) throws SQLException {
        final EmailGetResult result = new EmailGetResult();

        final String query = "{call desktopfx$email_get(?,?)}";
        try (CallableStatement stmt = prepareProcedure(connection, query)) {
            stmt.setString(1, codUsu);
            // Index 2 must be registered as VARCHAR before execute(), or getString(2) cannot read
            // it.
            stmt.registerOutParameter(2, Types.VARCHAR);

            //
            // Execute the procedure & return the results
            //
            stmt.execute();
            // The out value is read only after execute(), and a SQL NULL is stored as null.
            result.setEmailAddr(stmt.getString(2));
        }

        return result;
    }
}
