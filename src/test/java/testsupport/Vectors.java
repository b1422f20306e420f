package testsupport;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Static vectors for the tests, built in MessageCodec's tag layout (version 8) with a made-up key:
 * an application 1 that is time based and an application 2 that is event based.
 */
public final class Vectors {

	public static final int TIME_APP = 1;
	public static final int EVENT_APP = 2;

	private Vectors() {
	}

	/**
	 * Version 8 static vector: a password of 4 to 8 characters checked by hash, 3 tries, weak
	 * passwords refused, a 16-digit activation code. The setting with tag missingTag is left out.
	 */
	public static byte[] staticVector(int missingTag) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		tag(body, 1, "ABC".getBytes(StandardCharsets.US_ASCII));
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (17 * i + 5);
		}
		tag(body, 2, key);
		int[][] settings = {{3, 1}, {4, 4}, {5, 8}, {6, 0}, {7, 1}, {8, 3}, {9, 1}, {10, 0}, {11, 2}, {12, 0},
				{14, 1}, {15, 0}, {16, 0}, {60, 0}};
		for (int[] setting : settings) {
			if (setting[0] != missingTag) {
				tag(body, setting[0], new byte[] {(byte) setting[1]});
			}
		}
		tag(body, 17, entry(TIME_APP, 0x0000040F));
		tag(body, 17, entry(EVENT_APP, 0x00000100));
		byte[] tags = body.toByteArray();
		byte[] vector = new byte[tags.length + 4];
		vector[0] = 1;
		vector[1] = 8;
		vector[2] = (byte) (tags.length >> 8);
		vector[3] = (byte) tags.length;
		System.arraycopy(tags, 0, vector, 4, tags.length);
		return vector;
	}

	/**
	 * An active application giving 8 decimal digits, with the policy flags given.
	 */
	private static byte[] entry(int number, int flags) {
		ByteArrayOutputStream entry = new ByteArrayOutputStream();
		int[][] fields = {{19, 1}, {18, 0}, {20, number}, {24, 0}, {22, 0}, {41, 8}, {42, 0}, {43, 0}, {44, 0}};
		for (int[] field : fields) {
			tag(entry, field[0], new byte[] {(byte) field[1]});
		}
		tag(entry, 21, ("APPLICATION" + number).getBytes(StandardCharsets.US_ASCII));
		tag(entry, 23, new byte[] {(byte) (flags >> 24), (byte) (flags >> 16), (byte) (flags >> 8), (byte) flags});
		return entry.toByteArray();
	}

	private static void tag(ByteArrayOutputStream out, int tag, byte[] value) {
		out.write(tag);
		out.write(value.length);
		out.write(value, 0, value.length);
	}
}
