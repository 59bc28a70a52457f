package com.solvilio.mobile.barcode.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The parsers behind ReaderDevice.ResultParser. Each one splits a read string by the rules of its
 * standard into fields named as the data names them (application identifiers, element ids, data
 * identifiers), in the order the data carries them. The fields become the parsed text, one
 * "name: value" line each, and a JSON object of the same fields; a name that comes again turns
 * into an array there. Data that does not fit the parser sets neither.
 */
final class ResultDataParser {

    private static final String GS = "\u001d";
    private static final String RS = "\u001e";
    private static final String EOT = "\u0004";

    /** Compliance indicator, data element separator, record separator, segment terminator. */
    private static final String AAMVA_HEADER = "@\n" + RS + "\r";
    private static final String MESSAGE_HEADER = "[)>" + RS;

    private ResultDataParser() {
    }

    static void parse(ReadResult result, ReaderDevice.ResultParser parser) {
        List<String[]> fields;
        try {
            fields = parseFields(parser, result.getReadString(), result.getIsGS1());
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            // Thrown where the data breaks the standard's layout: it does not fit this parser.
            fields = null;
        }
        if (fields == null || fields.isEmpty()) {
            return;
        }

        StringBuilder text = new StringBuilder();
        JSONObject json = new JSONObject();
        for (String[] field : fields) {
            text.append(text.length() > 0 ? "\n" : "").append(field[0]).append(": ").append(field[1]);
            try {
                json.accumulate(field[0], field[1]);
            } catch (JSONException e) {
                // not thrown for a non-null name and a string value
            }
        }
        result.setParsedText(text.toString());
        result.setParsedJSON(json.toString());
    }

    private static List<String[]> parseFields(ReaderDevice.ResultParser parser, String data, boolean isGS1) {
        if (data == null) {
            return null;
        }
        switch (parser) {
            case AUTO:
                return parseFields(detect(data, isGS1), data, isGS1);
            case GS1:
                return parseGs1(data);
            case AAMVA:
                return parseAamva(data);
            case HIBC:
                return parseHibc(data);
            case ISBT128:
                return parseIsbt128(data);
            case IUID:
                return parseMessage(data, "05", "06");
            case SCM:
                return parseMessage(data, "01");
            default:
                return null;
        }
    }

    /**
     * Picks the parser by the way the data starts; the GS1 flag of the read, or a leading GS
     * (FNC1), marks GS1 data.
     */
    private static ReaderDevice.ResultParser detect(String data, boolean isGS1) {
        if (isGS1 || data.startsWith(GS)) {
            return ReaderDevice.ResultParser.GS1;
        } else if (data.startsWith(AAMVA_HEADER)) {
            return ReaderDevice.ResultParser.AAMVA;
        } else if (data.startsWith(MESSAGE_HEADER)) {
            // Format 01 is the transport format of the structured carrier message.
            return data.startsWith(MESSAGE_HEADER + "01") ? ReaderDevice.ResultParser.SCM : ReaderDevice.ResultParser.IUID;
        } else if (data.startsWith("+")) {
            return ReaderDevice.ResultParser.HIBC;
        } else if (data.startsWith("=") || data.startsWith("&")) {
            return ReaderDevice.ResultParser.ISBT128;
        }
        return ReaderDevice.ResultParser.NONE;
    }

    /**
     * GS1 element strings: each application identifier is followed by its data, which has a fixed
     * length for the identifiers that start with 00-04, 11-20, 31-36 or 41, and otherwise runs to
     * the next GS (FNC1) or the end. Example: "0109501101530003" GS... gives "01: 09501101530003".
     */
    private static List<String[]> parseGs1(String data) {
        List<String[]> fields = new ArrayList<>();
        // FNC1 in the first position may come through as a GS.
        int pos = data.startsWith(GS) ? 1 : 0;
        while (pos < data.length()) {
            int prefix = Integer.parseInt(digits(data, pos, 2));
            String ai = digits(data, pos, gs1AiLength(prefix));
            pos += ai.length();
            int end;
            int dataLength = gs1DataLength(prefix);
            if (dataLength > 0) {
                end = pos + dataLength;
                digits(data, pos, dataLength);
            } else {
                end = data.indexOf(GS, pos);
                if (end < 0) {
                    end = data.length();
                }
            }
            fields.add(new String[] { ai, data.substring(pos, end) });
            pos = end;
            if (data.startsWith(GS, pos)) {
                pos++;
            }
        }
        return fields;
    }

