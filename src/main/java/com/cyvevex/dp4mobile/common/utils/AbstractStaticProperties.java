package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Similar to the java.util.Properties class.
 */
public abstract class AbstractStaticProperties extends Hashtable<String, String> {

	private static final long serialVersionUID = -1684735638319855339L;

	/**
	 * Instance
	 */
	protected static AbstractStaticProperties instance;

	public static AbstractStaticProperties getInstance() {
		if (instance == null)
			throw new IllegalStateException("AbstractStaticProperties not initialized");

		return instance;
	}

	protected abstract InputStream openStream()
			throws ControllerException;


	private void parseLine(final byte[] line, int length) {

		if (length > 640) {
			length = 640;
		}

		String str = "";

		try {
			str = new String(line, 0, length, "UTF-8");
		} catch (Exception e) {
			str = new String(line, 0, length);
		}
		str = str.trim();

		if (str.length() == 0 || str.charAt(0) == '#') {
			return;
		}

		int index = str.indexOf('=');
		if (index == -1) {
			throw new IllegalArgumentException();
		}

		String key = str.substring(0, index).trim();
		str = str.substring(index + 1).trim();
		// Try to interpret \\u0000 type steps.
		int offset;
		final StringBuffer outBuffer = new StringBuffer();
		do {
			offset = str.indexOf("\\u");
			if (offset != -1) { // take care of chars before \\u0000
				outBuffer.append(str.substring(0, offset));
				try {
					outBuffer.append((char) Integer.parseInt(str.substring(
							offset + 2, offset + 6), 16));
					str = str.substring(offset + 6);
				} catch (final StringIndexOutOfBoundsException e) {
					break;
				} catch (final NumberFormatException e) {
					break;
				}
			} else {
				outBuffer.append(str);
			}
		} while (offset != -1);

		put(key, outBuffer.toString());
	}


	public void load(final InputStream inStream) throws IOException {
		final byte[] line = new byte[640]; // storage of lines to be placed
		// into properties

		int offsetInLine = 0;

		while (true) {

			final int currentByte = inStream.read();

			if (currentByte == -1) {
				parseLine(line, offsetInLine);
				break;
			} else {

				if (currentByte == 10 || currentByte == 13
						|| offsetInLine >= 640) {
					parseLine(line, offsetInLine);
					offsetInLine = 0;
				} else if (currentByte == 35) {
					int c1;
					do {
						c1 = inStream.read();
					} while (c1 != -1 && c1 != 13 && c1 != 10);
					parseLine(line, offsetInLine);
					offsetInLine = 0;
					if (c1 == -1) {
						break;
					}
				} else if (currentByte == 92 && offsetInLine < 638) {

					boolean performedTranslation = true;

					int nextByte;

					nextByte = inStream.read();
					if (nextByte == 92) {
						line[offsetInLine] = 92;
					} else if (nextByte == 110) {
						line[offsetInLine] = 10;
					} else if (nextByte == 114) {
						line[offsetInLine] = 13;
					} else if (nextByte == 116) {
						line[offsetInLine] = 9;
					} else if (nextByte == 35) {
						line[offsetInLine] = 35;
					} else if (nextByte == 117) {
						// the whole \\uXXXX sequence is copied only when it fits
						if (offsetInLine < 634) {
							line[offsetInLine] = 92;
							line[offsetInLine + 1] = 117;
							inStream.read(line, offsetInLine + 2, 4);
							offsetInLine += 5;
						}
					} else {
						performedTranslation = false;
					}

					if (performedTranslation) {
						offsetInLine += 1;
					} else if (nextByte == -1) {
						// end of stream right after a backslash: the pending line is dropped
						break;
					}
				} else {
					line[offsetInLine] = (byte) currentByte;
					offsetInLine += 1;
				}
			}

		}
	}

	/**
	 * Loads the properties from the stream supplied by the instance.
	 */
	public void loadProperties()
			throws ControllerException {

		InputStream is = null;

		try {
			is = instance.openStream();
			instance.load(is);
		} catch (final Exception e) {
			throw new ControllerException("An internal error occured", e);

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (final IOException e) {
					// What can be done?
					// Do nothing
				}
			}
		}
	}

	static public String getProperty(final String key) {
		return getInstance().get(key);
	}


}
