package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.StartupResult;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

public final class StartupCall extends ProcedureBase {

    /**
     * Execute <code>desktopfx$startup(signature:varchar, bits:int, type:varchar, hash:varchar, digest:varbin; version:int, bytes:varbin, digest:varbin)</code>.
     */
    public static StartupResult startup(DataSource ds, String signature, Integer bits, String type, String hash, byte[] digest)
            throws SQLException {
        try (Connection connection = ds.getConnection()) {
            return startup(connection, signature, bits, type, hash, digest);
        }
    }

    /**
     * Execute <code>desktopfx$startup(signature:varchar, bits:int, type:varchar, hash:varchar, digest:varbin; version:int, bytes:varbin, digest:varbin)</code>.
     */
    private static StartupResult startup(Connection connection, String signature, Integer bits, String type, String hash, byte[] digest)
            throws SQLException {
        var result = new StartupResult();

        try (var cs = prepareProcedure(connection, "{call desktopfx$startup(?,?,?,?,?,?,?,?)}")) {
            // input arguments
            cs.setString(1, signature);
            cs.setObject(2, bits, Types.INTEGER);
            cs.setString(3, type);
            cs.setString(4, hash);
            cs.setBytes(5, digest);

            // output arguments
            cs.registerOutParameter(6, Types.INTEGER);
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
