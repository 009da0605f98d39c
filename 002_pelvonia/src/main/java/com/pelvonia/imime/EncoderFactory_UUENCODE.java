/*
 * Constructor registers it as "uuencode"; createInstance returns a new UUEncodeEncoder.
 */
package com.pelvonia.imime;

class EncoderFactory_UUENCODE extends EncoderFactory {
	public EncoderFactory_UUENCODE() {
		regist("uuencode", this);
	}
	protected Encoder createInstance() {
		return new UUEncodeEncoder();
	}
}
