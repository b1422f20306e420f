/*
 * Mutable holder filled by CredentialParser.parseDetails with decoded header bit fields, the
 * optional prefix bytes and the parsed body; which body fields are set depends on mode.
 */
package message.parse;

import app.message.MessagePair;
import app.message.MessagePart;
import app.message.MessageSequence;

public class DisplayOptions {
    /**
     * Two header bits, so 0 to 3.
     */
    private int version;
    private int kind;
    /**
     * 2 for a single body parameter, 1 for subject plus secondary, 0 for subject plus pairs; it
     * also stays 0 when no parameters are parsed.
     */
    private int mode;
    /**
     * From 1 to 8: the low three bits of the first header byte plus one.
     */
    private int keyLength;
    private int padding;
    private int unusedBits;
    private boolean encrypted;
    private boolean signed;
    private boolean compressed;
    private boolean extended;
    private boolean critical;
    /**
     * Value ModeCodes.fromCode returns for the low two bits of the third header byte.
     */
    private int count;
    /**
     * Body text after unescaping and trailing-whitespace removal, before splitting.
     */
    private String content;
    /**
     * Set only in mode 2, in place of encoded when the body is not a multi-part sequence.
     */
    private MessagePart primary;
    private MessageSequence encoded;
    private MessagePart subject;
    private MessagePart secondary;
    /**
     * One slot per parameter after the first; a slot stays null when its parameter splits into no
     * parts.
     */
    private MessagePair[] pairs;
    private boolean prefixed;
    /**
     * Set only when prefixed is true.
     */
    private byte[] prefixBytes;

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setSubject(MessagePart subject) {
        this.subject = subject;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public boolean isPrefixed() {
        return this.prefixed;
    }

    public MessagePart getSecondary() {
        return this.secondary;
    }

    public int getKeyLength() {
        return this.keyLength;
    }

    public int getCount() {
        return this.count;
    }

    public MessagePart getPrimary() {
        return this.primary;
    }

    public MessagePair[] getPairs() {
        return this.pairs;
    }

    public int getMode() {
        return this.mode;
    }

    public MessagePart getSubject() {
        return this.subject;
    }

    public boolean isCompressed() {
        return this.compressed;
    }

    public boolean isCritical() {
        return this.critical;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public boolean isSigned() {
        return this.signed;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    public void setSecondary(MessagePart secondary) {
        this.secondary = secondary;
    }

    public void setPrefixed(boolean prefixed) {
        this.prefixed = prefixed;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    public void setUnusedBits(int unusedBits) {
        this.unusedBits = unusedBits;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPrimary(MessagePart primary) {
        this.primary = primary;
    }

    public void setPrefixBytes(byte[] prefixBytes) {
        this.prefixBytes = prefixBytes;
    }

    public void setPairs(MessagePair[] pairs) {
        this.pairs = pairs;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setEncoded(MessageSequence encoded) {
        this.encoded = encoded;
    }
}
