/*
 * Carries the result of a failed certificate chain check: one main error code, the full list of
 * codes, the certificate that failed and the depth where it failed. The readable message is built
 * by the static getMessage before the fields are set, because super must run first. The accessors
 * then return the stored values.
 */
package com.pelvonia.asteria.security.pkcs;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

public class CertChainValidationException extends GeneralSecurityException {

	private static final long serialVersionUID = -8153329071265492808L;

	/**
	 * Main code as passed in; it is also the only entry in errorCodes when no list is given.
	 */
	int errorCode;
    int[] errorCodes;
    X509Certificate badCert;

    public CertChainValidationException(int errorMajor, int[] errorCodes,
            X509Certificate badCert, int depth) {
        super(getMessage(errorMajor, errorCodes, depth));
        this.errorCode = errorMajor;
        // Replacing a null list with a one-element array holding errorMajor means getErrorCodes
        // never returns null.
        if (errorCodes == null) {
            this.errorCodes = new int[1];
            this.errorCodes[0] = this.errorCode;
        } else {
            // The caller's array is kept as given, not copied, so later changes to it show through
            // getErrorCodes.
            this.errorCodes = errorCodes;
        }
        this.badCert = badCert;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public int[] getErrorCodes() {
        return this.errorCodes;
    }

    public X509Certificate getBadCertificate() {
        return this.badCert;
    }

    /**
     * Starts with the depth, then adds one line per code. For example, code 10 with a null list at
     * depth 1 gives "Certificate Chain Validation Error - at depth:1\n  ERROR[10]: Certificate Has
     * Expired".
     */
    protected static String getMessage(int code, int[] errorCodes, int depth) {
        String mes = "Certificate Chain Validation Error - at depth:" + depth;

        // This is the same null-to-single-code rule the constructor uses, so the message lists the
        // same codes that getErrorCodes returns.
        if (errorCodes == null) {
            errorCodes = new int[1];
            errorCodes[0] = code;
        }

        for (int i = 0; i < errorCodes.length; i++) {
            mes += "\n  ERROR[" + errorCodes[i] + "]: ";
            switch (errorCodes[i]) {
                case 2:
                    mes += "Unable to get Issuer Certificate";
                    break;
                case 7:
                    mes += "Certificate Signature Verify Failure";
                    break;
                case 9:
                    mes += "Certificate Not Yet Valid";
                    break;
                case 10:
                    mes += "Certificate Has Expired";
                    break;
                case 18:
                    mes += "Depth Zero Self Signed Certificate";
                    break;
                case 19:
                    mes += "Self Signed Certificate in chain";
                    break;
                case 24:
                    mes += "Invalid CA Cerfiticate - No Basic Constraint";
                    break;
                case 25:
                    mes += "Path Length Exceeded";
                    break;
                case 26:
                    mes += "Invalid Purpose/Key Usage";
                    break;
                case 32:
                    mes += "NO CertSign Key Usage";
                    break;
                case 105:
                    mes += "NO Certifidates to verify";
                    break;
                // An unmapped code still shows its number inside the ERROR[...] brackets, before
                // this text.
                default:
                    mes += "Unknown Error No";
            }
        }
        return mes;
    }

}
