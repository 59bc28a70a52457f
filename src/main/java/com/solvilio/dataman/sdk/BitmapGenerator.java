package com.solvilio.dataman.sdk;

import android.graphics.Bitmap;

import java.math.BigInteger;

/**
 * A utility class to generate DMCC standard BMP images.
 */
class BitmapGenerator {

    /**
     * Generates a DMCC standard BMP image of an input Bitmap.
     *
     * @param bitmap        The Bitmap to be transformed into BMP.
     * @param useGrayscale  Use grayscale instead of the default color mode.
     *
     * @return An array of bytes that holds the standard DMCC BMP data or null if it failed.
     */
    public static byte[] generateBitmap(
        Bitmap bitmap,
        boolean useGrayscale) {

        // handle the null cases
        if (bitmap == null) {
            return null;
        }

        // check on config type
        Bitmap.Config config = bitmap.getConfig();
        // Any other config yields null rather than a converted image, because the channel shifts
        // below assume 8-bit ARGB packing.
        if (config != Bitmap.Config.ARGB_8888) {
            return null;
        }

        // get some info from the bitmap
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] bgr;
        int bgrChs;
        int bgrDepth;
        int pixel;
        int ii, il;
        int jj, jl;
        int offset;
        int red;
        int green;
        int blue;

        if (useGrayscale) {
            // get the 8 bit gray scale values
            bgrChs = 1;
            bgrDepth = 8;
            bgr = new int[w * h * bgrChs];
            for (ii = 0, il = h; ii < il; ++ii) {
                offset = ii * w * bgrChs;
                for (jj = 0, jl = w; jj < jl; ++jj) {
                    pixel = bitmap.getPixel(jj, ii);
                    int alpha = (pixel >> 24) & 0xff; // not using for the gray
                    red = (pixel >> 16) & 0xff;       // not using for the gray
                    green = (pixel >> 8) & 0xff;      // the green channel is used as the gray value
                    blue = pixel & 0xff;              // not using for the gray
                    // Red and blue are discarded, so a pure red pixel 0xFFFF0000 becomes gray 0.
                    bgr[offset + jj] = green;
                }
            }
        } else {
            // get the 3 channels of 8 bit values (RGB)
            bgrChs = 3;
            bgrDepth = 24;
            bgr = new int[w * h * bgrChs];
            for (ii = 0, il = h; ii < il; ++ii) {
                // This is the row start for 3 values per pixel, and offset advances by 3 per
                // column. For example, pixel (2,1) of a 4-wide image lands at 1*4*3 + 2*3 = 18.
                offset = ii * w * bgrChs;
                for (jj = 0, jl = w; jj < jl; ++jj) {
                    pixel = bitmap.getPixel(jj, ii);
                    int alpha = (pixel >> 24) & 0xff; // not used
                    red = (pixel >> 16) & 0xff;
                    green = (pixel >> 8) & 0xff;
                    blue = pixel & 0xff;
                    // Kept in RGB order here; the writer swaps it to BGR.
                    bgr[offset + 0] = red;
                    bgr[offset + 1] = green;
                    bgr[offset + 2] = blue;
                    offset += bgrChs;
                }
            }
        }

