package com.pelvonia.asteria.pdfbuilder2.util;

/**
 * Converts the Excel-style line names of a PDF layout ("xlThin", "xlDash" and so on) into pen
 * widths and dash patterns in points.
 */
public class ReaderUtil {

	private static final float HAIRLINE_WIDTH = 0.15F;
	private static final float THIN_WIDTH = 0.75F;
	private static final float MEDIUM_WIDTH = 1.75F;
	private static final float THICK_WIDTH = 2.7F;

	private static final float DASH = 6F;
	private static final float DOT = 1.5F;
	private static final float GAP = 3F;

	private ReaderUtil() {
	}

	/**
	 * Returns the pen width for a pen size name; an unknown name gives 0, the thinnest line.
	 * @param penSize xlHairline, xlThin, xlMedium or xlThick
	 * @return the width in points
	 */
	public static float getPenSize(String penSize) {
		if ("xlHairline".equals(penSize)) {
			return HAIRLINE_WIDTH;
		} else if ("xlThin".equals(penSize)) {
			return THIN_WIDTH;
		} else if ("xlMedium".equals(penSize)) {
			return MEDIUM_WIDTH;
		} else if ("xlThick".equals(penSize)) {
			return THICK_WIDTH;
		}
		return 0F;
	}

	/**
	 * Returns the dash pattern for a pen style name: even entries are drawn lengths and odd
	 * entries the gaps after them. A solid style, and any unknown one, gives null.
	 * @param penStyle the pen style name
	 * @return the pattern, or null for a solid line
	 */
	public static float[] getLineStyle(String penStyle) {
		if ("xlDash".equals(penStyle)) {
			return new float[] { DASH, GAP };
		} else if ("xlDashDot".equals(penStyle) || "xlSlantDashDot".equals(penStyle)) {
			return new float[] { DASH, GAP, DOT, GAP };
		} else if ("xlDashDotDot".equals(penStyle)) {
			return new float[] { DASH, GAP, DOT, GAP, DOT, GAP };
		} else if ("xlDot".equals(penStyle)) {
			return new float[] { DOT, GAP };
		}
		return null;
	}
}
