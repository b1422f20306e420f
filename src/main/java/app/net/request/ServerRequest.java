package app.net.request;

public class ServerRequest {

	private int priority;
	private String url;
	private String method = "GET";
	private String body;

	/**
	 * Defaults to the platform's normal thread priority until set otherwise.
	 */
	public ServerRequest() {
		this.setPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
	}

	public int getPriority() {
		return priority;
	}

	public String getMethod() {
		return method;
	}

	public String getBody() {
		return body;
	}

	public String getUrl() {
		return url;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * 将优先级设为 1，参数不参与判断.
	 *
	 * @param isHigh 未使用
	 */
	public void setHighPriority(boolean isHigh) {
		this.priority = 1;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Field-by-field copy. The String fields are shared, which is harmless because strings are
	 * immutable.
	 */
	public ServerRequest copy() {
		ServerRequest copied = new ServerRequest();
		copied.method = this.method;
		copied.url = this.url;
		copied.body = this.body;
		copied.priority = this.priority;
		return copied;
	}

	// The names the flows use for the same members: the content is the body (an XML content is
	// marked with setContentOverridden, which sets the XML content type 1 like setHighPriority),
	// and the text cut together with the URL is the body as well.

	public void setContent(String content) {
		setBody(content);
	}

	public void setContentOverridden(boolean overridden) {
		setHighPriority(overridden);
	}

	public String getDisplayText() {
		return getBody();
	}

	public void setDisplayText(String text) {
		setBody(text);
	}

	public ServerRequest createRequest() {
		return copy();
	}
}
