package binding;

import android.content.Context;

/**
 * What a device binding is derived from: the application's password and the identifiers chosen
 * with setUseDeviceId and setUseSerial (none until set).
 */
public class BindingRequest {

    /**
     * Becomes the start of the hashed material in DeviceBinding.derive; a null password ends there
     * as error -4400.
     */
    private final String password;
    private final Context context;
    /**
     * Both flags start false, and the binding then depends on the password alone.
     */
    private boolean useDeviceId;
    private boolean useSerial;

    public BindingRequest(String password, Context context) {
        this.password = password;
        this.context = context;
    }

    public String getPassword() {
        return password;
    }

    public Context getContext() {
        return context;
    }

    public boolean isUseDeviceId() {
        return useDeviceId;
    }

    /**
     * The device id is the platform's ANDROID_ID.
     */
    public void setUseDeviceId(boolean useDeviceId) {
        this.useDeviceId = useDeviceId;
    }

    public boolean isUseSerial() {
        return useSerial;
    }

    /**
     * The serial is the hardware serial number, which needs the phone state permission.
     */
    public void setUseSerial(boolean useSerial) {
        this.useSerial = useSerial;
    }
}
