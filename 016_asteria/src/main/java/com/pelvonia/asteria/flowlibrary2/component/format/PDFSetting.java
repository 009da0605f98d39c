/*
 * Holds PDF-level output settings, of which security is the only one. It reads the `security`
 * child of a settings element into a PDFSecuritySetting, can take the same values from
 * PDFSecurityProperties, and writes them back as a `pdfsetting` element holding one `security`
 * element.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class PDFSetting implements Cloneable {

    protected static final String _E_SECURITY = "security";

    // 암호화 설정
    private PDFSecuritySetting _security = new PDFSecuritySetting();

    PDFSetting() {
    }

    /**
     * Every security child is applied to the same object, so a later one overwrites earlier
     * values; with none, the defaults stay.
     */
    PDFSetting(Element elemSetting) throws PDFMappingException {
        // Child nodes
        for (Node child = elemSetting.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getLocalName().equals(_E_SECURITY)) {
                _security.init((Element)child);
            }
        }
    }

    /**
     * The copy shares the same PDFSecuritySetting object as the original.
     */
    public Object clone(PDFPageMapping page) {
        try {
            PDFSetting o = (PDFSetting)super.clone();
            return o;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
    }

    void setSecuritySetting(PDFSecurityProperties p) {
        _security.init(p);
    }

    Element createSettingElement(Document doc) {
        Element elemSetting = doc.createElementNS(null, "pdfsetting");
        Element elemSecurity = _security.createSecurityElement(doc);
        elemSetting.appendChild(elemSecurity);
        return elemSetting;
    }

}
