/*
 * Serializes XSLT result events (elements, attributes, namespaces, text, comments, processing
 * instructions) as XML, HTML or plain text on an OutputStream, following the settings of an
 * Output. While the method is still undecided, comments, processing instructions and
 * whitespace-only text are queued as PendingNode entries. The first element or non-whitespace text
 * fixes the method, and the queue is then replayed through the same public methods. Attributes and
 * namespaces of the newest start tag are gathered in a ResultBuffer and written through the
 * handleAttribute and handleNamespace callbacks when content, an end tag or another node closes
 * that tag. _stackElement holds the open elements, and its depth drives tab indentation and the
 * HTML special cases.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.iconv.ConverterFactory;
import com.pelvonia.ipex.stream.OutputStream;
import com.pelvonia.ipex.xpath.Name;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class StreamResultHandler implements ResultHandler, ResultBufferHandler
{
    /**
     * Records one node seen before the output method is known, so it can be replayed once the
     * method is fixed. The constructor used picks the kind: (text, flag) for text, (target, data)
     * for a processing instruction, (comment) for a comment.
     */
    class PendingNode
    {
        static final short PN_TEXT = 0x01;
        static final short PN_PI = 0x02;
        static final short PN_COMMENT = 0x03;

        PendingNode(String strText, boolean bDisableOutputEscaping)
        {
            _type = PN_TEXT;
            _strValue = strText;
            _bDisableOutputEscaping = bDisableOutputEscaping;
        }

        PendingNode(String strTarget, String strData)
        {
            _type = PN_PI;
            _strName = strTarget;
            _strValue = strData;
            _bDisableOutputEscaping = false;
        }

        PendingNode(String strComment)
        {
            _type = PN_COMMENT;
            _strValue = strComment;
            _bDisableOutputEscaping = false;
        }

        short getType()
        {
            return _type;
        }

        String getName()
        {
            return _strName;
        }

        String getValue()
        {
            return _strValue;
        }

        boolean isDisableOutputEscaping()
        {
            return _bDisableOutputEscaping;
        }
        
        private short   _type;
        private String  _strName;
        private String  _strValue;
        private boolean _bDisableOutputEscaping;
    }

    /**
     * When true, an element with no content is closed in the stream's empty form instead of with a
     * separate end tag; HTML output never uses the empty form.
     */
    public boolean isEmptyTag()
    {
        return _bEmptyTag;
    }

    public void setEmptyTag(boolean bEmptyTag)
    {
        _bEmptyTag = bEmptyTag;
    }

    /**
     * Starts with method 1 (undecided), double-quoted attributes and empty-tag form enabled.
     * _bText starts true so no newline or indentation is written before the first markup.
     */
    public StreamResultHandler(OutputStream stream)
    {
        _stream = stream;
        _output = null;
        _bCharRefDec = false;
        _nPreDefText = 0x07;
        _nPreDefAttr = 0x0d;
        _bAttrQuote = true;
        _bEmptyTag = true;
        _bElement = false;
        _resultBuffer = new ResultBuffer( this );
        _bText = true;
        _method = 1;
    }

    /**
     * Must be called before any other event, because getMethod, isIndent and outputXmlDecl all
     * read _output. An output method of 5 is stored as 2, and an unsupported or empty encoding
     * falls back to "utf-8". When no encoding is specified, the stream's own encoding is kept for
     * the XML declaration and the HTML meta tag.
     */
    public void start(Output output, int nFlags)
        throws XSLTException
    {
        _output = output;
        if (_output.isSpecified((short) 1))
            setMethod(_output.getMethod() == 5 ? (short) 2 : _output.getMethod());
        if (_output.isSpecified((short) 4))
        {
            _strEncoding = _output.getEncoding();
            if (_strEncoding == null 
                    || _strEncoding.length() == 0 
                    || !ConverterFactory.isSupported(_strEncoding))
            {
                _strEncoding = "utf-8";
            }
            _stream.setEncoding(_strEncoding);
        }
        else
        {
            _strEncoding = _stream.getEncoding();
        }

        // An undecided method defers the XML declaration to flushPendingNode, since outputXmlDecl
        // only writes anything for method 2.
        if (getMethod() != 1)
            outputXmlDecl();
    }

    /**
     * A result with no element and only whitespace text, comments or processing instructions is
     * settled as XML here, so the queued nodes are still written.
     */
    public void end() throws XSLTException
    {
        if (!_bElement
                && getMethod() == 1)
        {
            setMethod((short) 2);
            flushPendingNode();
        }
    }

    public void startElement( Name name, ArrayList<Name> listNamespace ) throws XSLTException
    {
        if (getMethod() == 4)
            return;

        // The method choice and the doctype happen only for the first element of the result.
        if (!_bElement)
        {
            _bElement = true;

            short method = getMethod();
            if (method == 1)
            {
                // The first element picks the method: no prefix and local name "html" in any
                // letter case gives HTML (3), anything else gives XML (2); for example "HTML"
                // gives 3, while "h:html" gives 2.
                if ((name.first == null || ((String)name.first).length() == 0)
                        && com.pelvonia.ipex.util.Character.toLower((String)name.second).compareTo("html") == 0)
                    setMethod((short) 3);
                else
                    setMethod((short) 2);
                flushPendingNode();
            }

            method = getMethod();
            String strPublic = _output.getDoctypePublic();
            String strSystem = _output.getDoctypeSystem();
            if (method == 2)
            {
                // An XML doctype is written only when a system identifier exists; a public
                // identifier without a system one is ignored.
                if (strSystem != null && strSystem.length() != 0)
                {
                    if (!_bText && isIndent() && (!_stream.crlf() || !indent()))
                        throw new XSLTException((short) 169, null, "");

                    if (!_stream.outputDTDTagMarkBegin((String)name.second)
                            || !_stream.space())
                        throw new XSLTException((short) 169, null, "");

                    if (strPublic != null && strPublic.length() != 0)
                    {
                        if (!_stream.outputPublicString(strPublic, strSystem))
                            throw new XSLTException((short) 169, null, "");
                    }
                    else
                    {
                        if (!_stream.outputSystemString(strSystem))
                            throw new XSLTException((short) 169, null, "");
                    }

                    if (!_stream.outputEndTagMarkEnd())
                        throw new XSLTException((short) 169, null, "");

                    _bText = false;
                }
            }
            else if (method == 3)
            {
                // For HTML either identifier is enough, and the doctype name is always "html"
                // whatever the element is called.
                if ((strPublic != null && strPublic.length() != 0)
                    || (strSystem != null && strSystem.length()  != 0))
                {
                    if (!_bText && isIndent() && (!_stream.crlf() || !indent()))
                        throw new XSLTException((short) 169, null, "");

                    if (!_stream.outputDTDTagMarkBegin("html")
                            || !_stream.space())
                        throw new XSLTException((short) 169, null, "");

                    if (strPublic != null && strPublic.length() != 0)
                    {
                        if (strSystem != null && strSystem.length() != 0)
                        {
                            if (!_stream.outputPublicString(strPublic, strSystem))
                                throw new XSLTException((short) 169, null, "");
                        }
                        else
                        {
                            if (!_stream.outputPublicString(strPublic))
                                throw new XSLTException((short) 169, null, "");
                        }
                    }
                    else
                    {
                        if (!_stream.outputSystemString(strSystem))
                            throw new XSLTException((short) 169, null, "");
                    }

                    if (!_stream.outputEndTagMarkEnd())
                        throw new XSLTException((short) 169, null, "");

                    _bText = false;
                }
            }
        }

        // Closes the parent's still-open start tag before this element begins, then marks this
        // element's start tag as pending so attribute and namespaceDecl calls are accepted.
        flushAttributes();
        _resultBuffer.setPending();

        // Opens a new namespace scope, matched by popNamespace in endElement, and seeds it with
        // the declarations passed in.
        _resultBuffer.pushNamespace();
        for (int it = 0; it < listNamespace.size(); ++it)
            _resultBuffer.addNamespace(listNamespace.get(it));

        // A newline plus one tab per open element is written only when the previous output was not
        // text, so mixed content keeps its exact characters.
        if (!_bText && isIndent() && (!_stream.crlf() || !indent()))
            throw new XSLTException((short) 169, null, "");

        if (_stream.outputStartTagMarkBegin()
                && _stream.outputString((String)name.second))
        {
            _resultBuffer.fitNamespace(name, false);

            // The stack keeps a copy of the name with any "prefix:" removed from the second part,
            // for example "x:br" becomes "br", so the HTML name checks compare local names only.
            Name nameKey = new Name(name);
            int  n = ((String)nameKey.second).indexOf(':');
            if (n != -1)
                nameKey.second = ((String)nameKey.second).substring(n + 1);

            _stackElement.add(nameKey);

            _bText = false;
        }
        else
            throw new XSLTException((short) 169, null, "");
    }

    public void endElement( Name name ) throws XSLTException
    {
        if (getMethod() == 4)
            return;

        // flushAttributes(true) reports whether a separate end tag is still needed; it is false
        // when the start tag was just closed in empty form or the element is an HTML void element.
        boolean bEndTag = flushAttributes(true);
        _resultBuffer.popNamespace();

        if (bEndTag)
        {
            // Indentation uses one tab fewer than the stack depth because this element is still on
            // the stack; at depth 3 it writes 2 tabs.
            if (!_bText && (isIndent() && !_stream.crlf() || isIndent() && !indent(true)))
                throw new XSLTException((short) 169, null, "");

            if (!_stream.outputEndTagMarkBegin()
                    || !_stream.outputString((String)name.second)
                    || !_stream.outputEndTagMarkEnd())
                throw new XSLTException((short) 169, null, "");
        }
        // The element is popped even when no end tag was written, keeping _stackElement in step
        // with startElement.
        _stackElement.remove(_stackElement.size() - 1);
        _bText = false;
    }

    /**
     * Returns false when no start tag is pending, that is after content has been written for the
     * current element. In text mode (4) the attribute is accepted but dropped.
     */
    public boolean attribute( Name name, String strValue ) throws XSLTException
    {
        if (!_resultBuffer.isPending())
            return false;

        if (getMethod() == 4)
            return true;

        _resultBuffer.addAttribute(name, strValue);

        return true;
    }

    public boolean namespaceDecl( String strPrefix, String strURI ) throws XSLTException
    {
        if (!_resultBuffer.isPending())
            return false;

        if (getMethod() == 4)
            return true;

        _resultBuffer.addNamespace(new Name(strPrefix, strURI));

        return true;
    }

    public void text( String strText, boolean bDisableOutputEscaping ) throws XSLTException
    {
        // While undecided, text that is only whitespace is queued; any other character fixes the
        // method as XML and replays the queue, and the second check below then writes this text
        // too.
        if (getMethod() == 1)
        {
            int i;
            for (i = 0; i != strText.length(); ++i)
            {
                if (!com.pelvonia.ipex.util.Character.isWhitespace(strText.charAt(i)))
                    break;
            }
            if (i != strText.length())
            {
                setMethod((short) 2);
                flushPendingNode();
            }
            else
            {
                _listPending.add(new PendingNode(strText, bDisableOutputEscaping));
            }
        }
        if (getMethod() != 1)
        {
            flushAttributes();

            // In HTML, text inside an unprefixed script or style element, in any letter case, is
            // written without escaping.
            boolean bScriptOrStyle = false;
            if (getMethod() == 3
                    && !_stackElement.isEmpty())
            {
                Name name = _stackElement.get(_stackElement.size() - 1);

                if (name.first == null || ((String)name.first).length() == 0)
                {
                    String strLocalName = com.pelvonia.ipex.util.Character.toLower((String)name.second);
                    if (strLocalName.compareTo("script") == 0 
                            || strLocalName.compareTo("style") == 0)
                        bScriptOrStyle = true;
                }
            }

            if (!bDisableOutputEscaping 
                    && !bScriptOrStyle
                    && getMethod() != 4)
            {
                // Text goes out as a CDATA section only when the current element is listed by the
                // Output as a CDATA-section element; otherwise it is escaped with the text entity
                // mask.
                if (_output == null
                        || _stackElement.isEmpty()
                        || !_output.isCDATASection(_stackElement.get(_stackElement.size() - 1)))
                {
                    if (!_stream.outputStringWithEntity(strText, _bCharRefDec, _nPreDefText, true, false))
                        throw new XSLTException((short) 169, null, "");
                }
                else
                {
                    if (!_stream.outputStringAsCDataSection(strText, _bCharRefDec))
                        throw new XSLTException((short) 169, null, "");
                }
            }
            else
            {
                if (!_stream.outputString(strText))
                    throw new XSLTException((short) 169, null, "");
            }

            // Marks that text was written last, so the next markup is not indented.
            _bText = true;
        }
    }

    public void comment( String strComment ) throws XSLTException
    {
        if (getMethod() == 1)
        {
            _listPending.add(new PendingNode(strComment));
        }
        else if (getMethod() != 4)
        {
            // Indentation comes before flushAttributes here, so the newline and tabs are written
            // while the parent's start tag is still open; processingInstruction flushes first.
            if (!_bText && (isIndent() && !_stream.crlf() || isIndent() && !indent()))
                throw new XSLTException((short) 169, null, "");

            flushAttributes();

            if (_stream.outputCommentTagMarkBegin()
                    && _stream.outputString(strComment)
                    && _stream.outputCommentTagMarkEnd())
                _bText = false;
            else
                throw new XSLTException((short) 169, null, "");
        }
    }

    public void processingInstruction( String strTarget, String strData )
            throws XSLTException
    {
        if (getMethod() == 1)
        {
            _listPending.add(new PendingNode(strTarget, strData));
        }
        else if (getMethod() != 4)
        {
            flushAttributes();

            if (!_bText && (isIndent() && !_stream.crlf() || isIndent() && !indent()))
                throw new XSLTException((short) 169, null, "");

            if (_stream.outputPITagMarkBegin()
                    && _stream.outputString(strTarget))
            {
                // An empty data string is written without the separating space. HTML passes true
                // to outputPITagMarkEnd so the closing mark may differ.
                if (strData.length() == 0
                        || _stream.space() && _stream.outputString(strData))
                {
                    if (_stream.outputPITagMarkEnd(getMethod() == 3))
                    {
                        _bText = false;
                        return;
                    }
                }
            }
            throw new XSLTException((short) 169, null, "");
        }
    }

    /**
     * Writes one tab per open element; the caller writes the newline first.
     */
    private boolean indent()
    {
        return indent(false);
    }

    private boolean indent(boolean bEndTag)
    {
        for (int n = 0; n < _stackElement.size() - (bEndTag ? 1 : 0); ++n)
        {
            if (!_stream.outputString("\t"))
                return false;
        }
        return true;
    }

    private boolean flushAttributes()
    {
        return flushAttributes(false);
    }

    /**
     * Returns true when nothing is pending. Otherwise it writes the pending attributes and
     * namespaces and then the close of the start tag. bEndElement is true only when called from
     * endElement, meaning the element has no content.
     */
    private boolean flushAttributes(boolean bEndElement)
    {
        if (!_resultBuffer.isPending())
            return true;

        _resultBuffer.flush(true);

        boolean bEmptyTag = bEndElement;
        boolean bSingleEmptyTag = false;

        // Only an unprefixed HTML element closing with no content is checked against the
        // void-element list; such an element gets no end tag at all.
        if (getMethod() == 3
                && bEmptyTag)
        {
            Name name = _stackElement.get(_stackElement.size() - 1);

            if (name.first == null || ((String)name.first).length() == 0)
            {
                String strLocalName = com.pelvonia.ipex.util.Character.toLower((String)name.second);
                if (strLocalName.compareTo("area") == 0
                        || strLocalName.compareTo("base") == 0
                        || strLocalName.compareTo("basefont") == 0
                        || strLocalName.compareTo("br") == 0
                        || strLocalName.compareTo("col") == 0
                        || strLocalName.compareTo("frame") == 0
                        || strLocalName.compareTo("hr") == 0
                        || strLocalName.compareTo("img") == 0
                        || strLocalName.compareTo("input") == 0
                        || strLocalName.compareTo("isindex") == 0
                        || strLocalName.compareTo("link") == 0
                        || strLocalName.compareTo("meta") == 0
                        || strLocalName.compareTo("param") == 0)
                    bSingleEmptyTag = true;
            }
        }

        // The empty form is requested only when it is enabled, the element has no content, and the
        // method is not HTML.
        if (!_stream.outputStartTagMarkEnd(_bEmptyTag 
                                                && bEmptyTag 
                                                && !bSingleEmptyTag 
                                                && getMethod() != 3))
            throw new XSLTException((short) 169, null, "");

        {
            Name name = _stackElement.get(_stackElement.size() - 1);

            // After an HTML head start tag is closed, a meta element is emitted as its first
            // child. For example, the default media type and utf-8 give content "text/html;
            // charset=utf-8". Because startElement first calls flushAttributes, the head start tag
            // must be fully closed before this point.
            if (getMethod() == 3
                    && (name.first == null || ((String)name.first).length() == 0)
                        && com.pelvonia.ipex.util.Character.toLower((String)name.second).compareTo("head") == 0)
            {
                startElement(new Name(null, "meta"), new ArrayList<Name>());
                attribute(new Name(null, "http-equiv"), "content-type");

                StringBuilder strValue = new StringBuilder(getMediaType());
                strValue.append("; ");
                strValue.append("charset");
                strValue.append('=');
                strValue.append(getEncoding());
                attribute(new Name(null, "content"), strValue.substring(0));

                endElement(new Name(null, "meta"));
            }
        }

        // HTML needs an end tag for every non-void element; XML needs one only when the empty form
        // is disabled.
        boolean bNeedOutputEmptyEndTag = getMethod() == 3 ? !bSingleEmptyTag : !_bEmptyTag;

        // After an empty element, setting _bText to the need for an end tag keeps that end tag on
        // the same line as its start tag.
        _bText = bEndElement ? bNeedOutputEmptyEndTag : false;

        return bNeedOutputEmptyEndTag;
    }

    /**
     * Callers must set a method other than 1 first, so the replayed nodes are written rather than
     * queued again. The queue keeps arrival order, and the XML declaration is written before any
     * of them.
     */
    private void flushPendingNode()
    {
        outputXmlDecl();

        for (int it = 0; it != _listPending.size(); ++it)
        {
            PendingNode p = _listPending.get(it);

            if (p.getType() == PendingNode.PN_TEXT)
            {
                text(p.getValue(), p.isDisableOutputEscaping());
            }
            else if (p.getType() == PendingNode.PN_PI)
            {
                processingInstruction(p.getName(), p.getValue());
            }
            else if (p.getType() == PendingNode.PN_COMMENT)
            {
                comment(p.getValue());
            }
        }

        _listPending.clear();
    }

    private void outputXmlDecl()
    {
        // Nothing is written for HTML, text or undecided output, or when the declaration is
        // omitted. The standalone pseudo-attribute appears only when the Output reports flag 16 as
        // specified.
        if (getMethod() == 2
            && !_output.isOmitXmlDeclaration())
        {
            if (!_stream.outputXMLDeclOpenToken()
                    || !_stream.outputXMLDeclVersion(getVersion())
                    || !_stream.outputXMLDeclEncoding(getEncoding()))
                throw new XSLTException((short) 169, null, "");

            if (_output.isSpecified((short) 16))
            {
                if (!_stream.outputXMLDeclStandalone(_output.isStandalone()))
                    throw new XSLTException((short) 169, null, "");
            }

            if (!_stream.outputXMLDeclCloseToken())
                throw new XSLTException((short) 169, null, "");

            _bText = false;
        }
    }

    // 1: not yet decided, 2: xml, 3: html, 4: text, 5: auto (treated as xml)
    private short getMethod()
    {
        // Resolves an undecided method from the Output on first use; 5 becomes 2. If the Output
        // itself reports 1, the method stays undecided and the result is decided by content.
        if (_method == 1)
        {
            short method = _output.getMethod();
            if (method == 5)
                _method = 2;
            else
                _method = method;
        }
        return _method;
    }

    /**
     * Switching to HTML changes both entity masks and sets _bCharRefDec, which is passed to every
     * escaping call that follows. The switch is never undone.
     */
    private void setMethod(short method)
    {
        _method = method;
        if (_method == 3)
        {
            _nPreDefText |= 0x20;
            
            _nPreDefAttr &= ~0x01;
            _nPreDefAttr |= 0x20;
            
            _bCharRefDec = true;
        }
    }

    /**
     * An empty or missing media type defaults from the method: text/html, text/plain, otherwise
     * text/xml.
     */
    private String getMediaType()
    {
        String strMediaType = _output.getMediaType();

        if (strMediaType == null || strMediaType.length() == 0)
        {
            if (getMethod() == 3)
                strMediaType = "text/html";
            else if (getMethod() == 4)
                strMediaType = "text/plain";
            else 
                strMediaType = "text/xml";
        }

        return strMediaType;
    }

    private String getEncoding()
    {
        return _strEncoding;
    }

    /**
     * Text and undecided output get an empty version string.
     */
    private String getVersion()
    {
        if (getMethod() == 2)
            return "1.0";
        else if (getMethod() == 3)
            return "4.01";
        return "";
    }

    /**
     * Without an explicit indent setting (flag 128), only HTML output is indented.
     */
    private boolean isIndent()
    {
        if (_output.isSpecified((short) 128))
            return _output.isIndent();
        else
            return getMethod() == 3;
    }

    /**
     * True only for HTML, when neither name has a prefix and URIName.names holds a row whose first
     * entry equals the element name and a later entry equals the attribute name. The comparison is
     * case-sensitive.
     */
    private boolean isURIAttribute(Name nameElement, Name nameAttribute)
    {
        if (getMethod() != 3)
            return false;

        if (nameElement.first != null && ((String)nameElement.first).length() != 0
            || nameAttribute.first != null && ((String)nameAttribute.first).length() != 0)
            return false;

        for (int n = 0; n < URIName.names.length; ++n)
        {
            if (((String)nameElement.second).compareTo(URIName.names[n][0]) == 0)
            {
                for (int m = 1; m < URIName.names[n].length; ++m)
                {
                    if (((String)nameAttribute.second).compareTo(URIName.names[n][m]) == 0)
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Percent-encodes only the UTF-8 bytes at or above 0x80 and copies ASCII unchanged, including
     * spaces and quotes. For example "é" (bytes C3 A9) becomes "%C3%A9". The sign extension from
     * the byte-to-char cast does not affect the result, because only the low eight bits are read
     * through the two masks.
     */
    private static String encodeURI(String str)
    {
        byte[] strUTF8;
        
        try
        {
            strUTF8 = str.getBytes("UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            return null;
        }
        
        StringBuilder strEncode = new StringBuilder(str.length() + 1);

        for (int n = 0; n < strUTF8.length; ++n)
        {
            char c = (char)strUTF8[n];
            if ((c & 0x80) != 0)
            {
                strEncode.append('%');
                strEncode.append(toHex((c >> 4) & 0x0f));
                strEncode.append(toHex(c & 0x0f));
            }
            else
                strEncode.append(c);
        }

        return strEncode.substring(0);
    }

    /**
     * Maps 0 to 15 to an upper-case hex digit; 10 gives 'A'.
     */
    private static char toHex(int n)
    {
        return 0 <= n && n < 10 ? (char)('0' + n) : (char)('A' + (n - 10));
    }

    // implements ResultBufferHandler

    public void handleAttribute(Name name, String strValue)
    {
        // In HTML, an attribute whose value equals its name is written as the bare name, so
        // checked="checked" becomes checked.
        if (!_stream.space() || !_stream.outputString((String)name.second))
            throw new XSLTException((short) 169, null, "");

        if (getMethod() == 3
                && ((String)name.second).equals(strValue))
            return;

        if (!_stream.outputEqual()
                || (_bAttrQuote ? !_stream.quote() : !_stream.apos()))
            throw new XSLTException((short) 169, null, "");

        // The owning element is the top of _stackElement, which startElement pushed before the
        // buffer is flushed.
        boolean bURI = isURIAttribute(_stackElement.get(_stackElement.size() - 1), name);

        if (bURI)
        {
            if (!_stream.outputString(encodeURI(strValue)))
                throw new XSLTException((short) 169, null, "");
        }
        else
        {
            // Plain attribute values use the attribute entity mask; HTML passes false as the
            // fourth argument, the same value it passes for namespace values below.
            if (!_stream.outputStringWithEntity(strValue, _bCharRefDec, _nPreDefAttr, getMethod() != 3, true))
                throw new XSLTException((short) 169, null, "");
        }

        if (_bAttrQuote ? !_stream.quote() : !_stream.apos())
            throw new XSLTException((short) 169, null, "");
    }

    /**
     * Writes a namespace declaration through outputNamespacePrefix and escapes the URI with the
     * attribute mask. Any failed write raises the same exception code as the other write errors.
     */
    public void handleNamespace(Name name)
    {
        if (!_stream.space()
                || !_stream.outputNamespacePrefix((String)name.first)
                || !_stream.outputEqual()
                || (_bAttrQuote ? !_stream.quote() : !_stream.apos())
                || !_stream.outputStringWithEntity((String)name.second, _bCharRefDec, _nPreDefAttr, getMethod() != 3, true)
                || (_bAttrQuote ? !_stream.quote() : !_stream.apos()))
            throw new XSLTException((short) 169, null, "");
    }

    private OutputStream    _stream;

    private Output          _output;
    /**
     * Output method, using the codes listed at getMethod; it is set by start, startElement, text,
     * end and lazily by getMethod.
     */
    private short           _method;
    private String          _strEncoding;

    /**
     * Passed to every escaping call; HTML mode sets it to true.
     */
    private boolean         _bCharRefDec;
    private int             _nPreDefText; // pre-defined entities to escape for text
    private int             _nPreDefAttr; // pre-defined entities to escape for attributes
    /**
     * Chooses double quotes (true) or apostrophes around attribute and namespace values.
     */
    private boolean         _bAttrQuote;
    private boolean         _bEmptyTag;

    /**
     * Open elements with prefixes stripped from the second part; its size is the indentation
     * depth.
     */
    private ArrayList<Name> _stackElement = new ArrayList<Name>();
    /**
     * Set by the first startElement, so the method choice and the doctype happen once.
     */
    private boolean         _bElement;
    private ResultBuffer    _resultBuffer;

    /**
     * True when the last thing written was text or an element still expecting its end tag on the
     * same line; it suppresses newline and indentation before the next markup.
     */
    private boolean         _bText;
    /**
     * Nodes held while the method is undecided; emptied by flushPendingNode.
     */
    private ArrayList<PendingNode> _listPending = new ArrayList<PendingNode>();
}
