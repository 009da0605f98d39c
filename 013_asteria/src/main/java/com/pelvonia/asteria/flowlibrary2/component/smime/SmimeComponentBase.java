/*
 * Common base for the S/MIME flow components, holding the work they share. It reads one MIME part
 * from the input connector and writes one to the output connector. It looks up the user's own
 * keystores, partner certificates and partner CA certificates in a HomeUserStore. It also maps
 * algorithm display names to OID strings. execute in each subclass must call initUserStore before
 * any key or certificate lookup, because every lookup goes through the _userStore field that this
 * call replaces. Each lookup failure becomes a ComponentExceptionByMessageCode that carries the
 * codes from SmimeComponent.
 */
package com.pelvonia.asteria.flowlibrary2.component.smime;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.generic.pki.HomeUserManager;
import com.pelvonia.asteria.generic.pki.store.HomeUserStore;
import com.pelvonia.asteria.pki.PKIException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.RawPart;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public abstract class SmimeComponentBase extends SimpleComponent implements SmimeComponent
{
	/**
	 * Replaced on every initUserStore call; until then it is an uninitialised store, so lookups
	 * made before initUserStore do not see the current user's data.
	 */
	private HomeUserStore _userStore = new HomeUserStore();
	private PartFactory _partFactory = new PartFactory();

	public String getLicenseStr()
	{
		return "plan-standard";
	}

	public SmimeComponentBase()
	{
		// Accepts a single incoming link that is not a container, and the output uses the same
		// accept type as the input.
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(129);
		getInputConnector().setAcceptContainer(false);
		getOutputConnector().setAcceptType(129);
	}

	//************** For simple streams **************

	protected byte[] getInputStreamByBytes(ExecuteContext context) throws StreamException, ComponentException
	{
		return SmimeUtility.getInputStreamByBytes(getInputConnector());
	}

	//************** For S/MIME messages **************

	protected RawPart getInputStreamByPart(ExecuteContext context) throws StreamException, ComponentException
	{
		try
		{
			return SmimeUtility.getInputStreamByPart(getInputConnector());
		}
		catch(MIMEException e)
		{
			// A parse failure is reported with the extraction code ERR_FAILED_TO_MIME_DECODE,
			// built from the context; stream errors pass through unchanged.
			throw SmimeUtility.createComponentException(e, ERR_FAILED_TO_MIME_DECODE, context);
		}
	}

	protected void setOutputStream(Part part) throws StreamException, ComponentException
	{
		SmimeUtility.setOutputStream(getOutputConnector(), part);
	}

	//************** For Home User Store **************

	protected void initUserStore(ExecuteContext context)
	{
		User user = context.getUser();
		// If the context has no user, the project owner's store is used instead, so a flow run
		// without a logged-in user still finds keys.
		if (user == null)
		{
			user = context.getProjectOwner();
		}

		// A fresh store for each execution stops one run's user data from carrying over into the
		// next run.
		_userStore = new HomeUserStore();
		_userStore.init(user);
	}

	protected char[] getMyPrivateKeyPassword(String certName)
	{
		String password = _userStore.getMyPrivateKeyPassword(certName);
		// Returns null when the store holds no password for this certificate name, and the caller
		// passes that null on unchanged.
		if (password != null) return password.toCharArray();
		else return null;
	}

	//************** Get Certificates and Certificate Authorities **************

	protected KeyStore getMyStore(StringProperty property) throws ComponentException
	{
		String name = property.strValue();
		// Both null and "" count as unset; the error names the property so the user can see which
		// setting is empty.
		if (name == null || name.length() == 0)
		{
			throw new ComponentExceptionByMessageCode(this, ERR_KEYSTORE_NAME_NOT_SET, property.getName());
		}

		try
		{
			return _userStore.getMyStore(name);
		}
		catch(IOException e)
		{
			throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_GET_KEYSTORE, name, e.getMessage());
		}
		catch(PKIException e)
		{
			throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_READ_KEYSTORE, name, e.getMessage());
		}
	}

	protected X509Certificate getMyCertificate(StringProperty property) throws ComponentException
	{
		String name = property.strValue();
		if (name == null || name.length() == 0)
		{
			throw new ComponentException(getMessage(ERR_KEYSTORE_NAME_NOT_SET, property.getName()));
		}

		try
		{
			KeyStore ks = _userStore.getMyStore(name);
			// Only the entry under the fixed user-store alias is read, so each named store is
			// expected to hold one own certificate under that alias.
			Certificate cert = ks.getCertificate(HomeUserManager.ALIAS_USER_STORE);
			if (!(cert instanceof X509Certificate))
			{
				// A missing entry also lands here, since null fails the instanceof test.
				throw new ComponentExceptionByMessageCode(this, ERR_INVALID_RECIPIENT_CERT, name, "not X.509 certificate");
			}
			return (X509Certificate)cert;
		}
		catch(IOException e)
		{
			throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_GET_KEYSTORE, name, e.getMessage());
		}
		catch(PKIException e)
		{
			throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_READ_KEYSTORE, name, e.getMessage());
		}
		catch(KeyStoreException e)
		{
			//keyStore must have been initialized by getMyStore method
			throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_GET_KEYSTORE, name, e.getMessage());
		}
	}

	protected X509Certificate getRecipientCertificate(String recipient) throws ComponentException
	{
		// An empty recipient name fails before any store access, with no arguments in the message.
		if (recipient == null || recipient.length() == 0)
		{
			throw new ComponentExceptionByMessageCode(this, ERR_RECIPIENT_CERT_NOT_SET);
		}

		try
		{
			Certificate cert = _userStore.getPartnerCert(recipient);
			// A null result means the partner name is unknown; this is reported separately from a
			// certificate of the wrong type.
			if (cert == null)
			{
				throw new ComponentExceptionByMessageCode(this, ERR_CERT_IS_NOT_FOUND, recipient);
			}
			if (!(cert instanceof X509Certificate))
			{
				throw new ComponentExceptionByMessageCode(this, ERR_CERT_IS_NOT_X509, recipient);
			}
			return (X509Certificate)cert;
		}
		catch(IOException e)
		{
			throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_GET_KEYSTORE, recipient, e.getMessage());
		}
		catch(PKIException e)
		{
			throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_READ_KEYSTORE, recipient, e.getMessage());
		}
	}

	protected X509Certificate[] getTrustedCertificates() throws ComponentException
	{
		try
		{
			ArrayList<Certificate> certList = _userStore.getPartnerCACertList();
			// Only a null list is treated as missing; an empty list comes back as a zero-length
			// array.
			if (certList == null)
			{
				throw new ComponentExceptionByMessageCode(this, ERR_CACERT_IS_NOT_FOUND);
			}
			return certList.toArray(new X509Certificate[certList.size()]);
		}
		catch(IOException e)
		{
			// There is no single store name to report here, so the literal "trusted" fills the
			// name argument of the message.
			throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_GET_KEYSTORE, "trusted", e.getMessage());
		}
		catch(PKIException e)
		{
			throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_READ_KEYSTORE, "trusted", e.getMessage());
		}
	}

	//************** Translate Algorithm Code to OID **************

	protected String getSignatureAlgorithm(String algorithmName) throws ComponentException
	{
		// Maps a display name to its dotted OID string. For example "SHA1/RSA" returns
		// "1.2.840.113549.1.1.5". A null name throws NullPointerException, because equals is
		// called on it.
		if (algorithmName.equals(SA_MD5_WITH_RSA))
		{
			return "1.2.840.113549.1.1.4";
		}
		else if (algorithmName.equals(SA_SHA1_WITH_RSA))
		{
			return "1.2.840.113549.1.1.5";
		}
		else if (algorithmName.equals(SA_SHA1_WITH_DSA))
		{
			return "1.2.840.10040.4.3";
		}
		else
		{
			throw new ComponentExceptionByMessageCode(this, ERR_INVALID_ALGORITHM, algorithmName);
		}
	}

	protected String getEncryptAlgorithm(String algorithmName) throws ComponentException
	{
		// Same mapping for content encryption: "3DES" and "RC2(40bit)" are the only names
		// accepted, and anything else fails with ERR_INVALID_ALGORITHM.
		if (algorithmName.equals(EA_DES_EDE))
		{
			return "1.2.840.113549.3.7";
		}
		else if (algorithmName.equals(EA_RC2_CBC))
		{
			return "1.2.840.113549.3.2";
		}
		else
		{
			throw new ComponentExceptionByMessageCode(this, ERR_INVALID_ALGORITHM, algorithmName);
		}
	}
}
