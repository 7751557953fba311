/*
 * Records a serial for a station by calling desktopfx$serial_set with two string inputs on the
 * caller's connection, which is left open. No output is read, so nothing is set on the returned
 * result here.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.SerialSetResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public final class SerialSetProcedure extends ProcedureBase
{
    public static SerialSetResult setSerial(Connection theConnection, String stationCode, String serial) throws SQLException
    {
        SerialSetResult theResult = new SerialSetResult();

        try (CallableStatement theCall = prepareProcedure(theConnection, "{call desktopfx$serial_set(?,?)}"))
        {
            theCall.setString(1, stationCode);
            theCall.setString(2, serial);

            theCall.execute();
        }

        return theResult;
    }
}
