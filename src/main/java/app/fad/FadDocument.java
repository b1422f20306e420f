/*
 * Wraps a SyncResponse parsed from raw key bytes, from a request entry's key and hash, or from the
 * header of a hex-encoded QR string, and exposes its fields through accessors and caller-facing
 * aliases. Every constructor goes through parseResponse, so a nonzero parser return code surfaces
 * as a ControllerException and no object is built. The QR path first validates the hex text, then
 * takes the header length from its fourth character: the short form uses a fixed 56-byte header,
 * and the long form reads a length from header bytes 2 and 3. extractPayload reuses that header
 * length to find the seven characters that follow it.
 */
package app.fad;

import activation.RequestEntry;
import app.auth.PasswordHelper;
import app.response.SyncResponse;
import app.response.SyncResponse.ResponseInfo;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FadParseException;
import crypto.StringUtils;
import lombok.SneakyThrows;
import parser.MessageParser;

public class FadDocument {

	private SyncResponse r;
	
	@SneakyThrows
	private SyncResponse parseResponse(byte[] k, byte[] h) {
		SyncResponse r = MessageParser.parse(k, h);
		if (r.getReturnCode() != 0) throw new ControllerException(PasswordHelper.getErrorMessage(r.getReturnCode()));
		return r;
	}
	
	public FadDocument(byte[] k) {
		r = parseResponse(k, null);
	}

	public FadDocument(RequestEntry r) {
		this.r = parseResponse(r.getKey(), r.getHash());
	}

	public FadDocument(String qrc) throws FadParseException {
		// Only the decoded header bytes reach the parser, with no hash; the rest of the QR string
		// is not parsed here.
		r = parseResponse(decodeHeader(qrc), null);
	}

	public static String extractPayload(String buffer) throws FadParseException {
		byte[] header = decodeHeader(buffer);
		
		int p0, p1;
		// Short and long form are told apart by the fourth hex digit, using the same threshold of 7 as
		// the digit check in validateFormat.
		if ((byte) (buffer.charAt(3) - '0') <= 7) { // Short form
			p0 = 2;
			p1 = 1;
		}
		else { // Long form
			p0 = 1;
			p1 = 0;
		}
		
		// Extracts the 7 payload characters, one every p0 characters
		int offset0 = 2 * header.length;
		int offset1 = p0 * 7;
		String temp = buffer.substring(offset0, offset0 + offset1);
		StringBuffer tmp = new StringBuffer();
		// Short form example: after a 56-byte header (112 hex chars), the window is chars 112 to
		// 125, and i = 0,2,...,12 picks offsets 1,3,...,13, which are chars 113,115,...,125; the
		// long form copies the 7 chars straight.
		for (int i = 0; i < offset1; i += p0) tmp.append(temp.charAt(i + p1));
		
		return tmp.toString();
	}

	// Decode QR Code header, returns the header bytes
	public static byte[] decodeHeader(String buffer) throws FadParseException {
		// Validates presence, characters and length
		validateFormat(buffer);
		
		// Header length
		int len;
		// Hex letters give a value above 7 here, because their code minus '0' is at least 17, so
		// they select the long form.
		byte x0 = (byte) (buffer.charAt(3) - '0');
		if (x0 < 8) len = 56;
		else {
			byte[] tmp = StringUtils.hexToBytes(buffer.substring(0, 8));
			// Example: a string starting "0008001C" gives bytes 00 08 00 1C, so len = 0x1C + 4 =
			// 32 bytes, which needs 64 hex chars.
			len = ((tmp[2] & 0xFF) << 8) + (tmp[3] & 0xFF) + 4;
		}
		
		// Not enough data left
		int total = buffer.length();
		int ctotal = 2 * len;
		// The computed long-form length can exceed what validateFormat allowed, so the remaining
		// length is checked again here.
		if (total < ctotal) throw new FadParseException(-4018); 
		
		// Compute header
		final String header = buffer.substring(0, ctotal);
		return StringUtils.hexToBytes(header);
	}
	
