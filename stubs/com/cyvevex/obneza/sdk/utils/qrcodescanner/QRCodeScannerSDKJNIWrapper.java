package com.cyvevex.obneza.sdk.utils.qrcodescanner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Stand-in for the scanner's native image decoder (the QRCronto library), which can't be had:
 * QR codes are decoded with the ZXing library; Cronto images, whose format only the native
 * library reads, are refused.
 */
public final class QRCodeScannerSDKJNIWrapper {

    private QRCodeScannerSDKJNIWrapper() {
    }

    /**
     * Decodes a QR code from a grey image of one byte per pixel.
     *
     * @return the code's content, or null when no QR code is found.
     */
    public static String DecodeQRImage(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * Cronto images are not decoded without the native library.
     *
     * @return always null.
     */
    public static String DecodeCrontoImage(byte[] data, int width, int height) {
        return null;
    }
}
