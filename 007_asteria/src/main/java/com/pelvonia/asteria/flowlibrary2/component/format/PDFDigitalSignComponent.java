/*
 * Signs a PDF with a certificate from the user's key store and writes the signed copy to the
 * target path, optionally with a visible signature, embedded revocation data and a timestamp.
 * checkProperties validates the target, background image and fonts. processPdfFile then prepares
 * the user store, resolves the output file, loads the key store and password, and hands the opened
 * document to signPdf. signPdf builds the signature dictionary, draws the visible box through
 * getVisibleSignatureOptions, gathers OCSP or CRL data through fetchRevocationAttribute, and
 * obtains the CMS bytes from getSignatureBytes. When DeleteOriginal is on, signed source files are
 * queued in _deleteList, which init must create first; commit deletes them and rollback discards
 * them.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.Transaction;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.file.FileOperationComponent;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.generic.pki.HomeUserManager;
import com.pelvonia.asteria.generic.pki.store.HomeUserStore;
import com.pelvonia.asteria.httpclient.AuthenticationInfo;
import com.pelvonia.asteria.httpclient.HttpClient;
import com.pelvonia.asteria.httpclient.HttpException;
import com.pelvonia.asteria.pki.PKIException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.security.pkcs.NotSupportedException;
import com.pelvonia.asteria.security.pkcs.RevocationInfoUtil;
import com.pelvonia.asteria.security.pkcs.X509TimeStamp;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.StringUtil;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDPropBuild;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDPropBuildDataDict;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPException;

/**
 * Signs a PDF file using a given certificate, optionally with a visible signature.
 *
 * Supported private keys : RSA, DSA.
 */

public class PDFDigitalSignComponent extends PDFBoxComponentBase implements Transaction {
	private static final String COMPONENT_NAME = "PDFDigitalSign";
	
	/**
	 * Names under which each setting is registered; the To value is resolved as a file in the
	 * component's home mode, like the background image.
	 */
	private static final String PROP_TO = "To";
	private static final String PROP_SIGNER_CERT = "SignerCert";
	private static final String PROP_SIGNING_LOCATION = "SignerLocation";
	private static final String PROP_SIGNING_REASON = "SignerReason";
	private static final String PROP_TIMESTAMPSERVER_URL = "TimestampServerUrl";
	private static final String PROP_TIMESTAMPSERVER_USERNAME = "TimestampServerUsername";
	private static final String PROP_TIMESTAMPSERVER_PW = "TimestampServerPassword";
	private static final String PROP_USE_PROXY = "UseProxy";
	private static final String PROP_HASH_ALGORITHM = "HashAlgorithm";
	private static final String PROP_ADD_LTV_DATA = "AddLtvRevocationData";
	private static final String PROP_ADDVISIBLESIG = "AddVisibleSignature";
	private static final String PROP_BGIMAGE = "BackgroundImage";
	private static final String PROP_BGIMAGE_SCALE = "BackgroundImageScaling";
	private static final String PROP_FONTFILE_REG = "BGImageFontFileRegular";
	private static final String PROP_FONTFILE_BOLD = "BGImageFontFileBold";
	private static final String PROP_FONTNAME_REG = "BGImageFontNameRegular";
	private static final String PROP_FONTNAME_BOLD = "BGImageFontNameBold";
	private static final String PROP_ALLOW_OVERWRITE = "AllowOverwrite";
	private static final String PROP_DELETE_ORIGINAL = "DeleteOriginal";
	private static final String PROP_ALREADY_EXIST_EXCEPTION = "AlreadyExistException";
	
	/**
	 * SHA-256 is the default of the HashAlgorithm property; for RSA keys its non-alphanumeric
	 * characters are stripped, so "SHA-256" becomes part of "SHA256withRSA".
	 */
	private static final String HASH_ALGORITHM_SHA1 = "SHA1";
	private static final String HASH_ALGORITHM_SHA256 = "SHA-256";
	
	/**
	 * Compared case-insensitively with the private key's algorithm and appended to the hash name
	 * to form the JCA signature algorithm name.
	 */
	private static final String SIGNATURE_ALGORITHM_RSA = "RSA";
	private static final String SIGNATURE_ALGORITHM_DSA = "DSA";
		
	/**
	 * Message codes resolved by getMessage or ComponentExceptionByMessageCode; the two LOG_ codes
	 * are only logged, never thrown.
	 */
	private static final String ERR_FILE_ALREADY_EXISTS = "2";
	private static final String ERR_INVALID_TARGET_NAME = "3";
	private static final String ERR_INVALID_ALGORITHM = "4";
	private static final String ERR_FAILED_TO_GET_KEYSTORE = "5";
	private static final String ERR_FAILED_TO_READ_KEYSTORE = "6";
	private static final String ERR_KEYSTORE_NAME_NOT_SET = "7";
	private static final String ERR_INVALID_KEY = "8";
	private static final String ERR_KEYSTORE_NOT_INITIALIZED = "11";
	private static final String ERR_INVALID_PASSWORD = "12";
	private static final String ERR_INVALID_SIGNER_CERT = "13";
	private static final String ERR_FAILED_TO_SIGN = "14";
	private static final String ERR_FAILED_TO_CREATE_TIMESTAMP = "15";
	private static final String ERR_FAILED_TO_ADD_CRL_OCSP = "16";
	private static final String ERR_FONT_TYPE_NOT_SUPPORTED = "17";
	private static final String ERR_FONT_NAME_INVALID = "18";
	private static final String ERR_FAILED_TO_DELETE_FILE = "19";
	private static final String LOG_ERR_FILE_READONLY = "20";
	private static final String LOG_INFO_DELETE_FILE = "21";
	
	/**
	 * Message codes for the visible signature labels; each label falls back to an English default
	 * below when the loaded font cannot render the localized text.
	 */
	private static final String SHOW_SIGNATURE_TITLE = "22";
	private static final String SHOW_SIGNER_NAME = "23";
	private static final String SHOW_SIGNATURE_DATE = "24";
	
