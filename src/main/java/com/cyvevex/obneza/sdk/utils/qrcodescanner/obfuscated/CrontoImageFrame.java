package com.cyvevex.obneza.sdk.utils.qrcodescanner.obfuscated;

import android.graphics.Rect;

/**
 * The part of an NV21 preview frame that lies in the framing rect, colour kept, for the Cronto
 * decoder: the luminance rows of the rect followed by their interleaved V/U rows. The rect is
 * narrowed to even edges, since one V/U pair covers two by two pixels.
 */
public class CrontoImageFrame {

    private final byte[] data;
    private final int width;
    private final int height;

    public CrontoImageFrame(byte[] frame, int frameWidth, int frameHeight, Rect rect) {
        // Rounding left and top down to even keeps each copied luminance row aligned with its V/U
        // pair; e.g. a rect left of 101 becomes 100.
        int left = rect.left & ~1;
        int top = rect.top & ~1;
        // Width and height are measured from the rounded edges, then rounded down to even: left
        // 101 and right 300 give left 100 and width 200.
        width = (rect.right - left) & ~1;
        height = (rect.bottom - top) & ~1;
        // Luminance takes two thirds and chroma one third: a 200 x 200 rect takes 40000 + 20000 =
        // 60000 bytes.
        data = new byte[width * height * 3 / 2];

        int out = 0;
        for (int y = top; y < top + height; y++) {
            // The rect must lie inside the frame, or arraycopy throws IndexOutOfBoundsException.
            System.arraycopy(frame, y * frameWidth + left, data, out, width);
            out += width;
        }
        // The chroma plane starts after the frameWidth x frameHeight luminance plane and has one
        // row of frameWidth bytes per two luminance rows.
        int chroma = frameWidth * frameHeight;
        // With top and height even, this copies height / 2 chroma rows starting at chroma row top
        // / 2, so the frame must hold frameWidth * frameHeight * 3 / 2 bytes.
        for (int y = top / 2; y < (top + height) / 2; y++) {
            System.arraycopy(frame, chroma + y * frameWidth + left, data, out, width);
            out += width;
        }
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
