/*
 * Constructor registers it as "q"; createInstance returns QuotedPrintableEncoder(true).
 */
package com.pelvonia.imime;

class EncoderFactory_Q extends EncoderFactory {
	public EncoderFactory_Q() {
		regist("q", this);
	}
	protected Encoder createInstance() {
		return new QuotedPrintableEncoder(true);
	}
}
