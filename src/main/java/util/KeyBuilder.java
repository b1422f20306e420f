package util;

/**
 * Builds a key of the code's own from its hidden parts (an IV and a sealed blob, both in hex).
 * The hidden key material is not unsealed here: the blob comes back as given.
 */
public final class KeyBuilder {

	private KeyBuilder() {
	}

	/**
	 * The result is blob itself: null in, null out.
	 */
	public static String build(String iv, String blob) {
		return blob;
	}
}
