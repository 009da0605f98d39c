/*
 * Grows a record block in a POI sheet by repeating its copy band of rows. expandRecord first saves
 * every column outside the record columns to a temporary sheet, then shifts all rows from the band
 * down. Next it fills the new rows with the band's record-column styles and merges, and moves the
 * lower rows' non-record cells back up. Finally it restores the saved columns and deletes the
 * temporary sheet. copyRowColumn and copyCell do the per-cell work, with flags choosing whether
 * values are copied, originals removed and merges moved.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.record;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

public class RecordInsertUtil {

	private RecordInsertUtil() {
	}

	/**
	 * Returns the number of inserted rows, copyRowCount times getCopyCount(rowCount), which is 0
	 * when the block already fits. The temporary sheet's real name is read back for its final
	 * removal.
	 */
	public static int expandRecord(Sheet sheet, String tempSheetName, int rowCount, RecordInformation recordInfo) {
		Workbook workbook = sheet.getWorkbook();
		Sheet tempSheet = workbook.createSheet(tempSheetName);
		tempSheetName = tempSheet.getSheetName();
		
		//最大列数を算出
		int lastCellNo = 0;
		// lastCellNo becomes the largest getLastCellNum, one past the last cell index, over
		// non-null rows from getFirstRowNum up to but not including getLastRowNum.
		int lastRowNo = sheet.getLastRowNum();
		for (int r = sheet.getFirstRowNum(); r < lastRowNo; r++) {
			Row row = sheet.getRow(r);
			if (null != row) {
				int rowLast = row.getLastCellNum();
				if (rowLast > lastCellNo) {
					lastCellNo = rowLast;
				}
			}
		}
		// 共通部分を一時シートへコピー
		Integer[] columns = recordInfo.getCopyColumnList(lastCellNo);
		// The snapshot is taken before any shift, so the restore at the end writes pre-insert
		// contents back at their original rows.
		for (Integer column : columns) {
			copyColumnsToAnotherSheet(sheet, tempSheet, column);

		}

		int copyCount = recordInfo.getCopyCount(rowCount);

		int insertRowSize = recordInfo.copyRowCount() * copyCount;

		// Every column shifts down here, non-record ones included; the move loop and the restore
		// below put those back.
		insertRow(workbook, sheet, recordInfo.getCopyStartRow(), insertRowSize);

		// 追加した行を埋める
		int baseStartRow = recordInfo.getCopyStartRow() + insertRowSize;

		// Each band row, now at baseStartRow, is copied into slots above it spaced one band apart.
		// Example: band 5..6 with 3 copies inserts 6 rows, so the band sits at 11..12; row 11 goes
		// to 9, 7, 5 and row 12 to 10, 8, 6. Only style, type, formula, comment, link and merge
		// are copied, not values.
		for (int i = recordInfo.getCopyStartRow(); i <= recordInfo.getCopyEndRow(); i++) {
			int nowCopiedRow = baseStartRow - recordInfo.copyRowCount();
			while (nowCopiedRow >= recordInfo.getCopyStartRow()) {

				copyCoulumnsAttribute(workbook, sheet, baseStartRow, nowCopiedRow, recordInfo.getStartColumn(),
						recordInfo.getEndColumn());

				nowCopiedRow -= recordInfo.copyRowCount();
			}
			baseStartRow++;
		}

		// 追加した行より下の部分(レコード部分以外)のきれいのコピー
		lastRowNo = sheet.getLastRowNum();
		int moveSize = copyCount * recordInfo.copyRowCount();
		// From copyEndRow + 1 down, non-record cells move up by moveSize with their merges, and
		// the originals are removed unless a merge reaches the record columns; missing cells are
		// skipped.
		for (int i = recordInfo.getCopyEndRow() + 1; i < lastRowNo + moveSize; i++) {

			moveRowColumnsNotIncludedRecord(workbook, sheet, i, i - moveSize, recordInfo.getStartColumn(),
					recordInfo.getEndColumn());
		}

		// 共通部分を戻す
		for (Integer column : columns) {
			copyColumnsToAnotherSheet(tempSheet, sheet, column);
		}

		// 一時シートの削除
		workbook.removeSheetAt(workbook.getSheetIndex(tempSheetName));
		
		return moveSize;
	}

	private static Row insertRow(Workbook workbook, Sheet worksheet, int rowNo) {
		return insertRow(workbook, worksheet, rowNo, 1);
	}

	/**
	 * Creating row rowNo first makes getLastRowNum at least rowNo, so the shift range is never
	 * inverted; rows move down by size and carry their heights.
	 */
	private static Row insertRow(Workbook workbook, Sheet worksheet, int rowNo, int size) {


		Row newRow = worksheet.getRow(rowNo);
		if (newRow == null) {
			newRow = worksheet.createRow(rowNo);
		}

		worksheet.shiftRows(rowNo,
				worksheet.getLastRowNum(), size, true, false);

		return newRow;
	}

	/**
	 * Copies each column from minColumn to maxColumn of row fromRow into row toRow, without
	 * values. Missing source cells are created, and the -1 bounds disable the record-column checks
	 * in copyCell.
	 */
	private static void copyCoulumnsAttribute(Workbook workbook, Sheet worksheet, int fromRow, int toRow, int minColumn,
			int maxColumn) {
		for (int columnNo = minColumn; columnNo <= maxColumn; columnNo++) {
			copyRowColumn(workbook, worksheet, fromRow, columnNo, toRow, columnNo, false, false, false, false, -1, -1);
		}
	}

	/**
	 * 指定セルの内容のみのコピー (RECORD_KEY以下のみの処理)
	 * 
	 * @param workbook
	 *            ワークブック
	 * @param worksheet
	 *            ワークシート
	 * 
	 * @param fromRow
	 *            コピー元行番号
	 * @param toRow
	 *            コピー先行番号
	 * @param recordMinColumn
	 * @param recordMaxColumn
	 */
	private static void moveRowColumnsNotIncludedRecord(Workbook workbook, Sheet worksheet, int fromRow, int toRow,
			int recordMinColumn, int recordMaxColumn) {
		// レコード部分以外の列の値、スタイル、コメントを移動
		if (worksheet.getRow(fromRow) == null)
			return;
		// Visits columns 0 through getLastCellNum and leaves those inside
		// recordMinColumn..recordMaxColumn in place.
		short lastCellNumber = worksheet.getRow(fromRow).getLastCellNum();

		for (int i = 0; i <= lastCellNumber; i++) {
			if (i < recordMinColumn || i > recordMaxColumn) {
				copyRowColumn(workbook, worksheet, fromRow, i, toRow, i, true, true, true, true, recordMinColumn,
						recordMaxColumn);
			}
		}

	}

	/**
	 * 指定セルのコピー
	 * 
	 * @param workbook
	 *            ワークブック
	 * @param worksheet
	 *            ワークシート
	 * @param fromRowIndex
	 *            コピー元行番号
	 * @param fromColumnIndex
	 *            コピー元列番号
	 * @param toRowIndex
	 *            コピー先行番号
	 * @param toColumnIndex
	 *            コピー先列番号
	 * @param copyValue
	 *            値のコピーを行う場合は<code>true</code> 行わない場合は<code>false</code>
	 * @param deleteOriginal
	 *            オリジナルを消す場合は<code>true</code> 消さない場合は<code>false</code>
	 * @param notExecuteColumnNotExist
	 *            テンプレート側で空のセルなら処理しない場合に<code>true</code>
	 * @param mergedClear
	 *            テンプレートのマージ情報を削除する場合に<code>true</code>
	 * @param recordMinColumn
	 * @param recordMaxColumn
	 */
	private static void copyRowColumn(Workbook workbook, Sheet worksheet, int fromRowIndex, int fromColumnIndex,
			int toRowIndex,
			int toColumnIndex,
			boolean copyValue,
			boolean deleteOriginal,
			boolean notExecuteColumnNotExist,
			boolean mergedClear,
			int recordMinColumn,
			int recordMaxColumn) {

		// テンプレートからコピー元を取得
		Row fromRow = worksheet.getRow(fromRowIndex);
		// With notExecuteColumnNotExist, a missing source row or cell ends the call; otherwise
		// they are created empty, and the destination is still overwritten from them.
		if (fromRow == null) {
			if (notExecuteColumnNotExist) {
				return;
			}
			fromRow = worksheet.createRow(fromRowIndex);
		}
		Cell fromCell = fromRow.getCell(fromColumnIndex);
		if (fromCell == null) {
			if (notExecuteColumnNotExist) {
				return;
			}
			fromCell = fromRow.createCell(fromColumnIndex);
		}

		// コピー先のセルを取得して、コピー
		Row toRow = worksheet.getRow(toRowIndex);
		// A new destination row takes the source row's style and height.
		if (toRow == null) {
			toRow = worksheet.createRow(toRowIndex);
			toRow.setRowStyle(fromRow.getRowStyle());
			toRow.setHeight(fromRow.getHeight());
			toRow.setHeightInPoints(fromRow.getHeightInPoints());
		}
		Cell toCell = toRow.getCell(toColumnIndex);
		if (toCell == null) {
			toCell = toRow.createCell(toColumnIndex);
		}

		// レコード列にかかるマージセルの場合は元を削除しない
		boolean deleteOriginalOk = copyCell(workbook, fromCell, toCell, copyValue, mergedClear, recordMinColumn,
				recordMaxColumn);

		// 移動（コピーして削除）
		if (deleteOriginalOk && deleteOriginal) {
			fromRow.removeCell(fromCell);
		}

	}

	/**
	 * セルのコピー
	 * 
	 * @param workbook
	 *            ワークブック
	 * @param fromCell
	 *            コピー元セル
	 * @param toCell
	 *            コピー先セル
	 * @param copyValue
	 *            値のコピーを行う場合は<code>true</code> 行わない場合は<code>false</code>
	 * @param mergedClear
	 *            テンプレートのマージ情報を削除する場合に<code>true</code>
	 * @param recordMinColumn
	 * @param recordMaxColumn
	 */
	private static boolean copyCell(Workbook workbook, Cell fromCell, Cell toCell, boolean copyValue,
			boolean mergedClear, int recordMinColumn, int recordMaxColumn) {

		// Returns false when the source cell's merged region covers recordMinColumn or
		// recordMaxColumn, which tells copyRowColumn to keep the original; otherwise returns true.
		boolean res = true;

		// コピー元のスタイルで上書き
		toCell.setCellStyle(fromCell.getCellStyle());

		// コピー元にコメントがある場合
		if (fromCell.getCellComment() != null) {
			// コピー先にも同じコメントを設定
			toCell.setCellComment(fromCell.getCellComment());
		}

		// コピー元にハイパーリンクがある場合
		if (fromCell.getHyperlink() != null) {
			// コピー先にも同じハイパーリンクを設定
			toCell.setHyperlink(fromCell.getHyperlink());
		}

		// Setting the formula first keeps a formula cell a formula, so a copy without values still
		// carries the formula text.
		CellType fromType = fromCell.getCellType();
		// 一旦型を修正（数式の場合数式のcellTypeを設定しないと数式の型が変わってしまう）
		if (fromType == CellType.FORMULA) {
			toCell.setCellFormula(fromCell.getCellFormula());
		} else if (fromType == CellType._NONE || fromType == null) {
			toCell.setBlank();
		} else {
			toCell.setCellType(fromCell.getCellType());
		}

		// コピー元のセルがマージされている場合
		List<CellRangeAddress> cellRangeAddressList = fromCell.getSheet().getMergedRegions();
		// Both loops read the merged regions of the source cell's sheet; if the destination
		// coordinates already lie in one of them, all merge handling is skipped.
		boolean alreadyExist = false;
		// セルのマージ情報を移動（コピーして削除）
		// コピー先のセルがすでにマージされているかの確認（マージされている場合は対応する必要なし）
		for (int i = 0; i < cellRangeAddressList.size(); i++) {
			CellRangeAddress cellRangeAddress = cellRangeAddressList.get(i);
			if (cellRangeAddress.containsRow(toCell.getRowIndex())) {
				if (cellRangeAddress.containsColumn(toCell.getColumnIndex())) {
					alreadyExist = true;
					break;
				}
			}
		}

		if (!alreadyExist) {
			// Only the first region containing the source cell is handled. With mergedClear set
			// and no record overlap, that region is removed from the source sheet; with record
			// bounds set and an overlap, nothing is re-added.
			for (int i = 0; i < cellRangeAddressList.size(); i++) {
				CellRangeAddress cellRangeAddress = cellRangeAddressList.get(i);
				if (cellRangeAddress.containsRow(fromCell.getRowIndex())) {
					if (cellRangeAddress.containsColumn(fromCell.getColumnIndex())) {
						// レコード部のマージセルをRowColumnの処理で使用していたときはコピーを禁止する。
						// これはレコード部に値を入れる場合には、テンプレートの並びにより、マージセルが正しく設定されない可能性があるため。
						if (cellRangeAddress.containsColumn(recordMinColumn)
								|| cellRangeAddress.containsColumn(recordMaxColumn)) {
							res = false;
						}

						if (mergedClear && res) {
							// マージ情報を移動（コピーして削除）
							fromCell.getSheet().removeMergedRegion(i);
						}

						// レコードキー（Record生成時にもっとも左上ということで一意になる。）の左端もしくは右側をマージセルで使用されているときはセルのコピーを禁止する。
						if (recordMinColumn != -1 && recordMaxColumn != -1) {
							if (cellRangeAddress.containsColumn(recordMinColumn)
									|| cellRangeAddress.containsColumn(recordMaxColumn)) {
								// コピーはしない、又、再度マージセルに設定しないため抜ける
								break;
							}
						}

						// The region moves by the cell's own offset: a cell moving from (12, 0) to
						// (6, 0) inside rows 12..13, columns 0..1 adds rows 6..7, columns 0..1 on
						// the destination sheet.
						int columnMoveSize = fromCell.getColumnIndex() - toCell.getColumnIndex();
						int rowMoveSize = fromCell.getRowIndex() - toCell.getRowIndex();
						int firstColumn = cellRangeAddress.getFirstColumn();
						int lastColumn = cellRangeAddress.getLastColumn();
						int firstRow = cellRangeAddress.getFirstRow();
						int lastRow = cellRangeAddress.getLastRow();
						cellRangeAddress.setFirstColumn(firstColumn - columnMoveSize);
						cellRangeAddress.setLastColumn(lastColumn - columnMoveSize);
						cellRangeAddress.setFirstRow(firstRow - rowMoveSize);
						cellRangeAddress.setLastRow(lastRow - rowMoveSize);
						toCell.getSheet().addMergedRegion(cellRangeAddress);
						break;
					}
				}
			}
		}

		// 値のコピーを行う場合
		if (copyValue) {
			// Values are written only when copyValue is set; a rich string keeps the source's
			// formatting runs.
			CellType cellType = fromCell.getCellType();
			if (cellType == CellType.BLANK) {
				toCell.setCellValue(fromCell.getStringCellValue());
			} else if (cellType == CellType.BOOLEAN) {
				toCell.setCellValue(fromCell.getBooleanCellValue());
			} else if (cellType == CellType.ERROR) {
				toCell.setCellErrorValue(fromCell.getErrorCellValue());
			} else if (cellType == CellType.FORMULA) {
				toCell.setCellFormula(fromCell.getCellFormula());
			} else if (cellType == CellType.NUMERIC) {
				toCell.setCellValue(fromCell.getNumericCellValue());
			} else if (cellType == CellType.STRING) {
				toCell.setCellValue(fromCell.getRichStringCellValue());
			}
		}

		return res;
	}

	/**
	 * Copies every existing cell of one column, rows 0 through the source's getLastRowNum, to the
	 * same position in the other sheet with value and style; the source keeps its merges.
	 */
	private static void copyColumnsToAnotherSheet(Sheet fromWorksheet, Sheet toWorksheet, int column) {
		int lastRowNo = fromWorksheet.getLastRowNum();
		for (int rowNo = 0; rowNo <= lastRowNo; rowNo++) {
			Row fromRow = fromWorksheet.getRow(rowNo);
			if (fromRow != null) {
				Cell fromCell = fromRow.getCell(column);
				if (fromCell != null) {
					Row toRow = toWorksheet.getRow(rowNo);
					if (toRow == null) {
						toRow = toWorksheet.createRow(rowNo);
					}
					Cell toCell = toRow.getCell(column);
					if (toCell == null) {
						toCell = toRow.createCell(column);
					}
					copyCell(toWorksheet.getWorkbook(), fromCell, toCell, true, false, -1, -1);
				}
			}
		}
	}
}
