/*
 * Keeps a plain snapshot of the PDF protection settings and converts it between two forms.
 * init(PDFSecurityProperties) copies the current property values, init(Element) reads the
 * attributes of a security element, and createSecurityElement writes a security element back. When
 * reading XML, a level outside the four known codes becomes NONE and a missing password becomes an
 * empty string. A flag is overwritten only when its attribute is present, and Boolean.valueOf
 * counts only "true", in any case, as true. For flags the XML leaves out, the field initialisers
 * are the values kept.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * PDFの保護設定を保持するクラス
 */
class PDFSecuritySetting implements Cloneable {

	/** xml：セキュリティスタイルの指定名 */
	protected static final String _A_STRENGTH    = "strength";

	/** xml:利用者パスワード */
	protected static final String _A_USERPASS    = "userpass";

	/** xml:所有者パスワード */
	protected static final String _A_OWNERPASS   = "ownerpass";

	/** xml:印刷の可否 */
	protected static final String _A_ALLOW_PRINT      = "print";

	/** xml:選択されたコンテンツの抽出を許可するか否か */
	protected static final String _A_ALLOW_COPY       = "copy";

	/** xml:編集を許可するか否か */
	protected static final String _A_ALLOW_EDIT       = "contents";

	/** xml:注釈文の追加・変更を許可するか否か */
	protected static final String _A_ALLOW_ANNOTATION = "annotations";

	/** xml:フォーム項目を埋めるかどうか */
	protected static final String _A_ALLOW_FILLINFORMS = "fillInForms";

	/** xml:コンテンツの抽出可否 */
	protected static final String _A_ALLOW_EXTRACT = "extract";

	/** xml:ページの追加、挿入、回転、または削除、およびしおりの作成を許可するか否か */
	protected static final String _A_ALLOW_ASSEMBLE = "assemble";

	/** xml:暗号化されたドキュメントの印刷品質レベル */
	protected static final String _A_ALLOW_PRINTQUALITY = "printQuality";

	/** セキュリティスタイルの指定名 */
	private String _securityStrength = PDFSecurityProperties.V_SECURITY_NONE;

	/** ユーザーパスワード */
	private String _userPassword;

	/** オーナーパスワード */
	private String _ownerPassword;

	/** 印刷の可否 */
	private boolean _allowPrint = true;

	/** コピーの可否 */
	private boolean _allowCopy = true;

	/** 編集の可否 */
	private boolean _allowEdit = false;

	/** 注釈の可否 */
	private boolean _allowAnnotate = false;

	/** フォーム項目を埋めるかどうか */
	 private boolean _allowFillInForms = false;

	/** コンテンツの抽出可否 */
	 private boolean _allowExtract = false;

	/** ページの追加、挿入、回転、または削除、およびしおりの作成を許可するか否か */
	 private boolean _allowAssemble = false;

	/** 暗号化されたドキュメントの印刷品質レベル */
	 private boolean _allowPrintQuality = false;

