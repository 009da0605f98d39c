/*
 * Constructor registers it as "quoted-printable"; createInstance returns a QuotedPrintableEncoder
 * built with false.
 */
package com.pelvonia.imime;

class EncoderFactory_QUOTEDPRINTABLE extends EncoderFactory {
	public EncoderFactory_QUOTEDPRINTABLE() {
		regist("quoted-printable", this);
	}
	protected Encoder createInstance() {
		return new QuotedPrintableEncoder(false);
	}
}
