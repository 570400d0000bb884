/*
 * Starts the web application in an embedded Jetty server on a free port and drives the servlet
 * commands over HTTP, checking the text or XML that comes back. User is one signed-in client: send
 * adds the Basic Authorization header and the session cookie it last received, so commands that
 * build on earlier ones share a server session. search sends setDomainCMD, initCMD, createQueryCMD
 * and doQueryCMD in that order, then polls getStatisticsCMD until progress is 100. Applet commands
 * are sent as newline-separated request bodies to AppletCaller, which is added at /applet next to
 * the descriptor's servlets.
 */
package mpi.annex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the service through the web application as web.xml joins it, in an embedded Jetty
 * with the sign-in stand-in of stubs/override-web.xml, over the sample databases of stubs/db.
 */
public class SearchServletTest {

    /**
     * The splitters used to join query fields; getConstantsCMD reports the same MODE_SPLITTER
     * text, so the tests and the server agree on it.
     */
    static final String M = "xxxMODE_SPLITTERxxx";
    static final String L = "xxxLAYER_SPLITTERxxx";
    static final String S = "xxxSAFE_SPLITTERxxx";

    /**
     * Started once for the class in start and stopped in stop; base is its root address with the
     * port Jetty bound, and every User sends its requests to it.
     */
    private static Server server;
    private static String base;

    /** Hands request bodies to the applet protocol; it lies among the tests alone. */
    public static class AppletCaller extends HttpServlet {
        /**
         * Jetty manages only AppletCaller, so this inner servlet is never given an init call by
         * the container.
         */
        private SearchServlet searchServlet = new SearchServlet();

        protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
            // The request body that User.applet writes holds the command's lines.
            searchServlet.doGetAppletRequest(req, res);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port; the bound port is read back once the server has
        // started.
        server = new Server(0);
        // The login service named annex reads users from the realm file; User signs in with the
        // name followed by -pw as password, so that file has to hold these pairs.
        server.addBean(new HashLoginService("annex", "stubs/realm.properties"));
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setOverrideDescriptor("stubs/override-web.xml");
        // With parent loader priority the webapp uses the classes already on the test classpath
        // instead of loading its own copies, so SearchServlet here and in the webapp is the same
        // class.
        webapp.setParentLoaderPriority(true);
        // /applet is added in code and exists only in this test server.
        webapp.addServlet(new ServletHolder(new AppletCaller()), "/applet");
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** A signed-in user with a session of its own. */
    static class User {
        /**
         * auth is fixed at creation; cookie holds the session cookie from the latest Set-Cookie
         * and goes out on each later request; last keeps the newest connection so a test can read
         * its response headers.
         */
        String auth;
        String cookie;
        HttpURLConnection last;

        User(String name) {
            auth = "Basic " + Base64.getEncoder().encodeToString((name + ":" + name + "-pw").getBytes(StandardCharsets.UTF_8));
        }

        byte[] send(String path, String query, String body) throws IOException {
            // The '?' is added even when the query is empty, as applet calls send it.
            last = (HttpURLConnection) new URL(base + path + "?" + query).openConnection();
            last.setRequestProperty("Authorization", auth);
            // A response that takes longer than 20 seconds to read fails with an exception rather
            // than hanging the test.
            last.setReadTimeout(20000);
            if (cookie != null) {
                last.setRequestProperty("Cookie", cookie);
            }
            // Asking to write output makes HttpURLConnection send a POST; without a body the
            // request is a GET.
            if (body != null) {
                last.setDoOutput(true);
                last.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getHeaderField sends the request and reads the headers; only the name=value part
            // before the first ';' is kept, and a response without Set-Cookie leaves the old
            // cookie in place.
            String setCookie = last.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                cookie = setCookie.split(";")[0];
            }
            // getInputStream throws IOException on an error status, which the failed save in
            // busySavingHitsWaitsForTheSave relies on.
            return last.getInputStream().readAllBytes();
        }

