/*
 * Holds the PDF protection settings of a component as named, typed properties with defaults: a
 * protection level chosen from string codes, user and owner passwords, and eight permission flags.
 * Each accessor reads the current value of its property, so callers see whatever has been set
 * since construction. getPropertyList returns the properties in a fixed order, with the base seven
 * first. Its boolean overload appends the four further flags, so a caller can choose which set to
 * expose.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.PasswordProperty;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;

import java.util.ArrayList;
import java.util.List;

class PDFSecurityProperties {
	/**
	 * Level codes are held as strings because the enum property and the XML attribute both store
	 * text; NONE is the default level.
	 */
	static final String V_SECURITY_NONE = "2";
	static final String V_SECURITY_HIGH = "1";
	static final String V_SECURITY_LOW = "0";
	static final String V_SECURITY_HIGH_AES = "3";

	private EnumProperty _securityStrength;
	String getSecurityStrength(){
		// A level that cannot be read is reported as an error.
		try {
			// strValue can throw PropertyException, which is rethrown unchecked with the cause
			// kept, so callers such as PDFSecuritySetting.init need no throws clause.
			return _securityStrength.strValue();
		} catch (PropertyException e) {
			throw new IllegalStateException("Security level cannot be read", e);
		}
	}

	private PasswordProperty _userPassword;
	String getUserPassword(){ return _userPassword.strValue(); }

	private PasswordProperty _ownerPassword;
	String getOwnerPassword(){ return _ownerPassword.strValue(); }

	private BooleanProperty _allowPrint;
	boolean allowPrint(){ return _allowPrint.booleanValue(); }

	private BooleanProperty _allowCopy;
	boolean allowCopy(){ return _allowCopy.booleanValue(); }

	private BooleanProperty _allowEdit;
	boolean allowEdit(){ return _allowEdit.booleanValue(); }

	private BooleanProperty _allowAnnotate;
	boolean allowAnnotate(){ return _allowAnnotate.booleanValue(); }

	private BooleanProperty _allowFillInForm;
	boolean allowFillInForm(){ return _allowFillInForm.booleanValue(); }

	private BooleanProperty _allowExtractForAccessibility;
	boolean allowExtractForAccessibility(){ return _allowExtractForAccessibility.booleanValue(); }

	private BooleanProperty _allowAssemble;
	boolean allowAssemble(){ return _allowAssemble.booleanValue(); }

	private BooleanProperty _allowPrintQuality;
	boolean allowPrintQuality(){ return _allowPrintQuality.booleanValue(); }

	PDFSecurityProperties(){
		// Defaults: level NONE and empty passwords. Printing, copying, accessibility extraction
		// and high quality printing are allowed; editing, annotating, form filling and assembly
		// are not.
		_securityStrength = new EnumProperty("SecurityLevel",	false, true, V_SECURITY_NONE);
		_userPassword     = new PasswordProperty("UserPassword",	false, true, "");
		_ownerPassword    = new PasswordProperty("OwnerPassword",	false, true, "");
		_allowPrint       = new BooleanProperty("AllowPrint",	false, true, true);
		_allowCopy        = new BooleanProperty("AllowCopy",		false, true, true);
		_allowEdit        = new BooleanProperty("AllowEdit",		false, true, false);
		_allowAnnotate    = new BooleanProperty("AllowAnnotate",	false, true, false);
		_allowFillInForm               = new BooleanProperty("AllowFillInForm",                false, true, false);
		_allowExtractForAccessibility  = new BooleanProperty("AllowExtractForAccessibility", false, true, true);
		_allowAssemble                 = new BooleanProperty("AllowAssemble",                  false, true, false);
		_allowPrintQuality             = new BooleanProperty("AllowHighQualityPrinting",              false, true, true);

		// Only three levels are allowed here; the AES code is added by the other constructor.
		_securityStrength.addEnumeration(V_SECURITY_NONE);
		_securityStrength.addEnumeration(V_SECURITY_LOW);
		_securityStrength.addEnumeration(V_SECURITY_HIGH);
	}

	PDFSecurityProperties(boolean withaes){
		this();
		// Runs after this(), so the AES code comes last, after NONE, LOW and HIGH.
		_securityStrength.addEnumeration(V_SECURITY_HIGH_AES);
	}

	List<ValueProperty> getPropertyList(){
		List<ValueProperty> list = new ArrayList<ValueProperty>();
		list.add(_securityStrength);
		list.add(_userPassword);
		list.add(_ownerPassword);
		list.add(_allowPrint);
		list.add(_allowCopy);
		list.add(_allowEdit);
		list.add(_allowAnnotate);
		return list;
	}

	List<ValueProperty> getPropertyList(boolean pdfRev3){
		List<ValueProperty> list = getPropertyList();
		
		// The four flags go after the base seven, so both lists share the same leading order.
		list.add(_allowFillInForm);
		list.add(_allowExtractForAccessibility);
		list.add(_allowAssemble);
		list.add(_allowPrintQuality);
		
		return list;
	}

}
