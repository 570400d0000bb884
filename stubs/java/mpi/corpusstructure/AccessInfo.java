// Stand-in for the archive's corpus structure library: the readers of one node.
package mpi.corpusstructure;

import java.util.ArrayList;

public class AccessInfo {

    private ArrayList readers;
    private boolean everybody;

    public AccessInfo(ArrayList readers, boolean everybody) {
        this.readers = readers;
        this.everybody = everybody;
    }

    public boolean hasReadAccess(String user) {
        return everybody || (user != null && readers.contains(user));
    }

    public String toString() {
        return "readers: " + readers + (everybody ? " and everybody" : "");
    }
}
