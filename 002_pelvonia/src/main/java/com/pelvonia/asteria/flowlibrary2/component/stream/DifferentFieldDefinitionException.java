/*
 * Packager error raised when field definitions differ; it adds no data.
 */
package com.pelvonia.asteria.flowlibrary2.component.stream;

/**
 * フィールド定義が違う場合の例外
 * 
 */
public class DifferentFieldDefinitionException extends PackagerException {

	private static final long serialVersionUID = -71451988888644233L;
	
}
