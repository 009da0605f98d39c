package com.pelvonia.asteria.flowlibrary2.component.smime;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.network.SimpleMailerClientComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataCSV;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataFixedString;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataHTML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecord;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.generic.pki.HomeUserManager;
import com.pelvonia.asteria.generic.pki.store.HomeUserStore;
import com.pelvonia.asteria.pki.PKIException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.pkcs.NotSupportedException;
import com.pelvonia.asteria.security.pkcs.PKCS7Exception;
import com.pelvonia.asteria.security.pkcs.SMIMEUtil;
import com.pelvonia.asteria.util.mime.IMimeHelper;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.imime.AddressListParser;
import com.pelvonia.imime.AddressParser;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.ContentParser;
import com.pelvonia.imime.ContentTypeParser;
import com.pelvonia.imime.FieldParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Part;
import com.pelvonia.imime.RawContentParser;
import com.pelvonia.asteria.util.inet.email.EmailMessage;
import com.pelvonia.asteria.util.inet.email.mime.MimeException;
import com.pelvonia.asteria.util.inet.email.mime.MimeHeader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * S/MIME SmimeMailComponentBase
 *
 */
public abstract class SmimeMailComponentBase extends SimpleMailerClientComponent implements SmimeComponent {

	// Asteria content properties
	private static final String STREAM_PROP_MIME_TYPE = "MIMEType";
	private static final String STREAM_PROP_ENCODING = "Encoding";

	private static final String FILENAME_BASE = "Asteria-attached";

	/**
	 * Exception property for encode errors
	 *
	 * value 101 = EncodeException
	 */
	protected ExceptionProperty _encodeException = new ExceptionProperty("EncodeException", 101);

	/**
	 * String property of Sender cert name(DN)
	 */
	protected StringProperty _senderCertProp = new StringProperty("SenderCert", false, true);
	/**
	 * String property of S/MIME type (Unsigned, Sign Only, Encrypt Only, Both(Sign First), Both(Encrypt First))
	 */
	protected StringProperty _smimeTypeProp = new StringProperty("SmimeType", true, true);
	/**
	 * String property of Signature Type (application/pkcs7-mime, application/pkcs7-signature)
	 */
	protected StringProperty _signatureTypeProp = new StringProperty("SignatureType", true, true);
	/**
	 * String property of Signature Algorithm (MD5/RSA, SHA1/RSA, SHA1/DSA)
	 */
	protected StringProperty _signatureAlgorithmProp = new StringProperty("SignatureAlgorithm", false, true);
	/**
	 * String property of Recipient cert name(DN)
	 */
	protected StringProperty _recipientCertProp = new StringProperty("RecipientCert", false, true);
	/**
	 * Boolean property: also encrypt for the sender
	 */
	protected BooleanProperty _setSenderAsRecipientProp = new BooleanProperty("SetSenderAsRecipient", true, true);
	/**
	 * String property of Encrypt algorithm (3DES, RC2(40bit))
	 */
	protected StringProperty _encryptAlgorithmProp = new StringProperty("EncryptAlgorithm", false, true);
	
	/**
	 * String property of Header Charset
	 */
	protected StringProperty _headerCharset = new StringProperty("MIMEHeaderCharset", false, true, DEFAULT_HEADER_CHARSET);

	/**
	 * MimeHelper in iMime
	 */
	private IMimeHelper _imimeHelper = new IMimeHelper();
	/**
	 * UserStore 
	 */
	private HomeUserStore _userStore = new HomeUserStore();
	/**
	 * PartFactory
	 */
	private PartFactory _partFactory = new PartFactory();
	
	protected int attachmentCount;

	public String getLicenseStr() {
		return "plan-standard";
	}

