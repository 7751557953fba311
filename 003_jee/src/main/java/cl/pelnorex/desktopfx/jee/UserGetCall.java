/*
 * Fetches user rows through the desktopfx$user_get procedure and chooses the calling convention by
 * JDBC URL prefix. Oracle and PostgreSQL return a cursor in a second out parameter, registered as
 * type -10 and Types.OTHER respectively. Other databases return result sets from the call itself,
 * and a loop walks every result and maps only the first set. readUsers turns each row into a
 * UserGetUser by column name and always closes the result set, including when mapping fails.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.UserGetResult;
import cl.pelnorex.desktopfx.jee.ws.UserGetUser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public final class UserGetCall extends ProcedureBase {

    /**
     * Execute <code>desktopfx$user_get(code:varchar; response:result)</code>.
     */
    public static UserGetResult fetchUsers(Connection connection, String code)
            throws SQLException {
        var result = new UserGetResult();

        // The prefix test runs before any procedure call, so the URL alone picks one of the three
        // branches.
        String url = getDatabaseUrl(connection);
        if (url.startsWith("jdbc:oracle:")) {
            try (var cs = prepareProcedure(connection, "{call desktopfx$user_get(?,?)}")) {
                // input arguments
                cs.setString(1, code);

                // output arguments (-10 is the Oracle cursor type)
                cs.registerOutParameter(2, -10);

                // execute
                cs.execute();

                // read output arguments
                result.setUsers(readUsers((ResultSet) cs.getObject(2)));
            }
        } else if (url.startsWith("jdbc:postgresql:")) {
            try (var cs = prepareProcedure(connection, "{call desktopfx$user_get(?,?)}")) {
                // input arguments
                cs.setString(1, code);

                // output arguments
                cs.registerOutParameter(2, Types.OTHER);

                // execute
                cs.execute();

                // read output arguments
                result.setUsers(readUsers((ResultSet) cs.getObject(2)));
            }
        } else {
            try (var cs = prepareProcedure(connection, "{call desktopfx$user_get(?)}")) {
                // input arguments
                cs.setString(1, code);

                // execute
                for (boolean more = cs.execute(), loop = true; more || loop; ) {
                    if (more) {
                        // A first result set with no rows still yields a non-null empty list, so
                        // any later sets are skipped too.
                        if (result.getUsers() == null) {
                            // read output arguments
                            result.setUsers(readUsers(cs.getResultSet()));
                        } else {
                            // Extra result sets are not mapped; they go to closeResultSet so the
                            // loop can move past them.
                            closeResultSet(cs.getResultSet());
                        }
                    } else {
                        // Only the update count decides whether to continue when no result set is
                        // pending.
                        loop = cs.getUpdateCount() != -1;
                    }
                    more = cs.getMoreResults();
                }
            }
        }

        return result;
    }

    private static List<UserGetUser> readUsers(ResultSet rs) throws SQLException {
        // A null cursor leaves users null, which differs from an empty list.
        if (rs == null) return null;

        try {
            // All 25 column positions are resolved before any row is read, so a missing column
            // fails at once with SQLException and nothing is returned.
            int userCode = rs.findColumn("USER_CODE");
            int estado = rs.findColumn("ESTADO");
            int familia = rs.findColumn("FAMILIA");
            int nombres = rs.findColumn("NOMBRES");
            int apellidoPat = rs.findColumn("APELLIDO_PAT");
            int apellidoMat = rs.findColumn("APELLIDO_MAT");
            int fecCreUsu = rs.findColumn("FEC_CRE_USU");
            int fecPriLog = rs.findColumn("FEC_PRI_LOG");
            int fecUltLog = rs.findColumn("FEC_ULT_LOG");
            int fecVigDesd = rs.findColumn("FEC_VIG_DESD");
            int fecVigHast = rs.findColumn("FEC_VIG_HAST");
            int password = rs.findColumn("PASSWORD");
            int pswTipo = rs.findColumn("PSW_TIPO");
            int pswEstado = rs.findColumn("PSW_ESTADO");
            int pswVigDesd = rs.findColumn("PSW_VIG_DESD");
            int pswDiasCaduc = rs.findColumn("PSW_DIAS_CADUC");
            int pswUltimas1 = rs.findColumn("PSW_ULTIMAS1");
            int pswUltimas2 = rs.findColumn("PSW_ULTIMAS2");
            int pswUltimas3 = rs.findColumn("PSW_ULTIMAS3");
            int pswUltimas4 = rs.findColumn("PSW_ULTIMAS4");
            int pswUltimas5 = rs.findColumn("PSW_ULTIMAS5");
            int pswUltimas6 = rs.findColumn("PSW_ULTIMAS6");
            int email = rs.findColumn("EMAIL");
            int errorLogin = rs.findColumn("ERROR_LOGIN");
            int fecErrLog = rs.findColumn("FEC_ERR_LOG");

            var rows = new ArrayList<UserGetUser>();
            while (rs.next()) {
                var user = new UserGetUser();
                user.setUserCode(rs.getString(userCode));
                user.setEstado(rs.getString(estado));
                user.setFamilia(rs.getString(familia));
                user.setNombres(rs.getString(nombres));
                user.setApellidoPat(rs.getString(apellidoPat));
                user.setApellidoMat(rs.getString(apellidoMat));
                user.setFecCreUsu(rs.getString(fecCreUsu));
                user.setFecPriLog(rs.getString(fecPriLog));
                user.setFecUltLog(rs.getString(fecUltLog));
                // These numeric columns are read with getObject and converted by toInteger, while
                // the date-like and text columns are copied as strings.
                user.setFecVigDesd(toInteger(rs.getObject(fecVigDesd)));
                user.setFecVigHast(toInteger(rs.getObject(fecVigHast)));
                user.setPassword(rs.getString(password));
                user.setPswTipo(rs.getString(pswTipo));
                user.setPswEstado(rs.getString(pswEstado));
                user.setPswVigDesd(toInteger(rs.getObject(pswVigDesd)));
                user.setPswDiasCaduc(toInteger(rs.getObject(pswDiasCaduc)));
                user.setPswUltimas1(rs.getString(pswUltimas1));
                user.setPswUltimas2(rs.getString(pswUltimas2));
                user.setPswUltimas3(rs.getString(pswUltimas3));
                user.setPswUltimas4(rs.getString(pswUltimas4));
                user.setPswUltimas5(rs.getString(pswUltimas5));
                user.setPswUltimas6(rs.getString(pswUltimas6));
                user.setEmail(rs.getString(email));
                user.setErrorLogin(toInteger(rs.getObject(errorLogin)));
                user.setFecErrLog(rs.getString(fecErrLog));

                rows.add(user);
            }

            return rows;
        } finally {
            // Closes the result set on success or failure; for Oracle and PostgreSQL it is the
            // cursor from the out parameter.
            rs.close();
        }
    }
}
