/*
 * Drives the command-line loader by setting system properties and calling Main.main. It also
 * checks the stores the loader uses directly: MenuItem, PropertiesStore, PluginStore and
 * ServiceLoader. Most tests run once against PostgreSQL and once against MariaDB. Each test
 * instance uses its own generated name, so runs on a shared database do not collide. The last test
 * only checks that other JDBC URLs fail with SQLException when connecting.
 */
package cl.pelnorex.desktopfx.loader.database;

import static org.junit.jupiter.api.Assertions.*;

import cl.pelnorex.desktopfx.loader.Main;
import cl.pelnorex.desktopfx.util.Convert;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The command-line loader (Main with -Djdbc=...) and the rules it rests on,
 * against the PostgreSQL and MariaDB databases that .ci/run starts.
 */
class ItemLauncherTest {

	private static final String PG = "jdbc:postgresql://localhost:5432/desktopfx?user=desktopfx&password=desktopfx";
	private static final String MY = "jdbc:mysql://localhost:3306/desktopfx?user=desktopfx&password=desktopfx";
	/**
	 * These are all the properties the CLI is given here. System properties are process-wide, so
	 * each one is cleared after every test to keep settings from leaking into the next.
	 */
	private static final String[] KEYS = { "jdbc", "type", "oper", "files", "item", "file" };

	@TempDir
	Path dir;
	/**
	 * The name is T plus System.nanoTime in base 36, upper-cased. Tests often pass it lower-cased
	 * to show the stores match names regardless of case.
	 */
	private final String name = "T" + Long.toString(System.nanoTime(), 36).toUpperCase();

	@AfterEach
	void clear() {
		for (String key : KEYS) {
			System.clearProperty(key);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, MY })
	void commandLineLoadsUnloadsAndDeletes(String url) throws Exception {
		// Both files live in the working directory, not the temp dir. The files pattern is matched
		// there and unload writes name.txt there, so finally removes them.
		Path glob = Path.of(name.toLowerCase() + ".xml"), unloaded = Path.of(name.toLowerCase() + ".txt");
		try {
			Files.writeString(glob, "<menu text='M'/>");
			// The glob load stores the empty menu, and the item load of the same name replaces it.
			// The unload must therefore show m.xml's leaf, indented by two spaces.
			cli(url, "menu", "load", "files", name.toLowerCase() + ".*");
			cli(url, "menu", "load", "item", name, "file", write("m.xml", "<menu text='M'><leaf name='a'/></menu>").getPath());
			cli(url, "menu", "unload", "item", name.toLowerCase());
			assertEquals("<menu text=\"M\">\n  <leaf name=\"a\"/>\n</menu>", Files.readString(unloaded).trim());
			cli(url, "menu", "delete", "item", name);
			try (Connection c = new MenuItem(url).connect()) {
				assertTrue(new MenuItem(url).listNames(c).stream().noneMatch(name::equals));
			}
		} finally {
			Files.deleteIfExists(glob);
			Files.deleteIfExists(unloaded);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, MY })
	void loadUpdatesAnExistingObjectElseInsertsIt(String url) throws Exception {
		PropertiesStore store = new PropertiesStore(url);
		// The lower-case and upper-case loads address one row: the first inserts, the second
		// updates. Exactly one name matches, and its property reads 2, not 1.
		store.load(name.toLowerCase(), write("a.properties", "a=1\n"));
		store.load(name, write("a.properties", "a=2\n"));
		try (Connection c = store.connect()) {
			assertEquals(1, store.listNames(c).stream().filter(name::equals).count());
			assertEquals("2", ((Properties) Convert.unserializeObject(store.loadBytes(c, name))).getProperty("a"));
		} finally {
			store.delete(name);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, MY })
	void pluginNameRuleAndOldVersionCleanup(String url) throws Exception {
		PluginStore store = new PluginStore(url);
		File xml = write("p.xml", "<resources/>");
		// A plugin file name without an underscore after its prefix is refused. With one, the
		// prefix is upper-cased and joined to the rest by a hyphen, so plugin_T1 becomes
		// PLUGIN-T1.
		assertThrows(IllegalArgumentException.class, () -> store.load("plugin" + name, xml));
		store.load("plugin_" + name, xml);
		store.load("other_" + name, xml);
		store.load("pluginx_" + name, xml);
		assertEquals(List.of("OTHER-" + name, "PLUGIN-" + name, "PLUGINX-" + name), plugins(store));
		// Loading PLUGIN2 takes the place of PLUGIN, while PLUGINX and OTHER stay. Only the
		// earlier version of the same base name is removed.
		store.load("plugin2_" + name, xml);
		assertEquals(List.of("OTHER-" + name, "PLUGIN2-" + name, "PLUGINX-" + name), plugins(store));
		store.delete("OTHER-" + name);
		store.delete("PLUGIN2-" + name);
		store.delete("PLUGINX-" + name);
		assertEquals(List.of(), plugins(store));
	}

