/*
 * Encrypts the input MIME part for one partner. execute finds the partner certificate named by
 * RecipientCert and turns EncryptAlgorithm into an OID. If SenderCert is set, it also adds the
 * sender's own certificate from their keystore, so the message is encrypted to both. It then calls
 * SMIMEUtil.encryptPart, sets the configured extra headers on the result and writes it out. All
 * lookups and the algorithm check come before encryption, so a bad setting fails with its own code
 * before any encryption work starts.
 */
package com.pelvonia.asteria.flowlibrary2.component.smime;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.security.pkcs.PKCS7Exception;
import com.pelvonia.asteria.security.pkcs.SMIMEUtil;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.RawPart;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class SmimeEncryptComponent extends SmimeEncoderComponent
{
	//Properties
	protected StringProperty _recipientCertProp = new StringProperty(PROP_RECIPIENT_CERT, true, true);
	protected StringProperty _senderCertProp = new StringProperty(PROP_SENDER_CERT, false, true);
	protected StringProperty _encryptAlgorithmProp = new StringProperty(PROP_ENCRYPT_ALGORITHM, true, true);

	public static final String COMPONENT_NAME = "SMIMEEncrypt";

	public String getComponentName(){ return COMPONENT_NAME; }

	public SmimeEncryptComponent()
	{
		registProperty(_recipientCertProp);
		registProperty(_senderCertProp);
		registProperty(_encryptAlgorithmProp);
	}

	public boolean execute(ExecuteContext context) throws FlowException
	{
		initUserStore(context);

		RawPart org = getInputStreamByPart(context);

		ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();

		// The recipient certificate always comes first in the list, and the sender certificate,
		// when present, is added after it.
		X509Certificate recipientCert = getRecipientCertificate(_recipientCertProp.strValue());
		certs.add(recipientCert);

		// Checked before the sender lookup and before encryption, so an unknown algorithm name
		// fails early with ERR_INVALID_ALGORITHM.
		String algorithm = getEncryptAlgorithm(_encryptAlgorithmProp.strValue());

		// When SenderCert is unset, only the partner can decrypt the result.
		if (!_senderCertProp.isNull())
		{
			X509Certificate senderCert = getMyCertificate(_senderCertProp);
			certs.add(senderCert);
		}

		Part encrypted = null;

		try
		{
			encrypted = SMIMEUtil.encryptPart(org, certs.toArray(new X509Certificate[certs.size()]), algorithm);
		}
		catch(CertificateException e)
		{
			// The error names the RecipientCert value even when the sender certificate caused the
			// failure.
			throw new ComponentExceptionByMessageCode(this, ERR_INVALID_RECIPIENT_CERT, _recipientCertProp.strValue(), recipientCert.toString(), e.getMessage());
		}
		catch(PKCS7Exception e)
		{
			throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_ENCRYPT, e.getMessage());
		}

		// Headers are set on the outer encrypted part after encryption, so they stay readable and
		// are not part of the encrypted content.
		setAdditionalHeaders(encrypted);

		setOutputStream(encrypted);

		return true;
	}
}
