// Stand-in for the archive's corpus structure library: where the archive's objects lie and who
// may read them, over a small PostgreSQL database (stubs/corpusstructure.sql).
package mpi.corpusstructure;

public interface ArchiveObjectsDB {

    public AccessInfo getObjectAccessInfo(String nodeId);

    /** The object's URL of the given type: 1 Unix-style, 2 Windows-style. */
    public ArchiveObjectURL getObjectURL(String nodeId, int urlType);

    public void close();
}
