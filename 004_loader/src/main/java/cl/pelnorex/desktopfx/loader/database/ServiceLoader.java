package cl.pelnorex.desktopfx.loader.database;

import cl.pelnorex.desktopfx.loader.AppUtil;
import cl.pelnorex.desktopfx.loader.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * Utility to store, delete and unload services in a database using a JDBC connection.
 * The service files are validated before storage and service names are stored in uppercase.
 *
 */
final class ServiceLoader extends AbstractDesktopObjectDao {

	/**
	 * Creates a new service loader.
	 *
	 * @param jdbcUrl the JDBC URL used
	 */
	ServiceLoader(final String jdbcUrl) {
		super(jdbcUrl, ItemType.SERVICE);
	}

	/**
	 * Loads, validates and stores a service file into database.
	 *
	 * @param serviceName name of the service
	 * @param inputFile   input file
	 */
	@Override
	final void load(final String serviceName, final File inputFile) throws Exception {
		// Service names are always stored in uppercase, and unload() compares against the
		// uppercased argument to match.
		final String dbName = serviceName.toUpperCase();
		// The file is validated against service.xsd before any connection is opened, so a file
		// that fails validation never reaches the database.
		final byte[] dbBytes = AppUtil.toBytes(AppUtil.validateFile(inputFile, Main.class.getResource("res/service.xsd")));
		try (final Connection conn = this.connect()) {
			// An update count of exactly one means an existing row was replaced. Otherwise an
			// insert is tried, and anything but one inserted row is reported as an SQLException.
			if (this.updateBytes(conn, dbName, dbBytes) == 1) {
				System.out.printf("Updated service '%s'%n", dbName);
			} else if (this.insert(conn, dbName, dbBytes) == 1) {
				System.out.printf("Inserted service '%s'%n", dbName);
			} else {
				throw new SQLException("Could not load service: " + dbName);
			}
		}
	}

	/**
	 * Deletes one or all services from database.
	 *
	 * @param name name of the service to delete, or '*' for all
	 */
	@Override
	final void delete(final String name) throws Exception {
		try (final Connection conn = this.connect()) {
			final int deleted;
			// The literal "*" selects every service; any other value goes to deleteByName as
			// given.
			if ("*".equals(name)) {
				deleted = this.deleteAll(conn);
			} else {
				deleted = this.deleteByName(conn, name);
			}
			System.out.printf("Deleted %d services%n", deleted);
		}
	}

	/**
	 * Unloads one or all services from database, depending on name parameter.
	 *
	 * @param name the name of the service to unload, or wildcard '*'
	 */
	@Override
	final void unload(final String name) throws Exception {
		final boolean isWildCardName = "*".equals(name);
		try (final Connection conn = this.connect()) {
			final List<String> names;
			// Names are sorted so services are unloaded and reported in alphabetical order.
			Collections.sort(names = this.listNames(conn));
			for (final String dbName : names) {
				if (isWildCardName || name.toUpperCase().equals(dbName)) {
					final String service = AppUtil.fromBytes(this.loadBytes(conn, dbName));
					// The file is written to the working directory and overwrites any existing
					// file, e.g. "ORDERS" becomes "orders.txt".
					final String outputPath = dbName.toLowerCase() + ".txt";
					try (final FileOutputStream stream = new FileOutputStream(outputPath);
						 final Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
						writer.write(AppUtil.formatText(service));
					}
					System.out.printf("Unloaded service '%s' into '%s'%n", dbName, outputPath);
				}
			}
		}
	}

}
