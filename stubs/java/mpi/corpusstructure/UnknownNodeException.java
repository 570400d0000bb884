// Stand-in for the archive's corpus structure library: thrown for a node id that is not in it.
package mpi.corpusstructure;

public class UnknownNodeException extends RuntimeException {

    public UnknownNodeException(String nodeId) {
        super("unknown node: " + nodeId);
    }
}
