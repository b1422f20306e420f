/*
 * Pairs an integer result code with an optional exception, which is left null when the
 * one-argument constructor is used.
 */
package security.rootcheck;

public class RootCheckResult {
    private Exception error;
    private int code;

    public RootCheckResult(int code) {
        this.code = code;
    }

    public RootCheckResult(Exception error, int code) {
        this.error = error;
        this.code = code;
    }

    public Exception getError() {
        return error;
    }

    public int getCode() {
        return code;
    }
}
