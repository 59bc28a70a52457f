package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.ResultType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Represents a collection of simple results that are related to each
 * other through the result and image IDs they contain and refer to.
 */
public class ComplexResultEntry {
    /**
     * Ids accumulate from every added simple result and are never removed; join and completeness
     * checks read these unions.
     */
    private HashSet<Integer> containedResultIds = new HashSet<Integer>();
    private HashSet<Integer> referredResultIds = new HashSet<Integer>();

    private HashSet<Integer> containedImageIds = new HashSet<Integer>();
    private HashSet<Integer> referredImageIds = new HashSet<Integer>();

    private HashSet<SimpleResultId> expectedSimpleResults = new HashSet<SimpleResultId>();

    /**
     * One flag per result type added; isComplete compares it for exact equality, not as a subset.
     */
    public EnumSet<ResultType> collectedResultTypes = EnumSet.noneOf(ResultType.class);

    /**
     * Returns the live map, so changes made by callers alter this entry.
     */
    public HashMap<SimpleResultId, SimpleResultEntry> getSimpleResults() {
        return simpleResults;
    }

    /**
     * Keyed by SimpleResultId; adding a second entry with an equal id replaces the first.
     */
    public HashMap<SimpleResultId, SimpleResultEntry> simpleResults = new HashMap<SimpleResultId, SimpleResultEntry>();

    public String getContainedResultIdsAsString() { return getIdsAsString(containedResultIds); }
    public String getReferredResultIdsAsString() { return getIdsAsString(referredResultIds); }
    public String getContainedImageIdsAsString() { return getIdsAsString(containedImageIds); }
    public String getReferredImageIdsAsString() { return getIdsAsString(referredImageIds); }

    /**
     * Attempts to merge this complex result into a given complex result
     * entry instance.  If the IDs contained in one entry overlap with the
     * IDs referred to by the other, or the contained result IDs of both
     * overlap, the two entries belong together: all SimpleResult entries
     * in this instance are added to the destination entry and the method
     * returns true.  Otherwise nothing is merged and false is returned.
     * @param otherEntry the entry into which the simple results are merged
     * @return true if two entries are merged together
     */
    public boolean joinInto(ComplexResultEntry otherEntry) {
        boolean isJoinable;

        // Overlap is tested in both directions, so the outcome does not depend on which entry
        // calls which. Contained image ids of the two entries are not compared with each other.
        isJoinable =
                overlaps(containedResultIds, otherEntry.referredResultIds) ||
                        overlaps(containedImageIds, otherEntry.referredImageIds) ||

                        // ...combined with reciprocal check against the contained vs referred
                        overlaps(otherEntry.containedResultIds, referredResultIds) ||
                        overlaps(otherEntry.containedImageIds, referredImageIds) ||

                        // Entries containing the same results also belong together
                        overlaps(containedResultIds, otherEntry.containedResultIds);

        if (!isJoinable) {
            return false;
        }

        // Goes through addSimpleResult so the destination's id sets, types and expected results
        // grow too, which lets later joins match on the merged ids. This entry itself is left
        // unchanged.
        for (SimpleResultEntry simpleResultEntry : simpleResults.values()) {
            otherEntry.addSimpleResult(simpleResultEntry);
        }

        return true;
    }

    /**
     * Adds the given simple result entry to this entity.
     * @param simpleResultEntry the entry to add to this complex entity
     */
    public void addSimpleResult(SimpleResultEntry simpleResultEntry) {
        // Duplicate ids from several simple results collapse in the sets; the same result type
        // added twice is a no-op.
        simpleResults.put(simpleResultEntry.getResult().getResultId(), simpleResultEntry);
        collectedResultTypes.add(simpleResultEntry.getResult().getResultId().getType());
        for (int result_id : simpleResultEntry.containedResultIds) {
            containedResultIds.add(result_id);
        }
        for (int image_id: simpleResultEntry.containedImageIds) {
            containedImageIds.add(image_id);
        }
        for (int result_id: simpleResultEntry.referredResultIds) {
            referredResultIds.add(result_id);
        }
        for (int image_id: simpleResultEntry.referredImageIds) {
            referredImageIds.add(image_id);
        }
        // Every expected result from every simple result must arrive before isComplete returns
        // true.
        for (SimpleResultId expectedSimpleResult : simpleResultEntry.expectedSimpleResults) {
            expectedSimpleResults.add(expectedSimpleResult);
        }
    }

    public static boolean isImageCollected(EnumSet<ResultType> collectedResultTypes) {
        return collectedResultTypes.contains(ResultType.IMAGE);
    }

