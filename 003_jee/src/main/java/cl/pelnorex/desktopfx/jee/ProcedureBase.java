/*
 * Static helpers shared by the procedure classes. They read the connection URL that selects a
 * calling style, prepare forward-only read-only calls, convert dates and numbers, and close result
 * sets.
 */
package cl.pelnorex.desktopfx.jee;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public abstract class ProcedureBase
{
    protected static String getDatabaseUrl(Connection connection) throws SQLException
    {
        String retUrl = connection.getMetaData().getURL();
        
        // A null or empty URL becomes "jdbc:unknown:", so callers' prefix checks never meet null
        // and fall through to their generic branch.
        return ((retUrl == null) || (retUrl.length() == 0)) ? "jdbc:unknown:" : retUrl;
    }
    
    protected static CallableStatement prepareProcedure(Connection theConnection, String procedureCall) throws SQLException
    {
        return theConnection.prepareCall(procedureCall, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    protected static java.sql.Timestamp toTimestamp(Date date)
    {
        // A Timestamp is returned as the same instance; any other Date is wrapped with the same
        // millisecond value.
        if ((date == null) || (date instanceof java.sql.Timestamp)) return (java.sql.Timestamp) date;

        return new java.sql.Timestamp(date.getTime());
    }
    
    protected static void closeResultSet(ResultSet resultSet) throws SQLException
    {
        if (resultSet != null) resultSet.close();
    }
    
    protected static Integer toInteger(Object value)
    {
        if (value == null) return null;
        if (value instanceof Integer) return (Integer) value;
        // intValue narrows other numbers, so a BigDecimal of 12.9 becomes 12. A String or any
        // other non-number throws.
        if (value instanceof Number) return ((Number) value).intValue();
        
        throw new IllegalArgumentException("Cannot convert to Integer: " + value.getClass().getName());
    }
}
