package com.solvilio.mobile.barcode.sdk.resultcollector;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A utility class that uses semantic awareness
 * of Dmcc response structures.
 */
final class DmccResponseParserUtils {
    /**
     * Extracts reference information out of a SVG specified as a string.
     * In the event the SVG string is invalid, the minimal SvgIds instance is returned.
     * @param svgXml the xml string representing the SVG image
     * @return SvgIds instance holding the referred image id and result ids
     */
    static SvgIds extractIdsFromSvg(String svgXml) {
        // Never returns null. On a parse error, whatever was collected before the error is kept.
        SvgIds svgIds = new SvgIds();
        // Ids of zero or less count as absent.
        int top_level_id = -1;
        try {
            DmccResponseParserUtils.XmlTextReader xml_reader = new DmccResponseParserUtils.XmlTextReader(svgXml);
            // Only the first svg element is looked at, and its id is used only when it is the
            // document root.
            if (xml_reader.readToFollowing("svg")) {
                if (xml_reader.depth == 0) {
                    try {
                        // A missing or non-numeric id throws inside Integer.valueOf and leaves -1.
                        top_level_id = Integer.valueOf(xml_reader.getAttribute("id"));
                    } catch (Exception e) {
                        // intentionally ignored
                    }
                }
                // Only groups that are direct children of the root svg supply result ids; deeper
                // groups are skipped.
                while (xml_reader.readToFollowing("g")) {
                    if (xml_reader.depth == 1) {
                        try {
                            svgIds.referredResultIds.add(Integer.valueOf(xml_reader.getAttribute("id")));
                        } catch (Exception e) {
                            // intentionally ignored
                        }
                    }
                }
            }
        } catch (Exception e) {
            // intentionally ignored
        }
        // With these values, a positive root id becomes the image id and is not added to the
        // result ids, and no image id is derived from group ids.
        final boolean SVG_ID_IS_IMAGE_ID = true;
        final boolean HAS_MULTICODE_SVG_ID_BUG = false;
        if (top_level_id > 0) {
            if (SVG_ID_IS_IMAGE_ID) {
                svgIds.referredImageId = top_level_id;
            } else {
                svgIds.referredImageId = top_level_id;
                svgIds.referredResultIds.add(top_level_id);
            }
        } else if (svgIds.referredResultIds.size() > 0) {
            if (!SVG_ID_IS_IMAGE_ID) {
                boolean first = true;
                for (Integer id : svgIds.referredResultIds) {
                    if (first || svgIds.referredImageId < id) {
                        svgIds.referredImageId = id;
                    }
                    first = false;
                }
            }
        }
        if (HAS_MULTICODE_SVG_ID_BUG && svgIds.referredResultIds.size() >= 2) {
            // Picks the smallest result_id as the image ID
            boolean first = true;
            for (Integer id : svgIds.referredResultIds) {
                if (first || svgIds.referredImageId > id) {
                    svgIds.referredImageId = id;
                }
                first = false;
            }
        }
        // The ids are still returned, with referredImageId at -1 or another non-positive value.
        if (svgIds.referredImageId <= 0) {
            Log.w(DmccResponseParserUtils.class.getSimpleName(), "Bogus DataMan SVG detected: lacks image_id");
        }
        return svgIds;
    }

    public static DmccResponseParserUtils.XmlIds extractIdsFromReadXml(String readXml) {
        DmccResponseParserUtils.XmlIds xmlIds = new DmccResponseParserUtils.XmlIds();
        // First positive result id; it serves as the image id for version 1 XML.
        int first_result_id = -1;
        try {
            DmccResponseParserUtils.XmlTextReader xml_reader = new DmccResponseParserUtils.XmlTextReader(readXml);
            while (xml_reader.readToFollowing("result")) {
                Integer id = -1;

                // Scan for result ID
                id = xml_reader.getAttributeInteger("id");
                // Non-numeric, zero or negative ids are skipped.
                if (id != null && id > 0) {
                    xmlIds.containedResultIds.add(id);
                    if (first_result_id <= 0) {
                        first_result_id = id;
                    }
                }

                // Scan for image ID
                id = xml_reader.getAttributeInteger("image_id");
                if (id != null && id > 0) {
                    xmlIds.referredImageIds.add(id);
                }

                // Scan for result XML version
                id = xml_reader.getAttributeInteger("version");
                // Each later result carrying a version overwrites this, so the last one wins.
                if (id != null) {
                    xmlIds.xmlVersion = id;
                }
            }
        } catch (Exception e) {
            // intentionally ignored
        }
        // -1 means no numeric version was found. For example, <result id="7"> without image_id
        // yields referredImageIds {7}.
        switch (xmlIds.xmlVersion) {
            // No version attribute found: treat as version 1
            case -1:
                xmlIds.xmlVersion = 1;
                // Without an image_id attribute, the first result id is used as the image id
                if (xmlIds.containedResultIds.size() > 0 && xmlIds.referredImageIds.size() == 0) {
                    xmlIds.referredImageIds.add(first_result_id);
                }
                break;
            // Handle supported cases for xml_version
            case 2:
            case 3:
                break;
            default:
                // Other versions keep their number and the ids parsed so far.
                Log.w(DmccResponseParserUtils.class.getSimpleName(), "Unexpected result xml version");
        }
        return xmlIds;
    }

    private DmccResponseParserUtils() {
    }

    private static class XmlTextReader {
        /**
         * -1 until the first start tag. The root element is depth 0, and each call leaves depth at
         * the matched element's depth.
         */
        int depth = -1;
        private XmlPullParser xpp;

        public XmlTextReader(String xml) throws XmlPullParserException {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));
        }

        public boolean readToFollowing(String tag) throws XmlPullParserException, IOException {
            int eventType;
            // Later calls must step past the tag matched last time, or it would be matched again.
            // The first call must examine the current event without skipping it.
            if (depth > -1) {
                eventType = xpp.next();
            } else {
                eventType = xpp.getEventType();
            }
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String currTag = xpp.getName();
                    // Incremented before the name test so the returned depth is the matched
                    // element's own depth.
                    depth++;
                    if (currTag.equals(tag)) {
                        return true;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    depth--;
                }
                eventType = xpp.next();
            }
            return false;
        }

        public String getAttribute(String attrName) {
            return xpp.getAttributeValue(null, attrName);
        }

        /**
         * Returns null for a missing or non-numeric attribute instead of throwing.
         */
        public Integer getAttributeInteger(String attrName) {
            Integer result = null;
            try {
                result = Integer.valueOf(getAttribute(attrName));
            } catch (Exception e) {
                // ignore failure to convert
            }
            return result;
        }
    }

    /**
     * An object for returning all unique results ID and image ID values
     * tied to the given result XML.  If any of these lookup lists overlap
     * with lists belonging to other ComplexResultEntries, then this indicates
     * that two or more reads belong to each other.
     */
    static class XmlIds {
        public HashSet<Integer> containedResultIds = new HashSet<Integer>();
        public HashSet<Integer> referredImageIds = new HashSet<Integer>();
        /**
         * -1 until a numeric version attribute is read.
         */
        public int xmlVersion = -1;
    }

    /**
     * Class that stores reference IDs detected in the SVG string:
     * the result ids and the image id.
     */
    static class SvgIds {
        public HashSet<Integer> referredResultIds = new HashSet<Integer>();
        /**
         * -1 when no image id was found.
         */
        public int referredImageId = -1;
    }
}
