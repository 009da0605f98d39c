/*
 * Grows a block of template rows in a sheet by inserting copies of their formatting, without
 * values, while keeping cells outside the block's columns in their old rows. expandRecord runs the
 * steps in order: save the columns RecordInformation names to a temporary sheet, shift rows down
 * at the block start, copy each original block row's styles and merges into the inserted rows,
 * pull cells outside the block's column range back up, restore the saved columns and drop the
 * temporary sheet. copyRowColumn and copyCell do the per-cell work for every step. Flags decide
 * whether values are copied, whether sources are deleted and whether missing sources are skipped.
 * Merges are copied by moving the source region by the cell's offset, and a region that covers a
 * block edge column stays where it is.
 */
package com.pelvonia.asteria.flowlibrary2.component.format.record;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * セル、セルの配置、結合セル系を保持する (データは保持しない)
 * 行単位でセルをXLSXの指定した行の最後へセルのフォーマット(配置、結合セル)をコピーする機能。
 * XLSXの範囲や行数が決まっているが、それ以上行数が発生した場合、XLSXの範囲設定が崩れる時、
 * セルのフォーマット(データは無しで配置、結合セル情報)だけをコピーして、範囲、行ずれを修復する時に使用する。
 *
 */
public class RecordInsertUtil {

  /**
   * constructor
   */
  private RecordInsertUtil() {
    
  }
  
  /**
   * 指定した範囲のXLSXのフォーマットをコピーして、指定した行数(必要行数)に応じてXLSXの範囲、フォーマットを拡大する
   *
   * コピー対象の列を一時シートへ退避し、レコード範囲の行を挿入してフォーマットをコピーした後、
   * レコード範囲外の列のセルを元の位置へ戻し、退避した列を元のシートへ書き戻す。
   *
   * @param sheet XLSXに対するシート
   * @param tempSheetName 一時シートの名称
   * @param rowCount 行数
   * @param recordInfo レコード情報
   * @return 挿入した行数
   *
   */
  public static int expandRecord(Sheet sheet, String tempSheetName, int rowCount, RecordInformation recordInfo) {
    
    Workbook workbook = sheet.getWorkbook();

    // 作業用の一時シートを作成
    Sheet addsheet = workbook.createSheet(tempSheetName);
    // The sheet's actual name is read back and used at the end to find its index for removal.
    tempSheetName = addsheet.getSheetName();
    
    int lastCellNo = 0;
    int lastRowNo = sheet.getLastRowNum();
    
    // 最終列を計算
    for (int r = sheet.getFirstRowNum(); r < lastRowNo; r++) {
      
      Row row = sheet.getRow(r);
      if (row == null) {
        continue;
      }
      
      // getLastCellNum is one past the last cell index, or -1 for a row without cells, so
      // lastCellNo ends as the widest scanned row's column count and stays 0 if no scanned row has
      // cells.
      int rowLast = row.getLastCellNum();
      if (rowLast > lastCellNo) {
        lastCellNo = rowLast;
      }
    }
    
    // コピー対象の列を一時シートへ退避
    Integer[] columns = recordInfo.getCopyColumnList(lastCellNo);
    // Each listed column goes to the same rows of the temporary sheet with values, styles and
    // merges, so its contents survive the shift and can be written back.
    for (Integer column : columns) {
      copyColumnsToAnotherSheet(sheet, addsheet, column);
    }
    
    // コピーする回数計算
    int copyCount = recordInfo.getCopyCount(rowCount);
    // 挿入する行数 = 1レコードの行数 * コピー回数
    int insertRowSize = recordInfo.copyRowCount() * copyCount;
    
    // コピー開始行の位置に行を挿入
    insertRow(workbook, sheet, recordInfo.getCopyStartRow(), insertRowSize);
    
    // 挿入により下へずれた元のレコード行から、挿入した各レコード行へフォーマットをコピーする
    int baseStartRow = recordInfo.getCopyStartRow() + insertRowSize;
    // Example with copyRowCount 2, a record on rows 5 to 6 and three copies: six rows are inserted
    // at row 5, and the record moves to rows 11 and 12. Row 11 is copied to rows 9, 7 and 5, then
    // row 12 to rows 10, 8 and 6. The outer index only counts record rows, while baseStartRow
    // holds the real source row.
    for (int i = recordInfo.getCopyStartRow(); i <= recordInfo.getCopyEndRow(); i++) {
      
      // 1レコードの行数ずつ上へ遡ってコピーする
      for (int nowCopiedRow = baseStartRow - recordInfo.copyRowCount(); nowCopiedRow >= recordInfo.getCopyStartRow(); nowCopiedRow = nowCopiedRow - recordInfo.copyRowCount()) {
        
        // Only the record's columns are formatted. Values become empty defaults of the same type,
        // and merges are moved to the target row.
        copyCoulumnsAttribute(workbook, sheet, baseStartRow, nowCopiedRow, recordInfo.getStartColumn(), recordInfo.getEndColumn());
        
      }
      // 次の行へ
      baseStartRow++;
    }
    
    // レコード範囲外の列のセルを、挿入した行数分だけ上へ移動する
    lastRowNo = sheet.getLastRowNum();
    int moveSize = copyCount * recordInfo.copyRowCount(); // ずらす幅
    // shiftRows moved every column down, so non-record cells at row i are pulled back to row i -
    // moveSize. In the example above, row 11's outer cells return to row 5. Rows or cells that
    // don't exist are skipped by the callee.
    for (int i = recordInfo.getCopyEndRow() + 1; i < lastRowNo + moveSize; i++) {
      
      moveRowColumnsNotIncludedRecord(workbook, sheet, i, i - moveSize, recordInfo.getStartColumn(), recordInfo.getEndColumn());
      
    }
    
    // Writing the saved columns back puts their earlier contents at their original row numbers
    // over whatever the shift and moves left there.
    for (Integer column : columns) {
      copyColumnsToAnotherSheet(addsheet, sheet, column);
    }
    // 一時シートを削除する
    workbook.removeSheetAt(workbook.getSheetIndex(tempSheetName));
    
    // This equals the number of inserted rows.
    return moveSize;
  }
  
