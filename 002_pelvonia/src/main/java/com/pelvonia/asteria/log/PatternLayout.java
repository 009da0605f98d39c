package com.pelvonia.asteria.log;

import com.pelvonia.log.helpers.PatternParser;

/**
 * The pattern layout with the extra letters of APatternParser: %h host name, %H host name and
 * address, %s service name. This is the layout AConfigurator makes for "pattern" and "layout"
 * attributes.
 */
public class PatternLayout extends com.pelvonia.log.PatternLayout {

	public PatternLayout() {
		super();
	}

	public PatternLayout(String pattern) {
		super(pattern);
	}

	@Override
	protected PatternParser createPatternParser(String pattern) {
		return new APatternParser(pattern);
	}
}
