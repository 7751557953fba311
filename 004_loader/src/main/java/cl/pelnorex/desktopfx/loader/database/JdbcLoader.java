package cl.pelnorex.desktopfx.loader.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Base class for JDBC connection utilities, provides common utility methods.
 *
 */
abstract class JdbcLoader {

	final static int driverMySql = 1;
	final static int driverOracle = 2;
	final static int driverPostgreSQL = 3;
	final static int driverSqlServer = 4;
	final static int driverSybase = 5;
	final static java.math.BigDecimal NUMBER1 = java.math.BigDecimal.ONE;
	final static java.math.BigDecimal NUMBER0 = java.math.BigDecimal.ZERO;

	final java.math.BigDecimal loginId;
	final int driverType;
	private final String url;

	/**
	 * Creates a new JdbcLoader.
	 *
	 * @param jdbcUrl the JDBC URL to use
	 */
	JdbcLoader(final String jdbcUrl) {
		super();
		// A null or empty URL is rejected before any prefix check, so every later branch can
		// assume a non-empty string.
		if (jdbcUrl == null || jdbcUrl.isEmpty()) {
			throw new NullPointerException("JDBC URL is null or empty");
		}
		this.url = jdbcUrl;
		final String className;
		if (jdbcUrl.startsWith("jdbc:mysql:")) {
			this.driverType = driverMySql;
			this.loginId = NUMBER0;
			className = "com.mysql.cj.jdbc.Driver";
		} else if (jdbcUrl.startsWith("jdbc:oracle:")) {
			this.driverType = driverOracle;
			this.loginId = NUMBER0;
			className = "oracle.jdbc.OracleDriver";
		} else if (jdbcUrl.startsWith("jdbc:postgresql:")) {
			this.driverType = driverPostgreSQL;
			this.loginId = NUMBER0;
			className = "org.postgresql.Driver";
		} else if (jdbcUrl.startsWith("jdbc:sqlserver:")) {
			this.driverType = driverSqlServer;
			this.loginId = NUMBER0;
			className = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		} else if (jdbcUrl.startsWith("jdbc:jtds:sybase:")) {
			this.driverType = driverSybase;
			// Only the jTDS Sybase URL sets loginId to one; every other supported prefix sets it
			// to zero.
			this.loginId = NUMBER1;
			className = "net.sourceforge.jtds.jdbc.Driver";
		} else {
			// Any URL that matches none of the five prefixes fails here, before any driver class
			// is looked up.
			throw new IllegalArgumentException("Unsupported JDBC URL: [" + jdbcUrl + "]");
		}
		try {
			// Loading the driver class registers it with DriverManager. A missing driver therefore
			// fails at construction as an IllegalArgumentException, not later inside connect().
			Class.forName(className);
		} catch (final ClassNotFoundException error) {
			throw new IllegalArgumentException("Could not load JDBC driver: " + className, error);
		}
	}

	/**
	 * Connects using the JDBC URL, returns the Connection instance.
	 *
	 * @return the new connection
	 */
	final Connection connect() throws SQLException {
		// User and password are passed as null, so credentials and options must be carried inside
		// the JDBC URL itself.
		return DriverManager.getConnection(this.url, null, null);
	}

	/**
	 * Performs the load phase.
	 *
	 * @param objectName the object name, project name, service name, etc.
	 * @param objectFile the object definition file, project file, etc.
	 */
	abstract void load(final String objectName, final File objectFile) throws Exception;

	/**
	 * Performs the delete phase.
	 *
	 * @param objectName the object name, project name, service name, etc.
	 */
	abstract void delete(final String objectName) throws Exception;

	/**
	 * Performs the unload phase.
	 *
	 * @param objectName the object name, project name, service name, etc.
	 */
	abstract void unload(final String objectName) throws Exception;

}
