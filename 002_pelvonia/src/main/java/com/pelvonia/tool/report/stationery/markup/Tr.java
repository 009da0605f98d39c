/*
 * Table row that on construction fills itself with col empty cells, Th for a header row or Td
 * otherwise; Table.createRow builds rows through these protected constructors.
 */
package com.pelvonia.tool.report.stationery.markup;

public class Tr extends MarkupNode {
	private boolean isheader = false;

	/**
	 * Constructor
	 */
	protected Tr(int col) {
		this(col,false);
	}
	
	/**
	 * Constructor
	 */
	protected Tr(int col ,boolean isheader) {
		super("Tr");
		this.isheader = isheader;
		for(int cc = 0 ; cc < col ; cc++) {
			if(isheader) {
				add(new Th(""));
			}
			else {
				add(new Td(""));
			}
		}
	}
	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#getType()
	 */
	public int getType() {
		return Markup.TR;
	}
	
	/**
	 * Headerか
	 * 
	 * @return
	 */
	public boolean isHeader() {
		return isheader;
	}
	
	/**
	 * 列数を返却する
	 * 
	 * @return
	 */
	public int getColumNumber() {
		// Counts the actual children, so it departs from col if cells are added or removed later.
		return getChildren().size();
	}
	
	/**
	 * 指定された列を返却します
	 * 
	 * @param col
	 * @return
	 */
	public Markup getColumn(int col) {
		return getChildren().get(col);
	}
}
