/*
 * Holds the text formatting of one mapped text: font name, size, bold and italic, horizontal and
 * vertical alignment, wrapping and shrinking. setDefault takes the font from the page, and
 * parseTextAttr then applies XML attributes one at a time. mapFont must run after them to resolve
 * the PDFBox font and its height. setShrunkFontSize and getWrappedText measure text with that
 * resolved font, and colour and underline attributes are only validated, never stored.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.pdf.font.pdfbox.PDFBoxFontMapper;
import com.pelvonia.asteria.pdf.font.pdfbox.PDFBoxFontWrapper;

import java.text.BreakIterator;

import org.w3c.dom.Element;

/**
 * PDFのテキスト属性を保持するクラス
 */
class PDFTextAttr implements Cloneable {
	/** 横位置 */
	protected static final String _A_TEXT_HALIGN      = "position";
	/** 縦位置 */
	protected static final String _A_TEXT_VALIGN      = "valign";

	/** 横位置:左寄せ（デフォルト） */
	protected static final String _S_ALIGN_LEFT       = "left";
	/** 横位置:中央揃え */
	protected static final String _S_ALIGN_CENTER     = "center";
	/** 横位置:右寄せ */
	protected static final String _S_ALIGN_RIGHT      = "right";
	/** 縦位置:上揃え */
	protected static final String _S_ALIGN_TOP        = "top";
	/** 縦位置:下揃え（デフォルト） */
	protected static final String _S_ALIGN_BOTTOM     = "bottom";

	/** アンダーライン */
	protected static final String _A_TEXT_UNDERLINE   = "under";
	/** アンダーライン:線なし */
	protected static final String _S_UNDERLINE_NONE   = "xlUnderlineStyleNone";
	/** アンダーライン:実線 */
	protected static final String _S_UNDERLINE_SINGLE = "xlUnderlineStyleSingle";
	/** アンダーライン:二重線 */
	protected static final String _S_UNDERLINE_DOUBLE = "xlUnderlineStyleDouble";
	/** アンダーライン:会計用実線 */
	protected static final String _S_UNDERLINE_SINGLE_ACC = "xlUnderlineStyleSingleAccounting";
	/** アンダーライン:会計用二重線 */
	protected static final String _S_UNDERLINE_DOUBLE_ACC = "xlUnderlineStyleDoubleAccounting";

	/** フォント */
	protected static final String _A_TEXT_FONT        = "font";
	/** フォントサイズ指定 */
	protected static final String _A_TEXT_SIZE        = "size";
	/** 太字指定 */
	protected static final String _A_TEXT_BOLD        = "bold";
	/** イタリック指定 */
	protected static final String _A_TEXT_ITALIC      = "italic";
	/** 折り返し指定 */
	protected static final String _A_TEXT_WRAP        = "wrap";
	/** 縮小指定 */
	protected static final String _A_TEXT_SHRINK      = "shrink";

	/** テキスト文字色 */
	protected static final String _A_TEXT_COLOR       = "color";
	/** テキスト背景色 */
	protected static final String _A_TEXT_BACKGROUND  = "bgcolor";

	/** フォントタイプ */
	private PDFBoxFontWrapper _pdfBoxFont;
	/** フォント名 */
	private String _fontName;
	/** サイズ */
	private float _fontSize;
	/** 文字高さ */
	private float _fontHeight;
	/** 太字指定 */
	private boolean _bold;
	/** イタリック指定 */
	private boolean _italic;

	/** 横位置・左寄せ */
	final static int ALIGN_LEFT   = 0;
	/** 縦位置・下揃え */
	final static int ALIGN_BOTTOM = 0;

	/** 横位置・中央揃え */
	final static int ALIGN_CENTER = 1;

	/** 横位置：右寄せ */
	final static int ALIGN_RIGHT  = 2;
	/** 縦位置：上揃え */
	final static int ALIGN_TOP    = 2;

	/**
	 * The codes overlap: left and bottom are both 0, right and top are both 2, and center is 1 on
	 * either axis, so each field only makes sense against its own axis.
	 */
	private int _halign = ALIGN_LEFT;
	private int _valign = ALIGN_BOTTOM;

	/** 折り返し指定 */
	private boolean _wrap;
	/** 縮小指定 */
	private boolean _shrink;

