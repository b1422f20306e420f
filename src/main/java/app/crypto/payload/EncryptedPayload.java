/*
 * Serializable holder for an IV, encrypted bytes and a flag marking string plaintext. The arrays
 * are stored and returned by reference, so clear zeroes the caller's arrays in place.
 */
package app.crypto.payload;

import java.io.Serializable;
import java.util.Arrays;

public class EncryptedPayload implements Serializable {

	private static final long serialVersionUID = 5468422716200118074L;
	public final byte[] iv, data;
	public final boolean stringFlag;

	public EncryptedPayload(byte[] iv, byte[] data, boolean stringFlag) {
		this.iv = iv;
		this.data = data;
		this.stringFlag = stringFlag;
	}

	public void clear() {
		Arrays.fill(this.data, (byte) 0);
		Arrays.fill(this.iv, (byte) 0);
	}

	public byte[] getData() {
		return this.data;
	}

	public byte[] getIv() {
		return this.iv;
	}

	public boolean isString() {
		return this.stringFlag;
	}

}
