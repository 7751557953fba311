/*
 * Calls the stored procedure desktopfx$word_state with a code and a state. The call binds no
 * output parameters, so the WordStateResult it returns is left as created.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.WordStateResult;

import java.sql.Connection;
import java.sql.SQLException;

public final class WordStateSetProcedure extends ProcedureBase {

    /**
     * Execute <code>desktopfx$word_state(code:varchar, state:varchar)</code>.
     */
    public static WordStateResult setWordState(Connection connection, String code, String state)
            throws SQLException {
        var result = new WordStateResult();

        // try-with-resources closes the statement even when execute throws; the SQLException then
        // reaches the caller.
        try (var cs = prepareProcedure(connection, "{call desktopfx$word_state(?,?)}")) {
            // input arguments
            cs.setString(1, code);
            cs.setString(2, state);

            // execute
            cs.execute();
        }

        return result;
    }
}
