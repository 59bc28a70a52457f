/*
 * Wraps a SimpleResult with the id sets and the completion counter that the collector uses to
 * group results. Every constructor chains through the no-argument one, so the five id sets are
 * never null, and only that constructor leaves result null. The add methods only insert into
 * HashSets, so duplicate ids collapse into one.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.ResultType;

import java.util.Date;
import java.util.HashSet;

// Simple result extended with internal temporary data, used during the joins into complex results.
public class SimpleResultEntry {
    /**
     * Ids of data this entry itself carries, such as a result number or an image number.
     */
    public HashSet<Integer> containedResultIds;
    public HashSet<Integer> containedImageIds;
    /**
     * Ids this entry refers to, which other entries are expected to contain.
     */
    public HashSet<Integer> referredResultIds;
    public HashSet<Integer> referredImageIds;
    /**
     * Other simple results this entry expects to be grouped with, filled from the images a read
     * XML refers to.
     */
    public HashSet<SimpleResultId> expectedSimpleResults;
    /**
     * Count of completed events. The collector treats zero as not yet delivered and reports such
     * entries as dropped when it removes them.
     */
    private int numRaisedCompletedEvents = 0;

    private SimpleResult result;

    public SimpleResultEntry() {
        this.containedResultIds = new HashSet<Integer>();
        this.containedImageIds = new HashSet<Integer>();
        this.referredResultIds = new HashSet<Integer>();
        this.referredImageIds = new HashSet<Integer>();
        this.expectedSimpleResults = new HashSet<SimpleResultId>();
    }

    public SimpleResultEntry(SimpleResult result) {
        this();
        this.result = result;
    }

    public SimpleResultEntry(SimpleResultId resultId) {
        this(new SimpleResult(resultId));
    }

    public SimpleResultEntry(ResultType type, int id) {
        this(new SimpleResultId(type, id));
    }

    /**
     * The constructor the collector uses, stamping the result with its arrival time.
     */
    public SimpleResultEntry(ResultType type, int id, Object data, Date arrivedAtUtc) {
        this(new SimpleResult(new SimpleResultId(type, id), data, arrivedAtUtc));
    }

    public SimpleResultEntry(SimpleResultId id, Object data, Date arrivedAtUtc) {
        this(new SimpleResult(id, data, arrivedAtUtc));
    }

    public void addReferredResultId(int resultId) {
        referredResultIds.add(resultId);
    }

    /**
     * A null Iterable throws a NullPointerException in the for-each loop, and so does any null
     * element when it is unboxed into the set.
     */
    public void addReferredResultIds(Iterable<Integer> resultIds) {
        for (Integer resultId: resultIds) {
            referredResultIds.add(resultId);
        }
    }

    public void addContainedResultId(int resultId) {
        containedResultIds.add(resultId);
    }

    public void addContainedResultIds(Iterable<Integer> resultIds) {
        for (Integer resultId: resultIds) {
            containedResultIds.add(resultId);
        }
    }

    public void addReferredImageId(int imageId) {
        referredImageIds.add(imageId);
    }

    public void addReferredImageIds(Iterable<Integer> imageIds) {
        for (Integer imageId: imageIds) {
            referredImageIds.add(imageId);
        }
    }

    public void addContainedImageId(int imageId) {
        containedImageIds.add(imageId);
    }

    public void addExpectedSimpleResult(SimpleResultId resultId) {
        expectedSimpleResults.add(resultId);
    }

    public SimpleResult getResult() {
        return result;
    }

    public int getNumRaisedCompletedEvents() {
        return numRaisedCompletedEvents;
    }

    public void setNumRaisedCompletedEvents(int numRaisedCompletedEvents) {
        this.numRaisedCompletedEvents = numRaisedCompletedEvents;
    }
}
