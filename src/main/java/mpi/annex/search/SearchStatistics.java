package mpi.annex.search;

/**
 * The counts of a query so far; progress runs from 0 to 100 by transcriptions done.
 */
public class SearchStatistics {

    public int nHits;
    public int nAnnotationsWithHit;
    public int nAnnotationsSearched;
    public int progress;
    public int nFrequencyInfoItems;
}
