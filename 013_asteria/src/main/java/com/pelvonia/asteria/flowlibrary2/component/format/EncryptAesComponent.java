/*
 * Encrypts the single incoming stream with AES under the password property. Text input of types 2,
 * 32, 4 and 256 is taken as its UTF-8 bytes, and anything else as raw bytes. When the output
 * factory has type 2, the ciphertext is base64-encoded into a string; otherwise the bytes go out
 * as they are. DecryptAesComponent reverses every step of this.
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

public class EncryptAesComponent extends SimpleComponent {
	public final static String COMPONENT_NAME = "EncryptAES";
	private static final String ENCODING = "utf-8";
	
	/**
	 * Holds the AES password, registered under the key "Encrypt"; its value is read at each
	 * execute.
	 */
	private PasswordProperty _passwordProp = new PasswordProperty("Password", true, true);
	
	/**
	 * The accept types are swapped relative to DecryptAesComponent: input 487 and output 3, with
	 * one non-container input link.
	 */
	public EncryptAesComponent(){
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(487);
		getInputConnector().setAcceptContainer(false);
		getOutputConnector().setAcceptType(3);
		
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
		int type = is.getType();
		
		// These four input types are read through strValue and converted to UTF-8 bytes before
		// encryption.
		boolean bInText = type == 2 || type == 32 || type == 4 || type == 256;
		
		StreamFactory factory = getOutputConnector().getStreamFactory();
		// Only output type 2 counts as text here. Ciphertext is arbitrary binary, so it is
		// base64-encoded before being wrapped in a string.
		boolean bOutText = factory.getType() == 2;
		
		
		byte[] inData = null;
		
		
		if (bInText) {
			try {
				String s = is.strValue();
				inData = s.getBytes(ENCODING);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
		
		} else {
			inData = is.byteValue();
		}
		
		try {
			byte[] outData = EncryptWithAes.encryptBytesWithAes(inData, _passwordProp.strValue());
			
			StreamDataObject os = null;
			if (bOutText) {
				os = ((StreamFactoryText)factory).create(new String(Encoder.encode(outData, "base64"), ENCODING));
			} else {
				os = factory.create(outData);
			}
			setOutputStream(os);
			
		} catch (Exception e) {
			// Failures in encryption or output creation are rethrown as ComponentException.
			throw new ComponentException(e);
		}
		return true;
	}
}