        /** A Flex command: the parameters as name, value pairs. */
        String flex(String... nameValues) throws IOException {
            return new String(send("/search", query(nameValues), null), StandardCharsets.UTF_8);
        }

        /** An applet command: its lines, its answer's lines. */
        String[] applet(String... lines) throws IOException {
            // Lines are joined with "\n" and the body ends with one; the answer is split on "\n"
            // or "\r\n", and String.split drops trailing empty pieces, so an empty answer still
            // gives one empty element.
            byte[] answer = send("/applet", "", String.join("\n", lines) + "\n");
            return new String(answer, StandardCharsets.UTF_8).split("\r?\n");
        }

        /** setDomain and init over the sample corpus, then a query that is done; answers its id. */
        String search(String domainTypes, String encodedQuery) throws Exception {
            // Each search resets domain 1 to the sample corpus root MPI1 and initializes it before
            // creating the query.
            flex("command", "setDomainCMD", "domainId", "1", "nodeId", "MPI1");
            flex("command", "initCMD", "domainId", "1");
            // Pulls the number out of value='...' in the answer, allowing a minus sign; with no
            // match replaceAll returns the whole answer unchanged, and that is used as the id.
            String queryId = flex("command", "createQueryCMD", "domainId", "1").replaceAll("(?s).*value='(-?\\d+)'.*", "$1");
            flex("command", "doQueryCMD", "domainId", "1", "queryId", queryId, "domainTypes", domainTypes, "encodedQuery", encodedQuery);
            // Polls at most 100 times, 50 ms apart, about five seconds in all; on time-out the id
            // is still returned, and later assertions see an unfinished query.
            for (int i = 0; i < 100 && !command("getStatisticsCMD", queryId).contains("progress='100'"); i++) {
                Thread.sleep(50);
            }
            return queryId;
        }

        String command(String command, String queryId, String... nameValues) throws IOException {
            // Prepends the command, domain 1 and the query id as three pairs, six strings, before
            // the caller's own pairs.
            String[] all = new String[nameValues.length + 6];
            System.arraycopy(new String[] {"command", command, "domainId", "1", "queryId", queryId}, 0, all, 0, 6);
            System.arraycopy(nameValues, 0, all, 6, nameValues.length);
            return flex(all);
        }
    }

    /**
     * Builds "&name=value" for each pair with URL-encoded values, then drops the leading '&'; an
     * odd count of strings throws ArrayIndexOutOfBoundsException, and an empty list makes
     * substring(1) throw.
     */
    static String query(String... nameValues) throws IOException {
        String query = "";
        for (int i = 0; i < nameValues.length; i += 2) {
            query = query + "&" + nameValues[i] + "=" + URLEncoder.encode(nameValues[i + 1], "UTF-8");
        }
        return query.substring(1);
    }

    /**
     * Fixed to case insensitive substring matching over all tiers; only the pattern and the target
     * vary.
     */
    static String single(String pattern, String target) {
        return pattern + M + target + M + " case insensitive" + M + " substring match" + M + " All Tiers ";
    }

    static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so "a<hit>b<hit>" splits into three pieces
        // and gives 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void constantsNameTheCommands() throws Exception {
        // Any signed-in user may read the constants; no domain is needed.
        String constants = new User("bob").flex("command", "getConstantsCMD");
        assertTrue(constants.contains("<SET_DOMAIN_CMD>setDomainCMD</SET_DOMAIN_CMD>"));
        assertTrue(constants.contains("<MODE_SPLITTER>xxxMODE_SPLITTERxxx</MODE_SPLITTER>"));
    }

