/*
 * Decrypts a hex-encoded ciphertext with a hex-encoded key and returns the plaintext as hex; a
 * nonzero result code becomes a ControllerException carrying PasswordHelper's message for that
 * code.
 */
package app.fad;

import app.auth.PasswordHelper;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import crypto.OperationResult;
import crypto.StringUtils;
import lombok.SneakyThrows;

public class CryptoHelper {

	@SneakyThrows
	public static String decode(String c, String k) {
		OperationResult result = StringUtils.decrypt(StringUtils.hexToBytes(c), StringUtils.hexToBytes(k));
		if(result.getCode() != 0) throw new ControllerException(PasswordHelper.getErrorMessage(result.getCode()));
		
		return StringUtils.bytesToHex(result.getData());
	}
	
}
