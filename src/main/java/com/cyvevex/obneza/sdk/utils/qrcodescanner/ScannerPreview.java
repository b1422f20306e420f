/*
 * Base surface view shared by the scanner views. It holds the host activity, the result callback,
 * the code-type mask and the finished flag that stops scanning. Subclasses supply release and use
 * the helpers here for aspect ratio, natural device orientation, the area to decode, and copying
 * that area out of a frame.
 */
package com.cyvevex.obneza.sdk.utils.qrcodescanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceView;

@SuppressLint("NewApi")
public abstract class ScannerPreview extends SurfaceView {
    protected Activity activity;
    protected ImageScannerCallback callback;
    protected int codeType;
    protected boolean finished = false;

    public ScannerPreview(Activity activity) {
        super(activity);
        this.activity = activity;

        // Drops touches while another window obscures the view.
        setFilterTouchesWhenObscured(true);
    }

    public void setCodeType(int codeType) { this.codeType = codeType; }
    public void setImageScannerCallback(ImageScannerCallback callback) {
        this.callback = callback;
    }

    protected abstract void release();

    /**
     * Divides the long side by the short side, so 1920x1080 and 1080x1920 both give about 1.78.
     */
    protected float aspectRatio(float f1, float f2) {
        float smallest = Math.min(f1, f2);
        float largest = Math.max(f1, f2);
        return largest / smallest;
    }

    /**
     * A device is naturally landscape when it reports landscape at rotation 0 or 180, or portrait
     * at rotation 90 or 270.
     */
    protected int getDeviceDefaultOrientation() {
        Configuration config = getResources().getConfiguration();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean isNaturalLandscape = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT);
        return isNaturalLandscape ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The activity must be a QRCodeScannerSDKActivity, or the cast throws. With the overlay, the
     * result is a centred square of half the long side, capped at the short side: 1280x720 gives a
     * 640 square at (320, 40), and 1920x800 gives an 800 square at (560, 0). Without the overlay,
     * the whole frame is used.
     */
    protected Rect computeFramingRect(int maxWidth, int maxHeight) {
        Rect rect;

        QRCodeScannerSDKActivity act = (QRCodeScannerSDKActivity) activity;

        if (act.isOverlayEnabled()) {
            int smallest = Math.min(maxWidth, maxHeight);
            int largest = Math.max(maxWidth, maxHeight);

            int largestMax = largest / 2;
            if (smallest < largestMax) {
                largest = smallest * 2;
            }

            int size = largest / 2;
            int x = (maxWidth - size) / 2;
            int y = (maxHeight - size) / 2;

            rect = new Rect(x, y, x + size, size + y);
        } else {
            rect = new Rect(0, 0, maxWidth, maxHeight);
        }
        return rect;
    }

    /**
     * Copies the rectangle's rows from the luma plane, which NV21 stores first at one byte per
     * pixel. Row y starts at y * frameWidth.
     */
    protected byte[] cropFrame(byte[] inputData, int frameWidth, int frameHeight, Rect rect) {
        byte[] croppedFrame = new byte[rect.width() * rect.height()];
        int frameLength = rect.width();
        for (int y = rect.top; y < rect.bottom; ++y) {
            int inputBase = y * frameWidth;
            int croppedBase = (y - rect.top) * frameLength;
            for (int x = rect.left; x < rect.right; ++x) {
                croppedFrame[croppedBase + (x - rect.left)] = inputData[inputBase + x];
            }
        }
        return croppedFrame;
    }
}
