/*
 * Supplies random byte arrays from one shared SecureRandom and checks the byte layout of a
 * ResponseInfo entry.
 */
package app.fad;

import app.response.SyncResponse.ResponseInfo;
import java.security.SecureRandom;

public class RandomBytes {

	private static SecureRandom r = new SecureRandom();
	
	public static byte[] nextBytes(int length) {
		byte[] ret = new byte[length];
		r.nextBytes(ret);
		return ret;
	}
	
	public static boolean hasValidLayout(ResponseInfo ri) {
		if(ri == null) return false;
		if (ri.getChecksum() < 4) return false;
		byte middleLength = ri.getChecksum();
		byte[] hashedBytes = ri.getHashBytes();
		byte[] rawBytes = ri.getRawBytes();

		boolean isValid = true;
		// Example: checksum 6 requires hashBytes[0..3] to equal 0x10 and rawBytes[4..5] to equal
		// 0; a null entry or a checksum below 4 (including negatives) fails earlier.
		for(int i = 0; i < middleLength; i++) {
			if(i <= 3){
				if(hashedBytes[i] != (byte) 0x10) {
					isValid = false;
					break;
				}
			}
			else {
				if(rawBytes[i] != (byte) 0x00) {
					isValid = false;
					break;
				}
			}
		}
		return isValid;
	}
}
