/*
 * Shifts an Excel A1-style cell or range by a row and a column offset and outputs the new
 * reference. execute reads the reference from input 0, and calc splits off any "Sheet!" prefix and
 * any ":" range end. Depending on Target, calc passes the start cell, the end cell or both to
 * calcCell, which converts the column letters to a zero-based index and back (A=0, Z=25, AA=26).
 * Results below zero raise MapperException with the "1" message.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.table;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

/**
 * 引数のExcelセルの位置を、指定された行、列の分だけずらした
 * セル範囲を返します。<br>
 * たとえば引数を "A1:FF20", 行・列の移動を (2,3) とすると、
 * 返り値は "D3:FI22" になります。
 * <p>
 * 引数にはセル範囲が指定されていても個別のセルが指定されていても
 * かまいません。
 */
public class CellCalc extends Function {
	/** 関数名 */
	private static final String FUNCTION_NAME = "CellCalc";

	/** プロパティ : 行の移動量 */
	private static final String PROP_ROW = "Row";
	/** プロパティ : 列の移動量 */
	private static final String PROP_COL = "Col";
	/** プロパティ : 計算対象(両方 : デフォルト) */
	private static final String PROP_TARGET = "Target";

	/** プロパティTargetの値 : 両方 */
	private static final String TARGET_BOTH = "both";
	/** プロパティTargetの値 : from側のみ */
	private static final String TARGET_FROM = "from";
	/** プロパティTargetの値 : to側のみ */
	private static final String TARGET_TO = "to";

	/** エラーコード : 計算結果が<0 */
	private static final String INVALID_RANGE = "1";


	/**
	 * 関数名(CellCalc) を返します。
	 * @return 関数名"CellCalc"
	 */
	@Override
	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	@Override
	protected void internalInit() {
		registProperty(PROP_ROW, Value.TYPE_INTEGER, false, new Value(0));
		registProperty(PROP_COL, Value.TYPE_INTEGER, false, new Value(0));
		registProperty(PROP_TARGET, Value.TYPE_STRING, false,
												new Value(TARGET_BOTH));
	}

	@Override
	public int getMaxInputCount() {
		return 3;
	}

	@Override
	public void execute(ExecuteContext context, Value[] in, Value out)
			throws MapperException {
		String str = in[0].strValue();	//ExcelセルのA1形式
		// The offsets come from getPropertyInteger together with input positions 1 and 2, which is
		// why up to three inputs are allowed.
		int row = (int)getPropertyInteger(PROP_ROW, in, 1);
		int col = (int)getPropertyInteger(PROP_COL, in, 2);
		String target = getPropertyString(PROP_TARGET);
		out.setValue(calc(str, row, col, target));
	}

	private String calc(String str, int row, int col, String target)
												throws MapperException{
		// A Target value other than both, from or to leaves both flags false, so the reference is
		// returned unshifted apart from upper-casing.
		boolean bFrom = TARGET_FROM.equals(target);
		boolean bTo = TARGET_TO.equals(target);
		if(TARGET_BOTH.equals(target)) {
			bFrom = true;
			bTo = true;
		}

		String sheet = null;
		int idx = str.indexOf('!');
		if(idx != -1) {
			sheet = str.substring(0, idx);
			str = str.substring(idx+1);
		}

		// Upper-casing is done after the sheet name is removed, so the sheet keeps its case;
		// "Data!b2" with row 1 gives "Data!B3".
		str = str.toUpperCase();
		String strFrom = str;
		String strTo = null;
		idx = str.indexOf(':');
		if(idx != -1) {
			strFrom = str.substring(0, idx);
			strTo = str.substring(idx+1);
		}

		if(bFrom) {
			strFrom = calcCell(strFrom, row, col);
		}
		// A single cell has no end part, so Target "to" returns it unchanged.
		if(strTo != null && bTo) {
			strTo = calcCell(strTo, row, col);
		}

		StringBuilder buf = new StringBuilder();
		if(sheet != null) {
			buf.append(sheet).append("!");
		}
		buf.append(strFrom);
		if(strTo != null) {
			buf.append(':').append(strTo);
		}

		return buf.toString();
	}

	private String calcCell(String str, int row, int col)
												throws MapperException{
		StringBuilder rowBuf = new StringBuilder();
		StringBuilder colBuf = new StringBuilder();

		// Letters must all come before any digit, and any other character, such as '$' in "$A$1",
		// raises MapperException carrying the cell text.
		for(int i=0 ; i<str.length() ; i++) {
			char c = str.charAt(i);
			if(c >= '0' && c <= '9') {
				rowBuf.append(c);
			}else if(c >= 'A' && c <= 'Z') {
				if(rowBuf.length() != 0) {
					throw new MapperException(str);
				}
				colBuf.append(c);
			}else {
				throw new MapperException(str);
			}
		}

		String strCol = colBuf.toString();
		// A zero offset skips the conversion, so the letters are kept as written.
		if(col != 0) {
			int n = strToColnum(strCol) + col;
			if(n < 0) {
				throw new MapperException(getMessage(INVALID_RANGE,
												str, "Col = "+col));
			}
			strCol = colnumToStr(n);
		}

		String strRow = rowBuf.toString();
		if(row != 0) {
			int n = Integer.parseInt(strRow) + row;
			if(n < 0) {
				throw new MapperException(getMessage(INVALID_RANGE,
												str, "Row = "+row));
			}
			strRow = Integer.toString(Integer.parseInt(strRow) + row);
		}

		return strCol + strRow;
	}

	private String colnumToStr(int n) {
		// One-letter columns cover indexes 0 to 25.
		if(n < 26) {
			char c = (char)('A' + n);
			return Character.toString(c);
		}

		// n1 is one higher than the first letter's index; for n = 52, n1 = 2 and n2 = 0, which
		// gives "BA".
		int n1 = n/26;
		int n2 = n%26;
		if(n1 >= 26) {
			throw new IllegalArgumentException(Integer.toString(n));
		}
		StringBuilder buf = new StringBuilder();
		buf.append(Character.toString((char)('A' + n1 -1)));
		buf.append(Character.toString((char)('A' + n2)));

		return buf.toString();
	}

	private int strToColnum(String s) {
		int ret = 0;
		switch(s.length()) {
		case 1:
			ret = (s.charAt(0) - 'A');
			if(ret < 0 || ret > 25) {
				throw new IllegalStateException(s);
			}
			break;

		case 2:
			int n1 = (s.charAt(0) - 'A');
			int n2 = (s.charAt(1) - 'A');
			if(n1 < 0 || n2 > 25 || n2 < 0 || n2 > 25) {
				throw new IllegalStateException(s);
			}
			// Two-letter columns start after the 26 single ones; "AZ" gives (0+1)*26+25 = 51, and
			// adding 1 converts back to "BA".
			ret = (n1+1) * 26 + (n2);
			break;

		default:
			throw new IllegalStateException(s);
		}

		return ret;
	}

}
