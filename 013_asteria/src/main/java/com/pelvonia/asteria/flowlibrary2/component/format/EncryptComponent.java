/*
 * Encrypts the single incoming stream twice: first with a fixed class key, then with the user's
 * password. Text input of types 2, 32, 4 and 256 becomes UTF-8 bytes, and other input is taken as
 * raw bytes. When the output factory has type 2, the final ciphertext is emitted as a base64
 * string; otherwise it goes out as bytes. DecryptComponent undoes this by removing the password
 * layer first and then the fixed-key layer.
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
import com.pelvonia.asteria.util.Encrypt;
import com.pelvonia.asteria.util.mime.Encoder;

import java.io.UnsupportedEncodingException;

public class EncryptComponent extends SimpleComponent {
	public final static String COMPONENT_NAME = "Encrypt";
	
	/**
	 * The fixed inner-layer key. It has to match DecryptComponent's ENCRYPT_KEY for round trips to
	 * work.
	 */
	private static final String ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	public String getLicenseStr(){
		return "plan-standard";
	}
	
	/**
	 * Holds the user's password for the outer layer, registered under the key "Encrypt".
	 */
	private PasswordProperty _passwordProp = new PasswordProperty("Password", true, true);
	
	public EncryptComponent(){
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(487);
		getInputConnector().setAcceptContainer(false);
		getOutputConnector().setAcceptType(3);
		
		_passwordProp.setKey("Encrypt");
		registProperty(_passwordProp);
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		StreamDataObject is = getInputConnector().getStream();
		int type = is.getType();
		
		// Text inputs are converted with UTF-8, which is the charset DecryptComponent uses to
		// rebuild the string.
		boolean bInText = type == 2 || type == 32 || type == 4 || type == 256;
		
		StreamFactory factory = getOutputConnector().getStreamFactory();
		boolean bOutText = factory.getType() == 2;
		
		
		byte[] inData = null;
		
		
		if (bInText) {
			try {
				String s = is.strValue();
				inData = s.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
		
		} else {
			inData = is.byteValue();
		}
		
		try {
			// The fixed-key layer is applied first and the password layer on top of it.
			// DecryptComponent depends on this order.
			inData = Encrypt.encryptBytes(inData, ENCRYPT_KEY);
			byte[] outData = Encrypt.encryptBytes(inData, _passwordProp.strValue());
			
			StreamDataObject os = null;
			if (bOutText) {
				// With text output, the binary ciphertext is base64-encoded so that it survives as
				// a string.
				os = ((StreamFactoryText)factory).create(new String(Encoder.encode(outData, "base64"), "utf-8"));
			} else {
				os = factory.create(outData);
			}
			setOutputStream(os);
			
		} catch (Exception e) {
			throw new ComponentException(e);
		}
		return true;
	}
}
