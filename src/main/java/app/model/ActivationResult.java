package app.model;

/**
 * The server's answer to an activation. The fields are fixed at construction, and only the
 * registration code may be null.
 */
public class ActivationResult {
    private String fad;
    private String erc;
    private String encryptedNonce;
    private String initialVector;

    /**
     * Arguments go in activation data, registration code, encrypted nonce, initial vector order.
     * The registration code is null when the server sent none.
     */
    public ActivationResult(String fad, String erc, String encryptedNonce, String initialVector) {
        this.fad = fad;
        this.erc = erc;
        this.encryptedNonce = encryptedNonce;
        this.initialVector = initialVector;
    }

    public String getFad() {
        return fad;
    }

    public String getErc() {
        return erc;
    }

    public String getEncryptedNonce() {
        return encryptedNonce;
    }

    public String getInitialVector() {
        return initialVector;
    }
}
