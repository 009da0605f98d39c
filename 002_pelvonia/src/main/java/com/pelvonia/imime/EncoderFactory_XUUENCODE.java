/*
 * Constructor registers it as "xuuencode"; createInstance returns a new UUEncodeEncoder.
 */
package com.pelvonia.imime;

class EncoderFactory_XUUENCODE extends EncoderFactory {
	public EncoderFactory_XUUENCODE() {
		regist("xuuencode", this);
	}
	protected Encoder createInstance() {
		return new UUEncodeEncoder();
	}
}