	/**
	 * Object.clone gives a field-by-field copy; every field is a String or boolean, so the copy
	 * can be changed without touching the original.
	 */
	public Object clone(PDFPageMapping page) {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// never thrown
		}
		// Reached only if clone fails, which the Cloneable declaration rules out.
		throw new IllegalStateException();
	}

	void init(PDFSecurityProperties p){
		// The level is read first, so if getSecurityStrength throws IllegalStateException this
		// object is left unchanged.
		_securityStrength = p.getSecurityStrength();
		_userPassword  = p.getUserPassword();
		_ownerPassword = p.getOwnerPassword();
		_allowPrint = p.allowPrint();
		_allowCopy  = p.allowCopy();
		_allowEdit  = p.allowEdit();
		_allowAnnotate = p.allowAnnotate();
		
		_allowFillInForms = p.allowFillInForm();
		// The property AllowExtractForAccessibility lands in _allowExtract, which is written and
		// read under the XML name extract.
		_allowExtract = p.allowExtractForAccessibility();
		_allowAssemble = p.allowAssemble();
		_allowPrintQuality = p.allowPrintQuality();
	}

	/**
	 * セキュリティ設定をxml設定から読み込む。
	 * @param elemSecurity xml設定。
	 * @throws PDFMappingException
	 */
	void init(Element elemSecurity) throws PDFMappingException {

		/* セキュリティスタイル */
		_securityStrength = elemSecurity.getAttribute(_A_STRENGTH);
		// The comparison is exact, so a value like " 1" falls to the else branch. So does a
		// missing attribute, which getAttribute returns as an empty string.
		if(_securityStrength.equals(PDFSecurityProperties.V_SECURITY_HIGH_AES)
		|| _securityStrength.equals(PDFSecurityProperties.V_SECURITY_HIGH)
		|| _securityStrength.equals(PDFSecurityProperties.V_SECURITY_LOW)
		|| _securityStrength.equals(PDFSecurityProperties.V_SECURITY_NONE)){
			;	/* 適切 */
		}else{
			// Example: strength="5" is stored as the NONE code, so later output never carries an
			// unknown level.
			_securityStrength = PDFSecurityProperties.V_SECURITY_NONE;
		}

		/* ユーザーパスワード */
		_userPassword = elemSecurity.getAttribute(_A_USERPASS);

		/* オーナーパスワード */
		_ownerPassword = elemSecurity.getAttribute(_A_OWNERPASS);

		/* 印刷 */
		if(elemSecurity.hasAttribute(_A_ALLOW_PRINT))
			_allowPrint = Boolean.valueOf(elemSecurity.getAttribute(_A_ALLOW_PRINT)).booleanValue();

		/* コピー */
		if(elemSecurity.hasAttribute(_A_ALLOW_COPY))
			_allowCopy = Boolean.valueOf(elemSecurity.getAttribute(_A_ALLOW_COPY)).booleanValue();

		/* 編集 */
		if(elemSecurity.hasAttribute(_A_ALLOW_EDIT))
			_allowEdit = Boolean.valueOf(elemSecurity.getAttribute(_A_ALLOW_EDIT)).booleanValue();

		/* アノテーション */
		if(elemSecurity.hasAttribute(_A_ALLOW_ANNOTATION))
			_allowAnnotate = Boolean.valueOf(elemSecurity.getAttribute(_A_ALLOW_ANNOTATION)).booleanValue();

		/* フォーム項目を埋めるかどうか  */
		if(elemSecurity.hasAttribute(_A_ALLOW_FILLINFORMS))
		    _allowFillInForms = Boolean.valueOf(elemSecurity.getAttribute(_A_ALLOW_FILLINFORMS)).booleanValue();
		
		/* コンテンツの抽出可否  */
		if(elemSecurity.hasAttribute(_A_ALLOW_EXTRACT))
		    _allowExtract = Boolean.valueOf(elemSecurity.getAttribute(_A_ALLOW_EXTRACT)).booleanValue();
		
		/* ページの追加、挿入、回転、または削除、およびしおりの作成を許可するか否か  */
		if(elemSecurity.hasAttribute(_A_ALLOW_ASSEMBLE))
		    _allowAssemble = Boolean.valueOf(elemSecurity.getAttribute(_A_ALLOW_ASSEMBLE)).booleanValue();
		
		/* 暗号化されたドキュメントの印刷品質レベル  */
		if(elemSecurity.hasAttribute(_A_ALLOW_PRINTQUALITY))
		    _allowPrintQuality = Boolean.valueOf(elemSecurity.getAttribute(_A_ALLOW_PRINTQUALITY)).booleanValue();
		
	}

	/**
	 * xmlのElementオブジェクトを生成する。
	 * @param doc Elementオブジェクトを生成するときに使用するDocumentオブジェクト。
	 * @return 生成されたElementオブジェクト。
	 */
	Element createSecurityElement(Document doc){
		// A null namespace gives an element with no namespace, matching the plain attribute names
		// that init(Element) reads.
		Element elemSecurity = doc.createElementNS(null, "security");
		// The level is always written, even when it is NONE. Passwords are written only when
		// non-empty, and init(Element) reads an absent password back as an empty string.
		elemSecurity.setAttribute(_A_STRENGTH, _securityStrength);

		/* ユーザーパスワード */
		if(_userPassword != null && _userPassword.length() != 0)
			elemSecurity.setAttribute(_A_USERPASS, _userPassword);

		/* オーナーパスワード */
		if(_ownerPassword != null && _ownerPassword.length() != 0)
			elemSecurity.setAttribute(_A_OWNERPASS, _ownerPassword);

		/*
		 * セキュリティ強度が保護なしではなく、かつ
		 * ownerPasswordが存在する場合、
		 * allow-*属性に設定値を使用する。
		 */
		if(PDFSecurityProperties.V_SECURITY_NONE.equals(_securityStrength)
				|| _ownerPassword == null
				|| _ownerPassword.length() == 0
		){
			/* デフォルトの属性値を指定する */
			elemSecurity.setAttribute(_A_ALLOW_PRINT, String.valueOf(true));
			// In this branch every flag, from print down to printQuality, is written as true
			// whatever is stored, because with level NONE or no owner password the stored
			// restrictions are not emitted. Example: level HIGH with an empty owner password and
			// copy false still writes copy="true".
			elemSecurity.setAttribute(_A_ALLOW_COPY,  String.valueOf(true));
			elemSecurity.setAttribute(_A_ALLOW_EDIT,  String.valueOf(true));
			elemSecurity.setAttribute(_A_ALLOW_ANNOTATION, String.valueOf(true));
			elemSecurity.setAttribute(_A_ALLOW_FILLINFORMS, String.valueOf(true));
			elemSecurity.setAttribute(_A_ALLOW_EXTRACT, String.valueOf(true));
			elemSecurity.setAttribute(_A_ALLOW_ASSEMBLE, String.valueOf(true));
			elemSecurity.setAttribute(_A_ALLOW_PRINTQUALITY, String.valueOf(true));
		}else{
			// The stored flags reach the XML only with a protecting level and a non-empty owner
			// password.
			elemSecurity.setAttribute(_A_ALLOW_PRINT, String.valueOf(_allowPrint));
			elemSecurity.setAttribute(_A_ALLOW_COPY,  String.valueOf(_allowCopy));
			elemSecurity.setAttribute(_A_ALLOW_EDIT,  String.valueOf(_allowEdit));
			elemSecurity.setAttribute(_A_ALLOW_ANNOTATION, String.valueOf(_allowAnnotate));
			elemSecurity.setAttribute(_A_ALLOW_FILLINFORMS, String.valueOf(_allowFillInForms));
			elemSecurity.setAttribute(_A_ALLOW_EXTRACT,  String.valueOf(_allowExtract));
			elemSecurity.setAttribute(_A_ALLOW_ASSEMBLE,  String.valueOf(_allowAssemble));
			elemSecurity.setAttribute(_A_ALLOW_PRINTQUALITY,  String.valueOf(_allowPrintQuality));
		}
		
		// createElementNS does not insert the element, so the caller must attach it to the
		// document.
		return elemSecurity;
	}

}
