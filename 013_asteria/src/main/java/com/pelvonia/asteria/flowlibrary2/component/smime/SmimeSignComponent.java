/*
 * Signs the incoming message as S/MIME and sends the signed part downstream. execute loads the
 * user store, reads the input as a RawPart and reads the SignatureType, SignerCert and
 * SignatureAlgorithm properties. It then fetches the keystore and private-key password for the
 * signer and hands everything to SMIMEUtil.signPart. Each checked exception from signing becomes a
 * component error with its own message code. Extra headers are added to the signed part before it
 * is written to the output.
 */
package com.pelvonia.asteria.flowlibrary2.component.smime;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.generic.pki.HomeUserManager;
import com.pelvonia.asteria.security.pkcs.NotSupportedException;
import com.pelvonia.asteria.security.pkcs.PKCS7Exception;
import com.pelvonia.asteria.security.pkcs.SMIMEUtil;
import com.pelvonia.imime.ContentParser;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.RawContentParser;
import com.pelvonia.imime.RawPart;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class SmimeSignComponent extends SmimeEncoderComponent {
	protected StringProperty _signatureTypeProp = 
		new StringProperty("SignatureType", true, true);
	protected StringProperty _signerCertProp = 
		new StringProperty("SignerCert", false, true);
	protected StringProperty _signatureAlgorithmProp = 
		new StringProperty("SignatureAlgorithm", false, true);

	public static final String COMPONENT_NAME = "SMIMESign";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public SmimeSignComponent() {
		registProperty(_signatureTypeProp);
		registProperty(_signerCertProp);
		registProperty(_signatureAlgorithmProp);
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		initUserStore(context);
		
		ContentParser cp = new RawContentParser();
		
		RawPart org = getInputStreamByPart(context);
		
		String signerCertName = _signerCertProp.strValue();
		String alg = getSignatureAlgorithm(_signatureAlgorithmProp.strValue());
		String signatureType = _signatureTypeProp.strValue();
		// Only the exact value "application/pkcs7-mime" gives an attached signature. Any other
		// value, such as "multipart/signed", gives a detached one.
		boolean attached = signatureType.equals("application/pkcs7-mime");
		
		KeyStore ks = getMyStore(_signerCertProp);
		// The key entry is always looked up under the fixed user-store alias. signerCertName only
		// selects the store and the password, not the alias.
		String alias = HomeUserManager.ALIAS_USER_STORE;
		char[] password = getMyPrivateKeyPassword(signerCertName);
		
		Part signed;
		// The signed part is produced with a RawContentParser. The catches map failures to message
		// codes: 11 bad key, 1 unsupported algorithm (carrying only alg), 14 certificate, 15
		// PKCS#7, 12 keystore, and 13 unrecoverable key (with the literal label "private key").
		try {
			signed = SMIMEUtil.signPart(org, alg, attached, ks, alias, 
				password, cp);
		} catch (InvalidKeyException e) {
			throw new ComponentExceptionByMessageCode(this, 
				"11", signerCertName, e.getMessage());
		} catch (NotSupportedException e) {
			throw new ComponentExceptionByMessageCode(this, "1", alg);
		} catch (CertificateException e) {
			throw new ComponentExceptionByMessageCode(this, 
				"14", signerCertName, e.getMessage());
		} catch (PKCS7Exception e) {
			throw new ComponentExceptionByMessageCode(this, 
				"15", e.getMessage());
		} catch (KeyStoreException e) {
			throw new ComponentExceptionByMessageCode(this, 
				"12", signerCertName, e.getMessage());
		} catch (UnrecoverableKeyException e) {
			throw new ComponentExceptionByMessageCode(this, 
				"13", "private key", signerCertName, e.getMessage());
		}
		
		// Headers must be added before setOutputStream, because setOutputStream serializes the
		// part.
		setAdditionalHeaders(signed);

		setOutputStream(signed);
		return true;
	}
}
