/*
 * Accepts a server chain only if the platform's default trust managers accept it and the leaf
 * certificate's public key matches one of the configured PEM keys. Client chains are not checked.
 */
package device;

import android.util.Base64;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.managers.AbstractCustomizationManager;
import org.bouncycastle.util.Arrays;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL handler with some public key pinning.
 */
public final class PublicKeyPinningTrustManager implements X509TrustManager
{
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
	{
		// Nothing to check for clients
	}

	@Override
	public void checkServerTrusted(X509Certificate[] x509Certificates, String authType)
			throws CertificateException
	{
		if (x509Certificates == null)
			throw new CertificateException("checkServerTrusted: X509Certificate array is null");

		if (x509Certificates.length <= 0)
			throw new CertificateException("checkServerTrusted: X509Certificate is empty");

		try
		{
			// A null KeyStore loads the platform's default trust store. Any failure from those
			// managers is rethrown as CertificateException.
			TrustManagerFactory trustFactory = TrustManagerFactory.getInstance("X509");
			trustFactory.init((KeyStore) null);

			for (TrustManager trustManager : trustFactory.getTrustManagers())
				((X509TrustManager) trustManager).checkServerTrusted(x509Certificates, authType);
		}
		catch (Exception ex)
		{
			throw new CertificateException(ex);
		}

		List<String> cert;

		try
		{
			// Keys come from the active customization. A read failure, a null list or an empty
			// list rejects the connection.
			cert = AbstractCustomizationManager.getInstance().readDecryptedNames();
		}
		catch (ControllerException e)
		{
			throw new CertificateException("checkServerTrusted: Not possible to access public cert files.");
		}

		if (cert == null || cert.size() == 0)
			throw new CertificateException("checkServerTrusted: No public cert available.");

		for (String currentKey : cert)
		{
			String certificatePEMString;

			// All whitespace is stripped first, so the markers are compared without spaces and
			// line breaks in the Base64 do not matter. A badly formatted entry rejects the chain
			// at once, even if a later entry would match.
			currentKey = currentKey.replaceAll("\\s|\\r|\\n", "");

			if (!currentKey.startsWith("-----BEGINPUBLICKEY-----") || !(currentKey.endsWith("-----ENDPUBLICKEY-----")))
				throw new CertificateException("checkServerTrusted: Hardcoded public key wrong format");

			certificatePEMString = currentKey.replace("-----BEGINPUBLICKEY-----", "");
			certificatePEMString = certificatePEMString.replace("-----ENDPUBLICKEY-----", "");

			byte[] derDecoded = Base64.decode(certificatePEMString.getBytes(), Base64.DEFAULT);

			// Only the leaf at index 0 is compared, byte for byte against its encoded public key,
			// and the first match accepts.
			if (Arrays.areEqual(derDecoded, x509Certificates[0].getPublicKey().getEncoded()))
				return;
		}

		throw new CertificateException("checkServerTrusted: Expected public key not found");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return null;
	}
}
