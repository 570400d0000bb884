/*
 * Runs text searches over the annotations stored in the search schema. doQuery hands a copy of the
 * node list and the encoded query to a new Search thread. For each node, that thread loads the
 * tiers through loadTiers and lets a Transcription match either a single-layer pattern or a
 * multi-layer grid of cells against them. Every hit goes through Search.add, which, under the
 * Search's lock, appends it and updates the set of annotations with hits and the frequency groups
 * keyed by hit text. The getters read the current Search under the same lock, so they can be
 * called while the thread runs and see what has been found so far.
 */
package mpi.annex.search;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mpi.annex.util.AnnexUtil;

import org.apache.log4j.Logger;

/**
 * One query of a user over the search database: runs an encoded query over a list of
 * transcription nodes in its own thread and keeps its hits, statistics and frequency items.
 */
public class PostgresQuery {

    private static Logger logger = Logger.getLogger("ANNEX.PostgresQuery");

    /**
     * Splits an annotation into words for n-grams within annotations: each maximal run of
     * non-whitespace is one word.
     */
    private static final Pattern WORD = Pattern.compile("\\S+");

    /**
     * Supplies a fresh database connection to each search thread and to getViewerParametersFor.
     */
    private SearchClient client;

    /** the search of the last doQuery, null before the first */
    private Search search;

    PostgresQuery(SearchClient client) {
        this.client = client;
    }

    /** Starts the search in its own thread, stopping the one this query ran before. */
    public synchronized void doQuery(ArrayList nodeIds, String encodedQuery) {
        // The old thread is only flagged: it finishes the transcription it is in and then stops,
        // but the getters no longer see it, because search then points at the new one.
        if (search != null) {
            search.cancelled = true;
        }
        // The node list is copied so that later changes by the caller do not reach the running
        // thread.
        search = new Search(new ArrayList(nodeIds), encodedQuery);
        search.start();
    }

    /** Stops the search at the next transcription; what it found is kept. */
    public synchronized void cancelQuery() {
        if (search != null) {
            search.cancelled = true;
        }
    }

    private synchronized Search getSearch() {
        return search;
    }

    public SearchStatistics getSearchStatistics() {
        SearchStatistics stats = new SearchStatistics();
        Search s = getSearch();
        if (s != null) {
            // Reading the counters under the Search's lock gives a snapshot consistent with add,
            // searched and the nodesDone update.
            synchronized (s) {
                stats.nHits = s.hits.size();
                stats.nAnnotationsWithHit = s.annIdsWithHit.size();
                stats.nAnnotationsSearched = s.nAnnotationsSearched;
                stats.nFrequencyInfoItems = s.groups.size();
                // finished is set whenever run ends, also after a cancel or an exception, so 100
                // means the thread is done, not that every node was searched.
                if (s.finished) {
                    stats.progress = 100;
                } else if (s.nodeIds.size() > 0) {
                    // Progress is the share of transcriptions completed, rounded down: 3 of 8
                    // nodes gives 300 / 8 = 37. With an empty node list and an unfinished search
                    // it is left as SearchStatistics sets it.
                    stats.progress = 100 * s.nodesDone / s.nodeIds.size();
                }
            }
        }
        return stats;
    }

    /** The hits from index from to index to (exclusive), with up to contextSize annotations of context. */
    public ArrayList getHits(int from, int to, int contextSize) {
        ArrayList result = new ArrayList();
        Search s = getSearch();
        if (s == null) {
            return result;
        }
        synchronized (s) {
            // Indexes are clamped: a negative from starts at 0, and a to past the end stops at the
            // last hit. Only this copy is made under the lock; the context below is built outside
            // it.
            for (int i = Math.max(0, from); i < Math.min(to, s.hits.size()); i++) {
                result.add(s.hits.get(i));
            }
        }
        // Context is computed on each call and stored into the shared hit objects, so a later call
        // with another contextSize overwrites it.
        for (int i = 0; i < result.size(); i++) {
            SearchHit hit = (SearchHit) result.get(i);
            ArrayList left = new ArrayList();
            ArrayList right = new ArrayList();
            // Left context lists the nearest annotation first: with firstIndex 5, lastIndex 6 and
            // contextSize 2, left gets texts 4 and 3, and right gets 7 and 8 where the tier has
            // them. Hits without tierTexts, as multi-layer hits are, get empty context.
            for (int k = 1; hit.tierTexts != null && k <= contextSize; k++) {
                if (hit.firstIndex - k >= 0) {
                    left.add(hit.tierTexts.get(hit.firstIndex - k));
                }
                if (hit.lastIndex + k < hit.tierTexts.size()) {
                    right.add(hit.tierTexts.get(hit.lastIndex + k));
                }
            }
            hit.leftContext = left;
            hit.rightContext = right;
        }
        return result;
    }

