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
    public static MresponseAddResult addResponse(DataSource dataSource, String account, Integer workstationNumber, String serialNumberId, BigDecimal requestId, Date accountDate, String questionId, String answer, byte[] barcodePng) throws SQLException
    {
        try (Connection cn = dataSource.getConnection()) {
            return insertResponse(cn, account, workstationNumber, serialNumberId, requestId, accountDate, questionId, answer, barcodePng);
        }
    }

    private static MresponseAddResult insertResponse(Connection cn, String account, Integer workstationNumber, String serialNumberId, BigDecimal requestId, Date accountDate, String questionId, String answer, byte[] barcodePng) throws SQLException
    {
        MresponseAddResult mresponseAddResult = new MresponseAddResult();
        try (CallableStatement proc = prepareProcedure(cn, "{call desktopfx$mresponse_add(?,?,?,?,?,?,?,?,?)}")) {
            proc.setString(1, account);
            proc.setObject(2, workstationNumber, Types.INTEGER);
            proc.setString(3, serialNumberId);
            proc.setBigDecimal(4, requestId);
            proc.setTimestamp(5, toTimestamp(accountDate));
            proc.setString(6, questionId);
            proc.setString(7, answer);
            proc.setBytes(8, barcodePng);
            proc.registerOutParameter(9, Types.NUMERIC);
            proc.execute();
            mresponseAddResult.setTresponseId(proc.getBigDecimal(9));
        }
        return mresponseAddResult;
    }
}
