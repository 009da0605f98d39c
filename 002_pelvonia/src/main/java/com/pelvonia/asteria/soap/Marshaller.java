package com.pelvonia.asteria.soap;

import org.apache.soap.encoding.soapenc.SoapEncUtils;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.Bean;
import org.apache.soap.util.xml.DOMUtils;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Marshaller.
 */
public class Marshaller {

	/**
	 * This works like getItem, but a missing child or a null value is also an error.
	 */
	public static Object getItemNoNull( String inScopeEncStyle,
	XMLJavaMappingRegistry xjmr,
	SOAPContext ctx,
	Element elem,
	String tagName,
	Class oclass )
	throws IllegalArgumentException
	{
		Object o = getItem( inScopeEncStyle, xjmr, ctx, elem, tagName, oclass );
		if ( o == null )
			throw new IllegalArgumentException();
		return o;
	}
	
	/**
	* Return the unmarshalled value of the child element named
	* <code>tagName</code>, or null if there is no such child. If the value
	* cannot be unmarshalled or is not of class <code>oclass</code>, throw
	* <code>IllegalArgumentException</code>.
	*/
	public static Object getItem( String inScopeEncStyle,
	XMLJavaMappingRegistry xjmr,
	SOAPContext ctx,
	Element elem,
	String tagName,
	Class oclass )
	throws IllegalArgumentException
	{
		Element foundElem = getChildElement( elem, tagName );
		if ( foundElem == null )
			return null;
		Bean beanItem = getItemBean( inScopeEncStyle, xjmr, ctx, foundElem );
		// The class match is exact, so a subclass of oclass is rejected. A null value passes this
		// check and is returned as null.
		if ( beanItem == null || (beanItem.value != null && !beanItem.value.getClass().equals( oclass )) )
		throw new IllegalArgumentException();
		return beanItem.value;
	}
	
	public static Object getItemNoNull( String inScopeEncStyle,
	XMLJavaMappingRegistry xjmr,
	SOAPContext ctx,
	Element elem,
	String tagName )
	throws IllegalArgumentException
	{
		// This works like the typed getItem, but a missing child or a null value throws.
		Object o = getItem( inScopeEncStyle, xjmr, ctx, elem, tagName );
		if ( o == null )
			throw new IllegalArgumentException();
		return o;
	}
	
	/**
	* Return the unmarshalled value of the child element named
	* <code>tagName</code>, or null if there is no such child. If the value
	* cannot be unmarshalled, throw <code>IllegalArgumentException</code>.
	*/
	public static Object getItem( String inScopeEncStyle,
	XMLJavaMappingRegistry xjmr,
	SOAPContext ctx,
	Element elem,
	String tagName)
	throws IllegalArgumentException
	{
		Element foundElem = getChildElement( elem, tagName );
		if ( foundElem == null )
			return null;

		Bean beanItem = getItemBean( inScopeEncStyle, xjmr, ctx, foundElem );
		if ( beanItem == null )
			throw new IllegalArgumentException();
		
		return beanItem.value;
	}
	
	public static Bean getItemBean( String inScopeEncStyle, 
		XMLJavaMappingRegistry xjmr,
		SOAPContext ctx,
		Element elem ) {
		String declEncStyle = DOMUtils.getAttributeNS( elem, org.apache.soap.Constants.NS_URI_SOAP_ENV, org.apache.soap.Constants.ATTR_ENCODING_STYLE );
		// An encodingStyle on the element itself overrides the one passed in from its enclosing
		// scope.
		String actualEncStyle = declEncStyle != null ? declEncStyle : inScopeEncStyle;
	  	QName declItemType = SoapEncUtils.getTypeQName( elem );
	  	QName actualItemType = declItemType;
	  	
		return xjmr.unmarshall( actualEncStyle, actualItemType, elem, ctx );
	}
	
	/**
	* Return the child element contained inside the element.
	*/
	public static Element getChildElement( Element elem, String name ) {
		// Only direct children are searched, and the first element whose local name matches is
		// returned. The namespace is ignored. A DOM built without namespace support has null local
		// names.
		Node node = elem.getFirstChild();
		for (; node != null; node = node.getNextSibling() ) {
			if (node.getNodeType() == Node.ELEMENT_NODE &&
			((Element) node).getLocalName().equals( name ))
			return (Element) node;
		}
		return null;
	}
}
