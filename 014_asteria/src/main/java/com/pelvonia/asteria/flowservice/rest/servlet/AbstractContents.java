/*
 * Holds a fixed content type given at construction and reports it to callers.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

public abstract class AbstractContents implements Contents {
	private String _contentType;

	public AbstractContents(String contentType) {
		_contentType = contentType;
	}

	public String getContentType() {
		return _contentType;
	}

}
