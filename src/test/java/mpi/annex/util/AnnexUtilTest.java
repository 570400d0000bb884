/*
 * Checks AnnexUtil's static lookups from a node id to file locations, names, media, type and
 * access over the sample corpus database. It also checks that closing the corpus structure
 * connection lets new settings take effect. settings sets the database URL and password once,
 * before any lookup.
 */
package mpi.annex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The helpers over the corpus structure stand-in and its sample corpus (stubs/db).
 */
public class AnnexUtilTest {

    @BeforeClass
    public static void settings() {
        AnnexUtil.setCorpusDbURL("jdbc:postgresql://localhost:5432/corpusstructure");
        AnnexUtil.setCorpusDbPassword("webuser");
    }

    @Test
    public void locationsOfATranscription() throws Exception {
        assertTrue(AnnexUtil.getURLFor("MPI4").toString().matches("file:/.*/stubs/data/kim\\.eaf"));
        assertTrue(AnnexUtil.getFilePathFor("MPI4").endsWith("/stubs/data/kim.eaf"));
        // The Windows form gives the archive path, not the local file that getFilePathFor returns.
        assertEquals("/C:/archive/Demo/kim.eaf", AnnexUtil.getFilePathForWindows("MPI4"));
        InputSource source = AnnexUtil.getInputSourceFor("MPI4");
        // The system id is the folder of the file, ending in '/', so the parser resolves relative
        // references beside it.
        assertTrue(source.getSystemId().matches("file:/.*/stubs/data/"));
        assertEquals("ANNOTATION_DOCUMENT",
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement().getTagName());
    }

    @Test
    public void mediaTypeNamesAndAccess() {
        // A node with no media gives an empty list, not null.
        assertEquals(Arrays.asList("kim.wav"), AnnexUtil.getPossibleMediaFor("MPI4"));
        assertEquals(Arrays.asList(), AnnexUtil.getPossibleMediaFor("MPI6"));
        assertEquals(Arrays.asList(), AnnexUtil.getPossibleMediaFor("MPI2"));
        assertEquals(0, AnnexUtil.getTypeFor("MPI4"));
        assertEquals(1, AnnexUtil.getTypeFor("MPI7"));
        assertEquals(-1, AnnexUtil.getTypeFor("MPI5"));
        assertEquals("kim.eaf", AnnexUtil.getNameFor("MPI4"));
        // An unknown id gives the name UNKNOWN rather than an exception.
        assertEquals("UNKNOWN", AnnexUtil.getNameFor("MPI999"));
        assertEquals("Demo Corpus/Session A/kim.eaf", AnnexUtil.getNamePathFor("MPI4"));
        assertTrue(AnnexUtil.hasAccessTo("alice", "MPI6"));
        assertFalse(AnnexUtil.hasAccessTo("bob", "MPI6"));
        assertTrue(AnnexUtil.hasAccessTo("bob", "MPI7"));
    }

    @Test
    public void closeThenReopenWithNewSettings() {
        // After close, the next lookup connects again with the URL set at that time: a database
        // that does not exist gives IllegalStateException.
        AnnexUtil.closeCorpusStructureDBImpl();
        AnnexUtil.setCorpusDbURL("jdbc:postgresql://localhost:5432/nosuchdb");
        try {
            assertThrows(IllegalStateException.class, () -> AnnexUtil.getNameFor("MPI4"));
        } finally {
            // The finally block restores the URL even if the assertion fails, so the next lookup
            // and later tests reconnect to the real database.
            AnnexUtil.setCorpusDbURL("jdbc:postgresql://localhost:5432/corpusstructure");
        }
        assertEquals("kim.eaf", AnnexUtil.getNameFor("MPI4"));
    }
}
