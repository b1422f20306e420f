package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.cyvevex.obneza.mobile.android.core.MainActivity;
import com.cyvevex.obneza.sdk.utils.qrcodescanner.QRCodeScannerSDKActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import testsupport.App;

/**
 * The scanner Activity, started for a result, reads camera frames from Robolectric's camera: a QR
 * code comes back as its result, a Cronto image is not decoded without the native library, and the
 * result of a scan the app asks for reaches the screen that asked.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

	private static final String ACTIVATION_IMAGE = "<QRCode><SN>ABC1234567</SN><AC>12345678901234567890</AC></QRCode>";

	@Before
	public void camera() {
		// Without the camera feature and permission granted, the scanner would not open the
		// camera.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera 0 faces back; the scanner's camera is the one Robolectric gives for it.
		ShadowCamera.addCameraInfo(0, info);
	}

	@Test
	public void crontoImageIsRefused() throws Exception {
		// Code type 2, unlike the 1 the offline activation asks for, does not accept the QR code
		// in the frame.
		QRCodeScannerSDKActivity scanner = scan(new Intent().putExtra("extra_code_type", 2), ACTIVATION_IMAGE);

		// No result: the frame's buffer goes back to the camera for the next frame, until Back.
		assertFalse(scanner.isFinishing());
		assertEquals(2, shadowOf(camera(scanner)).getAddedCallbackBuffers().size());
		scanner.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
	}

	@Test
	public void qrCodeScannedForTheOfflineActivationReachesItsScreen() throws Exception {
		App.useProfile(App.standardProfile(1));
		MainActivity activity = App.start();
		App.click(activity, 1001);
		App.pump(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertEquals(16, activity.getState());

		// The activation image's format is qrCode: the scanner is asked for QR codes only.
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(QRCodeScannerSDKActivity.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(1, asked.intent.getIntExtra("extra_code_type", 0));
		QRCodeScannerSDKActivity scanner = scan(asked.intent, ACTIVATION_IMAGE);
		ShadowActivity result = shadowOf(scanner);
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		assertEquals(ACTIVATION_IMAGE, result.getResultIntent().getStringExtra("output_result"));
		assertEquals(1, result.getResultIntent().getIntExtra("output_code_type", 0));

		// The image's serial number and activation code fill the offline activation screen.
		shadowOf(activity).receiveResult(asked.intent, result.getResultCode(), result.getResultIntent());
		// Either condition ends the wait, so a dialog instead of the next screen fails on the
		// state check rather than blocking.
		App.pump(() -> activity.getState() != 16 || App.dialog() != null);
		assertEquals(15, activity.getState());
		App.pump(() -> App.texts(activity).containsAll(List.of("Serial number", "ABC1234567", "Activation code", "12345678901234567890")));
	}

	/**
	 * Starts the scanner, creates its preview surface (which Robolectric never does) and gives its
	 * camera one frame showing the text as a QR code.
	 */
	private static QRCodeScannerSDKActivity scan(Intent intent, String text) throws Exception {
		QRCodeScannerSDKActivity scanner = Robolectric.buildActivity(QRCodeScannerSDKActivity.class, intent).setup().get();
		// The preview is the first child of the first child of the content view; camera() reads it
		// from the same place.
		SurfaceView preview = (SurfaceView) ((ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		SurfaceHolder surface = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Rect getSurfaceFrame() {
				// The surface frame stands for a 640 by 480 preview, since the fake holder has no
				// real surface.
				return new Rect(0, 0, 640, 480);
			}
		};
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface);
		}
		Camera camera = camera(scanner);
		// The frame is built at the camera's own preview size, since an NV21 buffer's length and
		// row stride follow it.
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
		// Runs the main looper's queued work, so the result or the returned buffer is in place
		// when the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
		return scanner;
	}

	private static Camera camera(QRCodeScannerSDKActivity scanner) throws Exception {
		Object preview = ((ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// The preview's private field named camera; renaming it breaks these tests.
		Field camera = preview.getClass().getDeclaredField("camera");
		camera.setAccessible(true);
		return (Camera) camera.get(preview);
	}

	/** An NV21 camera frame: the QR code in black on white in its luminance plane, no colour. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// NV21 is a full luminance plane and half as much again of interleaved chroma: 640 by 480
		// gives 307200 plus 153600 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		// 128 is neutral chroma, so the frame has no colour; the luminance bytes are overwritten
		// below.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// The 300 pixel code is centred: in 640 by 480 it starts at x 170, y 90.
				int cx = x - (width - 300) / 2;
				int cy = y - (height - 300) / 2;
				boolean black = cx >= 0 && cy >= 0 && cx < 300 && cy < 300 && code.get(cx, cy);
				// Only the luminance plane, the first width times height bytes, is written.
				frame[y * width + x] = black ? 0 : (byte) 255;
			}
		}
		return frame;
	}
}
