package binding;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.cyvevex.obneza.sdk.utils.devicebinding.DeviceBindingSDKException;

import crypto.OperationResult;
import crypto.StringUtils;

import java.nio.charset.StandardCharsets;

/**
 * Derives a value bound to this device: the SHA-256 of the password followed by the chosen
 * identifiers, as upper-case hex. The same request on the same device always gives the same
 * value. Any failure, such as a missing context or a serial read without the permission, is
 * reported as -4400 with its cause.
 */
public final class DeviceBinding {

    private DeviceBinding() {
    }

    public static String derive(BindingRequest request) throws DeviceBindingSDKException {
        try {
            Context context = request.getContext();
            // The order is password, then device id, then serial; changing it changes every
            // derived value. For example, password "pw" and device id "abc" hash the text "pwabc".
            StringBuilder material = new StringBuilder(request.getPassword());

            if (request.isUseDeviceId()) {
                // A null ANDROID_ID is appended by StringBuilder as the text "null".
                material.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }
            if (request.isUseSerial()) {
                material.append(Build.getSerial());
            }

            OperationResult digest = StringUtils.hash((byte) 3, material.toString().getBytes(StandardCharsets.UTF_8));
            // A non-zero result keeps its own code instead of -4400.
            if (digest.getCode() != 0) {
                throw new DeviceBindingSDKException(digest.getCode());
            }
            return StringUtils.toHex(digest.getData());
        } catch (DeviceBindingSDKException e) {
            // Rethrown as it is, so the catch below does not replace its code with -4400.
            throw e;
        } catch (Exception e) {
            // This includes a null context or password and the SecurityException of getSerial
            // without the permission.
            throw new DeviceBindingSDKException(-4400, e);
        }
    }

    /**
     * The binding of the serial number alone.
     */
    public static String deriveSerial(String password, Context context) throws DeviceBindingSDKException {
        BindingRequest request = new BindingRequest(password, context);
        request.setUseSerial(true);
        return derive(request);
    }
}