    @Test
    public void initSendsTheDomainTheUserMayRead() throws Exception {
        User alice = new User("alice");
        alice.flex("command", "setDomainCMD", "domainId", "1", "nodeId", "MPI1");
        String init = alice.flex("command", "initCMD", "domainId", "1");
        // The root of the sample corpus reports two EAF transcriptions and one CHAT transcription,
        // and it lists tier names such as L-words.
        assertTrue(init.startsWith("<topNodeNames>Demo Corpus</topNodeNames><eafSize>2</eafSize><chatSize>1</chatSize>"));
        assertTrue(init.contains("<item>L-words</item>"));
        assertTrue(init.contains("<chatParticipants><item>Child</item></chatParticipants>"));

        User bob = new User("bob");
        bob.flex("command", "setDomainCMD", "domainId", "7", "nodeId", "MPI4", "nodeId", "MPI6", "nodeId", "MPI3");
        init = bob.flex("command", "initCMD", "domainId", "7");
        // Three node ids in one setDomainCMD form one domain; their names are XML-escaped, '&' as
        // &amp;, and only one EAF file is counted without L-words, which matches AnnexUtilTest,
        // where this user has no access to MPI6.
        assertTrue(init.startsWith("<topNodeNames>kim.eaf, lee.eaf, Lee &amp; Park</topNodeNames><eafSize>1</eafSize><chatSize>1</chatSize>"));
        assertFalse(init.contains("L-words"));
    }

    @Test
    public void createQueryAnswersANewId() throws Exception {
        User bob = new User("bob");
        String first = bob.flex("command", "createQueryCMD", "domainId", "1");
        String second = bob.flex("command", "createQueryCMD", "domainId", "1");
        // The id is a plain number in a queryId element, and two calls give different ids.
        assertTrue(first.matches(".*<queryId value='\\d+'/>"));
        assertFalse(first.equals(second));
    }

    @Test
    public void annotationQueryHitsStatisticsAndContext() throws Exception {
        User bob = new User("bob");
        String queryId = bob.search("eaf,chat", single("cat", " Annotation"));
        // Five hits lie in four annotations because "cat cat" holds two; nFrequencyInfoItems, 4,
        // equals nAnnotationsWithHit here.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><statistics nHits='5' nAnnotationsWithHit='4' "
                + "nAnnotationsSearched='13' progress='100' nFrequencyInfoItems='4'/>", bob.command("getStatisticsCMD", queryId));

