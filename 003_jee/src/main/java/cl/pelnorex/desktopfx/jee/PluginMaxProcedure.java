/*
 * Reads the timestamp that desktopfx$plugin_max returns for the given likeName and stores it as
 * maxModified. A pooled connection is opened for the call and closed after it, even when the call
 * throws.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.PluginMaxResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

public final class PluginMaxProcedure extends ProcedureBase
{
    public static PluginMaxResult getPluginMax(DataSource dataSource, String likeName) throws SQLException { try (Connection theConnection = dataSource.getConnection()) { return executePluginMax(theConnection, likeName); }  }
    private static PluginMaxResult executePluginMax(Connection theConnection, String likeName) throws SQLException
    {
        PluginMaxResult theResult = new PluginMaxResult();

        try (CallableStatement theCall = prepareProcedure(theConnection, "{call desktopfx$plugin_max(?,?)}"))
        {
            theCall.setString(1, likeName);
            // Parameter 2 must be registered as an output before execute. If the procedure returns
            // SQL NULL, getTimestamp yields null and that null is stored as is.
            theCall.registerOutParameter(2, OracleTypes.TIMESTAMP);

            theCall.execute();

            theResult.setMaxModified(theCall.getTimestamp(2));
        }

        return theResult;
    }
}
