/*
 * Settings for text input or output; the encoding defaults to "utf-8".
 */
package com.pelvonia.asteria.flowbuilder2.stream.field.io;

/**
 * 文字列がある入力／出力に設定項目。
 */
public class TextOption {
	
	private String _encoding = "utf-8";
	
	public TextOption(){
	}
	
	public String getEncoding() { return _encoding; }
	public void setEncoding(String s) { _encoding = s; }
}
