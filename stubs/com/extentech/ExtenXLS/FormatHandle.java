/*
 * Stand-in for com.extentech.ExtenXLS.FormatHandle of ExtenXLS (Extentech), a commercial Excel library that
 * no public registry serves. Only the members the project calls are present. Without the library
 * no workbook can be opened: the WorkBookHandle constructors throw WorkBookException, so no
 * handle of this class ever exists and its methods report that the library is absent.
 */
package com.extentech.ExtenXLS;

import com.extentech.formats.XLS.Font;

public class FormatHandle {

	public FormatHandle(CellHandle cell) { throw WorkBookHandle.absent(); }
	public FormatHandle(WorkBookHandle book) { throw WorkBookHandle.absent(); }

	public void pack() { throw WorkBookHandle.absent(); }
	public int getCellBackgroundColor() { throw WorkBookHandle.absent(); }
	public void setCellBackgroundColor(int color) { throw WorkBookHandle.absent(); }
	public Font getFont() { throw WorkBookHandle.absent(); }
	public void setFontColor(int color) { throw WorkBookHandle.absent(); }
	public String getFontName() { throw WorkBookHandle.absent(); }
	public void setFontName(String name) { throw WorkBookHandle.absent(); }
	public double getFontHeightInPoints() { throw WorkBookHandle.absent(); }
	public void setFontHeight(int twips) { throw WorkBookHandle.absent(); }
	public boolean getBold() { throw WorkBookHandle.absent(); }
	public void setBold(boolean bold) { throw WorkBookHandle.absent(); }
	public boolean getItalic() { throw WorkBookHandle.absent(); }
	public void setItalic(boolean italic) { throw WorkBookHandle.absent(); }
	public boolean getStricken() { throw WorkBookHandle.absent(); }
	public void setStricken(boolean stricken) { throw WorkBookHandle.absent(); }
	public int getUnderlineStyle() { throw WorkBookHandle.absent(); }
	public void setUnderlineStyle(int style) { throw WorkBookHandle.absent(); }
	public String getFormatPattern() { throw WorkBookHandle.absent(); }
	public void setFormatPattern(String pattern) { throw WorkBookHandle.absent(); }
}
