/*
 * SAX handler that turns each Hint element in the given namespace into a Hint. It takes the id,
 * type and help attributes, and uses the element's text as the message. With a target ID it
 * collects only the matching element and then throws SAXException to stop the parse early, so
 * callers must catch that exception and then read getHints.
 */
package com.pelvonia.gui.hint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ヒントを読み込むためのSAX用コンテンツハンドラ。<br>
 * 指定されたIDの読み込みが終わると、例外を投げて動作を終了します。
 */
public class HintReader extends DefaultHandler {

	protected static final String A_ID = "id";
	protected static final String A_HELP = "help";
	protected static final String A_TYPE = "type";
	protected static final String E_HINT = "Hint";

	private StringBuilder _messageBuf = new StringBuilder();
	private String _nsuri;
	private File _helpDir;
	private String _targetId;
	/**
	 * True while inside a Hint element that is to be collected; it gates both text collection and
	 * hint creation.
	 */
	private boolean _bRead = false;

	private String _id = null;
	private String _help = null;
	private String _type = null;

	private List _list = new ArrayList();

	/**
	 * コンストラクタ
	 * 
	 * @param nsuri ネームスペース
	 */
	public HintReader( String nsuri ){
		// Help file names resolve against the current directory.
		this( nsuri, new File( "." ), null );
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param nsuri ネームスペース
	 * @param helpDir
	 */
	public HintReader( String nsuri, File helpDir ){
		this( nsuri, helpDir, null );
	}
	
	/**
	 * コンストラクタ
	 * 
	 * @param id 指定されたIDのヒントだけ読み込みます。
	 */
	public HintReader( String nsuri, File helpDir, String id ){
		_nsuri = nsuri;
		_helpDir = helpDir;
		_targetId = id;
	}

	// ドキュメント要素のイベント･ハンドラ
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

		if( isHintElement( namespaceURI, localName ) ) {
			_id = atts.getValue( A_ID );
			_help = atts.getValue( A_HELP );
			_type = atts.getValue( A_TYPE );

			// A null target collects every Hint element.
			_bRead = (_targetId == null || _targetId.equals(_id));
			// Clears any text left over from the previous hint.
			_messageBuf.setLength(0);
		}
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if( isHintElement( namespaceURI, localName ) ) {
			if( _bRead ){
				String msg = _messageBuf.toString();
				Hint hint = new Hint( _id, msg );
				// An empty type attribute leaves the type plain, and so does unknown type text
				// (see strToMessageType).
				if( _type != null && _type.length() > 0 ){
					hint.setMessageType( Hint.strToMessageType( _type ) );
				}
				if( _help != null && _help.length() > 0 ){
					// The help attribute is resolved relative to the help directory.
					hint.setHelpFile( new File(_helpDir, _help) );
				}
				_list.add( hint );
			
				// Stops parsing right after the requested hint.
				if( _targetId != null )
					throw new SAXException();
			}
			_bRead = false;
		}
	}

	public void characters(char[] ch, int start, int length)  throws SAXException {
		// While _bRead holds, the text of any nested child elements is appended as well.
		if( _bRead )
			_messageBuf.append(ch, start, length);
	}

	public List getHints(){
		return _list;
	}

	private boolean isHintElement( String namespaceURI, String localName ){
		// With no namespace set, only elements whose namespace URI is null match; otherwise the
		// URI must be equal.
		if( _nsuri == null ){
			if( namespaceURI != null )
				return false;
		} else {
			if( !_nsuri.equals(namespaceURI) )
				return false;
		}

		return E_HINT.equals( localName );
	}
	
}
