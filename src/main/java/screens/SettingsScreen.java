/*
 * Settings screen that keeps its child screens in one list and remembers, for each kind, the
 * position where it was placed. Every index starts at -1, meaning not placed, so whoever fills the
 * list through getItems must also call the matching setter with the element's position. Typed
 * getters fetch the element at the stored index and cast it. An unset index therefore throws
 * IndexOutOfBoundsException, and a mismatched element throws ClassCastException.
 */
package screens;

import java.util.ArrayList;
import java.util.List;

import app.style.ActivationTemplate;

public class SettingsScreen extends ActivationTemplate {
    /**
     * Each index stays -1 until the owning code records where its item sits in items.
     */
    private int changePasswordIndex = -1;
    private int addInstanceIndex = -1;
    private int onlineTimeIndex = -1;
    private int offlineTimeIndex = -1;
    private int informationIndex = -1;
    private int providerIndex = -1;
    private int renameIndex = -1;
    private int deleteIndex = -1;
    private int languagesIndex = -1;
    private int tokenIndex = -1;
    private int fingerprintIndex = -1;
    private int faceIndex = -1;
    private int biometricIndex = -1;
    private boolean enabled = false;
    /**
     * Holds screens of mixed types, which is why it is typed Object and every typed getter casts.
     */
    private List<Object> items = new ArrayList<>();

    public SettingsScreen() {
        super("Settings", "Settings");
    }

    /**
     * List.get rejects -1 and any index past the end with IndexOutOfBoundsException.
     */
    private Object getItem(int index) {
        return this.items.get(index);
    }

    public BiometricFingerprintScreen getFingerprintScreen() {
        // Example: with three items already present, adding the fingerprint screen puts it at 3,
        // so setFingerprintIndex(3) must follow for this cast to find it.
        return (BiometricFingerprintScreen)this.getItem(this.fingerprintIndex);
    }

    public int getFingerprintIndex() {
        return this.fingerprintIndex;
    }

    public LanguagesScreen getLanguagesScreen() {
        return (LanguagesScreen)this.getItem(this.languagesIndex);
    }

    public OfflineTimeSyncScreen getOfflineTimeScreen() {
        return (OfflineTimeSyncScreen)this.getItem(this.offlineTimeIndex);
    }

    public OnlineTimeSyncScreen getOnlineTimeScreen() {
        return (OnlineTimeSyncScreen)this.getItem(this.onlineTimeIndex);
    }

    public ProviderInfoScreen getProviderScreen() {
        return (ProviderInfoScreen)this.getItem(this.providerIndex);
    }

    public int getAddInstanceIndex() {
        return this.addInstanceIndex;
    }

    public TokenDerivationScreen getTokenScreen() {
        return (TokenDerivationScreen)this.getItem(this.tokenIndex);
    }

    public int getTokenIndex() {
        return this.tokenIndex;
    }

    public RenameInstanceScreen getRenameScreen() {
        return (RenameInstanceScreen)this.getItem(this.renameIndex);
    }

    /**
     * Returns the live list rather than a copy, so adding through it is how items are placed.
     */
    public List<Object> getItems() {
        return this.items;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setBiometricIndex(int biometricIndex) {
        this.biometricIndex = biometricIndex;
    }

    public void setChangePasswordIndex(int changePasswordIndex) {
        this.changePasswordIndex = changePasswordIndex;
    }

    public void setDeleteIndex(int deleteIndex) {
        this.deleteIndex = deleteIndex;
    }

    public void setInformationIndex(int informationIndex) {
        this.informationIndex = informationIndex;
    }

    public void setFaceIndex(int faceIndex) {
        this.faceIndex = faceIndex;
    }

    public void setFingerprintIndex(int fingerprintIndex) {
        this.fingerprintIndex = fingerprintIndex;
    }

    public void setLanguagesIndex(int languagesIndex) {
        this.languagesIndex = languagesIndex;
    }

    public void setOfflineTimeIndex(int offlineTimeIndex) {
        this.offlineTimeIndex = offlineTimeIndex;
    }

    public void setOnlineTimeIndex(int onlineTimeIndex) {
        this.onlineTimeIndex = onlineTimeIndex;
    }

    public void setProviderIndex(int providerIndex) {
        this.providerIndex = providerIndex;
    }

    public void setAddInstanceIndex(int addInstanceIndex) {
        this.addInstanceIndex = addInstanceIndex;
    }

    public void setTokenIndex(int tokenIndex) {
        this.tokenIndex = tokenIndex;
    }

    public void setRenameIndex(int renameIndex) {
        this.renameIndex = renameIndex;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ChangePasswordScreen getChangePasswordScreen() {
        return (ChangePasswordScreen)this.getItem(this.changePasswordIndex);
    }

    public int getChangePasswordIndex() {
        return this.changePasswordIndex;
    }

    public DeleteInstanceScreen getDeleteScreen() {
        return (DeleteInstanceScreen)this.getItem(this.deleteIndex);
    }

    public InformationScreen getInformationScreen() {
        return (InformationScreen)this.getItem(this.informationIndex);
    }

    public BiometricFaceScreen getFaceScreen() {
        return (BiometricFaceScreen)this.getItem(this.faceIndex);
    }

    /**
     * Face counterpart to getFingerprintIndex, returning -1 until setFaceIndex is called.
     */
    public int getFaceIndexValue() {
        return this.faceIndex;
    }
}
