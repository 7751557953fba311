/*
 * Runs the desktopfx$login stored procedure for one login and copies its 33 output values and its
 * capacities into a LoginResult. login borrows a connection from the data source, and callLogin
 * picks how the capacities come back from that connection's JDBC URL: Oracle and PostgreSQL get
 * one extra out parameter holding a cursor, while any other database returns them as a result set
 * of the call. readCapacities turns either form into a list of Capacity objects.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.Capacity;
import cl.pelnorex.desktopfx.jee.ws.LoginResult;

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
 * Excecutes DESKTOPFX$LOGIN stored procedure (same parameters as DESKTOPFX$LOGIN_CHECK).
 *
 */
public final class LoginProcedure extends ProcedureBase {
    
    public LoginResult login(
        DataSource ds, String userCode, Integer profileCode, String stationCode, String userWord,
        String serialNumber
    ) throws SQLException {
        // The connection is closed by try-with-resources whether the call returns or throws.
        try (Connection conn = ds.getConnection()) {
            return callLogin(conn, userCode, profileCode, stationCode, userWord, serialNumber);
        }
    }
    
    // Calls [DESKTOPFX$LOGIN] procedure
    private static LoginResult callLogin(
        Connection conn, String userCode, Integer profileCode, String stationCode, String userWord,
        String serialNumber
    ) throws SQLException {
        final LoginResult data = new LoginResult();
        
        String url = getDatabaseUrl(conn);
        
        // Oracle and PostgreSQL: capacities returned in a cursor out parameter,
        // standard: capacities returned as a result set of the call
        Integer cursorType = null;
        if (url.startsWith("jdbc:oracle:")) {
            cursorType = OracleTypes.CURSOR;
        } else if (url.startsWith("jdbc:postgresql:")) {
            cursorType = Types.OTHER;
        }
        // The placeholder count must match the procedure: 5 inputs and 33 outputs, 38 in all, plus
        // a 39th only when a cursor type was chosen above, so on PostgreSQL the call has 39 marks.
        String sql =
            "{call "
            +"desktopfx$login"
            +"("
            +"?,?,?,?,?" // in
            +",?,?,?,?,?" // out user/job
            +",?,?" // out dates
            +",?,?,?,?,?" // out address
            +",?,?,?,?,?" // out contact
            +",?,?,?,?,?" // out contract
            +",?,?,?,?" // out profile
            +",?,?,?,?,?,?,?" // out data
            +(cursorType != null ? ",?" : "") // out capacities
            +")}";
        
        try (CallableStatement cs = prepareProcedure(conn, sql)) {
            int p = 1;

            // Input: user codes
            cs.setString(p++, userCode);
            // setObject with an explicit type sends a null profileCode as SQL NULL, where setInt
            // would need an unboxed int and fail on null.
            cs.setObject(p++, profileCode, Types.INTEGER);
            cs.setString(p++, stationCode);
            cs.setString(p++, userWord);
            cs.setString(p++, serialNumber);

            // Output: 33 values, in the order of the result's setters below
            final int first = p;
            // One JDBC type for each out parameter, at positions 6 to 38. This order must match
            // both the placeholders and the reads that restart from first below, so adding a value
            // means changing all three.
            final int[] types = {
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, // person
                Types.INTEGER, Types.INTEGER, // dates
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, // address
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, // contact
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, // billing
                Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, // profile
                Types.VARCHAR, Types.VARBINARY, Types.INTEGER, Types.VARBINARY, Types.VARBINARY, Types.VARBINARY, Types.VARBINARY // data
            };
            for (int type : types) {
                cs.registerOutParameter(p++, type);
            }
            // Output: Capacities
            int capacities = p++;
            if (cursorType != null) {
                cs.registerOutParameter(capacities, cursorType.intValue());
                cs.execute();
                data.setCapacities(readCapacities((ResultSet)cs.getObject(capacities)));
            } else {
                // Executes procedure and walks all its results
                int count = 0;
                // The loop keeps going while the current result is a result set or an update
                // count, and stops once getMoreResults answers false and getUpdateCount answers
                // -1. count starts at 0 so that a first result that is not a result set still
                // enters the body.
                for (boolean isResultSet = cs.execute(); isResultSet || count != -1; isResultSet = cs.getMoreResults()) {
                    if (!isResultSet) {
                        count = cs.getUpdateCount();
                    } else if (data.getCapacities() == null) {
                        // Only the first result set becomes the capacities. Even an empty one
                        // leaves a non-null list, so every later result set is closed unread.
                        data.setCapacities(readCapacities(cs.getResultSet()));
                    } else {
                        closeResultSet(cs.getResultSet());
                    }
                }
            }

            // Stores result
            p = first;
            data.setFirstName(cs.getString(p++));
            data.setFatherName(cs.getString(p++));
            data.setMotherName(cs.getString(p++));
            data.setUserRut(cs.getString(p++));
            data.setJobTitle(cs.getString(p++));
            // getObject is used rather than getInt, because getInt would turn a SQL NULL into 0.
            data.setValidFrom(toInteger(cs.getObject(p++)));
            data.setValidTo(toInteger(cs.getObject(p++)));
            data.setStreet(cs.getString(p++));
            data.setCommune(cs.getString(p++));
            data.setCity(cs.getString(p++));
            data.setRegion(cs.getString(p++));
            data.setCountry(cs.getString(p++));
            data.setEmail(cs.getString(p++));
            data.setPhone1(cs.getString(p++));
            data.setPhone2(cs.getString(p++));
            data.setFax(cs.getString(p++));
            data.setUserRealm(cs.getString(p++));
            data.setCompanyRut(cs.getString(p++));
            data.setBillingType(cs.getString(p++));
            data.setBillingCode(cs.getString(p++));
            data.setContractCode(cs.getString(p++));
            data.setContractAnnex(cs.getString(p++));
            data.setProfileName(cs.getString(p++));
            data.setProfileType(toInteger(cs.getObject(p++)));
            data.setPrivileges(cs.getString(p++));
            data.setProfileRealm(cs.getString(p++));
            data.setMenuName(cs.getString(p++));
            data.setMenuXml(cs.getBytes(p++));
            data.setOfficeType(toInteger(cs.getObject(p++)));
            data.setLoginState(cs.getBytes(p++));
            data.setLoginService(cs.getBytes(p++));
            data.setLoginProps(cs.getBytes(p++));
            data.setGlobalProps(cs.getBytes(p++));
        }
        
        return data;
    }
    
    // ---- Read data from Result Sets

    private static List<Capacity> readCapacities(ResultSet rs) throws SQLException {
        // A null result set gives null capacities, not an empty list.
        if (rs == null) {
            return null;
        }
        try {
            // Columns are looked up by name, so their order in the procedure's result does not
            // matter. A missing column throws SQLException, and the finally still closes the set.
            final int codeCol = rs.findColumn("CODE");
            final int nameCol = rs.findColumn("NAME");
            final int typeCol = rs.findColumn("TYPE");
            final int valueCol = rs.findColumn("VALUE");

            List<Capacity> list = new ArrayList<>();
            while (rs.next()) {
                Capacity item = new Capacity();
                item.setCode(rs.getString(codeCol));
                item.setName(rs.getString(nameCol));
                item.setType(toInteger(rs.getObject(typeCol)));
                item.setValue(rs.getString(valueCol));
                list.add(item);
            }
            return list;
        } finally {
            // The set is closed here in both the cursor case and the multi-result case, so callers
            // need not close it.
            rs.close();
        }
    }
}
