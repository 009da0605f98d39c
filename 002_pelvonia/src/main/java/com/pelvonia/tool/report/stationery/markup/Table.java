/*
 * Table node whose child 0 is always a Caption and whose later children are rows from createRow,
 * each prefilled to the fixed column count.
 */
package com.pelvonia.tool.report.stationery.markup;

public class Table extends MarkupNode {
	private int columns = 0;
	/**
	 * Constructor
	 */
	public Table(int columns) {
		this(columns,null);
	}
	
	/**
	 * Constructor
	 */
	public Table(int columns , String cap) {
		super("Table");
		if(cap != null) {
			add(new Caption(cap));
		}
		else {
			add(new Caption(""));
		}
		this.columns = columns;
	}
	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#getType()
	 */
	public int getType() {
		return Markup.TABLE;
	}
	
	/**
	 * 項目の列数を返却します
	 * 
	 * @return
	 */
	public int getColumnNumber() {
		return columns;
	}
	
	/**
	 * 項目の行数を返却します (キャプションを除く)
	 * 
	 * @return
	 */
	public int getRowNumber() {
		// Subtracts the caption: a caption plus three rows gives 3, and a new table gives 0.
		return getChildren().size() - 1;
	}

	/**
	 * テーブルのキャプションを設定します
	 * 
	 * @param t
	 */
	public void setCaption(String t) {
		Caption cap = (Caption) getChildren().get(0);
		cap.setText(t);
	}

	/**
	 * テーブルのキャプションを取得します
	 * 
	 * @return
	 */
	public String getCaption() {
		Caption cap = (Caption) getChildren().get(0);
		return cap.getText();
	}

	/**
	 * テーブルの行を生成します
	 * 
	 * @return
	 */
	public Tr createRow() {
		return createRow(false);
	}

	/**
	 * テーブルの行を生成します
	 * 
	 * @param isheader
	 * @return
	 */
	public Tr createRow(boolean isheader) {
		// Each row gets columns empty cells, Th when isheader is true, and is appended after the
		// existing rows.
		Tr tr = new Tr(getColumnNumber(),isheader);
		add(tr);
		return tr;
	}
}