	/**
	 * Constructor
	 */
	public SmimeMailComponentBase(int inputTypes, int numberOfInputStreams, int outputTypes) {

		super(inputTypes, numberOfInputStreams, outputTypes);

		registProperty(_encodeException);
		registProperty(_smimeTypeProp);
		registProperty(_senderCertProp);
		registProperty(_signatureTypeProp);
		registProperty(_signatureAlgorithmProp);
		registProperty(_recipientCertProp);
		registProperty(_setSenderAsRecipientProp);
		registProperty(_encryptAlgorithmProp);
		registProperty(_headerCharset);
	}

	/**
	 * check params
	 *
	 * @param compiler
	 */
	void checkParams(ComponentCompiler compiler) {

		if(!(compiler instanceof SmimeMailComponentCompiler)) {
			return;
		}
		SmimeMailComponentCompiler smimeCompiler = (SmimeMailComponentCompiler)compiler;

		if(this.doSign()) {
			try {
				this.getSignatureAlgorithm();
			} catch(ComponentException e) {
				smimeCompiler.error(e.getMessage());
			}
		}

		if(this.doEncrypt()) {
			try {
				this.getEncryptAlgorithm();
			} catch(ComponentException e) {
				smimeCompiler.error(e.getMessage());
			}
		}
	}

	/**
	 * return if it is needed to sign
	 *
	 * @return boolean
	 */
	protected boolean doSign() {
		return(_smimeTypeProp.strValue().equals("Sign Only") || 
		       _smimeTypeProp.strValue().equals("Both(Sign First)") || 
		       _smimeTypeProp.strValue().equals("Both(Encrypt First)"));
	}
	/**
	 * return if it is needed to sign before encrypting
	 *
	 * @return boolean
	 */
	protected boolean doSignFirst() {
		return(_smimeTypeProp.strValue().equals("Both(Sign First)"));
	}
	/**
	 * return if it is needed to encrypt
	 *
	 * @return boolean
	 */
	public boolean doEncrypt() {
		return(_smimeTypeProp.strValue().equals("Encrypt Only")     || 
		       _smimeTypeProp.strValue().equals("Both(Sign First)") || 
		       _smimeTypeProp.strValue().equals("Both(Encrypt First)"));
	}

	/**
	 * set Content-Type field
	 *
	 * @param part target part
	 * @param mediaType media(main) type
	 * @param subType sub type
	 * @param charset charset
	 */
	protected void setContentTypeField(Part part, String mediaType, String subType, String charset) {

		_imimeHelper.setContentTypeField(part, mediaType, subType, charset);
	}
	/**
	 * set Content-Type field for multipart
	 *
	 * @param part target part
	 * @param mediaType media(main) type
	 * @param subType sub type
	 * @param boundary boundary
	 * @param type type
	 * @param charset charset
	 */
	protected void setMultipartContentTypeField(Part part, String mediaType, String subType, 
	                                            String boundary, String type, String charset) {

		_imimeHelper.setMultipartContentTypeField(part, mediaType, subType, boundary, type, charset);
	}
	/**
	 * set Content-Disposition field for attached file
	 *
	 * @param part target part 
	 * @param filename attached file name
	 */
	protected void setContentDispositionFieldForAttachment(Part part, String filename) {

		_imimeHelper.setContentDispositionFieldForAttachment(part, filename);
	}

