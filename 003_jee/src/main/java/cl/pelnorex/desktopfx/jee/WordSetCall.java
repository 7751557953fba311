/*
 * Runs the desktopfx$word_set stored procedure with a user code and word and returns its integer
 * output in a WordSetResult. The public overload takes a connection from the DataSource and closes
 * it when done, and the private one binds the parameters and executes.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.WordSetResult;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

public final class WordSetCall extends ProcedureBase {

    /**
     * Execute <code>desktopfx$word_set(userCode:varchar, userWord:varchar; updated:int)</code>.
     */
    public static WordSetResult updateWord(DataSource ds, String userCode, String userWord)
            throws SQLException {
        // The connection is closed even when the procedure throws.
        try (Connection connection = ds.getConnection()) {
            return updateWord(connection, userCode, userWord);
        }
    }

    /**
     * Execute <code>desktopfx$word_set(userCode:varchar, userWord:varchar; updated:int)</code>.
     */
    private static WordSetResult updateWord(Connection connection, String userCode, String userWord)
            throws SQLException {
        var result = new WordSetResult();

        try (var cs = prepareProcedure(connection, "{call desktopfx$word_set(?,?,?)}")) {
            // input arguments
            cs.setString(1, userCode);
            cs.setString(2, userWord);

            // output arguments
            cs.registerOutParameter(3, Types.INTEGER);

            // execute
            cs.execute();

            // read output arguments
            result.setUpdated(toInteger(cs.getObject(3)));
        }

        return result;
    }
}
