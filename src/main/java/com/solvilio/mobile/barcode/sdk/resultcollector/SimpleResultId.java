package com.solvilio.mobile.barcode.sdk.resultcollector;

import com.solvilio.dataman.sdk.ResultType;

/**
 * Identifies a simple result by its type and its numeric id. Two ids are equal when both parts
 * are, so the collector's maps and sets can key on it: READ_XML[5] and IMAGE[5] are different
 * results.
 */
public class SimpleResultId {
    private ResultType type;
    private int resultId;

    public SimpleResultId(ResultType type, int resultId) {
        this.type = type;
        this.resultId = resultId;
    }

    public ResultType getType() {
        return type;
    }

    public int getResultId() {
        return resultId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SimpleResultId)) {
            return false;
        }
        SimpleResultId other = (SimpleResultId) obj;
        return type == other.type && resultId == other.resultId;
    }

    @Override
    public int hashCode() {
        return (type != null ? type.hashCode() : 0) * 31 + resultId;
    }
}
