/*
 * Reads a palette definition XML document with SAX and fills the palettes of a PaletteManager with
 * tabs and parts. Each public parse method wraps its source in an InputSource, closes the source
 * afterwards, and hands it to an XMLReader with external entities off and an inner Handler as
 * content handler. The Handler tracks the nesting PaletteDefine, Palette, PartsTab, Parts in a
 * numeric state and reports misplaced or unknown elements and unknown parts to ParserListeners as
 * errors or warnings, carrying on instead of throwing. isUnknownPartsExists then tells the caller
 * whether any part was skipped.
 */
package com.pelvonia.asteria.flowbuilder2.palette;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.constants.PaletteConstants;
import com.pelvonia.asteria.flowbuilder2.event.ParserEvent;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.util.xml.SAXUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.swing.event.EventListenerList;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * パレット構成ファイルのパーサです。<br>
 * 
 */
public class PaletteParser
	implements PaletteConstants
{
	// ///////////////////////////////////////////////////////////////////////////
	//
	// Internal Fields
	//
	// ///////////////////////////////////////////////////////////////////////////
	private static final BuilderInfo MF = BuilderInfo.getInstance();

	/**
	 * State values double as nesting depth: each level is one more than its parent, which lets
	 * endElement step back by decrementing.
	 */
	private static final int IDX_NONE = 0;
	private static final int IDX_PALETTE_DEFINE = 1;
	private static final int IDX_PALETTE = 2;
	private static final int IDX_PARTS_TAB = 3;
	private static final int IDX_PARTS = 4;

	/**
	 * Returned for any local name not listed, which sends it to the default branch in both handler
	 * methods.
	 */
	private static final int IDX_ERROR = 100;

	/**
	 * Case-sensitive match on the local name only; the caller checks the namespace.
	 */
	private static int getElementIndex(String name) {
		if (name.equals("PaletteDefine"))
			return IDX_PALETTE_DEFINE;
		if (name.equals("Palette"))
			return IDX_PALETTE;
		if (name.equals("PartsTab"))
			return IDX_PARTS_TAB;
		if (name.equals("Parts"))
			return IDX_PARTS;

		return IDX_ERROR;
	}

	private PaletteManager _manager = null;
	private EventListenerList _listenerList = null;
	/**
	 * Set once any Parts entry is skipped and never cleared, so it covers every parse run on this
	 * instance.
	 */
	private boolean _bUnknownParts = false;

	// ///////////////////////////////////////////////////////////////////////////
	//
	// Public Methods
	//
	// ///////////////////////////////////////////////////////////////////////////
	/**
	 * コンストラクタ。
	 * 
	 * @param manager
	 *            設定するパレットマネージャ。
	 */
	public PaletteParser(PaletteManager manager) {
		_manager = manager;
	}

	/**
	 * 解析時にBlueprintメタデータが無いパーツがあるかどうかを取得します。
	 * @return 無いパーツがあるならtrue、無ければfalse。
	 */
	public boolean isUnknownPartsExists() {
		return _bUnknownParts;
	}

	/**
	 * ファイルを解析します。
	 * 
	 * @param file
	 *            解析するファイル。
	 * @throws IOException
	 *             入出力例外。
	 * @throws SAXException
	 *             SAX例外。
	 */
	public void parse(File file)
		throws IOException, SAXException
	{
		// Closed in finally even when parsing throws; closing the buffered wrapper also closes the
		// file stream.
		InputStream is = new FileInputStream(file);
		try {
			is = new BufferedInputStream(is);
			parse(new InputSource(is));
		} finally {
			is.close();
		}
	}

	/**
	 * 入力ストリームを解析します。
	 * 
	 * @param is
	 *            解析する入力ストリーム。
	 * @throws IOException
	 *             入出力例外。
	 * @throws SAXException
	 *             SAX例外。
	 */
	public void parse(InputStream is)
		throws IOException, SAXException
	{
		// Closes the caller's stream after parsing, so it can't be read again.
		try {
			parse(new InputSource(is));
		} finally {
			is.close();
		}
	}

	/**
	 * 読み込み要求を解析します。
	 * 
	 * @param reader
	 *            解析する読み込み要求。
	 * @throws IOException
	 *             入出力例外。
	 * @throws SAXException
	 *             SAX例外。
	 */
	public void parse(Reader reader)
		throws IOException, SAXException
	{
		try {
			parse(new InputSource(reader));
		} finally {
			reader.close();
		}
	}

	/**
	 * 入力ソースを解析します。
	 * 
	 * @param is
	 *            解析するソース。
	 * @throws IOException
	 *             入出力例外。
	 * @throws SAXException
	 *             SAX例外。
	 */
	private void parse(InputSource is)
		throws IOException, SAXException
	{
		XMLReader reader = SAXUtil.newInstance().newXMLReader();
		// 外部エンティティを読み込まない
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// A new Handler per parse starts with fresh state, palette and tab, but the listener list
		// and unknown-parts flag belong to the parser and carry over.
		Handler handler = new Handler();
		reader.setContentHandler(handler);
		reader.parse(is);
	}

	/**
	 * パーサーリスナを追加します。
	 * 
	 * @param l
	 *            追加するリスナ。
	 */
	public void addParserListener(ParserListener l) {
		// The list is made lazily; fireParserListener returns at once while it is still null.
		if (_listenerList == null)
			_listenerList = new EventListenerList();
		_listenerList.add(ParserListener.class, l);
	}

	/**
	 * パーサーリスナを削除します。
	 * 
	 * @param l
	 *            削除するリスナ。
	 */
	public void removeParserListener(ParserListener l) {
		if (_listenerList != null)
			_listenerList.remove(ParserListener.class, l);
	}

	/**
	 * パーサーリスナに通知します。
	 * 
	 * @param msg
	 *            メッセージ。
	 * @param id
	 *            イベントID。
	 */
	private void fireParserListener(String msg, int id) {
		if (_listenerList == null)
			return;

		ParserListener[] ls = _listenerList.getListeners(ParserListener.class);
		if (ls == null || ls.length == 0)
			return;

		// One event is built and shared by all listeners; id 1 goes to onWarning, 2 to onError,
		// and any other id reaches no listener.
		ParserEvent e = new ParserEvent(this, msg, id);
		for (int i = 0; i < ls.length; i++) {
			switch (id) {
			case 1:
				ls[i].onWarning(e);
				break;
			case 2:
				ls[i].onError(e);
				break;
			default:
				break;
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	//
	// Handler
	//
	// ///////////////////////////////////////////////////////////////////////////
	/**
	 * 要素内の処理を行う。
	 */
	private class Handler
		extends DefaultHandler
	{
		// ///////////////////////////////////////////////////////////////////
		//
		// Internal Fields
		//
		// ///////////////////////////////////////////////////////////////////
		private Palette _palette = null;
		private PartsTab _partsTab = null;
		/**
		 * Depth of the innermost open palette element, IDX_NONE before the root element.
		 */
		private int _state = IDX_NONE;

		// ///////////////////////////////////////////////////////////////////
		//
		// Private Methods
		//
		// ///////////////////////////////////////////////////////////////////
		private void onWarning(String msg) {
			PaletteParser.this.fireParserListener(msg, 1);
		}

		private void onError(String msg) {
			PaletteParser.this.fireParserListener(msg, 2);
		}

		// ///////////////////////////////////////////////////////////////////
		//
		// DefaultHandlerの実装
		//
		// ///////////////////////////////////////////////////////////////////
		/**
		 * 要素開始時に呼び出される。
		 * 
		 * @throws SAXException
		 *             SAX例外。
		 */
		@Override
		public void startElement(
		    String namespaceURI,
		    String localName,
		    String qName,
		    Attributes atts)
			throws SAXException
		{
			// Elements outside the palette namespace are ignored on both start and end, so they
			// neither change state nor raise errors.
			if (!"http://www.pelvonia.com/asteria/flowengine/palette".equals(namespaceURI))
				return;

			switch (getElementIndex(localName)) {
			case IDX_PALETTE_DEFINE:
				// A misplaced PaletteDefine or Palette is reported but still entered, whereas a
				// misplaced PartsTab or Parts is reported and skipped without changing state.
				if (_state != IDX_NONE)
					onError(MF.getFormatString(2041, qName));
				_state = IDX_PALETTE_DEFINE;
				break;
			case IDX_PALETTE:
				if (_state != IDX_PALETTE_DEFINE)
					onError(MF.getFormatString(2041, qName));
				_state = IDX_PALETTE;
				// Paletteに見つからない場合はエラー
				_palette = _manager.getPalette(atts.getValue("name"));
				if (_palette == null)
					onError(MF.getFormatString(
					    2000,
					    UI.LABEL_PALETTE,
					    atts.getValue("name")));
				break;
			case IDX_PARTS_TAB:
				if (_state != IDX_PALETTE) {
					onError(MF.getFormatString(2041, qName));
					break;
				}
				_state = IDX_PARTS_TAB;
				if (_palette != null) {
					// common="true", matched without regard to case by Boolean.valueOf, selects
					// the palette's common tab and ignores the name; otherwise the named tab is
					// reused or created.
					String common = atts.getValue("common");
					if ((common != null) && (Boolean.valueOf(common).booleanValue()))
						_partsTab = _palette.getCommonTab();
					else
						_partsTab = _palette.getOrCreatePartsTab(atts.getValue("name"));

					String visible = atts.getValue("visible");
					// visible="never" maps to 3 and "false" to 2; other values, including "true",
					// leave the tab's existing setting, mirroring what PaletteSerializer writes.
					if (visible != null && visible.length() > 0) {
						if ("never".equalsIgnoreCase(visible))
							_partsTab.setVisible(3);
						else if ("false".equalsIgnoreCase(visible))
							_partsTab.setVisible(2);
					}
				}
				break;
			case IDX_PARTS:
				if (_state != IDX_PARTS_TAB) {
					onError(MF.getFormatString(2041, qName));
					break;
				}
				_state = IDX_PARTS;

				if (_palette != null && _partsTab != null) {
					// PartsTabにオブジェクトメタデータを追加する
					BaseObjectMetaData meta = _manager.getMetaData(
					    _palette.getName(),
					    atts.getValue("name"));
					if (meta != null && meta.canPalettePlace())
						_partsTab.add(meta);
					else {
						onWarning(MF.getFormatString(2044, _palette.getName(), atts
						    .getValue("name")));
						_bUnknownParts = true;
					}

				}
				break;
			default:
				onError(MF.getFormatString(2042, qName));
				break;
			}
		}

		/**
		 * 要素終了時に呼び出される。
		 * 
		 * @throws SAXException
		 *             SAX例外。
		 */
		@Override
		public void endElement(String uri, String localName, String qName)
			throws SAXException
		{
			if (!"http://www.pelvonia.com/asteria/flowengine/palette".equals(uri))
				return;

			switch (getElementIndex(localName)) {
			case IDX_PALETTE_DEFINE:
			case IDX_PALETTE:
			case IDX_PARTS_TAB:
			case IDX_PARTS:
			default:
				// Each end tag in the namespace steps the state back one level, so closing Parts
				// returns to IDX_PARTS_TAB; _palette and _partsTab keep their last values.
				_state--;
				break;
			}
		}
	}

	/**
	 * 文字列表現を返します。
	 * 
	 * @return 文字列形式の戻り値。
	 */
	@Override
	public String toString() {
		return "PaletteParser";
	}

}