	private static void validateFormat(String qrc) throws FadParseException {
		if (qrc == null) throw new FadParseException(-4017);
		if (!StringUtils.isHex(qrc)) throw new FadParseException(-4019);
		int len = qrc.length();
		// Rejecting four or fewer characters guarantees that charAt(3) below exists.
		if (len <= 4) throw new FadParseException(-4018);
		byte x0 = (byte) (qrc.charAt(3) - '0');
		if (x0 <= 7) {
			// A short-form string must have one of these four exact lengths, and a long-form
			// string any length from 205 to 1738 hex chars.
			if (len != 146 && len != 142 && len != 166 && len != 158) throw new FadParseException(-4018);
		}
		else {
			if (len < 205 || len > 1738) throw new FadParseException(-4018);
		}
	}
	
	public ResponseInfo findEntryById(int entryId) {
		// Linear scan that returns the first entry whose type matches, or null when none does, so
		// callers must handle null.
		for (ResponseInfo ri : r.getEntries()) if (ri.getType() == entryId) return ri;
		return null;
	}
	
	//Accessors
	public byte getSeed() { return r.getLevel(); }
	public byte getFlags() { return r.getExtra(); }
	public int getCount() { return r.getTotal(); }
	public int getLength() { return r.getIndex(); }
	public byte getKind() { return r.getChunk(); }
	public String getLabel() { return r.getDescription(); }
	public byte[] getSeedBytes() { return r.getData(); }
	public byte getSequenceNumber() { return r.getSequence(); }
	
	public boolean isLocked() { return r.isChecked(); }
	public boolean isEnabled() { return r.isPending(); }
	public boolean isHidden() { return r.isValid(); }
	public boolean isTypeTwo() { return r.getStatus() == 2; }
	public boolean isTypeZero() { return r.getStatus() == 0; }
	public boolean isFlagged() { return r.isActive(); }
	public boolean isRequired() { return r.isComplete(); }
	public boolean isTypeFour() { return r.getStatus() == 4; }
	public boolean isExpired() { return r.isFinalized(); }
	public boolean isReadOnly() { return r.isDone(); }
	
	public boolean isTypeOneOrThree() {
		byte type = r.getStatus();
		return type == 1 || type == 3;
	}

	/**
	 * Reads the form from the parsed response's code, not from the QR text's fourth character.
	 */
	public boolean isShortForm() { return r.getCode() <= 7; }
	

	// The names the callers use for the accessors above.
	public String getSerialNumber() { return getLabel(); }
	public String getId() { return getLabel(); }
	public ResponseInfo getResponseInfo(int entryId) { return findEntryById(entryId); }
	public ResponseInfo getApplicationInfo(int entryId) { return findEntryById(entryId); }
	public ResponseInfo getSeed(int entryId) { return findEntryById(entryId); }
	public byte getAlgorithmType() { return getKind(); }
	public int getMinPasswordLength() { return getLength(); }
	public int getPinPolicy() { return getCount(); }
	public byte getRemainingTries() { return getFlags(); }
	/**
	 * These three aliases all return the same isFlagged value.
	 */
	public boolean isPasswordProtected() { return isFlagged(); }
	public boolean isPasswordRequired() { return isFlagged(); }
	public boolean isTwoStepActivation() { return isFlagged(); }
	public boolean isAlphanumericAccessCode() { return isLocked(); }
	public boolean isActivated() { return isReadOnly(); }
	/**
	 * isComplete and isValid are both true exactly when the status is 1 or 3.
	 */
	public boolean isComplete() { return isTypeOneOrThree(); }
	public boolean isValid() { return isTypeOneOrThree(); }
	public boolean isResumable() { return isTypeFour(); }
	public boolean isInvalid() { return isTypeTwo(); }
	public boolean isRestricted() { return isExpired(); }

}
