/*
 * Binds to an Ifx process element whose "config" worker parameter holds "context" children, and
 * pulls out the two whose paths are "/mcapi" and "/mc". The constructor throws
 * ConfigurationException when config or either context is missing. It then indexes each context's
 * "param" children by their name attribute. The getters read a param's child text through those
 * indexes, and setMcParams updates or creates params under the "/mc" context in the same document.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration.contents;

import com.pelvonia.asteria.mc.webapi.util.configuration.ConfigurationException;
import com.pelvonia.asteria.mc.webapi.util.configuration.Ifx;
import com.pelvonia.asteria.util.xml.DOMUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class McIfxProcess extends IfxProcess {

	private static final String API_PATH = "/mcapi";
	private static final String MC_PATH = "/mc";

	public static final String PARAM_PORT = "port";
	public static final String PARAM_API_TIMEOUT = "default.session.timeout";
	public static final String PARAM_MC_TIMEOUT = "default.session.timeout";

	Element _config = null;
	Element _mcapi = null;
	Element _mc = null;
	
	private Map<String, Element> _apiParams = new HashMap<String, Element>();
	private Map<String, Element> _mcParams = new HashMap<String, Element>();

	public McIfxProcess(Element element, Ifx ifx) throws ConfigurationException {

		super(element, ifx);

		_config = getWorkerParamElement("config");
		if (_config == null) {
			throw new ConfigurationException(5205, ifx.getFileName(), "config", getId());
		}

		int n = DOMUtil.getChildCount(_config, "context");
		for (int i = 0; i < n; i++) {

			Element element2 = DOMUtil.getChild(_config, "context", i);
			// Contexts with any other path are ignored; if two share a path, the later one is
			// kept.
			if (API_PATH.equals(element2.getAttribute("path"))) {
				_mcapi = element2;
			} else if (MC_PATH.equals(element2.getAttribute("path"))) {
				_mc = element2;
			}
		}

		if (_mcapi == null) {
			throw new ConfigurationException(5205, ifx.getFileName(), "context", getId());
		}

		if (_mc == null) {
			throw new ConfigurationException(5205, ifx.getFileName(), "context", getId());
		}

		for (int i = 0; i < DOMUtil.getChildCount(_mcapi, "param"); i++) {
			Element element2 = DOMUtil.getChild(_mcapi, "param", i);
			// A param name that repeats keeps only its last element in the map, though every
			// element stays in the document.
			_apiParams.put(element2.getAttribute("name"), element2);
		}

		for (int i = 0; i < DOMUtil.getChildCount(_mc, "param"); i++) {
			Element element2 = DOMUtil.getChild(_mc, "param", i);
			_mcParams.put(element2.getAttribute("name"), element2);
		}
	}

	public String getApiParam(String param) {
		return getApiParam(param, null);
	}
	
	public String getApiParam(String param, String defaultValue) {
		Element element = _apiParams.get(param);
		// A missing param yields defaultValue, so the one-argument form returns null. A param that
		// is present but empty returns whatever DOMUtil.getChildText gives, not the default.
		return element == null ? defaultValue : DOMUtil.getChildText(element);
	}

	public String getMcParam(String param) {
		return getMcParam(param, null);
	}
	
	public String getMcParam(String param, String defaultValue) {
		Element element = _mcParams.get(param);
		return element == null ? defaultValue : DOMUtil.getChildText(element);
	}
	
	public void setMcParams(String param, Object value) {
		Element element = _mcParams.get(param);
		if (element == null) {
			// The new param is created in the framework namespace and registered in _mcParams, so
			// a second call with the same name updates this element instead of adding another.
			element = _mc.getOwnerDocument().createElementNS("http://www.pelvonia.com/asteria/framework", "param");
			element.setAttribute("name", param);
			_mc.appendChild(element);
			_mcParams.put(param, element);
		}
		// String.valueOf writes numbers in decimal form, so 30 becomes "30", and a null value
		// becomes the text "null".
		DOMUtil.setChildText(element, String.valueOf(value));
	}

	public String getApiPath() {
		return API_PATH;
	}
}
