/*
 * Collects triggers one at a time, then supplies the built DOM document and an error text.
 */
package com.pelvonia.asteria.tm.wsdl;

import com.pelvonia.asteria.flowengine2.trigger2.Trigger;

import org.w3c.dom.Document;

public interface WSDLCreator {
	public void addTrigger(Trigger trigger);
	
	public Document getDocument();
	
	public String getErrorMessage();
}
