package cl.pelnorex.desktopfx.jee;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This class is used when an SSL connection checks certificates against the platform's default trust store.
 */
final class LenientTrustManager 
implements X509TrustManager 
{

	/**
	 * @param chain
	 *           The client certificate chain.
	 * @param authType
	 *           The authentication type.
	 * @throws CertificateException
	 */
	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType)
	throws CertificateException 
	{
		// Check params
		if (chain == null || chain.length == 0)
			throw new IllegalArgumentException("chain is null or empty");
		// Null or empty arguments throw IllegalArgumentException rather than CertificateException,
		// before any trust store lookup.
		if (authType == null || authType.isEmpty())
			throw new IllegalArgumentException("authType is null or empty");
		platformTrustManager().checkClientTrusted(chain, authType);
	}

	/**
	 * @param chain
	 *           The server certificate chain.
	 * @param authType
	 *           The authentication type.
	 * @throws CertificateException
	 */
	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType)
	throws CertificateException 
	{
		// Check params
		if (chain == null || chain.length == 0)
			throw new IllegalArgumentException("chain is null or empty");
		if (authType == null || authType.isEmpty())
			throw new IllegalArgumentException("authType is null or empty");
		platformTrustManager().checkServerTrusted(chain, authType);
	}

	/**
	 * Obtains the platform's default X509 trust manager.
	 * 
	 * @return the default trust manager
	 * @throws CertificateException
	 *           If no default trust manager is available.
	 */
	private static X509TrustManager platformTrustManager()
	throws CertificateException 
	{
		try 
		{
			// A new factory is built on every check. Initialising it with a null KeyStore loads
			// the platform's default trust store.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);
			for (TrustManager tm : tmf.getTrustManagers())
				if (tm instanceof X509TrustManager)
					return (X509TrustManager)tm;
		}
		catch (GeneralSecurityException e) 
		{
			throw new CertificateException(e);
		}
		// Reached when the factory yields no X509 trust manager. Lookup failures are wrapped too,
		// so callers only see CertificateException.
		throw new CertificateException("No default X509 trust manager available");
	}

	/**
	 * Do not return any accepted issuers.
	 * 
	 * @return an empty array
	 */
	@Override
	public final X509Certificate[] getAcceptedIssuers() 
	{
		// An empty array advertises no accepted issuers to the peer.
		return new X509Certificate[0];
	}
}
