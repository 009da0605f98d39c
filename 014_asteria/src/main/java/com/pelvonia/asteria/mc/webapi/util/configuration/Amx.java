/*
 * Loads an AMX XML file and wraps its "process" child element in a process object, choosing the
 * flow-service variant when that element's id attribute is "FlowService".
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.mc.webapi.util.configuration.contents.AmxProcess;
import com.pelvonia.asteria.mc.webapi.util.configuration.flowService.FlowServiceAmxProcess;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Amx extends XmlConfiguration {
	private AmxProcess _amxProcess = null;

	public Amx(final String filename) throws ConfigurationException {
		super(filename);
		
		// Parsing runs in the constructor, so getAmxProcess() returns a populated object as soon
		// as construction succeeds.
		parse();
	}

	protected void parse() throws ConfigurationException {
		read();

		String fileName = getFileName();
		Node root = getDocument().getDocumentElement();
		Element element = DOMUtil.getChild(root, "process");
		
		if (element.getAttribute("id").equals("FlowService")) {
			_amxProcess = new FlowServiceAmxProcess(element, fileName);
		} else {
			_amxProcess = new AmxProcess(element, fileName);
		}
	}

	public AmxProcess getAmxProcess() {
		return _amxProcess;
	}

	@Override
	public void write() throws ConfigurationException {
		super.write();
	}
}
