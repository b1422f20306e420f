/*
 * Immutable record of a key's serial number, activation code, user label, host name and
 * organization, each exposed by a getter and none by a setter.
 */
package app.model;

public class SecureKey {
    private String hostName;
    private String organization;
    private String serialNumber;
    private String userLabel;
    private String activationCode;

    /**
     * Argument order is serial number, activation code, user label, host name, organization; all
     * five are String, so swapped arguments still compile.
     */
    public SecureKey(String serialNumber, String activationCode, String userLabel, String hostName, String organization) {
        this.serialNumber = serialNumber;
        this.activationCode = activationCode;
        this.userLabel = userLabel;
        this.hostName = hostName;
        this.organization = organization;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getHostName() {
        return hostName;
    }

    public String getOrganization() {
        return organization;
    }

    public String getUserLabel() {
        return userLabel;
    }

    public String getActivationCode() {
        return activationCode;
    }
}
