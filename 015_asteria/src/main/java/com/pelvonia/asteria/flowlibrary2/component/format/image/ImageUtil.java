/*
 * Places image files on a POI sheet, either by sizing a column and a row to an image's pixel size
 * or by anchoring a picture to cells. expandCellForImage sets one column width and one row height
 * from the image dimensions. addImageToSheet picks an anchor by sizeFormat: original size (where
 * getAnchorWidth and getAnchorHeight add up column widths and row heights until the image's extent
 * is covered), the merged region holding the target cell, or the single target cell. The file's
 * raw bytes are then embedded as PNG or JPEG, chosen by file name alone. The size walkers create
 * missing row-0 cells and missing rows with default sizes, so they change the sheet as they go.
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

/***
 * Excelシートに画像を貼り付けるユーティリティ
 *
 */
public class ImageUtil {

  /**
   * ファイル拡張子
   */
  private final static String PNG_SUFFIX = ".png";

  /**
   * 画像の元のサイズのまま、行、列に重ねて貼り付ける
   */
  public final static int OVERLAY_ROW_AND_COLUMN = 0;

  /**
   * 画像をセル(結合セル)のサイズに拡大して貼り付ける
   */
  public final static int EXPAND_IMAGE = 1;
  
  /**
   * 行、列を拡張して貼り付ける
   */
  public final static int EXPAND_ROW_AND_COLUMN = 2;

  /**
   * 画像の貼り付け領域分だけ、行、列のセルを拡張する。<br />拡張されたセルを起点として指定のセルに画像を貼り付ける時に使用する。
   * 必要なセルを拡張することで画像を拡張した時に、拡張先にデータがあっても自動的に拡張されたセルが拡大する。
   *
   * @param rowNumber 画像を貼り付けたい領域の行
   * @param colNumber 画像を貼り付けたい領域の列
   * @param sheet 画像貼り付け先のシート
   * @param imageFilePath 画像パス
   *
   * @throws IOException 画像の読み込みに失敗した場合
   * @throws IllegalArgumentException 画像の読み込みが失敗した場合
   */
  public static void expandCellForImage(int rowNumber, int colNumber, Sheet sheet, String imageFilePath) throws IOException, IllegalArgumentException {

    File imageFile = new File(imageFilePath);
    BufferedImage img = ImageIO.read(imageFile);
    // ImageIO.read gives null when no installed reader recognises the file, so that case becomes
    // an IllegalArgumentException carrying the path.
    if (img == null) {
      throw new IllegalArgumentException(imageFilePath);
    }

    int widthPixel = img.getWidth();
    int heightPixel = img.getHeight();

    Row row = sheet.getRow(rowNumber);
    if (row == null) {
      row = sheet.createRow(rowNumber);
    }
    
    // getAnchorWidth treats a cell in row 0 as proof that a column exists, so creating it here
    // keeps a later overlay paste from resetting this column to the default width.
    Row row0 = sheet.getRow(0);
    if (row0 == null) {
      row0 = sheet.createRow(0);
    }
    
    // The column width set below truncates: a 200-pixel image gives 200 / 8 = 25 characters, 6400
    // units, and so does a 205-pixel one.
    Cell cell = row0.getCell(colNumber);
    if (cell == null) {
      cell = row0.createCell(colNumber);
    }

    // 列幅は1文字分が256、1文字を8ピクセルとして換算
    sheet.setColumnWidth(colNumber, ((int) (widthPixel / 8) * 256));
    // ポイント
    row.setHeightInPoints((float) Units.pixelToPoints(heightPixel));
  }

