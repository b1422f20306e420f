package obneza.codec;

/**
 * A secure message: an activation message (type 0 or 1), a transaction or deactivation request,
 * or a message built on the device for the server. The fields are read and written directly.
 */
public final class ActivationData {

    /** Format version of the message. */
    public int version;

    /** 0 licence activation, 1 instance activation, 3 transaction, 36 built on the device. */
    public byte messageType;

    /** Serial number of the instance the message is meant for. */
    public String serialNumber;

    /** Nonce of the message, in hex. */
    public String nonce;

    /** 0 when the payload is sent in clear, 1 when it is protected. */
    public int protectionMode;

    /** The payload, in hex. */
    public String payload;

    /** Whether payload is still encrypted. */
    public boolean payloadEncrypted;

    /** IV of the payload encryption, in hex. */
    public String iv;

    /** 0 when the message carries no check value. */
    public int checkValueType;

    /** Check value of the message, in hex. */
    public String checkValue;

    /** Data the check value is computed on, in hex. */
    public String checkData;

    /** Identifier of the sender. */
    public String identifier;

    /** Further attributes of the message. */
    public String attributes;

    /** The signature block; for a message built on the device, the message as serialized. */
    public String signature;
}
