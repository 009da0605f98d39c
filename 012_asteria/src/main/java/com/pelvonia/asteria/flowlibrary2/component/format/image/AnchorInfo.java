/*
 * Holds two values set once by the constructor: the row or column index where an image's anchor
 * ends and the EMU offset inside that cell.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.image;

class AnchorInfo {

	// セルNo
	private int _end = 0;

	// セルから相対的な画像の開始位置(EMU)
	private int _offset = 0;

	// constructor
	public AnchorInfo(int end, int offset) {
		_end = end;
		_offset = offset;
	}

	// セルNo
	public int getEnd() {
		return _end;
	}

	// セルから相対的な画像の開始位置(EMU)
	public int getOffset() {
		return _offset;
	}

}