  /**
   * 画像を貼り付ける
   *
   * @param rowIndex 貼り付け先行
   * @param columnIndex 貼り付け先列
   * @param sheet 貼り付け先シート
   * @param sizeFormat 貼り付け形式(ImageUtil.OVERLAY_ROW_AND_COLUMN: 元のサイズで重ねる<br />
   *                   ImageUtil.EXPAND_IMAGE: 指定セル、または指定セルを含む結合セルのサイズに合わせる<br />
   *                   それ以外: 指定セルのサイズに合わせる)
   * @param imageFilePath 画像ファイルパス（絶対パス）
   *
   * @throws IOException 画像の読み込みに失敗した場合
   * @throws IllegalArgumentException 画像の読み込みが失敗した場合
   */
  public static void addImageToSheet(int rowIndex, int columnIndex, Sheet sheet, int sizeFormat, String imageFilePath) throws IOException, IllegalArgumentException {

    // Only overlay mode decodes the image to learn its size; the other modes read the file purely
    // as bytes.
    File imageFile = new File(imageFilePath);

    Drawing<?> drawing = sheet.createDrawingPatriarch();
    ClientAnchor anchor = null;
    if (sizeFormat == ImageUtil.OVERLAY_ROW_AND_COLUMN) {

      // 画像サイズ取得
      BufferedImage img = ImageIO.read(imageFile);
      if (img == null) {
        throw new IllegalArgumentException(imageFilePath);
      }
      int widthPixel = img.getWidth();
      int heightPixel = img.getHeight();

      // 貼りたい画像サイズ取得
      AnchorInfo anchorInfoX = getAnchorWidth(sheet, widthPixel, columnIndex);
      AnchorInfo anchorInfoY = getAnchorHeight(sheet, heightPixel, rowIndex);

      anchor = drawing.createAnchor(0, 0, anchorInfoX.getOffset(), anchorInfoY.getOffset(), columnIndex, rowIndex, anchorInfoX.getEnd(),
          anchorInfoY.getEnd());
    } else if (sizeFormat == ImageUtil.EXPAND_IMAGE) {
      // セルの結合範囲、指定セルを含むセルを全スペースに拡大
      CellRangeAddress cellRangeAddress = getCellRangeAddress(sheet, rowIndex, columnIndex);
      // The anchor's second corner has zero offset, so it sits at the start of the cell after the
      // region. A merge over columns 1-3 and rows 1-3 therefore gives columns 1 to 4 and rows 1 to
      // 4.
      if (cellRangeAddress != null) {
        anchor = drawing.createAnchor(0, 0, 0, 0, cellRangeAddress.getFirstColumn(), cellRangeAddress.getFirstRow(), cellRangeAddress.getLastColumn() + 1,
            cellRangeAddress.getLastRow() + 1);
      } else {
        anchor = drawing.createAnchor(0, 0, 0, 0, columnIndex, rowIndex, columnIndex + 1, rowIndex + 1);
      }
    } else {
      // セルサイズに合わせる場合
      anchor = drawing.createAnchor(0, 0, 0, 0, columnIndex, rowIndex, columnIndex + 1, rowIndex + 1);
    }

    // 画像位置、サイズを固定に(行、列幅が変わっても、移動, サイズを変更しない)
    anchor.setAnchorType(ClientAnchor.AnchorType.DONT_MOVE_AND_RESIZE);

    // 画像貼り付け
    try (InputStream inputStream = imageFile.toURI().toURL().openStream()) {
      byte[] bytes = IOUtils.toByteArray(inputStream);
      int index = sheet.getWorkbook().addPicture(bytes, getImageType(imageFile.getName()));
      drawing.createPicture(anchor, index);
    }

  }

  /**
   * 指定セルを含む結合セルの範囲を取得
   *
   * @param sheet XLSXシート
   * @param rowIndex 行
   * @param columnIndex 列
   *
   * @return 指定セルを含む結合セルの範囲。指定セルが結合セルに属していない場合、null。
   */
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
   * ファイル名の拡張子から、画像の種類を取得
   *
   * @param fileName ファイル名
   *
   * @return 画像の種類
   */
  private static int getImageType(String fileName) {

    // The name must be longer than the suffix, and case is ignored, so "PHOTO.PNG" is PNG. Every
    // other name is declared JPEG.
    if (fileName != null && fileName.length() > ImageUtil.PNG_SUFFIX.length()) {
      String fileTail = fileName.substring(fileName.length() - ImageUtil.PNG_SUFFIX.length());

      if (fileTail.equalsIgnoreCase(ImageUtil.PNG_SUFFIX)) {
        return Workbook.PICTURE_TYPE_PNG;
      }
    }

    // default pict type JPEG
    return Workbook.PICTURE_TYPE_JPEG;
  }

