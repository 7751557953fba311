/*
 * Each test opens one Harness in try-with-resources. The constructor opens the connection, builds
 * the proxies and inserts fixture rows under a random number; web() assembles a DesktopFxWeb with
 * those proxies injected; sql and value run statements directly on the raw connection; close
 * deletes the rows and closes the connection. The static inject method is also used by other tests
 * to set private fields.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.servlet.ServletRequest;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

/**
 * What the container gives the server in these tests: one PostgreSQL connection that the DataSource hands out
 * (closing a handle keeps it open, as a JTA-managed connection), a UserTransaction over it (autocommit off),
 * and the request attributes of the security front end.
 * Also a user, profile and station of its own, with unique codes, removed by close().
 */
public final class Harness implements AutoCloseable {

    public final Connection connection;
    public final DataSource dataSource;
    public final UserTransaction transaction;
    public final Map<String, Object> attributes = new HashMap<>();

    public final String user;
    public final int profile;
    public final String station;

    public Harness() throws SQLException {
        connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/desktopfx", "desktopfx", "desktopfx");
        // Every call is forwarded to the real connection except close, so server code that closes
        // its connection after use leaves the shared one open.
        Connection handle = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
            (proxy, method, args) -> "close".equals(method.getName()) ? null : invoke(method, connection, args));
        // Every DataSource method, getConnection with or without credentials included, answers the
        // same handle.
        dataSource = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DataSource.class },
            (proxy, method, args) -> handle);
        transaction = (UserTransaction) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UserTransaction.class },
            (proxy, method, args) -> {
                switch (method.getName()) {
                    // Begin turns autocommit off; commit and rollback turn it back on after
                    // finishing, so each transaction starts from autocommit mode.
                    case "begin": connection.setAutoCommit(false); break;
                    case "commit": connection.commit(); connection.setAutoCommit(true); break;
                    case "rollback": connection.rollback(); connection.setAutoCommit(true); break;
                    // Any other UserTransaction call, such as setRollbackOnly or getStatus,
                    // throws, so code under test that relies on it fails.
                    default: throw new UnsupportedOperationException(method.getName());
                }
                return null;
            });
        // Seven-digit n, for example 4200000, gives user "U4200000", profile 4200000 and station
        // "S4200000".
        int n = ThreadLocalRandom.current().nextInt(1000000, 9000000);
        user = "U" + n;
        profile = n;
        station = "S" + n;
        // The connection starts in JDBC's default autocommit mode, so each fixture row is
        // committed as soon as it is inserted.
        sql("INSERT INTO desktopfx_user (user_code, familia, nombres, apellido_pat, fec_vig_desd, fec_vig_hast, password, psw_tipo,"
            + " psw_vig_desd, email) VALUES (?, 'ASI', 'Ana', 'Test', 20000101, 29991231, 'secret', 'NCA', 20000101, 'ana@localhost')", user);
        sql("INSERT INTO desktopfx_profile (profile_code, name, profile_type, menu_name) VALUES (?, 'Tests', 3, ?)", profile, "M" + n);
        sql("INSERT INTO desktopfx_user_profile (user_code, profile_code) VALUES (?, ?)", user, profile);
        sql("INSERT INTO desktopfx_station (nombre, familia) VALUES (?, 'ASI')", station);
        sql("INSERT INTO desktopfx_capacity (profile_code, code, name, type, value) VALUES (?, 'CAP', 'Capacity', 1, 'Y')", profile);
        attributes.put("cl.pelnorex.web.security.usercode", user);
        attributes.put("cl.pelnorex.web.security.profcode", profile);
        attributes.put("cl.pelnorex.web.security.termname", station);
        // "secret" matches the password inserted for this user above.
        attributes.put("cl.pelnorex.web.security.userword", "secret");
    }

    /** The web service as the container makes it: its resources injected, the request attributes of the caller. */
    public DesktopFxWeb web() throws ReflectiveOperationException {
        // getLocale answers English; any other call looks up its first argument in attributes,
        // which serves getAttribute(name).
        ServletRequest request = (ServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletRequest.class },
            (proxy, method, args) -> "getLocale".equals(method.getName()) ? Locale.ENGLISH : attributes.get(args[0]));
        Map<String, Object> properties = new HashMap<>();
        properties.put(MessageContext.SERVLET_REQUEST, request);
        // MessageContext is a Map, so its calls go straight to the properties HashMap, where
        // SERVLET_REQUEST yields the request proxy.
        MessageContext messageContext = (MessageContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MessageContext.class },
            (proxy, method, args) -> invoke(method, properties, args));
        // Every WebServiceContext call, getMessageContext among them, answers the same message
        // context.
        WebServiceContext context = (WebServiceContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { WebServiceContext.class },
            (proxy, method, args) -> messageContext);
        DesktopFxWeb web = new DesktopFxWeb();
        inject(web, "webServiceContext", context);
        inject(web, "userTransaction", transaction);
        inject(web, "dataSource", dataSource);
        return web;
    }

    public static void inject(Object target, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField looks only at the target's own class, not its superclasses; a missing
        // name throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    public void sql(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // The arguments bind in order to the 1-based placeholders through setObject.
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.execute();
        }
    }

    public Object value(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns the first column of the first row, or null when the query returns no
                // rows.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    @Override
    public void close() throws SQLException {
        // Turning autocommit on commits any transaction a test began and left open, and lets each
        // delete below commit on its own.
        connection.setAutoCommit(true);
        // Objects are deleted while the login rows still exist, because the subquery needs them.
        // The second condition removes the login_id 0 objects whose names end with this profile
        // number, like those JnlpDatabaseTest inserts.
        sql("DELETE FROM desktopfx_object WHERE login_id IN (SELECT login_id FROM desktopfx_login WHERE user_code = ? OR profile_code = ?)"
            + " OR (login_id = 0 AND name LIKE ?)", user, profile, "%" + profile);
        sql("DELETE FROM desktopfx_login WHERE user_code = ? OR profile_code = ?", user, profile);
        sql("DELETE FROM desktopfx_multicast WHERE user_code = ?", user);
        sql("DELETE FROM desktopfx_user WHERE user_code = ?", user);
        sql("DELETE FROM desktopfx_profile WHERE profile_code = ?", profile);
        sql("DELETE FROM desktopfx_station WHERE nombre = ?", station);
        connection.close();
    }

    private static Object invoke(java.lang.reflect.Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwrapping rethrows the underlying SQLException or other exception itself, so proxy
            // callers see the real error and not a reflection wrapper.
            throw e.getCause();
        }
    }
}
