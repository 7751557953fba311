package cl.pelnorex.desktopfx.loader.db;

import cl.pelnorex.desktopfx.loader.i18n.I18n;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Base class for database vendors.
 *
 */
abstract class DatabaseType {

	private final BigDecimal scale;
	private final String displayName;
	/**
	 * Sent as the value of the vendor-specific application property key passed to connect().
	 */
	private String appName = "PELNOREX DesktopFX Loader";

	/**
	 * The connection is null while disconnected. url, schema and user are set only after a
	 * successful connect and are cleared by disconnect().
	 */
	private Connection connection;
	private String schema;
	private String user;
	private String url;

	/**
	 * Creates a new database type.
	 *
	 * @param displayName display name
	 * @param scale       the decimal scale
	 */
	DatabaseType(final String displayName, final BigDecimal scale) {
		this.displayName = displayName;
		this.scale = scale;
	}

	/**
	 * Returns the user-friendly representation for this database vendor.
	 *
	 * @return the user-friendly representation for this database vendor
	 */
	@Override
	public final String toString() {
		return this.displayName;
	}

	/**
	 * Returns the decimal scale used by this database type.
	 *
	 * @return the decimal scale used by this database type
	 */
	final BigDecimal getScale() {
		return this.scale;
	}

	/**
	 * Returns the JDBC URL used by this database type.
	 *
	 * @return the JDBC URL used by this database type
	 */
	final String getUrl() throws SQLException {
		return this.url;
	}

	/**
	 * Returns the schema name used by this database type.
	 *
	 * @return the schema name used by this database type
	 */
	String getSchema() throws SQLException {
		return this.schema;
	}

	/**
	 * Returns the user name used by this database type.
	 *
	 * @return the user name used by this database type
	 */
	String getUser() throws SQLException {
		return this.user;
	}

	/**
	 * Returns the current schema name for this connection.
	 *
	 * @return the current schema name
	 */
	final String currentSchema() throws SQLException {
		final Connection conn;
		// Returns null rather than failing when there is no open connection.
		if ((conn = this.connection) != null) {
			return conn.getSchema();
		}
		return null;
	}

	/**
	 * Returns the current catalog name for this connection.
	 *
	 * @return the current catalog name
	 */
	String currentCatalog() throws SQLException {
		final Connection conn;
		if ((conn = this.connection) != null) {
			return conn.getCatalog();
		}
		return null;
	}

	/**
	 * Creates and prepares the specified SQL and returns the statement instance.
	 *
	 * @param sql the statement to create
	 * @return the prepared statement
	 * @throws SQLException if the statement cannot be created
	 */
	final PreparedStatement prepare(final String sql) throws SQLException {
		// Calling this while disconnected throws NullPointerException, because connection is null
		// then.
		return this.connection.prepareStatement(sql);
	}

	/**
	 * Returns the result of the specified column in the first row set,
	 * or null if there are no rows available.
	 *
	 * @param sql the SQL query to execute
	 * @return the string result available in the first row of the query
	 * @throws SQLException if the SQL statement throws such exception
	 */
	final String queryString(final String sql) throws SQLException {
		// Only the first column of the first row is read; further rows are ignored. A SQL NULL
		// value also gives null.
		String found = null;
		try (final PreparedStatement statement = this.prepare(sql)) {
			try (final ResultSet resultSet = statement.executeQuery()) {
				if (resultSet != null && resultSet.next()) {
					found = resultSet.getString(1);
				}
			}
		}
		return found;
	}

	/**
	 * Connects to the database using the specified server address, database name and user credentials.
	 *
	 * @param serverAddress the server address to connect to
	 * @param databaseName  the database name to use
	 * @param userName      the user name
	 * @param password      the user password
	 * @throws java.sql.SQLException if the method fails with a SQLException
	 */
	abstract void connectTo(final String serverAddress, final String databaseName,
							final String userName, final String password) throws SQLException;

