/*
 * Serves a corpus search over HTTP: each request names a command, which is dispatched to a
 * per-session query object and answered as XML, as a tab-delimited download or, in
 * doGetAppletRequest, as plain lines read from and written to the request body. Per-domain state
 * lives in the HTTP session under keys made by appending the domain id to an attribute name.
 * Commands depend on each other in order: setDomainCMD stores top node ids, initCMD expands them
 * into per-type transcription lists, createQueryCMD registers a query, and only then do the query,
 * hit, frequency, statistics and save commands work.
 */
package mpi.annex.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.util.AnnexUtil;
import mpi.corpusstructure.CorpusStructureDB;

import org.apache.log4j.Logger;

public class SearchServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger("ANNEX.SearchServlet");
    /**
     * Shared by every instance and session, so ids handed out by createQueryCMD start at 0 and do
     * not repeat while the class stays loaded; getAndIncrement keeps two concurrent requests from
     * receiving the same id.
     */
    private static AtomicInteger queryIdCounter = new AtomicInteger();
    /**
     * Maps a query id string to an empty string while a save of hits or frequency info for it is
     * being written, and to null once it ends. busySavingHitsCMD polls it from another request,
     * and one servlet instance serves requests on many threads, so the map is wrapped as
     * synchronized.
     */
    private Map busySavingHits = Collections.synchronizedMap(new HashMap());

    /**
     * Name of the session attribute whose String value is used as the user id for persistent
     * values and for access checks when a domain is expanded.
     */
    final String UID_ATTRIBUTE = "userid";
    private static final boolean flexMode = true;

    /**
     * Copies the six database connection settings from the servlet's init parameters into
     * AnnexUtil, so every later call through AnnexUtil uses them.
     */
    public void init() throws ServletException {
        AnnexUtil.setCorpusDbURL(getInitParameter("corpusDbURL"));
        AnnexUtil.setCorpusDbUser(getInitParameter("corpusDbUser"));
        AnnexUtil.setCorpusDbPassword(getInitParameter("corpusDbPassword"));
        AnnexUtil.setSearchDbURL(getInitParameter("searchDbURL"));
        AnnexUtil.setSearchDbUser(getInitParameter("searchDbUser"));
        AnnexUtil.setSearchDbPassword(getInitParameter("searchDbPassword"));
    }

    /**
     * The request encoding is set before any parameter is read, because the container decodes
     * parameters with the encoding in force at the first read; doPost arrives here too.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        req.setCharacterEncoding("UTF-8");
        doGetFlexRequest(req, res);
    }

    /**
     * Dispatches on the command parameter, which must be present. Each branch expects what earlier
     * commands stored in the session under queryId or a fixed attribute name, each with domainId
     * appended.
     */
    public void doGetFlexRequest(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        HttpSession session = req.getSession();
        String domainId = req.getParameter("domainId");
        String queryId = req.getParameter("queryId");
        String command = req.getParameter("command");

        logger.debug("com = " + command + "  qid = " + queryId + " domId = " + domainId + "  sesId = " + session);

        // The response encoding has to be chosen before getWriter is called, because the writer
        // keeps the encoding it was created with; only the two UTF16 save commands write UTF-16BE,
        // every other command writes UTF-8.
        if (command.equals("saveHitsUTF16CMD") || command.equals("saveFrequencyInfoUTF16CMD"))
            res.setCharacterEncoding("UTF-16BE");
        else
            res.setCharacterEncoding("UTF-8");

        PrintWriter toFlexClient = res.getWriter();

        if (command.equals("getConstantsCMD")) {
            // send the constants shared with the client
            toFlexClient.print(constructConstantsXML());

        } else if (command.equals("putPersistentCMD")) {
            // The user id comes from the session, not the request; a storage failure is only
            // logged, and the client gets an empty response either way.
            putPersistent((String) session.getAttribute(UID_ATTRIBUTE), req.getParameter("key"), req.getParameter("value"));

        } else if (command.equals("getPersistentMD")) {
            // A missing value arrives as the xxxNULL_STRINGxxx marker, which constructConstantsXML
            // also gives the client as NULL_STRING. escapeXML leaves apostrophes alone, so they
            // are escaped here to keep the single-quoted attribute intact, e.g. it's becomes
            // it&apos;s.
            String value = getPersistent((String) session.getAttribute(UID_ATTRIBUTE), req.getParameter("key"));
            toFlexClient.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<persistent value='" + escapeXML(value).replaceAll("'", "&apos;") + "'/>");

        } else if (command.equals("deletePersistentCMD")) {
            deletePersistent((String) session.getAttribute(UID_ATTRIBUTE), req.getParameter("key"));

        } else if (command.equals("setDomainCMD")) {
            // Stores a mutable copy of all nodeId parameters under domainTopNodes plus the domain
            // id; initCMD reads this list, so this command has to come first for the same domain.
            setSessionAttribute(session, "domainTopNodes", domainId,
                    new ArrayList(Arrays.asList(req.getParameterValues("nodeId"))));

        } else if (command.equals("initCMD")) {
            // Builds and stores the per-type node lists and answers with a sequence of XML
            // elements; it closes the writer itself, so the flush and close at the end of this
            // method then have no effect.
            initFlexSearch(req, res, domainId, toFlexClient);

        } else if (command.equals("createQueryCMD")) {
            // A new id is consumed even when creating the query fails; in that case the client is
            // told -1 and nothing is stored under the new id.
            queryId = Integer.toString(queryIdCounter.getAndIncrement());
            try {
                PostgresQuery query = AnnexUtil.getSearchClient().createQuery();
                // Stored under the query id with the domain id appended, e.g. query id 5 in domain
                // 12 gives the key 512, which every later command rebuilds from its own queryId
                // and domainId parameters.
                setSessionAttribute(session, queryId, domainId, query);
                toFlexClient.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                        "<queryId value='" + queryId + "'/>");
            } catch (Exception e) {
                logger.error("error while creating query object", e);
                toFlexClient.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                        "<queryId value='-1'/>");
            }

        } else if (command.equals("doQueryCMD")) {
            logger.debug("do query");
            // The lookup yields null unless createQueryCMD ran for this queryId and domainId, and
            // the lists read below exist only after initCMD for this domain.
            PostgresQuery query = (PostgresQuery) getSessionAttribute(req.getSession(), queryId, domainId);
            String domainTypes = req.getParameter("domainTypes");
            ArrayList nodeIds = new ArrayList();

            // domainTypes is matched by substring after lowercasing, so one parameter can select
            // several lists, e.g. EAF,Chat picks the eaf and chat lists; a node that is in two
            // selected lists is added twice.
            if (domainTypes.toLowerCase().indexOf("eaf") >= 0) {
                nodeIds.addAll((ArrayList) getSessionAttribute(session, "eafNodes", domainId));
            }
            if (domainTypes.toLowerCase().indexOf("chat") >= 0) {
                nodeIds.addAll((ArrayList) getSessionAttribute(session, "chatNodes", domainId));
            }
            if (domainTypes.toLowerCase().indexOf("shoebox") >= 0) {
                nodeIds.addAll((ArrayList) getSessionAttribute(session, "shoeboxNodes", domainId));
            }
            if (domainTypes.toLowerCase().indexOf("plaintext") >= 0) {
                nodeIds.addAll((ArrayList) getSessionAttribute(session, "plainTextNodes", domainId));
            }
            if (domainTypes.toLowerCase().indexOf("xmltext") >= 0) {
                nodeIds.addAll((ArrayList) getSessionAttribute(session, "xmlTextNodes", domainId));
            }
            if (domainTypes.toLowerCase().indexOf("htmltext") >= 0) {
                nodeIds.addAll((ArrayList) getSessionAttribute(session, "htmlTextNodes", domainId));
            }
            if (domainTypes.toLowerCase().indexOf("csvtext") >= 0) {
                nodeIds.addAll((ArrayList) getSessionAttribute(session, "csvTextNodes", domainId));
            }
            // The query runs over the selected lists and no reply is written; its progress can be
            // read back through getStatisticsCMD, which asks the same stored query object.
            String encodedQuery = req.getParameter("encodedQuery");
            query.doQuery(nodeIds, encodedQuery);

        } else if (command.equals("getStatisticsCMD")) {
            PostgresQuery query = (PostgresQuery) getSessionAttribute(req.getSession(), queryId, domainId);
            // The five values are written into single-quoted attributes without escaping.
            SearchStatistics stats = query.getSearchStatistics();

            toFlexClient.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<statistics nHits='" + stats.nHits + "' " +
                    "nAnnotationsWithHit='" + stats.nAnnotationsWithHit + "' " +
                    "nAnnotationsSearched='" + stats.nAnnotationsSearched + "' " +
                    "progress='" + stats.progress + "' " +
                    "nFrequencyInfoItems='" + stats.nFrequencyInfoItems + "'/>");

        } else if (command.equals("getViewParametersCMD")) {

            // A missing or non-integer annId ends the request with NumberFormatException before
            // the query is looked up.
            int annId = Integer.parseInt(req.getParameter("annId"));
            PostgresQuery query = (PostgresQuery) getSessionAttribute(req.getSession(), queryId, domainId);
            // The first four entries are sent in the order nodeId, tierName, beginTime, endTime,
            // without escaping.
            ArrayList parameters = query.getViewerParametersFor(annId, 0);

            toFlexClient.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<parameters nodeId='" + parameters.get(0) + "' " +
                    "tierName='" + parameters.get(1) + "' " +
                    "beginTime='" + parameters.get(2) + "' " +
                    "endTime='" + parameters.get(3) + "'/>");

        } else if (command.equals("getHitsCMD")) {
            // from, to and contextSize are passed unchanged to the query's getHits; a non-integer
            // value ends the request with NumberFormatException.
            int from = Integer.parseInt(req.getParameter("from"));
            int to = Integer.parseInt(req.getParameter("to"));
            int contextSize = Integer.parseInt(req.getParameter("contextSize"));

            PostgresQuery query = (PostgresQuery) getSessionAttribute(req.getSession(), queryId, domainId);
            ArrayList hits = query.getHits(from, to, contextSize);

            String result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<hits>";
            // Each hit becomes one hit element inside a single hits root, and the whole document
            // is built in memory before it is printed.
            for (int i = 0; i < hits.size(); i++) {
                SearchHit hit = (SearchHit) hits.get(i);
                result = result + getHitAsXML(hit);
            }
            result = result + "</hits>";

            toFlexClient.print(result);
        } else if (command.equals("getFreqInfoCMD")) {
            int from = Integer.parseInt(req.getParameter("from"));
            int to = Integer.parseInt(req.getParameter("to"));

            PostgresQuery query = (PostgresQuery) getSessionAttribute(req.getSession(), queryId, domainId);
            ArrayList info = query.getFrequencyInfo(from, to);

            String result = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<freqInfo>";
            // Each FrequencyInfo becomes an element named hit, not freqInfo, inside the freqInfo
            // root.
            for (int i = 0; i < info.size(); i++) {
                FrequencyInfo freqInfo = (FrequencyInfo) info.get(i);
                result = result + getFreqInfoAsXML(freqInfo);
            }
            result = result + "</freqInfo>";

            toFlexClient.print(result);
        } else if (command.equals("cancelQueryCMD")) {
            logger.debug("cancel");
            PostgresQuery query = (PostgresQuery) getSessionAttribute(req.getSession(), queryId, domainId);
            // Cancels the query stored for this queryId and domainId; no reply is written.
            query.cancelQuery();

        } else if (command.equals("checkRegularExpressionCMD")) {
            // Tests whether the client's regular expression compiles with java.util.regex, without
            // running a search.
            String regexp = req.getParameter("regexp");
            String mode = req.getParameter("mode");

            String[] queryParts = new String[1];
            queryParts[0] = regexp;
            // In split mode each space-separated piece is compiled separately, e.g. a( b gives the
            // pieces a( and b; two spaces in a row give an empty piece, which compiles.
            if (mode.equals("split")) {
                queryParts = regexp.split(" ");
            }

            String response = "";
            for (int i = 0; i < queryParts.length; i++) {
                try {
                    // A bad pattern makes Pattern.compile throw PatternSyntaxException; response
                    // is overwritten for each failing piece, so the last invalid piece is the one
                    // reported.
                    Pattern.compile(queryParts[i]);
                } catch (Exception e) {
                    response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
                            "<regexptest valid='false' problem='" + escapeXML(queryParts[i]).replaceAll("'", "&apos;") + "' />";
                }
            }

            // An empty response means no piece failed.
            if (response.length() < 1) {
                response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+"<regexptest valid='true'/>";
            }

            toFlexClient.print(response);
        } else if (command.equals("saveHitsCMD") || command.equals("saveHitsUTF16CMD")) {
            // Marks this query as busy before anything is written, so a busySavingHitsCMD arriving
            // meanwhile waits; the finally block clears the mark even when writing fails.
            busySavingHits.put("" + queryId, "");
            try {
                String fileName = req.getParameter("fileName");
                // Without a non-empty fileName the name becomes Hits- plus the local time as
                // yyyy-MM-dd-HH-mm-ss plus .txt; the SimpleDateFormat is created per request, so
                // no instance is shared between threads.
                if (fileName == null || fileName.length() < 1) {
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                    Date date = new Date();
                    fileName = "Hits-" + dateFormat.format(date) + ".txt";
                }
                // The header has to be set before the first character is written, since writing
                // may commit the response; quoteFileName keeps quotes and backslashes in the name
                // from ending the quoted value early.
                res.setHeader("content-disposition", "attachment; filename=" + quoteFileName(fileName));
                // byte order mark, in the response's encoding
                toFlexClient.write('\ufeff');

                PostgresQuery query = (PostgresQuery) getSessionAttribute(req.getSession(), queryId, domainId);
                SearchStatistics stats = query.getSearchStatistics();
                int nHits = stats.nHits;
                // The cap of 100000 is the same number constructConstantsXML sends as
                // MAX_HITS_TO_BE_VIEWED_OR_SAVED, so the two are changed together.
                if (nHits > 100000) {
                    nHits = 100000;
                }
                // Hits are fetched from index 0 with a context size of 8, and the left and right
                // context columns of the export are built from these lists.
                ArrayList hitList = query.getHits(0, nHits, 8);
                for (int i = 0; i < hitList.size(); i++) {
                    // Only the first row carries the header, and for complex queries that header
                    // is laid out from the first hit's components alone; flushing after each row
                    // sends the data out as it is produced.
                    toFlexClient.print(getHitAsTabDelimited((SearchHit) hitList.get(i), i == 0));
                    toFlexClient.flush();
                }
            } finally {
                // A null value, which the backing HashMap accepts, is what busySavingHitsCMD waits
                // for.
                busySavingHits.put("" + queryId, null);
            }

        } else if (command.equals("busySavingHitsCMD")) {
            // Polls once a second and returns only after the busy mark for this query reads null;
            // a query id that was never saved also reads null, so that case returns after one
            // sleep. An interrupted sleep is ignored and polling goes on.
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                if (busySavingHits.get("" + queryId) == null) {
                    break;
                }
            }

        } else if (command.equals("saveFrequencyInfoCMD") || command.equals("saveFrequencyInfoUTF16CMD")) {
            // Same busy marking, byte order mark and header handling as the hit export, with a
            // Frequency- prefix for the default file name.
            busySavingHits.put("" + queryId, "");
            try {
                String fileName = req.getParameter("fileName");
                if (fileName == null || fileName.length() < 1) {
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                    Date date = new Date();
                    fileName = "Frequency-" + dateFormat.format(date) + ".txt";
                }
                res.setHeader("content-disposition", "attachment; filename=" + quoteFileName(fileName));
                // byte order mark, in the response's encoding
                toFlexClient.write('\ufeff');

                PostgresQuery query = (PostgresQuery) getSessionAttribute(req.getSession(), queryId, domainId);
                SearchStatistics stats = query.getSearchStatistics();
                // The whole range up to nFrequencyInfoItems is requested, and the statistics
                // object is passed on because each row's percentage is computed from it.
                ArrayList infoList = query.getFrequencyInfo(0, stats.nFrequencyInfoItems);
                for (int i = 0; i < infoList.size(); i++) {
                    toFlexClient.print(getInfoAsTabDelimited((FrequencyInfo) infoList.get(i), i == 0, stats));
                    toFlexClient.flush();
                }
            } finally {
                busySavingHits.put("" + queryId, null);
            }

        }

        // Runs after every command, including those that wrote nothing, so each request ends with
        // its body flushed and the writer closed.
        toFlexClient.flush();
        toFlexClient.close();

    }
    
    /**
     * Builds one tab-separated row, preceded by a header row when includeHeader is set; the
     * annotation is quoted with inner double quotes doubled, and the numbers are written bare.
     */
    private String getInfoAsTabDelimited(FrequencyInfo freqInfo, boolean includeHeader, SearchStatistics stats) {
        String result = "";
        String delimiter = "\t";
        if (includeHeader) {
            result = result + "\"Annotation\"" + delimiter +
                    "\"Percentage\"" + delimiter +
                    "\"Count\"" + delimiter +
                    "\"HitPositionInAnnotation\"" + delimiter +
                    "\"HitLength\"" + "\n";
        }
        // Share of annotations with a hit, in percent: 3 hits over 8 annotations with a hit gives
        // 37.5. The division is done in double, so it does not throw on a zero count.
        double percentage = 100d * freqInfo.numberOfHits / stats.nAnnotationsWithHit;
        // ##0.00 always prints two decimals and at least one integer digit, e.g. 37.5 becomes
        // 37.50 and 0.5 becomes 0.50; DecimalFormat rounds half-even by default.
        String fmt = "##0.00";
        DecimalFormat df = new DecimalFormat(fmt);
        String percentageString = df.format(percentage);
        // The annotation is wrapped in double quotes with each inner quote doubled, e.g. say "hi"
        // becomes "say ""hi""", so a reader that honours quoting keeps it as one field even when
        // it contains a tab.
        result = result + "\"" + freqInfo.annotation.replaceAll("\"", "\"\"") + "\"" + delimiter;
        result = result + percentageString + delimiter;
        result = result + freqInfo.numberOfHits + delimiter;
        result = result + freqInfo.hitPositionInAnnotation + delimiter;
        result = result + freqInfo.hitLength + "\n";

        return result;
    }

    /**
     * Formats one hit as a tab-separated row. A hit whose tierType equals the complex query marker
     * carries all its component hits packed into the annotation string and gets per-component
     * columns instead of the fixed ones.
     */
    private String getHitAsTabDelimited(SearchHit hit, boolean includeHeader) {
        String result = "";
        String delimiter = "\t";
        // The marker is the COMPLEX_QUERY_INDICATOR value from constructConstantsXML. Its
        // annotation splits into layers on xxxLAYER_SPLITTERxxx, each layer into components on
        // xxxSAFE_SPLITTERxxx, and each component into fields on xxxNUMBER_SPLITTERxxx, the same
        // markers the client receives as splitter constants.
        if (hit.tierType.equals("xxxCOMPLEX_QUERY_INDICATORxxx")) {
            String headerString = "";
            //in the annotation are encoded the data about the component hits that form the query
            String[] layerStrings = hit.annotation.trim().split("xxxLAYER_SPLITTERxxx");
            String[] layerParts = null;
            // The header is built from this hit's layers only, so it fits later rows only when
            // they have the same components.
            if (includeHeader) {
                //construct the header line which annotates the component queries
                for (int k = 1; k < layerStrings.length; k++) {//the first token is empty (annotation strings start with delimiter)
                    layerParts = layerStrings[k].trim().split("xxxSAFE_SPLITTERxxx");
                    // Component index n also starts at 1, so the first token of each layer is
                    // skipped like the first layer token, and the header names columns
                    // AnnotationK-N after these two indices.
                    for (int n = 1; n < layerParts.length; n++) {
                        String part = layerParts[n];
                        // charAt(1) needs every component to have at least two characters; a
                        // component that fails this check gets no columns, neither in the header
                        // nor in the row.
                        if (part.charAt(1) != '|') {//'|' marks a part without a hit
                            headerString = headerString +
                                    "\"Annotation" + k + "-" + n + "\"" + delimiter +
                                    "\"Position\"" + delimiter +
                                    "\"Begin Time\"" + delimiter +
                                    "\"End Time\"" + delimiter;
                        }
                    }//for each component query in the layer
                }//for each query layer
                // The header ends with a blank line, since two line breaks are appended after it.
                headerString = headerString + "\"TranscriptionName\"";
                result = result + headerString + "\n\n";
            }
            //take again the layer strings
            layerStrings = hit.annotation.trim().split("xxxLAYER_SPLITTERxxx");
            // The split is repeated from the annotation, so the row loop does not depend on
            // whether the header branch ran.
            for (int k = 1; k < layerStrings.length; k++) {//the first token is empty (annotation strings start with delimiter)
                layerParts = layerStrings[k].trim().split("xxxSAFE_SPLITTERxxx");
                for (int n = 1; n < layerParts.length; n++) {
                    String part = layerParts[n];
                    if (part.charAt(1) != '|') {//'|' marks a part without a hit
                        // The fields are annotation, position, begin time and end time, e.g.
                        // [abc]xxxNUMBER_SPLITTERxxx2xxxNUMBER_SPLITTERxxx100xxxNUMBER_SPLITTERxxx250
                        // gives abc, 2, 100 and 250.
                        String[] patternParts = part.split("xxxNUMBER_SPLITTERxxx");
                        // Drops the first and last character of the annotation field, so [abc]
                        // becomes abc; the text is written without surrounding quotes.
                        String annotation = patternParts[0].substring(1, patternParts[0].length() - 1);
                        int position = Integer.parseInt(patternParts[1]);
                        long beginTime = Long.parseLong(patternParts[2]);
                        long endTime = Long.parseLong(patternParts[3]);
                        // Four columns per component with a hit, matching the four header columns
                        // per component, and the transcription name follows after all layers.
                        result = result + annotation + delimiter;
                        result = result + position + delimiter;
                        result = result + beginTime + delimiter;
                        result = result + endTime + delimiter;
                    }
                }//for each component query in the layer
            }//for each query layer

            result = result + hit.transcriptionName + "\n";

        } else {//simple/normal query
            // Simple hits have twelve fixed columns, and the header is followed by a blank line as
            // in the complex case.
            if (includeHeader) {
                result = result + "\"Annotation\"" + delimiter +
                        "\"HitPositionInAnnotation\"" + delimiter +
                        "\"HitLength\"" + delimiter +
                        "\"HitNumberInAnnotation\"" + delimiter +
                        "\"AnnotationBeginTime\"" + delimiter +
                        "\"AnnotationEndTime\"" + delimiter +
                        "\"HitPositionInTier\"" + delimiter +
                        "\"TierName\"" + delimiter +
                        "\"TierType\"" + delimiter +
                        "\"LeftContext\"" + delimiter +
                        "\"RightContext\"" + delimiter +
                        "\"TranscriptionName\"" + "\n\n";
            }

            result = result + "\"" + hit.annotation.replaceAll("\"", "\"\"") + "\"" + delimiter;
            // Adds one, so a stored position of 0 is exported as 1; getHitAsXML sends the stored
            // value unchanged.
            result = result + (hit.hitPositionInAnnotation + 1) + delimiter;
            result = result + hit.hitLength + delimiter;
            result = result + hit.hitNumberInAnnotation + delimiter;
            result = result + hit.beginTime + delimiter;
            result = result + hit.endTime + delimiter;
            result = result + hit.positionInTier + delimiter;
            result = result + "\"" + hit.tierName.replaceAll("\"", "\"\"") + "\"" + delimiter;
            result = result + "\"" + hit.tierType.replaceAll("\"", "\"\"") + "\"" + delimiter;

            // The first left context element goes rightmost and each later one is put in front of
            // it, e.g. [c, b, a] becomes a  b  c with two spaces between items; an empty list
            // gives an empty quoted field.
            if (hit.leftContext.size() > 0) {
                String leftContext = (String) hit.leftContext.get(0);
                for (int k = 1; k < hit.leftContext.size(); k++) {
                    leftContext = ((String) hit.leftContext.get(k)) + "  " + leftContext;
                }
                result = result + "\"" + leftContext.replaceAll("\"", "\"\"") + "\"" + delimiter;
            } else {
                result = result + "\"\"" + delimiter;
            }

            // Right context elements keep their order, e.g. [x, y] becomes x  y.
            if (hit.rightContext.size() > 0) {
                String rightContext = (String) hit.rightContext.get(0);
                for (int k = 1; k < hit.rightContext.size(); k++) {
                    rightContext = rightContext + "  " + ((String) hit.rightContext.get(k));
                }
                result = result + "\"" + rightContext.replaceAll("\"", "\"\"") + "\"" + delimiter;
            } else {
                result = result + "\"\"" + delimiter;
            }

            // The transcription name is the last column and is written without quotes.
            result = result + hit.transcriptionName + "\n";
        }
        return result;
    }

    /**
     * Builds one hit element with one child per field, each followed by a line break; text fields
     * go through escapeXML, which also removes line breaks from them.
     */
    private String getHitAsXML(SearchHit hit) {

        String xml = "\n<hit>";
        xml = xml + "<annotation>" + escapeXML(hit.annotation) + "</annotation>\n";
        xml = xml + "<aligned>" + hit.aligned + "</aligned>\n";
        xml = xml + "<beginTime>" + hit.beginTime + "</beginTime>\n";
        xml = xml + "<endTime>" + hit.endTime + "</endTime>\n";
        xml = xml + "<hitLength>" + hit.hitLength + "</hitLength>\n";
        xml = xml + "<hitNumberInAnnotation>" + hit.hitNumberInAnnotation + "</hitNumberInAnnotation>\n";
        xml = xml + "<hitPositionInAnnotation>" + hit.hitPositionInAnnotation + "</hitPositionInAnnotation>\n";
        xml = xml + "<positionInTier>" + hit.positionInTier + "</positionInTier>\n";
        xml = xml + "<tierName>" + escapeXML(hit.tierName) + "</tierName>\n";
        xml = xml + "<tierType>" + escapeXML(hit.tierType) + "</tierType>\n";
        xml = xml + "<participant>" + escapeXML(hit.participant) + "</participant>\n";
        xml = xml + "<transcriptionNodeId>" + hit.transcriptionNodeId + "</transcriptionNodeId>\n";
        xml = xml + "<transcriptionName>" + escapeXML(hit.transcriptionName) + "</transcriptionName>\n";

        xml = xml + "<leftContext>";
        String beforeString = "";
        // Same reversed order as the tab export, e.g. [c, b, a] gives a  b  c, and trim removes
        // the two trailing spaces the loop leaves.
        for (int i = 0; i < hit.leftContext.size(); i++) {
            beforeString = ((String) hit.leftContext.get(i)) + "  " + beforeString;
        }
        xml = xml + escapeXML(beforeString.trim()) + "</leftContext>\n";
        xml = xml + "<rightContext>";
        // Right context items keep their order, each followed by one space, and the trailing space
        // is kept.
        for (int i = 0; i < hit.rightContext.size(); i++) {
            xml = xml + escapeXML((String) hit.rightContext.get(i)) + " ";
        }
        xml = xml + "</rightContext>\n";

        xml = xml + "</hit>\n";

        return xml;
    }

    /**
     * Builds one element per frequency item, named hit like the hit elements; only the annotation
     * goes through escapeXML.
     */
    private String getFreqInfoAsXML(FrequencyInfo info) {
        String xml = "<hit>";
        xml = xml + "<annotation>" + escapeXML(info.annotation) + "</annotation>";
        xml = xml + "<occurences>" + info.nOccurences + "</occurences>";
        xml = xml + "<numberOfHits>" + info.numberOfHits + "</numberOfHits>";
        xml = xml + "<hitPositionInAnnotation>" + info.hitPositionInAnnotation + "</hitPositionInAnnotation>";
        xml = xml + "<hitLength>" + info.hitLength + "</hitLength>";
        xml = xml + "<annId>" + info.annId + "</annId>";
        xml = xml + "<fileIndex>" + info.fileIndex + "</fileIndex>";
        xml = xml + "</hit>\n";

        return xml;
    }

    /**
     * Removes control characters 0x00 to 0x1F and 0x7F, then escapes backslashes before quotes so
     * that the backslashes added for quotes are not doubled, e.g. a"b\c becomes "a\"b\\c".
     */
    private String quoteFileName(String fileName) {
        String name = fileName.replaceAll("[\\x00-\\x1f\\x7f]", "");
        name = name.replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"" + name + "\"";
    }

    /**
     * Removes CR and LF, then escapes &, < and >, with & first so the entities produced afterwards
     * are not escaped again, e.g. a<b&c becomes a&lt;b&amp;c. Quotes are left alone, which is why
     * single-quoted attributes also replace apostrophes, and null yields the empty string.
     */
    private String escapeXML(String str) {
        if (str != null) {
            return str.replaceAll("\n", "").replaceAll("\r", "").replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        }
        return "";
    }

    /**
     * Serves initCMD for the XML client: creates the domain's query, expands domainTopNodes into
     * transcriptions the user may read, splits them per transcription type into session lists, and
     * sends their sizes, tier names, tier types, participants and mode lists as sibling elements
     * with no root element or XML declaration.
     */
    private void initFlexSearch(HttpServletRequest req, HttpServletResponse res, String domainId, PrintWriter toFlexClient) throws IOException, ServletException {
        try {
            HttpSession session = req.getSession();
            String userId = (String) session.getAttribute(UID_ATTRIBUTE);

            //create the query
            PostgresQuery query = AnnexUtil.getSearchClient().createQuery();
            // Stored under query plus the domain id, apart from the numbered queries that
            // createQueryCMD makes.
            setSessionAttribute(session, "query", domainId, query);

            //send the top domain node names
            ArrayList topNodes = (ArrayList) getSessionAttribute(session, "domainTopNodes", domainId);
            // Needs setDomainCMD to have stored the list for this domain; otherwise topNodes is
            // null and the resulting NullPointerException reaches the client wrapped in a
            // ServletException.
            HashSet uniqueTopNodeNames = new HashSet();
            String topNodeNames = "";
            int maxVisibleNodeNames = 7;
            // Collects up to seven distinct names, each prefixed with a comma and a space, e.g.
            // ids named A, B, A give , A, B.
            for (int i = 0; i < topNodes.size() && uniqueTopNodeNames.size() < maxVisibleNodeNames; i++) {
                String nodeName = AnnexUtil.getNameFor((String) topNodes.get(i));
                if (!uniqueTopNodeNames.contains(nodeName)) {
                    topNodeNames = topNodeNames + ", " + nodeName;
                    uniqueTopNodeNames.add(nodeName);
                }
            }
            // Dropping the first two characters turns , A, B into A, B, and min keeps an empty
            // string from throwing.
            topNodeNames = topNodeNames.substring(Math.min(2, topNodeNames.length()));//cut the heading separator
            // The ellipsis depends on the number of ids, not of names, so eight ids that all share
            // the name A give A, ....
            if (topNodes.size() > maxVisibleNodeNames) {
                topNodeNames = topNodeNames + ", ...";
            }
//send and store the domain node ids
            ArrayList domainNodes = getUserDomain(topNodes, userId);
            // The list holds no duplicates, and its order comes from a HashSet, so it is not the
            // order of topNodes.
            setSessionAttribute(session, "domainNodes", domainId, domainNodes);

//filter out the domain nodes without a tier available as searchable (second argument is the transcription type)
            ArrayList eafNodes = keepIndexedNodes(domainNodes, 0);
            // Each list keeps the domain nodes with tiers of one transcription type and is stored
            // under the name doQueryCMD looks up; type 4 goes to the html list and 5 to the xml
            // list, so the call order here is not the type order.
            setSessionAttribute(session, "eafNodes", domainId, eafNodes);
            ArrayList chatNodes = keepIndexedNodes(domainNodes, 1);
            setSessionAttribute(session, "chatNodes", domainId, chatNodes);
            ArrayList shoeboxNodes = keepIndexedNodes(domainNodes, 2);
            setSessionAttribute(session, "shoeboxNodes", domainId, shoeboxNodes);
            ArrayList plainTextNodes = keepIndexedNodes(domainNodes, 3);
            setSessionAttribute(session, "plainTextNodes", domainId, plainTextNodes);
            ArrayList xmlTextNodes = keepIndexedNodes(domainNodes, 5);
            setSessionAttribute(session, "xmlTextNodes", domainId, xmlTextNodes);
            ArrayList htmlTextNodes = keepIndexedNodes(domainNodes, 4);
            setSessionAttribute(session, "htmlTextNodes", domainId, htmlTextNodes);
            ArrayList csvTextNodes = keepIndexedNodes(domainNodes, 6);
            setSessionAttribute(session, "csvTextNodes", domainId, csvTextNodes);
            // Sizes are written in the element names the client reads; only topNodeNames needs
            // escaping.
            toFlexClient.print("<topNodeNames>" + escapeXML(topNodeNames) + "</topNodeNames>" +
                    "<eafSize>" + eafNodes.size() + "</eafSize>" +
                    "<chatSize>" + chatNodes.size() + "</chatSize>" +
                    "<shoeboxSize>" + shoeboxNodes.size() + "</shoeboxSize>" +
                    "<plainTextSize>" + plainTextNodes.size() + "</plainTextSize>" +
                    "<xmlTextSize>" + xmlTextNodes.size() + "</xmlTextSize>" +
                    "<htmlTextSize>" + htmlTextNodes.size() + "</htmlTextSize>" +
                    "<csvTextSize>" + csvTextNodes.size() + "</csvTextSize>");

            // One scan of all tiers serves all seven types: getNameAndTypeInfoFor rewinds it
            // before each pass, so rs stays open until the last pass.
            ResultSet rs = AnnexUtil.getSearchClient().executeSQLQuery("select node_id, tier_name, tier_type, participant from search.tiers");

            HashSet eafTierNames = new HashSet();
            HashSet eafTierTypes = new HashSet();
            HashSet eafParticipants = new HashSet();
            getNameAndTypeInfoFor(rs, eafNodes, eafTierNames, eafTierTypes, eafParticipants);
            // sendXMLArray iterates a HashSet, so the order of items inside each element is not
            // defined.
            sendXMLArray("eafTierNames", eafTierNames, toFlexClient);
            sendXMLArray("eafTierTypes", eafTierTypes, toFlexClient);
            sendXMLArray("eafParticipants", eafParticipants, toFlexClient);

            HashSet chatTierNames = new HashSet();
            HashSet chatTierTypes = new HashSet();
            HashSet chatParticipants = new HashSet();
            getNameAndTypeInfoFor(rs, chatNodes, chatTierNames, chatTierTypes, chatParticipants);
            sendXMLArray("chatTierNames", chatTierNames, toFlexClient);
            sendXMLArray("chatTierTypes", chatTierTypes, toFlexClient);
            sendXMLArray("chatParticipants", chatParticipants, toFlexClient);

            HashSet shoeboxTierNames = new HashSet();
            HashSet shoeboxTierTypes = new HashSet();
            HashSet shoeboxParticipants = new HashSet();
            getNameAndTypeInfoFor(rs, shoeboxNodes, shoeboxTierNames, shoeboxTierTypes, shoeboxParticipants);
            sendXMLArray("shoeboxTierNames", shoeboxTierNames, toFlexClient);
            sendXMLArray("shoeboxTierTypes", shoeboxTierTypes, toFlexClient);
            sendXMLArray("shoeboxParticipants", shoeboxParticipants, toFlexClient);

            HashSet plainTextTierNames = new HashSet();
            HashSet plainTextTierTypes = new HashSet();
            HashSet plainTextParticipants = new HashSet();
            getNameAndTypeInfoFor(rs, plainTextNodes, plainTextTierNames, plainTextTierTypes, plainTextParticipants);
            sendXMLArray("plainTextTierNames", plainTextTierNames, toFlexClient);
            sendXMLArray("plainTextTierTypes", plainTextTierTypes, toFlexClient);
            sendXMLArray("plainTextParticipants", plainTextParticipants, toFlexClient);

            HashSet xmlTextTierNames = new HashSet();
            HashSet xmlTextTierTypes = new HashSet();
            HashSet xmlTextParticipants = new HashSet();
            getNameAndTypeInfoFor(rs, xmlTextNodes, xmlTextTierNames, xmlTextTierTypes, xmlTextParticipants);
            sendXMLArray("xmlTextTierNames", xmlTextTierNames, toFlexClient);
            sendXMLArray("xmlTextTierTypes", xmlTextTierTypes, toFlexClient);
            sendXMLArray("xmlTextParticipants", xmlTextParticipants, toFlexClient);

            HashSet htmlTextTierNames = new HashSet();
            HashSet htmlTextTierTypes = new HashSet();
            HashSet htmlTextParticipants = new HashSet();
            getNameAndTypeInfoFor(rs, htmlTextNodes, htmlTextTierNames, htmlTextTierTypes, htmlTextParticipants);
            sendXMLArray("htmlTextTierNames", htmlTextTierNames, toFlexClient);
            sendXMLArray("htmlTextTierTypes", htmlTextTierTypes, toFlexClient);
            sendXMLArray("htmlTextParticipants", htmlTextParticipants, toFlexClient);

            HashSet csvTextTierNames = new HashSet();
            HashSet csvTextTierTypes = new HashSet();
            HashSet csvTextParticipants = new HashSet();
            getNameAndTypeInfoFor(rs, csvTextNodes, csvTextTierNames, csvTextTierTypes, csvTextParticipants);
            sendXMLArray("csvTextTierNames", csvTextTierNames, toFlexClient);
            sendXMLArray("csvTextTierTypes", csvTextTierTypes, toFlexClient);
            sendXMLArray("csvTextParticipants", csvTextParticipants, toFlexClient);
            // Closed only after the seventh rewind and scan.
            rs.close();

            String targetModes = "<targetModes>";
            // The entries of Constants.targetModes, caseModes and matchModes are written
            // unescaped, one item element each.
            for (int i = 0; i < Constants.targetModes.length; i++) {
                targetModes = targetModes + "<item>" + Constants.targetModes[i] + "</item>";
            }
            targetModes = targetModes + "</targetModes>";
            toFlexClient.print(targetModes);

            String caseModes = "<caseModes>";
            for (int i = 0; i < Constants.caseModes.length; i++) {
                caseModes = caseModes + "<item>" + Constants.caseModes[i] + "</item>";
            }
            caseModes = caseModes + "</caseModes>";
            toFlexClient.print(caseModes);

            String matchModes = "<matchModes>";
            for (int i = 0; i < Constants.matchModes.length; i++) {
                matchModes = matchModes + "<item>" + Constants.matchModes[i] + "</item>";
            }
            matchModes = matchModes + "</matchModes>";
            toFlexClient.print(matchModes);

            // This closes the response writer, so anything the caller prints afterwards does not
            // reach the client.
            toFlexClient.flush();
            toFlexClient.close();

        } catch (Exception e) {
            // Any failure, including the RuntimeException from keepIndexedNodes, is rethrown as a
            // ServletException.
            throw new ServletException(e);
        }
    }

    /**
     * Wraps each item of the set in an item element inside resultTag, escaping the text; an empty
     * set gives an element with no items.
     */
    private void sendXMLArray(String resultTag, HashSet items, PrintWriter toFlexClient) {
        String result = "<" + resultTag + ">";
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            result = result + "<item>" + escapeXML((String) iter.next()) + "</item>";
        }
        result = result + "</" + resultTag + ">";
        toFlexClient.print(result);
    }

    /**
     * The client learns command names, limits, splitter markers, labels and constraint codes from
     * this fragment, so a change here has to keep the server's string comparisons in step, e.g.
     * GET_PERSISTENT_CMD is getPersistentMD, the exact string doGetFlexRequest tests for.
     */
    private String constructConstantsXML() {
        // The limits 100000 and 300 sent here are the same numbers the hit export and
        // getNameAndTypeInfoFor apply on the server.
        String result =
                "<INIT_CMD>initCMD</INIT_CMD>" +
                "<CREATE_QUERY_CMD>createQueryCMD</CREATE_QUERY_CMD>" +
                "<GET_HITS_CMD>getHitsCMD</GET_HITS_CMD>" +
                "<GET_FREQ_INFO_CMD>getFreqInfoCMD</GET_FREQ_INFO_CMD>" +
                "<GET_VIEW_PARAMETERS_CMD>getViewParametersCMD</GET_VIEW_PARAMETERS_CMD>" +
                "<GET_STATISTICS_CMD>getStatisticsCMD</GET_STATISTICS_CMD>" +
                "<SET_DOMAIN_CMD>setDomainCMD</SET_DOMAIN_CMD>" +
                "<DO_QUERY_CMD>doQueryCMD</DO_QUERY_CMD>" +
                "<CANCEL_QUERY_CMD>cancelQueryCMD</CANCEL_QUERY_CMD>" +
                "<PUT_PERSISTENT_CMD>putPersistentCMD</PUT_PERSISTENT_CMD>" +
                "<GET_PERSISTENT_CMD>getPersistentMD</GET_PERSISTENT_CMD>" +
                "<DELETE_PERSISTENT_CMD>deletePersistentCMD</DELETE_PERSISTENT_CMD>" +
                "<SAVE_HITS_UTF16_CMD>saveHitsUTF16CMD</SAVE_HITS_UTF16_CMD>" +
                "<SAVE_HITS_CMD>saveHitsCMD</SAVE_HITS_CMD>" +
                "<BUSY_SAVING_HITS_CMD>busySavingHitsCMD</BUSY_SAVING_HITS_CMD>" +
                "<SAVE_FREQUENCY_INFO_UTF16_CMD>saveFrequencyInfoUTF16CMD</SAVE_FREQUENCY_INFO_UTF16_CMD>" +
                "<SAVE_FREQUENCY_INFO_CMD>saveFrequencyInfoCMD</SAVE_FREQUENCY_INFO_CMD>" +
                "<CHECK_REGEXP_CMD>checkRegularExpressionCMD</CHECK_REGEXP_CMD>" +

                "<MAX_HITS_TO_BE_VIEWED_OR_SAVED>100000</MAX_HITS_TO_BE_VIEWED_OR_SAVED>" +
                "<MAX_FREQUENCY_ITEMS>100000</MAX_FREQUENCY_ITEMS>" +

                "<SAFE_SPLITTER>xxxSAFE_SPLITTERxxx</SAFE_SPLITTER>" +
                "<MODE_SPLITTER>xxxMODE_SPLITTERxxx</MODE_SPLITTER>" +
                "<LAYER_SPLITTER>xxxLAYER_SPLITTERxxx</LAYER_SPLITTER>" +
                "<NUMBER_SPLITTER>xxxNUMBER_SPLITTERxxx</NUMBER_SPLITTER>" +

                "<ANNOTATIONS> Annotation</ANNOTATIONS>" +

                "<CASE_INSENSITIVE> case insensitive</CASE_INSENSITIVE>" +
                "<SUBSTRING_MATCH> substring match</SUBSTRING_MATCH>" +

                "<SINGLE_TIER_HISTORY_KEY>singleTierHistory</SINGLE_TIER_HISTORY_KEY>" +
                "<MULTIPLE_TIER_HISTORY_KEY>multipleTierHistory</MULTIPLE_TIER_HISTORY_KEY>" +

                "<MAX_TIER_NAMES>300</MAX_TIER_NAMES>" +
                "<MAX_TIER_TYPES>300</MAX_TIER_TYPES>" +
                "<MAX_PARTICIPANTS>300</MAX_PARTICIPANTS>" +
                "<N_GRAMS_OVER_ANNOTATIONS> N-gram over annotations</N_GRAMS_OVER_ANNOTATIONS>" +
                "<N_GRAMS_WITHIN_ANNOTATIONS> N-gram within annotation</N_GRAMS_WITHIN_ANNOTATIONS>" +
                "<CASE_SENSITIVE> case sensitive</CASE_SENSITIVE>" +
                "<EXACT_MATCH> exact match</EXACT_MATCH>" +
                "<REGEXP_MATCH> regular expression</REGEXP_MATCH>" +
                "<ALL_TIERS_LABEL> All Tiers </ALL_TIERS_LABEL>" +
                "<TIER_TYPE_LABEL> Tier Type: </TIER_TYPE_LABEL>" +
                "<TIER_NAME_LABEL> Tier Name: </TIER_NAME_LABEL>" +
                "<TIER_PARTICIPANT_LABEL> Participant: </TIER_PARTICIPANT_LABEL>" +
                "<NULL_STRING>xxxNULL_STRINGxxx</NULL_STRING>" +
                "<N_GRAM_WILDCARD>#</N_GRAM_WILDCARD>" +
                "<CONSTRAINT_SPLITTER>:</CONSTRAINT_SPLITTER>" +
                "<UNDEFINED_CONSTRAINT>XXXX</UNDEFINED_CONSTRAINT>" +

                "<CONSTRAINT_NONE>cns none</CONSTRAINT_NONE>" +
                "<CONSTRAINT_POSITION_EQUAL>cns an=:</CONSTRAINT_POSITION_EQUAL>" +
                "<CONSTRAINT_POSITION_MORE>cns an+:</CONSTRAINT_POSITION_MORE>" +
                "<CONSTRAINT_POSITION_LESS>cns an-:</CONSTRAINT_POSITION_LESS>" +
                "<CONSTRAINT_TIME_EQUAL>cns ms=:</CONSTRAINT_TIME_EQUAL>" +
                "<CONSTRAINT_TIME_MORE>cns ms+:</CONSTRAINT_TIME_MORE>" +
                "<CONSTRAINT_TIME_LESS>cns ms-:</CONSTRAINT_TIME_LESS>" +
                "<CONSTRAINT_ALIGNED>cns aligned</CONSTRAINT_ALIGNED>" +
                "<CONSTRAINT_OVERLAP>cns overlap</CONSTRAINT_OVERLAP>" +
                "<CONSTRAINT_LEFT_OVERLAP>cns l overlap</CONSTRAINT_LEFT_OVERLAP>" +
                "<CONSTRAINT_RIGHT_OVERLAP>cns r overlap</CONSTRAINT_RIGHT_OVERLAP>" +
                "<CONSTRAINT_SURROUNDING>cns surrounding</CONSTRAINT_SURROUNDING>" +
                "<CONSTRAINT_WITHIN>cns within</CONSTRAINT_WITHIN>" +
                "<CONSTRAINT_NO_OVERLAP>cns no overlap</CONSTRAINT_NO_OVERLAP>" +
                "<CONSTRAINT_BEGIN_BEGIN_EQUAL>cns bb=:</CONSTRAINT_BEGIN_BEGIN_EQUAL>" +
                "<CONSTRAINT_BEGIN_BEGIN_MORE>cns bb+:</CONSTRAINT_BEGIN_BEGIN_MORE>" +
                "<CONSTRAINT_BEGIN_BEGIN_LESS>cns bb-:</CONSTRAINT_BEGIN_BEGIN_LESS>" +
                "<CONSTRAINT_BEGIN_END_EQUAL>cns be=:</CONSTRAINT_BEGIN_END_EQUAL>" +
                "<CONSTRAINT_BEGIN_END_MORE>cns be+:</CONSTRAINT_BEGIN_END_MORE>" +
                "<CONSTRAINT_BEGIN_END_LESS>cns be-:</CONSTRAINT_BEGIN_END_LESS>" +
                "<CONSTRAINT_END_BEGIN_EQUAL>cns eb=:</CONSTRAINT_END_BEGIN_EQUAL>" +
                "<CONSTRAINT_END_BEGIN_MORE>cns eb+:</CONSTRAINT_END_BEGIN_MORE>" +
                "<CONSTRAINT_END_BEGIN_LESS>cns eb-:</CONSTRAINT_END_BEGIN_LESS>" +
                "<CONSTRAINT_END_END_EQUAL>cns ee=:</CONSTRAINT_END_END_EQUAL>" +
                "<CONSTRAINT_END_END_MORE>cns ee+:</CONSTRAINT_END_END_MORE>" +
                "<CONSTRAINT_END_END_LESS>cns ee-:</CONSTRAINT_END_END_LESS>" +

                "<COMPLEX_QUERY_INDICATOR>xxxCOMPLEX_QUERY_INDICATORxxx</COMPLEX_QUERY_INDICATOR>";

        return result;
    }

    /**
     * Expands the chosen nodes into transcription node ids: a node of type 8 is kept only if the
     * user has access to it, and any other node is replaced by the descendants the corpus database
     * returns for this user and the searchable formats.
     */
    private ArrayList getUserDomain(ArrayList domainNodes, String userId) {
        String[] types = SearchClient.getSearchableFormats();
        CorpusStructureDB csdb = AnnexUtil.getCorpusStructureDB();
        HashSet nodeIds = new HashSet();

        for (int i = 0; i < domainNodes.size(); i++) {
            String nodeId = (String) domainNodes.get(i);
            if (csdb.getNode(nodeId).getNodeType() == 8) {//a single transcription
                if (AnnexUtil.hasAccessTo(userId, nodeId)) {
                    nodeIds.add(nodeId);
                }
            } else {//a corpus or folder
                String[] descendants = csdb.getDescendants(nodeId, 8, types, userId, false);
                for (int j = 0; j < descendants.length; j++) {
                    nodeIds.add(descendants[j]);
                }
            }
        }
        // The HashSet drops duplicates when ranges overlap, e.g. a folder and a transcription
        // inside it yield that transcription once; the list order is the set's iteration order.
        return new ArrayList(nodeIds);
    }

    /**
     * Keeps, in input order and with any duplicates, the node ids that appear in search.tiers with
     * the given transcription type; all matching ids are loaded into a set first, so each input id
     * costs one lookup, not one database query.
     */
    private ArrayList keepIndexedNodes(ArrayList nodeIds, int type) {
        ArrayList filteredNodes = new ArrayList();
        try {
            HashSet ingestedNodes = new HashSet();
            String query = "select node_id from search.tiers where transcription_type = " + type;
            ResultSet rs = AnnexUtil.getSearchClient().executeSQLQuery(query);
            while (rs.next()) {
                String nodeId = rs.getString(1);
                ingestedNodes.add(nodeId);
            }
            rs.close();

            for (int i = 0; i < nodeIds.size(); i++) {
                if (ingestedNodes.contains(nodeIds.get(i))) {
                    filteredNodes.add(nodeIds.get(i));
                }
            }
        } catch (Exception e) {
            logger.error("keepIndexedNodes", e);
            // A database error is logged and rethrown unchecked, so the calling init stops at this
            // type.
            throw new RuntimeException(e);
        }
        return filteredNodes;
    }

    /**
     * Fills the three sets with the non-empty tier names, tier types and participants of the rows
     * whose node id is in nodeIds; the sets are cleared first, so they stay empty when rs is null.
     */
    private void getNameAndTypeInfoFor(ResultSet rs, ArrayList nodeIds,
            HashSet tierNames, HashSet tierTypes, HashSet participants) {
        HashSet nodeIdSet = new HashSet(nodeIds);
        tierNames.clear();
        tierTypes.clear();
        participants.clear();
        if (rs == null) {
            return;
        }

        try {
            rs.beforeFirst();//requires a scrollable ResultSet
            while (rs.next()) {
                String nodeId = rs.getString(1);
                // Columns are read by position and must match the select order node_id, tier_name,
                // tier_type, participant.
                if (nodeIdSet.contains(nodeId)) {
                    String tierName = rs.getString(2);
                    if (tierName != null && tierName.length() > 0) {
                        tierNames.add(tierName);
                    }
                    String tierType = rs.getString(3);
                    if (tierType != null && tierType.length() > 0) {
                        tierTypes.add(tierType);
                    }
                    String participant = rs.getString(4);
                    if (participant != null && participant.length() > 0) {
                        participants.add(participant);
                    }
                }
            }

            // A set with more than 300 entries is emptied, not truncated, in line with the limits
            // of 300 sent as MAX_TIER_NAMES, MAX_TIER_TYPES and MAX_PARTICIPANTS; a set of exactly
            // 300 is kept.
            if (tierNames.size() > 300) {
                tierNames.clear();//too many
            }
            if (tierTypes.size() > 300) {
                tierTypes.clear();//too many
            }
            if (participants.size() > 300) {
                participants.clear();//too many
            }

        } catch (Exception e) {
            // An error is only logged, and the sets keep whatever was collected before it.
            logger.error("getNameAndTypeInfoFor", e);
        }
    }

    /**
     * POST is handled like GET, including the UTF-8 request decoding.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res)
            throws IOException, ServletException {
        doGet(req, res);
    }

    /**
     * Serves the line-based client: the request body starts with the domain id, the query id and
     * the command, one per line, and any arguments follow as further lines in the order each
     * branch reads them. Replies are lines too, and every list is preceded by its count so the
     * reader knows how many lines follow.
     */
    public void doGetAppletRequest(HttpServletRequest req, HttpServletResponse res)
            throws IOException, ServletException {

        // Both encodings are set before the reader and writer are obtained, because they take
        // effect only at that point.
        req.setCharacterEncoding("UTF-8");
        res.setCharacterEncoding("UTF-8");

        HttpSession session = req.getSession();

        //parse the applet query
        BufferedReader fromApplet = req.getReader();
        // readLine returns null at the end of the body, so a body with fewer than three lines
        // leaves the later values null.
        String domainId = fromApplet.readLine();

        String queryId = fromApplet.readLine();
        String command = fromApplet.readLine();

        PrintWriter toApplet = res.getWriter();

        if (command.equals("initCMD")) {
            // initSearch writes to and closes the same writer, so the flush and close at the end
            // of this method have no effect on it.
            initSearch(req, res, domainId);

        } else if (command.equals("putPersistentCMD")) {
            String key = fromApplet.readLine();
            // The value is one line of the body, so it cannot contain a line break.
            String value = fromApplet.readLine();
            String userId = (String) session.getAttribute(UID_ATTRIBUTE);
            logger.debug("key: " + key);
            logger.debug("value part: " + value.substring(0, Math.min(40, value.length())));
            logger.debug("value size: " + value.length());
            putPersistent(userId, key, value);

        } else if (command.equals("getPersistentMD")) {
            String key = fromApplet.readLine();
            String userId = (String) session.getAttribute(UID_ATTRIBUTE);
            // A missing value is sent as the xxxNULL_STRINGxxx marker line.
            toApplet.println(getPersistent(userId, key));
        } else if (command.equals("deletePersistentCMD")) {
            String key = fromApplet.readLine();
            String userId = (String) session.getAttribute(UID_ATTRIBUTE);
            deletePersistent(userId, key);

        } else if (command.equals("createQueryCMD")) {
            // The new id is sent even if creating the query failed, and in that case nothing is
            // stored under it.
            queryId = Integer.toString(queryIdCounter.getAndIncrement());
            try {
                PostgresQuery query = AnnexUtil.getSearchClient().createQuery();
                setSessionAttribute(session, queryId, domainId, query);
            } catch (Exception e) {
                logger.error("error while creating query object", e);
            }
            toApplet.println(queryId);
        } else if (command.equals("getHitsCMD")) {
            // The arguments are three further lines: from, to and context size.
            int from = Integer.parseInt(fromApplet.readLine());
            int to = Integer.parseInt(fromApplet.readLine());
            int contextSize = Integer.parseInt(fromApplet.readLine());
            PostgresQuery query = (PostgresQuery) getSessionAttribute(req.getSession(), queryId, domainId);
            ArrayList hits = query.getHits(from, to, contextSize);
            // The count line tells the reader how many hit records follow.
            toApplet.println(hits.size());
            for (int i = 0; i < hits.size(); i++) {
                sendHit((SearchHit) hits.get(i), toApplet);
            }

        } else if (command.equals("getFreqInfoCMD")) {
            int from = Integer.parseInt(fromApplet.readLine());
            int to = Integer.parseInt(fromApplet.readLine());
            PostgresQuery query = (PostgresQuery) getSessionAttribute(req.getSession(), queryId, domainId);
            ArrayList info = query.getFrequencyInfo(from, to);
            toApplet.println(info.size());
            for (int i = 0; i < info.size(); i++) {
                sendFrequencyInfo((FrequencyInfo) info.get(i), toApplet);
            }

        } else if (command.equals("getViewParametersCMD")) {
            int annId = Integer.parseInt(fromApplet.readLine());
            PostgresQuery query = (PostgresQuery) getSessionAttribute(req.getSession(), queryId, domainId);
            ArrayList parameters = query.getViewerParametersFor(annId, 0);
            // 4 announces the four value lines that follow, in the order nodeId, tierName,
            // beginTime, endTime.
            toApplet.println(4);
            toApplet.println(parameters.get(0));
            toApplet.println(parameters.get(1));
            toApplet.println(parameters.get(2));
            toApplet.println(parameters.get(3));

        } else if (command.equals("getStatisticsCMD")) {
            PostgresQuery query = (PostgresQuery) getSessionAttribute(req.getSession(), queryId, domainId);
            SearchStatistics stats = query.getSearchStatistics();
            // 5 announces the five statistics lines, in the same order as the XML attributes.
            toApplet.println(5);
            toApplet.println(stats.nHits);
            toApplet.println(stats.nAnnotationsWithHit);
            toApplet.println(stats.nAnnotationsSearched);
            toApplet.println(stats.progress);
            toApplet.println(stats.nFrequencyInfoItems);

        } else if (command.equals("doQueryCMD")) {
            PostgresQuery query = (PostgresQuery) getSessionAttribute(req.getSession(), queryId, domainId);
            // The next two body lines are the domain types and the encoded query; the types are
            // matched by substring as in the XML branch.
            String domainTypes = fromApplet.readLine();
            ArrayList nodeIds = new ArrayList();
            if (domainTypes.toLowerCase().indexOf("eaf") >= 0) {
                nodeIds.addAll((ArrayList) getSessionAttribute(session, "eafNodes", domainId));
            }
            if (domainTypes.toLowerCase().indexOf("chat") >= 0) {
                nodeIds.addAll((ArrayList) getSessionAttribute(session, "chatNodes", domainId));
            }
            if (domainTypes.toLowerCase().indexOf("shoebox") >= 0) {
                nodeIds.addAll((ArrayList) getSessionAttribute(session, "shoeboxNodes", domainId));
            }
            if (domainTypes.toLowerCase().indexOf("plaintext") >= 0) {
                nodeIds.addAll((ArrayList) getSessionAttribute(session, "plainTextNodes", domainId));
            }
            if (domainTypes.toLowerCase().indexOf("xmltext") >= 0) {
                nodeIds.addAll((ArrayList) getSessionAttribute(session, "xmlTextNodes", domainId));
            }
            if (domainTypes.toLowerCase().indexOf("htmltext") >= 0) {
                nodeIds.addAll((ArrayList) getSessionAttribute(session, "htmlTextNodes", domainId));
            }
            if (domainTypes.toLowerCase().indexOf("csvtext") >= 0) {
                nodeIds.addAll((ArrayList) getSessionAttribute(session, "csvTextNodes", domainId));
            }

            String encodedQuery = fromApplet.readLine();
            query.doQuery(nodeIds, encodedQuery);
            // 0 is written only after doQuery returns, as the acknowledgement the client reads.
            toApplet.println(0);

        } else if (command.equals("cancelQueryCMD")) {
            PostgresQuery query = (PostgresQuery) getSessionAttribute(req.getSession(), queryId, domainId);
            query.cancelQuery();
            toApplet.println(0);
        }//end query commands
        toApplet.flush();
        toApplet.close();
        fromApplet.close();
    }

    /**
     * Failures are logged and not reported, so the caller cannot tell that a value was not stored.
     */
    private void putPersistent(String userId, String key, String value) {
        try {
            AnnexUtil.getSearchClient().putPersistent(userId, key, value);
        } catch (Exception e) {
            logger.error("putPersistent", e);
        }
    }

    /** The stored value, or the null string where none is stored. */
    private String getPersistent(String userId, String key) {
        // Stays null if the lookup throws, so an error is answered with the marker just like a
        // missing key.
        String value = null;
        try {
            value = AnnexUtil.getSearchClient().getPersistent(userId, key);
        } catch (Exception e) {
            logger.error("getPersistent", e);
        }
        return value == null ? "xxxNULL_STRINGxxx" : value;
    }

    /**
     * Failures are only logged, as in putPersistent.
     */
    private void deletePersistent(String userId, String key) {
        try {
            AnnexUtil.getSearchClient().deletePersistent(userId, key);
        } catch (Exception e) {
            logger.error("deletePersistent", e);
        }
    }

    /**
     * Sends the count 13 and then the thirteen fields in a fixed order, then each context list as
     * a count line plus one line per item; annotation and context text lose their line breaks so
     * each takes one line, while the other fields are printed as they are.
     */
    private void sendHit(SearchHit hit, PrintWriter toApplet) {
        toApplet.println(13);
        toApplet.println(hit.annotation.replaceAll("\n", "").replaceAll("\r", ""));
        toApplet.println(hit.aligned);
        toApplet.println(hit.beginTime);
        toApplet.println(hit.endTime);
        toApplet.println(hit.hitLength);
        toApplet.println(hit.hitNumberInAnnotation);
        toApplet.println(hit.hitPositionInAnnotation);
        toApplet.println(hit.positionInTier);
        toApplet.println(hit.tierName);
        toApplet.println(hit.tierType);
        toApplet.println(hit.participant);
        toApplet.println(hit.transcriptionNodeId);
        toApplet.println(hit.transcriptionName);

        toApplet.println(hit.leftContext.size());
        for (int i = 0; i < hit.leftContext.size(); i++) {
            toApplet.println(((String) hit.leftContext.get(i)).replaceAll("\n", "").replaceAll("\r", ""));
        }
        toApplet.println(hit.rightContext.size());
        for (int i = 0; i < hit.rightContext.size(); i++) {
            toApplet.println(((String) hit.rightContext.get(i)).replaceAll("\n", "").replaceAll("\r", ""));
        }
    }

    /**
     * Sends the count 7 and then the seven fields; nOccurences comes before the annotation here,
     * unlike the element order in getFreqInfoAsXML.
     */
    private void sendFrequencyInfo(FrequencyInfo info, PrintWriter toApplet) {
        toApplet.println(7);
        toApplet.println(info.nOccurences);
        toApplet.println(info.annotation.replaceAll("\n", "").replaceAll("\r", ""));
        toApplet.println(info.numberOfHits);
        toApplet.println(info.hitPositionInAnnotation);
        toApplet.println(info.hitLength);
        toApplet.println(info.annId);
        toApplet.println(info.fileIndex);
    }

    /**
     * Serves initCMD for the line-based client with the same session setup as initFlexSearch, but
     * replies in lines: the top node names, seven list sizes, names, types and participants for
     * each type, and last the query's search modes.
     */
    private void initSearch(HttpServletRequest req, HttpServletResponse res, String domainId) throws IOException, ServletException {
        try {
            HttpSession session = req.getSession();
            String userId = (String) session.getAttribute(UID_ATTRIBUTE);
            logger.debug("got userid: " + userId);

            PrintWriter toApplet = res.getWriter();

            //send the top domain node names
            ArrayList topNodes = (ArrayList) getSessionAttribute(session, "domainTopNodes", domainId);
            HashSet uniqueTopNodeNames = new HashSet();
            String topNodeNames = "";
            int maxVisibleNodeNames = 7;
            for (int i = 0; i < topNodes.size() && uniqueTopNodeNames.size() < maxVisibleNodeNames; i++) {
                String nodeName = AnnexUtil.getNameFor((String) topNodes.get(i));
                if (!uniqueTopNodeNames.contains(nodeName)) {
                    topNodeNames = topNodeNames + ", " + nodeName;
                    uniqueTopNodeNames.add(nodeName);
                }
            }

            topNodeNames = topNodeNames.substring(Math.min(2, topNodeNames.length()));//cut the heading separator
            if (topNodes.size() > maxVisibleNodeNames) {
                topNodeNames = topNodeNames + ", ...";
            }
            toApplet.println(topNodeNames);
            //send and store the domain node ids
            ArrayList domainNodes = getUserDomain(topNodes, userId);
            setSessionAttribute(session, "domainNodes", domainId, domainNodes);

            //filter out the domain nodes without a tier available as searchable (second argument is the transcription type)
            ArrayList eafNodes = keepIndexedNodes(domainNodes, 0);
            setSessionAttribute(session, "eafNodes", domainId, eafNodes);
            ArrayList chatNodes = keepIndexedNodes(domainNodes, 1);
            setSessionAttribute(session, "chatNodes", domainId, chatNodes);
            ArrayList shoeboxNodes = keepIndexedNodes(domainNodes, 2);
            setSessionAttribute(session, "shoeboxNodes", domainId, shoeboxNodes);
            ArrayList plainTextNodes = keepIndexedNodes(domainNodes, 3);
            setSessionAttribute(session, "plainTextNodes", domainId, plainTextNodes);
            ArrayList xmlTextNodes = keepIndexedNodes(domainNodes, 5);
            setSessionAttribute(session, "xmlTextNodes", domainId, xmlTextNodes);
            ArrayList htmlTextNodes = keepIndexedNodes(domainNodes, 4);
            setSessionAttribute(session, "htmlTextNodes", domainId, htmlTextNodes);
            ArrayList csvTextNodes = keepIndexedNodes(domainNodes, 6);
            setSessionAttribute(session, "csvTextNodes", domainId, csvTextNodes);
            // The size lines follow the order eaf, chat, shoebox, plain text, xml, html, csv,
            // which the reader has to match.
            toApplet.println(eafNodes.size());
            toApplet.println(chatNodes.size());
            toApplet.println(shoeboxNodes.size());
            toApplet.println(plainTextNodes.size());
            toApplet.println(xmlTextNodes.size());
            toApplet.println(htmlTextNodes.size());
            toApplet.println(csvTextNodes.size());

            // Rewound by each of the seven getNameAndTypeInfoFor calls and closed only after the
            // last one.
            ResultSet rs = AnnexUtil.getSearchClient().executeSQLQuery("select node_id, tier_name, tier_type, participant from search.tiers");

            //send the names and types of the tiers of the domain (for the options bar)
            HashSet eafTierNames = new HashSet();
            HashSet eafTierTypes = new HashSet();
            HashSet eafParticipants = new HashSet();
            getNameAndTypeInfoFor(rs, eafNodes, eafTierNames, eafTierTypes, eafParticipants);
            // Each set is copied into a list for sendLinesToApplet, which writes its count and
            // then its items in the set's iteration order.
            sendLinesToApplet(new ArrayList(eafTierNames), toApplet);
            sendLinesToApplet(new ArrayList(eafTierTypes), toApplet);
            sendLinesToApplet(new ArrayList(eafParticipants), toApplet);

            HashSet chatTierNames = new HashSet();
            HashSet chatTierTypes = new HashSet();
            HashSet chatParticipants = new HashSet();
            getNameAndTypeInfoFor(rs, chatNodes, chatTierNames, chatTierTypes, chatParticipants);
            sendLinesToApplet(new ArrayList(chatTierNames), toApplet);
            sendLinesToApplet(new ArrayList(chatTierTypes), toApplet);
            sendLinesToApplet(new ArrayList(chatParticipants), toApplet);

            HashSet shoeboxTierNames = new HashSet();
            HashSet shoeboxTierTypes = new HashSet();
            HashSet shoeboxParticipants = new HashSet();
            getNameAndTypeInfoFor(rs, shoeboxNodes, shoeboxTierNames, shoeboxTierTypes, shoeboxParticipants);
            sendLinesToApplet(new ArrayList(shoeboxTierNames), toApplet);
            sendLinesToApplet(new ArrayList(shoeboxTierTypes), toApplet);
            sendLinesToApplet(new ArrayList(shoeboxParticipants), toApplet);

            HashSet plainTextTierNames = new HashSet();
            HashSet plainTextTierTypes = new HashSet();
            HashSet plainTextParticipants = new HashSet();
            getNameAndTypeInfoFor(rs, plainTextNodes, plainTextTierNames, plainTextTierTypes, plainTextParticipants);
            sendLinesToApplet(new ArrayList(plainTextTierNames), toApplet);
            sendLinesToApplet(new ArrayList(plainTextTierTypes), toApplet);
            sendLinesToApplet(new ArrayList(plainTextParticipants), toApplet);

            HashSet xmlTextTierNames = new HashSet();
            HashSet xmlTextTierTypes = new HashSet();
            HashSet xmlTextParticipants = new HashSet();
            getNameAndTypeInfoFor(rs, xmlTextNodes, xmlTextTierNames, xmlTextTierTypes, xmlTextParticipants);
            sendLinesToApplet(new ArrayList(xmlTextTierNames), toApplet);
            sendLinesToApplet(new ArrayList(xmlTextTierTypes), toApplet);
            sendLinesToApplet(new ArrayList(xmlTextParticipants), toApplet);

            HashSet htmlTextTierNames = new HashSet();
            HashSet htmlTextTierTypes = new HashSet();
            HashSet htmlTextParticipants = new HashSet();
            getNameAndTypeInfoFor(rs, htmlTextNodes, htmlTextTierNames, htmlTextTierTypes, htmlTextParticipants);
            sendLinesToApplet(new ArrayList(htmlTextTierNames), toApplet);
            sendLinesToApplet(new ArrayList(htmlTextTierTypes), toApplet);
            sendLinesToApplet(new ArrayList(htmlTextParticipants), toApplet);

            HashSet csvTextTierNames = new HashSet();
            HashSet csvTextTierTypes = new HashSet();
            HashSet csvTextParticipants = new HashSet();
            getNameAndTypeInfoFor(rs, csvTextNodes, csvTextTierNames, csvTextTierTypes, csvTextParticipants);
            sendLinesToApplet(new ArrayList(csvTextTierNames), toApplet);
            sendLinesToApplet(new ArrayList(csvTextTierTypes), toApplet);
            sendLinesToApplet(new ArrayList(csvTextParticipants), toApplet);

            // The query is created only after all tier lists are sent, and its search modes are
            // the last list in the reply.
            PostgresQuery query = AnnexUtil.getSearchClient().createQuery();
            setSessionAttribute(session, "query", domainId, query);
            ArrayList searchModes = query.getSearchModes();
            sendLinesToApplet(searchModes, toApplet);
            rs.close();
            logger.debug("closing applet communication after init");
            toApplet.flush();//it (printWriter) is buffered
            toApplet.close();
        } catch (Exception e) {
            logger.error("initSearch", e);
            throw new ServletException(e);
        }
    }

    /**
     * Writes the count line and then one line per item with CR and LF removed, so a reader that
     * reads the count first consumes exactly these lines; the flush sends each list once it is
     * complete.
     */
    private void sendLinesToApplet(ArrayList lines, PrintWriter toApplet) {
        toApplet.println(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.get(i);
            line = line.replaceAll("\n", "").replaceAll("\r", "");
            toApplet.println(line);
        }
        toApplet.flush();
    }

    /**
     * Session keys are the attribute name with the domain id appended, e.g. eafNodes in domain 7
     * gives eafNodes7, so each domain in one session keeps its own lists and queries.
     */
    private void setSessionAttribute(HttpSession session, String attributeName, String domainId, Object attribute) {
        session.setAttribute(attributeName + domainId, attribute);
    }

    /**
     * Returns null when nothing was stored under the combined key; callers cast the result to the
     * type they expect.
     */
    private Object getSessionAttribute(HttpSession session, String attributeName, String domainId) {
        return session.getAttribute(attributeName + domainId);
    }
}
