/*
 * Runs the desktopfx$login_check stored procedure for one login attempt and copies its outputs
 * into a LoginCheckResult. checkLogin takes a connection from the DataSource for the call, then
 * callLoginCheck picks one of three call shapes from the JDBC URL. Oracle and PostgreSQL get 5
 * inputs, 33 scalar outputs and a cursor output that holds the capacity rows. Any other database
 * gets the same 38 parameters without the cursor and must return the capacity rows as a result set
 * of the call. readCapacities copies those rows into Capacity objects and closes the result set,
 * so the returned object does not need the connection to stay open.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.Capacity;
import cl.pelnorex.desktopfx.jee.ws.LoginCheckResult;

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
 * Excecutes DESKTOPFX$LOGIN_CHECK stored procedure.
 *
 */
public final class LoginCheckService extends ProcedureBase {
    
    /**
     * Opens a connection for this call only and closes it through try-with-resources once
     * callLoginCheck returns. This is safe because every output, including the capacity rows, has
     * already been copied into the result object by then. A SQLException from the procedure or the
     * driver reaches the caller unchanged, after the connection is closed.
     */
    public LoginCheckResult checkLogin(
        DataSource ds, String userCode, Integer profileCode, String stationCode, String userWord,
        String serialNumber
    ) throws SQLException {
        try (Connection conn = ds.getConnection()) {
            return callLoginCheck(conn, userCode, profileCode, stationCode, userWord, serialNumber);
        }
    }
    
