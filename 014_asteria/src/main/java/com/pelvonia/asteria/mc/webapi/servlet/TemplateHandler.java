/*
 * Contract for finding a template directory for a context and rendering a named template file into
 * a string.
 */
package com.pelvonia.asteria.mc.webapi.servlet;

import java.io.File;

public interface TemplateHandler {
	public File getTemplateDir(ContentsContext context);
	public String merge(ContentsContext context, File templateDir, String fileName) throws Exception;
}