	/**
	 * State passed with ERR_FILE_ALREADY_EXISTS; the AlreadyExistException property is registered
	 * with the same state, so an existing target that may not be overwritten is reported through
	 * it.
	 */
	private final static int STATE_ALREADY_EXIST = 2;
	// default background image of the visible signature
	private static final String DEFAULTBGIMAGEPATH = "/com/pelvonia/asteria/flowlibrary2/component/format/PDFDigitalSignLogo.png";
	// default labels for the visible signatures
	private static final String DEFAULTTITLE = "Digital Signature";
	private static final String DEFAULTSIGNERSTRING = "Signer Name";
	private static final String DEFAULTDATESTRING = "Signature Date";
	
	/**
	 * checkProperties lower-cases the extension before checking this list, so a file named
	 * "Font.TTF" is accepted.
	 */
	private static final String TTCEXTENSION = "ttc";
	private static final String TTFEXTENSION = "ttf"; 
	private static final List<String> SUPPORTEDFONTFILETYPES = Arrays.asList(TTCEXTENSION, TTFEXTENSION);
	 
	/**
	 * Shared by all instances; only its font root path is read, which prefixes every configured
	 * font file name.
	 */
	private static PDFConfigurationPdfbox PDFFONTCONFIG = new PDFConfigurationPdfbox();
	/**
	 * Key under which the build data dictionary is stored inside the signature's build dictionary.
	 */
	private static String PDF_PROP_BUILD_TYPE = "App";

	private ExceptionProperty _alreadyExist = new ExceptionProperty(PROP_ALREADY_EXIST_EXCEPTION, STATE_ALREADY_EXIST);

	private StringProperty _propTo = new StringProperty(PROP_TO, true, true);
	private StringProperty _propSignerCert = new StringProperty(PROP_SIGNER_CERT, true, true);
	private StringProperty _propSigningLocation = new StringProperty(PROP_SIGNING_LOCATION, false, true);
	private StringProperty _propSigningReason = new StringProperty(PROP_SIGNING_REASON, false, true);
	private StringProperty _propTimestampServerUrl = new StringProperty(PROP_TIMESTAMPSERVER_URL, false, true);
	private StringProperty _propTimestampServerUsername = new StringProperty(PROP_TIMESTAMPSERVER_USERNAME, false, true);
	private PasswordProperty _propTimestampServerPassword = new PasswordProperty(PROP_TIMESTAMPSERVER_PW, false, true);
	private BooleanProperty _propUseProxy = new BooleanProperty(PROP_USE_PROXY, false, true, false);
	/**
	 * The configured hash is used for RSA signatures and for the timestamp request; DSA keys sign
	 * with SHA1 whatever is set here.
	 */
	private StringProperty _propHashAlgorithm = new StringProperty(PROP_HASH_ALGORITHM, true, true, HASH_ALGORITHM_SHA256);
	private BooleanProperty _propAddLtvRevocationData = new BooleanProperty(PROP_ADD_LTV_DATA, true, true, false);
	private BooleanProperty _propAddVisibleSignature = new BooleanProperty(PROP_ADDVISIBLESIG, true, true, true);
	private StringProperty _propBGImage = new StringProperty(PROP_BGIMAGE, false, true);
	private StringProperty _propFontFileRegular = new StringProperty(PROP_FONTFILE_REG, false, true);
	private StringProperty _propFontFileBold = new StringProperty(PROP_FONTFILE_BOLD, false, true);
	private StringProperty _propFontNameRegular = new StringProperty(PROP_FONTNAME_REG, false, true);
	private StringProperty _propFontNameBold = new StringProperty(PROP_FONTNAME_BOLD, false, true);
	private StringProperty _propBGImageScale = new StringProperty(PROP_BGIMAGE_SCALE, false, true, "1");
	/**
	 * Defaults to true, so an existing target file is replaced unless this is switched off.
	 */
	private BooleanProperty _propAllowOverwrite = new BooleanProperty(PROP_ALLOW_OVERWRITE, true, true, true);
	/**
	 * When true, this component joins the context's transaction and source PDFs are deleted only
	 * in commit, after a successful run.
	 */
	private BooleanProperty _propDeleteOriginal = new BooleanProperty(PROP_DELETE_ORIGINAL, true, true, false);
	
	private ExecuteContext _context;	// context of the latest call, used for logging
	/**
	 * Replaced by initUserStore on each processPdfFile call; getMyStore and
	 * getMyPrivateKeyPassword read from it, so initUserStore must run before them.
	 */
	private HomeUserStore _userStore = new HomeUserStore();
	/**
	 * Set by checkProperties only when a visible signature with a background image is configured;
	 * while null, getBGImageBytes loads the bundled image.
	 */
	private File _bgImage = null;
	/**
	 * Scale handed to createVisibleSignatureStream; getBGImageBytes sets it to 1 whenever the
	 * bundled image is used.
	 */
	private float _bgImageScale = 1.0f;
	/**
	 * Its provider name selects Bouncy Castle for the content signer and the digest calculators in
	 * getSignatureBytes.
	 */
	private Provider _securityProvider;
	/**
	 * Created by init only when DeleteOriginal is true; every use in processPdfFile, commit and
	 * rollback is guarded by that flag, since the list is null otherwise.
	 */
	private List<File> _deleteList = null;
	
	/**
	 * Security.addProvider ignores a provider whose name is already installed, so creating many
	 * components leaves one Bouncy Castle registration; signing still selects it by name.
	 */
	public PDFDigitalSignComponent() {
		_securityProvider = new org.bouncycastle.jce.provider.BouncyCastleProvider();
		Security.addProvider(_securityProvider);
		
		// register all properties
		registerProperty(_propTo);
		registerProperty(_propSignerCert);
		registerProperty(_propSigningLocation);
		registerProperty(_propSigningReason);
		registerProperty(_propTimestampServerUrl);
		registerProperty(_propTimestampServerUsername);
		registerProperty(_propTimestampServerPassword);
		registerProperty(_propUseProxy);
		registerProperty(_propHashAlgorithm);
		registerProperty(_propAddLtvRevocationData);
		registerProperty(_propAddVisibleSignature);
		registerProperty(_propBGImage);
		registerProperty(_propFontFileRegular);
		registerProperty(_propFontFileBold);
		registerProperty(_propFontNameRegular);
		registerProperty(_propFontNameBold);
		registerProperty(_propBGImageScale);
		registerProperty(_propAllowOverwrite);
		registerProperty(_alreadyExist);
		registerProperty(_propDeleteOriginal);
	}
	
