/*
 * Runs the desktopfx$logout stored procedure with five inputs: the user, profile and station
 * codes, lastDesktop, and the loginState bytes. The call registers no outputs. A new LogoutResult
 * is returned after the statement and the connection are closed.
 */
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
        DataSource ds, String userCode, Integer profileCode, String stationCode, Integer lastDesktop,
        byte[] loginState
    ) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            return callLogout(conn, userCode, profileCode, stationCode, lastDesktop, loginState);
        }
    }
    
    // Calls [DESKTOPFX$LOGOUT] procedure
    private static LogoutResult callLogout(
        Connection conn, String userCode, Integer profileCode, String stationCode, Integer lastDesktop,
        byte[] loginState
    ) throws SQLException {
        final LogoutResult data = new LogoutResult();
        
        // The five placeholders are all inputs, bound in order at positions 1 to 5. The nullable
        // Integer values carry an explicit INTEGER type.
        String sql = "{call desktopfx$logout(?,?,?,?,?" + "" + ")}";
        
        try (CallableStatement cs = prepareProcedure(conn, sql)) {
            int p = 1;

            // Input: user codes
            cs.setString(p++, userCode);
            cs.setObject(p++, profileCode, Types.INTEGER);
            cs.setString(p++, stationCode);
            cs.setObject(p++, lastDesktop, Types.INTEGER);
            cs.setBytes(p++, loginState);

            // Executes procedure
            cs.execute();

        }
        
        return data;
    }
}
