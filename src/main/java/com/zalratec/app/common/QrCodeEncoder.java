/*
 * Turns text into a square black and white bitmap of the given size in pixels using ZXing's
 * QRCodeWriter. The text is encoded as UTF-8 with no quiet zone, and each cell of the bit matrix
 * becomes one pixel.
 */
package com.zalratec.app.common;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/** Draws a text (a link) as a square QR code, black on white. */
public class QrCodeEncoder {
    public static Bitmap encode(String text, int size) throws WriterException {
        // Null or empty text, or a size of zero or less, returns null rather than a bitmap.
        if (text == null || text.isEmpty() || size <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A margin of 0 removes the quiet border, so the code fills the whole bitmap.
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        // The pixels are stored row by row: for a size of 200 the array holds 40000 entries, and
        // the pixel at x=3, y=2 sits at index 2*200+3=403.
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
