// Stand-in for the archive's corpus structure library: serves both interfaces from the tables
// of stubs/corpusstructure.sql (nodes, urls, readers), written from the calls of this project.
package mpi.corpusstructure;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CorpusStructureDBImpl implements CorpusStructureDB, ArchiveObjectsDB {

    private static Logger logger = Logger.getLogger("ANNEX.CorpusStructureDBImpl");

    private Connection connection;

    /** The boolean argument of the archive's library is not used by this stand-in. */
    public CorpusStructureDBImpl(String url, boolean unused, String user, String password) {
        Properties props = new Properties();
        if (user != null) {
            props.setProperty("user", user);
        }
        if (password != null) {
            props.setProperty("password", password);
        }
        try {
            connection = DriverManager.getConnection(url, props);
        } catch (SQLException e) {
            logger.error("cannot connect to " + url, e);
            throw new IllegalStateException("cannot connect to " + url, e);
        }
    }

    private ArrayList column(String sql, Object[] args) {
        ArrayList values = new ArrayList();
        try {
            PreparedStatement ps = connection.prepareStatement(sql);
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            ps.close();
        } catch (SQLException e) {
            logger.error(sql, e);
            throw new IllegalStateException(e);
        }
        return values;
    }

    public Node getNode(String nodeId) {
        try {
            PreparedStatement ps = connection.prepareStatement(
                    "select name, format, node_type from nodes where node_id = ?");
            ps.setString(1, nodeId);
            ResultSet rs = ps.executeQuery();
            Node node = null;
            if (rs.next()) {
                node = new Node(rs.getString(1), rs.getString(2), rs.getInt(3));
            }
            ps.close();
            if (node == null) {
                throw new UnknownNodeException(nodeId);
            }
            return node;
        } catch (SQLException e) {
            logger.error("getNode", e);
            throw new IllegalStateException(e);
        }
    }

    public String[] getParentNodes(String nodeId) {
        ArrayList parents = column("select parent_id from nodes where node_id = ? and parent_id is not null",
                new Object[] {nodeId});
        if (parents.isEmpty()) {
            return null;
        }
        return (String[]) parents.toArray(new String[0]);
    }

    public String[] getDescendants(String nodeId, int nodeType, String format) {
        String[] formats = format == null ? null : new String[] {format};
        return descendants(nodeId, nodeType, formats, null, false);
    }

    public String[] getDescendants(String nodeId, int nodeType, String[] formats, String user, boolean unused) {
        return descendants(nodeId, nodeType, formats, user, true);
    }

    private String[] descendants(String nodeId, int nodeType, String[] formats, String user, boolean checkAccess) {
        ArrayList ids = column("with recursive below(node_id, format, node_type) as ("
                + " select node_id, format, node_type from nodes where parent_id = ?"
                + " union all select n.node_id, n.format, n.node_type from nodes n join below b on n.parent_id = b.node_id)"
                + " select node_id from below where node_type = ? and (? or format = any(?)) order by node_id",
                new Object[] {nodeId, new Integer(nodeType), Boolean.valueOf(formats == null),
                        formats == null ? new String[0] : formats});
        ArrayList result = new ArrayList();
        for (int i = 0; i < ids.size(); i++) {
            String id = (String) ids.get(i);
            if (!checkAccess || getObjectAccessInfo(id).hasReadAccess(user)) {
                result.add(id);
            }
        }
        return (String[]) result.toArray(new String[0]);
    }

    public String getNamePath(String nodeId) {
        String path = getNode(nodeId).getName();
        String[] parents = getParentNodes(nodeId);
        while (parents != null) {
            path = getNode(parents[0]).getName() + "/" + path;
            parents = getParentNodes(parents[0]);
        }
        return path;
    }

    public AccessInfo getObjectAccessInfo(String nodeId) {
        // a reader row without a user opens the node to everybody
        ArrayList readers = column("select coalesce(user_id, '') from readers where node_id = ?",
                new Object[] {nodeId});
        boolean everybody = readers.remove("");
        return new AccessInfo(readers, everybody);
    }

    public ArchiveObjectURL getObjectURL(String nodeId, int urlType) {
        ArrayList urls = column("select url from urls where node_id = ? and url_type = ?",
                new Object[] {nodeId, new Integer(urlType)});
        if (urls.isEmpty()) {
            throw new UnknownNodeException(nodeId);
        }
        return new ArchiveObjectURL((String) urls.get(0));
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            logger.error("close", e);
        }
    }
}
