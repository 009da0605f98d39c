/*
 * Mapper function that shifts a spreadsheet cell reference or range by row and column offsets. An
 * input such as "Sheet1!B2:C4" is split into an optional sheet prefix and a start cell with an
 * optional end cell. Each chosen end goes through calcCell. The parts are then joined back in the
 * same layout. Target picks which end moves: "from", "to" or "both". Any other value moves neither
 * end. Row and Col are read through getPropertyInteger with input indexes 1 and 2, so the second
 * and third inputs sit alongside the properties.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.table;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.onsheet.OnSheetUtil;

public class CellCalc extends Function {

	//設定ファイルに記述する関数名
	private static final String FUNCTION_NAME = "CellCalc";

	//プロパティ名
	private static final String PROP_ROW = "Row";
	private static final String PROP_COL = "Col";
	private static final String PROP_TARGET = "Target";

	//Target の値
	private static final String TARGET_BOTH = "both";
	private static final String TARGET_FROM = "from";
	private static final String TARGET_TO = "to";

	//エラーID定義
	private static final String INVALID_RANGE = "1";

	/**
	 *  関数名取得
	 *
	 *  @return 関数名
	 */
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	/**
	 *  内部的な初期化処理<br>
	 *  Row、Col、Target の各プロパティを登録する
	 */
	protected void internalInit() {
		// Offsets default to 0, which leaves that axis untouched, and Target defaults to shifting
		// both ends.
		registProperty(PROP_ROW, Value.TYPE_INTEGER, false, new Value(0));
		registProperty(PROP_COL, Value.TYPE_INTEGER, false, new Value(0));
		registProperty(PROP_TARGET, Value.TYPE_STRING, false, new Value(TARGET_BOTH));
	}

	/**
	 *  最大入力数取得
	 *
	 *  @return 最大入力数
	 */
	public int getMaxInputCount() {
		return 3;
	}

	/**
	 *  関数実行
	 *
	 *  @param context 処理実行時のコンテキスト
	 *  @param inputs 入力データ列挙
	 *  @param output 出力値
	 *  @throws com.pelvonia.asteria.flowlibrary2.mapper.MapperException マッパー例外発生時
	 */
	public void execute(ExecuteContext context,
						Value[] inputs, Value output)
		throws MapperException {

		// The first input is the reference text and is required. getMaxInputCount allows up to
		// three inputs.
		String str = inputs[0].strValue();
		int row    = (int)getPropertyInteger(PROP_ROW, inputs, 1);
		int col    = (int)getPropertyInteger(PROP_COL, inputs, 2);
		String target = getPropertyString(PROP_TARGET);

		output.setValue(calc(str, row, col, target));
	}

	private String calc(String str, int row, int col, String target)
		throws MapperException {

		boolean bFrom = TARGET_FROM.equals(target);
		boolean bTo = TARGET_TO.equals(target);

		if (TARGET_BOTH.equals(target)) {
			bFrom = true;
			bTo = true;
		}

		String sheet = null;
		int idx = str.indexOf('!');

		// The sheet name is cut off before upper-casing, so it keeps its original case in the
		// output.
		if (idx != -1) {
			sheet = str.substring(0, idx);
			str = str.substring(idx + 1);
		}

		//大文字に変換
		str = str.toUpperCase();

		String strFrom = str;
		String strTo = null;
		idx = str.indexOf(':');
		if (idx != -1) {
			strFrom = str.substring(0,idx);
			strTo = str.substring(idx + 1);
		}

		//計算
		if (bFrom) {
			// For a single cell strTo stays null, so with Target "to" a single cell comes back
			// unchanged, apart from upper-casing.
			strFrom = calcCell(strFrom, row, col);
		}

		//範囲指定の場合のみ終了セルを計算
		if (strTo != null && bTo) {
			strTo = calcCell(strTo, row, col);
		}

		//出力
		StringBuilder buf = new StringBuilder();

		if (sheet != null) {
			buf.append(sheet).append("!");
		}

		buf.append(strFrom);

		if (strTo != null) {
			buf.append(':').append(strTo);
		}

		return buf.toString();
	}

	private String calcCell(String str, int row, int col) throws MapperException {

		StringBuilder  rowBuf = new StringBuilder();
		StringBuilder  colBuf = new StringBuilder();
		char c;

		// A cell must be letters followed by digits. A letter after a digit, or any other
		// character such as '$' or a space, throws MapperException.
		for (int i = 0;i < str.length();i++) {
			c = str.charAt(i);

			if (c >= '0' && c <= '9') {
				rowBuf.append(c);
			}
			else if (c >= 'A' && c <= 'Z') {
				//行指定が来ているのにアルファベットが出てきた場合
				if (rowBuf.length() != 0) {
					throw new MapperException(str);
				}
				colBuf.append(c);
			}
			else {
				throw new MapperException(str);
			}
		}
		String strCol = colBuf.toString();
		// Col 0 skips the lookup entirely, so a cell without letters is accepted when no column
		// shift is asked for.
		if (col != 0) {
			int n = OnSheetUtil.strToColnum(strCol) + col;
			if (n < 0) {	//マイナスの数字
				throw new MapperException(
							getMessage(INVALID_RANGE, str, "Col = " + col));
			}
			strCol = OnSheetUtil.colnumToStr(n);
		}
		String strRow = rowBuf.toString();
		if (row != 0) {
			// Example: "B2" with Row 3 gives 2+3 = 5, so the result is "B5". The row part must
			// hold digits whenever Row is nonzero, or parseInt fails. A sum of 0 passes the check,
			// because only negative sums are rejected.
			int n = Integer.parseInt(strRow) + row;
			if (n < 0) {
				throw new MapperException(
							getMessage(INVALID_RANGE, str, "Row = " + row));
			}
			strRow = Integer.toString(Integer.parseInt(strRow) + row);
		}

		return strCol + strRow;
	}
}