	/**
	 * set Content-Transfer-Encoding field
	 *
	 * @param part target part
	 * @param encoding transfer encoding
	 * 
	 */
	protected void setContentTransferEncodingField(Part part, String encoding) {

		_imimeHelper.setSimpleField(part, "Content-Transfer-Encoding", encoding);
	}
	/**
	 * set Address field
	 *
	 * @param part target part
	 * @param name field name 
	 * @param nameAddr address(unparsed)
	 */
	protected void setAddressField(Part part, String name, String nameAddr) {

		AddressParser address = new AddressParser();
		this.parseRawFieldValue(address, nameAddr);

		part.setField(name, address);
	}
	/**
	 * set AddressList field
	 *
	 * @param part target part
	 * @param name field name 
	 * @param nameAddrList addresslist(unparsed)
	 */
	protected void setAddressListField(Part part, String name, String nameAddrList) {

		AddressListParser addressList = new AddressListParser();
		this.parseRawFieldValue(addressList, nameAddrList);

		part.setField(name, addressList);
	}
	/**
	 * parse raw field value into the given parser via a temporary part
	 */
	protected void parseRawFieldValue(FieldParser parser, String rawValue) {

		String name = "header";
		Part temp = new Part();
		new ContentTypeParser("application", "temp");

		try {
			temp.setRawField(name, new ByteBuffer(rawValue.getBytes("UTF8")));
		}
		catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		temp.setBody(new ByteBuffer("temp".getBytes()));
		temp.getField(name, parser);
	}
	/**
	 * set MessageId field
	 *
	 * @param part target part
	 * @param name field name 
	 * @param value messageid(unparsed)
	 */
	protected void setMessageIdField(Part part, String name, String value) {

		_imimeHelper.setMessageIdField(part, name, value);
	}
	/**
	 * set simple field
	 *
	 * @param part target part
	 * @param name field name 
	 * @param value value(unparsed)
	 */
	protected void setSimpleField(Part part, String name, String value) {

		_imimeHelper.setSimpleField(part, name, value);
	}
	/**
	 * set Unstructured field
	 *
	 * @param part target part
	 * @param name field name 
	 * @param value value(unparsed)
	 */
	protected void setUnstructuredField(Part part, String name, String value) {

		_imimeHelper.setUnstructuredField(part, name, value);
	}

	/**
	 * get addresslist
	 *
	 * @param addr mail address list 
	 */
	private String getAddressList(String addr) {
		return(addr.replace(';', ','));
	}

	/**
	 * set mail header
	 *
	 * @param part target part
	 * @param from sender
	 * @param to recipient
	 * @param cc cc recipient(can be null)
	 * @param bcc bcc recipient(can be null)
	 * @param subject subject 
	 * 
	 * @see SimpleMailerClientComponent
	 */
	protected void setMailHeader(Part part, String from, String to,
	                             String cc, String bcc, String subject) {

		setAddressField(part, "From", from);

		String to2 = getAddressList(to);
		setAddressListField(part, "To", to2);

		if (cc != null && cc.length() > 0) {
			String cc2 = getAddressList(cc);
			setAddressListField(part, "Cc", cc2);
		}

		if (bcc != null && bcc.length() > 0) {
			String bcc2 = getAddressList(bcc);
			setAddressListField(part, "Bcc", bcc2);
		}

		setUnstructuredField(part, "Subject", subject);
	}

	/**
	 * build original Part
	 *
	 * @param context
	 * @return Part
	 * @throws FlowException
	 */
	protected abstract Part buildOriginalMessage(ExecuteContext context) throws FlowException;

	/**
	 * build simple part
	 *
	 * @param part
	 * @param body
	 */
	protected Part buildSimpleMessage(Part part, String body) {

		if(body != null) {
			part.setBodyText(body);
		}

		return part;
	}

	/**
	 * add headers
	 *
	 * @param part target part
	 * @param headers header list
	 * 
	 */
	protected void addHeaders(Part part, List headers) {

		if(headers == null) {
			return;
		}

		for(Iterator iter = headers.iterator(); iter.hasNext(); ) {
			MimeHeader header = (MimeHeader)iter.next();
			setUnstructuredField(part, header.getName(), header.getValueString());
		}
	}

