/*
 * Sends one ServerRequest over HttpURLConnection and wraps the status, response stream and a
 * content kind in an HttpResponse. openConnection calls sendRequest up to twice, retrying once on
 * a non-2xx status or an exception. sendRequest stores the connection and stream in fields that
 * releaseResources later closes, and each call overwrites them, so the caller must release after
 * reading the response. For HTTPS with multi-device enabled, the connection verifies the server
 * through PublicKeyPinningTrustManager.
 */
package device;

import android.util.Base64;

import app.auth.AbstractNetworkManager;
import app.net.request.ServerRequest;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import response.HttpResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Android HTTP transport with optional public key pinning.
 */
public class HttpTransport extends AbstractNetworkManager
{
	private HttpURLConnection connection = null;
	private InputStream responseStream;

	private HttpResponse sendRequest(ServerRequest request, String deviceSerial)
		throws IOException, KeyManagementException, NoSuchAlgorithmException
	{
		URL url = new URL(request.getUrl());

		connection = (HttpURLConnection) url.openConnection();
		// Connecting and reading each time out after 60 seconds.
		connection.setConnectTimeout(60000);
		connection.setReadTimeout(60000);
		connection.setRequestMethod(request.getMethod());

		String contentType = null;

		// Pinning applies only when the URL starts with https and the active profile enables
		// multi-device; otherwise the platform's default trust checks apply.
		if (request.getUrl().startsWith("https") &&
				AbstractCustomizationManager.getActiveProfile().getActivationSettings().isMultiDeviceEnabled())
		{
			HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
			TrustManager[] trustManagers = new TrustManager[] {
				new PublicKeyPinningTrustManager()
			};
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagers, null);
			httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
		}

		if ("POST".equals(request.getMethod()))
		{
			// Priority picks the body format: 0 is form-encoded, 1 is XML, and 2 is JSON with
			// Basic auth made from the device serial and an empty password, e.g. serial abc
			// encodes abc:. Any other value leaves Content-Type null.
			switch (request.getPriority())
			{
				case 0:
					contentType = "application/x-www-form-urlencoded; charset=utf-8";
					break;
				case 1:
					contentType = "application/xml; charset=utf-8";
					break;
				case 2:
					String encoded = Base64.encodeToString((deviceSerial + ":").getBytes(), Base64.NO_WRAP);
					connection.setRequestProperty("Authorization", "Basic " + encoded);
					contentType = "application/json; charset=utf-8";
					break;
			}

			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			connection.setRequestProperty("Accept", "*/*");

			String body = request.getBody();

			// With a null body no output stream is opened, though the POST headers are still set.
			if (body != null)
			{
				OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
				outputStream.write(body.getBytes("UTF-8"));
				outputStream.flush();
				outputStream.close();
			}
		}

		// getInputStream throws IOException for error statuses, which the catch in openConnection
		// turns into a retry.
		responseStream = new BufferedInputStream(connection.getInputStream());

		int responseType;
		String responseContentType = connection.getContentType();

		// A missing or XML content type maps to 1, JSON to 2, and anything else to 0. For example,
		// application/json; charset=utf-8 gives 2.
		if (responseContentType == null ||
			responseContentType.contains("xml"))
			responseType = 1;
		else if (responseContentType.contains("json"))
			responseType = 2;
		else
			responseType = 0;

		return new HttpResponse(connection.getResponseCode(), responseStream, responseType);
	}

	@Override
	protected void releaseResources() throws ControllerException
	{
		if (responseStream != null)
		{
			try
			{
				responseStream.close();
			}
			catch (IOException e)
			{
				throw new ControllerException("Unable to finalize the HTTP request.", e);
			}
		}

		if (connection != null)
		{
			connection.disconnect();
			// Nulled so a second release call skips disconnect.
			connection = null;
		}
	}

	@Override
	protected HttpResponse openConnection(ServerRequest request, String deviceSerial)
		throws IOException, KeyManagementException, NoSuchAlgorithmException
	{
		HttpResponse response = null;
		int retry = 0;

		// At most two attempts. A 2xx status breaks out, a non-2xx response on the last attempt is
		// returned as is, and an exception on the last attempt is rethrown.
		while (retry <= 1)
		{
			try
			{
				response = sendRequest(request, deviceSerial);

				boolean success = response.getStatusCode() >= 200 &&
					response.getStatusCode() <= 299;

				if (success)
					break;
			}
			catch (Exception e)
			{
				if (retry == 1)
					throw e;
			}

			retry++;
		}

		return response;
	}

	public static void install()
	{
		AbstractNetworkManager.instance = new HttpTransport();
	}
}
