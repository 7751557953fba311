/*
 * Stores plugin XML definitions in the DESKTOPFX_PLUGIN table over JDBC, picking one of five SQL
 * dialects by the inherited driverType. load normalizes and validates a plugin name, removes rows
 * for other numbered versions of the same plugin, then updates or inserts the XML. delete removes
 * one row or, for "*", every row, and unload writes the stored XML of matching rows to text files.
 * Each public operation opens its own connection and closes it when done, while each private
 * helper runs one statement on the connection it is given.
 */
package cl.pelnorex.desktopfx.loader.database;

import cl.pelnorex.desktopfx.loader.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PluginStore extends JdbcLoader {

	/**
	 * Letters, optional digits, a hyphen, then the rest; for "ABC12-CORE" group 1 is "ABC" and
	 * group 2 is "CORE", and since the letters cannot include a hyphen "ABC-X-Y" splits as "ABC"
	 * and "X-Y".
	 */
	private static final Pattern NAME_PATTERN = Pattern.compile("^([A-Z]+)[0-9]*-(.+)$", Pattern.CASE_INSENSITIVE);

	PluginStore(String jdbcUrl) {
		super(jdbcUrl);
	}

	@Override
	final void load(String key, File localFile) throws Exception {
		// "abc12_core" becomes "ABC12-CORE"; the stored name, the version match and the update or
		// insert all use this form.
		key = key.toUpperCase().replace('_', '-');

		Matcher matcher;

		if (!(matcher = NAME_PATTERN.matcher(key)).matches()) {
			throw new IllegalArgumentException("Invalid plugin name: " + key);
		}

		final String prefix = matcher.group(1);
		final String suffix = matcher.group(2);

		final String xml = AppUtil.readXml(localFile);

		try (Connection con = connect()) {

			int rc;

			// removes other versions of the same plugin (same prefix and suffix, any number)
			final String likeName = prefix + "%-" + suffix;

			// The match is case-sensitive and must cover the whole name, so loading "ABC12-CORE"
			// removes "ABC-CORE" and "ABC7-CORE" but keeps "ABCD-CORE" and "ABC7-CORE-X"; quoting
			// keeps regex characters in the suffix literal.
			final Pattern versionPattern = Pattern.compile(Pattern.quote(prefix) + "[0-9]*-" + Pattern.quote(suffix));

			rc = 0;
			// Names are filtered in Java rather than with SQL LIKE, and the key itself is skipped
			// so its row stays for the update below; likeName only appears in the message.
			for (String name : selectNames(con)) {
				if (!key.equals(name) && versionPattern.matcher(name).matches()) {
					rc += deleteByName(con, name);
				}
			}

			if (rc > 0) {
				System.out.printf("Deleted %d plugins like '%s'%n", rc, likeName);
			}

			// The insert runs only when the update does not report exactly one changed row, and an
			// insert that also does not report one row ends in SQLException.
			if (updateXml(con, key, xml) == 1) {

				System.out.printf("Updated plugin '%s'%n", key);
			} else {
				if (insertXml(con, key, xml) == 1) {

					System.out.printf("Inserted plugin '%s'%n", key);
				} else {
					throw new SQLException("Could not load Plugin: " + key);
				}
			}
		}
	}

	@Override
	final void delete(String key) throws Exception {

		try (Connection con = connect()) {

			int rc;

			// The key is compared exactly, without the upper-casing and underscore replacement
			// that load applies.
			if ("*".equals(key)) {
				rc = deleteAll(con);
			} else {
				rc = deleteByName(con, key);
			}

			System.out.printf("Deleted %d plugins%n", rc);

		}
	}

	@Override
	final void unload(String key) throws Exception {

		final boolean all = "*".equals(key);

		try (Connection con = connect()) {

			List<String> names = selectNames(con);

			// Sorting in place on the ArrayList from selectNames makes files and messages come out
			// in alphabetical name order.
			Collections.sort(names);

			for (String name : names) {

				// Any key other than "*" is normalized as in load before being compared with each
				// stored name.
				if (all || key.toUpperCase().replace('_', '-').equals(name)) {

					final String xml = selectXml(con, name);
					// The relative path resolves against the working directory, and
					// FileOutputStream overwrites an existing file of that name.
					final String path = name.toLowerCase() + ".txt";

					try (FileOutputStream fos = new FileOutputStream(path);
							Writer w = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {

						w.write(AppUtil.formatXml(xml));
					}

					System.out.printf("Unloaded plugin '%s' into '%s'%n", name, path);
				}
			}
		}
	}

	/**
	 * Returns the row count from executeUpdate; types 4 and 5 qualify the table with the dbo
	 * schema, and any unknown driverType throws before a statement is prepared, as in every helper
	 * below.
	 */
	private int deleteAll(Connection con) throws SQLException {

		String sql = null;

		switch (driverType) {
		case 1:
			sql = "DELETE FROM DESKTOPFX_PLUGIN";
			break;
		case 2:
			sql = "DELETE FROM DESKTOPFX_PLUGIN";
			break;
		case 3:
			sql = "DELETE FROM DESKTOPFX_PLUGIN";
			break;
		case 4:
			sql = "DELETE FROM dbo.DESKTOPFX_PLUGIN";
			break;
		case 5:
			sql = "DELETE FROM dbo.DESKTOPFX_PLUGIN";
			break;
		default:
			throw new IllegalArgumentException("Unknown database type: " + driverType);
		}

		try (PreparedStatement ps = con.prepareStatement(sql)) {

			return ps.executeUpdate();
		}
	}

	/**
	 * Returns the number of rows whose NAME equals the argument exactly, zero when none matches.
	 */
	private int deleteByName(Connection con, String name) throws SQLException {

		String sql = null;

		switch (driverType) {
		case 1:
			sql = "DELETE FROM DESKTOPFX_PLUGIN WHERE NAME=?";
			break;
		case 2:
			sql = "DELETE FROM DESKTOPFX_PLUGIN WHERE NAME=?";
			break;
		case 3:
			sql = "DELETE FROM DESKTOPFX_PLUGIN WHERE NAME=?";
			break;
		case 4:
			sql = "DELETE FROM dbo.DESKTOPFX_PLUGIN WHERE NAME=?";
			break;
		case 5:
			sql = "DELETE FROM dbo.DESKTOPFX_PLUGIN WHERE NAME=?";
			break;
		default:
			throw new IllegalArgumentException("Unknown database type: " + driverType);
		}

		try (PreparedStatement ps = con.prepareStatement(sql)) {

			ps.setString(1, name);

			return ps.executeUpdate();
		}
	}

	/**
	 * XML is bound first and NAME second to match the placeholders, and MODIFIED gets the
	 * dialect's current-time function.
	 */
	private int updateXml(Connection con, String name, String xml) throws SQLException {

		String sql = null;

		switch (driverType) {
		case 1:
			sql = "UPDATE DESKTOPFX_PLUGIN SET XML=?,MODIFIED=NOW(3) WHERE NAME=?";
			break;
		case 2:
			sql = "UPDATE DESKTOPFX_PLUGIN SET XML=?,MODIFIED=SYSDATE WHERE NAME=?";
			break;
		case 3:
			sql = "UPDATE DESKTOPFX_PLUGIN SET XML=?,MODIFIED=NOW() WHERE NAME=?";
			break;
		case 4:
			sql = "UPDATE dbo.DESKTOPFX_PLUGIN SET XML=?,MODIFIED=GETDATE() WHERE NAME=?";
			break;
		case 5:
			sql = "UPDATE dbo.DESKTOPFX_PLUGIN SET XML=?,MODIFIED=GETDATE() WHERE NAME=?";
			break;
		default:
			throw new IllegalArgumentException("Unknown database type: " + driverType);
		}

		try (PreparedStatement ps = con.prepareStatement(sql)) {

			ps.setString(1, xml);
			ps.setString(2, name);

			return ps.executeUpdate();
		}
	}

	/**
	 * New rows are enabled (ENABLED=1); type 2 takes ID from the DESKTOPFX_PLUGIN_SQ sequence,
	 * while the other statements give no ID.
	 */
	private int insertXml(Connection con, String name, String xml) throws SQLException {

		String sql = null;

		switch (driverType) {
		case 1:
			sql = "INSERT INTO DESKTOPFX_PLUGIN (NAME,ENABLED,XML,MODIFIED) VALUES (?,1,?,NOW(3))";
			break;
		case 2:
			sql = "INSERT INTO DESKTOPFX_PLUGIN (ID,NAME,ENABLED,XML,MODIFIED) VALUES (DESKTOPFX_PLUGIN_SQ.NEXTVAL,?,1,?,SYSDATE)";
			break;
		case 3:
			sql = "INSERT INTO DESKTOPFX_PLUGIN (NAME,ENABLED,XML,MODIFIED) VALUES (?,1,?,NOW())";
			break;
		case 4:
			sql = "INSERT INTO dbo.DESKTOPFX_PLUGIN (NAME,ENABLED,XML,MODIFIED) VALUES (?,1,?,GETDATE())";
			break;
		case 5:
			sql = "INSERT INTO dbo.DESKTOPFX_PLUGIN (NAME,ENABLED,XML,MODIFIED) VALUES (?,1,?,GETDATE())";
			break;
		default:
			throw new IllegalArgumentException("Unknown database type: " + driverType);
		}

		try (PreparedStatement ps = con.prepareStatement(sql)) {

			ps.setString(1, name);
			ps.setString(2, xml);

			return ps.executeUpdate();
		}
	}

	/**
	 * Returns the XML of the first row with that name, or null when no row matches.
	 */
	private String selectXml(Connection con, String name) throws SQLException {

		String sql = null;

		switch (driverType) {
		case 1:
			sql = "SELECT XML FROM DESKTOPFX_PLUGIN WHERE NAME=?";
			break;
		case 2:
			sql = "SELECT XML FROM DESKTOPFX_PLUGIN WHERE NAME=?";
			break;
		case 3:
			sql = "SELECT XML FROM DESKTOPFX_PLUGIN WHERE NAME=?";
			break;
		case 4:
			sql = "SELECT XML FROM dbo.DESKTOPFX_PLUGIN WHERE NAME=?";
			break;
		case 5:
			sql = "SELECT XML FROM dbo.DESKTOPFX_PLUGIN WHERE NAME=?";
			break;
		default:
			throw new IllegalArgumentException("Unknown database type: " + driverType);
		}

		try (PreparedStatement ps = con.prepareStatement(sql)) {

			ps.setString(1, name);

			try (ResultSet rs = ps.executeQuery()) {

				String xml = null;

				if (rs.next()) {
					xml = rs.getString(1);
				}
				return xml;
			}
		}
	}

	/**
	 * Collects every NAME into a new ArrayList, empty when the table has no rows.
	 */
	private List<String> selectNames(Connection con) throws SQLException {

		String sql = null;

		switch (driverType) {
		case 1:
			sql = "SELECT NAME FROM DESKTOPFX_PLUGIN";
			break;
		case 2:
			sql = "SELECT NAME FROM DESKTOPFX_PLUGIN";
			break;
		case 3:
			sql = "SELECT NAME FROM DESKTOPFX_PLUGIN";
			break;
		case 4:
			sql = "SELECT NAME FROM dbo.DESKTOPFX_PLUGIN";
			break;
		case 5:
			sql = "SELECT NAME FROM dbo.DESKTOPFX_PLUGIN";
			break;
		default:
			throw new IllegalArgumentException("Unknown database type: " + driverType);
		}

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			try (ResultSet rs = ps.executeQuery()) {

				final List<String> names = new ArrayList<String>();

				while (rs.next()) {
					names.add(rs.getString(1));
				}
				return names;
			}
		}
	}
}
