/*
 * Supplies English message texts for a ListResourceBundle, each keyed by a four-digit numeric
 * string. The keys fall into ranges: key store and certificate errors from 1000, errors while
 * creating a certificate signing request from 1040, and errors while creating a self-signed
 * certificate from 1051. The numbering has gaps (for example 1021 and 1043 to 1050). Looking up a
 * key that is absent makes the bundle throw MissingResourceException.
 */
package com.pelvonia.asteria.pki;

import java.util.ListResourceBundle;

public class Res extends ListResourceBundle
{
    /**
     * Each row is a key and its message text. The array is created as String[][], so storing a
     * non-String value into it at run time would throw ArrayStoreException.
     */
    static final Object[][] contents = new String[][] {
    	
    	// 1000番台	キーストア
    	{"1000", "When the problem of input and output or form is in key store data. " +
    			 "Or when the password is wrong."},
    	{"1001", "When the algorithm which inspects the completeness of a key store is not found."},
    	{"1002", "When no certificate of a key store is able to be loaded."},
    	{"1003", "When there is no key store type demanded in other provider packages searched " +
    			 "also in the default provider package."},
    	{"1004", "A key store initializes failed."},
    	{"1005", "When the output of a private key goes wrong."},
    	{"1006", "When the output of a certificate goes wrong."},
    	{"1007", "When the algorithm for restoring a key is not found."},
    	{"1008", "key cannot be restored because the specified password is wrong."},
    	{"1009", "When an error occurs at the time of certificate information acquisition."},
    	{"1010", "When there is a problem of key store storing."},
    	{"1011", "When no certificate contained in key store data is unstorable."},
    	{"1012", "Key store output is Failed."},
    	{"1013", "When the key store is not initialized, the specified alias already exists " +
    			 "and [a reliable certificate entry] is not discriminated etc."},
    	{"1014", "When it is going to read a non-corresponded file format."},
    	{"1015", "When reading of an input stream goes wrong."},
    	{"1016", "When there is no demanded certificate type in other provider packages searched " +
    			 "also in the default provider package. or Unsupported File Type."},
    	{"1017", "Key store file IOException."},
    	{"1018", "When the term of validity of a certificate has run out."},
    	{"1019", "In the case of before the term of validity of a certificate."},
    	{"1020", "A private key and a public key do not suit."},
    	{"1022", "pkcs#12 read failed."},
    	{"1023", "pkcs#12 conversion to JKS　Failed."},
    	{"1030", "The error occurred with the pkitool."},
    	
    	// 1040番台 	CSR作成
    	{"1040", "Failed to get Private key.「Create CSR」"},
    	{"1041", "Failed to get Subject DN.「Create CSR」"},
    	{"1042", "Failed to create CSR.「Create CSR」"},
    	
    	// １０５０番台 自己署名証明書
    	{"1051", "Failed to generate Key pair。「Create SelfSignCertificate」"},
    	{"1052", "Failed to create Certificate.「Create SelfSignCertificate」"},
    	{"1053", "Failed to store Certificate.「Create SelfSignCertificate」"}
    };

    /**
     * This method returns the contents.
     * @return the resource contents
     */
    @Override
    public Object[][] getContents()
    {
        // ListResourceBundle calls this when it first needs a value, to build its key lookup. The
        // same static array is returned each time rather than a copy.
        return( contents );
    }
}
