/*
 * Constructor registers it as "8bit"; createInstance returns a new EightBitEncoder.
 */
package com.pelvonia.imime;

class EncoderFactory_8BIT extends EncoderFactory {
	public EncoderFactory_8BIT() {
		regist("8bit", this);
	}
	protected Encoder createInstance() {
		return new EightBitEncoder();
	}
}
