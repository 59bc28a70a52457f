/*
 * Gathers results that arrive from a DataManSystem through several callbacks and groups those that
 * belong together into complex results for a listener. Each callback goes through responseArrived,
 * which drops types that are not collected, makes sure the purge timer runs and hands the data to
 * the executor. parseAndStoreResponse then parses the data into a SimpleResultEntry, caches it and
 * emits every group that has become complete. The cache is an arrival-ordered list plus an id
 * index, both guarded by results_lock, and listener events are raised only after that lock is
 * released. A Timer task periodically removes entries that are too old or beyond the cache length.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import android.graphics.Bitmap;
import android.util.Log;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.ResultType;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

// Class for result collection.
// Periodically removes results from cache which throws a results dropped event for them. (see raiseDropped())
public class ResultCollector implements DataManSystem.OnCodeQualityDataArrivedListener,
        DataManSystem.OnImageArrivedListener, DataManSystem.OnImageGraphicsArrivedListener,
        DataManSystem.OnXmlResultArrivedListener, DataManSystem.OnReadStringArrivedListener,
        DataManSystem.OnXmlStatisticsArrivedListener, DataManSystem.OnTrainingResultArrivedListener {

    /**
     * Upper bound on cached simple results. When it is exceeded, the oldest entries go first: with
     * 1024 as the limit and 1026 entries cached, the first two in arrival order are removed.
     */
    private int resultCacheLength = 1024;
    /**
     * Age in milliseconds after which a cached result expires; it is also the delay before the
     * first purge run each time the timer is restarted.
     */
    private long resultTimeOut = 10000L;
    /**
     * Period in milliseconds between purge runs once that initial delay has passed.
     */
    private long purgeOldResultsFrequency = 1000L;
    /**
     * Purge task, run on the Timer's background thread, that removes expired and surplus entries.
     */
    private class ResultTimeOutTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.d(getClass().getSimpleName(), "Periodic cleanup started");
            removeAllExpiredCacheItems();
            // Stopping once the cache is empty leaves resultTimeOutTask null, so responseArrived
            // schedules a fresh task on the next arrival.
            if (collectedSimpleResults.isEmpty())
                cancelTimeOutTimer();
        }
    }
    /**
     * Currently scheduled purge task, or null when none is running; responseArrived treats null as
     * the signal to start one.
     */
    private ResultTimeOutTimerTask resultTimeOutTask;
    /**
     * Guards both cache collections below; every _NonLocked helper expects its caller to hold this
     * lock.
     */
    private Object results_lock = new Object();
    /**
     * Cached entries in arrival order, since new ones are appended, so the front holds the oldest;
     * size trimming and the first join pass rely on this order.
     */
    private LinkedList<SimpleResultEntry> collectedSimpleResults = new LinkedList<SimpleResultEntry>();
    /**
     * Presence index over the ids in collectedSimpleResults, kept in step by the add and remove
     * helpers so that a lookup can skip the list scan; the Boolean value means nothing beyond
     * presence.
     */
    private HashMap<SimpleResultId, Boolean> collectedSimpleResultIds = new HashMap<SimpleResultId, Boolean>();
    /**
     * Types this collector accepts after the XML_CONTENT mapping; any other type is reported
     * dropped at once, and the size of this set decides whether results are grouped at all.
     */
    private EnumSet<ResultType> collectedResultTypes;
    private ResultCollectorListener listener;
    private Executor executor;
    private Timer timer;

    /**
     * Only a set containing NONE is rejected; an empty set passes, after which every arrival is
     * reported dropped because no type is collected.
     */
    public ResultCollector(DataManSystem system, EnumSet<ResultType> expectedResultTypes, Executor executor) {
        if (expectedResultTypes.contains(ResultType.NONE)) {
            throw new IllegalArgumentException("No result type was set for the ResultCollector.");
        }
        // Converting to a set of supported types: XML_CONTENT is collected as READ_STRING, everything else as is
        this.collectedResultTypes = EnumSet.noneOf(ResultType.class);
        // For example, {XML_CONTENT, IMAGE} becomes {READ_STRING, IMAGE}, so incoming read strings
        // are then accepted.
        for (ResultType item: expectedResultTypes) {
            switch (item) {
                case XML_CONTENT:
                    this.collectedResultTypes.add(ResultType.READ_STRING);
                    break;
                default:
                    this.collectedResultTypes.add(item);
                    break;
            }
        }
        this.executor = executor;
        // All purge tasks run on this Timer's single background thread.
        this.timer = new Timer();
        // Registers itself for all seven arrival callbacks of the system, and each of them funnels
        // into responseArrived.
        system.setOnCodeQualityDataArrivedListener(this);
        system.setOnReadStringArrivedListener(this);
        system.setOnImageArrivedListener(this);
        system.setOnImageGraphicsArrivedListener(this);
        system.setOnXmlResultArrivedListener(this);
        system.setOnXmlStatisticsArrivedListener(this);
        system.setOnTrainingResultArrivedListener(this);
    }

    public void setResultCollectorListener(ResultCollectorListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is cleared first, so the entries removed here produce no dropped events,
     * because raiseDropped does nothing without a listener.
     */
    public void release() {
        this.listener = null;
        cancelTimeOutTimer();
        removeAllCacheItems();
    }

    /**
     * A TimerTask that has been scheduled or cancelled cannot be scheduled again, so each restart
     * builds a new task; its first run comes resultTimeOut ms later and then every
     * purgeOldResultsFrequency ms.
     */
    private void updateResultTimeOutTimer() {
        if (resultTimeOutTask != null)
            resultTimeOutTask.cancel();
        resultTimeOutTask = new ResultTimeOutTimerTask();
        timer.scheduleAtFixedRate(resultTimeOutTask, resultTimeOut, purgeOldResultsFrequency);
        Log.d(getClass().getSimpleName(), "Result timeout timer started");
    }

    private void cancelTimeOutTimer() {
        if (resultTimeOutTask != null) {
            resultTimeOutTask.cancel();
            resultTimeOutTask = null;
            Log.d(getClass().getSimpleName(), "Result timeout timer cancelled");
        }
    }

    // Time limit to expire received results in milliseconds.
    public void setResultTimeOut(long resultTimeOut) {
        // Changing the timeout also restarts the purge schedule, even when the cache is empty; in
        // that case the new task cancels itself on its first run.
        this.resultTimeOut = resultTimeOut;
        updateResultTimeOutTimer();
    }

    public long getResultTimeOut() {
        return resultTimeOut;
    }

    public int getResultCacheLength()
    {
        return resultCacheLength;
    }
    // Maximum number of results to hold in cache.
    public void setResultCacheLength(int resultCacheLength) {
        this.resultCacheLength = resultCacheLength;
        // The new limit applies at once rather than at the next purge; lowering it removes the
        // oldest entries beyond it, and any already expired entries also go.
        removeAllExpiredCacheItems();
    }

    // Removes all the pending / incomplete / expired / incoming results from cache
    public void clearCachedResults() {
        // Has the same effect as emptyResultQueue: every cached entry is removed, and each one
        // with no counted completed event is reported dropped.
        removeAllCacheItems();
    }

    // Removes all the incoming results from cache
    public void emptyResultQueue() {
        removeAllCacheItems();
    }

    /**
     * Runs on the executor. It either emits the result alone when a single type is collected, or
     * caches it and emits every group that has become complete. Dropped and completed events are
     * raised only after results_lock is released, so listener code never runs while the lock is
     * held.
     */
    public void parseAndStoreResponse(ResultType incoming_data_type,
                                      int responseId, Object data) {
        Log.d(getClass().getSimpleName(), String.format("=====ParseAndStoreResponse: Type=%s, responseId=%d=====",
                incoming_data_type.toString(), responseId));

        SimpleResultEntry new_result = parseResponse(incoming_data_type, responseId, data);
        // parseResponse returns null for any type without a case in its switch.
        if (new_result == null) {
            // Invalid data, cannot be queued in the cache
            Log.d(getClass().getSimpleName(), String.format("ParseAndStoreResponse: Incoming simple result skipped: " +
                    "invalid data (type=%s, responseId=%d)", incoming_data_type.toString(), responseId));
            return;
        }

        // With only one collected type there is nothing to match, so each result is emitted by
        // itself and is never cached, expired or overwritten.
        if (collectedResultTypes.size() == 1) {
            Log.d(getClass().getSimpleName(), String.format("ParseAndStoreResponse: Incoming simple result complete: " +
                        "only one type of result is collected (type=%s, responseId=%d)",
                    incoming_data_type.toString(), responseId));

            ComplexResult complex_result = new ComplexResult();
            complex_result.getSimpleResults().add(new_result.getResult());
            raiseCompleted(complex_result);
            return;
        }

        List<SimpleResult> dropped_results = new ArrayList<SimpleResult>();
        List<ComplexResultEntry> completed_results = new ArrayList<ComplexResultEntry>();
        synchronized (results_lock) {
            Log.d(getClass().getSimpleName(), String.format("ParseAndStoreResponse: Storing incoming " +
                    "simple result %s[%d], NoOfSimpleresults=%d",
                    new_result.getResult().getResultId().getType().toString(),
                    new_result.getResult().getResultId().getResultId(),
                    collectedSimpleResults.size()));

            SimpleResultEntry sre;
            // If an entry with the same id is already cached, the newer arrival replaces it; the
            // old entry is reported dropped unless a completed event was counted for it.
            if ((sre = searchCollectedSimpleResult_NonLocked(new_result.getResult().getResultId())) != null) {
                Log.d(getClass().getSimpleName(), String.format("ParseAndStoreResponse: *** Overwriting a previous simple result: %s[%d] ***",
                        new_result.getResult().getResultId().getType().toString(),
                        new_result.getResult().getResultId().getResultId()));
                if (sre.getNumRaisedCompletedEvents() < 1) {
                    dropped_results.add(sre.getResult());
                }
                removeCollectedSimpleResult_NonLocked(sre);
            }
            // Resets the counter so the new entry counts as not yet delivered.
            new_result.setNumRaisedCompletedEvents(0);
            addCollectedSimpleResult_NonLocked(new_result);

            Log.d(getClass().getSimpleName(), String.format("ParseAndStoreResponse: Incoming simple result stored %s[%d]",
                    new_result.getResult().getResultId().getType().toString(),
                    new_result.getResult().getResultId().getResultId()));

            // Groups are rebuilt from the whole cache on every arrival; entries in complete groups
            // are removed next so they cannot be emitted twice.
            completed_results = buildCompletedComplexResultsList();

            for (ComplexResultEntry complex_result: completed_results) {
                removeCollectedSimpleResults_NonLocked(complex_result.getSimpleResults());
            }
        }

        for (SimpleResult dropped_simple_result: dropped_results)
            raiseDropped(dropped_simple_result);
        for (ComplexResultEntry completed_result_entry: completed_results)
            raiseCompleted(completed_result_entry);
    }

    /**
     * Wraps the data in an entry stamped with the current time and records which ids the entry
     * contains and which it refers to, for the later joins. The ids come from responseId for plain
     * types, from the XML text for READ_XML and from the SVG text for IMAGE_GRAPHICS.
     */
    private SimpleResultEntry parseResponse(ResultType dataType,
                                            int responseId, Object data) {
        SimpleResultEntry simple_result = null;
        Date utcnow = new Date();
        DmccResponseParserUtils.XmlIds xids;
        DmccResponseParserUtils.SvgIds sids;

        switch (dataType) {
            case READ_STRING:
                simple_result = new SimpleResultEntry(ResultType.READ_STRING, responseId, data, utcnow);
                simple_result.addContainedResultId(responseId);
                break;
            case READ_XML:
                simple_result = new SimpleResultEntry(ResultType.READ_XML, responseId, data, utcnow);
                xids = DmccResponseParserUtils.extractIdsFromReadXml(simple_result.getResult().getDataAsString());
                simple_result.addContainedResultIds(xids.containedResultIds);
                simple_result.addReferredImageIds(xids.referredImageIds);
                AddExpectedMultipleResults(simple_result, xids.referredImageIds);
                break;
            case XML_STATISTICS:
                simple_result = new SimpleResultEntry(ResultType.XML_STATISTICS, responseId, data, utcnow);
                simple_result.addContainedResultId(responseId);
                break;
            case IMAGE:
                simple_result = new SimpleResultEntry(ResultType.IMAGE, responseId, data, utcnow);
                simple_result.addContainedImageId(responseId);
                break;
            case IMAGE_GRAPHICS:
                simple_result = new SimpleResultEntry(ResultType.IMAGE_GRAPHICS, responseId, data, utcnow);
                sids = DmccResponseParserUtils.extractIdsFromSvg(simple_result.getResult().getDataAsString());
                // Only a positive image id is recorded; zero or a negative value adds no
                // reference.
                if (sids.referredImageId > 0) {
                    simple_result.addReferredImageId(sids.referredImageId);
                }
                simple_result.addReferredResultIds(sids.referredResultIds);
                break;
            case TRAINING_RESULTS:
                simple_result = new SimpleResultEntry(ResultType.TRAINING_RESULTS, responseId, data, utcnow);
                simple_result.addContainedResultId(responseId);
                break;
            case CODE_QUALITY_DATA:
                simple_result = new SimpleResultEntry(ResultType.CODE_QUALITY_DATA, responseId, data, utcnow);
                simple_result.addContainedResultId(responseId);
                break;
            // Types without a case yield null, and parseAndStoreResponse logs them as skipped.
            default:
                simple_result = null;
                break;
        }

        return simple_result;
    }

    /**
     * For each image the XML refers to, records the image and graphics results that must also
     * arrive, but only for types that are collected. For example, with both collected, a reference
     * to image 5 expects IMAGE[5] and IMAGE_GRAPHICS[5].
     */
    private void AddExpectedMultipleResults(SimpleResultEntry simple_result, HashSet<Integer> referred_image_ids) {
        for (int image_id: referred_image_ids) {
            if (ComplexResultEntry.isImageCollected(collectedResultTypes)) {
                simple_result.addExpectedSimpleResult(new SimpleResultId(ResultType.IMAGE, image_id));
            }
            if (ComplexResultEntry.isImageGraphicsCollected(collectedResultTypes)) {
                simple_result.addExpectedSimpleResult(new SimpleResultId(ResultType.IMAGE_GRAPHICS, image_id));
            }
        }
    }

    /**
     * Called with results_lock held, and works in three passes. First it wraps each cached entry
     * in its own group and tries to join it into the group built last. Then it repeatedly merges
     * any pair of groups that will join. Finally it keeps only the groups that isComplete accepts
     * for the collected types.
     */
    private List<ComplexResultEntry> buildCompletedComplexResultsList() {
        LinkedList<ComplexResultEntry> complex_results = new LinkedList<ComplexResultEntry>();

        // Initial creation of complex entries from simple ones
        for (SimpleResultEntry simple_result: collectedSimpleResults) {
            Log.d(getClass().getSimpleName(), String.format(
                    "buildCompletedComplexResultsList: complex entry created: Type=%s, responseId=%d",
                    simple_result.getResult().getResultId().getType().toString(),
                    simple_result.getResult().getResultId().getResultId()));

            // Creating a new temporary complex entry
            ComplexResultEntry complex_result = new ComplexResultEntry();
            complex_result.addSimpleResult(simple_result);

            // Trying to join the new entry to a previously created complex entry
            boolean joining_performed = false;
            if (complex_results.size() > 0) {
                // Only the most recent group is tried, so in this first pass an entry can merge
                // only with the group just before it in arrival order.
                joining_performed = complex_result.joinInto(complex_results.getLast());
                if (joining_performed) {
                    Log.d(getClass().getSimpleName(), String.format("Join succeeded, result: [%s]",
                            complex_results.getLast().getSimpleResultsAsString()));
                }
            }

            if (!joining_performed) {
                // If could not be joined into an existing one, appended to the list as complex entry
                // unit
                complex_results.addLast(complex_result);
            }
        }

        // Trying to join compatible but separate complex entries together
        while (complex_results.size() >= 2) {
            boolean joining_performed = false;
            for (int i = 0; !joining_performed && i < complex_results.size(); ++i) {
                ComplexResultEntry first_result = complex_results.get(i);
                for (int j = i + 1; !joining_performed && j < complex_results.size(); ++j) {
                    ComplexResultEntry second_result = complex_results.get(j);

                    Log.d(getClass().getSimpleName(), String.format("Join test for complex result [%s] into [%s]",
                            first_result.getSimpleResultsAsString(), second_result.getSimpleResultsAsString()));

                    joining_performed = first_result.joinInto(second_result);
                    if (joining_performed) {
                        Log.d(getClass().getSimpleName(), String.format("Join succeeded, result: [%s]",
                                second_result.getSimpleResultsAsString()));

                        // After a successful join the second group holds the merged content, so
                        // the first is removed; the flag then ends both loops, so no index is used
                        // after the removal.
                        complex_results.remove(first_result);
                    }
                }
            }

            // Cycle breaks if no items could be joined
            if (!joining_performed) {
                break;
            }
        }

        // Filtering out not-ready complex entries
        List<ComplexResultEntry> complete_complex_results = new ArrayList<ComplexResultEntry>();
        for (ComplexResultEntry complex_result: complex_results) {
            // Incomplete groups are not returned, so their entries stay cached until later
            // arrivals complete them or the purge removes them.
            if (complex_result.isComplete(collectedResultTypes)) {

                Log.d(getClass().getSimpleName(), "buildCompletedComplexResultsList: *** complex entry ready ***: "
                        + complex_result.toString());
                complete_complex_results.add(complex_result);
            }
            else {
                Log.d(getClass().getSimpleName(), "buildCompletedComplexResultsList: complex entry not ready, skipped: "
                        + complex_result.toString());

            }
        }

        return complete_complex_results;
    }

    // Handles the arrived data, starts parsing it and building complex results if all the relevant data arrived.
    // data is a String for IMAGE_GRAPHICS, READ_STRING, READ_XML, XML_STATISTICS, TRAINING_RESULTS, CODE_QUALITY_DATA; Bitmap for IMAGE
    private void responseArrived(final ResultType incoming_data_type,
                              final int responseId, final Object data) {
        // A type that is not collected is reported dropped at once, with a result stamped now, and
        // never reaches the executor.
        if (!collectedResultTypes.contains(incoming_data_type)) {
            Log.d(getClass().getSimpleName(), String.format("OnAutomaticResponseArrived: Incoming automatic " +
                    "result skipped: this type of data is not collected now (type=%s, responseId=%d)",
                    incoming_data_type.toString(), responseId));

            raiseDropped(new SimpleResult(new SimpleResultId(incoming_data_type, responseId), data, new Date()));
            return;
        }

        // Restarts the purge schedule on the first arrival after the task cancelled itself or
        // before any task was started.
        if (resultTimeOutTask == null) // timer cancelled or not yet started
            updateResultTimeOutTimer();

        //Perform processing of results asynchronously
        executor.execute(new Runnable() {
            @Override
            public void run() {
                parseAndStoreResponse(incoming_data_type, responseId, data);
            }
        });
    }

    @Override
    public void onTrainingResultArrived(DataManSystem dataManSystem, String trainingResult) {
        // The training, statistics and code quality callbacks carry no result number, so their
        // results are stored under id 0.
        responseArrived(ResultType.TRAINING_RESULTS, 0, trainingResult);
    }


    @Override
    public void onXmlStatisticsArrived(DataManSystem dataManSystem, String xmlStatistics) {
        responseArrived(ResultType.XML_STATISTICS, 0, xmlStatistics);
    }

    @Override
    public void onXmlResultArrived(DataManSystem dataManSystem, int resultId, String xmlResult) {
        responseArrived(ResultType.READ_XML, resultId, xmlResult);
    }

    @Override
    public void onReadStringArrived(DataManSystem dataManSystem, int resultId, String readString) {
        responseArrived(ResultType.READ_STRING, resultId, readString);
    }

    @Override
    public void onImageGraphicsArrived(DataManSystem dataManSystem, int resultId, String imageGraphics) {
        responseArrived(ResultType.IMAGE_GRAPHICS, resultId, imageGraphics);
    }

    @Override
    public void onImageArrived(DataManSystem dataManSystem, int resultId, Bitmap image) {
        responseArrived(ResultType.IMAGE, resultId, image);
    }

    @Override
    public void onCodeQualityDataArrived(DataManSystem dataManSystem, String codeQualityData) {
        responseArrived(ResultType.CODE_QUALITY_DATA, 0, codeQualityData);
    }

    // Removes all items (including incoming ones) from the incoming result queue regardless of timestamps or position in the queue (see the unconditionallyRemoveAll param below)
    private void removeAllCacheItems() {
        // The flag alone already removes everything and leaves the logged reason empty; passing
        // Long.MAX_VALUE and 0 would also make every entry match.
        removeAllExpiredCacheItems(true, Long.MAX_VALUE, 0);
    }

    // Removes all expired simple results from the incoming result queue.
    // Expiration is determined by the time limit and cache size.
    private void removeAllExpiredCacheItems() {
        // For example, at a clock of 50000 ms with a 10000 ms timeout, entries that arrived before
        // 40000 ms count as expired.
        long expiryDateUtc = new Date().getTime() - resultTimeOut;
        removeAllExpiredCacheItems(false, expiryDateUtc, resultCacheLength);
    }

    private void removeAllExpiredCacheItems(boolean unconditionallyRemoveAll, long expiryDateUtc, int maxNumItems)
    {
        ArrayList<SimpleResult> dropped_results = new ArrayList<SimpleResult>();
        synchronized (results_lock) {
            // Iterates over a copy because entries are removed from the list inside the loop.
            for (SimpleResultEntry entry: collectedSimpleResults.toArray(new SimpleResultEntry[collectedSimpleResults.size()])) {
                boolean expired = entry.getResult().getArrivedAtUtc().getTime() < expiryDateUtc;
                // The size is re-read on each step and shrinks as entries are removed, so working
                // from the oldest, only enough entries go to bring the count down to maxNumItems.
                boolean too_many = collectedSimpleResults.size() > maxNumItems;
                if (unconditionallyRemoveAll || expired || too_many) {
                    Log.d(getClass().getSimpleName(), String.format("Remove simple result: %s[%d] {%s}",
                            entry.getResult().getResultId().getType().toString(),
                            entry.getResult().getResultId().getResultId(),
                            unconditionallyRemoveAll ? "" : (expired ? "expired" : "too many items")));

                    // Entries already counted as completed are removed silently; the others are
                    // reported dropped after the lock is released.
                    if (entry.getNumRaisedCompletedEvents() < 1) {
                        dropped_results.add(entry.getResult());
                    }

                    removeCollectedSimpleResult_NonLocked(entry);
                }
            }
        }

        for (SimpleResult dropped_simple_result: dropped_results) {
            raiseDropped(dropped_simple_result);
        }
    }

    private void raiseCompleted(ComplexResultEntry result) {
        // Events are discarded while no listener is set; the internal entry is converted to a
        // public ComplexResult before delivery.
        if (listener != null) {
            listener.onComplexResultArrived(ComplexResultEntry.convertToComplexResult(result, false));
        }
    }

    private void raiseCompleted(ComplexResult result) {
        if (listener != null) {
            listener.onComplexResultArrived(result);
        }
    }

    private void raiseDropped(SimpleResult result) {
        if (listener != null) {
            listener.onSimpleResultDropped(result);
        }
    }

    /**
     * Events arrive on whichever thread triggered them: the executor, the Timer thread, the
     * callback thread in responseArrived, or a caller of the public cache methods.
     */
    public interface ResultCollectorListener {
        void onComplexResultArrived(ComplexResult result);
        void onSimpleResultDropped(SimpleResult result);
    }

    /**
     * The caller holds results_lock; appending at the end keeps the list in arrival order.
     */
    private void addCollectedSimpleResult_NonLocked(SimpleResultEntry simpleResultEntry) {
        collectedSimpleResults.addLast(simpleResultEntry);
        collectedSimpleResultIds.put(simpleResultEntry.getResult().getResultId(), true);
    }

    /**
     * Removes every cached entry whose id is a key of the given map, iterating over a copy because
     * entries are removed during the loop.
     */
    private void removeCollectedSimpleResults_NonLocked(HashMap<SimpleResultId, SimpleResultEntry> resultsToRemove) {
        for (SimpleResultEntry simple_result: collectedSimpleResults.toArray(new SimpleResultEntry[collectedSimpleResults.size()])) {
            if (resultsToRemove.containsKey(simple_result.getResult().getResultId())) {
                removeCollectedSimpleResult_NonLocked(simple_result);
            }
        }
    }

    /**
     * Removes the entry from both the id index and the list to keep them in step; the list removal
     * matches this exact object, since SimpleResultEntry keeps Object equality.
     */
    private void removeCollectedSimpleResult_NonLocked(SimpleResultEntry simpleResultEntry) {
        if (simpleResultEntry != null) {
            SimpleResultId result_id = simpleResultEntry.getResult().getResultId();
            boolean dummy = collectedSimpleResultIds.remove(result_id);
            Log.d(getClass().getSimpleName(), String.format("Removing simple result: %s[%d] (num simple results=%d)",
                    result_id.getType(), result_id.getResultId(), collectedSimpleResults.size()));
            collectedSimpleResults.remove(simpleResultEntry);
        }
    }

    // Caller must hold results_lock.
    private SimpleResultEntry searchCollectedSimpleResult_NonLocked(SimpleResultId searchedResultId) {
        // The index check avoids scanning the list when the id is absent; on a hit, a linear scan
        // compares ids to find the entry.
        if (collectedSimpleResultIds.containsKey(searchedResultId)) {
            for (SimpleResultEntry entry : collectedSimpleResults) {
                if (entry.getResult().getResultId().equals(searchedResultId)) {
                    return entry;
                }
            }
        }
        return null;
    }
}
