// Stand-in for the archive's corpus structure library: one node of the corpus tree.
package mpi.corpusstructure;

public class Node {

    private String name;
    private String format;
    private int nodeType;

    public Node(String name, String format, int nodeType) {
        this.name = name;
        this.format = format;
        this.nodeType = nodeType;
    }

    public String getName() {
        return name;
    }

    public String getFormat() {
        return format;
    }

    /** 8: transcription, 16: media descriptor. */
    public int getNodeType() {
        return nodeType;
    }
}