  /**
   * 行を指定位置に指定行サイズ数だけ挿入する。該当行がなければ新規に作成
   * 
   * @param workbook 拡張するXLSX
   * @param worksheet 上のXLSXのシート
   * @param rowNo 挿入する行
   * @param size 挿入する行数
   * @return 行
   */
  private static Row insertRow(Workbook workbook, Sheet worksheet, int rowNo, int size) {
    
    Row newRow = worksheet.getRow(rowNo);
    
    if (newRow == null) {
      newRow = worksheet.createRow(rowNo);
    }
    
    // The rows from rowNo to the last row move down by size. The flags carry row heights along and
    // leave the original rows' heights unchanged.
    worksheet.shiftRows(rowNo, worksheet.getLastRowNum(), size, true, false);
    
    return newRow;
  }
  
  /**
   * 指定した列範囲のセルのフォーマットを、元の行からコピー先の行へコピーする(値はコピーしない)
   * 
   * @param workbook 拡張するXLSX
   * @param worksheet 上のXLSXのシート
   * @param fromRow 元の行
   * @param toRow コピー先の行
   * @param minColumn コピーする列の最小値
   * @param maxColumn コピーする列の最大値
   */
  private static void copyCoulumnsAttribute(Workbook workbook, Sheet worksheet, int fromRow, int toRow, int minColumn, int maxColumn) {
    
    for (int columnNo = minColumn; columnNo <= maxColumn; columnNo++) {
      
      // The call copies no values, keeps the source, creates missing source cells and keeps source
      // merges. The -1 bounds turn off the record-edge checks in copyCell.
      copyRowColumn(workbook, worksheet, fromRow, columnNo, toRow, columnNo, false, false, false, false, -1, -1);
      
    }
  }
  
  /**
   * レコード範囲外の列のセルを、元の行から移動先の行へ移動させる
   * 
   * @param workbook XLSX
   * @param worksheet シート
   * @param fromRow 移動元の行
   * @param toRow 移動先の行
   * @param recordMinColumn レコード範囲の左側の限界の列番号
   * @param recordMaxColumn レコード範囲の右側の限界の列番号
   */
  private static void moveRowColumnsNotIncludedRecord(Workbook workbook, Sheet worksheet, int fromRow, int toRow,
      int recordMinColumn, int recordMaxColumn) {
    
    if (worksheet.getRow(fromRow) == null) {
      return;
    }
    
    short lastCellNumber = worksheet.getRow(fromRow).getLastCellNum();
    // The inclusive bound also visits one column past the last cell. A missing cell there is
    // skipped because moves ignore absent sources.
    for (int i = 0; i <= lastCellNumber; i++) {
      
      // レコード範囲内なら行うことなし
      if (i >= recordMinColumn && i <= recordMaxColumn) {
        continue;
      }
      
      // This moves value, style and merge. The source cell is deleted unless its merge covers a
      // record edge column.
      copyRowColumn(workbook, worksheet, fromRow, i, toRow, i, true, true, true, true, recordMinColumn, recordMaxColumn);
    }
  }
  
