/*
 * Runs PostgresQuery against the sample annotation database and checks each matching rule by the
 * hits it returns. The helper hits makes a query through the one SearchClient opened in connect,
 * starts it on the given transcription node ids, polls its statistics until progress reaches 100,
 * then reads the hits. single and layers build encoded query strings from the splitter constants
 * of SearchServletTest, so both test classes use one query format. found and cells reduce the hits
 * to short strings, so each case is checked against a single expected value.
 */
package mpi.annex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import mpi.annex.util.AnnexUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The matching rules of PostgresQuery over the sample rows of stubs/db: kim.eaf (MPI4) has the
 * tier K-words (orthography) and K-gloss (gloss), lee.eaf (MPI6) the tier L-words; all are Kim's
 * but L-words, which is Lee's.
 */
public class PostgresQueryTest {

    /**
     * Reused so the strings here are split as the servlet tests split them: M separates the fields
     * of a cell, L opens a layer and S opens a cell within a layer.
     */
    static final String M = SearchServletTest.M;
    static final String L = SearchServletTest.L;
    static final String S = SearchServletTest.S;

    /**
     * Shared by all tests; connect must run first, because hits calls createQuery on it.
     */
    private static SearchClient client;

    @BeforeClass
    public static void connect() throws Exception {
        // Sets the static corpus structure settings on AnnexUtil before the client is made.
        AnnexUtil.setCorpusDbURL("jdbc:postgresql://localhost:5432/corpusstructure");
        AnnexUtil.setCorpusDbPassword("webuser");
        client = new SearchClient("jdbc:postgresql://localhost:5432/annex", "webuser", "webuser");
    }

    /**
     * The loop sleeps 20 ms at most 100 times, so it waits about two seconds at most and stops
     * early once progress is 100; a slower query is read while still running.
     */
    static ArrayList hits(String encodedQuery, String... nodeIds) throws Exception {
        PostgresQuery query = client.createQuery();
        // Arrays.asList gives a fixed-size list, so it is wrapped in an ordinary ArrayList before
        // being handed to doQuery.
        query.doQuery(new ArrayList(Arrays.asList(nodeIds)), encodedQuery);
        for (int i = 0; i < 100 && query.getSearchStatistics().progress < 100; i++) {
            Thread.sleep(20);
        }
        return query.getHits(0, 1000, 0);
    }

    /**
     * A single-tier query is five fields joined by M; the mode values keep their leading spaces,
     * and " All Tiers " also has a trailing one, exactly as the tests pass them.
     */
    static String single(String pattern, String target, String caseMode, String matchMode, String tiers) {
        return pattern + M + target + M + caseMode + M + matchMode + M + tiers;
    }

    /** Each case: pattern, case mode, match mode, and the hits as annotation@position:length. */
    @Test
    public void annotationTargetInEachCaseAndMatchMode() throws Exception {
        // Each expected string lists the hits in result order: "cat" ignoring case finds position
        // 4, length 3 in "the cat sat on the mat", while "Cat" matches only when case is ignored.
        // The regex row finds "dog" at 12 in "a cat and a dog" as a second hit in that annotation,
        // because $ anchors at its end.
        String[][] cases = {
            {"cat", " case insensitive", " substring match", "the cat sat on the mat@4:3 a cat and a dog@2:3 Cat@0:3 my cat@3:3"},
            {"cat", " case sensitive", " substring match", "the cat sat on the mat@4:3 a cat and a dog@2:3 my cat@3:3"},
            {"the", " case insensitive", " substring match", "the cat sat on the mat@0:3 the cat sat on the mat@15:3 The dog barked@0:3"},
            {"cat", " case insensitive", " exact match", "Cat@0:3"},
            {"cat", " case sensitive", " exact match", ""},
            {"c.t|dog$", " case insensitive", " regular expression",
                "the cat sat on the mat@4:3 a cat and a dog@2:3 a cat and a dog@12:3 Cat@0:3 my cat@3:3"},
            {"über", " case insensitive", " substring match", "Über alles@0:4"},
            {"über", " case sensitive", " substring match", ""},
        };
        for (int i = 0; i < cases.length; i++) {
            ArrayList hits = hits(single(cases[i][0], " Annotation", cases[i][1], cases[i][2], " All Tiers "), "MPI4", "MPI6");
            String found = "";
            for (int h = 0; h < hits.size(); h++) {
                SearchHit hit = (SearchHit) hits.get(h);
                // Each hit adds " annotation@position:length"; trim drops the first space, and a
                // case with no hits gives the empty string.
                found = found + " " + hit.annotation + "@" + hit.hitPositionInAnnotation + ":" + hit.hitLength;
            }
            assertEquals(cases[i][0] + cases[i][1] + cases[i][2], cases[i][3], found.trim());
        }
    }

