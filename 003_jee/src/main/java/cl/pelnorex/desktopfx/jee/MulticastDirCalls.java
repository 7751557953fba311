/*
 * Calls the stored procedure desktopfx$multicast_dir with a user, profile, station, start
 * timestamp and row limit, and returns the two timestamps it reports plus the rows it lists.
 * fetchMulticastDir opens a connection from the data source and closes it when done.
 * callMulticastDir picks a calling convention from the connection URL, and readMulticastDirItems
 * turns whichever result set carries the rows into item objects. Oracle and PostgreSQL get the
 * rows through an eighth cursor OUT parameter; any other database gets a seven-parameter call and
 * returns the rows as a result of the call itself.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.MulticastDirItem;
import cl.pelnorex.desktopfx.jee.ws.MulticastDirResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

/**
 * JDBC wrapper for the procedure <b>desktopfx$multicast_dir</b>.
 */
public final class MulticastDirCalls extends ProcedureBase {
    /**
     * Calls the procedure <b>desktopfx$multicast_dir</b> and maps its results.
     *
     * @param dataSource source JDBC data source
     * @return procedure result
     * @exception SQLException if a database access error occurs
     */
    public final MulticastDirResult fetchMulticastDir(final DataSource dataSource, final String userCode, final Integer profileCode, final String stationCode, final Date validFrom, final Integer max) throws SQLException {
        // The try-with-resources closes the connection even when the call or the row mapping
        // throws, so no connection stays open after this returns.
        try (Connection connection = dataSource.getConnection()) {
            return callMulticastDir(connection, userCode, profileCode, stationCode, validFrom, max);
        }
    }

    /**
     * Synchronously executes the callable statement, maps OUT/return values and closes transient JDBC resources.
     *
     * @exception SQLException JDBC or mapping failure while processing the callable statement
     */
    private static MulticastDirResult callMulticastDir(final Connection connection, final String userCode, final Integer profileCode, final String stationCode, final Date validFrom, final Integer max) throws SQLException {
        final MulticastDirResult result = new MulticastDirResult();
        // The URL prefix alone chooses the branch; a URL matching neither prefix goes to the
        // generic result-set branch at the end.
        final String url = getDatabaseUrl(connection);
        if (url.startsWith("jdbc:oracle:")) {
            try (CallableStatement statement = prepareProcedure(connection, "{call desktopfx$multicast_dir(?,?,?,?,?,?,?,?)}")) {
                statement.setString(1, userCode);
                // setObject with an explicit INTEGER type avoids unboxing, so a null profileCode
                // does not throw a NullPointerException as setInt would.
                statement.setObject(2, profileCode, java.sql.Types.INTEGER);
                statement.setString(3, stationCode);
                statement.setTimestamp(4, toTimestamp(validFrom));
                statement.setObject(5, max, java.sql.Types.INTEGER);
                statement.registerOutParameter(6, java.sql.Types.TIMESTAMP);
                statement.registerOutParameter(7, java.sql.Types.TIMESTAMP);
                // Oracle delivers the rows as a cursor in parameter 8, which is read back with
                // getObject and cast to ResultSet after execute.
                statement.registerOutParameter(8, oracle.jdbc.OracleTypes.CURSOR);
                statement.execute();
                result.setReceiveTime(statement.getTimestamp(6));
                result.setTransmitTime(statement.getTimestamp(7));
                result.setItems(readMulticastDirItems((ResultSet) statement.getObject(8)));
            }
        } else if (url.startsWith("jdbc:postgresql:")) {
            try (CallableStatement statement = prepareProcedure(connection, "{call desktopfx$multicast_dir(?,?,?,?,?,?,?,?)}")) {
                statement.setString(1, userCode);
                statement.setObject(2, profileCode, java.sql.Types.INTEGER);
                statement.setString(3, stationCode);
                statement.setTimestamp(4, toTimestamp(validFrom));
                statement.setObject(5, max, java.sql.Types.INTEGER);
                statement.registerOutParameter(6, java.sql.Types.TIMESTAMP);
                statement.registerOutParameter(7, java.sql.Types.TIMESTAMP);
                // For PostgreSQL the cursor parameter is registered as Types.OTHER, and the code
                // expects getObject on it to yield a ResultSet.
                statement.registerOutParameter(8, java.sql.Types.OTHER);
                statement.execute();
                result.setReceiveTime(statement.getTimestamp(6));
                result.setTransmitTime(statement.getTimestamp(7));
                result.setItems(readMulticastDirItems((ResultSet) statement.getObject(8)));
            }
        } else {
            // Only seven placeholders here: there is no cursor parameter, so the rows must arrive
            // as a result set returned by the call.
            try (CallableStatement statement = prepareProcedure(connection, "{call desktopfx$multicast_dir(?,?,?,?,?,?,?)}")) {
                statement.setString(1, userCode);
                statement.setObject(2, profileCode, java.sql.Types.INTEGER);
                statement.setString(3, stationCode);
                statement.setTimestamp(4, toTimestamp(validFrom));
                statement.setObject(5, max, java.sql.Types.INTEGER);
                statement.registerOutParameter(6, java.sql.Types.TIMESTAMP);
                statement.registerOutParameter(7, java.sql.Types.TIMESTAMP);
                // execute returns true when the first result is a result set, and false when it is
                // an update count or there is no result.
                boolean hasResult = statement.execute();
                int updateCount = 0;
                // The loop ends only when there is no result set and getUpdateCount reports -1.
                // Example: execute returns true, the rows are read, getMoreResults returns false,
                // the next pass reads an update count of -1, and after one more getMoreResults the
                // condition fails.
                while (hasResult || updateCount != -1) {
                    if (!hasResult) {
                        updateCount = statement.getUpdateCount();
                    } else if (result.getItems() == null) {
                        // Only the first result set fills items; for a non-null set the reader
                        // returns a list, even an empty one, so any later set takes the else
                        // branch.
                        result.setItems(readMulticastDirItems(statement.getResultSet()));
                    } else {
                        // Extra result sets are closed unread so that getMoreResults can move past
                        // them.
                        closeResultSet(statement.getResultSet());
                    }
                    hasResult = statement.getMoreResults();
                }
                // The OUT timestamps are read only after every result has been consumed, which is
                // the order JDBC advises for portable CallableStatement use.
                result.setReceiveTime(statement.getTimestamp(6));
                result.setTransmitTime(statement.getTimestamp(7));
            }
        }
        return result;
    }

