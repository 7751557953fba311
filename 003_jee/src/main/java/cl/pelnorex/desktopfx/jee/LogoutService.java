package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.LogoutResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

/**
 * Excecutes DESKTOPFX$LOGOUT stored procedure.
 *
 */
public final class LogoutService extends ProcedureBase {
    
    public static LogoutResult logout(
        DataSource ds, String loginUser, Integer loginId, String loginService, Integer profileCode,
        byte[] lastState
    ) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            return callLogout(conn, loginUser, loginId, loginService, profileCode, lastState);
        }
    }
    
    // Calls [DESKTOPFX$LOGOUT] procedure
    private static LogoutResult callLogout(
        Connection conn, String loginUser, Integer loginId, String loginService, Integer profileCode,
        byte[] lastState
    ) throws SQLException {
        final LogoutResult data = new LogoutResult();
        
        String sql = "{call desktopfx$logout(?,?,?,?,?" + "" + ")}";
        
        try (CallableStatement cs = prepareProcedure(conn, sql)) {
            int p = 1;

            // Input: user codes
            cs.setString(p++, loginUser);
            cs.setObject(p++, loginId, Types.INTEGER);
            cs.setString(p++, loginService);
            cs.setObject(p++, profileCode, Types.INTEGER);
            cs.setBytes(p++, lastState);

            // Executes procedure
            cs.execute();

        }
        
        return data;
    }
}
