package response;

import java.io.InputStream;

/**
 * What the transport hands back for one request: the HTTP status, the open body stream and the
 * body format (0 name=value text, 1 XML, 2 JSON). The stream stays owned by the transport, which
 * closes it in releaseResources.
 */
public class HttpResponse {

	private final int statusCode;
	/**
	 * Not closed here; closing is left to releaseResources of the transport.
	 */
	private final InputStream inputStream;
	/**
	 * 0, 1 or 2 as in the class comment; the value is not checked.
	 */
	private final int format;

	public HttpResponse(int statusCode, InputStream inputStream, int format) {
		this.statusCode = statusCode;
		this.inputStream = inputStream;
		this.format = format;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public int getFormat() {
		return format;
	}
}
