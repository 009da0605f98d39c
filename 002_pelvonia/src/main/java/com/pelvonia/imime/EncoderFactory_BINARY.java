/*
 * Constructor registers it as "binary"; createInstance returns a new BinaryEncoder.
 */
package com.pelvonia.imime;

class EncoderFactory_BINARY extends EncoderFactory {
	public EncoderFactory_BINARY() {
		regist("binary", this);
	}
	protected Encoder createInstance() {
		return new BinaryEncoder();
	}
}
