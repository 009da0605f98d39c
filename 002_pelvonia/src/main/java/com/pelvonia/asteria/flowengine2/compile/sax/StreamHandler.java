/*
 * Builds a StreamFactory from each Stream element in the flowengine namespace as SAX events
 * arrive, and passes every finished factory to a subclass through endStreamDefinition. On a start
 * tag, a Stream opens a factory from its format attribute, a Property records its name, and a
 * FieldDef starts a FieldCompiler. The characters method collects text only while a factory is
 * open. On an end tag, a Property stores its text on the factory, a FieldDef stores the compiled
 * field definition, and other elements are forwarded to the field compiler. Elements in other
 * namespaces, and anything outside an open Stream, are ignored.
 */
package com.pelvonia.asteria.flowengine2.compile.sax;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowlibrary2.stream.FieldCompiler;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ストリーム定義を読み込むSAXハンドラ
 */
public abstract class StreamHandler extends DefaultHandler
{
    protected static final String E_STREAM = "Stream";
    protected static final String E_PROPERTY = "Property";
    protected static final String E_FIELD_DEF = "FieldDef";
    
    protected static final String A_FORMAT = "format";
    protected static final String A_NAME = "name";
    protected static final String A_DEFINITION_ID = "definitionid";
    protected static final String A_DEFINITION_NAME = "definitionname";
    
    /**
     * Holds only the text seen since the most recent start or end tag, because both handlers clear
     * it. A Property value is therefore the text just before its end tag.
     */
    private StringBuilder _buf = new StringBuilder();
    private StreamFactory _streamFactory = null;
    private String _propName = null;
    /**
     * Set by characters and cleared at every tag. A Property with no character events adds
     * nothing, while one holding only whitespace still counts as having text.
     */
    private boolean _textExists = false;
    /**
     * Non-null only between a FieldDef start tag and its end tag; while it is set, other
     * flowengine elements go to it.
     */
    private FieldCompiler _fieldCompiler = null;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
        if (!"http://www.pelvonia.com/asteria/flowengine".equals(namespaceURI)) return;
        
        if (E_STREAM.equals(localName)) {
            // With type 0 no factory is opened, so the null check below makes every child of this
            // Stream be skipped.
            int type = StreamType.strToType(atts.getValue(A_FORMAT));
            // 0: 未定義のフォーマット
            if (type != 0) {
                _streamFactory = StreamFactory.getInstance(type);
            }
            return;
        }
        
        if (_streamFactory == null) return;
        
        if (E_PROPERTY.equals(localName)) {
            _propName = atts.getValue(A_NAME);
        }
        else if (E_FIELD_DEF.equals(localName)) {
            try {
                // Created for the factory's stream type. If creation throws, no compiler is set
                // and the FieldDef contents are not forwarded.
                _fieldCompiler = FieldCompiler.getInstance(null,_streamFactory.getType());
            }
            catch (CompileException ignored)
            {}
        }
        else if (_fieldCompiler != null) {
            _fieldCompiler.startElement(namespaceURI, localName, qName, atts);
        }
        
        _textExists = false;
        _buf.setLength(0);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        if (_streamFactory != null) { // Stream要素内のテキストのみ蓄積する
            _buf.append(ch, start, length);
            _textExists = true;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        if (!"http://www.pelvonia.com/asteria/flowengine".equals(namespaceURI)) return;
        
        if (_streamFactory == null) return;

        if (E_STREAM.equals(localName)) {
            // The subclass gets the finished factory before it is cleared. Later elements are
            // ignored until the next Stream start tag.
            endStreamDefinition(_streamFactory);
            _streamFactory = null;
        }
        else if (E_PROPERTY.equals(localName)) {
            // A Property without a name attribute or without text is skipped. A CompileException
            // from addProperty is dropped and parsing continues.
            if (_propName != null && _textExists) {
                try {
                    _streamFactory.addProperty(_propName, _buf.toString());
                }
                catch (CompileException ignored) {}
            }
        }
        else if (E_FIELD_DEF.equals(localName) && _fieldCompiler != null) {
            FieldDefinition fd = _fieldCompiler.getFieldDefinition();
            _streamFactory.setFieldDefinition(fd);
            // Clearing the compiler stops forwarding, so elements after this FieldDef are handled
            // as direct Stream children again.
            _fieldCompiler = null;
        }
        else if (_fieldCompiler != null) {
            _fieldCompiler.endElement(namespaceURI, localName, qName);
        }

        _textExists = false;        
        _buf.setLength(0);
    }
    
    
    protected abstract void endStreamDefinition(StreamFactory s);

}
