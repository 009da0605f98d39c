/*
 * Collects only the text events of a transformation into one string. Element, attribute,
 * namespace, comment and processing-instruction events each throw XSLTException code 6. If the
 * handler was built to recover from errors, those events are dropped without error and only text
 * is kept.
 */
package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.xpath.Name;

import java.util.ArrayList;

class TextResultHandler implements ResultHandler {
    private StringBuilder _strText;
    private boolean _bRecoverFromError;
    private boolean _bDisableOutputEscaping;
    
    public TextResultHandler(boolean bRecoverFromError) {
        _bRecoverFromError = bRecoverFromError;
        _bDisableOutputEscaping = false;
        _strText = new StringBuilder();
    }

    public String getText() {
        // substring(0) returns a String of the whole buffer, so later text calls do not change a
        // string already returned.
        return _strText.substring(0);
    }

    public boolean isDisableOutputEscaping() {
        return _bDisableOutputEscaping;
    }

    // ResultHandler methods
    public void start(Output output, int nReserved) throws XSLTException {
    }

    public void end() throws XSLTException {
    }

    public void startElement(Name name, ArrayList<Name> namespaceAliases) throws XSLTException {
        if (! isRecoverFromError()) {
            throw new XSLTException((short)6, null, "");
        }
    }

    public void endElement(Name name) throws XSLTException {
        if (! isRecoverFromError()) {
            throw new XSLTException((short)6, null, "");
        }
    }

    public boolean attribute(Name name, String strValue) throws XSLTException {
        if (! isRecoverFromError()) {
            throw new XSLTException((short)6, null, "");
        }
        return true;
    }

    public boolean namespaceDecl(String strPrefix, String strNS) throws XSLTException {
        if (! isRecoverFromError()) {
            throw new XSLTException((short)6, null, "");
        }
        return true;
    }

    public void text(String strText, boolean bDisableOutputEscaping) throws XSLTException {
        _strText.append(strText);
        // The flag is sticky: once any chunk asks to disable output escaping, it stays true for
        // the whole text, even if later chunks do not ask for it.
        if (bDisableOutputEscaping) {
            _bDisableOutputEscaping = true;
        }
    }

    public void comment(String strText) throws XSLTException {
        if (! isRecoverFromError()) {
            throw new XSLTException((short)6, null, "");
        }
    }

    public void processingInstruction(String strTarget, String strCode) throws XSLTException {
        if (! isRecoverFromError()) {
            throw new XSLTException((short)6, null, "");
        }
    }

    private boolean isRecoverFromError() {
        return _bRecoverFromError;
    }
}
