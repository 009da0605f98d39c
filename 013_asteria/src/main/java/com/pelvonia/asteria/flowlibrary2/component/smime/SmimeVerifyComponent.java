/*
 * Verifies an S/MIME signature against the trusted certificates and outputs the verified content.
 * execute reads the input and classifies it with testPart. Only signed data, multipart/signed and
 * PKCS7 (types 2, 4, 6) go on to verification; any other type fails with code 101 naming the type.
 * The IgnoreError property decides which certificate-chain error numbers verifyPart should
 * tolerate. Verification failures become component errors, and a missing result is reported as an
 * invalid signature.
 */
package com.pelvonia.asteria.flowlibrary2.component.smime;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.security.pkcs.CertChainValidationException;
import com.pelvonia.asteria.security.pkcs.PKCS7Exception;
import com.pelvonia.asteria.security.pkcs.SMIMEUtil;
import com.pelvonia.imime.RawPart;

import java.security.cert.Certificate;

/**
 * <dt><span class="strong">Error Codes:</span></dt>
 * <dd>
 * <dl>
 * <dt>CertVerifyException: 102</dt>
 * <dd>thrown when failed to validation of cert chain</dd> 
 * <dt>AlteredException: 103</dt>
 * <dd>thrown when the signature is invalid</dd>
 * </dl>
 * </dd>
 */
public class SmimeVerifyComponent extends SmimeComponentBase {
	// Error Codes
	public static final String ERR_NOT_SIGNED_DATA = "101";
	/**
	 * These strings are message codes. The trailing numbers passed in execute (102 and 103) are
	 * the separate numbers of the two ExceptionProperty fields below.
	 */
	public static final String ERR_FAILED_TO_VERIFY_SIGNATURE = "102";
	public static final String ERR_FAILED_TO_VERIFY_CERT_CHAIN = "103"; 
	public static final String ERR_SIGNATURE_IS_INVALID = "104"; 
	
	// Property Constants
	private static final String PROP_IGNORE_ERROR = "IgnoreError"; 
	private static final String PROP_IGNORE_ERROR_NAME = "Name"; 
	private static final String PROP_IGNORE_ERROR_VALUE = "Ignore"; 

	// Property Constants relating Ignore Error Value
	private static final String PROP_IGNORE_UNABLE_TO_GET_ISSUER_CERT = // 2
		"UnableToGetIssuerCert";
	private static final String PROP_IGNORE_CERT_SIGNATURE_FAILURE =  // 7
		"CertSignatureFailure";
	private static final String PROP_IGNORE_NOT_YET_VALID =  // 9
		"NotYetValid";
	private static final String PROP_IGNORE_EXPIRED =  // 10
		"Expired";
	private static final String PROP_IGNORE_SELF_SIGNED =  // 18
		"SelfSigned";
	private static final String PROP_IGNORE_ROOT_NOT_TRUSTED =  // 19
		"RootNotTrusted";
	private static final String PROP_IGNORE_INVALID_CA =  // 24
		"InvalidCA";
	private static final String PROP_IGNORE_PATH_LENGTH_EXCEEDED =  // 25
		"PathLengthExceeded";
	private static final String PROP_IGNORE_INVALID_PURPOSE =  // 26
		"InvalidPurpose";
	private static final String PROP_IGNORE_KEY_USAGE_NO_CERT_SIGN =  // 32
		"KeyUsageNoCertSign";
	private static final String PROP_IGNORE_NO_CERT_SET =  // 105
		"NoCertSet";
		
	/**
	 * A category property of named boolean rows, with the columns Name and Ignore. getSafeErrors
	 * checks it against the eleven PROP_IGNORE_ names above.
	 */
	protected SimpleBooleanCategoryProperty _ignoreErrorProperty = 
		new SimpleBooleanCategoryProperty(PROP_IGNORE_ERROR, 
			PROP_IGNORE_ERROR_NAME, PROP_IGNORE_ERROR_VALUE);
		
	protected ExceptionProperty _certVerifyProperty = 
		new ExceptionProperty("CertVerifyException", 102);
	protected ExceptionProperty _alteredProperty = 
		new ExceptionProperty("AlteredException", 103);
	
	public static final String COMPONENT_NAME = "SMIMEVerify";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public SmimeVerifyComponent() {
		registProperty(_ignoreErrorProperty);
		registProperty(_certVerifyProperty);
		registProperty(_alteredProperty);
	}
	
