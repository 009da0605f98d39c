/*
 * Constructor registers it as "base64"; createInstance returns a new Base64Encoder.
 */
package com.pelvonia.imime;

class EncoderFactory_B extends EncoderFactory {
	public EncoderFactory_B() {
		regist("base64", this);
	}
	protected Encoder createInstance() {
		return new Base64Encoder();
	}
}
