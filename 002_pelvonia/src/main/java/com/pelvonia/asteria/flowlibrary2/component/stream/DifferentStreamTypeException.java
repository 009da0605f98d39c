/*
 * Packager error raised when stream types differ; it adds no data.
 */
package com.pelvonia.asteria.flowlibrary2.component.stream;

/**
 * ストリームタイプが違う場合に発生する例外
 * 
 */
public class DifferentStreamTypeException extends PackagerException {

	private static final long serialVersionUID = 9212640253302245951L;
	
}