	/**
	 * get EmailMessage
	 *
	 * @param context ExecutionContext
	 * @return EmailMessage
	 * @throws FlowException
	 */
	protected EmailMessage getEmailMessage(ExecuteContext context) throws FlowException {

		initUserStore(context);
		_partFactory.setHeaderCharset(_headerCharset.strValue());

		ContentParser cp = new RawContentParser();

		context.debugInfo("smime type = " + _smimeTypeProp.strValue());

		try {

			List headers = buildAdditionalHeadersList();

			Part org = this.buildOriginalMessage(context);

			Part output;
			if(doSignFirst()) {
				Part signed = this.signMessage(org, cp);
				output = this.encryptMessage(signed, cp);
			}
			else {
				Part encrypted = this.encryptMessage(org, cp);
				output = this.signMessage(encrypted, cp);
			}

			// keep header char set
			output.setHeaderCharset(org.getHeaderCharset());

			this.setUnstructuredField(output, "MIME-Version", "1.0");
			this.setMailHeader(output, this.cutCRLFForMimeHeader(this.fromProp.strValue()), 
			                           this.cutCRLFForMimeHeader(this.toProp.strValue()), 
			                           this.cutCRLFForMimeHeader(this.ccProp.strValue()), 
			                           this.cutCRLFForMimeHeader(this.bccProp.strValue()), 
			                           this.cutCRLFForMimeHeader(this.subjectProp.strValue()));
			this.addHeaders(output, headers);

			if(output.hasField("Message-Id")) {
				//Nothing
			} else {
				this.setMessageIdField(output, "Message-Id", this.generateMessageId(fromProp.strValue(), false));
			}

			ByteBuffer buff;
			try {
				buff = output.getContent(cp);
			}
			catch(MIMEException ex) {
				throw SmimeUtility.createComponentException(ex, "16", context);
			}

			try {
				return(new EmailMessage(buff.toByteArray()));
			}
			catch(MimeException ex) {
				throw new ComponentExceptionByMessageCode(this, "9", ex.getMessage());
			}
		}
		catch(ComponentException e) {
			e.setState(101);
			throw e;
		}
	}

	/**
	 * create Part from PartFactory with SmimeComponent property
	 *
	 * @return Part
	 */
	protected Part createPart() {
		return(_partFactory.createPart());
	}
	/**
	 * initialize UserStore
	 *
	 * @param context ExecuteContext
	 */
	protected void initUserStore(ExecuteContext context) {

		User user = context.getUser();

		if(user == null) {
			user = context.getProjectOwner();
		}
		_userStore = new HomeUserStore();
		_userStore.init(user);
	}

	/**
	 * return private key password
	 *
	 * @param certName cert name
	 * @return char array
	 */
	protected char[] getMyPrivateKeyPassword(String certName) {

		String password = _userStore.getMyPrivateKeyPassword(certName);
		if(password != null) {
			return(password.toCharArray());
		}

		return null;
	}

	/**
	 * get KeyStore for sign cert/key
	 *
	 * @return KeyStore
	 * @throws ComponentException
	 */
	protected KeyStore getMyStore() throws ComponentException {

		String signer = _senderCertProp.strValue();
		if(signer == null || signer.length() == 0) {
			throw new ComponentException(getMessage("2"));
		}

		try {
			return(_userStore.getMyStore(signer));
		}
		catch(IOException e) {
			throw new ComponentExceptionByMessageCode(this, "3", signer, e.getMessage());
		}
		catch(PKIException e) {
			throw new ComponentExceptionByMessageCode(this, "4", signer, e.getMessage());
		}
	}

	/**
	 * get X509Certificate in MyStore
	 *
	 * @param property
	 * @return X509Certificate
	 */
	protected X509Certificate getMyCertificate(StringProperty property) throws ComponentException {

		String name = property.strValue();
		if(name == null || name.length() == 0) {
			throw new ComponentException(getMessage("10", property.getName()));
		}

		try {
			KeyStore ks = _userStore.getMyStore(name);
			Certificate cert = ks.getCertificate(HomeUserManager.ALIAS_USER_STORE);
			if(cert instanceof X509Certificate) {
				return (X509Certificate)cert;
			}

			throw new ComponentExceptionByMessageCode(this, "7", name, "not X.509 certificate");
		}
		catch(IOException e) {
			throw new ComponentExceptionByMessageCode(this, "3", name, e.getMessage());
		}
		catch(PKIException e) {
			throw new ComponentExceptionByMessageCode(this, "4", name, e.getMessage());
		}
		catch(KeyStoreException e) {
			throw new ComponentExceptionByMessageCode(this, "3", name, e.getMessage());
		}
	}

