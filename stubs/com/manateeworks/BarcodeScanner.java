// Stand-in for the decoder class of the camera barcode library (com.manateeworks.BarcodeScanner),
// which this project cannot include. It has only the members the SDK calls, written from those
// calls. Decoding is done by ZXing; symbologies ZXing does not read are accepted as settings but
// never found. Licence registration is not available: every key is refused.
package com.manateeworks;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decoder settings and decoding of 8-bit greyscale frames. All methods are static and may be
 * called from several threads at once.
 *
 * Code masks and result types, as the SDK's command table and CameraConnector use them:
 * 1 Data Matrix (type 1), 2 Code 128 (11), 4 Databar with subcodes 1 omnidirectional (3) and
 * 8 expanded (6), 8 Code 39 (2), 16 UPC/EAN with subcodes 1 EAN-13 (7), 2 EAN-8 (8), 4 UPC-A (9),
 * 8 UPC-E (10), 32 QR (13), 64 PDF417 with subcode 1 (12), 128 Aztec (14), 256 2 of 5 with
 * subcode 1 interleaved (15), 512 Code 93 (17), 1024 Codabar (18), 16384 MaxiCode (29). The
 * masks 2048 DotCode, 4096 Code 11, 8192 MSI, 32768 postal, 65536 Telepen and the other
 * subcodes have no reader here.
 */
public class BarcodeScanner {

    /**
     * One decoded code.
     */
    public static class MWResult {
        public int type;
        public String text;
        public byte[] bytes;
        public int bytesLength;
        public boolean isGS1;
        /**
         * Corners in pixels of the frame that was scanned.
         */
        public MWLocation locationPoints;
        public int imageWidth;
        public int imageHeight;
        /**
         * Not measured here; they stay 0.
         */
        public int modulesCountX;
        public float moduleSizeX;
        public float moduleSizeY;

        public MWResult() {
        }
    }

    /**
     * Four corners of a code: p1 top left, p2 top right, p3 bottom right, p4 bottom left.
     */
    public static class MWLocation {
        public PointF p1;
        public PointF p2;
        public PointF p3;
        public PointF p4;

        public MWLocation(PointF p1, PointF p2, PointF p3, PointF p4) {
            this.p1 = p1;
            this.p2 = p2;
            this.p3 = p3;
            this.p4 = p4;
        }
    }

    /**
     * The codes of one MWBscanGrayscaleImage call, read back from the bytes it returned.
     */
    public static class MWResults {
        public int count;
        private final MWResult[] results;

        public MWResults(byte[] raw) {
            MWResult[] read = new MWResult[0];
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
                read = new MWResult[in.readInt()];
                for (int i = 0; i < read.length; i++) {
                    MWResult r = new MWResult();
                    r.type = in.readInt();
                    r.isGS1 = in.readBoolean();
                    r.bytes = new byte[in.readInt()];
                    in.readFully(r.bytes);
                    r.bytesLength = r.bytes.length;
                    byte[] text = new byte[in.readInt()];
                    in.readFully(text);
                    r.text = new String(text, StandardCharsets.UTF_8);
                    PointF[] p = new PointF[4];
                    for (int j = 0; j < 4; j++) {
                        p[j] = new PointF(in.readFloat(), in.readFloat());
                    }
                    r.locationPoints = new MWLocation(p[0], p[1], p[2], p[3]);
                    r.imageWidth = in.readInt();
                    r.imageHeight = in.readInt();
                    read[i] = r;
                }
            } catch (IOException e) {
                read = new MWResult[0];
            }
            results = read;
            count = read.length;
        }

