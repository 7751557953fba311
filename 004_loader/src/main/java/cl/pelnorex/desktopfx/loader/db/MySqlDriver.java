package cl.pelnorex.desktopfx.loader.db;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Clase principal para conectarse a una base de datos MySql.
 */
final class MySqlDriver extends DatabaseType {
    /**
     * Crea un nuevo driver para conectarse a una instancia de MySQL Server.
     */
    MySqlDriver() {
        super("MySQL Server", BigDecimal.ZERO);
    }

    /**
     * Obtiene la conexi\u00f3n JDBC hacia la base de datos seg\u00fan los datos indicados.
     */
    @Override
    final void connectTo(String host, String dbName, String login, String password) throws SQLException {
        String url;
        final String server;
        loadDriver("com.mysql.cj.jdbc.Driver");
        // Only the URL uses the stripped value, while the unmodified host is passed on to connect.
        server = stripQuery(host);
        url = "jdbc:mysql://" + server;
        if (server.indexOf(':') == -1) {
            url += ":3306";
        }
        // A null or empty database name falls back to a fixed default.
        if (dbName == null || dbName.isEmpty()) {
            dbName = "ecubas";
        }
        connect(url + '/' + dbName, host, dbName, login, password, null);
    }

    /**
     * Establece las propiedades adicionales requeridas por el driver.
     */
    @Override
    final void applyProperties(Properties props) {
        // This property is always overwritten, unlike serverTimezone below.
        props.setProperty("connectionAttributes", "program_name:Acme DesktopFX Loader");
        // A timezone already set is kept. Otherwise the JVM default zone ID is sent, for example
        // America/Santiago.
        if (props.getProperty("serverTimezone") == null) {
            props.setProperty("serverTimezone", TimeZone.getDefault().getID());
        }
    }

    /**
     * Retorna el nombre de la base de datos actual.
     */
    @Override
    final String getSchema() throws SQLException {
        final String s;
        // If the query yields null, the superclass value is used.
        if ((s = queryString("SELECT DATABASE()")) != null) {
            return s;
        } else {
            return super.getSchema();
        }
    }

    /**
     * Retorna el nombre del usuario actual.
     */
    @Override
    final String getUser() throws SQLException {
        final String s;
        // If the query yields null, the superclass value is used.
        if ((s = queryString("SELECT CURRENT_USER()")) != null) {
            return s;
        } else {
            return super.getUser();
        }
    }

    /**
     * Obtiene la consulta SQL que usa el driver actual para buscar los objetos almacenados.
     */
    @Override
    final String getDriverName() {
        // LOGIN_ID and TYPE are bound by ObjectType.bindQuery, and the columns are read by
        // position in readItem.
        return "SELECT ID,NAME,BYTES FROM DESKTOPFX_OBJECT WHERE LOGIN_ID=? AND TYPE=? ORDER BY NAME";
    }

    /**
     * Retorna la instrucción SQL usada para actualizar un registro dentro de la tabla respectiva.
     */
    @Override
    final String getUrlTemplate() {
        // MODIFIED uses NOW(3), which keeps milliseconds, whereas the plugin statements use NOW().
        return "UPDATE DESKTOPFX_OBJECT SET BYTES=?,MODIFIED=NOW(3) WHERE LOGIN_ID=? AND TYPE=? AND NAME=?";
    }

    /**
     * Retorna la instrucción SQL usada para almacenar un objeto dentro de la tabla respectiva.
     */
    @Override
    final String getSchemaQuery() {
        return "INSERT INTO DESKTOPFX_OBJECT (LOGIN_ID,TYPE,NAME,BYTES,MODIFIED) VALUES (?,?,?,?,NOW(3))";
    }

    /**
     * Retorna la instrucción SQL usada para eliminar un objeto almacenado.
     */
    @Override
    final String getTableListQuery() {
        return "DELETE FROM DESKTOPFX_OBJECT WHERE ID=?";
    }

    /**
     * Retorna la instrucción SQL usada para listar los plugins almacenados.
     */
    @Override
    final String getViewListQuery() {
        return "SELECT ID,NAME,XML FROM DESKTOPFX_PLUGIN ORDER BY NAME";
    }

    /**
     * Retorna la instrucción SQL utilizada para actualizar los datos XML que definen un plugin.
     */
    @Override
    final String getProcedureListQuery() {
        return "UPDATE DESKTOPFX_PLUGIN SET XML=?,MODIFIED=NOW() WHERE NAME=?";
    }

    /**
     * Retorna la instrucción SQL usada para insertar los datos XML que definen un plugin.
     */
    @Override
    final String getSequenceQuery() {
        // New plugins are always stored with ENABLED set to 1.
        return "INSERT INTO DESKTOPFX_PLUGIN (NAME,ENABLED,XML,MODIFIED) VALUES (?,1,?,NOW())";
    }

    /**
     * Retorna la instrucción SQL utilizada para eliminar un plugin almacenado.
     */
    @Override
    final String getIdentifierQuote() {
        return "DELETE FROM DESKTOPFX_PLUGIN WHERE ID=?";
    }
}
