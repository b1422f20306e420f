/*
 * Camera preview view that decodes Cronto or QR codes from frames of the legacy
 * android.hardware.Camera API. The constructor opens the camera and registers a buffered preview
 * callback. When the surface is created, the view picks preview size, format and focus mode,
 * queues one frame buffer, and starts the preview plus a repeating autofocus loop. Each frame is
 * decoded on the view's thread through native wrapper calls. On failure the buffer is queued again
 * to ask for the next frame; on success, finished is set and the result goes to the callback. The
 * finished flag and the view's lock keep release from racing a decode and stop both loops.
 */
package com.cyvevex.obneza.sdk.utils.qrcodescanner;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.cyvevex.obneza.sdk.utils.qrcodescanner.obfuscated.CrontoImageFrame;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraScannerView extends ScannerPreview {

    /**
     * Single buffer reused for every frame. The camera delivers nothing more until the buffer is
     * handed back through addCallbackBuffer.
     */
    private byte[] previewBuffer;
    private byte[] grayBuffer;

    /**
     * Each completed autofocus posts a fresh focus request one second later on the view's thread,
     * so focusing repeats until finished is set. It does nothing when the focus mode cannot
     * autofocus or the camera is gone.
     */
    private void scheduleAutoFocus() {
        if (autoFocusSupported && camera != null) {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!finished) {
                                    scheduleAutoFocus();
                                }
                            } catch (Exception e) {
                                callback.onExceptionThrown(e);
                            }
                        }
                    }, 1000);
                }
            });
        }
    }

    @Override
    protected synchronized void release() {
        if (camera != null) {
            finished = true;
            if (autoFocusSupported) {
                camera.cancelAutoFocus();
            }

            camera.stopPreview();
            camera.setPreviewCallback(null);

            getHolder().removeCallback(surfaceCallback);
            camera.release();
            camera = null;
            previewBuffer = null;
        }
    }

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(final byte[] data, final Camera cam) {
            // Decoding runs on the view's thread rather than on the camera callback thread.
            CameraScannerView.this.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String resultString = null;
                        int codeTypeResult = -1;

                        // This block holds the view's lock, which release also takes, so the
                        // camera cannot be released in the middle of a decode.
                        synchronized (CameraScannerView.this) {
                            if (!finished) {
                                Camera.Size size = cam.getParameters().getPreviewSize();
                                int frameWidth = size.width;
                                int frameHeight = size.height;
                                // codeType is a bit mask. Bit 2 tries a Cronto decode first, and
                                // bit 1 tries QR only when that found nothing, so a value of 3
                                // tries both in that order.
                                if ((codeType & 2) == 2) {
                                    CrontoImageFrame crontoCrop = new CrontoImageFrame(data, frameWidth, frameHeight, computeFramingRect(frameWidth, frameHeight));
                                    resultString = QRCodeScannerSDKJNIWrapper.DecodeCrontoImage(crontoCrop.getData(), crontoCrop.getWidth(), crontoCrop.getHeight());
                                    if (resultString != null) {
                                        codeTypeResult = 2;
                                    }
                                }
                                if (resultString == null && (codeType & 1) == 1) {
                                    Rect rect = computeFramingRect(frameWidth, frameHeight);
                                    // The QR decoder gets only the framing rectangle's luma bytes,
                                    // along with the rectangle's width and height.
                                    byte[] croppedData = cropFrame(data, frameWidth, frameHeight, rect);
                                    resultString = QRCodeScannerSDKJNIWrapper.DecodeQRImage(croppedData, rect.width(), rect.height());
                                    if (resultString != null) {
                                        codeTypeResult = 1;
                                    }
                                }
                            }
                        }

                        if (!finished) {
                            if (resultString != null) {
                                finished = true;
                                callback.onScannedImage(resultString, codeTypeResult);
                            } else {
                                // With a buffered callback the camera delivers only into queued
                                // buffers, so re-queuing here requests the next frame. After a
                                // result no buffer is queued, and frames stop.
                                cam.addCallbackBuffer(previewBuffer);
                            }
                        }
                    } catch (Exception e) {
                        callback.onExceptionThrown(e);
                    }
                }
            });
        }
    };

    private Camera camera;
    private boolean autoFocusSupported;

    @SuppressWarnings("deprecation")
    public CameraScannerView(Activity activity) {
        super(activity);

        camera = Camera.open();
        camera.setPreviewCallbackWithBuffer(previewCallback);

        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        @SuppressWarnings("deprecation")
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // The Surface has been created, now tell the camera where to draw the preview.
                Camera.Size ps = chooseOptimalPreviewSize(holder, camera);
                int frameWidth = ps.width, frameHeight = ps.height;
                Camera.Parameters params = camera.getParameters();
                params.setPreviewSize(frameWidth, frameHeight);
                params.setPreviewFormat(ImageFormat.NV21);
                // chooseFocusMode also sets autoFocusSupported, which scheduleAutoFocus below
                // relies on, so it must run first.
                String focusMode = chooseFocusMode(camera);
                params.setFocusMode(focusMode);
                setCameraDisplayOrientation(0, camera);
                camera.setParameters(params);
                camera.setPreviewDisplay(holder);
                // NV21 uses 12 bits per pixel, so a 640x480 preview needs 640*480*1.5 = 460800
                // bytes.
                previewBuffer = new byte[(int) (frameWidth * frameHeight * 1.5f)];
                Rect rect = computeFramingRect(frameWidth, frameHeight);
                grayBuffer = new byte[rect.width() * 3 * rect.width()];
                camera.addCallbackBuffer(previewBuffer);
                camera.startPreview();

                scheduleAutoFocus();
            } catch (Exception e) {
                callback.onExceptionThrown(e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    /**
     * Prefers macro, then auto, then fixed, and otherwise takes the first mode listed. Only macro
     * and auto mark autofocus as supported.
     */
    private String chooseFocusMode(Camera camera) {
        String result;
        List<String> focusModes = camera.getParameters().getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            result = Camera.Parameters.FOCUS_MODE_MACRO;
            autoFocusSupported = true;
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            result = Camera.Parameters.FOCUS_MODE_AUTO;
            autoFocusSupported = true;
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            result = Camera.Parameters.FOCUS_MODE_FIXED;
            autoFocusSupported = false;
        } else {
            result = focusModes.get(0);
            autoFocusSupported = false;
        }
        return result;
    }

    /**
     * Sorts sizes from largest to smallest area, then keeps the one whose long-to-short ratio is
     * closest to the surface's; the strict comparison keeps the larger size on a tie. For a
     * 1080x1920 surface, 1920x1080 and 1280x720 both match about 1.78, and 1920x1080 wins because
     * it comes first.
     */
    private Camera.Size chooseOptimalPreviewSize(SurfaceHolder holder, Camera camera) {
        Rect rect = holder.getSurfaceFrame();
        float ratio = aspectRatio(rect.width(), rect.height());
        List<Camera.Size> cameraSizes = camera.getParameters().getSupportedPreviewSizes();
        Collections.sort(cameraSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size s1, Camera.Size s2) {
                return (s2.height * s2.width) - (s1.height * s1.width);
            }
        });
        Camera.Size optimalSize = null;
        // The starting tolerance is far above any real ratio difference, so the first size in a
        // non-empty list always becomes the initial candidate.
        float tolerance = 1024f;
        for (int i = 0; i < cameraSizes.size(); ++i) {
            Camera.Size s = cameraSizes.get(i);
            float currentSizeRatio = aspectRatio((float) s.width, (float) s.height);
            float ratioDiff = Math.abs(ratio - currentSizeRatio);
            if (ratioDiff < tolerance) {
                tolerance = ratioDiff;
                optimalSize = s;
            }
        }
        return optimalSize;
    }

    /**
     * Locks the activity to its current rotation and turns the preview to match the sensor
     * mounting. On devices whose natural orientation is landscape, the requested orientation for
     * each rotation shifts by a quarter turn.
     */
    private void setCameraDisplayOrientation(int cameraId, Camera camera) {
        int rotation, degrees = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager wm = activity.getWindowManager();
        int orientation = wm.getDefaultDisplay().getRotation();
        int deviceDefaultOrientation = getDeviceDefaultOrientation();

        boolean orientationIsOverriden = deviceDefaultOrientation == Configuration.ORIENTATION_LANDSCAPE;

        switch (orientation) {
            case Surface.ROTATION_0:
                degrees = 0;
                rotation = orientationIsOverriden ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                rotation = orientationIsOverriden ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                rotation = orientationIsOverriden ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                rotation = orientationIsOverriden ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            default:
                degrees = 0;
                rotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
        }
        activity.setRequestedOrientation(rotation);

        int result;
        // Adding 360 keeps the result non-negative: a sensor mounted at 90 with the display at 270
        // gives (90 - 270 + 360) % 360 = 180.
        result = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(result);
    }
}
