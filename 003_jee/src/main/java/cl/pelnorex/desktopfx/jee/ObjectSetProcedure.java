package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.ObjectSetResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

public final class ObjectSetProcedure extends ProcedureBase
{
    public static ObjectSetResult objectSet(DataSource dataSource, String owner, Integer usr, String k, Integer n, Integer l, String text, byte[] data) throws SQLException { try (Connection theConnection = dataSource.getConnection()) { return executeObjectSet(theConnection, owner, usr, k, n, l, text, data); }  }
    private static ObjectSetResult executeObjectSet(Connection theConnection, String owner, Integer usr, String k, Integer n, Integer l, String text, byte[] data) throws SQLException
    {
        ObjectSetResult theResult = new ObjectSetResult();

        try (CallableStatement theCall = prepareProcedure(theConnection, "{call desktopfx$object_set(?,?,?,?,?,?,?)}"))
        {
            theCall.setString(1, owner);
            theCall.setObject(2, usr, OracleTypes.INTEGER);
            theCall.setString(3, k);
            theCall.setObject(4, n, OracleTypes.INTEGER);
            theCall.setObject(5, l, OracleTypes.INTEGER);
            theCall.setString(6, text);
            theCall.setBytes(7, data);

            theCall.execute();
        }

        return theResult;
    }
}
