package com.cyvevex.obneza.sdk.utils.qrcodescanner;

/**
 * Receives the outcome of a scanner preview: the decoded text with the code type that gave it
 * (1 QR, 2 Cronto), or the failure that stopped the scan.
 */
public interface ImageScannerCallback {

    void onScannedImage(String result, int codeType);

    void onExceptionThrown(Throwable throwable);
}
