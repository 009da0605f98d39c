/*
 * Serves the program's own certificates. Each alias gets its own key store from the
 * CertificateManager. The concrete manager type decides the alias attribute name and the CSR file
 * name, covering SSL server, SSL client and user managers.
 */
package com.pelvonia.asteria.mc.webapi.security;

import com.pelvonia.asteria.security.cert.CertificateException;
import com.pelvonia.asteria.security.cert.CertificateManager;
import com.pelvonia.asteria.security.cert.SSLClientCertificateManager;
import com.pelvonia.asteria.security.cert.SSLServerCertificateManager;
import com.pelvonia.asteria.security.cert.UserCertificateManager;
import com.pelvonia.asteria.security.cert.reader.CertificateReadException;

import java.io.FileNotFoundException;
import java.security.KeyStore;

public class MyCertificateHandler extends AbstractCertificateHandler {
	public MyCertificateHandler(CertificateManager certManager) {
		super(certManager);
	}
	
	@Override
	protected KeyStore getKeyStore(String alias) throws CertificateException {
		try {
			// Read errors are wrapped in CertificateException. A missing key store file instead
			// makes the result null, which callers must handle.
			return _certManager.getKeyStore(alias);
		} catch (CertificateReadException e) {
			throw new CertificateException(e);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	protected String getKeyStorePath(String alias) {
		return _certManager.getKeyStorePath(alias);
	}

	@Override
	protected String getAliasAttributeName() {
		if(_certManager instanceof SSLServerCertificateManager) {
			return "server_aliases";
		} else if(_certManager instanceof SSLClientCertificateManager) {
			return "client_aliases";
		}
		
		// Every other manager type, UserCertificateManager included, gets an empty attribute name.
		return "";
	}
	
	@Override
	public String getCsrFileName(String alias) {
		if(_certManager instanceof SSLServerCertificateManager) {
			// The alias is joined without a separator, so alias "web" gives "webmy_server.csr".
			// The user case below gives "web_user.csr".
			return alias + "my_server.csr";
		} else if(_certManager instanceof SSLClientCertificateManager) {
			return alias + "my_client.csr";
		} else if(_certManager instanceof UserCertificateManager) {
			return alias + "_user.csr";
		}

		// An unrecognized manager type yields an empty file name rather than an error.
		return "";
	}
}
