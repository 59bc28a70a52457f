package com.solvilio.mobile.barcode.sdk.resultcollector;

import java.util.ArrayList;
import java.util.List;

/**
 * The simple results of one read, joined by the ResultCollector and handed to its listener.
 */
public class ComplexResult {
    /**
     * Kept in the order the collector adds them.
     */
    private List<SimpleResult> simpleResults = new ArrayList<SimpleResult>();

    /**
     * Returns the live list; the collector fills it through this getter.
     */
    public List<SimpleResult> getSimpleResults() {
        return simpleResults;
    }
}
