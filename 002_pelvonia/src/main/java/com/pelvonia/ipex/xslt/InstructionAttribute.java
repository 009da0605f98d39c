/*
 * Builds an xsl:attribute result. getName evaluates the name and optional namespace templates into
 * a Name, with the URI in first and the possibly prefixed qualified name in second. process then
 * runs the child instructions into a text handler and passes the text as the attribute value.
 * doProcess calls these two in that order. Bit 1 of the context flags decides whether recoverable
 * problems throw or are passed over. Every non-empty prefix that is used gets registered through
 * addAttrPrefix.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.Namespace;
import com.pelvonia.ipex.util.NameCharacter;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.XPathException;

/**
 * 'xsl:attribute' instruction 구현<br>
 */
class InstructionAttribute extends InstructionBase {
    private AttributeValueTemplate _avtName;
    /**
     * When null, getName resolves a written prefix against the element's in-scope namespaces
     * instead of evaluating a namespace.
     */
    private AttributeValueTemplate _avtNamespace;

    // 잘못된 attribute instruction 여부
    private boolean _bError;

    /**
     * 주어진 element로 Attribute 객체 생성
     *
     * @param elem  XSLT 'attribute' Element
     * @param avtName   Name
     * @param avtNamespace    Namespace
     * @param bError    Invalid attribute instruction 여부
     */
    public InstructionAttribute(ElementImpl elem, AttributeValueTemplate avtName, AttributeValueTemplate avtNamespace, boolean bError) {
        super(elem);

        _avtName = avtName;
        _avtNamespace = avtNamespace;

        _bError = bError;
    }

    /**
     * Attribute name를 구함
     *
     * @param context   ProcessContext 객체
     * @return      Name 객체
     * @exception   XSLTException   name을 계산할 수 없을 때
     */
    public Name getName(ProcessContext context) throws XSLTException {
        // A construction-time error makes every call throw: code 49 when the name template is
        // null, otherwise 51 against the namespace attribute.
        if (_bError) {
            if (_avtName == null) {
                throw new XSLTException((short) 49, getElement(), getElement().getAttribute("name"));
            } else {
                throw new XSLTException((short) 51, getElement(), getElement().getAttribute("namespace"));
            }
        }

        Name name = new Name();

        try{
            name.second = _avtName.value(context);
        } catch (XPathException e) {
            throw new XSLTException((short) 49, getElement(), getElement().getAttribute("name"), e);
        }

        // "xmlns"는 sax 등에서 예약어로 사용한다.
        if (!NameCharacter.validQName((String)name.second) || ((String)name.second).compareTo("xmlns") == 0) { // SWALLOWED!
            if ((context.getFlags() & 1) == 0) {
                throw new XSLTException((short) 49, getElement(), getElement().getAttribute("name"));
            } else {
                return new Name();
            }
        }

        // For "p:a", nPrefix is 1 and strPrefix is "p". For "a", they are -1 and null. Later steps
        // keep nPrefix pointing at the colon.
        int nPrefix = ((String)name.second).indexOf(':');
        String strPrefix = (nPrefix == -1)? null : ((String)name.second).substring(0, nPrefix);

        if (_avtNamespace != null) {
            try {
                name.first = _avtNamespace.value(context);
            } catch (XPathException e) {
                throw new XSLTException((short) 51, getElement(), getElement().getAttribute("namespace"), e);
            }

            // An empty or null namespace drops any prefix, so "p:a" becomes "a". A non-empty
            // namespace gives an unprefixed name a generated prefix. If that prefix were "q", "a"
            // would become "q:a" with nPrefix 1.
            if (name.first == null || ((String)name.first).length() == 0) {
                if (nPrefix != -1) {
                    name.second = ((String)name.second).substring(nPrefix + 1);
                    strPrefix = null;
                    nPrefix = -1;
                }
            } else {
                if (nPrefix == -1) {
                    strPrefix = context.getNextAttrPrefix();
                    name.second = strPrefix + ":" + name.second;
                    nPrefix = strPrefix.length();
                }
            }
        } else {
            // An unprefixed name keeps a null namespace here. A prefix with no in-scope binding
            // throws 49.
            if (nPrefix != -1) { // "prefix:localName"
                Namespace namespace = getElement().getInscopeNamespaceByPrefix(strPrefix);
                if (namespace != null) {
                    name.first = namespace.getURI();
                } else {
                    throw new XSLTException((short) 49, getElement(), getElement().getAttribute("name"));
                }
            }
        }

        // The "xmlns" prefix is swapped for a generated one. substring(nPrefix) starts at the
        // colon, so "xmlns:a" becomes, for example, "q:a".
        if (strPrefix != null && strPrefix.compareTo("xmlns") == 0) {
            strPrefix = context.getNextAttrPrefix();
            name.second = strPrefix + ((String)name.second).substring(nPrefix);
            nPrefix = strPrefix.length();
        }

        if (strPrefix != null && strPrefix.length() != 0) {
            context.addAttrPrefix(strPrefix);
        }

        return name;
    }

    /**
     * attribute node를 구함
     *
     * @param name  Name 객체
     * @param context   ProcessContext 객체
     * @param resultHandler    출력 DOM 개체 핸들러
     * @exception   XSLTException   attribute를 생성할 수 없을 때
     */
    public void process(Name name, ProcessContext context, ResultHandler resultHandler) throws XSLTException {
        String strValue = "";

        try {
            // Child output is collected as text in a separate context, which is released in
            // finally. Flag bit 1 is passed on to the handler.
            TextResultHandler rh = new TextResultHandler((context.getFlags() & 1) != 0);
            ProcessContext contextThis = new ProcessContext(context);
            try {
                processInstructions(contextThis, rh);

                strValue = rh.getText();
            } finally {
                contextThis.release();
            }

            // Output escaping disabled inside attribute content throws 173 unless flag bit 1 is
            // set.
            if (rh.isDisableOutputEscaping()) {
                if ((context.getFlags() & 1) == 0) {
                    throw new XSLTException((short) 173, getElement(), "");
                }
            }
        } catch (XSLTException e) {
            // Code 6 with no node attached is reported as 52 against this element. All other
            // errors pass through unchanged.
            if (e.getCode() == 6 && e.getNode() == null) {
                throw new XSLTException((short) 52, getElement(), "");
            } else {
                throw e;
            }
        }

        // A false return means the handler refused the attribute. That is error 54 unless flag bit
        // 1 is set, in which case the value is dropped.
        if (!resultHandler.attribute(name, strValue)) { // SWALLOWED!
            if ((context.getFlags() & 1) == 0) {
                throw new XSLTException((short) 54, getElement(), getElement().getAttribute("name"));
            }
        }
    }

    // com.pelvonia.ipex.xslt.Instruction 인터페이스
    public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException {
        process(getName(context), context, resultHandler);
    }
}
