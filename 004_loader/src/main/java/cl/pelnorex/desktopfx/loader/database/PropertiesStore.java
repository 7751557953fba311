/*
 * Keeps Properties in the database as serialized bytes through the DAO methods it inherits for the
 * PROPERTIES item type. load serializes a local properties file and updates the row under the
 * upper-cased key, inserting when the update does not report exactly one row; delete removes one
 * name or, for "*", all; unload turns matching rows back into text files.
 */
package cl.pelnorex.desktopfx.loader.database;

import cl.pelnorex.desktopfx.loader.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

final class PropertiesStore extends AbstractDesktopObjectDao {

	PropertiesStore(String jdbcUrl) {
		super(jdbcUrl, ItemType.PROPERTIES);
	}

	@Override
	final void load(String key, File localFile) throws Exception {
		// Only upper-cased; unlike plugin names, underscores are kept.
		key = key.toUpperCase();

		Properties props = AppUtil.loadProperties(localFile);

		byte[] bytes = AppUtil.serializeProperties(props);

		try (Connection con = connect()) {

			if (updateBytes(con, key, bytes) == 1) {

				System.out.printf("Updated properties '%s'%n", key);

			} else {

				if (insert(con, key, bytes) == 1) {

					System.out.printf("Inserted properties '%s'%n", key);

				} else {
					throw new SQLException("Could not load properties: " + key);
				}
			}
		}
	}

	@Override
	final void delete(String key) throws Exception {

		try (Connection con = connect()) {

			int rc;

			if ("*".equals(key)) {
				rc = deleteAll(con);
			} else {
				rc = deleteByName(con, key);
			}

			System.out.printf("Deleted %d properties%n", rc);
		}
	}

	@Override
	final void unload(String key) throws Exception {

		final boolean all = "*".equals(key);

		try (Connection con = connect()) {

			List<String> names = listNames(con);

			Collections.sort(names);

			for (String name : names) {

				if (all || key.toUpperCase().equals(name)) {

					final byte[] bytes = loadBytes(con, name);
					// The stored bytes must deserialize to a Properties object, or the cast throws
					// ClassCastException.
					final Properties props = (Properties) AppUtil.deserializeObject(bytes);
					final String str = AppUtil.propertiesToString(props);
					final String path = name.toLowerCase() + ".txt";

					try (FileOutputStream fos = new FileOutputStream(path)) {

						// ISO-8859-1 is the encoding Properties.load(InputStream) reads.
						byte[] raw = str.getBytes(StandardCharsets.ISO_8859_1);

						fos.write(raw, 0, raw.length);
					}

					System.out.printf("Unloaded properties '%s' into '%s'%n", name, path);
				}
			}
		}
	}
}
