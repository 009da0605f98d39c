package com.pelvonia.tool.report.stationery;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * マークアップ発行ツール
 * 
 *
 * <div lang="ja">
 * <dl class="syncope">
 *   <dt>Description:</dt>
 *   <dd>
 *    マークアップ発行ツール
 *   </dd>
 * </dl>
 * </div>
 */
public abstract class AbstractPublisher implements Publisher {
	
	/**
	 * Constructor
	 */
	public AbstractPublisher() {
		// A new publisher starts with its own default settings, so getSettings is non-null until
		// setSettings is given null.
		settings = Settings.getDefault();
	}
	
	private Settings settings = null;
	/**
	 * Relative to the process working directory; getOutputFile resolves names against it.
	 */
	private String baseDir = "./";
	
	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.Publisher#setSettings(com.pelvonia.tool.report.stationery.Settings)
	 */
	public void setSettings(Settings s) {
		settings = s;
	}

	/**
	 * 設定を返却します
	 * 
	 * @return the settings 
	 */
	public Settings getSettings() {
		return settings;
	}
	
	/*
	 * (非 Javadoc)
	 * @see com.pelvonia.tool.report.stationery.Publisher#setBaseDir(java.lang.String)
	 */
	public void setBaseDir(String s) {
		baseDir = s;
	}

	/**
	 * 出力基準フォルダを返却します
	 * 
	 * @return 出力基準フォルダ
	 */
	public String getBaseDir() {
		return baseDir;
	}
	
	/**
	 * 出力基準フォルダ配下のファイルを返却します
	 * 
	 * @param f ファイル名
	 * @return 出力ファイル
	 */
	public File getOutputFile(String f) {
		// Resolves the name against the current base directory on each call, so a later setBaseDir
		// changes where later outputs go.
		return new File(getBaseDir(),f);
	}

	/**
	 * ファイルからXMLを構築します
	 * 
	 * @param filepath
	 * @return
	 */
	protected org.jdom2.Document readSource(String filepath) throws JDOMException , IOException {
		return Util.buildXML(new File(filepath));
	}

	/**
	 * ストリームからXMLを構築します
	 * 
	 * @param inputStream
	 * @return
	 */
	protected org.jdom2.Document readSource(InputStream inputStream) throws JDOMException , IOException {
		return Util.buildXML(inputStream);
	}
	
	/**
	 * 指定要素の子要素から指定された name属性と一致する要素を返します
	 * 
	 * @param targ
	 * @param elname
	 * @param attrnm
	 * @return
	 */
	protected Element findChildByNameAttribute(Element targ , String elname , String attrnm)  {
		// Only direct children with the given element name are searched, in document order.
		List<Element> els = targ.getChildren(elname);
		for(int cnt = 0 ; cnt < els.size() ; cnt++) {
			Element child = els.get(cnt);
			// Calling equals on attrnm makes a child without a name attribute a non-match; attrnm
			// itself must not be null. The first match wins and null means none.
			if(attrnm.equals(child.getAttributeValue("name"))) {
				return child;
			}
		}
		return null;
	}
}
