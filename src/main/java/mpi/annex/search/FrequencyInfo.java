package mpi.annex.search;

/**
 * The hits of a query that share one annotation text.
 */
public class FrequencyInfo {

    public String annotation;
    /** hits in the group */
    public int nOccurences;
    /** annotations with a hit in the group */
    public int numberOfHits;
    public int hitPositionInAnnotation;
    public int hitLength;
    public int annId;
    public int fileIndex;
}
