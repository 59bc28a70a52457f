/*
 * Holds one received result: its id, its payload and the time it arrived, plus a text form of the
 * payload that is built once and reused.
 */
package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.ResultType;

import java.util.Date;

// Class to hold a result.
public class SimpleResult {
    private SimpleResultId resultId;
    private boolean arrived;
    private Date arrivedAtUtc;
    private Object data;
    private String dataString;

    /**
     * Leaves data null, arrived false and arrivedAtUtc null until setData is called.
     */
    public SimpleResult(SimpleResultId resultId) {
        this.resultId = resultId;
    }

    public SimpleResult(ResultType type, int id) {
        this(new SimpleResultId(type, id));
    }

    public SimpleResult(SimpleResultId id, Object data, Date arrivedAtUtc) {
        this.resultId = id;
        setData(data, arrivedAtUtc);
    }

    public SimpleResultId getResultId() {
        return resultId;
    }

    public boolean isArrived() {
        return arrived;
    }

    public Date getArrivedAtUtc() {
        return arrivedAtUtc;
    }

    public Object getData() {
        return data;
    }

    /**
     * Null data marks the result as not arrived and sets its time to the epoch, which the expiry
     * check treats as older than any positive cut-off; any new data also discards the cached text.
     */
    public void setData(Object data, Date arrivedAtUtc) {
        this.data = data;
        dataString = null;
        if (data != null) {
            arrived = true;
            this.arrivedAtUtc = arrivedAtUtc;
        } else {
            arrived = false;
            this.arrivedAtUtc = new Date(0);
        }
    }

    /**
     * Builds the text once through toString and reuses it until the next setData; null data gives
     * an empty string.
     */
    public String getDataAsString() {
        if (dataString != null) {
            return dataString;
        } else {
            dataString = (data != null ? data.toString() : "");
            return dataString;
        }
    }
}
