/*
 * Wraps each fixed java.util.Locale constant in a no-argument getter, plus one getter for the JVM
 * default locale, so callers holding an instance can reach locales through method calls.
 * SystemService keeps one static instance and hands it out from getLocale, so every SystemService
 * shares it; the class holds no state.
 */
package com.pelvonia.asteria.util.velocity;

import java.util.Locale;

class LocaleService {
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

	/**
	 * Locale.PRC is the same object as Locale.CHINA and Locale.SIMPLIFIED_CHINESE, so these three
	 * getters return one value.
	 */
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
	 * Unlike the constant getters, this reads Locale.getDefault() on each call, so it reflects any
	 * later change to the JVM default.
	 */
	public Locale getDefault() {
		return Locale.getDefault();
	}
}