	/**
	 * Only the settings are reset; _pdfBoxFont and _fontHeight keep their old values until mapFont
	 * runs again.
	 */
	void setDefault(PDFPageMapping page){
		_fontName	= page.getDefaultFontName();
		_fontSize	= page.getDefaultFontSize();
		_italic		= false;
		_bold		= false;
		_shrink		= false;
		_wrap		= false;
		_halign		= ALIGN_LEFT;
		_valign		= ALIGN_BOTTOM;
	}

	/**
	 * コピーを作成して返します。
	 * @return clone
	 */
	@Override
	public Object clone(){
		try {
			// The copy shares the same _pdfBoxFont reference; the other fields are primitives or
			// Strings.
			return super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			throw new IllegalStateException();
		}
	}

	/**
	 * 生成されたテキスト属性をチェックします。
	 * @param o チェック対象オブジェクト。
	 * @return 一致した場合はtrue。
	 */
	@Override
	public boolean equals(Object o){
		if(!(o instanceof PDFTextAttr))
			return false;
		PDFTextAttr ta = (PDFTextAttr)o;
		// Compares settings only, not the resolved font or height; _fontName must be set, since
		// equals is called on it.
		return _fontName.equals(ta._fontName)	&&
				_fontSize == ta._fontSize		&&
				_bold  == ta._bold			&&
				_italic == ta._italic		&&
				_halign == ta._halign		&&
				_valign == ta._valign		&&
				_wrap == ta._wrap			&&
				_shrink == ta._shrink;
	}

	/**
	 * 文字を折り返すかどうかを調べます。
	 * @return 折り返す場合はtrue。
	 */
	final boolean wrap(){
		return _wrap;
	}

	/**
	 * 必要に応じて文字を縮小する
	 * @return 必要な場合に文字を縮小する場合はtrue。
	 */
	final boolean shrink(){
		return _shrink;
	}

	/**
	 * 縦位置
	 * @return 縦位置
	 */
	final int verticalAlignment(){
		return _valign;
	}

	void mapFont(){
		// The lookup uses name, bold and italic, so those attributes must be parsed first.
		_pdfBoxFont = PDFBoxFontMapper.getFont(_fontName, _bold, _italic);
		if(_pdfBoxFont == null){
			// With no font, wrapping and shrinking are switched off, so getWrappedText returns
			// before it measures anything.
			_shrink = false;
			_wrap = false;
		}else{
			// The height depends on _fontSize, so a later size change needs mapFont again.
			_fontHeight = PDFBoxFontMapper.getFontHeight(_pdfBoxFont, _fontSize);
		}
	}

