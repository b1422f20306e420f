/*
 * Writer that sends each completed line to the debug log under the given tag.
 */
package app.log;

import android.util.Log;

import java.io.Writer;

public class LogWriter extends Writer {

	private final String logTag;
	private StringBuilder buffer = new StringBuilder(128);

	public LogWriter(String tag) {
		logTag = tag;
	}

	/**
	 * Newlines end a line and are not logged, and an empty buffer logs nothing, so blank lines
	 * vanish. For the input a, newline, newline, b, only a is logged until flush or close emits b.
	 */
	private void flushLine() {
		if (buffer.length() > 0) {
			String buf = buffer.toString();
			Log.d(logTag, buf);
			buffer.delete(0, buffer.length());
		}
	}

	@Override
	public void close() {
		flushLine();
	}

	@Override
	public void flush() {
		flushLine();
	}

	@Override
	public void write(char[] cbuf, int off, int len) {
		for (int i = 0; i < len; i++) {
			char c = cbuf[off + i];
			if (c == '\n') {
				flushLine();
			} else {
				buffer.append(c);
			}
		}
	}
}
