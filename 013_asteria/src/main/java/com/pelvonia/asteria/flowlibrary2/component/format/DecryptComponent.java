/*
 * Removes two layers of encryption from the single incoming stream: first the layer made with the
 * user's password, then the one made with a fixed class key. Text input of type 2 is
 * base64-decoded first, and other input is taken as bytes. The result goes to the output factory
 * as a UTF-8 string or as bytes, depending on the factory type. It inverts EncryptComponent, which
 * applies the same two layers in the opposite order.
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

public class DecryptComponent extends SimpleComponent {
	public final static String COMPONENT_NAME = "Decrypt";
	
	/**
	 * The fixed inner-layer key. It must equal EncryptComponent's ENCRYPT_KEY, or data encrypted
	 * there will not decrypt here.
	 */
	private static final String ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	public String getLicenseStr(){
		return "plan-standard";
	}
	
	/**
	 * Holds the user's password, registered under the key "Encrypt" and read on every execute.
	 */
	private PasswordProperty _passwordProp = new PasswordProperty("Password", true, true);
	
	/**
	 * Takes one non-container input link. Its accept types are the mirror image of
	 * EncryptComponent's connectors.
	 */
	public DecryptComponent(){
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(3);
		getInputConnector().setAcceptContainer(false);
		getOutputConnector().setAcceptType(487);
		
		_passwordProp.setKey("Encrypt");
		registProperty(_passwordProp);
	}

	public boolean execute(ExecuteContext context) throws FlowException {
		StreamDataObject is = getInputConnector().getStream();
		boolean bInText = is.getType() == 2;

		StreamFactory factory = getOutputConnector().getStreamFactory();
		int type = factory.getType();
		boolean bOutText =  (type == 2 ||
				type == 32 ||
				type == 4 ||
				type == 256);
		
		
		byte[] inData = null;
		
		
		if (bInText) {
			String s;
			try {
				s = is.strValue();
				// Text input holds the ciphertext as base64, so it is decoded to bytes before
				// decryption.
				inData = Encoder.decode(s.getBytes("utf-8"), "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
		} else {
			inData = is.byteValue();
		}
		
		try {
			//복호화 추가
			byte[] outData = Encrypt.decryptBytes(inData, _passwordProp.strValue());
			// The layers come off in reverse of EncryptComponent's order. The password layer was
			// applied last there, so it is removed first here. Swapping these two calls breaks the
			// round trip.
			outData = Encrypt.decryptBytes(outData, ENCRYPT_KEY);
			
			StreamDataObject os = null;
			// Types 2, 32, 4 and 256 get the plaintext as a UTF-8 string; the rest get raw bytes.
			if (bOutText) {
				os = ((StreamFactoryText)factory).create(new String(outData, "utf-8"));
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