	/**
	 * Fills a scratch array, sized by the property's row count, in a fixed order: one number for
	 * each name whose Ignore flag is true. It assumes the count of true flags never exceeds
	 * size(). For example, Expired and SelfSigned true gives {10, 18}.
	 */
	private int[] getSafeErrors() {
		int[] safeErrors;
		
		safeErrors = new int[_ignoreErrorProperty.size()];
		int i = 0;
		if (_ignoreErrorProperty.isTrue(PROP_IGNORE_UNABLE_TO_GET_ISSUER_CERT)) {
			safeErrors[i++] = 2;
		}
		if (_ignoreErrorProperty.isTrue(PROP_IGNORE_CERT_SIGNATURE_FAILURE)) {
			safeErrors[i++] = 7;
		}
		if (_ignoreErrorProperty.isTrue(PROP_IGNORE_NOT_YET_VALID)) {
			safeErrors[i++] = 9;
		}
		if (_ignoreErrorProperty.isTrue(PROP_IGNORE_EXPIRED)) {
			safeErrors[i++] = 10;
		}
		if (_ignoreErrorProperty.isTrue(PROP_IGNORE_SELF_SIGNED)) {
			safeErrors[i++] = 18;
		}
		if (_ignoreErrorProperty.isTrue(PROP_IGNORE_ROOT_NOT_TRUSTED)) {
			safeErrors[i++] = 19;
		}
		if (_ignoreErrorProperty.isTrue(PROP_IGNORE_INVALID_CA)) {
			safeErrors[i++] = 24;
		}
		if (_ignoreErrorProperty.isTrue(PROP_IGNORE_PATH_LENGTH_EXCEEDED)) {
			safeErrors[i++] = 25;
		}
		if (_ignoreErrorProperty.isTrue(PROP_IGNORE_INVALID_PURPOSE)) {
			safeErrors[i++] = 26;
		}
		if (_ignoreErrorProperty.isTrue(PROP_IGNORE_KEY_USAGE_NO_CERT_SIGN)) {
			safeErrors[i++] = 32;
		}
		if (_ignoreErrorProperty.isTrue(PROP_IGNORE_NO_CERT_SET)) {
			safeErrors[i++] = 105;
		}
		// The copy trims the array to the i filled slots, so verifyPart never sees trailing zeros
		// as ignored errors.
		int[] ret = new int[i];
		System.arraycopy(safeErrors, 0, ret, 0, i);
		return ret;
	}
	
	public boolean execute(ExecuteContext context) throws FlowException {
		initUserStore(context);
		
		RawPart org = getInputStreamByPart(context);
		RawPart signed = null;
		
		Certificate[] trusted = getTrustedCertificates();
		int type = SMIMEUtil.testPart(org); 
		switch (type) {
		// signed data, multipart/signed, PKCS7
		case 2:
		case 4:
		case 6:
			// The ignore list is built only for verifiable types and is logged one entry per line
			// when debugging is on.
			int[] safeErrors = getSafeErrors();
			if (context.isDebugEnabled()) {
				for (int i = 0; i < safeErrors.length; i++) {
					context.debug("safe error = " + safeErrors[i]);
				}
			}
			try {
				// The result is cast to RawPart, and a PKCS7Exception or
				// CertChainValidationException is turned into code 102 or 103.
				signed = (RawPart)SMIMEUtil.verifyPart(
					org, trusted, safeErrors);
			} catch (PKCS7Exception e) {
				throw new ComponentExceptionByMessageCode(this, 
					ERR_FAILED_TO_VERIFY_SIGNATURE, 
					e.getMessage());
			} catch (CertChainValidationException e) {
				throw new ComponentExceptionByMessageCode(this, 
					ERR_FAILED_TO_VERIFY_CERT_CHAIN, 
					e.getMessage(), 102);
			}
			// A null part or a part without raw content counts as an invalid signature (code 104),
			// even though no exception was thrown.
			if (signed == null || signed.getRawContent() == null) {
				throw new ComponentExceptionByMessageCode(this, 
						ERR_SIGNATURE_IS_INVALID, 103);
			}
			setOutputStream(signed);
			return true;
		// Types 0, 1, 3 and 5 and unknown values end here. For example, a detached signature (3)
		// fails with 101 and "DETACHED_SIGNATURE".
		default:
			throw new ComponentExceptionByMessageCode(this, 
				ERR_NOT_SIGNED_DATA, SmimeUtility.getSmimeTypeString(type));
		}
	}
}