    // Calls [DESKTOPFX$LOGIN_CHECK] procedure
    private static LoginCheckResult callLoginCheck(
        Connection conn, String userCode, Integer profileCode, String stationCode, String userWord,
        String serialNumber
    ) throws SQLException {
        // Collects every output of the call. In the standard branch the capacities are set while
        // the results are walked, and the scalar outputs are stored after that.
        final LoginCheckResult data = new LoginCheckResult();
        
        // The URL prefix alone picks the branch. A URL starting "jdbc:oracle:" uses the cursor
        // form, one starting "jdbc:postgresql:" uses the same form with a different cursor type,
        // and any other prefix falls through to the result-set form.
        String url = getDatabaseUrl(conn);
        
        // The placeholder groups in the SQL string must match, in count and order, the
        // registration sequence below. Inputs take positions 1 to 5, firstName is 6, systemData is
        // 38 and the capacities cursor is 39. The parameters are bound by position only, so a
        // mismatch shifts every later value into the wrong slot.
        if(url.startsWith("jdbc:oracle:")) {
            // Oracle: capacities returned in a cursor out parameter
           String sql =
                "{call "
                +"desktopfx$login_check"
                +"("
                +"?,?,?,?,?" // in
                +",?,?,?,?,?" // out user/job
                +",?,?" // out dates
                +",?,?,?,?,?" // out address
                +",?,?,?,?,?" // out contact
                +",?,?,?,?,?" // out contract
                +",?,?,?,?" // out profile
                +",?,?,?,?,?,?,?" // out data
                +",?" // out capacities
                +")}";
            
            // The statement stays open until the cursor has been read into a list, and
            // try-with-resources closes it afterwards, even when execute or a getter throws.
            try (CallableStatement cs = prepareProcedure(conn, sql)) {
                // p is the running 1-based parameter index. Each out parameter keeps its own index
                // in a local variable so that its value can be fetched by that index after
                // execute. If a parameter is inserted in the middle, every later index moves, so
                // the SQL placeholder groups must change along with this sequence.
                int p = 1;

                // Input: user codes
                cs.setString(p++, userCode);
                // setObject with an explicit Types.INTEGER gives the driver a type for the
                // nullable Integer, so a null profileCode can still be bound.
                cs.setObject(p++, profileCode, Types.INTEGER);
                cs.setString(p++, stationCode);
                cs.setString(p++, userWord);
                cs.setString(p++, serialNumber);

                // Output: Person data
                int firstName = p++; cs.registerOutParameter(firstName, Types.VARCHAR);
                int fatherName = p++; cs.registerOutParameter(fatherName, Types.VARCHAR);
                int motherName = p++; cs.registerOutParameter(motherName, Types.VARCHAR);
                int userRut = p++; cs.registerOutParameter(userRut, Types.VARCHAR);
                int jobTitle = p++; cs.registerOutParameter(jobTitle, Types.VARCHAR);
                // Output: Person dates
                int validFrom = p++; cs.registerOutParameter(validFrom, Types.INTEGER);
                int validTo = p++; cs.registerOutParameter(validTo, Types.INTEGER);
                // Output: Address data
                int street = p++; cs.registerOutParameter(street, Types.VARCHAR);
                int commune = p++; cs.registerOutParameter(commune, Types.VARCHAR);
                int city = p++; cs.registerOutParameter(city, Types.VARCHAR);
                int region = p++; cs.registerOutParameter(region, Types.VARCHAR);
                int country = p++; cs.registerOutParameter(country, Types.VARCHAR);
                // Output: Contact data
                int email = p++; cs.registerOutParameter(email, Types.VARCHAR);
                int phone1 = p++; cs.registerOutParameter(phone1, Types.VARCHAR);
                int phone2 = p++; cs.registerOutParameter(phone2, Types.VARCHAR);
                int fax = p++; cs.registerOutParameter(fax, Types.VARCHAR);
                int userRealm = p++; cs.registerOutParameter(userRealm, Types.VARCHAR);
                // Output: Billing data
                int companyRut = p++; cs.registerOutParameter(companyRut, Types.VARCHAR);
                int billingType = p++; cs.registerOutParameter(billingType, Types.VARCHAR);
                int billingCode = p++; cs.registerOutParameter(billingCode, Types.VARCHAR);
                int contractCode = p++; cs.registerOutParameter(contractCode, Types.VARCHAR);
                int contractAnnex = p++; cs.registerOutParameter(contractAnnex, Types.VARCHAR);
                // Output: Profile data
                int profileName = p++; cs.registerOutParameter(profileName, Types.VARCHAR);
                int profileType = p++; cs.registerOutParameter(profileType, Types.INTEGER);
                int privileges = p++; cs.registerOutParameter(privileges, Types.VARCHAR);
                int profileRealm = p++; cs.registerOutParameter(profileRealm, Types.VARCHAR);
                // Output: Data
                int menuName = p++; cs.registerOutParameter(menuName, Types.VARCHAR);
                // The VARBINARY outputs are read back with getBytes as raw byte arrays. They are
                // not decoded here.
                int menuData = p++; cs.registerOutParameter(menuData, Types.VARBINARY);
                int localType = p++; cs.registerOutParameter(localType, Types.INTEGER);
                int loginData = p++; cs.registerOutParameter(loginData, Types.VARBINARY);
                int serviceData = p++; cs.registerOutParameter(serviceData, Types.VARBINARY);
                int profileData = p++; cs.registerOutParameter(profileData, Types.VARBINARY);
                int systemData = p++; cs.registerOutParameter(systemData, Types.VARBINARY);
                // Output: Capacities
                int capacities = p++; cs.registerOutParameter(capacities, OracleTypes.CURSOR);

                // Executes procedure
                cs.execute();

                // Stores result
                data.setFirstName(cs.getString(firstName));
                data.setFatherName(cs.getString(fatherName));
                data.setMotherName(cs.getString(motherName));
                data.setUserRut(cs.getString(userRut));
                data.setJobTitle(cs.getString(jobTitle));
                // INTEGER outputs are fetched with getObject and passed to toInteger rather than
                // read with getInt, which would report SQL NULL as 0.
                data.setValidFrom(toInteger(cs.getObject(validFrom)));
                data.setValidTo(toInteger(cs.getObject(validTo)));
                data.setStreet(cs.getString(street));
                data.setCommune(cs.getString(commune));
                data.setCity(cs.getString(city));
                data.setRegion(cs.getString(region));
                data.setCountry(cs.getString(country));
                data.setEmail(cs.getString(email));
                data.setPhone1(cs.getString(phone1));
                data.setPhone2(cs.getString(phone2));
                data.setFax(cs.getString(fax));
                data.setUserRealm(cs.getString(userRealm));
                data.setCompanyRut(cs.getString(companyRut));
                data.setBillingType(cs.getString(billingType));
                data.setBillingCode(cs.getString(billingCode));
                data.setContractCode(cs.getString(contractCode));
                data.setContractAnnex(cs.getString(contractAnnex));
                data.setProfileName(cs.getString(profileName));
                data.setProfileType(toInteger(cs.getObject(profileType)));
                data.setPrivileges(cs.getString(privileges));
                data.setProfileRealm(cs.getString(profileRealm));
                data.setMenuName(cs.getString(menuName));
                // The local index names and the setter names differ (menuData to MenuXml,
                // localType to OfficeType, loginData to LoginState, serviceData to LoginService,
                // profileData to LoginProps, systemData to GlobalProps). The pairing holds only
                // through these exact lines.
                data.setMenuXml(cs.getBytes(menuData));
                data.setOfficeType(toInteger(cs.getObject(localType)));
                data.setLoginState(cs.getBytes(loginData));
                data.setLoginService(cs.getBytes(serviceData));
                data.setLoginProps(cs.getBytes(profileData));
                data.setGlobalProps(cs.getBytes(systemData));
                
                // The Oracle driver hands the CURSOR out parameter back as an object that is cast
                // to ResultSet. readCapacities reads and closes it, and a null cursor leaves
                // capacities null.
                data.setCapacities(readCapacities((ResultSet)cs.getObject(capacities)));
            }
        } else if(url.startsWith("jdbc:postgresql:")) {
            // PostgreSQL: capacities returned in a cursor out parameter
            String sql =
                "{call "
                +"desktopfx$login_check"
                +"("
                +"?,?,?,?,?" // in
                +",?,?,?,?,?" // out user/job
                +",?,?" // out dates
                +",?,?,?,?,?" // out address
                +",?,?,?,?,?" // out contact
                +",?,?,?,?,?" // out contract
                +",?,?,?,?" // out profile
                +",?,?,?,?,?,?,?" // out data
                +",?" // out capacities
                +")}";
            
            // Same 39-parameter layout and index sequence as the Oracle branch. The only
            // difference is that the capacities cursor is registered as java.sql.Types.OTHER
            // instead of OracleTypes.CURSOR.
            try (CallableStatement cs = prepareProcedure(conn, sql)) {
                int p = 1;

                // Input: user codes
                cs.setString(p++, userCode);
                cs.setObject(p++, profileCode, Types.INTEGER);
                cs.setString(p++, stationCode);
                cs.setString(p++, userWord);
                cs.setString(p++, serialNumber);

                // Output: Person data
                int firstName = p++; cs.registerOutParameter(firstName, Types.VARCHAR);
                int fatherName = p++; cs.registerOutParameter(fatherName, Types.VARCHAR);
                int motherName = p++; cs.registerOutParameter(motherName, Types.VARCHAR);
                int userRut = p++; cs.registerOutParameter(userRut, Types.VARCHAR);
                int jobTitle = p++; cs.registerOutParameter(jobTitle, Types.VARCHAR);
                // Output: Person dates
                int validFrom = p++; cs.registerOutParameter(validFrom, Types.INTEGER);
                int validTo = p++; cs.registerOutParameter(validTo, Types.INTEGER);
                // Output: Address data
                int street = p++; cs.registerOutParameter(street, Types.VARCHAR);
                int commune = p++; cs.registerOutParameter(commune, Types.VARCHAR);
                int city = p++; cs.registerOutParameter(city, Types.VARCHAR);
                int region = p++; cs.registerOutParameter(region, Types.VARCHAR);
                int country = p++; cs.registerOutParameter(country, Types.VARCHAR);
                // Output: Contact data
                int email = p++; cs.registerOutParameter(email, Types.VARCHAR);
                int phone1 = p++; cs.registerOutParameter(phone1, Types.VARCHAR);
                int phone2 = p++; cs.registerOutParameter(phone2, Types.VARCHAR);
                int fax = p++; cs.registerOutParameter(fax, Types.VARCHAR);
                int userRealm = p++; cs.registerOutParameter(userRealm, Types.VARCHAR);
                // Output: Billing data
                int companyRut = p++; cs.registerOutParameter(companyRut, Types.VARCHAR);
                int billingType = p++; cs.registerOutParameter(billingType, Types.VARCHAR);
                int billingCode = p++; cs.registerOutParameter(billingCode, Types.VARCHAR);
                int contractCode = p++; cs.registerOutParameter(contractCode, Types.VARCHAR);
                int contractAnnex = p++; cs.registerOutParameter(contractAnnex, Types.VARCHAR);
                // Output: Profile data
                int profileName = p++; cs.registerOutParameter(profileName, Types.VARCHAR);
                int profileType = p++; cs.registerOutParameter(profileType, Types.INTEGER);
                int privileges = p++; cs.registerOutParameter(privileges, Types.VARCHAR);
                int profileRealm = p++; cs.registerOutParameter(profileRealm, Types.VARCHAR);
                // Output: Data
                int menuName = p++; cs.registerOutParameter(menuName, Types.VARCHAR);
                int menuData = p++; cs.registerOutParameter(menuData, Types.VARBINARY);
                int localType = p++; cs.registerOutParameter(localType, Types.INTEGER);
                int loginData = p++; cs.registerOutParameter(loginData, Types.VARBINARY);
                int serviceData = p++; cs.registerOutParameter(serviceData, Types.VARBINARY);
                int profileData = p++; cs.registerOutParameter(profileData, Types.VARBINARY);
                int systemData = p++; cs.registerOutParameter(systemData, Types.VARBINARY);
                // Output: Capacities
                int capacities = p++; cs.registerOutParameter(capacities,  java.sql.Types.OTHER);

                // Executes procedure
                cs.execute();

                // Stores result
                data.setFirstName(cs.getString(firstName));
                data.setFatherName(cs.getString(fatherName));
                data.setMotherName(cs.getString(motherName));
                data.setUserRut(cs.getString(userRut));
                data.setJobTitle(cs.getString(jobTitle));
                data.setValidFrom(toInteger(cs.getObject(validFrom)));
                data.setValidTo(toInteger(cs.getObject(validTo)));
                data.setStreet(cs.getString(street));
                data.setCommune(cs.getString(commune));
                data.setCity(cs.getString(city));
                data.setRegion(cs.getString(region));
                data.setCountry(cs.getString(country));
                data.setEmail(cs.getString(email));
                data.setPhone1(cs.getString(phone1));
                data.setPhone2(cs.getString(phone2));
                data.setFax(cs.getString(fax));
                data.setUserRealm(cs.getString(userRealm));
                data.setCompanyRut(cs.getString(companyRut));
                data.setBillingType(cs.getString(billingType));
                data.setBillingCode(cs.getString(billingCode));
                data.setContractCode(cs.getString(contractCode));
                data.setContractAnnex(cs.getString(contractAnnex));
                data.setProfileName(cs.getString(profileName));
                data.setProfileType(toInteger(cs.getObject(profileType)));
                data.setPrivileges(cs.getString(privileges));
                data.setProfileRealm(cs.getString(profileRealm));
                data.setMenuName(cs.getString(menuName));
                data.setMenuXml(cs.getBytes(menuData));
                data.setOfficeType(toInteger(cs.getObject(localType)));
                data.setLoginState(cs.getBytes(loginData));
                data.setLoginService(cs.getBytes(serviceData));
                data.setLoginProps(cs.getBytes(profileData));
                data.setGlobalProps(cs.getBytes(systemData));
                
                // The value registered as Types.OTHER is cast to ResultSet. If the driver returned
                // anything else, the cast would throw ClassCastException instead of SQLException.
                data.setCapacities(readCapacities((ResultSet)cs.getObject(capacities)));
            }
        } else {
            // Standard: capacities returned as a result set of the call
            String sql =
                "{call "
                +"desktopfx$login_check"
                +"("
                +"?,?,?,?,?" // in
                +",?,?,?,?,?" // out user/job
                +",?,?" // out dates
                +",?,?,?,?,?" // out address
                +",?,?,?,?,?" // out contact
                +",?,?,?,?,?" // out contract
                +",?,?,?,?" // out profile
                +",?,?,?,?,?,?,?" // out data
                +")}";
            
            // This form has 38 placeholders and no cursor output: positions 1 to 5 are inputs and
            // 6 to 38 are the scalar outputs. The capacity rows have to arrive as a result set
            // produced by the call itself.
            try (CallableStatement cs = prepareProcedure(conn, sql)) {
                int p = 1;

                // Input: user codes
                cs.setString(p++, userCode);
                cs.setObject(p++, profileCode, Types.INTEGER);
                cs.setString(p++, stationCode);
                cs.setString(p++, userWord);
                cs.setString(p++, serialNumber);

                // Output: Person data
                int firstName = p++; cs.registerOutParameter(firstName, Types.VARCHAR);
                int fatherName = p++; cs.registerOutParameter(fatherName, Types.VARCHAR);
                int motherName = p++; cs.registerOutParameter(motherName, Types.VARCHAR);
                int userRut = p++; cs.registerOutParameter(userRut, Types.VARCHAR);
                int jobTitle = p++; cs.registerOutParameter(jobTitle, Types.VARCHAR);
                // Output: Person dates
                int validFrom = p++; cs.registerOutParameter(validFrom, Types.INTEGER);
                int validTo = p++; cs.registerOutParameter(validTo, Types.INTEGER);
                // Output: Address data
                int street = p++; cs.registerOutParameter(street, Types.VARCHAR);
                int commune = p++; cs.registerOutParameter(commune, Types.VARCHAR);
                int city = p++; cs.registerOutParameter(city, Types.VARCHAR);
                int region = p++; cs.registerOutParameter(region, Types.VARCHAR);
                int country = p++; cs.registerOutParameter(country, Types.VARCHAR);
                // Output: Contact data
                int email = p++; cs.registerOutParameter(email, Types.VARCHAR);
                int phone1 = p++; cs.registerOutParameter(phone1, Types.VARCHAR);
                int phone2 = p++; cs.registerOutParameter(phone2, Types.VARCHAR);
                int fax = p++; cs.registerOutParameter(fax, Types.VARCHAR);
                int userRealm = p++; cs.registerOutParameter(userRealm, Types.VARCHAR);
                // Output: Billing data
                int companyRut = p++; cs.registerOutParameter(companyRut, Types.VARCHAR);
                int billingType = p++; cs.registerOutParameter(billingType, Types.VARCHAR);
                int billingCode = p++; cs.registerOutParameter(billingCode, Types.VARCHAR);
                int contractCode = p++; cs.registerOutParameter(contractCode, Types.VARCHAR);
                int contractAnnex = p++; cs.registerOutParameter(contractAnnex, Types.VARCHAR);
                // Output: Profile data
                int profileName = p++; cs.registerOutParameter(profileName, Types.VARCHAR);
                int profileType = p++; cs.registerOutParameter(profileType, Types.INTEGER);
                int privileges = p++; cs.registerOutParameter(privileges, Types.VARCHAR);
                int profileRealm = p++; cs.registerOutParameter(profileRealm, Types.VARCHAR);
                // Output: Data
                int menuName = p++; cs.registerOutParameter(menuName, Types.VARCHAR);
                int menuData = p++; cs.registerOutParameter(menuData, Types.VARBINARY);
                int localType = p++; cs.registerOutParameter(localType, Types.INTEGER);
                int loginData = p++; cs.registerOutParameter(loginData, Types.VARBINARY);
                int serviceData = p++; cs.registerOutParameter(serviceData, Types.VARBINARY);
                int profileData = p++; cs.registerOutParameter(profileData, Types.VARBINARY);
                int systemData = p++; cs.registerOutParameter(systemData, Types.VARBINARY);

                // Executes procedure and walks all its results
                int count = 0;
                // execute reports whether the first result is a result set. Each pass then either
                // records an update count or consumes a result set, and getMoreResults moves on to
                // the next result. The loop ends only when the current result is not a result set
                // and the last update count was -1, meaning no results remain; count starts at 0
                // so that a call whose first result is an update count still enters the loop.
                // Example: the results update 1, rows, end give count=1, then capacities read,
                // then count=-1, then exit.
                for (boolean isResultSet = cs.execute(); isResultSet || count != -1; isResultSet = cs.getMoreResults()) {
                    // The update count is kept only for the loop test, and its value is otherwise
                    // unused.
                    if (!isResultSet) {
                        // continue with update counts
                        count = cs.getUpdateCount();
                    } else if (data.getCapacities() == null) {
                        // first result set is capacities
                        data.setCapacities(readCapacities(cs.getResultSet()));
                    } else {
                        // next result sets are ignored
                        closeResultSet(cs.getResultSet());
                    }
                }

                // Stores result
                data.setFirstName(cs.getString(firstName));
                // In this branch the scalar outputs are fetched only after the loop has consumed
                // every result, because JDBC expects pending results to be processed before
                // out-parameter values are read. A result set that yields an empty list still
                // counts as the capacities, since the slot is then no longer null.
                data.setFatherName(cs.getString(fatherName));
                data.setMotherName(cs.getString(motherName));
                data.setUserRut(cs.getString(userRut));
                data.setJobTitle(cs.getString(jobTitle));
                data.setValidFrom(toInteger(cs.getObject(validFrom)));
                data.setValidTo(toInteger(cs.getObject(validTo)));
                data.setStreet(cs.getString(street));
                data.setCommune(cs.getString(commune));
                data.setCity(cs.getString(city));
                data.setRegion(cs.getString(region));
                data.setCountry(cs.getString(country));
                data.setEmail(cs.getString(email));
                data.setPhone1(cs.getString(phone1));
                data.setPhone2(cs.getString(phone2));
                data.setFax(cs.getString(fax));
                data.setUserRealm(cs.getString(userRealm));
                data.setCompanyRut(cs.getString(companyRut));
                data.setBillingType(cs.getString(billingType));
                data.setBillingCode(cs.getString(billingCode));
                data.setContractCode(cs.getString(contractCode));
                data.setContractAnnex(cs.getString(contractAnnex));
                data.setProfileName(cs.getString(profileName));
                data.setProfileType(toInteger(cs.getObject(profileType)));
                data.setPrivileges(cs.getString(privileges));
                data.setProfileRealm(cs.getString(profileRealm));
                data.setMenuName(cs.getString(menuName));
                data.setMenuXml(cs.getBytes(menuData));
                data.setOfficeType(toInteger(cs.getObject(localType)));
                data.setLoginState(cs.getBytes(loginData));
                data.setLoginService(cs.getBytes(serviceData));
                data.setLoginProps(cs.getBytes(profileData));
                data.setGlobalProps(cs.getBytes(systemData));
            }
        }
        
        // Capacities stay null when the cursor was null or, in the standard branch, when the call
        // produced no result set. Callers therefore have to tell a null capacities value apart
        // from an empty list.
        return data;
    }
    
    // ---- Read data from Result Sets

    private static List<Capacity> readCapacities(ResultSet rs) throws SQLException {
        // A null result set gives null, not an empty list. In the standard branch this keeps the
        // capacities slot empty, so a later result set would be taken as the capacities.
        if (rs == null) {
            return null;
        }
        try {
            // The columns are resolved by name once, before the row loop. If any of them is
            // missing, findColumn throws SQLException, and the finally block still closes the
            // result set.
            final int codeCol = rs.findColumn("CODE");
            final int nameCol = rs.findColumn("NAME");
            final int typeCol = rs.findColumn("TYPE");
            final int valueCol = rs.findColumn("VALUE");

            // With no rows the method returns an empty list, not null.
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
            // The result set is closed whether reading succeeds or throws. For the cursor forms
            // this releases the cursor before the statement itself is closed.
            rs.close();
        }
    }
}