        public MWResult getResult(int i) {
            return results[i];
        }
    }

    /**
     * A symbology ZXing reads, with the code mask, subcode (0 when the code has none here) and
     * result type it has in this library.
     */
    private static class Kind {
        final BarcodeFormat format;
        final int code;
        final int subcode;
        final int type;

        Kind(BarcodeFormat format, int code, int subcode, int type) {
            this.format = format;
            this.code = code;
            this.subcode = subcode;
            this.type = type;
        }
    }

    private static final Kind[] KINDS = {
            new Kind(BarcodeFormat.DATA_MATRIX, 1, 0, 1),
            new Kind(BarcodeFormat.CODE_128, 2, 0, 11),
            new Kind(BarcodeFormat.RSS_14, 4, 1, 3),
            new Kind(BarcodeFormat.RSS_EXPANDED, 4, 8, 6),
            new Kind(BarcodeFormat.CODE_39, 8, 0, 2),
            new Kind(BarcodeFormat.EAN_13, 16, 1, 7),
            new Kind(BarcodeFormat.EAN_8, 16, 2, 8),
            new Kind(BarcodeFormat.UPC_A, 16, 4, 9),
            new Kind(BarcodeFormat.UPC_E, 16, 8, 10),
            new Kind(BarcodeFormat.QR_CODE, 32, 0, 13),
            new Kind(BarcodeFormat.PDF_417, 64, 1, 12),
            new Kind(BarcodeFormat.AZTEC, 128, 0, 14),
            new Kind(BarcodeFormat.ITF, 256, 1, 15),
            new Kind(BarcodeFormat.CODE_93, 512, 0, 17),
            new Kind(BarcodeFormat.CODABAR, 1024, 0, 18),
            new Kind(BarcodeFormat.MAXICODE, 16384, 0, 29),
    };

    /**
     * Flag 256 of code 0: report every code found in a frame, not only the first.
     */
    private static final int FLAG_MULTI_CODE = 256;

    private static final Set<BarcodeFormat> LINEAR = EnumSet.of(BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.ITF, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
            BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);

    private static final float[] FULL_FRAME = {0, 0, 100, 100};

    private static int activeCodes = 0;
    private static final Map<Integer, Integer> activeSubcodes = new HashMap<>();
    private static final Map<Integer, Integer> flags = new HashMap<>();
    private static final Map<Integer, Integer> minLengths = new HashMap<>();
    /**
     * Per code mask: left, top, width, height in percent of the frame.
     */
    private static final Map<Integer, float[]> scanningRects = new HashMap<>();
    /**
     * Left, top, width, height in percent of the frame; all zero means off.
     */
    private static float[] targetRect = {0, 0, 0, 0};
    private static final Map<List<Integer>, Integer> params = new HashMap<>();
    private static int level = 0;
    /**
     * Value 1: linear codes are read along the rows of a frame (bars upright); value 2: along its
     * columns (bars lying across). Other symbologies are read in any direction.
     */
    private static int direction = 3;
    /**
     * 2 is the format MWBscanGrayscaleImage returns and MWResults reads.
     */
    private static int resultType = 2;
    private static byte[] duplicate = null;

    /**
     * Refuses every key with -1 (invalid key).
     */
    public static int MWBregisterSDK(String key, Context context) {
        return -1;
    }

    /**
     * Refuses every key with -1 (invalid key).
     */
    public static int MWBregisterSDKCustom(String key, String customData, Context context) {
        return -1;
    }

    public static synchronized void MWBsetDirection(int dir) {
        direction = dir;
    }

    /**
     * The Rect holds left, top, width and height in percent: right is the width and bottom the
     * height.
     */
    public static synchronized void MWBsetScanningRect(int codeMask, Rect rect) {
        scanningRects.put(codeMask, new float[] {rect.left, rect.top, rect.right, rect.bottom});
    }

    public static synchronized void MWBsetScanningRect(int codeMask, float left, float top, float width, float height) {
        scanningRects.put(codeMask, new float[] {left, top, width, height});
    }

    /**
     * Only codes that overlap this window are reported. All zeros turns it off.
     */
    public static synchronized void MWBsetTargetRect(float left, float top, float width, float height) {
        targetRect = new float[] {left, top, width, height};
    }

    public static synchronized void MWBsetParam(int code, int param, int value) {
        params.put(Arrays.asList(code, param), value);
    }

    public static synchronized void MWBsetResultType(int type) {
        resultType = type;
    }

    public static synchronized int MWBgetResultType() {
        return resultType;
    }

    public static synchronized void MWBsetLevel(int effortLevel) {
        level = effortLevel;
    }

    public static synchronized void MWBsetDuplicate(byte[] bytes, int length) {
        duplicate = Arrays.copyOf(bytes, length);
    }

    public static synchronized void MWBenableFlag(int code, int flag) {
        flags.put(code, getOrZero(flags, code) | flag);
    }

    public static synchronized void MWBdisableFlag(int code, int flag) {
        flags.put(code, getOrZero(flags, code) & ~flag);
    }

    public static synchronized int MWBgetFlags(int code) {
        return getOrZero(flags, code);
    }

    public static synchronized void MWBenableCode(int code) {
        activeCodes |= code;
    }

    public static synchronized void MWBdisableCode(int code) {
        activeCodes &= ~code;
    }

    public static synchronized int MWBgetActiveCodes() {
        return activeCodes;
    }

    public static synchronized void MWBsetActiveCodes(int codes) {
        activeCodes = codes;
    }

    public static synchronized void MWBenableSubcode(int code, int subcode) {
        activeSubcodes.put(code, getOrZero(activeSubcodes, code) | subcode);
    }

    public static synchronized void MWBdisableSubcode(int code, int subcode) {
        activeSubcodes.put(code, getOrZero(activeSubcodes, code) & ~subcode);
    }

    public static synchronized int MWBgetActiveSubcodes(int code) {
        return getOrZero(activeSubcodes, code);
    }

    public static synchronized void MWBsetActiveSubcodes(int code, int subcodes) {
        activeSubcodes.put(code, subcodes);
    }

    /**
     * Codes of this mask with fewer characters are not reported; 0 allows any length.
     */
    public static synchronized void MWBsetMinLength(int code, int length) {
        minLengths.put(code, length);
    }

    public static String MWBgetDeviceID() {
        return Build.SERIAL;
    }

    /**
     * Decodes the first width * height bytes of gray, one 8-bit sample per pixel, row by row.
     * Each active symbology is searched only inside the scanning rect of its code. Returns the
     * codes in the format MWResults reads, or null when none is found.
     */
    public static byte[] MWBscanGrayscaleImage(byte[] gray, int width, int height) {
        // Settings are copied under the lock, so the decoding itself runs in parallel.
        Map<List<Float>, List<BarcodeFormat>> formatsByRect = new LinkedHashMap<>();
        Map<BarcodeFormat, Kind> kinds = new EnumMap<>(BarcodeFormat.class);
        Map<Integer, Integer> minLength;
        float[] target;
        boolean multi;
        int dir;
        synchronized (BarcodeScanner.class) {
            for (Kind kind : KINDS) {
                boolean active = (activeCodes & kind.code) == kind.code
                        && (kind.subcode == 0 || (getOrZero(activeSubcodes, kind.code) & kind.subcode) == kind.subcode);
                if (active) {
                    float[] r = scanningRects.containsKey(kind.code) ? scanningRects.get(kind.code) : FULL_FRAME;
                    List<Float> key = Arrays.asList(r[0], r[1], r[2], r[3]);
                    if (!formatsByRect.containsKey(key)) {
                        formatsByRect.put(key, new ArrayList<BarcodeFormat>());
                    }
                    formatsByRect.get(key).add(kind.format);
                    kinds.put(kind.format, kind);
                }
            }
            minLength = new HashMap<>(minLengths);
            target = targetRect.clone();
            multi = (getOrZero(flags, 0) & FLAG_MULTI_CODE) != 0;
            dir = direction;
        }

        List<MWResult> found = new ArrayList<>();
        for (Map.Entry<List<Float>, List<BarcodeFormat>> entry : formatsByRect.entrySet()) {
            List<Float> r = entry.getKey();
            int left = clamp(Math.round(r.get(0) * width / 100f), 0, width);
            int top = clamp(Math.round(r.get(1) * height / 100f), 0, height);
            int cropWidth = clamp(Math.round(r.get(2) * width / 100f), 0, width - left);
            int cropHeight = clamp(Math.round(r.get(3) * height / 100f), 0, height - top);
            if (cropWidth == 0 || cropHeight == 0) {
                continue;
            }

            List<BarcodeFormat> rowFormats = new ArrayList<>();
            List<BarcodeFormat> columnFormats = new ArrayList<>();
            for (BarcodeFormat format : entry.getValue()) {
                boolean linear = LINEAR.contains(format);
                if (!linear || (dir & 1) != 0) {
                    rowFormats.add(format);
                }
                if (linear && (dir & 2) != 0) {
                    columnFormats.add(format);
                }
            }
            List<Result> results = decode(new PlanarYUVLuminanceSource(gray, width, height, left, top, cropWidth, cropHeight, false), rowFormats, multi);
            if (!columnFormats.isEmpty() && (multi || results.isEmpty())) {
                // The crop turned a quarter counter-clockwise, so its columns are read as rows.
                byte[] turned = new byte[cropWidth * cropHeight];
                for (int y = 0; y < cropWidth; y++) {
                    for (int x = 0; x < cropHeight; x++) {
                        turned[y * cropHeight + x] = gray[(top + x) * width + left + cropWidth - 1 - y];
                    }
                }
                for (Result result : decode(new PlanarYUVLuminanceSource(turned, cropHeight, cropWidth, 0, 0, cropHeight, cropWidth, false), columnFormats, multi)) {
                    ResultPoint[] points = result.getResultPoints() == null ? new ResultPoint[0] : result.getResultPoints().clone();
                    for (int i = 0; i < points.length; i++) {
                        if (points[i] != null) {
                            points[i] = new ResultPoint(cropWidth - 1 - points[i].getY(), points[i].getX());
                        }
                    }
                    Result upright = new Result(result.getText(), result.getRawBytes(), points, result.getBarcodeFormat());
                    upright.putAllMetadata(result.getResultMetadata());
                    results.add(upright);
                }
            }

            for (Result result : results) {
                Kind kind = kinds.get(result.getBarcodeFormat());
                if (kind == null) {
                    continue;
                }
                Integer min = minLength.get(kind.code);
                if (min != null && result.getText().length() < min) {
                    continue;
                }
                MWResult mwResult = toResult(result, kind, left, top, width, height);
                if (!overlapsTarget(mwResult.locationPoints, target, width, height)) {
                    continue;
                }
                found.add(mwResult);
            }
        }

        if (found.isEmpty()) {
            return null;
        }
        return serialize(found);
    }

    /**
     * The codes of these formats in source; none when formats is empty or nothing is found.
     */
    private static List<Result> decode(PlanarYUVLuminanceSource source, List<BarcodeFormat> formats, boolean multi) {
        List<Result> results = new ArrayList<>();
        if (formats.isEmpty()) {
            return results;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            if (multi) {
                results.addAll(Arrays.asList(new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints)));
            } else {
                results.add(new MultiFormatReader().decode(bitmap, hints));
            }
        } catch (ReaderException e) {
            // nothing found
        }
        return results;
    }

    private static MWResult toResult(Result result, Kind kind, int left, int top, int width, int height) {
        MWResult r = new MWResult();
        r.type = kind.type;
        r.text = result.getText();
        r.bytes = r.text.getBytes(StandardCharsets.UTF_8);
        r.bytesLength = r.bytes.length;
        Object symbologyId = result.getResultMetadata() == null ? null
                : result.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER);
        r.isGS1 = symbologyId != null && Arrays.asList("]C1", "]d2", "]Q3", "]e0").contains(symbologyId.toString());
        r.locationPoints = corners(result, left, top);
        r.imageWidth = width;
        r.imageHeight = height;
        return r;
    }

    /**
     * QR reports the centres of its three finder patterns (bottom left, top left, top right), and
     * the fourth corner completes the parallelogram. For the other symbologies the corners are
     * those of the box around the reported points; for a linear code that box can be a line.
     */
    private static MWLocation corners(Result result, int left, int top) {
        ResultPoint[] points = result.getResultPoints();
        if (points == null || points.length == 0) {
            return new MWLocation(new PointF(left, top), new PointF(left, top), new PointF(left, top), new PointF(left, top));
        }
        if (result.getBarcodeFormat() == BarcodeFormat.QR_CODE && points.length >= 3) {
            ResultPoint bl = points[0];
            ResultPoint tl = points[1];
            ResultPoint tr = points[2];
            return new MWLocation(
                    new PointF(tl.getX() + left, tl.getY() + top),
                    new PointF(tr.getX() + left, tr.getY() + top),
                    new PointF(tr.getX() + bl.getX() - tl.getX() + left, tr.getY() + bl.getY() - tl.getY() + top),
                    new PointF(bl.getX() + left, bl.getY() + top));
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (ResultPoint p : points) {
            if (p == null) {
                continue;
            }
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        return new MWLocation(
                new PointF(minX + left, minY + top),
                new PointF(maxX + left, minY + top),
                new PointF(maxX + left, maxY + top),
                new PointF(minX + left, maxY + top));
    }

    private static boolean overlapsTarget(MWLocation location, float[] target, int width, int height) {
        if (target[0] == 0 && target[1] == 0 && target[2] == 0 && target[3] == 0) {
            return true;
        }
        float left = target[0] * width / 100f;
        float top = target[1] * height / 100f;
        float right = left + target[2] * width / 100f;
        float bottom = top + target[3] * height / 100f;
        PointF[] corners = {location.p1, location.p2, location.p3, location.p4};
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (PointF p : corners) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        return minX <= right && maxX >= left && minY <= bottom && maxY >= top;
    }

    private static byte[] serialize(List<MWResult> results) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(results.size());
            for (MWResult r : results) {
                out.writeInt(r.type);
                out.writeBoolean(r.isGS1);
                out.writeInt(r.bytes.length);
                out.write(r.bytes);
                byte[] text = r.text.getBytes(StandardCharsets.UTF_8);
                out.writeInt(text.length);
                out.write(text);
                for (PointF p : new PointF[] {r.locationPoints.p1, r.locationPoints.p2, r.locationPoints.p3, r.locationPoints.p4}) {
                    out.writeFloat(p.x);
                    out.writeFloat(p.y);
                }
                out.writeInt(r.imageWidth);
                out.writeInt(r.imageHeight);
            }
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static int getOrZero(Map<Integer, Integer> map, int code) {
        Integer value = map.get(code);
        return value == null ? 0 : value;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
