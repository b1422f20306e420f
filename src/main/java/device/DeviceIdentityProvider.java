/*
 * Produces the device identifiers and binding keys used by the shared device crypto layer, and
 * install sets it as that layer's instance. The phone state permission decides what is available:
 * without it the identifier is the Android id alone and getDeviceSerial returns null. Binding keys
 * come from DeviceBinding with a fixed decoded input and with flags picked from the identifier
 * type. Binding failures become a ControllerException whose message PasswordHelper looks up from
 * the error code.
 */
package device;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import com.cyvevex.obneza.sdk.utils.devicebinding.DeviceBindingSDKException;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;

import app.auth.DeviceCrypto;
import app.auth.PasswordHelper;
import app.fad.CryptoHelper;
import binding.BindingRequest;
import binding.DeviceBinding;

/**
 * An implementation of the class that derives the device serial and device id.
 */
public class DeviceIdentityProvider extends DeviceCrypto
{

    ///////////////////////////////
    // Abstract methods override //
    ///////////////////////////////

    @Override
    protected String getDeviceIdentifier()
    {
        // Without phone state permission only DPMobileApplication.getAndroidId() is used as the identifier.
        if (ContextCompat.checkSelfPermission(DPMobileApplication.getCurrentActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            return DPMobileApplication.getAndroidId();
        }
        else
        {
            StringBuffer buffer = new StringBuffer();
            // With the permission, the hardware serial is appended directly to the Android id, so
            // "abc" and "XYZ" give "abcXYZ"; a SecurityException while reading the serial appends
            // "unknown" instead.
            buffer.append(DPMobileApplication.getAndroidId());

            try
            {
                buffer.append(DPMobileApplication.getHardwareSerial());
            }
            catch (SecurityException e)
            {
                buffer.append("unknown");
            }

            return buffer.toString();
        }
    }

    @Override
    protected String getBindingKey(String identifierType) throws ControllerException {
        try {
            BindingRequest request = new BindingRequest(CryptoHelper.decode("BF3E6C7121ADF171581A5C4355A5EFC4", "859DAC346C747AA9891A90FA8E6B15CBE12A117DCB63D579CA509B3C7A820C03385CDB9180513E549F49C5275D8066BEC421643713D998A89B38D507061EF03B"), DPMobileApplication.getCurrentActivity());

            // "device_serial" binds to the serial only; any other type, including null, binds to
            // the device id only.
            if (identifierType != null && identifierType.equals("device_serial")) {
                request.setUseDeviceId(false);
                request.setUseSerial(true);
            } else {
                request.setUseDeviceId(true);
                request.setUseSerial(false);
            }

            return DeviceBinding.derive(request);
        }
        catch (DeviceBindingSDKException e) {
            // Only the mapped message is kept; the SDK exception is not attached as cause.
            throw new ControllerException(PasswordHelper.getErrorMessage(e.getErrorCode()));
        }
    }

    @Override
    protected String getSerialBindingKey(String identifierType) throws ControllerException {
        try {
            BindingRequest request = new BindingRequest(CryptoHelper.decode("BF3E6C7121ADF171581A5C4355A5EFC4", "859DAC346C747AA9891A90FA8E6B15CBE12A117DCB63D579CA509B3C7A820C03385CDB9180513E549F49C5275D8066BEC421643713D998A89B38D507061EF03B"), DPMobileApplication.getCurrentActivity());

            // Unlike getBindingKey, this always includes the device id and adds the serial for
            // "device_serial", so that type binds to both.
            request.setUseDeviceId(true);

            if (identifierType != null && identifierType.equals("device_serial")) {
                request.setUseSerial(true);
            } else {
                request.setUseSerial(false);
            }

            return DeviceBinding.derive(request);
        }
        catch (DeviceBindingSDKException e) {
            throw new ControllerException(PasswordHelper.getErrorMessage(e.getErrorCode()));
        }
    }

    /////////////////////////
    // Methods definitions //
    /////////////////////////

    public static void install()    {
        DeviceIdentityProvider.instance = new DeviceIdentityProvider();
    }

    @Override
    protected String getSerialOrIdentifier() throws ControllerException  {
        // Delegates straight to getDeviceSerial, so it also returns null when the phone state
        // permission is missing.
        return getDeviceSerial();
    }

    @Override
    protected String getDeviceSerial() throws ControllerException
    {
        if (ContextCompat.checkSelfPermission(DPMobileApplication.getCurrentActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            return null;
        }
        else
        {
            try
            {
                return DeviceBinding.deriveSerial(CryptoHelper.decode("BF3E6C7121ADF171581A5C4355A5EFC4", "859DAC346C747AA9891A90FA8E6B15CBE12A117DCB63D579CA509B3C7A820C03385CDB9180513E549F49C5275D8066BEC421643713D998A89B38D507061EF03B"), DPMobileApplication.getCurrentActivity());
            }
            catch (DeviceBindingSDKException e)
            {
                throw new ControllerException(PasswordHelper.getErrorMessage(e.getErrorCode()));
            }
        }
    }
}
