/*
 * Holds the editable security options for PDF output as property objects: a security level limited
 * to three constant values, user and owner passwords, and four permission flags. The getters read
 * current values for PDFSecuritySetting.init, and getPropertyList returns all seven properties in
 * a fixed order.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;

import java.util.ArrayList;
import java.util.List;

class PDFSecurityProperties {
    // 보안레벨
    static final String V_SECURITY_NONE = "2";
    static final String V_SECURITY_HIGH = "1";
    static final String V_SECURITY_LOW = "0";
    /**
     * Defaults to V_SECURITY_NONE; the constructor registers the three allowed values.
     */
    private EnumProperty _securityStrength = new EnumProperty("SecurityLevel", false, true, V_SECURITY_NONE);
    String getSecurityStrength() {
        try {
            return _securityStrength.strValue();
        } catch (PropertyException e) {
            // A PropertyException from reading the level is rethrown unchecked, so callers need no
            // checked handling.
            throw new IllegalStateException(e);
        }
    }

    //보안레벨 암호 설정
    //사용자 암호
    private PasswordProperty _userPassword = new PasswordProperty("UserPassword", false, true, "");
    String getUserPassword() { return _userPassword.strValue(); }
    //관리자 암호
    private PasswordProperty _ownerPassword = new PasswordProperty("OwnerPassword", false, true, "");
    String getOwnerPassword() { return _ownerPassword.strValue(); }

    //권한 설정 여부 - 기본적으로 인쇄, 복사만 가능
    //인쇄 권한
    private BooleanProperty _allowPrint = new BooleanProperty("AllowPrint", false, true, true);
    boolean allowPrint() { return _allowPrint.booleanValue(); }
    //복사 권한
    private BooleanProperty _allowCopy = new BooleanProperty("AllowCopy", false, true, true);
    boolean allowCopy() { return _allowCopy.booleanValue(); }
    //편집 권한
    private BooleanProperty _allowEdit = new BooleanProperty("AllowEdit", false, true, false);
    boolean allowEdit() { return _allowEdit.booleanValue(); }
    //주석 권한
    private BooleanProperty _allowAnnotate = new BooleanProperty("AllowAnnotate", false, true, false);
    boolean allowAnnotate() { return _allowAnnotate.booleanValue(); }

    PDFSecurityProperties() {
        _securityStrength.addEnumeration(V_SECURITY_NONE);
        _securityStrength.addEnumeration(V_SECURITY_LOW);
        _securityStrength.addEnumeration(V_SECURITY_HIGH);
    }

    /**
     * A new list is built on each call, in field order from level to annotate permission.
     */
    List getPropertyList() {
        List list = new ArrayList();
        list.add(_securityStrength);
        list.add(_userPassword);
        list.add(_ownerPassword);
        list.add(_allowPrint);
        list.add(_allowCopy);
        list.add(_allowEdit);
        list.add(_allowAnnotate);
        return list;
    }

}
