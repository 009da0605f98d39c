/*
 * Encrypts or decrypts the first input string with AES through EncryptWithAes, using a password.
 * Unlike ENCRYPT there is no fixed internal key layer, and the text conversion is left entirely to
 * EncryptWithAes. The Mode property is read once in postCompile and fixes the direction for every
 * execute call. The password is looked up with getPropertyString at input index 1. With a single
 * input, it is first passed through Encrypt.decryptText.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.encode;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.util.Encrypt;
import com.pelvonia.asteria.util.EncryptWithAes;
import com.pelvonia.asteria.value.Value;

/**
 * AES 암복호화 Function Object
 *
 */
public class EncryptAes extends Function {

    private static final String FUNCTION_NAME = "EncryptAES";

    // --------------------------------------------------
    // Property
    // --------------------------------------------------

    private static final String PROPERTY_PASSWORD = "Password";

    private static final String PROPERTY_MODE     = "Mode";

    // --------------------------------------------------
    // Function interface method
    // --------------------------------------------------

    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    public String getLicenseStr() {
        return "plan-standard";
    }

    // --------------------------------------------------
    // Property method
    // --------------------------------------------------
    protected void internalInit() {
        registProperty(PROPERTY_PASSWORD, Value.TYPE_STRING,  true);
        registProperty(PROPERTY_MODE,     Value.TYPE_STRING,  false);
    }

    // --------------------------------------------------
    // 내부 관리 멤버
    // --------------------------------------------------
    private boolean _doEncrypt = false;

    // --------------------------------------------------
    // Function method
    // --------------------------------------------------

    public int getMinInputCount() {
        return 1;
    }

    public int getMaxInputCount() {
        return 2;
    }

    /**
     * The mode is fixed here once per compile; any Mode other than "Encrypt" (ignoring case),
     * including null, means decrypt.
     */
    protected void postCompile() throws MapperException {

        // 암호화 / 복호화 설정
        _doEncrypt = "Encrypt".equalsIgnoreCase(getPropertyString(PROPERTY_MODE));
    }

    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {

        String text = in[0].strValue();
        String pass = getPropertyString(PROPERTY_PASSWORD, in, 1);

        try {

            // Only with one input is the password passed through Encrypt.decryptText; with a
            // second input it is used unchanged.
            if (in.length == 1) {
                pass = Encrypt.decryptText(pass, "Encrypt");
            }

            // 암호화
            if (_doEncrypt) {
                // Encryption and decryption use the same password string, so a value decrypts only
                // with the password it was encrypted with.
                text = EncryptWithAes.encryptTextWithAes(text, pass);
            }
            // 복호화
            else {
                text = EncryptWithAes.decryptTextWithAes(text, pass);
            }

        }
        catch (Exception e) {
            // Failures from either AES call are rethrown wrapped in MapperException.
            throw new MapperException(e);
        }

        out.setValue(text);
    }
}
