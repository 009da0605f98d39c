/*
 * Decrypts the single incoming stream with AES under the password property and hands the plaintext
 * on as the output stream. execute reads the input as base64 text when its type is 2 and as raw
 * bytes otherwise, then decrypts it. It builds the output through the output connector's factory,
 * as a UTF-8 string or as bytes depending on the factory type. It inverts EncryptAesComponent
 * under the same password, because that component base64-encodes when it writes text.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.util.EncryptWithAes;
import com.pelvonia.asteria.util.mime.Encoder;

import java.io.UnsupportedEncodingException;

public class DecryptAesComponent extends SimpleComponent {
	public final static String COMPONENT_NAME = "DecryptAES";
	private static final String ENCODING = "utf-8";
	/**
	 * Holds the AES password, registered under the key "Encrypt"; its string value is read again
	 * on every execute.
	 */
	private PasswordProperty _passwordProp = new PasswordProperty("Password", true, true);
	
	/**
	 * Takes exactly one non-container input link. Its accept types mirror EncryptAesComponent's:
	 * input 3 matches that component's output, and output 487 matches its input.
	 */
	public DecryptAesComponent(){
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(3);
		getInputConnector().setAcceptContainer(false);
		getOutputConnector().setAcceptType(487);
		
		_passwordProp.setKey("Encrypt");
		registProperty(_passwordProp);
	}
	
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	public String getLicenseStr(){
		return "plan-standard";
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		StreamDataObject is = getInputConnector().getStream();
		// Only input type 2 is treated as text; every other input type is read as raw bytes.
		boolean bInText = is.getType() == 2;

		StreamFactory factory = getOutputConnector().getStreamFactory();
		int type = factory.getType();
		// Output types 2, 32, 4 and 256 receive the plaintext decoded as UTF-8; any other type
		// receives the decrypted bytes unchanged.
		boolean bOutText =  (type == 2 ||
				type == 32 ||
				type == 4 ||
				type == 256);
		
		
		byte[] inData = null;
		
		
		if (bInText) {
			try {
				String s = is.strValue();
				// Text input carries the ciphertext as base64, so it is turned back into bytes
				// before decryption.
				inData = Encoder.decode(s.getBytes(ENCODING), "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			inData = is.byteValue();
		}
		
		try {
			//복호화 추가
			byte[] outData = EncryptWithAes.decryptBytesWithAes(inData, _passwordProp.strValue());
			
			StreamDataObject os = null;
			if (bOutText) {
				os = ((StreamFactoryText)factory).create(new String(outData, ENCODING));
			} else {
				os = factory.create(outData);
			}
			setOutputStream(os);
			
		} catch (Exception e) {
			// Any failure in decryption or output creation reaches the engine wrapped in a
			// ComponentException.
			throw new ComponentException(e);
		}
		return true;
	}
}