	/**
	 * get X509Certificate for encryption
	 *
	 * @return X509Certificate
	 */
	protected X509Certificate getRecipientCertificate() throws ComponentException {

		String recipient = _recipientCertProp.strValue();
		if(recipient == null || recipient.length() == 0) {
			throw new ComponentExceptionByMessageCode(this, "5");
		}

		try {
			Certificate cert = _userStore.getPartnerCert(recipient);

			if(cert == null) {
				throw new ComponentExceptionByMessageCode(this, "17", recipient);
			}

			if(cert instanceof X509Certificate) {
				return (X509Certificate)cert;
			}

			throw new ComponentExceptionByMessageCode(this, "6", recipient);
		}
		catch(IOException e) {
			throw new ComponentExceptionByMessageCode(this, "3", recipient, e.getMessage());
		}
		catch(PKIException e) {
			throw new ComponentExceptionByMessageCode(this, "4", recipient, e.getMessage());
		}
	}

	/**
	 * get signature algorithm KEY
	 *
	 * @return algorithm
	 */
	protected String getSignatureAlgorithm() throws ComponentException {

		if(_signatureAlgorithmProp.strValue().equals("MD5/RSA")) {
			return "1.2.840.113549.1.1.4";
		}
		if(_signatureAlgorithmProp.strValue().equals("SHA1/RSA")) {
			return "1.2.840.113549.1.1.5";
		}
		if(_signatureAlgorithmProp.strValue().equals("SHA1/DSA")) {
			return "1.2.840.10040.4.3";
		}

		throw new ComponentExceptionByMessageCode(this, "1", _signatureAlgorithmProp.strValue());
	}

	/**
	 * sign message
	 *
	 * @param part Part to sign
	 * @param cp ContentParser
	 * @return signed part
	 * @throws ComponentException
	 */
	protected Part signMessage(Part part, ContentParser cp) throws ComponentException {

		if(doSign()) {

			String signerCertName = _senderCertProp.strValue();

			String alg = getSignatureAlgorithm();

			String signatureType = _signatureTypeProp.strValue();
			boolean attached = signatureType.equals("application/pkcs7-mime"); 

			KeyStore ks = getMyStore();
			String alias = HomeUserManager.ALIAS_USER_STORE;
			char[] password = getMyPrivateKeyPassword(signerCertName);

			try {
				Part signed = SMIMEUtil.signPart(part, alg, attached, ks, alias, password, cp);

				return signed;
			}
			catch(InvalidKeyException e) {

				throw new ComponentExceptionByMessageCode(this, "11", signerCertName, e.getMessage());
			}
			catch(NotSupportedException e) {

				throw new ComponentExceptionByMessageCode(this, "1", alg);
			}
			catch(CertificateException e) {

				throw new ComponentExceptionByMessageCode(this, "14", signerCertName, e.getMessage());
			}
			catch(PKCS7Exception e) {

				throw new ComponentExceptionByMessageCode(this, "15", e.getMessage());
			}
			catch(KeyStoreException e) {

				throw new ComponentExceptionByMessageCode(this, "12", signerCertName, e.getMessage());
			}
			catch(UnrecoverableKeyException e) {

				throw new ComponentExceptionByMessageCode(this, "13", "private key", signerCertName, e.getMessage());
			}
		}
		else {

			return part;
		}
	}

	/**
	 * get encryption algorithm KEY
	 *
	 * @return algorithm
	 */
	protected String getEncryptAlgorithm() throws ComponentException {

		if(_encryptAlgorithmProp.strValue().equals("3DES")) {

			return "1.2.840.113549.3.7";
		}

		if(_encryptAlgorithmProp.strValue().equals("RC2(40bit)")) {

			return "1.2.840.113549.3.2";
		}

		throw new ComponentExceptionByMessageCode(this, "1", _encryptAlgorithmProp.strValue());
	}

