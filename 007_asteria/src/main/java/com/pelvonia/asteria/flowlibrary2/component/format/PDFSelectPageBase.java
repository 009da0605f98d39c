/*
 * Base for PDFBox components that work on one page or on all pages of a PDF. The constructor
 * registers the page selection, page number and page count properties, and checkProperties rejects
 * a page number below 1 when one page is selected. processPdfFile opens the file with the given
 * password, resolves _pageNo and stores the page count in NumberOfPages. It then rejects a page
 * beyond the end and passes the open document to the subclass's processPDDocument, closing it
 * afterwards.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * PDFBOX:ページ毎に処理を分ける場合の親クラス
 * 
 * プロパティ：ページ番号 [PageNo]
 * プロパティ：ページ抽出指定 [PageSelectType]
 * プロパティ：ページ数 [NumberOfPages]
 */
public abstract class PDFSelectPageBase extends PDFBoxComponentBase {

	/** ページ指定 */
	public static final String PROP_PAGE_SELECT_TYPE = "PageSelectType";
	/** ページ番号 */
	public static final String PROP_PAGE_NO = "PageNo";
	/** すべてのページ */
	public static final String PAGE_SELECT_TYPE_ALL = "all";
	/** 指定ページのみ */
	public static final String PAGE_SELECT_TYPE_ONE = "one";
	/** PDFページ数 */
	private static final String PROP_PDF_LENGTH = "NumberOfPages";
	/** 
	 * ページ全て
	 */
	protected static final int PAGE_ALL = 0;
	
	/** ページ番号不正 */
	private static final String ERROR_INVALID_PAGE_NO = "3";
	/** ページ番号範囲外 */
	private static final String ERROR_OVER_MAX_PAGE = "4";
	
	private EnumProperty _propPageSelectType;
	private IntegerProperty _propPageNo;
	private IntegerProperty _propNumberOfPages;

	/**
	 * PAGE_ALL (0) means every page; any other value is a 1-based page number. processPdfFile sets
	 * both fields before processPDDocument runs, so subclasses read them there.
	 */
	protected int _pageNo = PAGE_ALL;
	protected int _numOfPages;

	/**
	 * コンストラクタ。
	 */
	public PDFSelectPageBase() {
		_propPageSelectType = new EnumProperty(PROP_PAGE_SELECT_TYPE, true, true);
		_propPageSelectType.addEnumeration(PAGE_SELECT_TYPE_ALL);
		_propPageSelectType.addEnumeration(PAGE_SELECT_TYPE_ONE);
		registerProperty(_propPageSelectType);
		
		// The page number defaults to 1, so selecting one page without giving a number targets the
		// first page.
		_propPageNo = new IntegerProperty(PROP_PAGE_NO, false, true, (long)1);
		registerProperty(_propPageNo);

		_propNumberOfPages = new IntegerProperty(PROP_PDF_LENGTH);
		registerProperty(_propNumberOfPages);
	}

	/**
	 * プロパティのチェックを行います。
	 * @param context 実行時用情報。
	 */
	@Override
	protected void checkProperties(ExecuteContext context)
	throws FlowException {
		/* ページ設定の検査 */
		if( _propPageSelectType.strValue().equals(PAGE_SELECT_TYPE_ONE) && _propPageNo.intValue() <= 0 )
			throw new ComponentExceptionByMessageCode(this, ERROR_INVALID_PAGE_NO, _propPageNo.intValue());
	}
	
	/**
	 * PDFに対して処理を行います。<br/>
	 * この処理では基本的にPDFドキュメントに対して個別対応でのみ使用するべきです。
	 * @param context 実行時用情報。
	 * @param pdf 処理対象のPDF ファイル。
	 * @param password パスワード。
	 */
	@Override
	protected void processPdfFile(ExecuteContext context, File pdf, String password)
	throws FlowException, IOException {
		// try-with-resources closes the document and then the stream, also when a check below or
		// the subclass throws.
		try(
		InputStream in = new BufferedInputStream(Files.newInputStream(pdf.toPath()));
		PDDocument doc = PDDocument.load(in, password);
		){
			/* ページ番号設定、ページ抽出設定 */
			_pageNo = _propPageNo.intValue();
			// With all selected the PageNo value is ignored, even if it is 0 or negative, since
			// checkProperties checks it only for one.
			if( _propPageSelectType.strValue().equals(PAGE_SELECT_TYPE_ALL) )
				_pageNo = PAGE_ALL;
			// The count is stored before the range check, so NumberOfPages is set even when the
			// check fails. For example, PageNo 5 on a 3-page file raises error 4 with 3 and 5.
			_numOfPages = doc.getNumberOfPages();

			/* ページ数を設定 */
			_propNumberOfPages.setValue(_numOfPages);

			/* ページ指定の妥当性検査 */
			if( _pageNo != PAGE_ALL && _pageNo > _numOfPages )
				throw new ComponentExceptionByMessageCode(this, ERROR_OVER_MAX_PAGE, Integer.valueOf(_numOfPages), Integer.valueOf(_pageNo));

			/* メイン処理 */
			processPDDocument(context, doc);
		}
	}

	/**
	 * PDFドキュメントに対して処理を行います。<br/>
	 * 子クラスで実装します。<br/>
	 * @param context 実行時用情報。
	 * @param doc 処理対象のPDF ドキュメント。
	 */
	protected abstract void processPDDocument(ExecuteContext context, PDDocument doc)
			throws FlowException, IOException;
}
