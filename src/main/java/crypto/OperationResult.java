/*
 * Pairs a status code with optional result bytes; the one-argument form leaves data null, and the
 * crypto helpers use code 0 with output.
 */
package crypto;

public class OperationResult {
    private int code;
    private byte[] data;

    public OperationResult(int code) {
        this(code, null);
    }

    public OperationResult(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getCode() {
        return this.code;
    }
}
