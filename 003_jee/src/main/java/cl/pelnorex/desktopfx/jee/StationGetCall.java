/*
 * Fetches station rows through the desktopfx$station_get procedure and picks the calling style
 * from the JDBC URL prefix. On Oracle and PostgreSQL the rows come back as a cursor in a second
 * out parameter. On other databases the call returns its result sets directly, and the first one
 * is used. In every case readStations maps rows by column name into StationGetStation objects and
 * closes the result set.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.StationGetResult;
import cl.pelnorex.desktopfx.jee.ws.StationGetStation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public final class StationGetCall extends ProcedureBase {

    /**
     * Execute <code>desktopfx$station_get(code:varchar; response:result)</code>.
     */
    public static StationGetResult fetchStations(Connection connection, String code)
            throws SQLException {
        var result = new StationGetResult();

        // The URL prefix decides how many placeholders the call has and how its output is fetched.
        String url = getDatabaseUrl(connection);
        if (url.startsWith("jdbc:oracle:")) {
            try (var cs = prepareProcedure(connection, "{call desktopfx$station_get(?,?)}")) {
                // input arguments
                cs.setString(1, code);

                // output arguments (-10 is the Oracle cursor type)
                cs.registerOutParameter(2, -10);

                // execute
                cs.execute();

                // read output arguments
                result.setStations(readStations((ResultSet) cs.getObject(2)));
            }
        } else if (url.startsWith("jdbc:postgresql:")) {
            // The cast below assumes the PostgreSQL driver returns the cursor registered as
            // Types.OTHER as a ResultSet.
            try (var cs = prepareProcedure(connection, "{call desktopfx$station_get(?,?)}")) {
                // input arguments
                cs.setString(1, code);

                // output arguments
                cs.registerOutParameter(2, Types.OTHER);

                // execute
                cs.execute();

                // read output arguments
                result.setStations(readStations((ResultSet) cs.getObject(2)));
            }
        } else {
            try (var cs = prepareProcedure(connection, "{call desktopfx$station_get(?)}")) {
                // input arguments
                cs.setString(1, code);

                // execute
                for (boolean more = cs.execute(), loop = true; more || loop; ) {
                    if (more) {
                        // Only the first result set is mapped, even when it has no rows, because
                        // an empty list is non-null.
                        if (result.getStations() == null) {
                            // read output arguments
                            result.setStations(readStations(cs.getResultSet()));
                        } else {
                            // Later result sets are not mapped; they are handed to closeResultSet.
                            closeResultSet(cs.getResultSet());
                        }
                    } else {
                        loop = cs.getUpdateCount() != -1;
                    }
                    more = cs.getMoreResults();
                }
            }
        }

        return result;
    }

    private static List<StationGetStation> readStations(ResultSet rs) throws SQLException {
        // A null cursor leaves stations null rather than empty.
        if (rs == null) return null;

        try {
            // Column positions are looked up once before the row loop; a missing column throws
            // SQLException, and the finally block still closes the result set.
            int nombre = rs.findColumn("NOMBRE");
            int familia = rs.findColumn("FAMILIA");
            int serieterm = rs.findColumn("SERIETERM");
            int direccionIp = rs.findColumn("DIRECCION_IP");
            int nombreUsuario = rs.findColumn("NOMBRE_USUARIO");
            int ubicacion = rs.findColumn("UBICACION");
            int tipo = rs.findColumn("TIPO");
            int habilitado = rs.findColumn("HABILITADO");

            var rows = new ArrayList<StationGetStation>();
            while (rs.next()) {
                var station = new StationGetStation();
                station.setNombre(rs.getString(nombre));
                station.setFamilia(rs.getString(familia));
                station.setSerieterm(rs.getString(serieterm));
                station.setDireccionIp(rs.getString(direccionIp));
                station.setNombreUsuario(rs.getString(nombreUsuario));
                station.setUbicacion(rs.getString(ubicacion));
                station.setTipo(rs.getString(tipo));
                station.setHabilitado(rs.getString(habilitado));

                rows.add(station);
            }

            return rows;
        } finally {
            // Closes the cursor from the out parameter, or the result set from the call, even when
            // mapping fails.
            rs.close();
        }
    }
}