	/**
	 * テキスト属性（横位置・縦位置・フォント名など）をチェックする。
	 * @param attrName オブジェクト名。
	 * @param attrValue 属性の現在の値。
	 * @throws PDFMappingException
	 */
	void parseTextAttr(String attrName, String attrValue) throws PDFMappingException {
		/* フォントの指定 */
		if(attrName.equals(_A_TEXT_FONT)){
			_fontName = attrValue;
		}
		/* 横位置 */
		else if(attrName.equals(_A_TEXT_HALIGN)){
			// Only the three exact words are accepted; anything else, such as "middle", raises
			// error 6 with the name and value.
			if(attrValue.equals(_S_ALIGN_LEFT))
				_halign = ALIGN_LEFT;
			else if(attrValue.equals(_S_ALIGN_CENTER))
				_halign = ALIGN_CENTER;
			else if(attrValue.equals(_S_ALIGN_RIGHT))
				_halign = ALIGN_RIGHT;
			else
				throw new PDFMappingException(6, attrName, attrValue);
		}
		/* 縦位置 */
		else if(attrName.equals(_A_TEXT_VALIGN)){
			if(attrValue.equals(_S_ALIGN_TOP))
				_valign = ALIGN_TOP;
			else if(attrValue.equals(_S_ALIGN_CENTER))
				_valign = ALIGN_CENTER;
			else if(attrValue.equals(_S_ALIGN_BOTTOM))
				_valign = ALIGN_BOTTOM;
			else
				throw new PDFMappingException(6, attrName, attrValue);
		}
		/* アンダーライン */
		else if(attrName.equals(_A_TEXT_UNDERLINE)){
			/* 値の検査のみ行う */
			if(!(attrValue.equals(_S_UNDERLINE_NONE)
			  || attrValue.equals(_S_UNDERLINE_SINGLE)
			  || attrValue.equals(_S_UNDERLINE_DOUBLE)
			  || attrValue.equals(_S_UNDERLINE_SINGLE_ACC)
			  || attrValue.equals(_S_UNDERLINE_DOUBLE_ACC)
			))
				throw new PDFMappingException(6, attrName, attrValue);
		}
		/* フォントサイズ */
		else if(attrName.equals(_A_TEXT_SIZE)){
			try {
				// Float.parseFloat accepts forms such as "10.5", " 9 " or "1e1"; a failed parse is
				// reported as error 6.
				float a = Float.parseFloat(attrValue);
				_fontSize = a;
			}catch(NumberFormatException e){
				throw new PDFMappingException(6, attrName, attrValue);
			}
		}
		/* 太字・イタリック・折り返し・縮小 */
		else if(attrName.equals(_A_TEXT_BOLD)
			 || attrName.equals(_A_TEXT_ITALIC)
			 || attrName.equals(_A_TEXT_WRAP)
			 || attrName.equals(_A_TEXT_SHRINK)
		){
			// Boolean.valueOf yields true only for "true" in any case, so "yes" or "1" sets the
			// flag to false instead of failing.
			boolean b = Boolean.valueOf(attrValue);
			attrValue = String.valueOf(b);
			if(attrName.equals(_A_TEXT_BOLD))
				_bold = b;
			else if(attrName.equals(_A_TEXT_ITALIC))
				_italic = b;
			else if(attrName.equals(_A_TEXT_WRAP))
				_wrap = b;
			else if(attrName.equals(_A_TEXT_SHRINK))
				_shrink = b;
		}
		/* テキスト文字色、テキスト背景色 */
		else if(attrName.equals(_A_TEXT_COLOR)
		 	 || attrName.equals(_A_TEXT_BACKGROUND)
		 	){
			// Requires '#' plus at least one character that Integer.parseInt reads in base 16.
			// "#FF0000" passes, while "red", "#" and "#GG" raise error 6.
			if(!(attrValue.length() <= 1 || attrValue.charAt(0) != '#')){
				try{
					Integer.parseInt(attrValue.substring(1), 16);
				}catch(NumberFormatException e){
					throw new PDFMappingException(6, attrName, attrValue);
				}
			}else{
				throw new PDFMappingException(6, attrName, attrValue);
			}
        /* その他 */
		}else{
			throw new PDFMappingException(6, attrName, attrValue);
		}
	}

	/**
	 * テキストのフォントサイズをセルの幅に合わせて縮小する。
	 * @param elemText 要素
	 * @param text 文字列
	 * @param cellWidth 要素の幅
	 */
	void setShrunkFontSize(Element elemText, String text, float cellWidth){
		/* 文字列の幅を取得し、セルの幅より小さいなら何もしない */
		float width = PDFBoxFontMapper.getTextWidth(_pdfBoxFont, text, _fontSize);
		// If the text is too wide, the size is scaled by cellWidth/width and written to the
		// element, not to _fontSize. Example: size 12, width 150 and cell 100 give 8, written as
		// "8.0".
		if(width <= cellWidth)
			return;
		/* 文字列の幅がセルの幅に収まるような文字サイズを計算し、設定する */
		elemText.setAttribute(_A_TEXT_SIZE, pointsToString(_fontSize * cellWidth / width));
	}

