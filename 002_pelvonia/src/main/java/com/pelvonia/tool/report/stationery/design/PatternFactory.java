/*
 * Turns a design name into a new DesignPattern on each call; matching is exact and case-sensitive,
 * and PATTERN_GRAY, any other string or null yield Default.
 */
package com.pelvonia.tool.report.stationery.design;

public class PatternFactory {
	public final static String PATTERN_GRAY = "PATTERN_GRAY";
	public final static String PATTERN_BLUE = "PATTERN_BLUE";
	public final static String PATTERN_GREEN = "PATTERN_GREEN";
	
	/**
	 * 指定名のデザインを生成します
	 * <p>
	 * 該当しない場合は既定のデザインを返却します
	 * </p>
	 * 
	 * @param name
	 * @return
	 */
	public static DesignPattern create(String name) {
		if(PATTERN_BLUE.equals(name)) {
			return new Blue();
		}
		else if(PATTERN_GREEN.equals(name)) {
			return new Green();
		}
		else {
			return new Default();
		}
	}
}