	@Test
	void serviceAndMenuFilesAreValidatedBeforeLoading() throws Exception {
		File service = write("s.xml", "<services><service id='desktopfx.news' plugin='PLUGIN-NEWS'>"
				+ "<property name='url'>x</property></service></services>");
		// This file has an id and passes the schema. The next one lacks id, and the error message
		// must name the missing 'id' attribute.
		new ServiceLoader(PG).load(name, service);
		new ServiceLoader(PG).delete(name);
		Exception e = assertThrows(Exception.class,
				() -> new ServiceLoader(PG).load(name, write("s.xml", "<services><service plugin='P'/></services>")));
		assertTrue(e.getMessage().contains("'id'"), e.getMessage());
		// A menu holding an unknown item element must be refused before anything is stored.
		assertThrows(Exception.class, () -> new MenuItem(PG).load(name, write("m.xml", "<menu><item/></menu>")));
	}

	/** No such server runs here: each URL reaches its driver, which finds no server at the port (the CLI exits on it). */
	@ParameterizedTest
	@ValueSource(strings = { "jdbc:oracle:thin:desktopfx/desktopfx@localhost:1521/XE",
			"jdbc:sqlserver://localhost:1433;databaseName=desktopfx;user=desktopfx;password=desktopfx",
			"jdbc:jtds:sybase://localhost:5000/desktopfx;user=desktopfx;password=desktopfx" })
	void otherServersReachTheirDrivers(String url) {
		assertThrows(SQLException.class, () -> new MenuItem(url).connect());
	}

	/**
	 * Sets jdbc, type and oper, then the remaining arguments as name-value pairs. It runs
	 * Main.main with no arguments and clears every key, so each call sees only its own properties.
	 */
	private static void cli(String url, String type, String oper, String... more) throws Exception {
		System.setProperty("jdbc", url);
		System.setProperty("type", type);
		System.setProperty("oper", oper);
		for (int i = 0; i < more.length; i += 2) {
			System.setProperty(more[i], more[i + 1]);
		}
		Main.main(new String[0]);
		for (String key : KEYS) {
			System.clearProperty(key);
		}
	}

	private File write(String fileName, String text) throws Exception {
		return Files.writeString(dir.resolve(fileName), text, StandardCharsets.UTF_8).toFile();
	}

	private List<String> plugins(PluginStore store) throws Exception {
		List<String> names = new ArrayList<>();
		try (Connection c = store.connect();
				PreparedStatement st = c.prepareStatement("SELECT NAME FROM DESKTOPFX_PLUGIN WHERE NAME LIKE ? ORDER BY NAME")) {
			// The pattern %-name matches only this test's plugins, whatever prefix comes before
			// the hyphen.
			st.setString(1, "%-" + name);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					names.add(rs.getString(1));
				}
			}
		}
		return names;
	}
}
