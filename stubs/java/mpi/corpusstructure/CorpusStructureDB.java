// Stand-in for the archive's corpus structure library: the tree of corpus nodes, written from
// the calls of this project, over a small PostgreSQL database (stubs/corpusstructure.sql).
package mpi.corpusstructure;

public interface CorpusStructureDB {

    public Node getNode(String nodeId);

    /** The ids of the node's parents, or null when it has none. */
    public String[] getParentNodes(String nodeId);

    /** All nodes below the node of the given node type; a null format means any format. */
    public String[] getDescendants(String nodeId, int nodeType, String format);

    /** As above, with a format in the list and readable by the user. */
    public String[] getDescendants(String nodeId, int nodeType, String[] formats, String user, boolean unused);

    /** The names from the top of the tree down to the node, joined by "/". */
    public String getNamePath(String nodeId);

    public void close();
}
