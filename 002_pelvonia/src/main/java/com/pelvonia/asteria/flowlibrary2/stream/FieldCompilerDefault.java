/*
 * Compiles field definitions for the stream types this compiler accepts into one
 * FlatFieldDefinition, either by walking a DOM element's Field children or from SAX start events.
 * Both paths end in the same name and type validation, which reports problems through onError and
 * skips the field rather than throwing. compile throws only afterwards, once the error count is
 * non-zero.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.license.ALM;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.util.xml.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * 各ストリームのレコード定義をコンパイルするクラスです。
 */
class FieldCompilerDefault extends FieldCompiler {

    /* レコード定義 */
    protected FlatFieldDefinition _def = new FlatFieldDefinition();

    /**
     * Decides whether array field types are allowed; see isSupportField.
     */
    private int _streamType;

    FieldCompilerDefault(int streamType) {
        _streamType = streamType;
    }

    /**
	 * コンストラクタ引数で親ComponentCompiler、ストリームタイプを指定
	 */
    FieldCompilerDefault(ComponentCompiler parent, int streamType) {
        super(parent);
        _streamType = streamType;
    }

    /**
     * elFieldDefをコンパイルする。
     * 正しくコンパイルされた場合は、FieldDefinitonを返す。
     * 正しくないときは、例外を発行する。
     *
     * @param  elFieldDef FieldDefinitonコンポーネントのルート要素
     * @return FieldDefinition
     */

    @Override
    public FieldDefinition compile(Element el) throws CompileException {

        // All children are processed before the error check, so one call reports every bad field
        // instead of stopping at the first.
        processProperty(el);

		if (getErrorCount() > 0) throw new CompileException(2037);

        return _def;
    }

    /**
     * Only Field elements in the flow namespace are compiled; other nodes that isIgnoreNode does
     * not accept get a warning and are skipped.
     */
    protected void processProperty(Element el){
        for (Node node = el.getFirstChild(); node != null;
            node = node.getNextSibling()) {

            if (node.getNodeType() == Node.ELEMENT_NODE && isFlowNode(node, "Field")) {
                processField((Element)node);
            }else if (!isIgnoreNode(node)) {
				onWarning(1001, 0, new QName(node));
                continue;
            }
        }
    }
    /**
     * A non-empty id attribute is allowed only when the license check passes; if it fails, an
     * error is recorded and the field is not added.
     */
    protected void processField(Element el) {
    	String name = el.getAttribute("name");
        String type = el.getAttribute("type");
        
        String id = el.getAttribute("id");
        if (id.length() != 0) {
            try {
                ALM.check ("plan-standard");
			}
			catch (LicenseException e) {
				onError (9004);
				return;
            }
        }
       
		processField(name,type); 
    }

    /**
     * Checks run in order: empty name, unknown type text, then unsupported type, each recording
     * one error and returning. From the DOM path an absent attribute arrives as an empty string,
     * never null.
     */
    private void processField(String name, String strType){
        FieldType type = (strType != null ? FieldType.strToType(strType) : null);
        
        if (name.length() == 0) {
            onError(2011,"fe:Field","name");
            return;
        }

        if (type == null) {
            onError(2040,name, strType);
            return;
        }

        if (!isSupportField(type)) {
             onError(2041,type.toString());
            return;
        }

        _def.addField(new Field(name, type));
    }


    /**
     * 指定されたフィールドタイプが当該クラスでサポートしているかどうか
     * 判定する。
     *
     * @param  type FieldTypeで定義されたフィールドタイプ
     * @return boolean サポートしているときはtrue
     */
    @Override
    protected boolean isSupportField(FieldType type) {
        // Array types pass only when the stream type is 8, so an array field with type 16 fails
        // with error 2041; the four decimal and shift-code types are refused for every stream
        // type.
        if (type.isArray()) {
            return (_streamType == 8);
        }else if (type == FieldType.ZONED_DECIMAL
             || type == FieldType.PACKED_DECIMAL
             || type == FieldType.STRING_SHIFTCODE_INCLUDED
             || type == FieldType.STRING_SHIFTCODE_OMITTED) {
            	return false;
        }

        return true;
    }

	/**
	 * startElement()はcompile()と同等のことを行う
	 * イベント駆動型のコンパイルです。
	 */
	@Override
	public void startElement(String nsuri, String localName, String qname,
			Attributes atts) {
		// Events from any other namespace are ignored, and only Field elements are acted on.
		if (!"http://www.pelvonia.com/asteria/flowengine".equals(nsuri))
			return;

		// 要素ごとの分岐：
		
		 if ("Field".equals(localName))
			 processField(nsuri, localName, atts);
	}

	/**
	 * endElement()で特に実装は不要です。
	 */
	@Override
	public void endElement(String nsuri, String localName, String qname) {
	}

    /**
     * Unlike the DOM path, a missing name or type silently skips the field, and the id attribute
     * is never checked.
     */
    protected void processField(String nsuri, String localName, Attributes atts) {
        String name = atts.getValue("name");
        String type = atts.getValue("type");

        if (name == null || type == null) {
            return;
        }

        processField(name, type);
    }

    /**
	 * startElement(), endElement()で定義したFieldDefinitionを返す。
	 */
	@Override
	public FieldDefinition getFieldDefinition() {
		// Returns the same definition object the event or compile calls have been filling, not a
		// copy.
		return _def;
	}
}
