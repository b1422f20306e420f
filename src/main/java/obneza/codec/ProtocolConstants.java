package obneza.codec;

/**
 * Labels from which ObnezaProtocol derives the keys of a protected message, one for the check
 * value and one for the payload in each direction. They are the maker's values, which are not
 * here: zero placeholders.
 */
public final class ProtocolConstants {

    /**
     * Each label is 8 bytes long. They come in check and field pairs, named protected, verify and
     * sign.
     */
    public static final byte[] protectedCheckLabel = new byte[8];

    public static final byte[] protectedFieldLabel = new byte[8];

    public static final byte[] verifyCheckLabel = new byte[8];

    public static final byte[] verifyFieldLabel = new byte[8];

    public static final byte[] signCheckLabel = new byte[8];

    public static final byte[] signFieldLabel = new byte[8];

    /**
     * Not instantiated; only the static labels are used.
     */
    private ProtocolConstants() {
    }
}
