/*
 * Loads profile rows for one profile id through the database procedure desktopfx$profile_get and
 * maps each row to a ProfileGetProfile with 27 fields. The caller supplies the connection and
 * keeps ownership of it; only statements and result sets are closed here. The JDBC URL selects the
 * calling style. Oracle and PostgreSQL URLs get a cursor back in OUT parameter 2. Any other URL
 * calls the one-argument form and reads the rows from the call's own result sets. readProfiles is
 * the single place that turns a result set into the list.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.ProfileGetProfile;
import cl.pelnorex.desktopfx.jee.ws.ProfileGetResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleTypes;

public final class ProfileGetProcedure extends ProcedureBase
{
    /**
     * Takes an already open connection rather than a pool, so the caller must close it afterwards.
     */
    public static ProfileGetResult getProfile(Connection theConnection, Integer profileId) throws SQLException { return executeProfileGet(theConnection, profileId); }
    private static ProfileGetResult executeProfileGet(Connection theConnection, Integer profileId) throws SQLException
    {
        ProfileGetResult theResult = new ProfileGetResult();

        String databaseUrl = ProcedureBase.getDatabaseUrl(theConnection);
        
        // getDatabaseUrl maps a missing URL to "jdbc:unknown:", so an unrecognised driver ends up
        // in the last branch.
        if (databaseUrl.startsWith("jdbc:oracle:"))
        {
            try (CallableStatement theCall = prepareProcedure(theConnection, "{call desktopfx$profile_get(?,?)}"))
            {
                theCall.setObject(1, profileId, OracleTypes.INTEGER);
                // The cursor comes back as OUT parameter 2 and must be registered before execute.
                // getObject then returns it as a ResultSet.
                theCall.registerOutParameter(2, OracleTypes.CURSOR);

                theCall.execute();

                theResult.setProfiles(readProfiles((ResultSet) theCall.getObject(2)));
            }
        }
        else if (databaseUrl.startsWith("jdbc:postgresql:"))
        {
            try (CallableStatement theCall = prepareProcedure(theConnection, "{call desktopfx$profile_get(?,?)}"))
            {
                theCall.setObject(1, profileId, OracleTypes.INTEGER);
                // This is the same two-parameter call as the Oracle branch, but the cursor is
                // registered as Types.OTHER.
                theCall.registerOutParameter(2, java.sql.Types.OTHER);

                theCall.execute();

                theResult.setProfiles(readProfiles((ResultSet) theCall.getObject(2)));
            }
        }
        else
        {
            // Without an OUT cursor, the procedure takes only the profile id and its rows arrive
            // as result sets of the call.
            try (CallableStatement theCall = prepareProcedure(theConnection, "{call desktopfx$profile_get(?)}"))
            {
                theCall.setObject(1, profileId, OracleTypes.INTEGER);

                boolean hasResult = theCall.execute();

                int updateCount = 0;

                // Trace with one result set: execute returns true and the rows are read, then
                // getMoreResults returns false. updateCount is still 0, so another pass calls
                // getUpdateCount, which gives -1. getMoreResults again returns false and the loop
                // ends. An update count such as 1 keeps the loop going until a later pass reports
                // -1.
                while (hasResult || (updateCount != -1))  // keep retrieving results until both (hasResult == false && updateCount == -1) -> no more results
                {
                    if (hasResult)  // result set
                    {
                        if (theResult.getProfiles() == null)
                        {
                            theResult.setProfiles(readProfiles(theCall.getResultSet()));  // only first one
                        }
                        else
                        {
                            // Once the list is set, even to an empty list, any further result set
                            // is closed unread.
                            closeResultSet(theCall.getResultSet());
                        }
                    }
                    else 
                    {   // update count
                        updateCount = theCall.getUpdateCount();
                    }
                    
                    hasResult = theCall.getMoreResults();
                } 
            }
        }

        return theResult;
    }
    
    private static List<ProfileGetProfile> readProfiles(ResultSet resultSet) throws SQLException
    {
        // A null set maps to a null list; a set with no rows maps to an empty list.
        if (resultSet == null) return null;
        
        try
        {
            // All 27 column positions are found by name once, before any row is read. A missing
            // column makes findColumn throw, and the finally block still closes the set.
            int profileCodeIndex = resultSet.findColumn("PROFILE_CODE");
            int expiresIndex = resultSet.findColumn("EXPIRES");
            int familiaIndex = resultSet.findColumn("FAMILIA");
            int progIniIndex = resultSet.findColumn("PROG_INI");
            int nameIndex = resultSet.findColumn("NAME");
            int privMenIndex = resultSet.findColumn("PRIV_MEN");
            int privVarlIndex = resultSet.findColumn("PRIV_VARL");
            int privVarmIndex = resultSet.findColumn("PRIV_VARM");
            int privReglIndex = resultSet.findColumn("PRIV_REGL");
            int privRegmIndex = resultSet.findColumn("PRIV_REGM");
            int indicadoresIndex = resultSet.findColumn("INDICADORES");
            int term1Index = resultSet.findColumn("TERM1");
            int term2Index = resultSet.findColumn("TERM2");
            int term3Index = resultSet.findColumn("TERM3");
            int term4Index = resultSet.findColumn("TERM4");
            int term5Index = resultSet.findColumn("TERM5");
            int term6Index = resultSet.findColumn("TERM6");
            int term7Index = resultSet.findColumn("TERM7");
            int term8Index = resultSet.findColumn("TERM8");
            int term9Index = resultSet.findColumn("TERM9");
            int term10Index = resultSet.findColumn("TERM10");
            int term11Index = resultSet.findColumn("TERM11");
            int term12Index = resultSet.findColumn("TERM12");
            int term13Index = resultSet.findColumn("TERM13");
            int term14Index = resultSet.findColumn("TERM14");
            int term15Index = resultSet.findColumn("TERM15");
            int term16Index = resultSet.findColumn("TERM16");

            List<ProfileGetProfile> retList = new ArrayList<>();

            while (resultSet.next())
            {
                ProfileGetProfile retEntry = new ProfileGetProfile();

                // The two numeric columns go through getObject and toInteger. A driver returning
                // Long or BigDecimal still yields an Integer, and SQL NULL stays null. A
                // non-numeric value throws IllegalArgumentException.
                retEntry.setProfileCode(toInteger(resultSet.getObject(profileCodeIndex)));
                retEntry.setExpires(toInteger(resultSet.getObject(expiresIndex)));
                // The remaining columns are copied as strings, with SQL NULL kept as null.
                retEntry.setFamilia(resultSet.getString(familiaIndex));
                retEntry.setProgIni(resultSet.getString(progIniIndex));
                retEntry.setName(resultSet.getString(nameIndex));
                retEntry.setPrivMen(resultSet.getString(privMenIndex));
                retEntry.setPrivVarl(resultSet.getString(privVarlIndex));
                retEntry.setPrivVarm(resultSet.getString(privVarmIndex));
                retEntry.setPrivRegl(resultSet.getString(privReglIndex));
                retEntry.setPrivRegm(resultSet.getString(privRegmIndex));
                retEntry.setIndicadores(resultSet.getString(indicadoresIndex));
                retEntry.setTerm1(resultSet.getString(term1Index));
                retEntry.setTerm2(resultSet.getString(term2Index));
                retEntry.setTerm3(resultSet.getString(term3Index));
                retEntry.setTerm4(resultSet.getString(term4Index));
                retEntry.setTerm5(resultSet.getString(term5Index));
                retEntry.setTerm6(resultSet.getString(term6Index));
                retEntry.setTerm7(resultSet.getString(term7Index));
                retEntry.setTerm8(resultSet.getString(term8Index));
                retEntry.setTerm9(resultSet.getString(term9Index));
                retEntry.setTerm10(resultSet.getString(term10Index));
                retEntry.setTerm11(resultSet.getString(term11Index));
                retEntry.setTerm12(resultSet.getString(term12Index));
                retEntry.setTerm13(resultSet.getString(term13Index));
                retEntry.setTerm14(resultSet.getString(term14Index));
                retEntry.setTerm15(resultSet.getString(term15Index));
                retEntry.setTerm16(resultSet.getString(term16Index));

                retList.add(retEntry);
            }

            return retList;
        }
        finally
        {
            // Closing here releases the set whichever branch produced it, including when a lookup
            // or conversion fails.
            resultSet.close();
        }
    }

}
