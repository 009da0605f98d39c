/*
 * Encrypts or decrypts the first input string in two layers, one with the fixed ENCRYPT_KEY and
 * one with a password. The Mode property, read once in postCompile, picks the direction.
 * Encryption turns the UTF-8 bytes into base64 text, and decryption undoes exactly those steps in
 * reverse order. The password is looked up with getPropertyString at input index 1. When only one
 * input is wired, the password is first passed through Encrypt.decryptText before use.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.encode;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.util.Encrypt;
import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.value.Value;

public class ENCRYPT extends Function {

    private static final String FUNCTION_NAME = "ENCRYPT";

    // --------------------------------------------------
    // Property
    // --------------------------------------------------

    private static final String PROPERTY_PASSWORD        = "Password";

    private static final String PROPERTY_MODE            = "Mode";

    /**
     * 암복호화 키
     */
    private static final String ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";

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
        registProperty(PROPERTY_PASSWORD, Value.TYPE_STRING, true);
        registProperty(PROPERTY_MODE, Value.TYPE_STRING, false);
    }

    // --------------------------------------------------
    // 내부 관리 멤버
    // --------------------------------------------------
    private boolean  _bEncrypt = false;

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
     * Only a Mode of "Encrypt", in any letter case, selects encryption; null, empty or any other
     * value leaves the function decrypting.
     */
    protected void postCompile() throws MapperException {

        // 암호화 / 복호화 설정
        _bEncrypt = "Encrypt".equalsIgnoreCase(getPropertyString(PROPERTY_MODE));
    }

    public void execute(ExecuteContext context, Value[] in, Value out) throws MapperException {

        String str = in[0].strValue();
        String pass = getPropertyString(PROPERTY_PASSWORD, in, 1);

        try {

            // With two inputs the password value is used as given; with one it is first run
            // through Encrypt.decryptText with "Encrypt".
            if (in.length == 1) {
                pass = Encrypt.decryptText(pass, "Encrypt");
            }

            // 암호화
            if (_bEncrypt) {
                // The layer order matters: the internal key is applied first and the password
                // second, so decryption below must remove the password layer before the internal
                // one.
                byte[] data = str.getBytes("utf-8");
                // 내부 암호키를 이용하여 암호화
                data = Encrypt.encryptBytes(data, ENCRYPT_KEY);
                // 새로운 암호키를 이용하여 암호화
                data = Encrypt.encryptBytes(data, pass);
                // base64로 변환
                str  = new String(Encoder.encode(data, "base64"), "utf-8");
            }
            // 복호화
            else {
                // base64를 binary로 변환
                byte[] data = Encoder.decode(str.getBytes("utf-8"), "base64");
                // 새로운 암호키를 이용하여 복호화
                data = Encrypt.decryptBytes(data, pass);
                // 내부 암호키를 이용하여 복호화
                data = Encrypt.decryptBytes(data, ENCRYPT_KEY);
                // The bytes are read back as UTF-8, the same charset encryption used at the start,
                // so the original text returns intact.
                str  = new String(data, "utf-8");
            }

        }
        catch (Exception e) {
            // Any exception from charset handling, base64 decoding or the Encrypt calls reaches
            // the caller only as a MapperException.
            throw new MapperException(e);
        }

        out.setValue(str);
    }
}