	/**
	 * encrypt message
	 *
	 * @param part Part to encrypt
	 * @param cp ContentParser
	 * @return encrypted part
	 * @throws ComponentException
	 */
	protected Part encryptMessage(Part part, ContentParser cp) throws ComponentException {

		if(doEncrypt()) {

			ArrayList certs = new ArrayList();

			X509Certificate recipientCert = getRecipientCertificate();
			certs.add(recipientCert);

			String algorithm = getEncryptAlgorithm();

			// also encrypt for the sender when requested
			if(_setSenderAsRecipientProp.booleanValue()) {
				X509Certificate senderCert = getMyCertificate(_senderCertProp);
				certs.add(senderCert);
			}

			try {
				return(SMIMEUtil.encryptPart(part, (X509Certificate[])certs.toArray(new X509Certificate[certs.size()]), algorithm));
			}
			catch (CertificateException e) {
				throw new ComponentExceptionByMessageCode(this, "7", 
				          _recipientCertProp.strValue() , recipientCert.toString(), e.getMessage());
			}
			catch(PKCS7Exception e) {
				throw new ComponentExceptionByMessageCode(this, "8", e.getMessage());
			}
		}

		return part;
	}

	protected static class ContentInfo {
		public String mediaType, subType, filename, charset;

		public ContentInfo(String filename, String mediaType, String subType, String charset) {
			this.filename = filename;
			this.mediaType = mediaType;
			this.subType = subType;
			this.charset = charset;
		}
	}

	private String getNextFilenameBase() {
		return FILENAME_BASE + Integer.toString(++attachmentCount);
	}

	protected ContentInfo getContentInfo(StreamDataObject stream) {

		String fileName = null;
		String mediaType = null;
		String subType = null;
		String charset = null;

		if(stream instanceof StreamDataMIME) {
			mediaType = "message";
			subType = "rfc822";
		}
		else if(stream instanceof StreamDataCSV) {
			fileName = getNextFilenameBase() + ".csv";
			mediaType = "text";
			subType = "plain";
		}
		else if(stream instanceof StreamDataFixedString) {
			fileName = getNextFilenameBase() + ".txt";
			mediaType = "text";
			subType = "plain";
		}
		else if(stream instanceof StreamDataHTML) {
			fileName = getNextFilenameBase() + ".html";
			mediaType = "text";
			subType = "html";
		}
		else if(stream instanceof StreamDataXML) {
			fileName = getNextFilenameBase() + ".xml";
			mediaType = "text";
			subType = "xml";
		}
		else if(stream instanceof StreamDataText) {
			fileName = getNextFilenameBase() + ".txt";
			mediaType = "text";
			subType = "plain";
		}
		else if(stream instanceof StreamDataParameterList) {
			fileName = getNextFilenameBase() + ".xml";
			mediaType = "text";
			subType = "xml";
		}
		else if(stream instanceof StreamDataRecord) {
			fileName = getNextFilenameBase() + ".xml";
			mediaType = "text";
			subType = "xml";
		}
		else {
			// Binary
			fileName = getNextFilenameBase() + ".bin";
			mediaType = "application";
			subType = "octet-stream";
		}

		Value prop;

		prop = stream.getStreamProperty("FilePath");
		if(prop != null) {
			File file = new File(prop.strValue());
			fileName = file.getName();
		}

		prop = stream.getStreamProperty(STREAM_PROP_MIME_TYPE);
		if(prop != null) {
			String mimeType = prop.strValue();
			int index = mimeType.indexOf('/');
			mediaType = mimeType.substring(0, index);
			subType = mimeType.substring(index + 1);
		}

		prop = stream.getStreamProperty(STREAM_PROP_ENCODING);
		if(prop != null) {
			charset = prop.strValue();
		}

		return new ContentInfo(fileName, mediaType, subType, charset);
	}
}
