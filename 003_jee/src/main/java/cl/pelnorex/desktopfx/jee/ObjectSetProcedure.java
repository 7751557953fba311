/*
 * Stores one named block of bytes for a user, profile, station, level and type by calling the
 * database procedure desktopfx$object_set. The public method borrows a connection from the pool
 * and closes it after the call. The private method binds the seven inputs and executes the call.
 * No output is read, so nothing is set on the returned result here.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.ObjectSetResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

public final class ObjectSetProcedure extends ProcedureBase
{
    public static ObjectSetResult objectSet(DataSource dataSource, String userCode, Integer profileCode, String stationCode, Integer level, Integer type, String name, byte[] data) throws SQLException { try (Connection theConnection = dataSource.getConnection()) { return executeObjectSet(theConnection, userCode, profileCode, stationCode, level, type, name, data); }  }
    private static ObjectSetResult executeObjectSet(Connection theConnection, String userCode, Integer profileCode, String stationCode, Integer level, Integer type, String name, byte[] data) throws SQLException
    {
        ObjectSetResult theResult = new ObjectSetResult();

        try (CallableStatement theCall = prepareProcedure(theConnection, "{call desktopfx$object_set(?,?,?,?,?,?,?)}"))
        {
            theCall.setString(1, userCode);
            // The Integer arguments may be null, so they are bound through setObject with an
            // explicit SQL type; setInt takes a primitive and would fail on unboxing null.
            theCall.setObject(2, profileCode, OracleTypes.INTEGER);
            theCall.setString(3, stationCode);
            theCall.setObject(4, level, OracleTypes.INTEGER);
            theCall.setObject(5, type, OracleTypes.INTEGER);
            theCall.setString(6, name);
            theCall.setBytes(7, data);

            theCall.execute();
        }

        return theResult;
    }
}