    @Test
    public void tierSelections() throws Exception {
        // ".+" as a regex matches each non-empty annotation once, so each count is the number of
        // annotations a selection covers: 14 in all, the two tier types 7 each, the two
        // participants 11 and 3, and an unknown participant none.
        String[][] cases = {
            {" All Tiers ", "14"},
            {" Tier Name: K-words", "4"},
            {" Tier Type: gloss", "7"},
            {" Tier Type: orthography", "7"},
            {" Participant: Kim", "11"},
            {" Participant: Lee", "3"},
            {" Participant: Nobody", "0"},
        };
        for (int i = 0; i < cases.length; i++) {
            ArrayList hits = hits(single(".+", " Annotation", " case sensitive", " regular expression", cases[i][0]), "MPI4", "MPI6");
            assertEquals(cases[i][0], Integer.parseInt(cases[i][1]), hits.size());
        }
    }

    /**
     * Cuts each hit's matched text out of its annotation using hitPositionInAnnotation and
     * hitLength, putting a '|' before each piece.
     */
    static String found(ArrayList hits) {
        String found = "";
        for (int h = 0; h < hits.size(); h++) {
            SearchHit hit = (SearchHit) hits.get(h);
            found = found + "|" + hit.annotation.substring(hit.hitPositionInAnnotation, hit.hitPositionInAnnotation + hit.hitLength);
        }
        return found;
    }

    @Test
    public void nGramsWithinAnnotationStayInsideOne() throws Exception {
        String target = " N-gram within annotation";
        // '#' stands for any one word, so "the #" finds "the cat" and "the mat" in one annotation
        // and "The dog" in the next.
        assertEquals("|the cat|the mat|The dog", found(hits(single("the #", target, " case insensitive", " substring match", " All Tiers "), "MPI4")));
        assertEquals("|the cat|a cat", found(hits(single("# cat", target, " case sensitive", " exact match", " All Tiers "), "MPI4")));
        // In regex mode the other words still match whole words, so "c.t # a" covers "cat and a".
        assertEquals("|cat and a", found(hits(single("c.t # a", target, " case sensitive", " regular expression", " All Tiers "), "MPI4")));
        // "mat" ends one annotation and "The" begins the next
        assertEquals("", found(hits(single("mat the", target, " case insensitive", " substring match", " All Tiers "), "MPI4")));
    }

    @Test
    public void nGramsOverAnnotationsStayInsideOneTier() throws Exception {
        String target = " N-gram over annotations";
        // Over annotations, consecutive annotations of one tier are joined with a space; "# Cat"
        // matches "dog Cat", and the hit's span covers both annotations whole, "a cat and a dog
        // Cat".
        ArrayList hits = hits(single("# Cat", target, " case sensitive", " exact match", " All Tiers "), "MPI4");
        assertEquals("|a cat and a dog Cat", found(hits));
        SearchHit hit = (SearchHit) hits.get(0);
        // Times run from the first annotation's begin, 4000, to the end of "Cat", 7000, and
        // positionInTier is that of the first annotation, 2.
        assertEquals(4000, hit.beginTime);
        assertEquals(7000, hit.endTime);
        assertEquals(2, hit.positionInTier);
        assertEquals("|The dog barked a cat and a dog|a cat and a dog Cat",
                found(hits(single("dog cat", target, " case insensitive", " substring match", " All Tiers "), "MPI4")));
        // "Cat" ends the tier K-words and "DET N V" begins the tier K-gloss
        assertEquals("", found(hits(single("cat det", target, " case insensitive", " substring match", " All Tiers "), "MPI4")));
    }

    /** Layer one: first cell then a second cell with the horizontal constraint; layer two, if vertical is given. */
    static String layers(String first, String horizontal, String vertical) {
        // Every layers query is case sensitive with regular expressions and opens with a layer on
        // K-words whose first cell holds the pattern, with both constraints left undefined as
        // XXXX.
        String query = "xxxCOMPLEX_QUERY_INDICATORxxx" + M + " case sensitive" + M + " regular expression"
                + L + " Tier Name: K-words" + S + first + M + "XXXX" + M + "XXXX";
        // Without a vertical constraint, a '.' cell joins the same layer with the horizontal
        // constraint in its second field; otherwise a second layer on K-gloss gets a '.' cell
        // whose third field holds the vertical constraint.
        if (vertical == null) {
            return query + S + "." + M + horizontal + M + "XXXX";
        }
        return query + L + " Tier Name: K-gloss" + S + "." + M + "XXXX" + M + vertical;
    }