	/**
	 * 入力文字列に対してマッピングの折り返しを実施します。
	 * @param text 折り返しを行う文字列。
	 * @param cellWidth 折り返し幅（テキストを囲む「長方形」の幅）。
	 * @return 折り返した後の文字列、折り返しが不要または収まる位置がない場合はnull。
	 */
	String getWrappedText(String text, float cellWidth){
		// Only the first line is handled, and the kept part includes its '\n', so "ab\ncd" becomes
		// "ab\n".
		int lf = text.indexOf('\n');
		if(lf != -1)
			text = text.substring(0, lf + 1);

		/* 折り返さないなら何もしません */
		if(!wrap())
			return lf == -1 ? null : text;

		/* セルより小さいなら何もしない（この時点では nlはカットしない） */
		float width = PDFBoxFontMapper.getTextWidth(_pdfBoxFont, text, _fontSize);
		// null means the text can stay as is. When a newline was cut, the first line is returned
		// even if it fits.
		if(width <= cellWidth)
			return lf == -1 ? null : text;
		if(text.length() <= 1)
			return lf == -1 ? null : text;

		/* この段階でセルより長いことが保証されています */

		/*
		 * おおよその位置を割り出します。
		 */
		int approxPos = (int)(text.length() * (cellWidth / width));
		// The first guess scales the length by the fitting ratio: 40 characters, width 200 and
		// cell 100 give 20. The guess stays below the length because width exceeds cellWidth here,
		// and it is at least 1 so the prefix is never empty.
		if(approxPos == 0)
			approxPos = 1;
		String approxStr = text.substring(0, approxPos);
		width = PDFBoxFontMapper.getTextWidth(_pdfBoxFont, approxStr, _fontSize);

		/*
		 * おおよその位置から前後に調整します。
		 */
		{
			/* おおよその位置でもセルに収まらない場合 */
			if(width > cellWidth){

				/* 行の区切り位置を前方へ探します */
				BreakIterator bi = BreakIterator.getLineInstance();
				bi.setText(text);
				// Steps back one line-break boundary at a time from the guess and returns the
				// first prefix that fits. preceding yields 0 or DONE (-1) at the start, which ends
				// the loop.
				for( int pos = bi.preceding(approxPos); pos > 0; pos = bi.preceding(pos) ){
					String substr = text.substring(0, pos);
					width = PDFBoxFontMapper.getTextWidth(_pdfBoxFont, substr, _fontSize);
					if( width <= cellWidth )
						return substr;
				}
				/*
				 * 区切り位置で収まらなければ1文字ずつ縮めます。
				 */
				for( int pos = approxPos - 1 ; pos > 0 ; pos-- ){
					String substr = text.substring(0, pos);
					width = PDFBoxFontMapper.getTextWidth(_pdfBoxFont, substr, _fontSize);
					if( width <= cellWidth )
						return substr;
				}

				/* 収まる位置がなければ null を返します */
				return null;
			}

			/* おおよその位置でセルに収まる場合 */
			else{

				/* 行の区切り位置を調べます */
				BreakIterator bi = BreakIterator.getLineInstance();
				bi.setText(text);
				// prev is the last boundary before the guess; 0 means there is none inside the
				// guessed prefix.
				int prev = bi.preceding(approxPos);

				/*
				 * 区切り位置があれば、収まる範囲で区切り位置単位に広げます。
				 */
				if (prev > 0) {

					String prevstr = text.substring(0, prev);

					// Grows boundary by boundary past the guess while the prefix fits, and the
					// full text is excluded because it is known to be too wide. The result starts
					// from the boundary before the guess, so it may be shorter than approxStr.
					for( int pos = bi.following(approxPos) ; pos < text.length() ; pos = bi.following(pos) ){
						String substr = text.substring(0, pos);
						width = PDFBoxFontMapper.getTextWidth(_pdfBoxFont, substr, _fontSize);
						if( width > cellWidth ) break;	// 収まらなければ終了
						prevstr = substr;
					}

					return prevstr;					// 収まった最後の位置まで
				}

				/*
				 * 区切り位置がなければ1文字ずつ広げます。
				 */
				{
					String prevstr = approxStr;
					// Without boundaries, grows one character at a time and returns the prefix
					// just before the first one that does not fit.
					for( int pos = approxPos + 1 ; pos < text.length() ; pos++ ){
						String substr = text.substring(0, pos);
						width = PDFBoxFontMapper.getTextWidth(_pdfBoxFont, substr, _fontSize);
						if( width > cellWidth )		// 収まらなければ直前の文字列
							return prevstr;
						prevstr = substr;
					}
					return approxStr;
				}
			}
		}
	}


	/**
	 * フォントの高さを取得する。
	 * @return フォントの高さ。
	 */
	float getFontHeight(){
		// Only mapFont sets this, and only when a font was found; otherwise the previous value
		// stays, 0 on a new object.
		return _fontHeight;
	}

	//----------------------------------------------------------------------
	// static methods
	/**
	 * ポイント値を文字列にします。
	 * なお、小数点以下第１位に丸められます。
	 * @param f ポイント値。
	 * @return ポイント値文字列。
	 */
	static String pointsToString(float f){
		// Rounds to tenths and prints the whole and tenth parts: 12.34 gives 123, printed "12.3",
		// and 8.0 gives "8.0".
		int i = Math.round(f * 10);
		return String.valueOf(i / 10) + "." + String.valueOf(Math.abs(i) % 10);
	}

}