    /**
     * Reads the rows of the result set into items and closes the result set.
     *
     * @exception SQLException JDBC failure while reading the result set
     */
    private static List<MulticastDirItem> readMulticastDirItems(final ResultSet resultSet) throws SQLException {
        // A null cursor gives null items rather than an empty list, so a caller can tell a missing
        // cursor from a cursor with no rows.
        if (resultSet == null) {
            return null;
        }
        try {
            // Column positions are looked up by name once, before the row loop. If a column is
            // absent, findColumn throws SQLException, and the finally block still closes the set.
            final int cursorId = resultSet.findColumn("ID");
            final int cursorName = resultSet.findColumn("NAME");
            final int cursorMessage = resultSet.findColumn("MESSAGE");
            final int cursorValidFrom = resultSet.findColumn("VALID_FROM");
            final int cursorValidTo = resultSet.findColumn("VALID_TO");
            final int cursorAttachmentType = resultSet.findColumn("ATTACHMENT_TYPE");
            final List<MulticastDirItem> items = new ArrayList<>();
            while (resultSet.next()) {
                final MulticastDirItem item = new MulticastDirItem();
                item.setId(resultSet.getBigDecimal(cursorId));
                item.setName(resultSet.getString(cursorName));
                item.setMessage(resultSet.getString(cursorMessage));
                item.setValidFrom(resultSet.getTimestamp(cursorValidFrom));
                item.setValidTo(resultSet.getTimestamp(cursorValidTo));
                item.setAttachmentType(resultSet.getString(cursorAttachmentType));
                items.add(item);
            }
            return items;
        } finally {
            // Closing the set here means no caller ever has to close it, whichever branch produced
            // it.
            resultSet.close();
        }
    }
}
