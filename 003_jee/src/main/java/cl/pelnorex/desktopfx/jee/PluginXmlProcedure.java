/*
 * Fetches NAME and XML pairs from the database procedure desktopfx$plugin_xml and returns them as
 * a list of plugin entries. The connection URL decides how the rows come back. For Oracle and
 * PostgreSQL URLs the procedure passes a cursor back in a second OUT parameter. For any other URL
 * it takes only the input and returns its rows as result sets of the call itself. In each branch
 * readPlugins turns one result set into the list and closes it.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.PluginXmlPlugin;
import cl.pelnorex.desktopfx.jee.ws.PluginXmlResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

public final class PluginXmlProcedure extends ProcedureBase
{
    /**
     * Opens its own pooled connection and closes it after the call, also on failure.
     */
    public final PluginXmlResult getPluginXml(DataSource dataSource, String likeName) throws SQLException { try (Connection theConnection = dataSource.getConnection()) { return executePluginXml(theConnection, likeName); }  }
    private static PluginXmlResult executePluginXml(Connection theConnection, String likeName) throws SQLException
    {
        PluginXmlResult theResult = new PluginXmlResult();

        String databaseUrl = ProcedureBase.getDatabaseUrl(theConnection);
        
        if (databaseUrl.startsWith("jdbc:oracle:"))
        {
            try (CallableStatement theCall = prepareProcedure(theConnection, "{call desktopfx$plugin_xml(?,?)}"))
            {
                theCall.setString(1, likeName);
                theCall.registerOutParameter(2, OracleTypes.CURSOR);

                theCall.execute();

                theResult.setPlugins(readPlugins((ResultSet) theCall.getObject(2)));
            }
        }
        else if (databaseUrl.startsWith("jdbc:postgresql:"))
        {
            try (CallableStatement theCall = prepareProcedure(theConnection, "{call desktopfx$plugin_xml(?,?)}"))
            {
                theCall.setString(1, likeName);
                // The cursor is registered as Types.OTHER here instead of OracleTypes.CURSOR, and
                // getObject then hands it back as a ResultSet.
                theCall.registerOutParameter(2, java.sql.Types.OTHER);

                theCall.execute();

                theResult.setPlugins(readPlugins((ResultSet) theCall.getObject(2)));
            }
        }
        else
        {
            try (CallableStatement theCall = prepareProcedure(theConnection, "{call desktopfx$plugin_xml(?)}"))
            {
                theCall.setString(1, likeName);

                boolean hasResult = theCall.execute();

                int updateCount = 0;

                // updateCount starts at 0, so the loop is entered even when execute returned
                // false. Trace for one result set: execute gives true and the rows are read, then
                // getMoreResults gives false. The next pass reads update count -1, getMoreResults
                // gives false again, and the condition fails.
                while (hasResult || (updateCount != -1))  // keep retrieving results until both (hasResult == false && updateCount == -1) -> no more results
                {
                    if (hasResult)  // result set
                    {
                        if (theResult.getPlugins() == null)
                        {
                            theResult.setPlugins(readPlugins(theCall.getResultSet()));  // only first one
                        }
                        else
                        {
                            // Once the list is set, even to an empty list, later result sets are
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
    
    private static List<PluginXmlPlugin> readPlugins(ResultSet resultSet) throws SQLException
    {
        // A null set yields a null list, whereas a set with no rows yields an empty list.
        if (resultSet == null) return null;
        
        try
        {
            // Both columns are looked up by name once, before the rows are read. If either is
            // absent, findColumn throws and the finally block still closes the set.
            int nameIndex = resultSet.findColumn("NAME");
            int xmlIndex = resultSet.findColumn("XML");

            List<PluginXmlPlugin> retList = new ArrayList<>();

            while (resultSet.next())
            {
                PluginXmlPlugin retEntry = new PluginXmlPlugin();

                retEntry.setName(resultSet.getString(nameIndex));
                retEntry.setXml(resultSet.getString(xmlIndex));

                retList.add(retEntry);
            }

            return retList;
        }
        finally
        {
            resultSet.close();
        }
    }

}
