/*
 * Lazily opens one shared corpus-structure database connection and one search client from static
 * connection settings, then answers questions about corpus nodes: read access, object URL and file
 * path, XML input, media files next to a node, format type code and names. Getters for the corpus
 * URL, corpus user and search URL fall back to built-in defaults when unset. Settings must be
 * assigned before the first call that opens a connection, because connections are cached.
 * closeCorpusStructureDBImpl clears the corpus connection so the next lookup rebuilds it; nothing
 * here clears the cached search client.
 */
package mpi.annex.util;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;

import mpi.annex.search.SearchClient;
import mpi.corpusstructure.AccessInfo;
import mpi.corpusstructure.ArchiveObjectsDB;
import mpi.corpusstructure.CorpusStructureDB;
import mpi.corpusstructure.CorpusStructureDBImpl;
import mpi.corpusstructure.UnknownNodeException;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public class AnnexUtil {

    private static Logger logger = Logger.getLogger("ANNEX.Util");

    /**
     * Connection settings are public and static, so they can be set directly or through the
     * setters; the anonymizer, streaming and server fields have no accessors here.
     */
    public static String corpusDbURL;
    public static String corpusDbUser;
    public static String corpusDbPassword;
    public static String searchDbURL;
    public static String searchDbUser;
    public static String searchDbPassword;
    public static String darwinAnonymizerHost;
    public static String darwinAnonymizerPort;
    public static String darwinStreamingURL;
    public static String flashAnonymizerHost;
    public static String flashAnonymizerPort;
    public static String flashStreamingURL;
    public static String videoServer;
    public static String audioServer;

    /**
     * Both fields end up pointing at the same CorpusStructureDBImpl instance, created in
     * initCorpusStructureDBImpl.
     */
    private static CorpusStructureDB csdb;

    private static ArchiveObjectsDB aodb;

    private static SearchClient searchClient;

    public static String getCorpusDbURL() {
        if (corpusDbURL == null) {
            return "jdbc:postgresql://db.example:5432/corpusstructure";
        }
        return corpusDbURL;
    }

    public static void setCorpusDbURL(String v) {
        corpusDbURL = v;
    }

    public static String getCorpusDbUser() {
        if (corpusDbUser == null) {
            return "webuser";
        }
        return corpusDbUser;
    }

    public static void setCorpusDbUser(String v) {
        corpusDbUser = v;
    }

    /**
     * Unlike URL and user, the password has no default, so this returns null until it is set.
     */
    public static String getCorpusDbPassword() {
        return corpusDbPassword;
    }

    public static void setCorpusDbPassword(String v) {
        corpusDbPassword = v;
    }

    public static String getSearchDbURL() {
        if (searchDbURL == null) {
            return "jdbc:postgresql://db.example:5432/annex";
        }
        return searchDbURL;
    }

    /**
     * No default user for the search database, so null is passed on to SearchClient when unset.
     */
    public static String getSearchDbUser() {
        return searchDbUser;
    }

    public static String getSearchDbPassword() {
        return searchDbPassword;
    }

    public static void setSearchDbURL(String v) {
        searchDbURL = v;
    }

    public static void setSearchDbUser(String v) {
        searchDbUser = v;
    }

    public static void setSearchDbPassword(String v) {
        searchDbPassword = v;
    }
    /**
     * Checks whether a user has read access to an addressable object. 
     *
     * Requires: parameters should not be null.
     *
     * @param user The user we want to check read access for.
     * @param nodeId id of the corpus structure node whose acces rights we
     * want to know.
     *
     * @return true if user has read access to this object. 
     */
    public static boolean hasAccessTo(String user, String nodeId) {
        // Access rights come from the archive-objects view; a denial is logged as a warning, but
        // the caller still gets false rather than an exception.
        AccessInfo ai = getArchiveObjectsDB().getObjectAccessInfo(nodeId);
        boolean readAccess = ai.hasReadAccess(user);
        if(!readAccess) {
            logger.warn("hasAccessTo: false for: " + user + " ai: " + ai +
                        " in: " + nodeId);
        }
        return readAccess;
    }

    public static InputSource getInputSourceFor(String nodeId) {
	URL url = getURLFor(nodeId);
	InputSource inputSource = null;
	try {
            // Any IOException from opening the stream is only logged, so callers receive null and
            // must check for it.
            inputSource = new InputSource(url.openStream());
            String uri = url.toString();
            // The system id is cut back to the URL's parent directory with a trailing slash, so
            // relative references inside the document resolve next to it; a URL ending in
            // /corpus/a.eaf yields the base /corpus/.
            int lastSlash = uri.lastIndexOf( "/" );
	    if( lastSlash >= 0 ) {
                uri = uri.substring( 0, lastSlash );
            }
            inputSource.setSystemId(uri+"/");
        } catch (IOException e) {
            logger.error("IOException: "+e);
        }
	return inputSource;
    }

    public static URL getURLFor(String nodeId) {
	// 1: Unix-style object URL
	return getArchiveObjectsDB().getObjectURL(nodeId, 1).toURL();
    }

    public static String getFilePathFor(String nodeId) {
        if (nodeId == null) {
            return null;
        }

        // Windows is tested before Mac on the lowercased os.name, and every other system takes the
        // Unix path.
        if (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0) {
            return getFilePathForWindows(nodeId);
        } else if (System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0) {
            return getFilePathForMac(nodeId);
        } else {
            return getFilePathForUnix(nodeId);
        }
    }

    public static String getFilePathForUnix(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        return getArchiveObjectsDB().getObjectURL(nodeId, 1).getPath();
    }

    public static String getFilePathForMac(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        // Uses the same style 1 object URL as Unix, but reads the path through java.net.URL
        // instead of directly.
        return getURLFor(nodeId).getPath();
    }

    public static String getFilePathForWindows(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        // 2: Windows-style object URL
        return getArchiveObjectsDB().getObjectURL(nodeId, 2).getPath();
    }

    public static ArrayList getPossibleMediaFor(String nodeId) {
        ArrayList media = new ArrayList();
        // Nodes whose format maps to -1 get an empty list without querying the parent.
        if(getTypeFor(nodeId) == -1)
            return media;

        try {
            String[] parentNodeIds =
                getCorpusStructureDB().getParentNodes(nodeId);

            if (parentNodeIds == null) {
                return media;
            }

            // Only the first parent is used when a node has several.
            String parentNodeId = parentNodeIds[0];

            // 16: media descriptor nodes
            String[] mediaNodeIds =
                getCorpusStructureDB().getDescendants(parentNodeId,
                                                      16,
                                                      (String) null);

            // Collects the names, not the ids, of every style 16 descendant of that parent, so the
            // result lists the media files that share the node's parent.
            for (int i = 0; i < mediaNodeIds.length; i++) {
                media.add(getCorpusStructureDB().getNode(mediaNodeIds[i]).getName());
            }
        } catch (UnknownNodeException une) {
            logger.error("UnknownNodeException: "+une,une);
        }

        return media;
    }

    /**
     * Maps the node's format to a transcription type code; -1 means unknown.
     */
    public static int getTypeFor(String nodeId) {
        if (nodeId == null) {
	    return -1;
        }
        String format = getCorpusStructureDB().getNode(nodeId).getFormat();
        if (format == null) {
            return -1;
        }

        if (format.equals("text/x-eaf+xml")) {
            return(0);
        } else if (format.equals("text/x-chat")) {
            return(1);
        } else if (format.equals("text/x-shoebox-text")) {
            return(2);
        } else if (format.equals("text/x-shoebox-text".replaceFirst("shoe","tool"))) {
            // toolbox variant of the shoebox format
            return(2);
        } else if (format.equals("text/plain")) {
	    return(3);
	} else if (format.equals("text/xml")) {
	    // Note the codes are not in format order: XML maps to 5 and HTML to 4.
	    return(5);
	} else if (format.equals("text/html")) {
	    return(4);
        } else if (format.equals("text/csv")) {
	    return(6);
	} else
	    return(-1);
    }

    public static String getNameFor(String nodeId) {
        if (nodeId == null) {
            return null;
        }

        try {
            return getCorpusStructureDB().getNode(nodeId).getName();
        } catch (UnknownNodeException une) {
            logger.error("UnknownNodeException: "+une,une);
            // An unknown node yields the literal name UNKNOWN instead of null, which is reserved
            // for a null id.
            return "UNKNOWN";
        }
    }

    public static String getNamePathFor(String nodeId) {
        if (nodeId == null) {
            return null;
        }

        return getCorpusStructureDB().getNamePath(nodeId);
    }

    public static SearchClient getSearchClient() throws SQLException {
        // Built once from the search settings at the time of the first call; setting them later
        // does not affect the cached client.
        if (searchClient == null) {
            // Get db url, user and password.
            String url = getSearchDbURL();
            String usr = getSearchDbUser();
            String pwd = getSearchDbPassword();
            searchClient = new SearchClient(url, usr, pwd);
        }
        return searchClient;
    }

    private static void initCorpusStructureDBImpl() {

        // Rebuilds when either view is missing, and assigns the new instance to both, so the two
        // fields stay on the same connection.
        if (csdb == null || aodb == null) {

          // Get db url, user and password.
            String dbname = getCorpusDbURL();
            String user = getCorpusDbUser();
            String passwd = getCorpusDbPassword();
            CorpusStructureDBImpl csdbimpl =
                    new CorpusStructureDBImpl(dbname, false, user, passwd);
            csdb = csdbimpl;
            aodb = csdbimpl;
        }

    }

    /**
     * Opens the connection on first use; getArchiveObjectsDB does the same, so either can be
     * called first.
     */
    public static CorpusStructureDB getCorpusStructureDB() {
        if (csdb == null) {
            initCorpusStructureDBImpl();
        }

        return csdb;
    }

    public static ArchiveObjectsDB getArchiveObjectsDB() {

        if (aodb == null) {
          initCorpusStructureDBImpl();
        }
        return aodb;
    }

    /**
     * Nulls both fields so the next getter call opens a fresh connection with the current
     * settings.
     */
    public static void closeCorpusStructureDBImpl() {
        if (csdb != null) {
            csdb.close();
            csdb = null;
        }

        if (aodb != null) {
            aodb.close();
            aodb = null;
        }

    }

}
