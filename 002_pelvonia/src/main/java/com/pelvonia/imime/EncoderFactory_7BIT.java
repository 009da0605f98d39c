/*
 * Constructor registers it as "7bit"; createInstance returns a new SevenBitEncoder.
 */
package com.pelvonia.imime;

class EncoderFactory_7BIT extends EncoderFactory {
	public EncoderFactory_7BIT() {
		regist("7bit", this);
	}
	protected Encoder createInstance() {
		return new SevenBitEncoder();
	}
}
