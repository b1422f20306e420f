package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void hexCodecRoundTripsAndDecodesIntoAnOffset() {
		byte[] data = { 0x00, 0x7F, (byte) 0x80, (byte) 0xFF, 0x0A };
		// toHex writes upper case, and fromHex also takes lower case.
		assertEquals("007F80FF0A", StringUtils.toHex(data));
		assertArrayEquals(data, StringUtils.fromHex("007f80ff0a"));

		byte[] table = new byte[6];
		// decodeHexInto returns the bytes it wrote (2, then 3). Their sum, 5, is the next free
		// offset, and byte 5 is left at 0.
		int offset = StringUtils.decodeHexInto("0102", table, 0);
		offset += StringUtils.decodeHexInto("A0B0C0", table, offset);
		assertEquals(5, offset);
		assertArrayEquals(new byte[] { 1, 2, (byte) 0xA0, (byte) 0xB0, (byte) 0xC0, 0 }, table);
	}

	@Test
	public void aesEncryptIsTheStandardCipher() {
		// FIPS-197 appendix C.1
		byte[] key = StringUtils.fromHex("000102030405060708090A0B0C0D0E0F");
		byte[] plain = StringUtils.fromHex("00112233445566778899AABBCCDDEEFF");
		// Algorithm 3 with mode 1, the whole-block mode, takes no IV. One 16-byte block gives one
		// block of output.
		OperationResult result = StringUtils.encrypt((byte) 3, (byte) 1, key, null, plain);
		assertEquals(0, result.getCode());
		assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", StringUtils.toHex(result.getData()));
	}

	@Test
	public void everyAlgorithmAndModeDecryptsWhatItEncrypted() {
		byte[] key16 = StringUtils.fromHex("0123456789ABCDEFFEDCBA9876543210");
		byte[] key8 = Arrays.copyOf(key16, 8);
		byte[] iv8 = StringUtils.fromHex("1122334455667788");
		byte[] iv16 = StringUtils.fromHex("00112233445566778899AABBCCDDEEFF");
		// 32 bytes: two AES blocks or four DES blocks, so the block modes need no padding.
		byte[] blocks = "sixteen byte msgsixteen byte msg".getBytes();
		// 31 bytes, not a block multiple. Only the two stream modes take it.
		byte[] odd = "any length for the stream modes".getBytes();
		// {algorithm, mode}: DES CBC and 3DES CBC as the token engine calls them, AES CFB8 and CTR
		// as the secure storage does.
		Object[][] cases = {
				{ (byte) 1, (byte) 2, key8, iv8, blocks },
				{ (byte) 2, (byte) 2, key16, iv8, blocks },
				{ (byte) 2, (byte) 1, key16, null, blocks },
				{ (byte) 3, (byte) 2, key16, null, blocks },
				{ (byte) 3, (byte) 3, key16, iv16, odd },
				{ (byte) 3, (byte) 4, key16, iv16, odd } };
		for (Object[] c : cases) {
			String name = "algorithm " + c[0] + " mode " + c[1];
			byte[] plain = (byte[]) c[4];
			OperationResult enc = StringUtils.encrypt((Byte) c[0], (Byte) c[1], (byte[]) c[2], (byte[]) c[3], plain);
			assertEquals(name, 0, enc.getCode());
			// The output has the input's length: no padding is added in any mode.
			assertEquals(name, plain.length, enc.getData().length);
			assertFalse(name, Arrays.equals(plain, enc.getData()));
			OperationResult dec = StringUtils.decrypt((Byte) c[0], (Byte) c[1], (byte[]) c[2], (byte[]) c[3], enc.getData());
			assertEquals(name, 0, dec.getCode());
			assertArrayEquals(name, plain, dec.getData());
		}
	}

	@Test
	public void cipherErrorsComeBackAsCodes() {
		byte[] key = new byte[16];
		// Algorithm 5, none of those used above, gives -4201.
		assertEquals(-4201, StringUtils.encrypt((byte) 5, (byte) 1, key, null, new byte[16]).getCode());
		// A null key is reported as -4203 instead of throwing.
		assertEquals(-4203, StringUtils.decrypt((byte) 3, (byte) 2, null, null, new byte[16]).getCode());
		// ECB and CBC take whole blocks only
		assertEquals(-4299, StringUtils.encrypt((byte) 3, (byte) 1, key, null, new byte[15]).getCode());
	}

	@Test
	public void deriveKeyIsPbkdf2OverTheMac() {
		// Mac 3, 2 iterations, 32-byte output.
		OperationResult result = StringUtils.deriveKey((byte) 3, "password".getBytes(), "salt".getBytes(), 2, 32);
		assertEquals(0, result.getCode());
		assertEquals("AE4D0C95AF6B46D32D0ADFF928F06DD02A303F8EF3C251DFD6E2D85A95474C43", StringUtils.toHex(result.getData()));
		// An empty PIN is a valid password, and a longer key takes a second block.
		result = StringUtils.deriveKey((byte) 3, new byte[0], "salt".getBytes(), 3, 40);
		assertEquals("5DDF839AFA2D5FB4BE56E1A0F48917617559BEF61EC122BFCA1C7F75AC8F401D060B470B70403497", StringUtils.toHex(result.getData()));
	}

	@Test
	public void passwordCharacterRules() {
		assertTrue(StringUtils.isNumeric("0123456789"));
		assertFalse(StringUtils.isNumeric("1234a"));
		// A space is refused like a letter.
		assertFalse(StringUtils.isNumeric("12 34"));
		assertTrue(StringUtils.isAlphanumeric("Abc123xyZ"));
		assertFalse(StringUtils.isAlphanumeric("abc-123"));
		// "é" counts as a letter for Character but is refused here: only ASCII letters and digits
		// pass.
		assertFalse(StringUtils.isAlphanumeric("caf\u00e9"));
	}
}
