/*
 * Reads the security element's attributes once, in the constructor, through ParseHelper, and
 * exposes them through getters. Absent or empty attributes take defaults. A present strength that
 * is not an integer is a ParsingException. Each permission is true unless its attribute is present
 * and is not "true" in some letter case.
 */
package com.pelvonia.asteria.pdf.document;

import org.w3c.dom.Element;

/**
 * The security element: encryption strength, passwords and permissions. The strength is 0 for
 * low (40 bit), 1 for high (128 bit), 2 for none and 3 for high with AES; a missing strength
 * means none. A missing permission is allowed, and a missing password is empty.
 */
public class SecurityInfo {

	/**
	 * Boxed, but never null after construction, since getInt falls back to the no-encryption code.
	 */
	private Integer encryption;
	private String userPassword;
	private String ownerPassword;
	private boolean allowPrint;
	private boolean allowCopy;
	private boolean allowModification;
	private boolean allowAnnotations;
	private boolean allowFillInForm;
	private boolean allowExtractForAccessibility;
	private boolean allowAssemble;
	private boolean allowPrintQuality;

	/**
	 * The local name Settings matches to build this object from a security child.
	 */
	static final String TAG = "security";

	private static final int NO_ENCRYPTION = 2;

	private static final String STRENGTH_ATTR = "strength";
	private static final String USER_PASSWORD_ATTR = "userpass";
	private static final String OWNER_PASSWORD_ATTR = "ownerpass";
	private static final String PRINT_ATTR = "print";
	private static final String COPY_ATTR = "copy";
	private static final String MODIFY_ATTR = "contents";
	private static final String ANNOTATIONS_ATTR = "annotations";
	private static final String FILL_IN_FORMS_ATTR = "fillInForms";
	private static final String EXTRACT_ATTR = "extract";
	private static final String ASSEMBLE_ATTR = "assemble";
	private static final String PRINT_QUALITY_ATTR = "printQuality";

	SecurityInfo(Element elem) throws ParsingException {
		// The strength is not range-checked: any integer, such as 7, is kept as given.
		encryption = Integer.valueOf(ParseHelper.getInt(elem, STRENGTH_ATTR, NO_ENCRYPTION));
		// Empty passwords come back as an empty string rather than null, so getUserPassword and
		// getOwnerPassword never return null.
		userPassword = ParseHelper.getString(elem, USER_PASSWORD_ATTR, "");
		ownerPassword = ParseHelper.getString(elem, OWNER_PASSWORD_ATTR, "");
		// Each permission is read the same way: only a present value other than "true" (trimmed,
		// any case) turns it off. For example, print="yes" or print="1" denies printing.
		allowPrint = ParseHelper.getBoolean(elem, PRINT_ATTR, true);
		allowCopy = ParseHelper.getBoolean(elem, COPY_ATTR, true);
		allowModification = ParseHelper.getBoolean(elem, MODIFY_ATTR, true);
		allowAnnotations = ParseHelper.getBoolean(elem, ANNOTATIONS_ATTR, true);
		allowFillInForm = ParseHelper.getBoolean(elem, FILL_IN_FORMS_ATTR, true);
		allowExtractForAccessibility = ParseHelper.getBoolean(elem, EXTRACT_ATTR, true);
		allowAssemble = ParseHelper.getBoolean(elem, ASSEMBLE_ATTR, true);
		allowPrintQuality = ParseHelper.getBoolean(elem, PRINT_QUALITY_ATTR, true);
	}

	public Integer getEncryption() {
		return encryption;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public String getOwnerPassword() {
		return ownerPassword;
	}

	public boolean isAllowPrint() {
		return allowPrint;
	}

	public boolean isAllowCopy() {
		return allowCopy;
	}

	public boolean isAllowModification() {
		return allowModification;
	}

	public boolean isAllowAnnotations() {
		return allowAnnotations;
	}

	public boolean isAllowFillInForm() {
		return allowFillInForm;
	}

	public boolean isAllowExtractForAccessibility() {
		return allowExtractForAccessibility;
	}

	public boolean isAllowAssemble() {
		return allowAssemble;
	}

	public boolean isAllowPrintQuality() {
		return allowPrintQuality;
	}
}
