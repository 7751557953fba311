/*
 * Lists the profile codes for a user code by calling desktopfx$profiles_get and wrapping each
 * row's PROFILE_CODE in a ProfilesGetProfile. It uses the same three calling styles, chosen from
 * the connection URL, as the single-profile lookup. Oracle and PostgreSQL URLs get an OUT cursor,
 * and any other URL gets result sets returned directly. The caller supplies the connection and
 * closes it.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.ProfilesGetProfile;
import cl.pelnorex.desktopfx.jee.ws.ProfilesGetResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleTypes;

public final class ProfilesGetProcedure extends ProcedureBase
{
    /**
     * Works on the caller's open connection and closes only its own statements and result sets.
     */
    public static ProfilesGetResult getProfiles(Connection theConnection, String userCode) throws SQLException
    {
        ProfilesGetResult theResult = new ProfilesGetResult();

        String databaseUrl = ProcedureBase.getDatabaseUrl(theConnection);
        
        if (databaseUrl.startsWith("jdbc:oracle:"))
        {
            try (CallableStatement theCall = prepareProcedure(theConnection, "{call desktopfx$profiles_get(?,?)}"))
            {
                theCall.setString(1, userCode);
                theCall.registerOutParameter(2, OracleTypes.CURSOR);

                theCall.execute();

                theResult.setProfiles(readProfiles((ResultSet) theCall.getObject(2)));
            }
        }
        else if (databaseUrl.startsWith("jdbc:postgresql:"))
        {
            try (CallableStatement theCall = prepareProcedure(theConnection, "{call desktopfx$profiles_get(?,?)}"))
            {
                theCall.setString(1, userCode);
                // For PostgreSQL the cursor is registered as Types.OTHER instead of
                // OracleTypes.CURSOR.
                theCall.registerOutParameter(2, java.sql.Types.OTHER);

                theCall.execute();

                theResult.setProfiles(readProfiles((ResultSet) theCall.getObject(2)));
            }
        }
        else
        {
            try (CallableStatement theCall = prepareProcedure(theConnection, "{call desktopfx$profiles_get(?)}"))
            {
                theCall.setString(1, userCode);

                boolean hasResult = theCall.execute();

                int updateCount = 0;

                // updateCount starting at 0 forces at least one pass. The loop ends only after
                // getMoreResults is false and getUpdateCount has returned -1.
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
                            // Once the list is set, even to an empty list, further result sets are
                            // closed unread.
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
    
    private static List<ProfilesGetProfile> readProfiles(ResultSet resultSet) throws SQLException
    {
        // Null yields null; a set with no rows yields an empty list.
        if (resultSet == null) return null;
        
        try
        {
            int profileCodeIndex = resultSet.findColumn("PROFILE_CODE");

            List<ProfilesGetProfile> retList = new ArrayList<>();

            while (resultSet.next())
            {
                ProfilesGetProfile retEntry = new ProfilesGetProfile();

                // toInteger narrows numeric driver types, so a BigDecimal 7 becomes Integer 7, and
                // SQL NULL stays null.
                retEntry.setProfileCode(toInteger(resultSet.getObject(profileCodeIndex)));

                retList.add(retEntry);
            }

            return retList;
        }
        finally
        {
            // The set is closed even if findColumn or toInteger throws.
            resultSet.close();
        }
    }

}