    /** The text of the cell that follows the first in each hit. */
    static String cells(ArrayList hits) {
        String found = "";
        for (int h = 0; h < hits.size(); h++) {
            String annotation = ((SearchHit) hits.get(h)).annotation;
            // A layer hit writes each cell as "[text]" followed by number fields, so after
            // splitting on '[' the first cell is part 1 and the following cell part 2, cut at its
            // ']'; "...[Cat]...[Z]..." gives "Z".
            found = found + "|" + annotation.split("\\[")[2].split("\\]")[0];
        }
        return found;
    }

    /**
     * Only MPI4 is searched; the first column is both the constraint and the failure message.
     */
    static void assertLayers(String[][] cases, String first, boolean vertical) throws Exception {
        for (int i = 0; i < cases.length; i++) {
            String query = vertical ? layers(first, null, cases[i][0]) : layers(first, cases[i][0], null);
            assertEquals(cases[i][0], cases[i][1], cells(hits(query, "MPI4")));
        }
    }

    /**
     * With "(?i)cat" the first cell matches annotations 0, 2 and 3; for "cns an=:2", 0 leads to
     * annotation 2, "a cat and a dog", and 2 has no annotation two on, so there is a single cell.
     */
    @Test
    public void horizontalDistances() throws Exception {
        // K-words: 0 "the cat sat on the mat" 0-2000, 1 "The dog barked" 2000-3500, 2 "a cat and a dog" 4000-6000, 3 "Cat" 6000-7000
        assertLayers(new String[][] {
            {"cns none", "|The dog barked|Cat"},
            {"cns an=:2", "|a cat and a dog"},
            {"cns an+:1", "|a cat and a dog"},
            {"cns an-:2", "|The dog barked|Cat"},
        }, "(?i)cat", false);
        // With "." every annotation starts a hit; "cns ms=:500" matches only the 500 ms gap
        // between "The dog barked" ending at 3500 and "a cat and a dog" beginning at 4000.
        assertLayers(new String[][] {
            {"cns ms=:500", "|a cat and a dog"},
            {"cns ms+:0", "|a cat and a dog|a cat and a dog"},
            {"cns ms-:1", "|The dog barked|Cat"},
        }, ".", false);
    }

    @Test
    public void verticalIntervalRelations() throws Exception {
        // "Cat" 6000-7000 above; K-gloss: "DET N V" 0-1000 first, "X" 5500-6500, "Y" 6200-6800, "Z" 6800-7500
        assertLayers(new String[][] {
            {"cns aligned", ""},
            {"cns overlap", "|X"},
            {"cns l overlap", "|X"},
            {"cns r overlap", "|Z"},
            {"cns surrounding", ""},
            {"cns within", "|Y"},
            {"cns no overlap", "|DET N V"},
        }, "^Cat$", true);
    }

    @Test
    public void verticalBeginEndDifferences() throws Exception {
        // Worked from the times above: Y begins 6200, 200 after Cat's 6000; Z begins 6800, 200
        // before Cat ends at 7000; X ends 6500, 500 after Cat begins; Z ends 7500, 500 after Cat
        // ends.
        assertLayers(new String[][] {
            {"cns bb=:200", "|Y"},
            {"cns bb+:0", "|Y"},
            {"cns bb-:0", "|DET N V"},
            {"cns be=:-200", "|Z"},
            {"cns eb=:500", "|X"},
            {"cns ee=:500", "|Z"},
            {"cns ee-:-200", "|DET N V"},
        }, "^Cat$", true);
    }

    @Test
    public void undefinedConstraintsAreLeftOut() throws Exception {
        // XXXX in a constraint field drops that constraint; the horizontal case gives the same
        // cells as "cns none".
        assertLayers(new String[][] {{"XXXX", "|DET N V"}}, "^Cat$", true);
        assertLayers(new String[][] {{"XXXX", "|The dog barked|Cat"}}, "(?i)cat", false);
    }

    @Test
    public void layerHitSpansAllItsParts() throws Exception {
        // A layer hit's times span all of its cells: Cat begins at 6000 and Z ends at 7500.
        ArrayList hits = hits(layers("^Cat$", null, "cns r overlap"), "MPI4");
        assertEquals(6000, ((SearchHit) hits.get(0)).beginTime);
        assertEquals(7500, ((SearchHit) hits.get(0)).endTime);
        // The three numbers after a cell's text are its position in tier, its begin time and its
        // end time, as the multi-layer servlet test shows; here Z is at position 6, from 6800 to
        // 7500.
        assertTrue(((SearchHit) hits.get(0)).annotation.endsWith("[Z]xxxNUMBER_SPLITTERxxx6xxxNUMBER_SPLITTERxxx6800xxxNUMBER_SPLITTERxxx7500"));
    }
}