  /**
   * 列の幅からアンカーの位置を取得する
   * 
   * @param sheet XLSXシート
   * @param widthPixel 貼り付ける画像の幅(pixel)
   * @param columnStartNo 画像貼り付け該当セルの列No
   * @return アンカー情報
   */
  private static AnchorInfo getAnchorWidth(Sheet sheet, int widthPixel, int columnStartNo) {

    // 1行目のセルの有無で列の存在を判定する
    Row row = sheet.getRow(0);
    // Row 0 serves as the column registry: a column counts as present only if row 0 has a cell
    // there.
    if (row == null) {
      row = sheet.createRow(0);
    }
    // 累積値
    int allPixcel = 0;

    for (int columnNum = columnStartNo;; columnNum++) {
      // 列が無ければ空白列を作成
      if (row.getCell(columnNum) == null) {
        row.createCell(columnNum);
        sheet.setColumnWidth(columnNum, 2560);
      }

      // 列の幅(1文字分が256、1文字を8ピクセルとして換算)
      int pix = sheet.getColumnWidth(columnNum);
      // Width units are 1/256 of a character, and the division drops partial characters, so 3000
      // units count as 11 characters, 88 pixels.
      int columnPixcel = (pix / 256) * 8;

      // With 80-pixel columns from column 0 and a 200-pixel image, the totals go 80, then 160,
      // then 240 > 200. The result is column 2 with 40 pixels converted to EMU. An image ending
      // exactly on a column edge moves on to the next column with offset 0.
      if (widthPixel < (allPixcel + columnPixcel)) {
        // 画像のサイズを超えたら、そのセルに画像は収まりきるので終了
        return new AnchorInfo(columnNum, (widthPixel - allPixcel) * Units.EMU_PER_PIXEL);
      }

      // 貼り付ける画像の幅との差計算
      allPixcel = allPixcel + columnPixcel;
    }
  }

  /**
   * 行の高さからアンカーの位置を取得する
   * 
   * @param sheet XLSXシート
   * @param heightPixel 貼り付ける画像の高さ(pixel)
   * @param rowStartNo 画像貼り付け該当セルの行No
   * @return アンカー情報
   */
  private static AnchorInfo getAnchorHeight(Sheet sheet, int heightPixel, int rowStartNo) {

    // 画像の高さ(emu)
    int heightEMU = Units.pixelToEMU(heightPixel);
    int allEMU = 0;

    // Heights are compared in EMU, so the returned offset is already EMU and is not scaled again
    // like the width's.
    for (int rowNum = rowStartNo;; rowNum++) {

      Row row = sheet.getRow(rowNum);
      if (row == null) {
        // 行が無ければ高さ既定の行を追加
        row = sheet.createRow(rowNum);
        row.setHeightInPoints((float) 13.5);
      }

      // 行の高さ(ポイント)ーー＞EMUへ変換
      int rowHeightEMU = Units.toEMU(row.getHeightInPoints());

      // A 40-pixel image is 381000 EMU. With 13.5-point rows of 171450 EMU, the totals go 171450,
      // then 342900, then 514350. The result is the third row with 38100 EMU left.
      if (heightEMU < (allEMU + rowHeightEMU)) {
        // 画像のサイズを超えたら、その行までですべて収まりきるので終了
        return new AnchorInfo(rowNum, heightEMU - allEMU);
      }

      // 貼り付ける画像の高さとの差計算
      allEMU = allEMU + rowHeightEMU;
    }
  }

}
