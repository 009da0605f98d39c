/*
 * Reads the "config" worker parameter of a process definition, picks its "context" children whose
 * path attribute is "/mcapi" or "/mc", and indexes each context's "param" children by their name
 * attribute. The constructor does all lookups up front and fails with error 5205 when config or
 * either context is absent, so every accessor can rely on both contexts being present. Getters
 * read a param's text from those maps, and the setter writes into the live DOM of the "/mc"
 * context while keeping its map in step.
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
    
    public static final String PARAM_PORT               = "port";
    public static final String PARAM_API_TIMEOUT        = "default.session.timeout";
    public static final String PARAM_MC_TIMEOUT        = "default.session.timeout";

    Element _config         = null;
    Element _mcapi          = null;
    Element _mc             = null;

    private Map<String, Element> _apiParams = new HashMap<>();
    private Map<String, Element> _mcParams  = new HashMap<>();

    /**
     * Later matches overwrite earlier ones: if two contexts share a path, the last one found is
     * used, and the same holds for params that share a name within a context.
     */
    public McIfxProcess(Element process, Ifx ifx) throws ConfigurationException {
        super(process, ifx);
        // config
        _config = getWorkerParamElement("config");
        if (_config == null) {
            throw new ConfigurationException(5205, ifx.getFileName(), "config", getId());
        }
        
        // mcapi, mc
        int n = DOMUtil.getChildCount(_config, "context");
        for (int i = 0; i < n; i++) {
            Element e = DOMUtil.getChild(_config, "context", i);
            if (API_PATH.equals(e.getAttribute("path"))) {
                _mcapi = e;
            }
            else if (MC_PATH.equals(e.getAttribute("path"))) {
            	_mc = e;
            }
        }
        if (_mcapi == null) {
            throw new ConfigurationException(5205, ifx.getFileName(), "context", getId());
        }
        if (_mc == null) {
            throw new ConfigurationException(5205, ifx.getFileName(), "context", getId());
        }
        // mcapi
        for (int i = 0; i < DOMUtil.getChildCount(_mcapi, "param"); i++) {
            Element e = DOMUtil.getChild(_mcapi, "param", i);
            _apiParams.put(e.getAttribute("name"), e);
        }
        // mc
        for (int i = 0; i < DOMUtil.getChildCount(_mc, "param"); i++) {
        	Element e = DOMUtil.getChild(_mc, "param", i);
        	_mcParams.put(e.getAttribute("name"), e);
        }
    }

    public String getApiParam(String key) {
        return getApiParam(key, null);
    }

    public String getApiParam(String key, String def) {
        Element e = _apiParams.get(key);
        // The default applies only when no param of that name was indexed; a param that exists but
        // holds no text still goes to DOMUtil.getChildText.
        return e == null ? def : DOMUtil.getChildText(e);
    }
    
    public String getMcParam(String key) {
    	return getMcParam(key, null);
    }
    
    public String getMcParam(String key, String def) {
    	Element e = _mcParams.get(key);
    	return e == null ? def : DOMUtil.getChildText(e);
    }
    
    /**
     * An unknown key gets a new namespaced param element, which is appended to the "/mc" context
     * and registered in the map so later getMcParam calls see it. The value is stored through
     * String.valueOf, so a null value becomes the text "null".
     */
    public void setMcParams(String key, Object value) {
    	Element e = _mcParams.get(key);
    	if(e == null){
    		e = _mc.getOwnerDocument().createElementNS("http://www.pelvonia.com/asteria/framework", "param");
    		e.setAttribute("name", key);
    		_mc.appendChild(e);
    		_mcParams.put(key, e);
    	}
    	DOMUtil.setChildText(e, String.valueOf(value));
    }
    
    public String getApiPath() {
        return API_PATH;
    }	

    public Element getConfigElement() {
        return _config;
    }

}
