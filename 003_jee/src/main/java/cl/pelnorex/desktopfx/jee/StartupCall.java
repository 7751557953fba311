/*
 * Runs the desktopfx$startup stored procedure with five inputs and copies its three output
 * parameters into a StartupResult. The public overload takes a connection from the DataSource and
 * closes it afterwards; the private one binds the parameters, executes the call and reads the
 * outputs.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.StartupResult;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

public final class StartupCall extends ProcedureBase {

    /**
     * Execute <code>desktopfx$startup(userCode:varchar, profileCode:int, serialNumber:varchar, answer:varchar, request:varbin; version:int, bytes:varbin, digest:varbin)</code>.
     */
    public static StartupResult startup(DataSource ds, String userCode, Integer profileCode, String serialNumber, String answer, byte[] request)
            throws SQLException {
        // try-with-resources closes the connection even when the call throws.
        try (Connection connection = ds.getConnection()) {
            return startup(connection, userCode, profileCode, serialNumber, answer, request);
        }
    }

    /**
     * Execute <code>desktopfx$startup(userCode:varchar, profileCode:int, serialNumber:varchar, answer:varchar, request:varbin; version:int, bytes:varbin, digest:varbin)</code>.
     */
    private static StartupResult startup(Connection connection, String userCode, Integer profileCode, String serialNumber, String answer, byte[] request)
            throws SQLException {
        // If execute throws, the exception propagates and no partly filled result is returned.
        var result = new StartupResult();

        try (var cs = prepareProcedure(connection, "{call desktopfx$startup(?,?,?,?,?,?,?,?)}")) {
            // input arguments
            cs.setString(1, userCode);
            // setObject with an explicit type lets a null profileCode go through as SQL NULL.
            cs.setObject(2, profileCode, Types.INTEGER);
            cs.setString(3, serialNumber);
            cs.setString(4, answer);
            cs.setBytes(5, request);

            // output arguments
            cs.registerOutParameter(6, Types.INTEGER);
            // Both binary outputs are registered as VARBINARY and read back as byte arrays.
            cs.registerOutParameter(7, Types.VARBINARY);
            cs.registerOutParameter(8, Types.VARBINARY);

            // execute
            cs.execute();

            // read output arguments
            result.setVersion(toInteger(cs.getObject(6)));
            result.setBytes(cs.getBytes(7));
            result.setDigest(cs.getBytes(8));
        }

        return result;
    }
}
