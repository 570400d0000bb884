/*
 * Opens database connections through DriverManager with a URL and an optional user and password.
 * It keeps one connection, opened in the constructor, for its own synchronized methods: raw SQL
 * queries and the per-user key/value rows of search.persistent. Query threads instead each take a
 * new connection from getConnection and close it themselves, so searches do not lock or share the
 * kept one. Because the kept connection is opened in the constructor, a failure to connect
 * surfaces there as SQLException.
 */
package mpi.annex.search;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The connection to the search database (schema search): queries over it and the per-user
 * stored values.
 */
public class SearchClient {

    private static Logger logger = Logger.getLogger("ANNEX.SearchClient");

    private String url;
    private Properties props = new Properties();
    private Connection connection;

    public SearchClient(String url, String user, String password) throws SQLException {
        this.url = url;
        // A null user or password is left out of the properties rather than set.
        if (user != null) {
            props.setProperty("user", user);
        }
        if (password != null) {
            props.setProperty("password", password);
        }
        connection = getConnection();
    }

    /** A new connection with the client's settings; the caller closes it. */
    Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, props);
    }

    /**
     * Each query runs its own Search thread on its own connection, so one client can serve several
     * queries at once.
     */
    public PostgresQuery createQuery() {
        return new PostgresQuery(this);
    }

    /** Runs the SQL and answers a scrollable ResultSet. */
    public synchronized ResultSet executeSQLQuery(String sql) throws SQLException {
        // Scroll-insensitive and read-only, so the caller can move back and forth over a snapshot
        // of the rows.
        Statement st = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        // closeOnCompletion closes the statement once the returned ResultSet is closed, so the
        // caller owns the ResultSet and must close it.
        st.closeOnCompletion();
        return st.executeQuery(sql);
    }

    /** The formats AnnexUtil.getTypeFor knows. */
    public static String[] getSearchableFormats() {
        return new String[] {"text/x-eaf+xml", "text/x-chat", "text/x-shoebox-text",
                "text/x-shoebox-text".replaceFirst("shoe", "tool"), "text/plain", "text/xml", "text/html", "text/csv"};
    }

    public synchronized void putPersistent(String userId, String key, String value) throws SQLException {
        // Upsert: storing a key the user already has replaces its value; PostgreSQL needs a unique
        // constraint or index on (user_id, key) for this conflict target.
        PreparedStatement ps = connection.prepareStatement("insert into search.persistent (user_id, key, value) "
                + "values (?, ?, ?) on conflict (user_id, key) do update set value = excluded.value");
        ps.setString(1, userId);
        ps.setString(2, key);
        ps.setString(3, value);
        ps.executeUpdate();
        ps.close();
    }

    /** The stored value, or null where none is stored. */
    public synchronized String getPersistent(String userId, String key) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(
                "select value from search.persistent where user_id = ? and key = ?");
        ps.setString(1, userId);
        ps.setString(2, key);
        ResultSet rs = ps.executeQuery();
        // A stored SQL NULL also comes back as null, indistinguishable from a missing row.
        String value = rs.next() ? rs.getString(1) : null;
        ps.close();
        return value;
    }

    public synchronized void deletePersistent(String userId, String key) throws SQLException {
        // Deleting a key that is not stored changes nothing and raises no error.
        PreparedStatement ps = connection.prepareStatement(
                "delete from search.persistent where user_id = ? and key = ?");
        ps.setString(1, userId);
        ps.setString(2, key);
        ps.executeUpdate();
        ps.close();
    }
}