        String hits = bob.command("getHitsCMD", queryId, "from", "0", "to", "5", "contextSize", "1");
        assertEquals(5, count(hits, "<hit>"));
        assertTrue(hits.contains("<annotation>a cat and a dog</annotation>\n<aligned>true</aligned>\n<beginTime>4000</beginTime>\n"
                + "<endTime>6000</endTime>\n<hitLength>3</hitLength>\n<hitNumberInAnnotation>1</hitNumberInAnnotation>\n"
                + "<hitPositionInAnnotation>2</hitPositionInAnnotation>\n<positionInTier>2</positionInTier>\n"
                + "<tierName>K-words</tierName>\n<tierType>orthography</tierType>\n<participant>Kim</participant>\n"
                + "<transcriptionNodeId>MPI4</transcriptionNodeId>\n<transcriptionName>kim.eaf</transcriptionName>\n"
                + "<leftContext>The dog barked</leftContext>\n<rightContext>Cat </rightContext>"));
        // The second hit of "cat cat" is hit number 2 at position 4.
        assertTrue(hits.contains("<hitNumberInAnnotation>2</hitNumberInAnnotation>\n<hitPositionInAnnotation>4</hitPositionInAnnotation>"));
        // Only five hits exist, so "from 3 to 9" returns hits 3 and 4.
        assertEquals(2, count(bob.command("getHitsCMD", queryId, "from", "3", "to", "9", "contextSize", "0"), "<hit>"));
    }

    @Test
    public void frequencyInfoGroupsHitsByAnnotation() throws Exception {
        User bob = new User("bob");
        String queryId = bob.search("eaf,chat", single("cat", " Annotation"));
        String info = bob.command("getFreqInfoCMD", queryId, "from", "0", "to", "10");
        assertEquals(4, count(info, "<hit>"));
        assertTrue(info.contains("<freqInfo><hit><annotation>Cat</annotation><occurences>1</occurences><numberOfHits>1</numberOfHits>"
                + "<hitPositionInAnnotation>0</hitPositionInAnnotation><hitLength>3</hitLength><annId>4</annId>"));
        // Items are grouped by annotation, four of them for five hits; "cat cat" shows occurences
        // 2.
        assertTrue(info.contains("<annotation>cat cat</annotation><occurences>2</occurences><numberOfHits>1</numberOfHits>"));
    }

    @Test
    public void viewParametersOfAnAnnotation() throws Exception {
        User bob = new User("bob");
        String queryId = bob.search("eaf", single("cat", " Annotation"));
        // annId 3 is "a cat and a dog", so the parameters carry its node, tier and times, 4000 to
        // 6000.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><parameters nodeId='MPI4' tierName='K-words' "
                + "beginTime='4000' endTime='6000'/>", bob.command("getViewParametersCMD", queryId, "annId", "3"));
    }

    @Test
    public void cancelKeepsWhatWasFound() throws Exception {
        User bob = new User("bob");
        String queryId = bob.search("eaf,chat", single("cat", " Annotation"));
        // Canceling a query that has finished keeps its results: nHits stays 5.
        bob.command("cancelQueryCMD", queryId);
        assertTrue(bob.command("getStatisticsCMD", queryId).contains("nHits='5'"));
    }

    @Test
    public void regularExpressionCheck() throws Exception {
        User bob = new User("bob");
        // In whole mode the full expression is checked; in split mode each space-separated part is
        // checked and the bad one, "d[og", is named. The problem text comes back XML-escaped, the
        // apostrophe as &apos;.
        assertTrue(bob.flex("command", "checkRegularExpressionCMD", "regexp", "c.t+", "mode", "whole").endsWith("<regexptest valid='true'/>"));
        assertTrue(bob.flex("command", "checkRegularExpressionCMD", "regexp", "c(a't", "mode", "whole")
                .endsWith("<regexptest valid='false' problem='c(a&apos;t' />"));
        assertTrue(bob.flex("command", "checkRegularExpressionCMD", "regexp", "c.t d[og", "mode", "split")
                .endsWith("<regexptest valid='false' problem='d[og' />"));
    }

    @Test
    public void savedHitsWithByteOrderMarkAndFileName() throws Exception {
        User bob = new User("bob");
        String queryId = bob.search("eaf", single("dog", " Annotation"));
        // The given file name comes back quoted in content-disposition.
        byte[] saved = bob.send("/search", query("command", "saveHitsCMD", "domainId", "1", "queryId", queryId, "fileName", "my hits.txt"), null);
        assertEquals("attachment; filename=\"my hits.txt\"", bob.last.getHeaderField("content-disposition"));
        String text = new String(saved, StandardCharsets.UTF_8);
        // The saved text starts with a byte order mark, then tab-separated columns with quoted
        // strings and bare numbers.
        assertTrue(text.startsWith("\ufeff\"Annotation\"\t\"HitPositionInAnnotation\""));
        // Positions in the file count from 1: "dog" at 4 in "The dog barked" is written as 5, then
        // length 3, hit number 1, times 2000 and 3500 and position in tier 1.
        assertTrue(text.contains("\n\n\"The dog barked\"\t5\t3\t1\t2000\t3500\t1\t\"K-words\"\t\"orthography\"\t"
                + "\"the cat sat on the mat\"\t\"a cat and a dog  Cat\"\tkim.eaf\n"));

        saved = bob.send("/search", query("command", "saveHitsUTF16CMD", "domainId", "1", "queryId", queryId), null);
        // Without fileName the name is "Hits-" followed by digits and dashes, then ".txt".
        assertTrue(bob.last.getHeaderField("content-disposition").matches("attachment; filename=\"Hits-[0-9-]+\\.txt\""));
        assertEquals(text, new String(saved, StandardCharsets.UTF_16BE));
    }

    @Test
    public void savedFrequencyInfo() throws Exception {
        User bob = new User("bob");
        String queryId = bob.search("eaf,chat", single("cat", " Annotation"));
        byte[] saved = bob.send("/search", query("command", "saveFrequencyInfoCMD", "domainId", "1", "queryId", queryId), null);
        String text = new String(saved, StandardCharsets.UTF_8);
        // Percentage is the item's share of the four items: "Cat" is 1 of 4, 25.00.
        assertTrue(text.startsWith("\ufeff\"Annotation\"\t\"Percentage\"\t\"Count\"\t\"HitPositionInAnnotation\"\t\"HitLength\"\n"
                + "\"Cat\"\t25.00\t1\t0\t3\n"));
        saved = bob.send("/search", query("command", "saveFrequencyInfoUTF16CMD", "domainId", "1", "queryId", queryId), null);
        assertEquals(text, new String(saved, StandardCharsets.UTF_16BE));
    }

    @Test
    public void busySavingHitsWaitsForTheSave() throws Exception {
        User bob = new User("bob");
        String queryId = bob.search("eaf", single("dog", " Annotation"));
        // The save runs first, then busySavingHitsCMD has to answer empty within five seconds.
        bob.command("saveHitsCMD", queryId);
        long start = System.currentTimeMillis();
        assertEquals("", bob.command("busySavingHitsCMD", queryId));
        assertTrue(System.currentTimeMillis() - start < 5000);

        try {
            // A save for an unknown query id answers an error status, which send turns into
            // IOException.
            bob.command("saveHitsCMD", "none");
            fail("a save without its query");
        } catch (IOException e) {
        }
        // Asking whether a save is busy for an unknown id still answers empty.
        assertEquals("", bob.command("busySavingHitsCMD", "none"));
    }

    @Test
    public void nGramWithinAnnotation() throws Exception {
        User bob = new User("bob");
        String queryId = bob.search("eaf", single("the #", " N-gram within annotation"));
        String hits = bob.command("getHitsCMD", queryId, "from", "0", "to", "10", "contextSize", "1");
        assertEquals(3, count(hits, "<hit>"));
        // "the mat" is the second hit in its annotation, at 15 with length 7.
        assertTrue(hits.contains("<hitLength>7</hitLength>\n<hitNumberInAnnotation>2</hitNumberInAnnotation>\n"
                + "<hitPositionInAnnotation>15</hitPositionInAnnotation>"));
        assertTrue(bob.command("getFreqInfoCMD", queryId, "from", "0", "to", "10")
                .startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><freqInfo><hit><annotation>The dog barked</annotation>"));
        // The saved row gives position 16 for the same hit, one more than getHitsCMD, then length
        // 7, hit number 2, times 0 to 2000 and position in tier 0.
        assertTrue(new String(bob.send("/search", query("command", "saveHitsCMD", "domainId", "1", "queryId", queryId), null),
                StandardCharsets.UTF_8).contains("\"the cat sat on the mat\"\t16\t7\t2\t0\t2000\t0\t"));
    }

    @Test
    public void nGramOverAnnotations() throws Exception {
        User bob = new User("bob");
        String queryId = bob.search("eaf", single("dog cat", " N-gram over annotations"));
        assertTrue(bob.command("getStatisticsCMD", queryId).contains("nHits='2' nAnnotationsWithHit='2'"));
        String hits = bob.command("getHitsCMD", queryId, "from", "0", "to", "1", "contextSize", "1");
        // The hit text joins two annotations: 14 characters, a space and 15 more make hitLength
        // 30, and the times span 2000 to 6000.
        assertTrue(hits.contains("<annotation>The dog barked a cat and a dog</annotation>\n<aligned>true</aligned>\n"
                + "<beginTime>2000</beginTime>\n<endTime>6000</endTime>\n<hitLength>30</hitLength>"));
        assertTrue(hits.contains("<leftContext>the cat sat on the mat</leftContext>\n<rightContext>Cat </rightContext>"));
        assertEquals(2, count(bob.command("getFreqInfoCMD", queryId, "from", "0", "to", "10"), "<hit>"));
        // In "a cat and a dog Cat", 19 characters long, the hit starts at 0, saved as position 1,
        // and spans 4000 to 7000.
        assertTrue(new String(bob.send("/search", query("command", "saveHitsCMD", "domainId", "1", "queryId", queryId), null),
                StandardCharsets.UTF_8).contains("\"a cat and a dog Cat\"\t1\t19\t1\t4000\t7000\t2\t"));
    }

    @Test
    public void multiLayerQuery() throws Exception {
        User bob = new User("bob");
        // Layer one on K-words: "cat", then "dog" one annotation further on; layer two on tier
        // type gloss: an empty first cell, then "DET" aligned with the cell above it.
        String query = "xxxCOMPLEX_QUERY_INDICATORxxx" + M + " case insensitive" + M + " substring match"
                + L + " Tier Name: K-words" + S + "cat" + M + "XXXX" + M + "XXXX" + S + "dog" + M + "cns an=:1" + M + "XXXX"
                + L + " Tier Type: gloss" + S + M + "XXXX" + M + "XXXX" + S + "DET" + M + "XXXX" + M + "cns aligned";
        String queryId = bob.search("eaf", query);
        assertTrue(bob.command("getStatisticsCMD", queryId).contains("nHits='1' nAnnotationsWithHit='1'"));
        String hits = bob.command("getHitsCMD", queryId, "from", "0", "to", "10", "contextSize", "3");
        // Each cell is its text in brackets followed by position, begin and end; the empty cell
        // appears as "[|]" with no numbers, and the hit spans 0 to 3500.
        assertTrue(hits.contains("<annotation>" + L + S + "[the cat sat on the mat]xxxNUMBER_SPLITTERxxx0xxxNUMBER_SPLITTERxxx0"
                + "xxxNUMBER_SPLITTERxxx2000" + S + "[The dog barked]xxxNUMBER_SPLITTERxxx1xxxNUMBER_SPLITTERxxx2000"
                + "xxxNUMBER_SPLITTERxxx3500" + L + S + "[|]" + S + "[DET N V]xxxNUMBER_SPLITTERxxx2xxxNUMBER_SPLITTERxxx2000"
                + "xxxNUMBER_SPLITTERxxx3500</annotation>\n<aligned>true</aligned>\n<beginTime>0</beginTime>\n<endTime>3500</endTime>"));
        // The tier type of a layer hit is the complex query indicator, and both contexts are
        // empty.
        assertTrue(hits.contains("<tierType>xxxCOMPLEX_QUERY_INDICATORxxx</tierType>"));
        assertTrue(hits.contains("<leftContext></leftContext>\n<rightContext></rightContext>"));
        assertEquals(1, count(bob.command("getFreqInfoCMD", queryId, "from", "0", "to", "10"), "<hit>"));
        String saved = new String(bob.send("/search", query("command", "saveHitsCMD", "domainId", "1", "queryId", queryId), null),
                StandardCharsets.UTF_8);
        // Columns are numbered by layer and cell, each with position, begin and end time; the
        // empty cell has no columns, and the strings here are not quoted.
        assertEquals("\ufeff\"Annotation1-1\"\t\"Position\"\t\"Begin Time\"\t\"End Time\"\t\"Annotation1-2\"\t\"Position\"\t"
                + "\"Begin Time\"\t\"End Time\"\t\"Annotation2-2\"\t\"Position\"\t\"Begin Time\"\t\"End Time\"\t\"TranscriptionName\"\n\n"
                + "the cat sat on the mat\t0\t0\t2000\tThe dog barked\t1\t2000\t3500\tDET N V\t2\t2000\t3500\tkim.eaf\n", saved);
    }

    @Test
    public void persistentValuesPerUser() throws Exception {
        User alice = new User("alice");
        User bob = new User("bob");
        // The value comes back XML-escaped, with the apostrophe and angle brackets as entities.
        alice.flex("command", "putPersistentCMD", "key", "singleTierHistory", "value", "cat's <tail>");
        assertTrue(alice.flex("command", "getPersistentMD", "key", "singleTierHistory")
                .endsWith("<persistent value='cat&apos;s &lt;tail&gt;'/>"));
        // A key the user never set reads as xxxNULL_STRINGxxx.
        assertTrue(bob.flex("command", "getPersistentMD", "key", "singleTierHistory").endsWith("<persistent value='xxxNULL_STRINGxxx'/>"));
        alice.flex("command", "putPersistentCMD", "key", "singleTierHistory", "value", "dog");
        bob.flex("command", "putPersistentCMD", "key", "singleTierHistory", "value", "bird");
        // Values are kept per user: the other user's put leaves this value as "dog".
        assertTrue(alice.flex("command", "getPersistentMD", "key", "singleTierHistory").endsWith("<persistent value='dog'/>"));
        alice.flex("command", "deletePersistentCMD", "key", "singleTierHistory");
        assertTrue(alice.flex("command", "getPersistentMD", "key", "singleTierHistory").endsWith("<persistent value='xxxNULL_STRINGxxx'/>"));
        // Deleting the key for one user leaves the other user's value.
        assertTrue(bob.flex("command", "getPersistentMD", "key", "singleTierHistory").endsWith("<persistent value='bird'/>"));
    }

    @Test
    public void appletProtocol() throws Exception {
        User alice = new User("alice");
        alice.flex("command", "setDomainCMD", "domainId", "2", "nodeId", "MPI2");
        // Each applet request is the domain id, the query id (-1 before a query exists), the
        // command and its arguments, one per line.
        String[] init = alice.applet("2", "-1", "initCMD");
        assertEquals("Session A", init[0]);
        assertEquals("1", init[1]);
        String queryId = alice.applet("2", "-1", "createQueryCMD")[0];
        assertEquals("0", alice.applet("2", queryId, "doQueryCMD", "eaf", single("dog", " Annotation"))[0]);
        String[] stats = alice.applet("2", queryId, "getStatisticsCMD");
        // The fifth line of the statistics is progress; the loop waits up to about five seconds
        // for it to reach 100.
        for (int i = 0; i < 100 && !stats[4].equals("100"); i++) {
            Thread.sleep(50);
            stats = alice.applet("2", queryId, "getStatisticsCMD");
        }
        // Lines are joined with spaces here only so the whole answer can be compared as one
        // string.
        assertEquals("5 2 2 11 100 2", String.join(" ", stats));
        String[] hits = alice.applet("2", queryId, "getHitsCMD", "0", "1", "1");
        assertEquals("1 13 The dog barked true 2000 3500 3 1 4 1 K-words orthography Kim MPI4 kim.eaf 1 the cat sat on the mat 1 a cat and a dog",
                String.join(" ", hits));
        String[] info = alice.applet("2", queryId, "getFreqInfoCMD", "0", "10");
        assertEquals("2 7 1 The dog barked 1 4 3 2 0 7 1 a cat and a dog 1 12 3 3 0", String.join(" ", info));
        assertEquals("4 MPI4 K-words 2000 3500", String.join(" ", alice.applet("2", queryId, "getViewParametersCMD", "2")));
        assertEquals("0", alice.applet("2", queryId, "cancelQueryCMD")[0]);

        alice.applet("2", queryId, "putPersistentCMD", "multipleTierHistory", "cat dog");
        assertEquals("cat dog", alice.applet("2", queryId, "getPersistentMD", "multipleTierHistory")[0]);
        alice.applet("2", queryId, "deletePersistentCMD", "multipleTierHistory");
        assertEquals("xxxNULL_STRINGxxx", alice.applet("2", queryId, "getPersistentMD", "multipleTierHistory")[0]);
    }
}
