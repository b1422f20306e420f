/*
 * Activity that runs a camera scan and returns the decoded text, or an error, to its caller
 * through setResult. onCreate checks the runtime camera grant, the camera feature, the manifest's
 * camera permission entry and the native library, then sets up an empty container. onResume builds
 * a new scanner view each time from the intent extras, choosing the camera2 view only when a full
 * or level-3 back camera exists, and may lay an overlay on top. onPause releases the scanner. The
 * scanner reports back through onScannedImage or onExceptionThrown, and both end the activity
 * through releaseScanner.
 */
package com.cyvevex.obneza.sdk.utils.qrcodescanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.ui.overlay.HoleOverlayView;

@SuppressLint("NewApi")
public class QRCodeScannerSDKActivity extends Activity implements ImageScannerCallback {

    /**
     * Records whether the native decoding library loaded, so onCreate can fail with -4504 when it
     * did not.
     */
    private static boolean libraryLoaded;

    static {
        try {
            System.loadLibrary("QRCronto");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            libraryLoaded = false;
        }
    }

    /**
     * Returns true only when some back-facing camera reports FULL hardware level, or LEVEL_3 on
     * Android N and later. It returns false at once if any camera reports no facing or no level.
     */
    private boolean hasBackCamera() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

        try {
            String[] cameraIds = manager.getCameraIdList();

            for (String cameraId : cameraIds) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                if (facing == null || level == null) {
                    return false;
                }

                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3)) {
                        return true;
                    }
                }
            }
        } catch (CameraAccessException cae) {
            return false;
        }

        return false;
    }

    private boolean vibrateOnScan;

    private FrameLayout container;

    /**
     * Always finishes the activity, whether or not a scanner is active.
     */
    private void releaseScanner() {
        if (scanner != null) {
            scanner.release();
            scanner = null;
        }
        finish();
    }

    private ScannerPreview scanner;

    private HoleOverlayView overlay;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        try {
            //
            // Check permissions
            //
            if (getPackageManager().getApplicationInfo(getPackageName(), 0).targetSdkVersion >= Build.VERSION_CODES.M
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The runtime camera grant is checked only when both the app's target SDK and the
                // device are at M or later, where permissions are granted at run time.
                throw new QRCodeScannerSDKException(-4503);
            }
            
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                throw new QRCodeScannerSDKException(-4502);
            }

            // Also requires CAMERA to be declared in the manifest, checked against the package's
            // requested permissions.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            boolean hasCameraPermission = false;
            if (packageInfo.requestedPermissions != null) {
                for (String permission : packageInfo.requestedPermissions) {
                    if (permission.equals(Manifest.permission.CAMERA)) {
                        hasCameraPermission = true;
                        break;
                    }
                }
            }

            if (!hasCameraPermission) {
                throw new QRCodeScannerSDKException(-4503);
            }

            if (!libraryLoaded) {
                throw new QRCodeScannerSDKException(-4504);
            }

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            container = new FrameLayout(this);
            this.setContentView(container);
        } catch (Throwable throwable) {
            // Any failure here ends the activity with an error result through onExceptionThrown.
            onExceptionThrown(throwable);
        }
    }

    @Override
    public void onExceptionThrown(Throwable throwable) {
        QRCodeScannerSDKException exception;
        if (throwable instanceof QRCodeScannerSDKException) {
            exception = (QRCodeScannerSDKException) throwable;
        } else {
            exception = new QRCodeScannerSDKException(-4500, throwable);
        }

        Intent returnIntent = new Intent();
        returnIntent.putExtra("output_exception", exception);
        setResult(2, returnIntent);
        releaseScanner();
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent event) {
        // Back cancels the scan. Camera and focus keys are consumed so they reach no default
        // handler.
        switch (i) {
            case KeyEvent.KEYCODE_BACK:
                try {
                    setResult(RESULT_CANCELED);
                    releaseScanner();
                    return true;
                } catch (Exception e) {
                    onExceptionThrown(e);
                }
                return super.onKeyDown(i, event);
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                return true;
            default:
                return super.onKeyDown(i, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (scanner != null) {
                scanner.release();
                scanner = null;
            }
        } catch (Throwable e) {
            onExceptionThrown(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Initialize the Scanner
            int codeType = getIntent().getIntExtra("extra_code_type", 1);
            vibrateOnScan = getIntent().getBooleanExtra("extra_vibrate", true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // hasBackCamera uses the camera2 API, so it is consulted only from M on; on older
                // devices the legacy view is used.
                scanner = hasBackCamera() ? new Camera2ScannerView(this) : new CameraScannerView(this);
            } else {
                scanner = new CameraScannerView(this);
            }
            scanner.setImageScannerCallback(this);
            scanner.setCodeType(codeType);

            // Removing old views drops any scanner left from an earlier resume. The overlay is
            // added after the scanner so it draws on top.
            container.removeAllViews();
            container.addView(scanner);

            if (getIntent().getBooleanExtra("extra_scanner_overlay", false)) {
                int overlayColor = getIntent().getIntExtra("extra_scanner_overlay_color", 0x99000000);
                overlay = new HoleOverlayView(this, overlayColor);
                container.addView(overlay);
            }
        } catch (Throwable e) {
            onExceptionThrown(e);
        }
    }

    @Override
    public void onScannedImage(String result, int codeType) {
        try {
            if (vibrateOnScan) {
                // Vibrate for 100 milliseconds
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);
            }

            Intent returnIntent = new Intent();
            returnIntent.putExtra("output_result", result);
            returnIntent.putExtra("output_code_type", codeType);
            setResult(RESULT_OK, returnIntent);
            releaseScanner();
        } catch (Throwable throwable) {
            onExceptionThrown(throwable);
        }
    }

    /**
     * computeFramingRect reads this to decide whether decoding is limited to the centre square.
     * Once created, overlay stays set for this activity instance.
     */
    public boolean isOverlayEnabled() {
        return overlay != null;
    }
}
