package com.pelvonia.tool.report.stationery;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * マークアップ発行ツール
 */
public interface Publisher {
	
	/**
	 * 出力基準フォルダを設定します
	 * 
	 * @param s
	 */
	void setBaseDir(String s);
	
	/**
	 * 設定を変更します
	 * 
	 * @param s
	 */
	void setSettings(Settings s);

	/**
	 * 設定を返却します
	 * 
	 * @return the settings 
	 */
	Settings getSettings();
	
	/**
	 * デザインを設定します
	 * 
	 * @param group デザイングループID
	 */
	void setDesign(String group);
	
	/**
	 * 定義ファイルから文書を発行します
	 * 
	 * @param defFile
	 * @param destFile
	 * @return
	 */
	File publish(String defFile , String destFile) throws StationeryException;
	
	/**
	 * ストリームから文書を発行します
	 * 
	 * @param inputStream
	 * @param outputStream
	 * @throws StationeryException
	 */
	void publish(InputStream inputStream, OutputStream outputStream) throws StationeryException;
}
