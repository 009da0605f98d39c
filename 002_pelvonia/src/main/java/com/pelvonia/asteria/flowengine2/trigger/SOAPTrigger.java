/*
 * Describes a flow trigger fired by a SOAP call, keyed by a target object URI and a method name,
 * with an optional endpoint. It is built either from a trigger element, where url and method are
 * required, or directly from values for registration. createElement writes the same properties
 * back, and toString and getTriggerInfo render them as text. Ordering compares the base trigger
 * first, then URI, then method.
 */
package com.pelvonia.asteria.flowengine2.trigger;

import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
  * Trigger for SOAP
  */
public class SOAPTrigger extends Trigger
{
	/** SOAP関係のFlow起動におけるservice URI */
	public static final String FLOW_SOAP_URI = "urn:asteria-service-flowservice";
	
	/** 定数定義 */
	private static final String _V_ENDPOINT = "endpoint";
	/** 
	  * constructor from TriggerElement
	  */
	SOAPTrigger(ProjectId id, String flowName, Element el)
		throws TriggerException
	{
		// The base constructor runs first. Url and method must both be found, or a
		// TriggerException with code 2121 naming the missing property is thrown.
		super(Trigger.TYPE_SOAP, id, flowName, el);

		_uri = getProperty(el, "url");
		if (_uri == null)
			throw new TriggerException(2121,"url");

		_method = getProperty(el, "method");
		if (_method == null)
			throw new TriggerException(2121,"method");

		// Endpoint is optional. When it is null, it is left out of createElement, toString and
		// getTriggerInfo.
		_endpoint = getProperty(el,_V_ENDPOINT);
	}

	/**
	  * constructor.
	  * for create trigger for register
	  */
	public SOAPTrigger(ProjectId id, String flowName, String uri, String method)
	{
		// Unlike the element constructor, nothing is checked here and the endpoint starts as null.
		super(Trigger.TYPE_SOAP, id, flowName);

		_uri = uri;
		_method = method;
	}

	/**	
	  * destinationObjectURIを取得する 
	  */
	public String getTargetObjectURI()
	{
		return _uri;
	}

	/**
	  * 発行するmethodNameを取得する
	  */
	public String getMethodName()
	{
		return _method;
	}

	/**
	  * endpointを取得する
	  */
	public String getEndpoint()
	{	return _endpoint; }

	/**
	  * endpointを設定する
	  */
	public void setEndpoint(String value)
	{	_endpoint = value;}
	
	/**
	  * Triggerの情報を文字列で返す
	  */
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append(super.toString())
			.append('=')
			.append("[TargetObjectURI=")
			.append(_uri)
			.append(']')
			.append("[Method=")
			.append(_method)
			.append(']');
		if (_endpoint != null) {
			buf.append("[Endpoint=")
				.append(_endpoint)
				.append(']');
		}

		return buf.toString();
	}

	/**
	  * ProjectMapに登録するTriggerElementを作成する
	  */
	@Override
	public Element createElement(Document doc)
	{
		Element ret = super.createElement(doc);

		// Each value becomes a namespaced Property whose name attribute is the same key the
		// element constructor reads, so url, method and endpoint survive a round trip.
		Element property = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/projectmap", "Property");
		property.setAttribute("name", "url");
		DOMUtil.setChildText(property, _uri);
		ret.appendChild(property);

		property = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/projectmap", "Property");
		property.setAttribute("name", "method");
		DOMUtil.setChildText(property, _method);
		ret.appendChild(property);

		if (_endpoint != null) {
			property = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/projectmap", "Property");
			property.setAttribute("name", _V_ENDPOINT);
			DOMUtil.setChildText(property, _endpoint);
			ret.appendChild(property);
		}
		
		return ret;
	}

	/**
	  * Comparator
	  */
	@Override
	public int compareTo(Trigger o)
	{
		if (o == this)	return 0;

		//	super class の比較を行う
		int ret = super.compareTo(o);
		if (ret != 0) return ret;

		// The endpoint is not compared, so triggers that differ only in endpoint order as equal.
		SOAPTrigger t = (SOAPTrigger)o;
		
		//	destination
		ret = _uri.compareTo(t._uri);
		if (ret != 0) return ret;

		//	method
		return _method.compareTo(t._method);
	}

	@Override
	public String getTriggerInfo()
	{
		StringBuilder buf = new StringBuilder();
		// For example, URI urn:x and method run give {urn:x}run, or {urn:x}run(Endpoint=e) when an
		// endpoint e is set.
		buf.append('{')
			.append(getTargetObjectURI())
			.append('}')
			.append(getMethodName());
		if (_endpoint != null) {
			buf.append("(Endpoint=")
				.append(_endpoint)
				.append(')');
		}
		return buf.toString();
	}
	
	private String _uri = null;
	private String _method = null;
	private String _endpoint = null;

	static final long serialVersionUID = 2336359569762947663L;
	
}
