/*
 * Serializes a markup Document tree to XML through toElement and JDOM's XMLOutputter, either into
 * the file an instance holds or into a caller's stream via the static out, with one shared output
 * format.
 */
package com.pelvonia.tool.report.stationery.markup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * マークアップ文書書き出し用
 * 
 *
 * <div lang="ja">
 * <dl class="syncope">
 *   <dt>Description:</dt>
 *   <dd>
 *    マークアップ文書書き出し用
 *   </dd>
 * </dl>
 * </div>
 */
public class MarkupWriter {
	
	private File destFile = null;
	private Document document = null;
	/**
	 * Constructor
	 */
	public MarkupWriter(String file , Document document) {
		this(new File(file),document);
	}
	
	/**
	 * Constructor
	 */
	public MarkupWriter(File d ,Document document) {
		destFile = d;
		this.document = document;
	}
	
	/**
	 * ファイルに書き出し
	 * 
	 * @throws IOException
	 */
	public void write() throws IOException {
		// Nothing is written, and no file is created, when either the target or the document is
		// missing.
		if(destFile == null || document == null) {
			return;
		}
		FileOutputStream fos = null;
		try {
			// Raw format adds no indentation; lines end in CRLF, encoding is UTF-8, the XML
			// declaration is kept, and NORMALIZE collapses whitespace runs in text.
			Format format = Format.getRawFormat();
			format.setLineSeparator("\r\n");
			format.setEncoding("utf-8");
			format.setTextMode(Format.TextMode.NORMALIZE);
			format.setOmitDeclaration(false);
			
			XMLOutputter out = new XMLOutputter(format);
			
			// Opening the stream creates or truncates the file; the finally block closes it even
			// when output throws.
			fos = new FileOutputStream(destFile);
			out.output(document.toElement(), fos);
		}
		
		finally {
			if(fos != null) {
				fos.close();
			}
		}
	}
	
	/**
	 * ストリームに書き出し、ストリームを閉じます
	 * 
	 * @param document
	 * @param os
	 * @throws IOException
	 */
	public static void out(Document document , OutputStream os) throws IOException {
		// A null document returns here and leaves os open; every other path closes it.
		if(document == null) {
			return;
		}
		
		try {
			Format format = Format.getRawFormat();
			format.setLineSeparator("\r\n");
			format.setEncoding("utf-8");
			format.setTextMode(Format.TextMode.NORMALIZE);
			format.setOmitDeclaration(false);
			
			XMLOutputter out = new XMLOutputter(format);
			out.output(document.toElement(), os);
		}
		
		finally {
			if(os != null) {
				os.close();
			}
		}
	}
}
