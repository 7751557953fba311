/*
 * Stores one response row by calling the stored procedure desktopfx$mresponse_add and returns the
 * numeric id it produces inside a MresponseAddResult. addResponse takes a connection from the
 * DataSource, and try-with-resources closes it after insertResponse has bound the eight inputs and
 * read the output.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.MresponseAddResult;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

import javax.sql.DataSource;

public final class MresponseAdder extends ProcedureBase
{
    public static MresponseAddResult addResponse(DataSource dataSource, String userCode, Integer profileCode, String stationCode, BigDecimal multicastId, Date requestTime, String message, String attachmentType, byte[] attachment) throws SQLException
    {
        try (Connection cn = dataSource.getConnection()) {
            return insertResponse(cn, userCode, profileCode, stationCode, multicastId, requestTime, message, attachmentType, attachment);
        }
    }

    private static MresponseAddResult insertResponse(Connection cn, String userCode, Integer profileCode, String stationCode, BigDecimal multicastId, Date requestTime, String message, String attachmentType, byte[] attachment) throws SQLException
    {
        MresponseAddResult mresponseAddResult = new MresponseAddResult();
        try (CallableStatement proc = prepareProcedure(cn, "{call desktopfx$mresponse_add(?,?,?,?,?,?,?,?,?)}")) {
            proc.setString(1, userCode);
            // setObject with an explicit SQL type takes the Integer as it is, so a null
            // profileCode is never unboxed the way setInt would require.
            proc.setObject(2, profileCode, Types.INTEGER);
            proc.setString(3, stationCode);
            proc.setBigDecimal(4, multicastId);
            proc.setTimestamp(5, toTimestamp(requestTime));
            proc.setString(6, message);
            proc.setString(7, attachmentType);
            proc.setBytes(8, attachment);
            // The ninth placeholder carries the generated id back. It must be registered before
            // execute, and its value can only be read after execute returns.
            proc.registerOutParameter(9, Types.NUMERIC);
            proc.execute();
            mresponseAddResult.setTresponseId(proc.getBigDecimal(9));
        }
        return mresponseAddResult;
    }
}
