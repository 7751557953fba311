/*
 * Runs the desktopfx$login_profs stored procedure with five login inputs and returns the profile
 * rows it yields, each copied into a LoginProfsProfile with a code and a name. A connection is
 * opened per call. The JDBC URL picks how the rows arrive: as a cursor out parameter at position 6
 * for Oracle and PostgreSQL, or otherwise as the first result set of the call. readProfiles copies
 * the rows and closes the result set.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.LoginProfsProfile;
import cl.pelnorex.desktopfx.jee.ws.LoginProfsResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

/**
 * Excecutes DESKTOPFX$LOGIN_PROFS stored procedure.
 *
 */
public final class LoginProfsService extends ProcedureBase {
    
    /**
     * The connection is closed when callLoginProfs returns. This is safe because the profile rows
     * have already been copied into a list by then.
     */
    public LoginProfsResult listProfiles(
        DataSource ds, String loginUser, Integer loginId, String loginService, String loginUserId, Integer officeCode
    ) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            return callLoginProfs(conn, loginUser, loginId, loginService, loginUserId, officeCode);
        }
    }
    
    // Calls [DESKTOPFX$LOGIN_PROFS] procedure
    private static LoginProfsResult callLoginProfs(
        Connection conn, String loginUser, Integer loginId, String loginService, String loginUserId, Integer officeCode
    ) throws SQLException {
        final LoginProfsResult data = new LoginProfsResult();
        
        String url = getDatabaseUrl(conn);
        
        // The choice works as in the login check: the "jdbc:oracle:" and "jdbc:postgresql:"
        // prefixes use the cursor form, and any other prefix uses the result-set form.
        if(url.startsWith("jdbc:oracle:")) {
            // Oracle: profiles returned in a cursor out parameter
            String sql = "{call desktopfx$login_profs(?,?,?,?,?" + ",?)}";
            
            // Five inputs at positions 1 to 5, then the profiles cursor at position 6, which
            // matches the six placeholders in sql.
            try (CallableStatement cs = prepareProcedure(conn, sql)) {
                int p = 1;

                // Input: user codes
                cs.setString(p++, loginUser);
                cs.setObject(p++, loginId, Types.INTEGER);
                cs.setString(p++, loginService);
                cs.setString(p++, loginUserId);
                cs.setObject(p++, officeCode, Types.INTEGER);

                // Output: Profiles
                int profiles = p++; cs.registerOutParameter(profiles, OracleTypes.CURSOR);

                // Executes procedure
                cs.execute();

                // Stores result
                data.setProfiles(readProfiles((ResultSet)cs.getObject(profiles)));
            }
        } else if(url.startsWith("jdbc:postgresql:")) {
            // PostgreSQL: profiles returned in a cursor out parameter
            String sql = "{call desktopfx$login_profs(?,?,?,?,?" + ",?)}";
            
            // Same six-parameter layout as the Oracle branch, with the cursor registered as
            // java.sql.Types.OTHER and cast to ResultSet after execute.
            try (CallableStatement cs = prepareProcedure(conn, sql)) {
                int p = 1;

                // Input: user codes
                cs.setString(p++, loginUser);
                cs.setObject(p++, loginId, Types.INTEGER);
                cs.setString(p++, loginService);
                cs.setString(p++, loginUserId);
                cs.setObject(p++, officeCode, Types.INTEGER);

                // Output: Profiles
                int profiles = p++; cs.registerOutParameter(profiles,  java.sql.Types.OTHER);

                // Executes procedure
                cs.execute();

                // Stores result
                data.setProfiles(readProfiles((ResultSet)cs.getObject(profiles)));
            }
        } else {
            // Standard: profiles returned as a result set of the call
            String sql = "{call desktopfx$login_profs(?,?,?,?,?" + "" + ")}";
            
            // Only the five input placeholders are used, because the rows have to come back as a
            // result set of the call.
            try (CallableStatement cs = prepareProcedure(conn, sql)) {
                int p = 1;

                // Input: user codes
                cs.setString(p++, loginUser);
                cs.setObject(p++, loginId, Types.INTEGER);
                cs.setString(p++, loginService);
                cs.setString(p++, loginUserId);
                cs.setObject(p++, officeCode, Types.INTEGER);

                // Executes procedure and walks all its results
                int count = 0;
                // The first result set becomes the profiles and any later result sets are closed
                // unread. The loop stops once a non-result-set result reports update count -1.
                for (boolean isResultSet = cs.execute(); isResultSet || count != -1; isResultSet = cs.getMoreResults()) {
                    if (!isResultSet) {
                        // continue with update counts
                        count = cs.getUpdateCount();
                    } else if (data.getProfiles() == null) {
                        // first result set is profiles
                        data.setProfiles(readProfiles(cs.getResultSet()));
                    } else {
                        // next result sets are ignored
                        closeResultSet(cs.getResultSet());
                    }
                }

            }
        }
        
        return data;
    }
    
    // ---- Read data from Result Sets

    private static List<LoginProfsProfile> readProfiles(ResultSet rs) throws SQLException {
        // Null input gives null profiles, while a result set with no rows gives an empty list.
        if (rs == null) {
            return null;
        }
        try {
            // A missing column makes findColumn throw, and the finally block still closes the
            // result set.
            final int codeCol = rs.findColumn("PROFILE_CODE");
            final int nameCol = rs.findColumn("PROFILE_NAME");

            List<LoginProfsProfile> list = new ArrayList<>();
            while (rs.next()) {
                LoginProfsProfile item = new LoginProfsProfile();
                item.setProfileCode(toInteger(rs.getObject(codeCol)));
                item.setProfileName(rs.getString(nameCol));
                list.add(item);
            }
            return list;
        } finally {
            rs.close();
        }
    }
}
