/*
 * Cell-area mapping that also carries an image format code, stored at construction and returned
 * unchanged.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

class ExcelImageMapping extends ExcelCellMapping {
	private int _imageFormat;
	
	ExcelImageMapping(String name, String area, int imageFormat) {
		super(name, area);
		_imageFormat = imageFormat;
	}

	int getImageFormat() {
		return _imageFormat;
	}
}