    /**
     * Number of digits of the application identifiers that start with the given two digits.
     */
    private static int gs1AiLength(int prefix) {
        if (prefix <= 4 || (prefix >= 10 && prefix <= 22) || prefix == 30 || prefix == 37 || prefix >= 90) {
            return 2;
        } else if ((prefix >= 23 && prefix <= 25) || (prefix >= 40 && prefix <= 42) || prefix == 71) {
            return 3;
        } else if ((prefix >= 31 && prefix <= 36) || prefix == 39 || prefix == 43 || prefix == 70 || prefix == 72
                || (prefix >= 80 && prefix <= 82)) {
            return 4;
        }
        throw new IllegalArgumentException("No GS1 application identifier starts with " + prefix);
    }

    /**
     * Length of the data after the predefined-length application identifiers, 0 for the others.
     */
    private static int gs1DataLength(int prefix) {
        if (prefix == 0) {
            return 18;
        } else if (prefix <= 3) {
            return 14;
        } else if (prefix == 4) {
            return 16;
        } else if ((prefix >= 11 && prefix <= 19) || (prefix >= 31 && prefix <= 36)) {
            return 6;
        } else if (prefix == 20) {
            return 2;
        } else if (prefix == 41) {
            return 13;
        }
        return 0;
    }

    /**
     * AAMVA card data: the header ("@" LF RS CR "ANSI ", IIN, AAMVA version, jurisdiction version
     * from version 02 on, number of entries), one designator per subfile (type, offset, length),
     * then the subfiles, each its type followed by LF-separated elements of a three-letter element
     * id and its data, and ended by CR.
     */
    private static List<String[]> parseAamva(String data) {
        if (!data.startsWith(AAMVA_HEADER + "ANSI ")) {
            return null;
        }
        List<String[]> fields = new ArrayList<>();
        int pos = AAMVA_HEADER.length() + 5;
        fields.add(new String[] { "IIN", digits(data, pos, 6) });
        String version = digits(data, pos + 6, 2);
        fields.add(new String[] { "AAMVA Version", version });
        pos += 8;
        if (Integer.parseInt(version) >= 2) {
            fields.add(new String[] { "Jurisdiction Version", digits(data, pos, 2) });
            pos += 2;
        }
        int entries = Integer.parseInt(digits(data, pos, 2));
        pos += 2;
        for (int i = 0; i < entries; i++, pos += 10) {
            String type = data.substring(pos, pos + 2);
            int offset = Integer.parseInt(digits(data, pos + 2, 4));
            int length = Integer.parseInt(digits(data, pos + 6, 4));
            String subfile = data.substring(offset, offset + length);
            if (!subfile.startsWith(type)) {
                return null;
            }
            fields.add(new String[] { "Subfile", type });
            for (String element : subfile.substring(2).split("\n")) {
                if (element.endsWith("\r")) {
                    element = element.substring(0, element.length() - 1);
                }
                if (!element.isEmpty()) {
                    fields.add(new String[] { element.substring(0, 3), element.substring(3) });
                }
            }
        }
        return fields;
    }

    /**
     * HIBC: "+", then the primary data (labeler identification code of four characters, product or
     * catalog number, one-digit unit of measure), the secondary data, or both joined by "/", and a
     * check character. Secondary data alone ends with a link character.
     */
    private static List<String[]> parseHibc(String data) {
        if (!data.startsWith("+") || data.length() < 3) {
            return null;
        }
        List<String[]> fields = new ArrayList<>();
        String body = data.substring(1, data.length() - 1);
        if (Character.isLetter(body.charAt(0))) {
            int slash = body.indexOf('/');
            String primary = slash < 0 ? body : body.substring(0, slash);
            if (primary.length() < 6) {
                return null;
            }
            String unitOfMeasure = digits(primary, primary.length() - 1, 1);
            fields.add(new String[] { "Labeler Identification Code", primary.substring(0, 4) });
            fields.add(new String[] { "Product/Catalog Number", primary.substring(4, primary.length() - 1) });
            fields.add(new String[] { "Unit of Measure", unitOfMeasure });
            if (slash >= 0) {
                addHibcSecondary(body.substring(slash + 1), fields);
            }
        } else {
            addHibcSecondary(body.substring(0, body.length() - 1), fields);
            fields.add(new String[] { "Link Character", body.substring(body.length() - 1) });
        }
        fields.add(new String[] { "Check Character", data.substring(data.length() - 1) });
        return fields;
    }

