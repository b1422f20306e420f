/*
 * Declares an empty final class with no fields or methods.
 */
package com.cyvevex.obneza.sdk.utils.qrcodescanner;

public final class ScannerConstants {
}
