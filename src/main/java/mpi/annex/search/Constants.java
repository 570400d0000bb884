/*
 * Holds the fixed strings used to build and take apart an encoded query: the splitters between its
 * parts, the target, case and match mode words it is compared against, the tier selection labels
 * and the constraint syntax.
 */
package mpi.annex.search;

/**
 * The words and splitters of the encoded query, as getConstantsCMD sends them to the client.
 */
public class Constants {

    /**
     * String.split reads these splitters as regular expressions; they contain only letters and
     * underscores, so they match literally.
     */
    public static final String MODE_SPLITTER = "xxxMODE_SPLITTERxxx";
    public static final String LAYER_SPLITTER = "xxxLAYER_SPLITTERxxx";
    public static final String SAFE_SPLITTER = "xxxSAFE_SPLITTERxxx";
    public static final String NUMBER_SPLITTER = "xxxNUMBER_SPLITTERxxx";
    public static final String COMPLEX_QUERY_INDICATOR = "xxxCOMPLEX_QUERY_INDICATORxxx";

    /**
     * Mode words are compared with equals, leading space included, so the client must send them
     * exactly as written here.
     */
    public static final String ANNOTATIONS = " Annotation";
    public static final String N_GRAMS_WITHIN_ANNOTATIONS = " N-gram within annotation";
    public static final String N_GRAMS_OVER_ANNOTATIONS = " N-gram over annotations";
    public static final String CASE_INSENSITIVE = " case insensitive";
    public static final String CASE_SENSITIVE = " case sensitive";
    public static final String SUBSTRING_MATCH = " substring match";
    public static final String EXACT_MATCH = " exact match";
    public static final String REGEXP_MATCH = " regular expression";

    /**
     * A tier selection starts with one of these labels, and the rest is compared to the tier's
     * type, name or participant; a selection with none of them keeps every tier.
     */
    public static final String TIER_TYPE_LABEL = " Tier Type: ";
    public static final String TIER_NAME_LABEL = " Tier Name: ";
    public static final String TIER_PARTICIPANT_LABEL = " Participant: ";

    /**
     * In an n-gram pattern this word stands for any word.
     */
    public static final String N_GRAM_WILDCARD = "#";
    public static final String CONSTRAINT_SPLITTER = ":";
    /**
     * Fills a missing cell constraint; holds treats it as always met.
     */
    public static final String UNDEFINED_CONSTRAINT = "XXXX";
    public static final String CONSTRAINT_PREFIX = "cns ";

    /**
     * getSearchModes lists these three arrays in this order.
     */
    public static final String[] targetModes = {ANNOTATIONS, N_GRAMS_WITHIN_ANNOTATIONS, N_GRAMS_OVER_ANNOTATIONS};
    public static final String[] caseModes = {CASE_INSENSITIVE, CASE_SENSITIVE};
    public static final String[] matchModes = {SUBSTRING_MATCH, EXACT_MATCH, REGEXP_MATCH};
}