    /**
     * Secondary data: a five-digit date YYJJJ and the lot; "$" and the lot; "$+" and the serial
     * number; or "$$" ("$$+" for a serial number), an optional quantity ("8" and two digits, "9"
     * and five), the expiration date and the lot or serial number. The date is MMYY, or after a
     * format digit 2 MMDDYY, 3 YYMMDD, 4 YYMMDDHH, 5 YYJJJ, 6 YYJJJHH, or 7 for no date.
     */
    private static void addHibcSecondary(String secondary, List<String[]> fields) {
        if (secondary.startsWith("$$")) {
            boolean serial = secondary.startsWith("$$+");
            int pos = serial ? 3 : 2;
            char quantityFlag = secondary.charAt(pos);
            if (quantityFlag == '8' || quantityFlag == '9') {
                int length = quantityFlag == '8' ? 2 : 5;
                fields.add(new String[] { "Quantity", digits(secondary, pos + 1, length) });
                pos += 1 + length;
            }
            int dateLength = 4;
            char dateFormat = secondary.charAt(pos);
            if (dateFormat >= '2' && dateFormat <= '7') {
                dateLength = new int[] { 6, 6, 8, 5, 7, 0 }[dateFormat - '2'];
                pos++;
            }
            if (dateLength > 0) {
                fields.add(new String[] { "Expiration Date", digits(secondary, pos, dateLength) });
                pos += dateLength;
            }
            fields.add(new String[] { serial ? "Serial Number" : "Lot Number", secondary.substring(pos) });
        } else if (secondary.startsWith("$+")) {
            fields.add(new String[] { "Serial Number", secondary.substring(2) });
        } else if (secondary.startsWith("$")) {
            fields.add(new String[] { "Lot Number", secondary.substring(1) });
        } else {
            fields.add(new String[] { "Expiration Date", digits(secondary, 0, 5) });
            fields.add(new String[] { "Lot Number", secondary.substring(5) });
        }
    }

    /**
     * ISBT 128 data structures, one after another: each starts with its data identifier, "=" or
     * "&" and a second character, and its content runs to the next data identifier. In the
     * donation identification number the character after "=" is already content.
     */
    private static List<String[]> parseIsbt128(String data) {
        if (!data.startsWith("=") && !data.startsWith("&")) {
            return null;
        }
        List<String[]> fields = new ArrayList<>();
        int pos = 0;
        while (pos < data.length()) {
            int identifierLength = data.charAt(pos) == '=' && Character.isLetterOrDigit(data.charAt(pos + 1)) ? 1 : 2;
            int start = pos + identifierLength;
            int end = start;
            while (end < data.length() && data.charAt(end) != '=' && data.charAt(end) != '&') {
                end++;
            }
            if (end == start) {
                return null;
            }
            fields.add(new String[] { data.substring(pos, start), data.substring(start, end) });
            pos = end;
        }
        return fields;
    }

    /**
     * A "[)>" RS message: formats, each its two-character header, GS-separated data elements and an
     * RS, and EOT at the end. Format 05 holds GS1 element strings, format 06 data identifiers (up
     * to three digits and a letter), and format 01 ("01" GS and a two-digit version) positional
     * fields. Only the given formats fit.
     */
    private static List<String[]> parseMessage(String data, String... formats) {
        if (!data.startsWith(MESSAGE_HEADER)) {
            return null;
        }
        List<String[]> fields = new ArrayList<>();
        String body = data.substring(MESSAGE_HEADER.length());
        if (body.endsWith(EOT)) {
            body = body.substring(0, body.length() - 1);
        }
        for (String envelope : body.split(RS)) {
            String[] elements = envelope.split(GS);
            String format = elements[0];
            if (!Arrays.asList(formats).contains(format)) {
                return null;
            }
            fields.add(new String[] { "Format", format });
            for (int i = 1; i < elements.length; i++) {
                String element = elements[i];
                if (format.equals("01")) {
                    if (i == 1) {
                        fields.add(new String[] { "Version", digits(element, 0, 2) });
                        element = element.substring(2);
                    }
                    fields.add(new String[] { "Field " + i, element });
                } else if (format.equals("05")) {
                    fields.addAll(parseGs1(element));
                } else {
                    int letter = 0;
                    while (letter < 3 && Character.isDigit(element.charAt(letter))) {
                        letter++;
                    }
                    if (element.charAt(letter) < 'A' || element.charAt(letter) > 'Z') {
                        return null;
                    }
                    fields.add(new String[] { element.substring(0, letter + 1), element.substring(letter + 1) });
                }
            }
        }
        return fields;
    }

    /**
     * Returns the given number of characters at start, which must all be digits.
     */
    private static String digits(String data, int start, int length) {
        String digits = data.substring(start, start + length);
        for (int i = 0; i < digits.length(); i++) {
            if (digits.charAt(i) < '0' || digits.charAt(i) > '9') {
                throw new IllegalArgumentException("Not a digit: " + digits);
            }
        }
        return digits;
    }
}
