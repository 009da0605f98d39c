/*
 * Turns a contents object into bytes in the given encoding, for one format type.
 */
package com.pelvonia.asteria.flowservice.rest.servlet;

import javax.servlet.ServletException;

public interface ContentsFormatter {
	public int getFormatType();
	public byte[] format(Object contents, String encoding) throws ServletException;
}