  /**
   * セルをコピーする
   * 
   * @param workbook XLSX
   * @param worksheet シート
   * @param fromRowIndex コピー元行
   * @param fromColumnIndex コピー元列
   * @param toRowIndex コピー先行
   * @param toColumnIndex コピー先列
   * @param copyValue セルの値をコピーするならtrue
   * @param deleteOriginal コピー後元のセルを削除するならtrue
   * @param notExecuteColumnNotExist コピーするセルがなければコピー処理を行わない場合true
   * @param mergedClear コピー元の結合を解除する場合はtrue
   * @param recordMinColumn レコード範囲の左側の限界の列番号
   * @param recordMaxColumn レコード範囲の右側の限界の列番号
   */
  private static void copyRowColumn(Workbook workbook, Sheet worksheet, int fromRowIndex, int fromColumnIndex, int toRowIndex,
      int toColumnIndex, boolean copyValue, boolean deleteOriginal, boolean notExecuteColumnNotExist, boolean mergedClear, int recordMinColumn, int recordMaxColumn) {
    
    Row fromRow = worksheet.getRow(fromRowIndex);
    
    if (fromRow == null) {
      
      // Moves stop at a missing source, while format copies create an empty one so there is always
      // a style and type to read.
      if (notExecuteColumnNotExist) {
        // コピー元の行が無い場合は処理を行わない
        return;
        
      }
      fromRow = worksheet.createRow(fromRowIndex);
    }
    
    Cell fromCell = fromRow.getCell(fromColumnIndex);
    
    if (fromCell == null) {
      
      if (notExecuteColumnNotExist) {
        // コピー元のセルが無い場合は処理を行わない
        return;
      }
      
      fromCell = fromRow.createCell(fromColumnIndex);
    }
    
    Row toRow = worksheet.getRow(toRowIndex);
    
    // Only a newly created target row takes the source row's style and height; an existing target
    // row keeps its own.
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
    
    // セルをコピーし、元のセルを削除してよいかを受け取る
    boolean deleteOriginalOk = copyCell(workbook, fromCell, toCell, copyValue, mergedClear, recordMinColumn, recordMaxColumn);
    
    // Both the caller's request and copyCell's approval are needed before the source cell is
    // removed.
    if (deleteOriginalOk && deleteOriginal) {
      // 元のセルを削除
      fromRow.removeCell(fromCell);
    }
  }
  
