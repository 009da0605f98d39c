/*
 * Places a picture file on a POI sheet, or sizes a cell to fit it. addImageToSheet builds a client
 * anchor according to sizeFormat: the image's own pixel size measured out from the start cell, the
 * merged region holding the cell, or the cell alone. It then reads the file bytes, registers them
 * in the workbook as PNG or JPEG by file name, and draws them on the sheet's drawing patriarch.
 * expandCellForImage instead resizes one column and one row to the image, creating missing rows
 * and row-0 cells.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.IOUtils;
import org.apache.poi.util.Units;

public class ImageUtil {

	private static final String PNG_SUFFIX = ".png";

	/** 画像の元のサイズで、指定位置から行と列をまたいで配置する */
	public static final int OVERLAY_ROW_AND_COLUMN = 0;

	/** 指定セル（マージされている場合はその範囲）に合わせて画像を配置する */
	public static final int EXPAND_IMAGE = 1;
	/** 指定セルに合わせて画像を配置する */
	public static final int EXPAND_ROW_AND_COLUMN = 2;

	public static void expandCellForImage(int rowNumber, int colNumber, Sheet sheet, String imageFilePath)
			throws IOException, IllegalArgumentException {
		File imageFile = new File(imageFilePath);

		// 画像のサイズを取得
		BufferedImage img = ImageIO.read(imageFile);
		// ImageIO.read gives null when no installed reader can decode the file; that case is
		// raised as IllegalArgumentException carrying the path.
		if (img == null)
			throw new IllegalArgumentException(imageFilePath);
		int widthPixel = img.getWidth();
		int heightPixel = img.getHeight();

		// 指定された行がなかったら作る
		Row row = sheet.getRow(rowNumber);
		if (row == null)
			row = sheet.createRow(rowNumber);
		// 行0がなかったら作る。
		Row row0 = sheet.getRow(0);
		if (row0 == null)
			row0 = sheet.createRow(0);

		// columnが存在しなかったら作る。
		Cell cell = row0.getCell(colNumber);
		if (cell == null) {
			cell = row0.createCell(colNumber);
		}

		// column
		sheet.setColumnWidth(colNumber, ((widthPixel / 8) * 256));

		// 行
		row.setHeightInPoints((float) Units.pixelToPoints(heightPixel));
	}

	public static void addImageToSheet(int rowIndex, int columnIndex, Sheet sheet, int sizeFormat, String imageFilePath)
			throws IOException, IllegalArgumentException {
		File imageFile = new File(imageFilePath);

		Drawing drawing = sheet.createDrawingPatriarch();

		ClientAnchor anchor;

		// createAnchor takes dx1, dy1, dx2, dy2, col1, row1, col2, row2, so here the picture
		// starts at the given cell's top-left corner and ends inside the end column and row at the
		// offsets found by the two walks.
		if (sizeFormat == OVERLAY_ROW_AND_COLUMN) {
			// 画像のサイズを取得
			BufferedImage img = ImageIO.read(imageFile);
			if (img == null)
				throw new IllegalArgumentException(imageFilePath);
			int widthPixel = img.getWidth();
			int heightPixel = img.getHeight();

			// 列幅と開始位置を取得
			AnchorInfo anchorInfoX = getAnchorWidth(sheet, widthPixel, columnIndex);
			// 行幅と開始位置を取得
			AnchorInfo anchorInfoY = getAnchorHeight(sheet, heightPixel, rowIndex);

			// アンカー設置
			anchor = drawing.createAnchor(0, 0, anchorInfoX.getOffset(), anchorInfoY.getOffset(), columnIndex,
					rowIndex, anchorInfoX.getEnd(), anchorInfoY.getEnd());
		} else if (sizeFormat == EXPAND_IMAGE) {
			// マージされている場合はその範囲ぴったりに収める
			CellRangeAddress cellRangeAddress = getCellRangeAddress(sheet, rowIndex, columnIndex);
			if (cellRangeAddress != null) {
				// End indices are one past the region with zero offsets, so the picture stretches
				// to the far edges of the region: merged columns 1..2 and rows 1..2 give an anchor
				// from (1, 1) to (3, 3).
				anchor = drawing.createAnchor(0, 0, 0, 0, cellRangeAddress.getFirstColumn(),
						cellRangeAddress.getFirstRow(), cellRangeAddress.getLastColumn() + 1,
						cellRangeAddress.getLastRow() + 1);
			} else {
				anchor = drawing.createAnchor(0, 0, 0, 0, columnIndex, rowIndex, (columnIndex + 1), (rowIndex + 1));
			}

		} else {
			// Any other sizeFormat, EXPAND_ROW_AND_COLUMN included, fills just the given cell and
			// ignores merges.
			anchor = drawing.createAnchor(0, 0, 0, 0, columnIndex, rowIndex, (columnIndex + 1), (rowIndex + 1));
		}
		// DONT_MOVE_AND_RESIZE keeps the picture fixed when cells under it later move or resize.
		anchor.setAnchorType(ClientAnchor.AnchorType.DONT_MOVE_AND_RESIZE);

		// create a picture
		try (InputStream inputStream = imageFile.toURI().toURL().openStream()) {
			byte[] data = IOUtils.toByteArray(inputStream);
			int index = sheet.getWorkbook().addPicture(data, getImageType(imageFile.getName()));
			drawing.createPicture(anchor, index);
		}

	}

	private static CellRangeAddress getCellRangeAddress(Sheet sheet, int rowIndex, int columnIndex) {
		int mergedCount = sheet.getNumMergedRegions();
		for (int i = 0; i < mergedCount; i++) {
			CellRangeAddress range = sheet.getMergedRegion(i);
			if (range.isInRange(rowIndex, columnIndex)) {
				return range;
			}
		}
		return null;
	}

	/**
	 * Only a name longer than ".png" that ends in it, ignoring case, counts as PNG; null, a bare
	 * ".png" and every other name give JPEG.
	 */
	private static int getImageType(String fileName) {
		// TODO 不明　JPEG WMF
		if (fileName != null && fileName.length() > PNG_SUFFIX.length()) {
			String fileTail = fileName.substring(fileName.length() - (PNG_SUFFIX.length()));
			if (fileTail.equalsIgnoreCase(PNG_SUFFIX)) {
				return Workbook.PICTURE_TYPE_PNG;
			}
		}
		return Workbook.PICTURE_TYPE_JPEG;
	}

	/*
	 * 列取得
	 */
	private static AnchorInfo getAnchorWidth(Sheet sheet, int widthPixel, int columnStartNo) {
		// Walks right from columnStartNo, summing column widths as (width / 256) * 8 pixels, until
		// the sum passes widthPixel. A column with no row-0 cell gets one plus a 10-character
		// width, which is 80 pixels. Example, 200 pixels over default columns: 200 < 80 no, 200 <
		// 160 no, 200 < 240 yes, giving the third column and offset (200 - 160) * 9525 = 381000
		// EMU. Because the test is a strict <, an exact fit ends at offset 0 of the next column.
		AnchorInfo anchorInfo;
		Row row = sheet.getRow(0);
		// なかったら作る
		if (row == null)
			row = sheet.createRow(0);

		int allPixcel = 0;
		int columnNum = columnStartNo;
		while (true) {
			if (row.getCell(columnNum) == null) {
				row.createCell(columnNum);
				sheet.setColumnWidth(columnNum, 256 * 10);
			}
			// 列情報取得
			int columnPixcel = (sheet.getColumnWidth(columnNum) / 256) * 8;

			if (widthPixel < allPixcel + columnPixcel) {
				// 創出できた時点のリターン
				anchorInfo = new AnchorInfo(columnNum, (widthPixel - allPixcel) * 9525);
				return anchorInfo;
			}
			allPixcel += columnPixcel;
			columnNum++;
		}
	}

	/*
	 * 行取得
	 */
	private static AnchorInfo getAnchorHeight(Sheet sheet, int heightPixel, int rowStartNo) {
		// Same walk downward in EMU: the image is pixels times 9525, each row is points times
		// 12700, and a missing row is created at 13.5 points (171450 EMU). Example: 40 pixels =
		// 381000 EMU fails against 171450 and 342900, then passes at 514350, giving the third row
		// with offset 38100.
		AnchorInfo anchorInfo;
		// ここはすべてEMUを単位とする 高さ
		int heightEMU = Units.pixelToEMU(heightPixel);

		// 引数 画像行開始
		int allEMU = 0;
		int rowNum = rowStartNo;
		while (true) {
			
			Row row = sheet.getRow(rowNum);
			// なかったら作る
			if (row == null) {
				row = sheet.createRow(rowNum);
				row.setHeightInPoints(13.5f);
			}
			// 行情報取得
			int rowHeightEMU = Units.toEMU(row.getHeightInPoints());

			if (heightEMU < allEMU + rowHeightEMU) {
				anchorInfo = new AnchorInfo(rowNum, heightEMU - allEMU);
				return anchorInfo;
			}
			allEMU += rowHeightEMU;

			rowNum++;
		}

	}

}
