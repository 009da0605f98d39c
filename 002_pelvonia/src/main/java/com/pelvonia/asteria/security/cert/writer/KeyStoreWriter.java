/*
 * Stores a java.security.KeyStore into an output stream supplied by a subclass. The subclass sets
 * it eagerly through setOutputStream, or lazily by overriding initOutputStream, which
 * getOutputStream calls once before first use. write turns each checked exception from
 * KeyStore.store into a CertificateWriteException with a message id. close closes the stream only
 * if it was fetched, and ignores close errors.
 */
package com.pelvonia.asteria.security.cert.writer;

import com.pelvonia.asteria.security.cert.Constants;

import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public abstract class KeyStoreWriter implements Constants {
private OutputStream _os = null;
private boolean _isOutputStreamInitialized = false;

protected void initOutputStream() {
}

public void write(KeyStore keyStore, char[] password) throws CertificateWriteException {
	try {
		keyStore.store(this.getOutputStream(), password);
	} catch (KeyStoreException e) {
		throw new CertificateWriteException(2005, "JKS", e);
	} catch (NoSuchAlgorithmException e) {
		throw new CertificateWriteException(2102, e.getMessage(), e);
	} catch (CertificateException e) {
		throw new CertificateWriteException(2006, e.getMessage(), e);
	} catch (IOException e) {
		throw new CertificateWriteException(2006, e.getMessage(), e);
	}
}

public OutputStream getOutputStream() {
	// close clears this flag, so a later getOutputStream runs initOutputStream again.
	if (_isOutputStreamInitialized == false) {
		this.initOutputStream();
		_isOutputStreamInitialized = true;
	}

	return _os;
}

protected void setOutputStream(OutputStream os) {
	this._os = os;
}

public void close() {
	if (_isOutputStreamInitialized) {
		if (_os != null) {
            try {
                _os.close();
            }
            catch (IOException e) {
                // ignored explicitly
            }
        }
		
		_isOutputStreamInitialized = false;
	}
}
}
