package com.pelvonia.asteria.soap;

import com.pelvonia.asteria.iframework.res.ResourceManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * SOAP Service URL 유틸리티 클래스입니다.
 */
public class ServiceURL
{
	/**
	 * Cache keyed by file name. Only non-null URLs are stored, so a file with no SOAP settings is
	 * read again on every call. Access is guarded by the synchronized get.
	 */
	private static Map _map = new HashMap();
	
	/**
	 * SOAP 서비스의 기본 URL을 반환합니다. SOAPRouter를 통해 서비스가 동작하고 있다면 
	 * SOAP HTTP 경로를 찾아 URL을 생성합니다.
	 * 
	 * .ifx 파일에서 SOAPRouter 설정 부분을 추출하여 URL을 만듭니다.
	 * SOAP 설정이 없거나 SOAPRouter 설정이 없다면 NULL을 반환합니다.
	 * 
	 * @param filename framework 설정 파일 이름
	 * @return SOAP 서비스 URL
	 * 
	 */
	public static synchronized String get(String filename)
	{
		if(filename == null) return null;
		
		String key = filename;
		
		String url = (String)_map.get(key);
		if(url != null) return url;
		
		url = getURLFromIfx(filename);
		if(url != null) _map.put(key, url);
		
		return url;
	}
	
	private static Object getNode(Element elem, String expr)
	{
		try
		{
			XPath xpath = XPath.newInstance(expr);
			xpath.addNamespace("x", "http://www.pelvonia.com/asteria/framework");
			return xpath.selectSingleNode(elem);
		}
		catch(Exception e)
		{
			// Any XPath error is treated the same as "no match".
			return null;
		}
	}
	
	private static String getURLFromIfx(String filename)
	{
		try
		{
			Element frameworkElem = null;
			
			try(InputStream is = ResourceManager.getInstance().getResourceStreamByFileName(filename, null))
			{
				SAXBuilder builder 
					= new SAXBuilder("org.apache.xerces.parsers.SAXParser");
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            frameworkElem = builder.build(is).getRootElement();
			}
			
			// Only the first process whose accepter is SocketAccepter is used. The x prefix is
			// bound to the framework namespace in getNode.
			String xpath = "/x:framework/x:processes/x:process[x:accepter/@class='com.pelvonia.asteria.net.SocketAccepter']";	
			Element processElem = (Element)getNode(frameworkElem, xpath);
			if(processElem == null) return null;
			
			xpath = "x:accepter/x:param[@name='port']";
			Element portElem = (Element)getNode(processElem, xpath);
			if(portElem == null) return null;
			
			String scheme = "http";
			String port = portElem.getText();
			
			// 포트에 ':'가 포함되어 있으면 SSL 설정으로 간주합니다.
			int index = port.indexOf(':');
			// The text before the ':' is the port and the scheme becomes https. For example,
			// "8443:x" gives https and port "8443".
			if(index >= 0)
			{
				scheme = "https";
				port = port.substring(0, index);
			}
			
			
			xpath = "x:worker/x:param[@name='config']/x:soap";
			Element soapElem = (Element)getNode(processElem, xpath);
			// The soap element is looked up first directly under config, then under config/host.
			if(soapElem == null)
			{
				xpath = "x:worker/x:param[@name='config']/x:host/x:soap";
				soapElem = (Element)getNode(processElem, xpath);
				if(soapElem== null) return null;
			}
			String url = soapElem.getAttributeValue("path");
			
			return new StringBuilder(128).append(scheme).append("://localhost:")
					.append(port).append(url).toString();
		}
		catch(Exception e)
		{
			// Read, parse and lookup failures all return null, the same as a missing setting.
			return null;
		}
		
	}
	
	private ServiceURL() {}
}
