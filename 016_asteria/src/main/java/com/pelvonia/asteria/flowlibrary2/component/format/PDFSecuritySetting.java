/*
 * Carries one PDF security configuration and turns it into or out of a `security` element. It is
 * filled either from a PDFSecurityProperties object or from an existing element's attributes, and
 * createSecurityElement writes it back. The stored permission flags are written only when a level
 * other than none is set and an owner password is present; otherwise all four permissions are
 * written as true.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class PDFSecuritySetting implements Cloneable {

    protected static final String _A_STRENGTH       = "strength";
    protected static final String _A_USERPASS       = "userpass";
    protected static final String _A_OWNERPASS      = "ownerpass";
    protected static final String _A_ALLOW_PRINT    = "print";
    protected static final String _A_ALLOW_COPY     = "copy";
    protected static final String _A_ALLOW_EDIT     = "contents";
    protected static final String _A_ALLOW_ANNOTATION= "annotations";

    /**
     * Defaults to V_SECURITY_NONE so a fresh instance writes no restrictions.
     */
    private String _securityStrength = PDFSecurityProperties.V_SECURITY_NONE;

    private String _userPassword;
    
    private String _ownerPassword;

    private boolean _allowPrint = true;
    
    private boolean _allowCopy = true;
    
    private boolean _allowEdit = false;

    private boolean _allowAnnotate = false;

    /**
     * A field-by-field copy is enough because every field is a String or a boolean.
     */
    public Object clone(PDFPageMapping page) {
        try {
            PDFSecuritySetting o = (PDFSecuritySetting)super.clone();
            return o;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
    }

    void init(PDFSecurityProperties p) {
        _securityStrength = p.getSecurityStrength();
        _userPassword = p.getUserPassword();
        _ownerPassword = p.getOwnerPassword();
        _allowPrint = p.allowPrint();
        _allowCopy = p.allowCopy();
        _allowEdit = p.allowEdit();
        _allowAnnotate = p.allowAnnotate();
    }

    void init(Element elemSecurity) throws PDFMappingException {
        _securityStrength = elemSecurity.getAttribute(_A_STRENGTH);

        // Any strength other than the three level constants fails with a PDFMappingException
        // before any other field is changed.
        if (!_securityStrength.equals(PDFSecurityProperties.V_SECURITY_HIGH) &&
            !_securityStrength.equals(PDFSecurityProperties.V_SECURITY_LOW) &&
            !_securityStrength.equals(PDFSecurityProperties.V_SECURITY_NONE))
            throw new PDFMappingException(14,
                                _A_STRENGTH, _securityStrength);

        _userPassword = elemSecurity.getAttribute(_A_USERPASS);
        _ownerPassword = elemSecurity.getAttribute(_A_OWNERPASS);

        // Permission attributes are optional; absent ones keep their current value, and
        // Boolean.valueOf turns anything other than "true" in any letter case into false.
        if (elemSecurity.hasAttribute(_A_ALLOW_PRINT))
            _allowPrint = Boolean.valueOf(elemSecurity.getAttribute(_A_ALLOW_PRINT)).booleanValue();
        if (elemSecurity.hasAttribute(_A_ALLOW_COPY))
            _allowCopy = Boolean.valueOf(elemSecurity.getAttribute(_A_ALLOW_COPY)).booleanValue();
        if (elemSecurity.hasAttribute(_A_ALLOW_EDIT))
            _allowEdit = Boolean.valueOf(elemSecurity.getAttribute(_A_ALLOW_EDIT)).booleanValue();
        if (elemSecurity.hasAttribute(_A_ALLOW_ANNOTATION))
            _allowAnnotate = Boolean.valueOf(elemSecurity.getAttribute(_A_ALLOW_ANNOTATION)).booleanValue();
    }

    Element createSecurityElement(Document doc) {
        Element elemSecurity = doc.createElementNS(null, "security");
        elemSecurity.setAttribute(_A_STRENGTH, _securityStrength);
        // Null or empty passwords are left out of the element.
        if (_userPassword != null && _userPassword.length() != 0) 
            elemSecurity.setAttribute(_A_USERPASS, _userPassword);
        if (_ownerPassword != null && _ownerPassword.length() != 0) 
            elemSecurity.setAttribute(_A_OWNERPASS, _ownerPassword);

        // 보안레벨이 없거나 관리자 암호가 없는 경우 - 권한 설정이 안되게 한다.
        if (PDFSecurityProperties.V_SECURITY_NONE.equals(_securityStrength) || 
            _ownerPassword == null || _ownerPassword.length() == 0) {

            elemSecurity.setAttribute(_A_ALLOW_PRINT, String.valueOf(true));
            elemSecurity.setAttribute(_A_ALLOW_COPY, String.valueOf(true));
            elemSecurity.setAttribute(_A_ALLOW_EDIT, String.valueOf(true));
            elemSecurity.setAttribute(_A_ALLOW_ANNOTATION, String.valueOf(true));

        } else { // 관리자 암호가 기재된 경우만 권한 설정이 가능하게 한다.
            elemSecurity.setAttribute(_A_ALLOW_PRINT, String.valueOf(_allowPrint));
            elemSecurity.setAttribute(_A_ALLOW_COPY, String.valueOf(_allowCopy));
            elemSecurity.setAttribute(_A_ALLOW_EDIT, String.valueOf(_allowEdit));
            elemSecurity.setAttribute(_A_ALLOW_ANNOTATION, String.valueOf(_allowAnnotate));
        }

        return elemSecurity;
    }

}
