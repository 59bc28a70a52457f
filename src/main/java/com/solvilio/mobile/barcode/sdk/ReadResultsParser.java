package com.solvilio.mobile.barcode.sdk;

import android.graphics.Bitmap;
import android.util.Base64;

import com.solvilio.dataman.sdk.ResultType;
import com.solvilio.mobile.barcode.sdk.resultcollector.ComplexResult;
import com.solvilio.mobile.barcode.sdk.resultcollector.SimpleResult;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Turns the simple results of one read into ReadResults. The READ_XML result gives one ReadResult
 * per {@code <result>} element, in document order, so with several codes the outer result comes
 * first and the nested ones follow as its sub-results. Without READ_XML, a READ_STRING result
 * gives a single ReadResult holding that string.
 */
class ReadResultsParser {

    ReadResultsParser() {

    }

    ReadResults parse(ComplexResult result, ReaderDevice.ResultParser parser) throws XmlPullParserException, IOException {
        ArrayList<ReadResult> readResults = new ArrayList<>();
        String xml = null;

        SimpleResult xmlResult = findSimpleResult(result, ResultType.READ_XML);
        if (xmlResult != null) {
            xml = xmlResult.getDataAsString();
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "result".equals(xpp.getName())) {
                    readResult(xpp, xml, result, readResults);
                }
                eventType = xpp.next();
            }
        } else {
            SimpleResult readStringResult = findSimpleResult(result, ResultType.READ_STRING);
            if (readStringResult != null) {
                ReadResult readResult = new ReadResult();
                readResult.setResultID(readStringResult.getResultId().getResultId());
                readResult.setReadString(readStringResult.getDataAsString());
                // A read string carries no status; the empty string a reader sends for a bad read
                // counts as no read.
                readResult.setGoodRead(readResult.getReadString().length() > 0);
                readResult.setSymbology(ReaderDevice.Symbology.UNKNOWN);
                readResults.add(readResult);
            }
        }

        // With several codes, the first result joins them all: only its sub-results stand for one code.
        for (ReadResult readResult : readResults.size() > 1 ? readResults.subList(1, readResults.size()) : readResults) {
            if (readResult.isGoodRead()) {
                ResultDataParser.parse(readResult, parser);
            }
        }

        return new ReadResults(readResults, xml);
    }

    /**
     * Reads one {@code <result>} element, the parser being on its start tag, and leaves the parser
     * on its end tag. The result is added before any nested result, and it takes the image and the
     * graphics whose id is its image_id (its own id when the XML names none).
     */
    private void readResult(XmlPullParser xpp, String xml, ComplexResult result, ArrayList<ReadResult> readResults) throws XmlPullParserException, IOException {
        ReadResult readResult = new ReadResult();
        readResult.setResultID(parseInt(xpp.getAttributeValue(null, "id"), -1));
        readResult.setSymbology(ReaderDevice.Symbology.UNKNOWN);
        readResult.setXml(xml);
        int imageId = parseInt(xpp.getAttributeValue(null, "image_id"), readResult.getID());
        SimpleResult image = findSimpleResult(result, ResultType.IMAGE, imageId);
        if (image != null && image.getData() instanceof Bitmap) {
            readResult.setImage((Bitmap) image.getData());
        }
        SimpleResult imageGraphics = findSimpleResult(result, ResultType.IMAGE_GRAPHICS, imageId);
        if (imageGraphics != null) {
            readResult.setImageGraphics(imageGraphics.getDataAsString());
        }
        readResults.add(readResult);

        int depth = xpp.getDepth();
        int eventType = xpp.next();
        while (eventType != XmlPullParser.END_DOCUMENT
                && !(eventType == XmlPullParser.END_TAG && xpp.getDepth() == depth)) {
            if (eventType == XmlPullParser.START_TAG && xpp.getDepth() == depth + 1) {
                if ("result".equals(xpp.getName())) {
                    readResult(xpp, xml, result, readResults);
                } else if ("general".equals(xpp.getName())) {
                    readGeneral(xpp, readResult);
                }
            }
            eventType = xpp.next();
        }
    }

    /**
     * Reads the {@code <general>} element of a result, leaving the parser on its end tag.
     */
    private void readGeneral(XmlPullParser xpp, ReadResult readResult) throws XmlPullParserException, IOException {
        int depth = xpp.getDepth();
        int eventType = xpp.next();
        while (eventType != XmlPullParser.END_DOCUMENT
                && !(eventType == XmlPullParser.END_TAG && xpp.getDepth() == depth)) {
            if (eventType == XmlPullParser.START_TAG && xpp.getDepth() == depth + 1) {
                String name = xpp.getName();
                if ("status".equals(name)) {
                    readResult.setGoodRead("GOOD READ".equals(xpp.nextText().trim()));
                } else if ("full_string".equals(name)) {
                    String encoding = xpp.getAttributeValue(null, "encoding");
                    String text = xpp.nextText();
                    if ("base64".equals(encoding)) {
                        text = new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
                    }
                    readResult.setReadString(text);
                } else if ("isGS1".equals(name)) {
                    readResult.setIsGS1("1".equals(xpp.nextText().trim()));
                } else if ("symbology".equals(name)) {
                    readResult.setSymbology(symbologyByName(xpp.nextText().trim()));
                }
            }
            eventType = xpp.next();
        }
    }

    /**
     * Matches the name the reader writes against the Symbology names; a name none of them has gives
     * UNKNOWN.
     */
    private static ReaderDevice.Symbology symbologyByName(String name) {
        for (ReaderDevice.Symbology symbology : ReaderDevice.Symbology.values()) {
            if (symbology.getName().equals(name)) {
                return symbology;
            }
        }
        return ReaderDevice.Symbology.UNKNOWN;
    }

    private static SimpleResult findSimpleResult(ComplexResult result, ResultType type) {
        for (SimpleResult simpleResult : result.getSimpleResults()) {
            if (simpleResult.getResultId().getType() == type) {
                return simpleResult;
            }
        }
        return null;
    }

    private static SimpleResult findSimpleResult(ComplexResult result, ResultType type, int id) {
        for (SimpleResult simpleResult : result.getSimpleResults()) {
            if (simpleResult.getResultId().getType() == type && simpleResult.getResultId().getResultId() == id) {
                return simpleResult;
            }
        }
        return null;
    }

    private static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
