/*
 * Decrypts an S/MIME enveloped message. execute loads the user store, parses the input as a MIME
 * part and classifies it with SMIMEUtil.testPart. Only the enveloped types are decrypted, using
 * the private key stored under the fixed user-store alias in the keystore named by RecipientCert
 * and the password the store keeps for that name. The decrypted part goes to the output connector,
 * and any other part type fails with ERR_NOT_ENVELOPED_DATA.
 */
package com.pelvonia.asteria.flowlibrary2.component.smime;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.generic.pki.HomeUserManager;
import com.pelvonia.asteria.security.pkcs.PKCS7Exception;
import com.pelvonia.asteria.security.pkcs.SMIMEUtil;
import com.pelvonia.imime.RawContentParser;
import com.pelvonia.imime.RawPart;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;

public class SmimeDecryptComponent extends SmimeComponentBase
{
	//Error codes
	public static final String ERR_NOT_ENVELOPED_DATA	= "101";
	public static final String ERR_FAILED_TO_DECRYPT	= "102";

	//Property names
	private static final String PROP_RECIPIENT_CERT = "RecipientCert";

	//Properties
	protected StringProperty _recipientCertProp = new StringProperty(PROP_RECIPIENT_CERT, false, true);

	public static final String COMPONENT_NAME = "SMIMEDecrypt";

	public String getComponentName(){ return COMPONENT_NAME; }

	public SmimeDecryptComponent()
	{
		// Registering the property makes RecipientCert visible to the flow engine; it is read in
		// execute.
		registProperty(_recipientCertProp);
	}

	public boolean execute(ExecuteContext context) throws FlowException
	{
		// Must run first: getMyStore and getMyPrivateKeyPassword below read the store that this
		// call sets up.
		initUserStore(context);

		RawPart org = getInputStreamByPart(context);

		RawPart decrypted = null;

		int type = SMIMEUtil.testPart(org);
		switch(type)
		{
		//enveloped data types
		case 1:
		case 6:
			String recipientCertName = _recipientCertProp.strValue();
			context.debugInfo("recipientCertName = "+recipientCertName);
			// Called before the password lookup, so an empty RecipientCert fails here with
			// ERR_KEYSTORE_NAME_NOT_SET and never reaches a password lookup with a null name.
			KeyStore keystore = getMyStore(_recipientCertProp);
			String alias = HomeUserManager.ALIAS_USER_STORE;
			char[] password = getMyPrivateKeyPassword(recipientCertName);

			try
			{
				// RawContentParser makes the result a RawPart, which is why the cast holds; each
				// checked exception from the decryption maps to its own message code.
				decrypted = (RawPart)SMIMEUtil.decryptPart(org, keystore, alias, password, new RawContentParser());
			}
			catch(PKCS7Exception e)
			{
				throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_DECRYPT, e.getMessage());
			}
			catch(InvalidKeyException e)
			{
				throw new ComponentExceptionByMessageCode(this, ERR_INVALID_KEY, recipientCertName, e.getMessage());
			}
			catch(KeyStoreException e)
			{
				throw new ComponentExceptionByMessageCode(this, ERR_KEYSTORE_NOT_INITIALIZED, recipientCertName, e.getMessage());
			}
			catch(UnrecoverableKeyException e)
			{
				throw new ComponentExceptionByMessageCode(this, ERR_INVALID_PASSWORD, "private key", recipientCertName, e.getMessage());
			}

			// A successful call can still give no usable content, so a null part or null raw
			// content is treated as a decryption failure.
			if (decrypted == null || decrypted.getRawContent() == null)
			{
				throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_DECRYPT, "failed to get raw content");
			}

			break;

		default:
			// The message carries the numeric type that testPart returned, so the user can see
			// what was received instead.
			throw new ComponentExceptionByMessageCode(this, ERR_NOT_ENVELOPED_DATA, Integer.toString(type));
		}

		setOutputStream(decrypted);

		return true;
	}
}
