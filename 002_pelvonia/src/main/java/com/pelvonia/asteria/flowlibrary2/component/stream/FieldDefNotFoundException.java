/*
 * Packager error for a field name that has no matching field definition.
 */
package com.pelvonia.asteria.flowlibrary2.component.stream;

/**
 * フィールド名に対応したフィールド定義が無い場合の例外
 *
 */
public class FieldDefNotFoundException extends PackagerException {

	private static final long serialVersionUID = -3512068633835557185L;

}
