/*
 * Content model contract: checks for authentication and for method or format support, prepare with
 * a request context, term, and access to that context.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

public interface ContentsModel {

	public boolean supportedAuthentication();

	public boolean supportedMethod(String format);

	public boolean supportedMethod(String method, String format, String format2);

	public boolean supportedFormatType(int formatType);

	public void prepare(ContentsContext context);

	public void term();

	public ContentsContext getContext();
}
