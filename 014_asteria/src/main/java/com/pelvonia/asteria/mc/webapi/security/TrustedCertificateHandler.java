/*
 * Serves trusted certificates. Every alias maps to the single trusted key store and its path from
 * the CertificateManager. Alias attributes and CSR file names are not supported. The constructor
 * is protected, so only this package or a subclass can create the handler.
 */
package com.pelvonia.asteria.mc.webapi.security;

import com.pelvonia.asteria.security.cert.CertificateException;
import com.pelvonia.asteria.security.cert.CertificateManager;

import java.security.KeyStore;

public class TrustedCertificateHandler extends AbstractCertificateHandler {
	protected TrustedCertificateHandler(CertificateManager certManager) {
		super(certManager);
	}

	@Override
	protected KeyStore getKeyStore(String alias) throws CertificateException {
		// The alias is ignored, so every lookup shares one store.
		return _certManager.getTrustedKeyStore();
	}

	@Override
	protected String getKeyStorePath(String alias) {
		return _certManager.getTrustedStorePath();
	}

	@Override
	protected String getAliasAttributeName() {
		// Any base-class path that needs an alias attribute or a CSR file name fails here with
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	protected String getCsrFileName(String alias) {
		throw new UnsupportedOperationException();
	}
}
