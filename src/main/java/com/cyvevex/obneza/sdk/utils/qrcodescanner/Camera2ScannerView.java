package com.cyvevex.obneza.sdk.utils.qrcodescanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.cyvevex.obneza.sdk.utils.qrcodescanner.obfuscated.CrontoImageFrame;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Preview that uses the Camera2 API, for a back camera of full capability. The camera, the capture
 * session and the frame reader all call back on the UI thread, so each frame is decoded serially
 * with release, as in CameraScannerView: Cronto first, QR only when Cronto found nothing.
 */
@SuppressLint({"NewApi", "MissingPermission"})
public class Camera2ScannerView extends ScannerPreview {

    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader imageReader;
    private int[] focusModes;

    public Camera2ScannerView(Activity activity) {
        super(activity);
        // The camera is opened only once the surface exists and closed when the surface is
        // destroyed.
        getHolder().addCallback(surfaceCallback);
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                openCamera(holder);
            } catch (Exception e) {
                callback.onExceptionThrown(e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            closeCamera();
        }
    };

    // The session is closed first, then the device, then the reader whose surface they used.
    private synchronized void closeCamera() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    private synchronized void openCamera(final SurfaceHolder holder) throws CameraAccessException, QRCodeScannerSDKException {
        // After release the camera is never opened again, even if the surface is created later.
        if (finished) {
            return;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        String cameraId = findBackCamera(manager);
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
        focusModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size size = chooseOptimalPreviewSize(holder, map.getOutputSizes(ImageFormat.YUV_420_888));
        // The surface gets the chosen camera size, so the preview and the reader have the same
        // frame dimensions.
        holder.setFixedSize(size.getWidth(), size.getHeight());

        // Two images, so the camera can fill one while the other is decoded; frames that arrive
        // meanwhile are dropped by acquireLatestImage.
        imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
        // With a null Handler the listener runs on the calling thread's looper.
        imageReader.setOnImageAvailableListener(imageListener, null);

        manager.openCamera(cameraId, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice device) {
                synchronized (Camera2ScannerView.this) {
                    // The device may open after release or after the surface was destroyed; it is
                    // then closed at once and not kept.
                    if (finished || imageReader == null) {
                        device.close();
                        return;
                    }
                    camera = device;
                    try {
                        startSession(holder.getSurface());
                    } catch (Exception e) {
                        callback.onExceptionThrown(e);
                    }
                }
            }

            @Override
            public void onDisconnected(CameraDevice device) {
                closeDevice(device);
            }

            @Override
            public void onError(CameraDevice device, int error) {
                closeDevice(device);
                callback.onExceptionThrown(new IllegalStateException("Camera error " + error));
            }
        }, null);
    }

    private synchronized void closeDevice(CameraDevice device) {
        // The field is cleared only when it still holds this device, so a device opened later is
        // kept.
        if (camera == device) {
            camera = null;
        }
        device.close();
    }

    private void startSession(final Surface previewSurface) throws CameraAccessException {
        // The request below may target only surfaces listed here: the preview and the reader.
        camera.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession configured) {
                synchronized (Camera2ScannerView.this) {
                    // Released while the session was being set up.
                    if (camera == null) {
                        configured.close();
                        return;
                    }
                    session = configured;
                    try {
                        CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        request.addTarget(previewSurface);
                        request.addTarget(imageReader.getSurface());
                        // Continuous-picture focus is set only when the camera lists it; otherwise
                        // the template's focus mode stays.
                        if (focusModes != null && contains(focusModes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        }
                        configured.setRepeatingRequest(request.build(), null, null);
                    } catch (Exception e) {
                        callback.onExceptionThrown(e);
                    }
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession failed) {
                callback.onExceptionThrown(new IllegalStateException("Camera session configuration failed"));
            }
        }, null);
    }

    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            try {
                String resultString = null;
                int codeTypeResult = -1;

                synchronized (Camera2ScannerView.this) {
                    // The latest frame is taken and older ones are dropped; null when no new frame
                    // is ready.
                    Image image = reader.acquireLatestImage();
                    if (image == null) {
                        return;
                    }
                    try {
                        // After a result or release nothing is decoded, but the image is still
                        // closed below.
                        if (!finished) {
                            int frameWidth = image.getWidth();
                            int frameHeight = image.getHeight();
                            byte[] data = toNv21(image);
                            // codeType bits: 2 asks for Cronto, 1 for QR, 3 for both.
                            if ((codeType & 2) == 2) {
                                CrontoImageFrame crontoCrop = new CrontoImageFrame(data, frameWidth, frameHeight, computeFramingRect(frameWidth, frameHeight));
                                resultString = QRCodeScannerSDKJNIWrapper.DecodeCrontoImage(crontoCrop.getData(), crontoCrop.getWidth(), crontoCrop.getHeight());
                                if (resultString != null) {
                                    codeTypeResult = 2;
                                }
                            }
                            // QR is tried only when Cronto was not asked for or found nothing.
                            if (resultString == null && (codeType & 1) == 1) {
                                Rect rect = computeFramingRect(frameWidth, frameHeight);
                                byte[] croppedData = cropFrame(data, frameWidth, frameHeight, rect);
                                resultString = QRCodeScannerSDKJNIWrapper.DecodeQRImage(croppedData, rect.width(), rect.height());
                                if (resultString != null) {
                                    codeTypeResult = 1;
                                }
                            }
                        }
                    } finally {
                        // Always closed, since the reader holds only two images; unclosed ones
                        // would leave it unable to acquire more.
                        image.close();
                    }
                }

                // The flag is set before the callback, so a frame handled after a result delivers
                // nothing more.
                if (!finished && resultString != null) {
                    finished = true;
                    callback.onScannedImage(resultString, codeTypeResult);
                }
            } catch (Exception e) {
                callback.onExceptionThrown(e);
            }
        }
    };

    @Override
    protected synchronized void release() {
        // Set first, so frames and camera callbacks that arrive later are dropped.
        finished = true;
        closeCamera();
        getHolder().removeCallback(surfaceCallback);
    }

    private String findBackCamera(CameraManager manager) throws CameraAccessException, QRCodeScannerSDKException {
        for (String cameraId : manager.getCameraIdList()) {
            Integer facing = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
            // LENS_FACING may be null; the first back camera in the id list is used.
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return cameraId;
            }
        }
        // Thrown when no camera faces back.
        throw new QRCodeScannerSDKException(-4502);
    }

    /**
     * Picks the size whose aspect ratio is closest to the surface's. Sizes are sorted largest
     * first, so ties go to the largest resolution.
     */
    private Size chooseOptimalPreviewSize(SurfaceHolder holder, Size[] sizes) {
        Rect rect = holder.getSurfaceFrame();
        float ratio = aspectRatio(rect.width(), rect.height());
        Size[] cameraSizes = sizes.clone();
        Arrays.sort(cameraSizes, new Comparator<Size>() {
            @Override
            public int compare(Size s1, Size s2) {
                // Largest area first: 1920x1080 (2,073,600) comes before 1280x720 (921,600).
                return (s2.getHeight() * s2.getWidth()) - (s1.getHeight() * s1.getWidth());
            }
        });
        Size optimalSize = null;
        // Above any real ratio gap, so the first size is always taken; the strict comparison keeps
        // the larger size on ties.
        float tolerance = 1024f;
        for (Size s : cameraSizes) {
            float ratioDiff = Math.abs(ratio - aspectRatio(s.getWidth(), s.getHeight()));
            if (ratioDiff < tolerance) {
                tolerance = ratioDiff;
                optimalSize = s;
            }
        }
        // Null only when the camera lists no YUV_420_888 size.
        return optimalSize;
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies a YUV_420_888 image into an NV21 frame: the luminance plane row by row, then the
     * chroma samples as V/U pairs, whatever the row and pixel strides of the planes.
     */
    private static byte[] toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Luminance plus half as many chroma bytes: 640x480 gives 307,200 + 2 * 320 * 240 =
        // 460,800 bytes. An odd width or height is rounded down for the chroma part.
        byte[] out = new byte[width * height + 2 * (width / 2) * (height / 2)];
        Image.Plane[] planes = image.getPlanes();

        ByteBuffer y = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        for (int row = 0; row < height; row++) {
            // Copied row by row because the row stride may be larger than the width.
            y.position(row * yRowStride);
            y.get(out, row * width, width);
        }

        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int offset = width * height;
        // One V/U pair per 2x2 block of pixels, V first as NV21 requires.
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // Absolute reads, so the buffer's position doesn't matter here.
                out[offset++] = v.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
                out[offset++] = u.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
            }
        }
        return out;
    }
}
