/*
 * Calls the stored procedure desktopfx$object_dir with a user, profile, station, level, type, name
 * and row limit, and returns the names it lists. fetchObjectDir opens a connection from the data
 * source and closes it afterwards. callObjectDir chooses the calling form from the connection URL,
 * and readObjectDirItems maps the rows and closes the result set. Oracle and PostgreSQL return the
 * rows in an eighth cursor OUT parameter; other databases use a seven-parameter call and return
 * the rows as a result of the call.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.ObjectDirItem;
import cl.pelnorex.desktopfx.jee.ws.ObjectDirResult;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * JDBC wrapper for the procedure <b>desktopfx$object_dir</b>.
 */
public final class ObjectDirCalls extends ProcedureBase {
    /**
     * Calls the procedure <b>desktopfx$object_dir</b> and maps its results.
     *
     * @param dataSource source JDBC data source
     * @return procedure result
     * @exception SQLException if a database access error occurs
     */
    public final ObjectDirResult fetchObjectDir(final DataSource dataSource, final String userCode, final Integer profileCode, final String stationCode, final Integer level, final Integer type, final String name, final Integer max) throws SQLException {
        // The connection is closed by try-with-resources even when the call throws.
        try (Connection connection = dataSource.getConnection()) {
            return callObjectDir(connection, userCode, profileCode, stationCode, level, type, name, max);
        }
    }

    /**
     * Synchronously executes the callable statement, maps OUT/return values and closes transient JDBC resources.
     *
     * @exception SQLException JDBC or mapping failure while processing the callable statement
     */
    private static ObjectDirResult callObjectDir(final Connection connection, final String userCode, final Integer profileCode, final String stationCode, final Integer level, final Integer type, final String name, final Integer max) throws SQLException {
        final ObjectDirResult result = new ObjectDirResult();
        // Anything other than an Oracle or PostgreSQL URL takes the generic branch.
        final String url = getDatabaseUrl(connection);
        if (url.startsWith("jdbc:oracle:")) {
            try (CallableStatement statement = prepareProcedure(connection, "{call desktopfx$object_dir(?,?,?,?,?,?,?,?)}")) {
                statement.setString(1, userCode);
                statement.setObject(2, profileCode, java.sql.Types.INTEGER);
                statement.setString(3, stationCode);
                statement.setObject(4, level, java.sql.Types.INTEGER);
                statement.setObject(5, type, java.sql.Types.INTEGER);
                statement.setString(6, name);
                statement.setObject(7, max, java.sql.Types.INTEGER);
                // The cursor OUT parameter is registered as an Oracle cursor type and later read
                // with getObject and cast to ResultSet.
                statement.registerOutParameter(8, oracle.jdbc.OracleTypes.CURSOR);
                statement.execute();
                result.setItems(readObjectDirItems((ResultSet) statement.getObject(8)));
            }
        } else if (url.startsWith("jdbc:postgresql:")) {
            try (CallableStatement statement = prepareProcedure(connection, "{call desktopfx$object_dir(?,?,?,?,?,?,?,?)}")) {
                statement.setString(1, userCode);
                statement.setObject(2, profileCode, java.sql.Types.INTEGER);
                statement.setString(3, stationCode);
                statement.setObject(4, level, java.sql.Types.INTEGER);
                statement.setObject(5, type, java.sql.Types.INTEGER);
                statement.setString(6, name);
                statement.setObject(7, max, java.sql.Types.INTEGER);
                // For PostgreSQL the cursor is registered as Types.OTHER, and the cast below
                // expects getObject to return a ResultSet.
                statement.registerOutParameter(8, java.sql.Types.OTHER);
                statement.execute();
                result.setItems(readObjectDirItems((ResultSet) statement.getObject(8)));
            }
        } else {
            // There is no cursor parameter and no OUT parameter in this form, so the rows are
            // taken from the result sets the call returns.
            try (CallableStatement statement = prepareProcedure(connection, "{call desktopfx$object_dir(?,?,?,?,?,?,?)}")) {
                statement.setString(1, userCode);
                statement.setObject(2, profileCode, java.sql.Types.INTEGER);
                statement.setString(3, stationCode);
                statement.setObject(4, level, java.sql.Types.INTEGER);
                statement.setObject(5, type, java.sql.Types.INTEGER);
                statement.setString(6, name);
                statement.setObject(7, max, java.sql.Types.INTEGER);
                // execute returns true when the first result is a result set, and false when it is
                // an update count or there is no result.
                boolean hasResult = statement.execute();
                int updateCount = 0;
                // Iteration stops only once there is no result set and the update count is -1.
                // Example: an update count of 0 first, then one result set, then -1 leads to
                // reading 0, then reading the rows, then reading -1 and stopping.
                while (hasResult || updateCount != -1) {
                    if (!hasResult) {
                        updateCount = statement.getUpdateCount();
                    } else if (result.getItems() == null) {
                        // The first result set fills items; any later sets are skipped because
                        // items is then non-null.
                        result.setItems(readObjectDirItems(statement.getResultSet()));
                    } else {
                        // Unread result sets are closed so that getMoreResults can advance past
                        // them.
                        closeResultSet(statement.getResultSet());
                    }
                    hasResult = statement.getMoreResults();
                }
            }
        }
        return result;
    }

    /**
     * Reads the rows of the result set into items and closes the result set.
     *
     * @exception SQLException JDBC failure while reading the result set
     */
    private static List<ObjectDirItem> readObjectDirItems(final ResultSet resultSet) throws SQLException {
        // A null result set leaves items null rather than an empty list.
        if (resultSet == null) {
            return null;
        }
        try {
            // NAME is the only column used; findColumn throws SQLException if it is missing, and
            // the finally block still closes the set.
            final int cursorName = resultSet.findColumn("NAME");
            final List<ObjectDirItem> items = new ArrayList<>();
            while (resultSet.next()) {
                final ObjectDirItem item = new ObjectDirItem();
                item.setName(resultSet.getString(cursorName));
                items.add(item);
            }
            return items;
        } finally {
            // The result set is always closed here, so callObjectDir never closes it itself.
            resultSet.close();
        }
    }
}