	@Override
	public void init(ExecuteContext context) throws FlowException {
		// A fresh list on each init drops entries left from an earlier run.
		super.init(context);
		
		if (_propDeleteOriginal.booleanValue())
			_deleteList = new ArrayList<File>();
	}
	
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	/**
	 * Deletes the queued source files once the transaction commits. Missing files are skipped,
	 * read-only files are logged but not counted, and each IOException is logged and collected so
	 * the remaining files are still tried. After the loop one exception names all failures, e.g.
	 * "a.pdf, b.pdf". The finally block empties the list even when that exception is thrown, so
	 * the next run starts with an empty queue.
	 */
	public void commit(ExecuteContext context) throws FlowException {
		_context = context;
		
		// Returning here also keeps the method away from _deleteList, which is null when the flag
		// is off.
		if (!_propDeleteOriginal.booleanValue())
			return;	// nothing to do.
		
		try {
			List<String> errFileNames = new ArrayList<String>();
			for (File file : _deleteList) {
				if (!file.exists()) {
					continue;
									
				} else if (!file.canWrite()) {
					context.error(getMessage(LOG_ERR_FILE_READONLY, file.getName()));
					
				} else {
					try {
						// a failed deletion is collected and does not stop the remaining deletions
						Files.deleteIfExists(file.toPath());
						context.debugInfo(getMessage(LOG_INFO_DELETE_FILE, file.getName()));
						
					} catch (IOException e) {
						context.error(getMessage(ERR_FAILED_TO_DELETE_FILE, file.getName() + " : " + e.getMessage()));
						errFileNames.add(file.getName());
					}
				}
			}
			
			if(errFileNames.size() > 0) {
				String msgNames = StringUtils.join(errFileNames, ", ");
				throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_DELETE_FILE, msgNames);
			}
			
		} finally {
			_deleteList.clear();
		}
	}
	
	/**
	 * Clearing the queue leaves the source files of a rolled-back run untouched on disk.
	 */
	public void rollback(ExecuteContext context) {
		_context = context;
		
		if (_propDeleteOriginal.booleanValue())
			_deleteList.clear();
	}
	
	/**
	 * Checks the destination file name, the background image and the font settings.
	 */
	@Override
	protected void checkProperties(ExecuteContext context) throws FlowException {
		_context = context;
		
		// An empty target name fails here, before any file is opened, with the empty value as the
		// message argument.
		if(StringUtil.isEmpty(_propTo.strValue()))
			throw new ComponentExceptionByMessageCode(this, ERR_INVALID_TARGET_NAME, _propTo.strValue());
		
		// The image and font settings are checked only when a visible signature is requested,
		// since only getVisibleSignatureOptions uses them.
		if (_propAddVisibleSignature.booleanValue()) {
			if (!StringUtil.isEmpty(_propBGImage.strValue())) {
				// The resolved File is kept for getBGImageBytes, so a missing image fails here
				// rather than halfway through signing.
				_bgImage = FileOperationComponent.getFile(this, context, _homeMode, _propBGImage.strValue());
				if (!_bgImage.exists()) {
					throw new ComponentExceptionByMessageCode(this, "1", _bgImage.getAbsolutePath(), 1);
				}
			}
			
			// The bold font file follows the same rules as the regular one below: only ttf or ttc,
			// and a ttc file also needs its font name.
			if (!StringUtil.isEmpty(_propFontFileBold.strValue())) {
				String fontFileExtension = FilenameUtils.getExtension(_propFontFileBold.strValue()).toLowerCase();
				if(SUPPORTEDFONTFILETYPES.contains(fontFileExtension) == false)
					throw new ComponentExceptionByMessageCode(this, ERR_FONT_TYPE_NOT_SUPPORTED, fontFileExtension);
	
				if (fontFileExtension.equals(TTCEXTENSION)) {
					if (StringUtil.isEmpty(_propFontNameBold.strValue())) 
						throw new ComponentExceptionByMessageCode(this, ERR_FONT_NAME_INVALID, String.format("%s is empty", PROP_FONTNAME_BOLD));
				}
			}
			
			if(!StringUtil.isEmpty(_propFontFileRegular.strValue())) {
				String fontFileExtension = FilenameUtils.getExtension(_propFontFileRegular.strValue()).toLowerCase();
				
				if(SUPPORTEDFONTFILETYPES.contains(fontFileExtension) == false)
					throw new ComponentExceptionByMessageCode(this, ERR_FONT_TYPE_NOT_SUPPORTED, fontFileExtension);
	
				if (fontFileExtension.equals(TTCEXTENSION)) {
					// a TTC file holds several fonts, so the font name is required
					if (StringUtil.isEmpty(_propFontNameRegular.strValue())) 
						throw new ComponentExceptionByMessageCode(this, ERR_FONT_NAME_INVALID, String.format("%s is empty", PROP_FONTNAME_REG));
				}
			}
		}
	}
	
	@Override
	protected void processPdfFile(ExecuteContext context, File pdf, String password) throws FlowException, IOException {
		_context = context;
				
		// addTransaction is called for every processed file; the deletion queue itself is filled
		// only after signing succeeds.
		if (_propDeleteOriginal.booleanValue())
			context.addTransaction(this);
		
		// Picks the store of the current user or the project owner before the key store and
		// password are read below.
		initUserStore(context);

		File outputFile = FileOperationComponent.getFile(this, context, _homeMode, _propTo.strValue());
		Path outputPath = outputFile.toPath();
		// With AllowOverwrite false an existing target fails with STATE_ALREADY_EXIST; with true,
		// the FileOutputStream in signPdf replaces its content.
		if (outputFile.exists() == true && !_propAllowOverwrite.booleanValue()) {
			throw new ComponentExceptionByMessageCode(this, ERR_FILE_ALREADY_EXISTS, outputPath.toString(), STATE_ALREADY_EXIST);
		}
		
		// Missing parent directories are created so that signPdf can open the output stream.
		if (!Files.exists(outputPath.getParent())) {
			Files.createDirectories(outputPath.getParent());
		}

		// prepare KeyStore instance
		final String signerCertName = _propSignerCert.strValue();
		// An empty SignerCert value fails inside getMyStore, before the PDF is opened.
		KeyStore ks = getMyStore(_propSignerCert);
		// The key and certificate chain are always read under the store's fixed user alias, not
		// under the certificate name.
		String alias = HomeUserManager.ALIAS_USER_STORE;
		// Null when the store holds no password for this certificate; the value goes unchanged to
		// KeyStore.getKey.
		char[] keyPassword = getMyPrivateKeyPassword(signerCertName);
		
		// Perform signing, throw exceptions as specified.
		// If no exceptions in this block, at the end mark the original for deletion.
		try (InputStream in = new BufferedInputStream(Files.newInputStream(pdf.toPath()));
				PDDocument doc = PDDocument.load(in, password)) {
			// The document is loaded with the given password and closed by the try-with-resources
			// after signPdf has written the signed copy.
			signPdf(doc, outputPath.toString(), ks, alias, keyPassword);
			
			// Reached only when signPdf returned normally, so a file that failed to sign is never
			// queued; the contains check keeps a file processed twice from being queued twice.
			if (_propDeleteOriginal.booleanValue() && !_deleteList.contains(pdf)) {
				_deleteList.add(pdf);
			}
			
		} catch(InvalidKeyException e) {
			// Each checked failure is logged with its cause and rethrown as a message-coded
			// component exception; CMS and TSP errors both map to the timestamp code, and
			// NotSupported and NoSuchAlgorithm share the algorithm code.
			context.error(e);
			throw new ComponentExceptionByMessageCode(this, ERR_INVALID_KEY, signerCertName, e.getMessage());
			
		} catch (NotSupportedException e) {
			context.error(e);
			throw new ComponentExceptionByMessageCode(this, ERR_INVALID_ALGORITHM, e.getMessage());
			
		} catch (CertificateException e) {
			context.error(e);
			throw new ComponentExceptionByMessageCode(this, ERR_INVALID_SIGNER_CERT, signerCertName, e.getMessage());
			
		} catch (KeyStoreException e) {
			context.error(e);
			throw new ComponentExceptionByMessageCode(this, ERR_KEYSTORE_NOT_INITIALIZED, signerCertName, e.getMessage());
			
		} catch (UnrecoverableKeyException e) {
			context.error(e);
			throw new ComponentExceptionByMessageCode(this, ERR_INVALID_PASSWORD, "private key", signerCertName, e.getMessage());
			
		} catch (CMSException | TSPException e) {
			context.error(e);
			throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_CREATE_TIMESTAMP, e.getMessage());
			
		} catch(NoSuchAlgorithmException e) {
			context.error(e);
			throw new ComponentExceptionByMessageCode(this, ERR_INVALID_ALGORITHM, e.getMessage());
			
		} catch (OperatorCreationException e) {
			context.error(e);
			throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_SIGN, e.getMessage());
			
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException arriving here comes from the visible signature step and
			// is reported as a font name error; getSignatureBytes turns its own into
			// NoSuchAlgorithmException.
			context.error(e);
			throw new ComponentExceptionByMessageCode(this, ERR_FONT_NAME_INVALID, e.getMessage());
			
		} catch (IOException e) {
			context.error(e);
			// The IOException is rethrown with a prefixed message, keeping the original as cause.
			throw new IOException("An error occurred: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Falls back to the project owner when the context carries no user, and builds a new store
	 * each call so a store initialized for another user is not reused.
	 */
	protected void initUserStore(ExecuteContext context) {
		User user = context.getUser();
		if (user == null)
			user = context.getProjectOwner();
		
		_userStore = new HomeUserStore();
		_userStore.init(user);
	}
	
	/**
	 * Fills a detached PKCS#7 signature dictionary, reserves the signature field, writes the
	 * incremental update to the target, and then places the CMS bytes from getSignatureBytes into
	 * the reserved gap. The preferred signature size must be set before addSignature, and
	 * addSignature must precede saveIncrementalForExternalSigning; the content stream returned
	 * there covers the signed byte ranges that getSignatureBytes signs.
	 */
	private void signPdf(PDDocument document, String outputfileName, KeyStore ks, String alias, char[] keyPassword) 
							throws ComponentExceptionByMessageCode, 
									IOException, InvalidKeyException, CertificateException,
									UnrecoverableKeyException, KeyStoreException, 
									NotSupportedException, CMSException,
									NoSuchAlgorithmException, OperatorCreationException, TSPException, IllegalArgumentException
	{
		PDSignature signature = new PDSignature();
		// The detached subfilter matches getSignatureBytes, which generates the CMS without
		// encapsulating the signed content.
		signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
		signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
		// The joined CN values of the signer certificate, or null when none is found; the visible
		// signer line depends on this value.
		signature.setName(getCertificateCommonName(ks, alias));
		if (!StringUtil.isEmpty(_propSigningLocation.strValue())) {
			signature.setLocation(_propSigningLocation.strValue());
		}
		if (!StringUtil.isEmpty(_propSigningReason.strValue())) {
			signature.setReason(_propSigningReason.strValue());
		}

		// The same Calendar is shown as the date in the visible signature.
		signature.setSignDate(Calendar.getInstance());
		
		PDPropBuildDataDict propBuildDataDict = new PDPropBuildDataDict();
		// The product name and version go into a build data dictionary stored under the App key of
		// the signature's build properties.
		propBuildDataDict.setName(com.pelvonia.asteria.version.ProductInfo.getName());
		propBuildDataDict.setVersion(com.pelvonia.asteria.version.ProductInfo.getVersion(1));
		COSDictionary propBuildDict = new COSDictionary();
		propBuildDict.setItem(PDF_PROP_BUILD_TYPE, propBuildDataDict.getCOSObject());
				
		signature.setPropBuild(new PDPropBuild(propBuildDict));
		
		SignatureOptions signatureOptions = null;
		// Without a visible signature, empty options are still created so the preferred size can
		// be set below and the finally block always closes a non-null object.
		if (_propAddVisibleSignature.booleanValue()) {
			signatureOptions = getVisibleSignatureOptions(document, signature.getName(), signature.getSignDate());
			
		} else {
			signatureOptions = new SignatureOptions();
		}

		try (FileOutputStream fos = new FileOutputStream(outputfileName)) {
			HttpClient httpClient = null;
			Attribute revocationAttribute = null;

			// Create an HttpClient for CRL / OCSP lookup if LTV data is added; it is reused for the timestamp server.
			if (_propAddLtvRevocationData.booleanValue()) {
				httpClient = com.pelvonia.asteria.util.network.HttpClientFactory.createHttpClient(true, false);
				
				// Clearing the proxy host sends requests directly unless UseProxy is on; the same
				// rule applies to a client created later for the timestamp server.
				if (!_propUseProxy.booleanValue())
					httpClient.setProxyHost(null);
				
				// The chain starts with the signer certificate; fetchRevocationAttribute checks
				// each certificate against the next one.
				Certificate[] certChain = ks.getCertificateChain(alias);
				revocationAttribute = fetchRevocationAttribute(certChain, httpClient);
				
				// The revocation attribute is embedded among the signed attributes, so the
				// reserved space grows by its encoded size: an attribute of 3000 bytes gives a
				// preferred size of 12472. Without LTV data the default size of SignatureOptions
				// stays.
				int estimatedSize = 9472 + revocationAttribute.getEncoded().length;
				signatureOptions.setPreferredSignatureSize(estimatedSize);
			}

			document.addSignature(signature, null, signatureOptions);
			// Writes the document with the new signature field to the target now; the returned
			// content excludes only the placeholder for the signature value.
			ExternalSigningSupport externalSigning = document.saveIncrementalForExternalSigning(fos);
			
			// calculate and set signature value
			byte[] signatureBytes = getSignatureBytes(externalSigning.getContent(), 
					ks, alias, keyPassword, httpClient, revocationAttribute);
			// The encoded CMS must fit the reserved placeholder, which is why its size is raised
			// when revocation data is added.
			externalSigning.setSignature(signatureBytes);
		} finally {
			// Closing the options releases the visual signature stream whether signing succeeded
			// or failed.
			signatureOptions.close();
		}
	}

	/**
	 * Builds a detached CMS SignedData over the bytes PDFBox supplies, signed with the key under
	 * alias and carrying the whole certificate chain. Revocation data, when given, becomes a
	 * signed attribute, and a timestamp token is added when a server URL is configured. The result
	 * is returned DER-encoded for ExternalSigningSupport.setSignature.
	 */
	private byte[] getSignatureBytes(InputStream dataToBeSigned, 
			KeyStore ks, String alias, char[] keyPassword, HttpClient httpClient,
			Attribute revAttribute) 
				throws IOException, CertificateException, UnrecoverableKeyException, 
				KeyStoreException, NotSupportedException, CMSException, NoSuchAlgorithmException, 
				OperatorCreationException, TSPException, InvalidKeyException 
	{
		Key privateKey = ks.getKey(alias, keyPassword);
		
		String hashAlgorithmName = _propHashAlgorithm.strValue();
		String signatureAlgorithmName;
		// The signature algorithm comes from the key type: with HashAlgorithm "SHA-256" an RSA key
		// gives "SHA256withRSA", a DSA key always gives "SHA1withDSA", and any other key type is
		// rejected with InvalidKeyException, reported as ERR_INVALID_KEY.
		if (privateKey instanceof java.security.interfaces.RSAPrivateKey || SIGNATURE_ALGORITHM_RSA.equalsIgnoreCase(privateKey.getAlgorithm())) {
			signatureAlgorithmName = String.format("%swith%s", hashAlgorithmName.replaceAll("[^a-zA-Z0-9]", ""), SIGNATURE_ALGORITHM_RSA);
		} else if (privateKey instanceof java.security.interfaces.DSAPrivateKey || SIGNATURE_ALGORITHM_DSA.equalsIgnoreCase(privateKey.getAlgorithm())) {
			signatureAlgorithmName = String.format("%swith%s", HASH_ALGORITHM_SHA1, SIGNATURE_ALGORITHM_DSA);
		} else {
			throw new InvalidKeyException("Private key type not supported.");
		}
		
		Certificate[] certChain = ks.getCertificateChain(alias);
		
		// Now create the detached signature
		CMSSignedData sigData;
		try {
			// The whole signed content is read into memory before signing.
			CMSProcessableByteArray array = new CMSProcessableByteArray(IOUtils.toByteArray(dataToBeSigned));
			JcaCertStore certs = new JcaCertStore(Arrays.asList(certChain));
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

			// The key is read from the store again and cast to PrivateKey; the catch below turns
			// any IllegalArgumentException from this block into NoSuchAlgorithmException, so
			// processPdfFile reports it as an algorithm error rather than a font error.
			ContentSigner contentSigner = new JcaContentSignerBuilder(signatureAlgorithmName)
				      .setProvider(_securityProvider.getName()).build((PrivateKey) ks.getKey(alias, keyPassword));
			
			JcaSignerInfoGeneratorBuilder signerInfoBuilder = new JcaSignerInfoGeneratorBuilder(
				      new JcaDigestCalculatorProviderBuilder()
				      .setProvider(_securityProvider.getName()).build());
			
			// A DefaultSignedAttributeTableGenerator seeded with the revocation attribute keeps it
			// and still adds the standard attributes such as content type and message digest.
			if(revAttribute != null) {
				AttributeTable signedAttributeTable = new AttributeTable(revAttribute);
				DefaultSignedAttributeTableGenerator signedAttributeGen = new DefaultSignedAttributeTableGenerator(signedAttributeTable);
				signerInfoBuilder.setSignedAttributeGenerator(signedAttributeGen);
			}
			// certChain[0] is the signer certificate; adding the whole chain lets a verifier build
			// the path from the signature alone.
			gen.addSignerInfoGenerator(signerInfoBuilder.build(contentSigner, (X509Certificate) certChain[0]));
			gen.addCertificates(certs);
			// false keeps the content out of the CMS, matching the detached subfilter set in
			// signPdf.
			sigData = gen.generate(array, false);
			
		} catch(IllegalArgumentException e) {
			throw new java.security.NoSuchAlgorithmException(e.getMessage(), e);
		}
		
		String tsaUrl = _propTimestampServerUrl.strValue();
		if (!StringUtil.isEmpty(tsaUrl)) {
			// The client from the LTV lookup is reused; otherwise a new one is created whose first
			// flag is true only for a URL starting with "https", compared case-insensitively.
			if (httpClient == null) {
				httpClient = com.pelvonia.asteria.util.network.HttpClientFactory.createHttpClient(tsaUrl.toLowerCase().startsWith("https"), false);

				if (!_propUseProxy.booleanValue())
					httpClient.setProxyHost(null);
			}

			String username = _propTimestampServerUsername.strValue();
			// Credentials are set only when a username is given; the password is sent as
			// configured, even if empty.
			if (!StringUtil.isEmpty(username)) {
				String password = _propTimestampServerPassword.strValue();
				// authentication for the timestamp server
				httpClient.setAuthenticationInfo(null, new AuthenticationInfo(username, password));
			}
			
			// add the timestamp token to the signature
			sigData = X509TimeStamp.updateWithTimeStamp(sigData, tsaUrl, hashAlgorithmName, httpClient);
		}
		
		// Generate PKCS7 binary signature
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The SignedData is encoded in DER, the form written into the PDF placeholder.
		ASN1OutputStream dos = ASN1OutputStream.create(baos, org.bouncycastle.asn1.ASN1Encoding.DER);
		dos.writeObject(sigData.toASN1Structure());
		
		return baos.toByteArray();
	}
	
	/**
	 * A null or empty certificate name fails with the property name as argument; IOException and
	 * PKIException from the store map to separate message codes, both naming the certificate.
	 */
	protected KeyStore getMyStore(StringProperty property) throws ComponentException {
		String name = property.strValue();
		if (name == null || name.length() == 0) {
			throw new ComponentExceptionByMessageCode(this, ERR_KEYSTORE_NAME_NOT_SET, property.getName());
		}

		try {
			return _userStore.getMyStore(name);
		} catch (IOException e) {
			throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_GET_KEYSTORE, name, e.getMessage());
		} catch (PKIException e) {
			throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_READ_KEYSTORE, name, e.getMessage());
		}
	}
	
	/**
	 * Returns the stored password as a char array, or null when the store has none for this
	 * certificate.
	 */
	protected char[] getMyPrivateKeyPassword(String certName) {
		String password = _userStore.getMyPrivateKeyPassword(certName);
		if (password != null)
			return password.toCharArray();
		return null;
	}

	/**
	 * Joins all CN values of the first certificate's subject: a subject with "CN=Signer, CN=Unit,
	 * O=Org" gives "Signer, Unit". Returns null when there is no chain, no CN, or when any
	 * exception occurs, such as a first certificate that is not X.509.
	 */
	private String getCertificateCommonName(KeyStore ks, String alias) {
		try {
			Certificate[] certs = ks.getCertificateChain(alias);
			if (certs != null && certs.length > 0) {
				// Takes end user certificate
				X509Certificate x509EnduserCert = (X509Certificate) certs[0];
				org.bouncycastle.asn1.x500.X500Name x500name = new org.bouncycastle.cert.jcajce.JcaX509CertificateHolder(
						x509EnduserCert).getSubject();

				// Joins all CN= fields of the subject
				org.bouncycastle.asn1.x500.RDN[] rdns = x500name.getRDNs(org.bouncycastle.asn1.x500.style.BCStyle.CN);
				List<String> cnNames = new ArrayList<String>();
				// An RDN may hold several attribute values, so the inner loop keeps only those of
				// type CN.
				for (org.bouncycastle.asn1.x500.RDN rdn : rdns) {
					for (org.bouncycastle.asn1.x500.AttributeTypeAndValue typeValue : rdn.getTypesAndValues()) {
						if (typeValue.getType().equals(org.bouncycastle.asn1.x500.style.BCStyle.CN)) {
							cnNames.add(org.bouncycastle.asn1.x500.style.IETFUtils.valueToString(typeValue.getValue()));
						}
					}
				}
				
				if (cnNames.isEmpty()) {
					return null;
				}
				
				return StringUtils.join(cnNames, ", ");
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
	
	/**
	 * Loads the configured fonts, picks labels the fonts can render, positions the box below the
	 * last existing signature or on a new last page, and returns options holding the rendered
	 * visual stream and its page index. The document passed in may gain a page, which is marked
	 * for the incremental save.
	 */
	private SignatureOptions getVisibleSignatureOptions(PDDocument document, String signerName, Calendar signDate) 
						throws IOException, IllegalArgumentException 
	{
		PDFVisibleSignatureHelper visibleSignatureHelper = new PDFVisibleSignatureHelper(document);
		
		// load custom fonts: first the bold font, then the regular one.
		if (!StringUtil.isEmpty(_propFontFileBold.strValue()) || !StringUtil.isEmpty(_propFontFileRegular.strValue())) {
			String fontRootPath = PDFFONTCONFIG.getFontRootPath();
			
			String fontFileName = _propFontFileBold.strValue();
			String fontName = _propFontNameBold.strValue();
			if(StringUtil.isEmpty(fontFileName)) {
				fontFileName = _propFontFileRegular.strValue();
				fontName = _propFontNameRegular.strValue();
			}

			boolean bold = true;
			for(int i=0; i < 2; i++, bold=false) {
				// File names are resolved under the configured font root: root "/fonts" and
				// "a.ttc" give "/fonts/a.ttc".
				File fontFile = new File(String.format("%s/%s", fontRootPath, fontFileName));
				// A ttc file is loaded together with its font name, which checkProperties required
				// to be non-empty.
				if(FilenameUtils.getExtension(fontFileName).equalsIgnoreCase(TTCEXTENSION))
					visibleSignatureHelper.loadTTCFont(fontFile, fontName, bold);
				else
					visibleSignatureHelper.loadTTFFont(fontFile, bold);
				
				if(!StringUtil.isEmpty(_propFontFileRegular.strValue())) {
					fontFileName = _propFontFileRegular.strValue();
					fontName = _propFontNameRegular.strValue();
				}
			}
		}
		
		// Fall back to default labels where the current font does not support the characters.
		String visibleSignatureTitle = getSupportedTitle(visibleSignatureHelper);
		List<String> visibleSignatureText = new ArrayList<String>();
		// The signer line is left out when the name is null or cannot be drawn in the loaded font;
		// the date line is always added.
		String signerNameText = getSupportedSignerString(visibleSignatureHelper, signerName);
		if(signerNameText != null) {
			visibleSignatureText.add(signerNameText);
		}
		
		// The sign date is shown in the system time zone in ISO offset format, with the zone
		// offset appended.
		ZonedDateTime zdt = ZonedDateTime.ofInstant(signDate.getTime().toInstant(), ZoneId.systemDefault());
		visibleSignatureText.add(getSupportedDateString(visibleSignatureHelper, zdt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)));
		// Index of the last page of the loaded document; it moves to the new page when one is
		// appended below.
		int signaturePageIndex = document.getNumberOfPages() - 1; 
		
		// Place the signature below the last existing signature, or on a new page if there is none.
		Point lastSigLowerLeft = visibleSignatureHelper.findLastSignatureCoordinates();
		if(lastSigLowerLeft != null) {
			if(lastSigLowerLeft.getY() > -1) {	// a negative value means the position is unknown
				// Set the Y-coordinate of top-left corner of the signature to the same as
				// the smallest lower left corner encountered. The result is the last signature
				// will be placed exactly below the previous one.
				visibleSignatureHelper.setUpperLeftY(lastSigLowerLeft.getY() - 10);
				// Only the top edge and X are derived from the previous signature, 10 units below
				// its lower left corner.
				visibleSignatureHelper.setUpperLeftX(lastSigLowerLeft.getX());
				
			} else { // unknown position, use the default
				float maxPageHeight = document.getPage(signaturePageIndex).getCropBox().getUpperRightY();
				// With an unknown position the box's top edge is placed at a quarter of the crop
				// box height: a height of 842 gives 210.5; X keeps the helper's default.
				visibleSignatureHelper.setUpperLeftY(maxPageHeight * (float)0.25);
			}
		} else {
			// If no previous signature is found, add a new page first.
			PDPage pageNew = new PDPage(document.getPage(signaturePageIndex).getMediaBox());
			// The new page copies the media box of the last page; both it and the page tree are
			// flagged so the incremental save writes them.
			document.addPage(pageNew);
			pageNew.getCOSObject().setNeedToBeUpdated(true);
			document.getPages().getCOSObject().setNeedToBeUpdated(true);
			// Points the index at the page just appended.
			signaturePageIndex++;
		}
        
		visibleSignatureHelper.setPageIndex(signaturePageIndex);
		SignatureOptions signatureOptions = new SignatureOptions();
		
		// A missing bundled image makes this throw IOException, which processPdfFile reports as an
		// IO error.
		byte[] imageBytes = getBGImageBytes();
		signatureOptions.setVisualSignature(visibleSignatureHelper.createVisibleSignatureStream(
				visibleSignatureTitle, visibleSignatureText, imageBytes, _bgImageScale));
		
		// The page index is set on the options too, so PDFBox attaches the signature field to the
		// same page the helper drew for.
		signatureOptions.setPage(signaturePageIndex);
		
		return signatureOptions;
	}
	
	/**
	 * Collects revocation data for every certificate of the chain except the last, each checked
	 * against its successor as issuer: in a three-certificate chain the signer and the
	 * intermediate are checked, the root is not. OCSP is tried first, then a CRL; a revoked
	 * certificate, or one with neither usable source, aborts the signing. A single-certificate
	 * chain skips the loop and yields an attribute built from empty lists.
	 */
	private Attribute fetchRevocationAttribute(Certificate[] certChain, HttpClient httpClient) throws ComponentExceptionByMessageCode {
		List<OCSPResp> ocspResponses = new ArrayList<OCSPResp>();
		List<org.bouncycastle.asn1.x509.CertificateList> crls = new ArrayList<org.bouncycastle.asn1.x509.CertificateList>();
		try {
			for(int i=0; i < certChain.length - 1 /* the last cert is only used as issuer */; i++) {
				X509Certificate certificate = (X509Certificate) certChain[i];
				X509Certificate issuerCertificate = (X509Certificate) certChain[i+1];
				RevocationInfoUtil ltvHelper = new RevocationInfoUtil(certificate);
				
				// OCSP errors are ignored when a CRL can be used instead
				boolean ignoreOcspExceptions = !ltvHelper.getSupportedCrlUris().isEmpty();
				OCSPResp response = fetchOcspResponse(ltvHelper, issuerCertificate, httpClient, ignoreOcspExceptions);
				if (response != null) {
					ocspResponses.add(response);
				} else {
					ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
			    	// The current time in the system zone is passed along with the download.
			    	X509CRL crl = ltvHelper.downloadCRL(httpClient, now);
					if (crl != null) {
						// A CRL listing the certificate as revoked stops the signing instead of
						// being embedded.
						if (crl.isRevoked(certificate))
							throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_ADD_CRL_OCSP, "certificate revoked");

						crls.add(org.bouncycastle.asn1.x509.CertificateList.getInstance(crl.getEncoded()));
					} else {
						if (ltvHelper.getAllCrlUris().isEmpty() && ltvHelper.getAllOcspUris().isEmpty()) {
							throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_ADD_CRL_OCSP, "No CRL or OCSP URI contained, can not create LTV signature");
						} else {
							// report the first unsupported URI
							Vector<List<URI>> allUnsupportedUris = new Vector<>(ltvHelper.getAllCrlUris().values());
							allUnsupportedUris.addAll(ltvHelper.getAllOcspUris().values());
							String uriString = allUnsupportedUris.get(0).get(0).toString();
							throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_ADD_CRL_OCSP, String.format("CRL or OCSP URI protocol not supported: %s", uriString));
						}
					}
				}
			}
			// CRLs and OCSP responses gathered for all certificates go into one archival
			// attribute.
			return RevocationInfoUtil.createRevocationInfoArchivalAttribute(crls, ocspResponses);
		} catch (GeneralSecurityException | HttpException | IOException | URISyntaxException e) {
			// _context was set by processPdfFile, so the error is logged to the context of the
			// current call.
			_context.error(e);
			throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_ADD_CRL_OCSP, e.getMessage());
		}
	}

	/**
	 * Returns the OCSP response only when its status is valid, and null when the helper finds
	 * none. A revoked status always throws, whatever ignoreExceptions says; an error or unknown
	 * status is logged at info level and then throws unless ignoreExceptions is true. Network and
	 * parsing exceptions follow the same rule, returning null so the caller falls back to a CRL.
	 */
	private OCSPResp fetchOcspResponse(RevocationInfoUtil certificateLtvHelper, X509Certificate issuerCert, HttpClient httpClient, boolean ignoreExceptions) throws ComponentExceptionByMessageCode {
		try {
		    Pair<OCSPResp, RevocationInfoUtil.OcspResponseStatus> responseResult = certificateLtvHelper.fetchOcspResponseForCertificate(issuerCert, httpClient);
		    if (responseResult == null) {
		        return null;
		    }
		    
		    RevocationInfoUtil.OcspResponseStatus respStatus = responseResult.second;
		    if (respStatus != RevocationInfoUtil.OcspResponseStatus.valid) {
		    	String logMessageString = "OCSP response for certificate with serialnumber %s returned status %s";
		    	String certSerialNr = certificateLtvHelper.getCertificate().getSerialNumber().toString();
		    	
		    	if (respStatus == RevocationInfoUtil.OcspResponseStatus.revoked) {
		    		String message = String.format(logMessageString, certSerialNr, "revoked");
		    		_context.error(message);
		    		throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_ADD_CRL_OCSP, "certificate revoked");
		    	}
		    	
		    	if (respStatus == RevocationInfoUtil.OcspResponseStatus.responseError) {
		    		// OCSP_ERRORS maps the response's numeric status to the text placed in the log
		    		// message.
		    		String ocspResponseStatus = RevocationInfoUtil.OCSP_ERRORS.get(responseResult.first.getStatus());
		    		String message = String.format(logMessageString, certSerialNr, ocspResponseStatus);
		    		_context.info(message);
		    	} else {
		    		String message = String.format(logMessageString, certSerialNr, "unknown");
		    		_context.info(message);
		    	}
		    	
		    	if (!ignoreExceptions) {
		    		throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_ADD_CRL_OCSP, "certificate status unknown");
		    	} else
		    		return null;
		    }
		    return responseResult.first;
		    
		} catch (IOException | GeneralSecurityException | OperatorCreationException | OCSPException | HttpException | URISyntaxException e) {
		    _context.error(e);
		    if (!ignoreExceptions)
		    	throw new ComponentExceptionByMessageCode(this, ERR_FAILED_TO_ADD_CRL_OCSP, e.getMessage());
		    else
		    	return null;
		}
	}
	
	/**
	 * Reads the whole background image into memory, from the configured file or else the bundled
	 * resource; the stream is closed in the finally block whether or not reading succeeds.
	 */
	private byte[] getBGImageBytes() throws IOException {
		InputStream bgImageStream;
		if (_bgImage != null) {
			bgImageStream = new FileInputStream(_bgImage);
		} else {
			bgImageStream = this.getClass().getResourceAsStream(DEFAULTBGIMAGEPATH);
			if (bgImageStream == null)
				throw new IOException("Component icon image not found");
				
			// The bundled image is always drawn unscaled, overriding any earlier scale.
			_bgImageScale = 1;
		}
		
		try {
			return IOUtils.toByteArray(bgImageStream);
		} finally {
			bgImageStream.close();
		}
	}
	
	private String getSupportedTitle(PDFVisibleSignatureHelper visibleSignature)
	{
		// The title is checked with the bold flag set, the signer and date lines without it.
		String visibleSignatureTitle = getMessage(SHOW_SIGNATURE_TITLE);
		if (visibleSignature.isSupportedInCurrentFont(visibleSignatureTitle, true)) {
			return visibleSignatureTitle;
		} else {
			return DEFAULTTITLE;
		}
	}
	
	private String getSupportedSignerString(PDFVisibleSignatureHelper visibleSignature, String signerName) {
		// Returns null to drop the signer line when there is no name or its characters cannot be
		// drawn, since no label could show it.
		if(signerName == null || !visibleSignature.isSupportedInCurrentFont(signerName, false)) {
			return null;
		} else {
			String signerText = getMessage(SHOW_SIGNER_NAME, signerName);
			if (visibleSignature.isSupportedInCurrentFont(signerText, false))
				return signerText;

			// The name is drawable but the localized label is not, so the English default label is
			// used with the same name.
			return String.format("%s : %s", DEFAULTSIGNERSTRING, signerName);
		}
	}
	
	private String getSupportedDateString(PDFVisibleSignatureHelper visibleSignature, String date) {
		String dateString = getMessage(SHOW_SIGNATURE_DATE, date); 
		
		if (visibleSignature.isSupportedInCurrentFont(dateString, false))
			return dateString;
		
		// The date line always yields text: the localized form if drawable, otherwise the English
		// label with the same date.
		return String.format("%s : %s", DEFAULTDATESTRING, date);
	}
	
}
