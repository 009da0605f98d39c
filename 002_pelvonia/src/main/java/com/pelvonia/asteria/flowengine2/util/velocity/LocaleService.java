/*
 * Exposes the standard Locale constants and the JVM default locale through no-argument bean
 * getters, so a template that resolves properties by getter name can reach them, for example as a
 * property named CANADA. Each constant getter returns the library constant itself.
 */
package com.pelvonia.asteria.flowengine2.util.velocity;

import java.util.Locale;

/**
 * Provides defined Locale information as bean getters,
 * so that templates can reach the Locale constants.
 */
class LocaleService {
	/**
	 * Holds no state, so a single instance can be shared by any number of callers.
	 */
	public LocaleService() {
	}
	public Locale getCANADA() {
		return Locale.CANADA;
	}
	public Locale getCANADA_FRENCH() {
		return Locale.CANADA_FRENCH;
	}
	public Locale getCHINA() {
		return Locale.CHINA;
	}
	public Locale getCHINESE() {
		return Locale.CHINESE;
	}
	public Locale getENGLISH() {
		return Locale.ENGLISH;
	}
	public Locale getFRANCE() {
		return Locale.FRANCE;
	}
	public Locale getFRENCH() {
		return Locale.FRENCH;
	}
	public Locale getGERMAN() {
		return Locale.GERMAN;
	}
	public Locale getGERMANY() {
		return Locale.GERMANY;
	}
	public Locale getITALIAN() {
		return Locale.ITALIAN;
	}
	public Locale getITALY() {
		return Locale.ITALY;
	}
	public Locale getJAPAN() {
		return Locale.JAPAN;
	}
	public Locale getJAPANESE() {
		return Locale.JAPANESE;
	}
	public Locale getKOREA() {
		return Locale.KOREA;
	}
	public Locale getKOREAN() {
		return Locale.KOREAN;
	}
	public Locale getPRC() {
		return Locale.PRC;
	}
	public Locale getSIMPLIFIED_CHINESE() {
		return Locale.SIMPLIFIED_CHINESE;
	}
	public Locale getTAIWAN() {
		return Locale.TAIWAN;
	}
	public Locale getTRADITIONAL_CHINESE() {
		return Locale.TRADITIONAL_CHINESE;
	}
	public Locale getUK() {
		return Locale.UK;
	}
	public Locale getUS() {
		return Locale.US;
	}
	/**
	 * Unlike the constants, this reads the default on every call, so it reflects any later
	 * Locale.setDefault change.
	 */
	public Locale getDefault() {
		return Locale.getDefault();
	}
}