    /** The frequency items from index from to index to (exclusive), most frequent first, then by text. */
    public ArrayList getFrequencyInfo(int from, int to) {
        ArrayList items = new ArrayList();
        Search s = getSearch();
        if (s == null) {
            return items;
        }
        // Copying and sorting under the lock keeps add from changing the map while its values are
        // read.
        synchronized (s) {
            items.addAll(s.groups.values());
            Collections.sort(items, new Comparator() {
                public int compare(Object o1, Object o2) {
                    FrequencyInfo f1 = (FrequencyInfo) o1;
                    FrequencyInfo f2 = (FrequencyInfo) o2;
                    if (f1.numberOfHits != f2.numberOfHits) {
                        // Sorts descending by annotations with a hit; the subtraction cannot
                        // overflow, because both counts start at zero and only grow.
                        return f2.numberOfHits - f1.numberOfHits;
                    }
                    return f1.annotation.compareTo(f2.annotation);
                }
            });
        }
        // Both bounds are clamped into 0..size; a from still above to after clamping makes subList
        // throw IllegalArgumentException.
        return new ArrayList(items.subList(Math.max(0, Math.min(from, items.size())),
                Math.max(0, Math.min(to, items.size()))));
    }

    /**
     * The node id, tier name, begin time and end time of an annotation of the search database.
     * The second argument is not used.
     */
    public ArrayList getViewerParametersFor(int annId, int unused) {
        ArrayList parameters = new ArrayList();
        try {
            Connection con = client.getConnection();
            try {
                // An unknown annId gives no row, so the list stays empty.
                PreparedStatement ps = con.prepareStatement("select t.node_id, t.tier_name, a.begin_time, a.end_time "
                        + "from search.annotations a join search.tiers t on t.tier_id = a.tier_id where a.ann_id = ?");
                ps.setInt(1, annId);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    parameters.add(rs.getString(1));
                    parameters.add(rs.getString(2));
                    parameters.add(new Long(rs.getLong(3)));
                    parameters.add(new Long(rs.getLong(4)));
                }
            } finally {
                // Closing in finally releases the connection even when the query fails; the
                // SQLException is then logged, and the list holds only what was read before the
                // failure.
                con.close();
            }
        } catch (SQLException e) {
            logger.error("getViewerParametersFor " + annId, e);
        }
        return parameters;
    }

    /** The target, case and match modes, in that order. */
    public ArrayList getSearchModes() {
        ArrayList modes = new ArrayList();
        modes.addAll(Arrays.asList(Constants.targetModes));
        modes.addAll(Arrays.asList(Constants.caseModes));
        modes.addAll(Arrays.asList(Constants.matchModes));
        return modes;
    }

    /** An annotation of the search database; index is its place in its tier's list. */
    private static class Ann {
        int annId;
        int index;
        /**
         * position is the stored value, used by the "an" constraint and in multi-layer hit text;
         * index is the list place, used to keep cells in tier order.
         */
        int position;
        long begin;
        long end;
        boolean aligned;
        String value;
    }

    /**
     * A tier of one transcription; texts holds the values of anns in the same order, and hits keep
     * it as tierTexts for their context.
     */
    private static class Tier {
        String name;
        String type;
        String participant;
        ArrayList anns = new ArrayList();
        ArrayList texts = new ArrayList();
    }

    /** One word of a pattern, matched in the case and match mode of the query. */
    private static class WordMatcher {
        Pattern pattern;
        boolean exact;
        boolean wildcard;

        WordMatcher(String word, String caseMode, String matchMode, boolean wildcardAllowed) {
            // The wildcard is honoured only where allowed, for n-gram words; matches then accepts
            // any text.
            wildcard = wildcardAllowed && word.equals(Constants.N_GRAM_WILDCARD);
            exact = matchMode.equals(Constants.EXACT_MATCH);
            // UNICODE_CASE makes case-insensitive matching fold non-ASCII letters as well.
            int flags = caseMode.equals(Constants.CASE_SENSITIVE) ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
            // Outside regular expression mode the word is quoted, so characters such as '.' or '*'
            // match themselves.
            pattern = Pattern.compile(matchMode.equals(Constants.REGEXP_MATCH) ? word : Pattern.quote(word), flags);
        }

        boolean matches(String text) {
            Matcher m = pattern.matcher(text);
            // Exact mode needs the whole text to match; substring and regular expression mode
            // accept a match anywhere, so a regular expression is not anchored.
            return wildcard || (exact ? m.matches() : m.find());
        }

        /** The start and end of each hit in the text, left to right. */
        ArrayList find(String text) {
            ArrayList found = new ArrayList();
            Matcher m = pattern.matcher(text);
            // Exact mode gives at most one span, the whole text; otherwise every non-overlapping
            // match is listed: "la" in "la la" gives [0,2] and [3,5].
            if (exact) {
                if (m.matches()) {
                    found.add(new int[] {0, text.length()});
                }
            } else {
                while (m.find()) {
                    found.add(new int[] {m.start(), m.end()});
                }
            }
            return found;
        }
    }

    /** One cell of a multi-layer query; matcher is null for an empty cell. */
    private static class Cell {
        WordMatcher matcher;
        String horizontal;
        /**
         * horizontal constrains the cell against the nearest chosen cell to its left in its layer,
         * and vertical against the cell in the same column of the layer above.
         */
        String vertical;
    }

    private static boolean tierSelected(String selection, Tier tier) {
        if (selection.startsWith(Constants.TIER_TYPE_LABEL)) {
            return selection.substring(Constants.TIER_TYPE_LABEL.length()).equals(tier.type);
        } else if (selection.startsWith(Constants.TIER_NAME_LABEL)) {
            return selection.substring(Constants.TIER_NAME_LABEL.length()).equals(tier.name);
        } else if (selection.startsWith(Constants.TIER_PARTICIPANT_LABEL)) {
            return selection.substring(Constants.TIER_PARTICIPANT_LABEL.length()).equals(tier.participant);
        }
        // A tier whose type, name or participant is null never equals a label selection.
        return true; // " All Tiers "
    }

    private static ArrayList selectTiers(ArrayList tiers, String selection) {
        ArrayList selected = new ArrayList();
        for (int i = 0; i < tiers.size(); i++) {
            if (tierSelected(selection, (Tier) tiers.get(i))) {
                selected.add(tiers.get(i));
            }
        }
        return selected;
    }

    /** The tiers of a transcription with their annotations, in tier and position order. */
    private static ArrayList loadTiers(Connection con, String nodeId) throws SQLException {
        // byId gathers the joined rows by tier id, so each tier is created once, and tiers keeps
        // them in order of first appearance.
        ArrayList tiers = new ArrayList();
        HashMap byId = new HashMap();
        // The left join yields one row with null annotation columns for a tier without
        // annotations, and ordering by tier and position makes each tier's rows arrive in position
        // order.
        PreparedStatement ps = con.prepareStatement("select t.tier_id, t.tier_name, t.tier_type, t.participant, "
                + "a.ann_id, a.position, a.begin_time, a.end_time, a.aligned, a.value from search.tiers t "
                + "left join search.annotations a on a.tier_id = t.tier_id where t.node_id = ? "
                + "order by t.tier_id, a.position");
        ps.setString(1, nodeId);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            Integer tierId = new Integer(rs.getInt(1));
            Tier tier = (Tier) byId.get(tierId);
            if (tier == null) {
                tier = new Tier();
                tier.name = rs.getString(2);
                tier.type = rs.getString(3);
                tier.participant = rs.getString(4);
                byId.put(tierId, tier);
                tiers.add(tier);
            }
            // A null ann_id marks the row of an empty tier, which is kept with no annotations.
            if (rs.getObject(5) != null) {
                Ann ann = new Ann();
                ann.annId = rs.getInt(5);
                ann.position = rs.getInt(6);
                ann.begin = rs.getLong(7);
                ann.end = rs.getLong(8);
                ann.aligned = rs.getBoolean(9);
                ann.value = rs.getString(10);
                // index is assigned in arrival order, so it is the annotation's place in position
                // order even where stored positions have gaps.
                ann.index = tier.anns.size();
                tier.anns.add(ann);
                tier.texts.add(ann.value);
            }
        }
        // Closing the statement also closes its ResultSet.
        ps.close();
        return tiers;
    }

    /** The search of one doQuery, with what it has found so far. */
    private class Search extends Thread {
        ArrayList nodeIds;
        String encodedQuery;
        /**
         * Marked volatile so that a flag set by doQuery or cancelQuery on another thread is seen
         * at the next loop check.
         */
        volatile boolean cancelled;

        /**
         * hits, groups, annIdsWithHit and the counters are written by this thread and read by the
         * getters; both sides lock this Search.
         */
        ArrayList hits = new ArrayList();
        HashMap groups = new HashMap();
        HashSet annIdsWithHit = new HashSet();
        int nAnnotationsSearched;
        int nodesDone;
        boolean finished;

        Search(ArrayList nodeIds, String encodedQuery) {
            this.nodeIds = nodeIds;
            this.encodedQuery = encodedQuery;
        }

        public void run() {
            try {
                // One connection serves every transcription of the search and is closed in
                // finally, also after a cancel or a failure.
                Connection con = client.getConnection();
                try {
                    // Cancellation is checked only between transcriptions, so a cancelled search
                    // completes the transcription in progress.
                    for (int i = 0; i < nodeIds.size() && !cancelled; i++) {
                        String nodeId = (String) nodeIds.get(i);
                        ArrayList tiers = loadTiers(con, nodeId);
                        Transcription tr = new Transcription(this, i, nodeId);
                        // Multi-layer queries are recognised by their indicator prefix; any other
                        // query is taken as single-layer.
                        if (encodedQuery.startsWith(Constants.COMPLEX_QUERY_INDICATOR)) {
                            tr.searchLayers(tiers);
                        } else {
                            tr.searchSingleLayer(tiers);
                        }
                        synchronized (this) {
                            nodesDone++;
                        }
                    }
                } finally {
                    con.close();
                }
            } catch (Exception e) {
                logger.error("search failed: " + encodedQuery, e);
            }
            synchronized (this) {
                // Set even after a failure, so getSearchStatistics then reports 100.
                finished = true;
            }
        }

        /**
         * Counts each annotation examined, including those that give no hit.
         */
        synchronized void searched() {
            nAnnotationsSearched++;
        }

        synchronized void add(SearchHit hit) {
            hits.add(hit);
            // annIdsWithHit spans the whole search, so a group's numberOfHits grows only the first
            // time an annotation gets a hit: substring "la" in annotation "la la" gives
            // nOccurences 2 but numberOfHits 1.
            boolean newAnnotation = annIdsWithHit.add(new Integer(hit.annId));
            // Groups are keyed by hit text; the first hit with a text supplies the group's
            // position, length, annId and fileIndex.
            FrequencyInfo group = (FrequencyInfo) groups.get(hit.annotation);
            if (group == null) {
                group = new FrequencyInfo();
                group.annotation = hit.annotation;
                group.hitPositionInAnnotation = hit.hitPositionInAnnotation;
                group.hitLength = hit.hitLength;
                group.annId = hit.annId;
                group.fileIndex = hit.fileIndex;
                groups.put(hit.annotation, group);
            }
            group.nOccurences++;
            if (newAnnotation) {
                group.numberOfHits++;
            }
        }
    }

    /** The search of one encoded query in one transcription. */
    private class Transcription {
        Search search;
        /**
         * The transcription's place in the search's node list.
         */
        int fileIndex;
        String nodeId;
        String name;

        /** of a multi-layer query: the cells and selected tiers per layer, and the combination being tried */
        Cell[][] cells;
        ArrayList[] layerTiers;
        /**
         * chosen[l][c] is the annotation taken for a cell, null for an empty cell or one not yet
         * chosen; chosenTiers holds the tier being tried for each layer.
         */
        Ann[][] chosen;
        Tier[] chosenTiers;

        Transcription(Search search, int fileIndex, String nodeId) {
            this.search = search;
            this.fileIndex = fileIndex;
            this.nodeId = nodeId;
            this.name = AnnexUtil.getNameFor(nodeId);
        }

        /** A hit on the annotations first to last of the tier, the whole first annotation its text. */
        SearchHit newHit(Tier tier, int first, int last) {
            Ann a = (Ann) tier.anns.get(first);
            SearchHit hit = new SearchHit();
            hit.annotation = a.value;
            hit.aligned = a.aligned;
            hit.beginTime = a.begin;
            // endTime comes from the last annotation of the run, beginTime from the first.
            hit.endTime = ((Ann) tier.anns.get(last)).end;
            // These defaults describe the whole first annotation; hitPositionInAnnotation stays 0
            // unless addHit sets it.
            hit.hitLength = a.value.length();
            hit.hitNumberInAnnotation = 1;
            hit.positionInTier = a.position;
            hit.tierName = tier.name;
            hit.tierType = tier.type;
            hit.participant = tier.participant;
            hit.transcriptionNodeId = nodeId;
            hit.transcriptionName = name;
            hit.annId = a.annId;
            hit.fileIndex = fileIndex;
            // The tier's text list is shared, not copied, and getHits reads its context from it.
            hit.tierTexts = tier.texts;
            hit.firstIndex = first;
            hit.lastIndex = last;
            return hit;
        }

        void searchSingleLayer(ArrayList allTiers) {
            // Single-layer layout: pattern, target, case mode, match mode, tier selection; the
            // limit -1 keeps empty trailing parts in place.
            String[] parts = search.encodedQuery.split(Constants.MODE_SPLITTER, -1);
            String target = parts[1];
            boolean nGram = !target.equals(Constants.ANNOTATIONS);
            // For n-grams the trimmed pattern is split into words with one matcher each: "the #
            // cat" gives three, the middle one a wildcard. In annotation mode the whole pattern,
            // spaces included, is one matcher.
            String[] words = nGram ? parts[0].trim().split("\\s+") : new String[] {parts[0]};
            WordMatcher[] matchers = new WordMatcher[words.length];
            for (int k = 0; k < words.length; k++) {
                matchers[k] = new WordMatcher(words[k], parts[2], parts[3], nGram);
            }
            ArrayList tiers = selectTiers(allTiers, parts[4]);
            for (int t = 0; t < tiers.size(); t++) {
                Tier tier = (Tier) tiers.get(t);
                for (int i = 0; i < tier.anns.size(); i++) {
                    // Every annotation of a selected tier is counted, whatever the target.
                    search.searched();
                    String value = ((Ann) tier.anns.get(i)).value;
                    if (target.equals(Constants.ANNOTATIONS)) {
                        ArrayList found = matchers[0].find(value);
                        for (int h = 0; h < found.size(); h++) {
                            int[] span = (int[]) found.get(h);
                            // h + 1 numbers the hits within the annotation from 1.
                            addHit(tier, i, i, span[0], span[1], h + 1);
                        }
                    } else if (target.equals(Constants.N_GRAMS_WITHIN_ANNOTATIONS)) {
                        searchWordRuns(tier, i, matchers);
                    } else if (target.equals(Constants.N_GRAMS_OVER_ANNOTATIONS)) {
                        searchAnnotationRuns(tier, i, matchers);
                    }
                }
            }
        }

        void addHit(Tier tier, int first, int last, int begin, int end, int number) {
            SearchHit hit = newHit(tier, first, last);
            hit.hitPositionInAnnotation = begin;
            hit.hitLength = end - begin;
            hit.hitNumberInAnnotation = number;
            search.add(hit);
        }

        /** Runs of consecutive words of the annotation, each matching its pattern word. */
        void searchWordRuns(Tier tier, int i, WordMatcher[] matchers) {
            String value = ((Ann) tier.anns.get(i)).value;
            ArrayList spans = new ArrayList();
            Matcher m = WORD.matcher(value);
            while (m.find()) {
                spans.add(new int[] {m.start(), m.end()});
            }
            int number = 1;
            // Each start word w is tried, so runs may overlap: pattern "a b" in "a b a b" matches
            // at words 0 and 2, numbered 1 and 2, while w = 1 ("b a") fails.
            for (int w = 0; w + matchers.length <= spans.size(); w++) {
                boolean all = true;
                // Stops at the first word that does not match its pattern word.
                for (int k = 0; k < matchers.length && all; k++) {
                    int[] span = (int[]) spans.get(w + k);
                    all = matchers[k].matches(value.substring(span[0], span[1]));
                }
                if (all) {
                    // The hit runs from the first word's start to the last word's end, whitespace
                    // between them included.
                    int begin = ((int[]) spans.get(w))[0];
                    int end = ((int[]) spans.get(w + matchers.length - 1))[1];
                    addHit(tier, i, i, begin, end, number++);
                }
            }
        }

        /** The run of consecutive annotations of the tier that starts at annotation i. */
        void searchAnnotationRuns(Tier tier, int i, WordMatcher[] matchers) {
            // No run fits when fewer than matchers.length annotations remain from i.
            if (i + matchers.length > tier.anns.size()) {
                return;
            }
            String text = "";
            for (int k = 0; k < matchers.length; k++) {
                String value = ((Ann) tier.anns.get(i + k)).value;
                if (!matchers[k].matches(value)) {
                    return;
                }
                // The run's texts are joined by single spaces, and the joined text becomes the
                // hit's annotation and length, while hitPositionInAnnotation stays 0.
                text = k == 0 ? value : text + " " + value;
            }
            SearchHit hit = newHit(tier, i, i + matchers.length - 1);
            hit.annotation = text;
            hit.hitLength = text.length();
            search.add(hit);
        }

        void searchLayers(ArrayList allTiers) {
            // Multi-layer layout: a head whose mode parts 1 and 2 are the case and match mode,
            // then one part per layer. A layer is its tier selection followed by its cells, and a
            // cell is its pattern, horizontal constraint and vertical constraint.
            String[] layers = search.encodedQuery.split(Constants.LAYER_SPLITTER, -1);
            String[] head = layers[0].split(Constants.MODE_SPLITTER, -1);
            cells = new Cell[layers.length - 1][];
            layerTiers = new ArrayList[cells.length];
            chosen = new Ann[cells.length][];
            chosenTiers = new Tier[cells.length];
            for (int l = 0; l < cells.length; l++) {
                String[] parts = layers[l + 1].split(Constants.SAFE_SPLITTER, -1);
                layerTiers[l] = selectTiers(allTiers, parts[0]);
                cells[l] = new Cell[parts.length - 1];
                chosen[l] = new Ann[cells[l].length];
                for (int c = 0; c < cells[l].length; c++) {
                    String[] cellParts = parts[c + 1].split(Constants.MODE_SPLITTER, -1);
                    Cell cell = new Cell();
                    // A blank pattern makes an empty cell, which takes no annotation and which
                    // fill skips.
                    if (cellParts[0].trim().length() > 0) {
                        cell.matcher = new WordMatcher(cellParts[0], head[1], head[2], false);
                    }
                    // A missing constraint becomes UNDEFINED_CONSTRAINT, which holds always
                    // accepts.
                    cell.horizontal = cellParts.length > 1 ? cellParts[1].trim() : Constants.UNDEFINED_CONSTRAINT;
                    cell.vertical = cellParts.length > 2 ? cellParts[2].trim() : Constants.UNDEFINED_CONSTRAINT;
                    cells[l][c] = cell;
                }
            }
            // The first non-empty cell of the top layer anchors the search; the empty cells before
            // it stay null.
            int first = 0;
            while (cells.length > 0 && first < cells[0].length && cells[0][first].matcher == null) {
                first++;
            }
            // With no layers, or a top layer of only empty cells, nothing is searched or counted.
            if (cells.length == 0 || first == cells[0].length) {
                return;
            }
            // Only anchor annotations are counted by searched(); each matching anchor gives at
            // most one hit, for the first combination fill finds.
            for (int t = 0; t < layerTiers[0].size(); t++) {
                chosenTiers[0] = (Tier) layerTiers[0].get(t);
                for (int i = 0; i < chosenTiers[0].anns.size(); i++) {
                    search.searched();
                    Ann a = (Ann) chosenTiers[0].anns.get(i);
                    if (cells[0][first].matcher.matches(a.value)) {
                        chosen[0][first] = a;
                        // fill continues at the cell after the anchor, in the anchor's tier.
                        if (fill(0, first + 1)) {
                            addLayerHit(first);
                        }
                    }
                }
            }
        }

        /** Chooses the cells from cell c of layer l on; true when a combination is found. */
        boolean fill(int l, int c) {
            // Depth-first search: it fills the cells of a layer left to right, then the next layer
            // in each of its selected tiers in turn. It returns at the first full combination,
            // leaving chosen and chosenTiers describing it.
            if (c == cells[l].length) {
                if (l + 1 == cells.length) {
                    return true;
                }
                for (int t = 0; t < layerTiers[l + 1].size(); t++) {
                    chosenTiers[l + 1] = (Tier) layerTiers[l + 1].get(t);
                    if (fill(l + 1, 0)) {
                        return true;
                    }
                }
                return false;
            }
            // Cleared first because chosen is reused across anchors and tries; a stale annotation
            // here would serve as previous or above for later cells.
            chosen[l][c] = null;
            Cell cell = cells[l][c];
            if (cell.matcher == null) {
                return fill(l, c + 1);
            }
            Ann previous = null;
            // previous is the nearest chosen cell to the left, skipping empty cells; candidates
            // start after it, so the annotations chosen in a layer keep tier order.
            for (int p = c - 1; p >= 0 && previous == null; p--) {
                previous = chosen[l][p];
            }
            // above is the annotation in the same column of the layer above. It is null where that
            // layer has fewer cells or the cell is empty, and a null previous or above leaves its
            // constraint unchecked.
            Ann above = l > 0 && c < chosen[l - 1].length ? chosen[l - 1][c] : null;
            ArrayList anns = chosenTiers[l].anns;
            for (int i = previous == null ? 0 : previous.index + 1; i < anns.size(); i++) {
                Ann a = (Ann) anns.get(i);
                if (cell.matcher.matches(a.value)
                        && (previous == null || holds(cell.horizontal, a, previous))
                        && (above == null || holds(cell.vertical, a, above))) {
                    chosen[l][c] = a;
                    if (fill(l, c + 1)) {
                        return true;
                    }
                }
            }
            // Clearing on failure leaves no rejected annotation for the caller's later tries.
            chosen[l][c] = null;
            return false;
        }

        void addLayerHit(int first) {
            // The hit is built around the anchor annotation of the top layer.
            SearchHit hit = newHit(chosenTiers[0], chosen[0][first].index, chosen[0][first].index);
            String text = "";
            // The text encodes every layer and cell: LAYER_SPLITTER per layer, SAFE_SPLITTER per
            // cell, "[|]" for an empty cell, otherwise "[value]" followed by position, begin and
            // end, each after NUMBER_SPLITTER. Frequency groups then gather identical
            // combinations.
            for (int l = 0; l < cells.length; l++) {
                text = text + Constants.LAYER_SPLITTER;
                for (int c = 0; c < cells[l].length; c++) {
                    Ann a = chosen[l][c];
                    text = text + Constants.SAFE_SPLITTER;
                    if (a == null) {
                        text = text + "[|]";
                    } else {
                        text = text + "[" + a.value + "]" + Constants.NUMBER_SPLITTER + a.position
                                + Constants.NUMBER_SPLITTER + a.begin + Constants.NUMBER_SPLITTER + a.end;
                        // The time span widens to cover all chosen annotations: an anchor at
                        // 1000–2000 with another at 500–1500 gives 500–2000.
                        hit.beginTime = Math.min(hit.beginTime, a.begin);
                        hit.endTime = Math.max(hit.endTime, a.end);
                    }
                }
            }
            hit.annotation = text;
            // The indicator as tier type marks the hit as multi-layer; with tierTexts null,
            // getHits gives it no context.
            hit.tierType = Constants.COMPLEX_QUERY_INDICATOR;
            hit.tierTexts = null;
            search.add(hit);
        }
    }

    /**
     * Whether a constraint holds between annotation a and the other: horizontal ones to the
     * previous cell of the layer, vertical ones to the cell above.
     */
    private static boolean holds(String constraint, Ann a, Ann other) {
        // An empty or undefined constraint is always met.
        if (constraint.length() == 0 || constraint.equals(Constants.UNDEFINED_CONSTRAINT)) {
            return true;
        }
        String c = constraint.startsWith(Constants.CONSTRAINT_PREFIX)
                ? constraint.substring(Constants.CONSTRAINT_PREFIX.length()) : constraint;
        int split = c.indexOf(Constants.CONSTRAINT_SPLITTER);
        if (split < 0) {
            // Named relations compare the times of a with those of other: overlap is strict,
            // surrounding and within accept equal ends, and no overlap allows touching.
            if (c.equals("none")) {
                return true;
            } else if (c.equals("aligned")) {
                return a.begin == other.begin && a.end == other.end;
            } else if (c.equals("overlap")) {
                return a.begin < other.end && a.end > other.begin;
            } else if (c.equals("l overlap")) {
                return a.begin < other.begin && a.end > other.begin && a.end < other.end;
            } else if (c.equals("r overlap")) {
                return a.begin > other.begin && a.begin < other.end && a.end > other.end;
            } else if (c.equals("surrounding")) {
                return a.begin <= other.begin && a.end >= other.end;
            } else if (c.equals("within")) {
                return a.begin >= other.begin && a.end <= other.end;
            } else if (c.equals("no overlap")) {
                return a.end <= other.begin || a.begin >= other.end;
            }
            // An unknown name fails the constraint, so no combination passes it.
            logger.warn("unknown constraint: " + constraint);
            return false;
        }
        // Numeric form: two kind letters, a relation character at index 2, and the number after
        // the splitter. "an" compares stored positions, "ms" the gap from other's end to a's
        // begin; otherwise the first letter picks a's begin (b) or end, and the second picks
        // other's.
        String kind = c.substring(0, 2);
        char relation = c.charAt(2);
        // A number that does not parse throws NumberFormatException, which ends the whole search
        // through run's catch.
        long n = Long.parseLong(c.substring(split + 1).trim());
        long d;
        if (kind.equals("an")) {
            d = a.position - other.position;
        } else if (kind.equals("ms")) {
            d = a.begin - other.end;
        } else {
            d = (kind.charAt(0) == 'b' ? a.begin : a.end) - (kind.charAt(1) == 'b' ? other.begin : other.end);
        }
        // '=' needs equality, '+' more than n, any other character less than n: "ms+:100" with
        // a.begin 1500 and other.end 1300 gives d = 200 > 100, so it holds.
        return relation == '=' ? d == n : relation == '+' ? d > n : d < n;
    }
}
