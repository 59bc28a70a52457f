package com.solvilio.mobile.barcode.sdk;

import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Ordered list of ReadResult objects together with the XML they came from, offering iteration,
 * index access and a count. The first element counts as the main result and the rest as
 * sub-results. parse delegates to ReadResultsParser.
 */
public class ReadResults implements Serializable, Iterable<ReadResult> {

    private static final long serialVersionUID = 1L;

    private String xml;
    private ArrayList<ReadResult> results = new ArrayList<>();

    ReadResults() {

    }

    ReadResults(ArrayList<ReadResult> mResults, String xml) {
        // Keeps a reference to the given list, so later changes to it show here.
        this.results = mResults;
        this.xml = xml;
    }

    @Override
    public Iterator<ReadResult> iterator() {
        return results.iterator();
    }

    public ReadResult getResultAt(int idx) {
        return results.get(idx);
    }

    public int getCount() {
        return results.size();
    }

    public String getXml() {
        return xml;
    }

    public List<ReadResult> getSubResults() {
        // Returns null, not an empty list, when there are 0 or 1 results; with 3 results it is a
        // view of elements 1 and 2.
        return (results.size() > 1) ? results.subList(1, results.size()) : null;
    }

    public static ReadResults parse(ComplexResult result, ReaderDevice.ResultParser parser) throws XmlPullParserException, IOException {
        return new ReadResultsParser().parse(result, parser);
    }
}