	/**
	 * Establishes a connection. Properties are read from the originUrl parameter.
	 *
	 * @param newUrl     the new url to use, without properties
	 * @param originUrl  the original url, including properties
	 * @param schemaName the schema name to use
	 * @param userName   the user name to use
	 * @param password   the password to use
	 * @param appKey     the application property key to use
	 */
	final void connect(final String newUrl, final String originUrl, final String schemaName,
					   final String userName, final String password, final String appKey) throws SQLException {
		// Any previous connection is closed and url, schema and user are reset first, so a failed
		// connect leaves this type disconnected.
		this.disconnect();
		int index;
		final Properties properties = new Properties();
		// Query pairs are taken from originUrl only. A '?' at position 0 is ignored, and a pair
		// without a key before '=' is dropped. For example, "?ssl=true&a%20b=c" gives ssl=true and
		// "a b"=c; a repeated key keeps its last value.
		if ((index = originUrl.indexOf('?')) > 0) {
			for (final String propStr : originUrl.substring(index + 1).split("&")) {
				if ((index = propStr.indexOf("=")) > 0) {
					final String keyStr = propStr.substring(0, index);
					final String valStr = propStr.substring(index + 1);
					properties.setProperty(decodeComponent(keyStr.trim()), decodeComponent(valStr.trim()));
				}
			}
		}
		// These are set after the URL pairs, so the application key, user and password override
		// values of the same name from the URL.
		if (appKey != null && !appKey.isEmpty()) {
			properties.setProperty(appKey, this.appName);
		}
		if (userName != null && !userName.isEmpty()) {
			properties.setProperty("user", userName);
		}
		if (password != null && !password.isEmpty()) {
			properties.setProperty("password", password);
		}
		// The subclass hook runs last, so it can override any property set above.
		this.applyProperties(properties);
		this.connection = DriverManager.getConnection(newUrl, properties);
		// With autocommit on, every statement commits immediately. url, schema and user are
		// recorded only after the connection succeeds.
		this.connection.setAutoCommit(true);
		// Connection established!
		this.url = newUrl;
		this.schema = schemaName;
		this.user = userName;
	}

	/**
	 * Default no-op
	 *
	 * @param properties the properties to apply
	 */
	void applyProperties(final Properties properties) {
		// nop
	}

	/**
	 * Disconnects from the current database.
	 *
	 * @throws java.sql.SQLException if disconnect fails
	 */
	final void disconnect() throws SQLException {
		final Connection conn;
		if ((conn = this.connection) != null) {
			// The field is cleared before close(), so even if close throws, the failed connection
			// is no longer referenced.
			this.connection = null;
			conn.close();
		}
		this.url = this.schema = this.user = null;
	}

	/**
	 * Returns the driver used by this database type.
	 *
	 * @return the driver used by this database type
	 */
	abstract String getDriverName();

	/**
	 * Returns the URL template used by this database type.
	 *
	 * @return the URL template used by this database type
	 */
	abstract String getUrlTemplate();

	/**
	 * Returns the schema query used by this database type.
	 *
	 * @return the schema query used by this database type
	 */
	abstract String getSchemaQuery();

	/**
	 * Returns the table list query used by this database type.
	 *
	 * @return the table list query used by this database type
	 */
	abstract String getTableListQuery();

	/**
	 * Returns the view list query used by this database type.
	 *
	 * @return the view list query used by this database type
	 */
	abstract String getViewListQuery();

	/**
	 * Returns the procedure list query used by this database type.
	 *
	 * @return the procedure list query used by this database type
	 */
	abstract String getProcedureListQuery();

	/**
	 * Returns the sequence query used by this database type.
	 *
	 * @return the sequence query used by this database type
	 */
	abstract String getSequenceQuery();

	/**
	 * Returns the identifier quote to use with schemas, tables and columns for this database type.
	 *
	 * @return the identifier quote to use
	 */
	abstract String getIdentifierQuote();

	/**
	 * Decodes the passed String using the UTF-8 charset.
	 *
	 * @param string the string to decode
	 * @return the decoded string
	 * @throws InternalError in the unlikely case there is no UTF-8 charset
	 */
	private static String decodeComponent(final String string) {
		try {
			// URLDecoder turns '+' into a space and decodes %XX sequences; a malformed '%' escape
			// throws IllegalArgumentException.
			return java.net.URLDecoder.decode(string, "UTF-8");
		} catch (final java.io.UnsupportedEncodingException ex) {
			throw new InternalError("UTF-8 is not available");
		}
	}

	/**
	 * Load the specified class name into the JVM.
	 *
	 * @param jdbcClassName the driver class to load
	 * @throws RuntimeException in case of failure to load the class
	 */
	static final void loadDriver(final String jdbcClassName) {
		try {
			Class.forName(jdbcClassName);
		} catch (final Throwable thr) {
			// Any Throwable raised while loading, including linkage errors, is reported as an
			// IllegalStateException with a translated message.
			throw new IllegalStateException(I18n.translate("LoadDrivError", jdbcClassName));
		}
	}

	/**
	 * Returns the JDBC URL without properties.
	 *
	 * @param originalJdbcUrl the complete JDBC URL
	 * @return the JDBC URL without properties
	 */
	static final String stripQuery(final String originalJdbcUrl) {
		final int index;
		if ((index = originalJdbcUrl.indexOf('?')) >= 0) {
			return originalJdbcUrl.substring(0, index);
		}
		return originalJdbcUrl;
	}

}
