package com.pelvonia.asteria.flowbuilder2.parser;

import com.pelvonia.asteria.flowbuilder2.event.ParserEvent;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.property.TypeSerializeProperty;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;

import javax.swing.event.EventListenerList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * フォーマットのパーサーに共通する機能を提供するクラスです。<p>
 * 
 */
public abstract class ParserBase {

	// Instance fields ========================================================
	private String _targetNamespace;
	/**
	 * Created on the first add. Null means no listener has ever been registered.
	 */
	private EventListenerList _listenerList  = null;
	
	// Constructor ============================================================
	/**
	 * コンストラクタです。<p>
	 * 
	 * @param targetNamespace  エレメントのネームスペースです。
	 */
	protected ParserBase(String targetNamespace) {
		_targetNamespace = targetNamespace;
	}

	// Public methods =========================================================
	/**
	 * エレメントより属性値を取得します。<p>
	 * 
	 * @param el   属性を持つエレメントです。
	 * @param name 取得する属性名です。
	 * @return エレメントの属性値です。
	 */
	public static String getBuilderAttribute(Element el, String name) {
		// Always reads the flow builder namespace, whatever the target namespace is. A missing
		// attribute gives "", not null.
		return el.getAttributeNS("http://www.pelvonia.com/asteria/flowbuilder", name);
	}
	
	/**
	 * このパーサが対象とするネームスペースURIを取得します。<p>
	 * 
	 * @return ネームスペースです。
	 */
	public String getTargetNamespace() {
		return _targetNamespace;
	}
    
    /**
     * このパーサのネームスペースを設定します。<p>
     * 
     * @param nsuri ネームスペースURIです。
     */
    protected void setTargetNamespace(String nsuri) {
        _targetNamespace = nsuri;
    }

	/**
	 * ノードのパースが対象ノードかチェックします。<p>
	 *
	 * @param node パースしたいノードです。
	 * @param name ノード名です。
	 * @return このノードのパース可否です。
	 */
	protected boolean isTarget(Node node, String name) {
		// Non-element nodes such as text or comments are rejected before the name check.
		return (node.getNodeType() == Node.ELEMENT_NODE)
			&& (DOMUtil.isQName(node, _targetNamespace, name));
	}