    public static boolean isImageGraphicsCollected(EnumSet<ResultType> collectedResultTypes) {
        return collectedResultTypes.contains(ResultType.IMAGE_GRAPHICS);
    }

    /**
     * Result-id references are checked only when READ_XML is among the collected types.
     */
    public static boolean isResultIdCollected(EnumSet<ResultType> collectedResultTypes) {
        return collectedResultTypes.contains(ResultType.READ_XML);
    }

    /**
     * Tests the references presumed by the simple results and ensures
     * that all referred results and images have been seen and are part
     * of the contained references.  Used to ensure that all dependencies
     * have been covered between the simple results- this ensures that
     * the complex result entity is ready to be "output" to the client as
     * a complex result.
     * @param collectedResultTypes the result types that must have been collected
     * @return true if the entry is complete
     */
    public boolean isComplete(EnumSet<ResultType> collectedResultTypes) {
        // The collected types must match the requested set exactly
        if (!this.collectedResultTypes.equals(collectedResultTypes)) {
            return false;
        }
        // Check local references
        if (isImageCollected(this.collectedResultTypes)) {
            // Image references matter only when IMAGE is collected. For example, graphics
            // referring to image 5 do not block completion unless IMAGE was requested.
            for (int referred_image_id : referredImageIds) {
                if (!containedImageIds.contains(referred_image_id)) {
                    return false;
                }
            }
        }
        if (isResultIdCollected(this.collectedResultTypes)) {
            for (int referred_result_id : referredResultIds) {
                if (!containedResultIds.contains(referred_result_id)) {
                    return false;
                }
            }
        }
        // Check that all expected simple results have arrived
        for (SimpleResultId expectedSimpleResult : expectedSimpleResults) {
            if (!simpleResults.containsKey(expectedSimpleResult)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a ComplexResult converted from a specified ComplexResultEntry.
     *
     * @param result_entry A resultEntry to be converted to a complex result
     * @param onlyEntriesAlreadyArrived If true, include only results already marked as arrived
     * @return The complex result containing all the included simple results
     */
    public static ComplexResult convertToComplexResult(ComplexResultEntry result_entry, boolean onlyEntriesAlreadyArrived) {
        ComplexResult complex_result = new ComplexResult();

        HashSet<SimpleResultId> added_keys = new HashSet<SimpleResultId>(result_entry.getSimpleResults().size());

        // Iterate through all existing simple results to add the simple
        // results to the current complex result
        for (SimpleResultId expected_simple_result_key : result_entry.getSimpleResults().keySet()) {
            // Map keys are already unique, so this set only records what has been added.
            boolean not_already_included =
                    !added_keys.contains(expected_simple_result_key);
            // An entry is included if it has arrived, or if every entry is wanted regardless of
            // arrival.
            boolean create_basic = not_already_included &&
                    (result_entry.getSimpleResults().get(expected_simple_result_key).getResult().isArrived() ||
                            !onlyEntriesAlreadyArrived);

            // Adds the calculated simple result instance to the complex result
            if (create_basic) {
                // Output order follows HashMap iteration, not the order the results were added.
                complex_result.getSimpleResults().add(result_entry.getSimpleResults().get(expected_simple_result_key).getResult());

                // Belongs to detecting which entries exist
                added_keys.add(expected_simple_result_key);
            }
        }

        return complex_result;
    }

    @Override
    public String toString() {
        return String.format("SimpleResults=(%s), Contains: Results=%s, Images=%s; RefersTo: Results=%s, Images=%s",
                getSimpleResultsAsString(),
                getContainedResultIdsAsString(), getContainedImageIdsAsString(),
                getReferredResultIdsAsString(), getReferredImageIdsAsString());
    }

    public String getSimpleResultsAsString() {
        StringBuilder sb = new StringBuilder();
        for (SimpleResultId result : simpleResults.keySet()) {
            // The separator is written only after the first item, so two keys give
            // "IMAGE[3],READ_XML[3]" with no trailing comma.
            sb.append(String.format("%s%s[%d]", sb.length() > 0 ? "," : "", result.getType(), result.getResultId()));
        }
        return sb.toString();
    }

    static String getIdsAsString(Iterable<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (Integer key : ids) {
            // Ids {1, 4} give "1,4"; an empty set gives "". Order follows HashSet iteration.
            sb.append(String.format("%s%s", sb.length() > 0 ? "," : "", key));
        }
        return sb.toString();
    }

    /**
     * Returns false when either set is empty; only s2 is iterated.
     */
    private static <T> boolean overlaps(Set<T> s1, Set<T> s2) {
        boolean found = false;
        for (T other_value : s2) {
            if (s1.contains(other_value)) {
                found = true;
                break;
            }
        }
        return found;
    }

}
