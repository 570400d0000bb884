package mpi.annex.search;

import java.util.ArrayList;

/**
 * One hit of a query: the annotation (or run of annotations) it lies in, its place there and the
 * tier and transcription it belongs to.
 */
public class SearchHit {

    public String annotation;
    public boolean aligned;
    public long beginTime;
    public long endTime;
    public int hitLength;
    public int hitNumberInAnnotation;
    public int hitPositionInAnnotation;
    public int positionInTier;
    public String tierName;
    public String tierType;
    public String participant;
    public String transcriptionNodeId;
    public String transcriptionName;
    public ArrayList leftContext = new ArrayList();
    public ArrayList rightContext = new ArrayList();

    /** search.annotations id of the annotation the hit starts at */
    int annId;
    /** index of the hit's transcription in the searched node list */
    int fileIndex;
    /** the texts of the hit's tier, and the indexes of its first and last annotation there */
    ArrayList tierTexts;
    int firstIndex;
    int lastIndex;
}