	/**
	 * ノードのパースが対象ノードかチェックします。<p>
	 *
	 * @param node パースしたいノードです。
	 * @param name ノード名です。
	 * @return このノードのパース可否です。
	 */
	protected boolean isBuilderTarget(Node node, String name) {
		return (node.getNodeType() == Node.ELEMENT_NODE)
			&& (DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowbuilder", name));
	}
	
	/**
	 * エラーを処理します。<p>
	 * 
	 * @param n  エラーメッセージのＩＤです。
	 * @return {@link ParseException }です。
	 */
	public ParseException processError(int n) {
		return processError(n, null, null, null);
	}

	/**
	 * エラーを処理します。<p>
	 * 
	 * @param n  エラーメッセージのＩＤです。
	 * @param o1 メッセージの引き数１です。
	 * @return {@link ParseException }です。
	 */
	public ParseException processError(int n, Object o1) {
		return processError(n, o1, null, null);
	}

	/**
	 * エラーを処理します。<p>
	 * 
	 * @param n  エラーメッセージのＩＤです。
	 * @param o1 メッセージの引き数１です。
	 * @param o2 メッセージの引き数２です。
	 * @return {@link ParseException }です。
	 */
	public ParseException processError(int n, Object o1, Object o2) {
		return processError(n, o1, o2, null);
	}
	
	/**
	 * エラーを処理します。<p>
	 * 
	 * @param n  エラーメッセージのＩＤです。
	 * @param o1 メッセージの引き数１です。
	 * @param o2 メッセージの引き数２です。
	 * @param o3 メッセージの引き数３です。
	 * @return {@link ParseException }です。
	 */
	public ParseException processError(int n, Object o1, Object o2, Object o3) {
    	BuilderInfo inf = BuilderInfo.getInstance();
    	String msg = inf.getFormatString(n, o1, o2, o3);
		ParseException exception = new ParseException(msg);
		// Stored so that the second listener event can carry n. Codes of 0 or less are not passed
		// on.
		exception.setExceptionErrorCode(n);
		// The exception is returned, not thrown. Callers decide whether parsing stops.
		return processError(exception);
	}

	/**
	 * エラーを処理します。<p>
	 * 
	 * @param msg  例外状態を示すクラスです。
	 * @return {@link ParseException }です。
	 */
	public ParseException processError(String msg) {
		return processError(new ParseException(msg));
	}
	
	/**
	 * エラーを処理します。<p>
	 * 
	 * @param exception  例外状態を示すクラスです。
	 * @return {@link ParseException }です。
	 */
	public ParseException processError(ParseException exception) {
		// Each listener is notified twice per exception. The first event carries only message and
		// id. The second also carries the error code when it is positive.
		fireParserListener(exception.getMessage(), exception.getEventId());
		fireParserListener(exception);
		return exception;
	}
	
	/**
	 * 警告メッセージを処理します。<p>
	 * 
	 * @param n  警告メッセージのＩＤです。
	 * @return {@link ParseException }です。
	 */
	public ParseException processWarning(int n) {
		return processWarning(n, null, null, null);
	}
	
	/**
	 * 警告メッセージを処理します。<p>
	 * 
	 * @param n  警告メッセージのＩＤです。
	 * @param o1 メッセージの引き数１です。
	 * @return {@link ParseException }です。
	 */
	public ParseException processWarning(int n, Object o1) {
		return processWarning(n, o1, null, null);
	}

	/**
	 * 警告メッセージを処理します。<p>
	 * 
	 * @param n  警告メッセージのＩＤです。
	 * @param o1 メッセージの引き数１です。
	 * @param o2 メッセージの引き数２です。
	 * @return {@link ParseException }です。
	 */
	public ParseException processWarning(int n, Object o1, Object o2) {
		return processWarning(n, o1, o2, null);
	}
	
	/**
	 * 警告メッセージを処理します。<p>
	 * 
	 * @param n  警告メッセージのＩＤです。
	 * @param o1 メッセージの引き数１です。
	 * @param o2 メッセージの引き数２です。
	 * @param o3 メッセージの引き数３です。
	 * @return {@link ParseException }です。
	 */
	public ParseException processWarning(int n, Object o1, Object o2, Object o3) {
    	BuilderInfo inf = BuilderInfo.getInstance();
    	String msg = inf.getFormatString(n, o1, o2, o3);
        // Warnings take the same path as errors. Which listener method runs depends on the event
        // id the warning reports.
        ParseException e = new ParseWarning(msg);
		return processError(e);
	}

	/**
	 * 警告メッセージを処理します。<p>
	 * 
	 * @param msg  例外状態を示すクラスです。
	 * @return {@link ParseException }です。
	 */
	public ParseException processWarning(String msg) {
		return processError(new ParseWarning(msg));
	}
	

	/**
	 * このエレメントパーサに、パーサイベントリスナを登録します。<p>
	 *
	 * @param l リスナーです。
	 */
	public void addParserListener(ParserListener l) {
		if (_listenerList == null)
			_listenerList = new EventListenerList();
		// Swing's EventListenerList keeps duplicates, so a listener added twice is notified twice.
		_listenerList.add(ParserListener.class, l);
	}

	/**
	 * このエレメントパーサに登録したリスナーを登録解除します。<p>
	 *
	 * @param l 登録解除するリスナーです。
	 */
	public void removeParserListener(ParserListener l) {
		if (_listenerList != null)
			_listenerList.remove(ParserListener.class, l);
	}
	
	/**
	 * 登録されたパーサーイベントリスナを別のパーサーにコピーします。<p>
	 *  
	 * @param child パーサーイベントリスナのコピー先です。
	 */
	public void copyParserListeners(ParserBase child) {
		if (_listenerList == null)
			return;
		
		ParserListener[] ls = _listenerList.getListeners(ParserListener.class);
		if (ls == null || ls.length == 0)
			return;
		
		// The child shares the same listener instances. Listeners added to this parser afterwards
		// are not passed on.
		for (int i = 0; i < ls.length; i++)
			child.addParserListener(ls[i]);
	}

	// Private methods ========================================================
   	private void fireParserListener(String msg, int id) {
		if (_listenerList == null)
			return;
		
		ParserListener[] ls = _listenerList.getListeners(ParserListener.class);
		if (ls == null || ls.length == 0)
			return;

		ParserEvent e = new ParserEvent(this, msg, id);
		
		for (int i = 0; i < ls.length; i++) {
			// 2: エラー、1: 警告
			switch (id) {
			case 2:
				ls[i].onError(e);
				break;
				
			case 1:
				ls[i].onWarning(e);
				break;
			}
		}
	}

	private void fireParserListener(ParseException exception) {
		if (_listenerList == null)
			return;

		ParserListener[] ls = _listenerList.getListeners(ParserListener.class);
		if (ls == null || ls.length == 0)
			return;
		
		ParserEvent e = new ParserEvent(this, exception.getMessage(), exception.getEventId());
		if (exception.getExceptionErrorCode() > 0)
			e.setExceptionErrorCode(exception.getExceptionErrorCode());
		
		for (int i = 0; i < ls.length; i++) {
			switch ( e.getId() ) {
			case 2:
				ls[i].onError(e);
				break;
				
			case 1:
				ls[i].onWarning(e);
				break;
			}
		}
	}

	// Overrides java.lang.Object =============================================
	/**
	 * クラス名を返します。<p>
	 * 
	 * @return クラス名です。
	 */
	public String toString() {
		String s = getClass().getName();
		// Strips the package, so "a.b.FooParser" becomes "FooParser". A nested class keeps its "$"
		// part.
		int index = s.lastIndexOf(".");
		
		if (index != -1)
			s = s.substring(index + 1);
		
		return s;
	}
	
	// Methods to override ====================================================
	/**
	 * {@link Property Property}をラップする{@link FlowProperty FlowProperty}クラスのインスタンスを作成します。<p>
	 * 
	 * @param prop ラップする{@link Property Property}クラスのインスタンスです。
	 * @return {@link FlowProperty FlowProperty}クラスのインスタンスです。
	 */
	protected FlowProperty createUnknownPropertyWrapper(Property prop) {
		// An override point that lets subclasses wrap both typed and unknown properties in their
		// own FlowProperty type.
		return new FlowProperty(prop);
	}
	
	/**
	 * エレメントから属性を追加します。<p>
	 * 
	 * @param el エレメントです。
	 * @param holder 属性を追加・変更するエレメント
	 */
	protected void processProperty(Element el, PropertyHolder holder) {
		// A missing name attribute reads as "", so an element without a name is ignored.
		String         name = el.getAttribute("name");
		if (name.length() == 0)
			return;
		
		Property prop = holder.getProperty(name);
		
		if (prop == null) {
            if (el.getAttributeNode("type") != null) {
                // A typed unknown property is created from its type attribute. If that yields
                // null, the untyped path below handles it.
                prop = TypeSerializeProperty.createProperty(name, el.getAttribute("type"));
                if (prop != null)
                    prop = createUnknownPropertyWrapper(prop);
            }
            
            if (prop == null) {
                // An unknown property with no type attribute and no content is dropped without any
                // report.
                if (! el.hasChildNodes())
                    return;
                
    			// Reported but not thrown. An unknown property that has content is kept as an
    			// unknown string property and parsing goes on.
    			processError(2010, name);
    			
    			FlowProperty fp = createUnknownPropertyWrapper(new StringProperty(name));
    			fp.setUnknown(true);
    			// Marked designer-only when the element is in the flow builder namespace rather
    			// than the parser's target namespace.
    			fp.setDesignerOnly( "http://www.pelvonia.com/asteria/flowbuilder".equals(el.getNamespaceURI()) );
    			
    			prop = fp;
            }
            
            holder.addProperty(prop);
		}

		// Only "true", in any case, enables macro. A missing attribute gives "" and so false. A
		// macro property must be a FlowProperty, or the cast fails.
		boolean bMacro = Boolean.valueOf(el.getAttribute("macro")).booleanValue();
		if (bMacro)
			((FlowProperty)prop).setMacro(DOMUtil.getChildText(el));
		else
			prop.assign(el);
	}
	
}
