/*
 * CertificateManager for the SSL server role: every name maps to the server key store file, the
 * trusted store is the file named KSN_SSLCLT_TRUSTED_CA_CERTS, and there is no partner store. Its
 * password manager is installed after the parent constructor has run. The main method is a manual
 * check that prints key, certificate, chain and store details for one alias and terminates the AAC
 * client in finally.
 */
package com.pelvonia.asteria.security.cert;

import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.security.aac.AACClient;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.cert.util.AACClientManager;

public class SSLServerCertificateManager extends SystemCertificateManager
{
	public SSLServerCertificateManager(User user) throws CertificateException
	{
		super(user);
		setPasswordManager(new SSLServerStorePasswordManager(user, false));
	}

	@Override
	protected String getKeyStoreFileName(String name)
	{
		// The name is ignored, but CertificateManager caches by name, so each distinct name reads
		// this same file once more.
		return KSN_SSLSVR_CERT;
	}

	@Override
	protected String getPartnerStoreFileName() {
		// With no partner store, getPartnerCertificate returns null and getAllPartnerCertificates
		// returns an empty array.
		return null;
	}

	@Override
	protected String getTrustedStoreFileName() {
		return KSN_SSLCLT_TRUSTED_CA_CERTS;
	}

	public static void main(String[] args) throws Exception
	{
		PathManager.initialize("c:\\Program Files\\asteria3fdxsnode");
		AACClient aac = AACClientManager.getAACClient();
		try
		{
			User user = aac.getUser("/fdxs", "asu", new Password("".toCharArray()));
			SSLServerCertificateManager cm = new SSLServerCertificateManager(user);
			System.out.println("private key = " + cm.getPrivateKey("asteriasv").getAlgorithm());
			System.out.println("cert = " + cm.getCertificate("asteriasv").toString());
			System.out.println("chain = " + cm.getCertificateChain("asteriasv").length);
			System.out.println("partner = " + cm.getAllPartnerCertificates().length);
			System.out.println("trusted = " + cm.getTrustedCertificates().length);
		}
		finally
		{
			aac.terminate();
		}
	}
}