  /**
   * セルをコピーする
   * 
   * @param workbook XLSX
   * @param fromCell コピー元のセル
   * @param toCell コピー先のセル
   * @param copyValue セルの値をコピーするならtrue
   * @param mergedClear コピー元の結合を解除する場合はtrue
   * @param recordMinColumn レコード範囲の左側の限界の列番号
   * @param recordMaxColumn レコード範囲の右側の限界の列番号
   * @return 移動OKならtrue
   */
  private static boolean copyCell(Workbook workbook, Cell fromCell, Cell toCell,
      boolean copyValue, boolean mergedClear, int recordMinColumn, int recordMaxColumn) {
    
    boolean res = true;
    
    // セルフォーマットをコピー
    toCell.setCellStyle(fromCell.getCellStyle());
    
    // Comment and hyperlink are set on the target only when the source has them.
    if (fromCell.getCellComment() != null) {
      toCell.setCellComment(fromCell.getCellComment());
    }
    
    if (fromCell.getHyperlink() != null) {
      toCell.setHyperlink(fromCell.getHyperlink());
    }
    
    // セルの種類に応じた初期値を設定
    CellType fromType = fromCell.getCellType();
    
    // A formula is carried over even when values are not copied. Blank or untyped sources leave
    // the target blank.
    if (fromType == CellType.FORMULA) {
      toCell.setCellFormula(fromCell.getCellFormula());
      
    }
    else if (fromType == CellType._NONE || fromType == CellType.BLANK || fromType == null) {
      toCell.setBlank();
      
    }
    else if (!copyValue) {
      
      // Without value copying, the target keeps the source's type but gets a neutral placeholder
      // value.
      if (fromType == CellType.BOOLEAN) {
        toCell.setCellValue(Boolean.FALSE);
        
      }
      else if (fromType == CellType.ERROR) {
        toCell.setCellErrorValue((byte) 0);
        
      }
      else if (fromType == CellType.NUMERIC) {
        toCell.setCellValue(0d);
        
      }
      else if (fromType == CellType.STRING) {
        toCell.setCellValue("");
        
      }
    }
    
    // セルの結合
    List<CellRangeAddress> cellRangeAddressList = toCell.getSheet().getMergedRegions();
    // A merge is copied only when the target isn't already inside one. Otherwise the other cells
    // of a merge copied once would each add an overlapping region.
    boolean alreadyExist = false;
    
    for (int i = 0; i < cellRangeAddressList.size(); i++) {
      
      CellRangeAddress cellRangeAddress = cellRangeAddressList.get(i);
      
      if (cellRangeAddress.containsRow(toCell.getRowIndex())
          && cellRangeAddress.containsColumn(toCell.getColumnIndex())) {
        alreadyExist = true;
        break;
      }
    }
    
    cellRangeAddressList = fromCell.getSheet().getMergedRegions();
    // Only the first merged region holding the source cell is handled.
    for (int i = 0; !alreadyExist && i < cellRangeAddressList.size(); i++) {
      
      CellRangeAddress cellRangeAddress = cellRangeAddressList.get(i);
      
      if (cellRangeAddress.containsRow(fromCell.getRowIndex())
          && cellRangeAddress.containsColumn(fromCell.getColumnIndex())) {
        
        // コピー元セルの結合がレコード範囲の列にかかっている場合は、既存結合を外さない
        if (cellRangeAddress.containsColumn(recordMinColumn) || cellRangeAddress.containsColumn(recordMaxColumn)) {
          res = false;
          
        }
        
        // The source merge is removed only for moves whose region covers neither record edge
        // column.
        if (mergedClear && res) {
          // コピー元セルの結合設定を解除
          fromCell.getSheet().removeMergedRegion(i);
        }
        
        // レコード範囲の列にかかる結合セルはコピーしない
        if (recordMinColumn != -1 && recordMaxColumn != -1) {
          // With real bounds, a region covering an edge column is neither removed nor copied. The
          // -1 bounds skip this test.
          if (cellRangeAddress.containsColumn(recordMinColumn) || cellRangeAddress.containsColumn(recordMaxColumn)) {
            break;
          }
        }
        
        // The region moves by the cell's displacement. A merge over columns 1-2 on row 11, moved
        // to row 5, gives rowMoveSize 6 and a new region over columns 1-2 on row 5.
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
        // The range object is adjusted in place and then added to the target sheet.
        toCell.getSheet().addMergedRegion(cellRangeAddress);
        
        break;
      }
    }
    
    // コピー対象のセルの値をコピー
    if (copyValue) {
      CellType cellType = fromCell.getCellType();
      
      if (cellType == CellType.BLANK) {
        toCell.setCellValue(fromCell.getStringCellValue());
        
      }
      else if (cellType == CellType.BOOLEAN) {
        toCell.setCellValue(fromCell.getBooleanCellValue());
        
      }
      else if (cellType == CellType.ERROR) {
        toCell.setCellErrorValue(fromCell.getErrorCellValue());
        
      }
      else if (cellType == CellType.FORMULA) {
        toCell.setCellFormula(fromCell.getCellFormula());
        
      }
      else if (cellType == CellType.NUMERIC) {
        toCell.setCellValue(fromCell.getNumericCellValue());
        
      }
      else if (cellType == CellType.STRING) {
        // Strings are copied as rich text, keeping their formatting runs.
        toCell.setCellValue(fromCell.getRichStringCellValue());
        
      }
    }
    
    return res;
  }
  
  /**
   * 列をワークシートから別のワークシートにすべて行コピーする
   *
   * @param fromWorksheet コピー元のワークシート
   * @param toWorksheet コピー先のワークシート
   * @param column 列
   */
  private static void copyColumnsToAnotherSheet(Sheet fromWorksheet, Sheet toWorksheet, int column) {
    
    int lastRowNo = fromWorksheet.getLastRowNum();
    
    // Source rows and cells that are missing are skipped, so those target positions are left as
    // they were.
    for (int rowNo = 0; rowNo <= lastRowNo; rowNo++) {
      
      Row fromRow = fromWorksheet.getRow(rowNo);
      
      if (fromRow == null) {
        // nullの場合は何もしない
        continue;
      }
      
      Cell fromCell = fromRow.getCell(column);
      
      if (fromCell == null) {
        // nullの場合は何もしない
        continue;
      }
      
      Row toRow = toWorksheet.getRow(rowNo);
      if (toRow == null) {
        toRow = toWorksheet.createRow(rowNo);
      }
      
      Cell toCell = toRow.getCell(column);
      
      if (toCell == null) {
        toCell = toRow.createCell(column);
      }
      
      // This is a full copy with values and merges and no record bounds, and the source is never
      // deleted.
      copyCell(toWorksheet.getWorkbook(), fromCell, toCell, true, false, -1, -1);
    }
  }
}