        // startIndex must be 0, since the validation rejects any other value.
        return generateBitmap(bgr, 0, bgrChs, bgrDepth, w, h, useGrayscale);
    }

    /**
     * Generates a standard DMCC image byte array from a input image as an array of 8 bit RGB values, one each byte.
     * For grayscale images the same value is repeated to every channel. The resulting image is not compressed.
     *
     * @param imageData         Input image data as an array of 8 bit values.
     * @param startIndex        The index of the first valid value in the imageData.
     * @param chs               Number of channels: 1 for Grayscale images, 3 for color images.
     * @param depth             Number of bits per pixel: 8 for grayscale images, 24 for color images.
     * @param width             Image width in pixels. Must be greater than 0.
     * @param height            Image height in pixels. Must be greater than 0.
     * @param isImageGrayscale  If the imageData is in grayscale.
     *
     * @return An array of bytes that holds the standard DMCC BMP data or null if it failed.
     */
    private static byte[] generateBitmap(
        int[] imageData,
        int     startIndex,
        int     chs,
        int     depth,
        int     width,
        int     height,
        boolean isImageGrayscale) {

        // define the image info
        final int colorChannels = 3;  // the output always has 3 channels
        final int colorDepth = 24;    // 8 per color channel
        final int colorEncoding = 0;  // no encoding
        // 14-byte file header plus 40-byte info header. No palette follows, so pixel data starts
        // right at this offset.
        final int headerSize = 54;    // standard bitmap header

        // Only startIndex 0 passes, and imageData must hold at least width*height*chs values. Any
        // extra trailing values are ignored.
        if (isImageGrayscale) {
            // make sure the arguments are correct (for the grayscale)
            if (imageData == null ||
                startIndex != 0 ||
                chs != 1 ||
                depth != 8 ||
                imageData.length < width * height * chs) {
                return null;
            }
        } else {
            // make sure the arguments are correct (for the color bitmap)
            if (imageData == null ||
                startIndex != 0 ||
                chs != 3 ||
                depth != 24 ||
                imageData.length < width * height * chs) {
                return null;
            }
        }

        // calculate the row padding in bytes (BITMAPINFOHEADER rows are aligned to 4 bytes)
        int rowPadding = (4 - (width * colorChannels) % 4) % 4;  // 0-3 padding bytes

        // allocate the bitmap array of bytes
        byte[] bitmap = new byte[headerSize + (width * height * colorChannels) + (rowPadding * height)];

        // store the header block
        int bm = 0;
        // bm is the write cursor. The fields below must keep this exact order and width (14-byte
        // file header, then 40-byte info header), so that bm equals headerSize when the pixel rows
        // begin.
        bitmap[bm++] = 'B';              // 'B'
        bitmap[bm++] = 'M';              // 'M'

        // store the file size in BYTES (Size of file in bytes)
        byte[] bitmapSize = convertIntToFixedSizeByteArray(
                bitmap.length,
                4,
                Endianness.LITTLE_ENDIAN);

        // For example, a 5x2 image has rows of 15 bytes plus 1 padding byte, so the file size is
        // 54 + 30 + 2 = 86.
        if (bitmapSize == null) {
            return null;
        }

        for (int ii = 0; ii < bitmapSize.length; ++ii) {
            bitmap[bm++] = bitmapSize[ii];
        }

        bitmap[bm++] = 0;                // reserved 1st 32 bit word
        bitmap[bm++] = 0;                // reserved
        bitmap[bm++] = 0;                // reserved
        bitmap[bm++] = 0;                // reserved

        // store the pixel data offset in the file (Offset from beginning of file to the beginning of the bitmap data)
        byte[] pixelOffset = convertIntToFixedSizeByteArray(
                headerSize,
                4,
                Endianness.LITTLE_ENDIAN);
        for (int ii = 0; ii < pixelOffset.length; ++ii) {
            bitmap[bm++] = pixelOffset[ii];
        }

        // store the DIB header section (2nd section)
        // store the info header size in the file (Number of bytes required by the structure)
        byte[] infoHeaderSize = convertIntToFixedSizeByteArray(
                40,
                4,
                Endianness.LITTLE_ENDIAN);
        for (int ii = 0; ii < infoHeaderSize.length; ++ii) {
            bitmap[bm++] = infoHeaderSize[ii];
        }

        // image width (Width of bitmap in pixels)
        byte[] bitmapWidth = convertIntToFixedSizeByteArray(
                width,
                4,
                Endianness.LITTLE_ENDIAN);

        if (bitmapWidth == null) {
            return null;
        }

        for (int ii = 0; ii < bitmapWidth.length; ++ii) {
            bitmap[bm++] = bitmapWidth[ii];
        }

        // image height (Number of rows is positive bottom-up bitmaps)
        byte[] bitmapHeight = convertIntToFixedSizeByteArray(
                1 * height,
                4,
                Endianness.LITTLE_ENDIAN);

        // A positive height marks the rows as bottom-up, which matches the writers below starting
        // at row height - 1.
        if (bitmapHeight == null) {
            return null;
        }

        for (int ii = 0; ii < bitmapHeight.length; ++ii) {
            bitmap[bm++] = bitmapHeight[ii];
        }

        // number of planes (Number of planes, must be 1)
        byte[] planes = convertIntToFixedSizeByteArray(
                1,
                2,
                Endianness.LITTLE_ENDIAN);

        for (int ii = 0; ii < planes.length; ++ii) {
            bitmap[bm++] = planes[ii];
        }

        // bits / pel (Bits per pixel)
        byte[] colorDepthBytes = convertIntToFixedSizeByteArray(
                colorDepth,
                2,
                Endianness.LITTLE_ENDIAN);

        // Always 24, even for grayscale input, because each gray value is written as three equal
        // bytes.
        for (int ii = 0; ii < colorDepthBytes.length; ++ii) {
            bitmap[bm++] = colorDepthBytes[ii];
        }

        // compression method (0 = none)
        byte[] compression = convertIntToFixedSizeByteArray(
                colorEncoding,
                4,
                Endianness.LITTLE_ENDIAN);

        for (int ii = 0; ii < compression.length; ++ii) {
            bitmap[bm++] = compression[ii];
        }

        // image data size in bytes
        byte[] imageSize = convertIntToFixedSizeByteArray(
                bitmap.length - headerSize,
                4,
                Endianness.LITTLE_ENDIAN);

        // Counts everything after the header, padding included. For the 5x2 example this is 32.
        for (int ii = 0; ii < imageSize.length; ++ii) {
            bitmap[bm++] = imageSize[ii];
        }

        // number of pixels per meter in X (Ocular value for X resolution)
        byte[] hor_res = convertIntToFixedSizeByteArray(
                2835,
                4,
                Endianness.LITTLE_ENDIAN);

        // 2835 pixels per meter is about 72 pixels per inch (2835 x 0.0254).
        for (int ii = 0; ii < hor_res.length; ++ii) {
            bitmap[bm++] = hor_res[ii];
        }

        // number of pixels per meter in Y (Ocular value for Y resolution)
        byte[] ver_res = convertIntToFixedSizeByteArray(
                2835,
                4,
                Endianness.LITTLE_ENDIAN);

        for (int ii = 0; ii < ver_res.length; ++ii) {
            bitmap[bm++] = ver_res[ii];
        }

        // numbers of colors in the color table
        byte[] colors = convertIntToFixedSizeByteArray(
                0,
                4,
                Endianness.LITTLE_ENDIAN);

        // Zero means no color table, which is consistent with the pixel offset equal to
        // headerSize.
        for (int ii = 0; ii < colors.length; ++ii) {
            bitmap[bm++] = colors[ii];
        }

        // numbers of important colors
        byte[] important_colors = convertIntToFixedSizeByteArray(
                0,
                4,
                Endianness.LITTLE_ENDIAN);

        for (int ii = 0; ii < important_colors.length; ++ii) {
            bitmap[bm++] = important_colors[ii];
        }

        // write the data to the bitmap with the required padding
        // (the bottom line first)
        // (padding bytes are zeroes)

        if (isImageGrayscale) {
            // Bottom row first. Each gray value is repeated into the B, G and R bytes.
            for (int ii = height - 1; ii >= 0; --ii) {
                int offset = ii * width;
                for (int jj = 0; jj < width; ++jj) {
                    bitmap[bm++] = (byte) imageData[offset + jj];
                    bitmap[bm++] = (byte) imageData[offset + jj];
                    bitmap[bm++] = (byte) imageData[offset + jj];
                }
                // Writing the zero padding still advances bm, keeping every row a multiple of 4
                // bytes.
                for (int jj = 0; jj < rowPadding; ++jj) {
                    bitmap[bm++] = 0;
                }
            }
        } else {
            for (int ii = height - 1; ii >= 0; --ii) {
                int offset = ii * width * chs;
                for (int jj = 0; jj < width * chs; jj += chs) {
                    // copies RGB values as BGR, one each
                    bitmap[bm++] = (byte) imageData[offset + jj + 2];  // B
                    bitmap[bm++] = (byte) imageData[offset + jj + 1];  // G
                    bitmap[bm++] = (byte) imageData[offset + jj + 0];  // R
                }
                for (int jj = 0; jj < rowPadding; ++jj) {
                    bitmap[bm++] = 0;
                }
            }
        }

        return bitmap;
    }

    /**
     * Converts an integer to an array of bytes of exact size and possible endianness.
     *
     * @param number        The integer to be converted into bytes array.
     * @param byteArraySize The size of the resultant byte array.
     * @param endianness    Endianness of the output byte array.
     *
     * @return A byte array or null if it failed.
     */
    private static byte[] convertIntToFixedSizeByteArray(
            int         number,
            int         byteArraySize,
            Endianness  endianness) {

        byte[] convertedValue = new byte[byteArraySize];

        // convert to the byte array
        int outputIndex = 0;
        // toByteArray yields the minimal big-endian two's complement form, so 2835 (0x0B13) gives
        // two bytes 0x0B 0x13, and 128 gives 0x00 0x80 because a sign byte is added. A positive
        // int always fits in 4 bytes, but a 2-byte field rejects values of 32768 and up.
        byte[] tmp_byteArray = BigInteger.valueOf(number).toByteArray();
        // minimal two's complement bytes in the big endian order

        // copy into the output data
        int sizeof_tmp = tmp_byteArray.length;

        // Too many significant bytes for the field gives null. Callers that skip the null check
        // rely on their constant fitting.
        if (sizeof_tmp > byteArraySize) {
            convertedValue = null;
        } else {
            // count the zeroes on the high bytes
            int pad_bytes = byteArraySize - sizeof_tmp;

            // copy over and pad the zeroes as needed - for negative index just pad zeroes
            if (endianness == Endianness.LITTLE_ENDIAN) {
                // Walks from the least significant byte down, then on into negative indices, which
                // emit zero padding. For example, 2835 into 4 bytes gives 0x13 0x0B 0x00 0x00.
                for (int i_tmp = sizeof_tmp - 1, terminal = -pad_bytes; i_tmp >= terminal; i_tmp--) {
                    // Padding is always zero and never sign-extended, so -1 ({0xFF}) becomes FF 00
                    // 00 00.
                    convertedValue[outputIndex++] = i_tmp >= 0 ? tmp_byteArray[i_tmp] : (byte)0;
                }
            } else {
                // Big-endian emits the zero padding first and then the bytes in their original
                // order, giving 0x00 0x00 0x0B 0x13 for 2835.
                for (int i_tmp = -pad_bytes, terminal = sizeof_tmp - 1; i_tmp <= terminal; i_tmp++) {
                    convertedValue[outputIndex++] = i_tmp >= 0 ? tmp_byteArray[i_tmp] : (byte)0;
                }
            }
        }

        return convertedValue;
    }

    /**
     * Endianness enumeration.
     * Example: 0x12345678 number could be converted to the following arrays:
     *  LITTLE_ENDIAN: 0x78 0x56 0x34 0x12
     *  BIG_ENDIAN: 0x12 0x34 0x56 0x78
     */
    enum Endianness {
        LITTLE_ENDIAN,
        BIG_ENDIAN
    }
}
