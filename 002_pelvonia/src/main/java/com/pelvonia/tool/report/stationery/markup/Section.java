/*
 * Section node that always starts with a Title at child 0 and a Description at child 1, defaulting
 * to "UnTitle" and empty text.
 */
package com.pelvonia.tool.report.stationery.markup;

public class Section extends MarkupNode {

	/**
	 * Constructor
	 */
	public Section() {
		this(null,null);
	}

	/**
	 * Constructor
	 */
	public Section(String title , String description) {
		super("Section");
		if(title != null) {
			add(new Title(title));
		}
		else {
			add(new Title("UnTitle"));
		}
		if(description != null) {
			add(new Description(description));
		}
		else {
			add(new Description(""));
		}
	}
	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.markup.Markup#getType()
	 */
	public int getType() {
		return Markup.SECTION;
	}

	/**
	 * 章・節タイトルを設定します
	 * 
	 * @param tt
	 */
	public void setTitleText(String tt) {
		// Relies on the Title staying at child 0; adding anything before it would make this cast
		// fail.
		Title t = (Title) getChildren().get(0);
		t.setText(tt);
	}

	/**
	 * 章・節タイトルを取得します
	 * 
	 * @return
	 */
	public String getTitleText() {
		Title t = (Title) getChildren().get(0);
		return t.getText();
	}
}
