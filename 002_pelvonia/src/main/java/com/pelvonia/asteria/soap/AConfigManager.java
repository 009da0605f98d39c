/*
 * Keeps the SOAP server's registry of deployed services in step with an XML descriptor file.
 * loadRegistry gets the file name from createDSFilename, parses the file with external entities
 * turned off, and turns each service element into a DeploymentDescriptor through readDD. It stores
 * the descriptors in the inherited dds table, keyed by service id. saveRegistry writes every entry
 * of dds back to the same named file through writeDD, which emits the element layout that readDD
 * accepts. The file name is cached in a static field shared by all instances, and the servlet init
 * parameter asteria.soapds can override it per call.
 */
package com.pelvonia.asteria.soap;

import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.iframework.res.ResourceNotFoundException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.soap.server.BaseConfigManager;
import org.apache.soap.server.DeploymentDescriptor;
import org.apache.soap.server.TypeMapping;
import org.apache.soap.util.ConfigManager;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of ConfigManager
 * for the Asteria Web Application.
 */
public class AConfigManager extends BaseConfigManager 
                            implements ConfigManager {

	/* DEPLOY_FILE_NAME */
	private final static String FLOW_SERVICE_CONF_SOAPDS_XCONF = "FLOW_SERVICE_CONF_SOAPDS_XCONF";
	
	/**
	 * info : scope 값(0, 1, 2)에 대응하는 이름
	 */
	private final static String[] _scopeString = {"Request", "Session", "Application"};

	/** Key of the java provider's invokeMethod in the descriptor's props. */
	private final static String INVOKE_METHOD = "invokeMethod";

	/**
	 * Returns the invokeMethod value that readDD stored in the descriptor's props, or null when no
	 * props table exists; readDD and writeDD use it to decide whether a java service may go
	 * without method elements.
	 */
	private static String invokeMethodOf(DeploymentDescriptor dd) {
		return dd.getProps() == null ? null : (String) dd.getProps().get(INVOKE_METHOD);
	}

	/**
	 * Cached registry file name shared by every instance; while null, createDSFilename fills it
	 * from the deploy configuration, and after that it stays set.
	 */
	private static String _dsfilename = null;

	/** Options are ignored. */
    public void setOptions (java.util.Hashtable options) {
    }

	/**
	 * Because createDSFilename only reads the configuration while the cache is null, a name set
	 * here before the first load is used instead of the configured one; a non-empty asteria.soapds
	 * init parameter still overrides it.
	 */
	public static synchronized void setDSFilename(String dsfilename) {
		_dsfilename = dsfilename;
	}

	/**
	 * Loads all the deployed services and their deployment data from
	 * the deployment descriptor.
	 */
	public void loadRegistry () throws org.apache.soap.SOAPException {
		// Every failure below, including the SOAPException thrown by the inner catch, lands in the
		// outer catch, so a failed load leaves an empty table rather than the previous registry,
		// and the caller gets no exception.
		dds = null;
		
		String filename = "";
		try {
			// The name is kept outside the inner try so the outer catch can print it; if resolving
			// the name fails, the message shows an empty name.
			filename = createDSFilename();
            Document doc = null;
            Element root = null;

            // Parse the file into a DOM
            try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

				dbf.setNamespaceAware(true);
				try {
					// With both features off, entities declared outside the document are not
					// fetched or expanded; a parser that rejects the features is still used as
					// configured.
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException pce) {
					// parser does not support these features
				}
	
				DocumentBuilder builder = dbf.newDocumentBuilder();
				// try-with-resources closes the resource stream as soon as parsing ends, whether
				// or not parse succeeds.
				try (InputStream is = ResourceManager.getInstance().getResourceStreamByFileName(filename, null);) {
					doc = builder.parse(is);
				}

				root = doc.getDocumentElement();
			} catch(Exception e) {
				e.printStackTrace();
				throw new org.apache.soap.SOAPException(org.apache.soap.Constants.FAULT_CODE_SERVER, e.getMessage());
			}

			// Get the list of deployer elements
			NodeList deploymentElements = root.getElementsByTagName("service");
			// getElementsByTagName searches all descendants, so service elements at any depth
			// under the root are collected, not only its direct children.
			int count = deploymentElements.getLength();
			
			dds = new Hashtable<>();

			// Loop building each DD from the XML
			for (int i = 0; i < count; i++) {
				Element deploymentElement = (Element) deploymentElements.item(i);
			
				DeploymentDescriptor dd = readDD(deploymentElement);
				String id = dd.getID();
				// A later service with the same id replaces an earlier one. An
				// IllegalArgumentException from readDD on any single service aborts the whole
				// loop, so one malformed service empties the registry.
				dds.put(id, dd);
			}
		} 
		 catch( Exception e ) {
			e.printStackTrace();
			dds = new Hashtable<>();
			System.err.println("SOAP Service Manager: Unable to read '" + filename + "': assuming fresh start");
		}
	}

	/**
	 * Save the deployment descriptor for this to the configuration
	 * file.
	 */
	public void saveRegistry () throws org.apache.soap.SOAPException {
		try {
			// WAS path
			File dsFile = ResourceManager.getInstance().getDeployFileByFileName(createDSFilename());
			
			// FileOutputStream truncates the file, so the registry is rewritten from scratch; the
			// utf-8 writer matches the encoding named in the XML declaration below.
			PrintWriter pw = new PrintWriter( new OutputStreamWriter(new FileOutputStream( dsFile ), "utf-8" ));
			// Hashtable enumeration order is unspecified, so services are written in no particular
			// order; readDD keys them by id, so order does not matter on reload.
			Enumeration e = dds.elements();
			
			pw.println( "<?xml version=\"1.0\" encoding=\"utf-8\"?>" );
			pw.println( "<deployedServices>" );
			pw.println();

			while ( e.hasMoreElements() ) {
				DeploymentDescriptor dd = (DeploymentDescriptor) e.nextElement();
				writeDD(dd, pw);
				pw.println();
			}
		
			pw.println( "</deployedServices>" );
			pw.close();
		} catch ( Exception e) {
			// Any failure, from resolving the file to writing a descriptor, surfaces as a server
			// SOAPException that carries the original message.
			throw new org.apache.soap.SOAPException(org.apache.soap.Constants.FAULT_CODE_SERVER, "Error saving services registry: " + e.getMessage());
		}
	}
	
	/**
	 * Get the file to use for the deployed-service registry.
	 *
	 * First this checks if the default has been set via setDSFilename,
	 * otherwise it is read from the deploy configuration.
	 * The servlet context parameter <code>asteria.soapds</code>
	 * overrides it when present.
	 */
	private String createDSFilename() throws ResourceNotFoundException {
		
		// On the first call with nothing preset, the name is read from the deploy configuration
		// under the FLOW_SERVICE_CONF_SOAPDS_XCONF key; every later call reuses the cached value.
		if(_dsfilename == null) {
			// 프로젝트 배포 공통 정보에서 파일 이름을 읽어온다.
			_dsfilename = ResourceManager.getInstance().getDeployFileName(FLOW_SERVICE_CONF_SOAPDS_XCONF);
		}
		String ds = _dsfilename;

		// context is the inherited servlet context. The init parameter replaces the name for this
		// call only and does not change the cache.
		if (context != null) {
			String paramds = context.getInitParameter("asteria.soapds");
			if (paramds != null && paramds.length() != 0)
				ds = paramds;
		}

		return ds;
	}

	/**
	 * DeploymentDescriptor를 XML로 읽어들인다.
	 */
	private DeploymentDescriptor readDD(Element root) throws IllegalArgumentException {
		// check the root element (service)
		if ( root==null || !root.getTagName().equals("service")) {
			// Each validation failure in readDD throws an IllegalArgumentException without a
			// message.
			throw new IllegalArgumentException();
		}
		DeploymentDescriptor dd = new DeploymentDescriptor();

		// ID (service id)
		String id = root.getAttribute( "id" );
		// DOM getAttribute returns an empty string for a missing attribute, so the length check is
		// what rejects a service without an id.
		if (id == null || id.length() == 0) {
			throw new IllegalArgumentException();
		}
		dd.setID( id );

		// Service Type (the 'type' attribute of the service element)
		String serviceTypeString = root.getAttribute( "type" );
		// Only the exact value "message" marks a message service; any other value, or none, leaves
		// the descriptor's default type.
		if (serviceTypeString != null && serviceTypeString.equals("message")) {
			dd.setServiceType( org.apache.soap.server.DeploymentDescriptor.SERVICE_TYPE_MESSAGE );
		}

		// Service Provider (child element of service)
		NodeList nl = root.getElementsByTagName("provider");
		// Because this is a descendant search, the service subtree must contain exactly one
		// provider element; zero or several are rejected.
		if ( nl==null || nl.getLength() != 1 ) {
			throw new IllegalArgumentException();
		}

		Element providerElement = (Element) nl.item(0);
		
		String typeString = providerElement.getAttribute( "type" );
		// A missing scope gives an empty string, which falls through to the Request default below.
		String scopeString = providerElement.getAttribute( "scope" );
		
		if (typeString == null || typeString.length() == 0) {
			throw new IllegalArgumentException();
		}
		
		// Provider Type
		if ( typeString.equals( "java" ) ) {
			dd.setProviderType( org.apache.soap.server.DeploymentDescriptor.PROVIDER_JAVA );
			// Java : Class, IsStatic, InvokeMethod
			nl = providerElement.getElementsByTagName( "java" );
			if ( nl==null || nl.getLength() != 1 ) {
				throw new IllegalArgumentException();
			}

			Element javaElement = (Element) nl.item(0);

			// class
			String classString = javaElement.getAttribute( "class" );
			if (classString == null || classString.length() == 0) {
				throw new IllegalArgumentException();
			}
			dd.setProviderClass( classString );

			// static
			String staticString = javaElement.getAttribute( "static" );
			// Any value other than exactly "true", including a missing attribute or "TRUE", yields
			// false.
			boolean isStatic = false;
			if (staticString != null) {
				if (staticString.equals("true")) {
					isStatic = true;
				} else if (staticString.equals("false")) {
					isStatic = false;
				}
			}
			dd.setIsStatic( isStatic );

			// invokeMethod
			String invokeMethodString = javaElement.getAttribute( "invokeMethod" );
			if (invokeMethodString != null && invokeMethodString.length() != 0) {
				// The props table is created only when needed, and the value is stored under
				// INVOKE_METHOD, where invokeMethodOf and writeDD read it back.
				if (dd.getProps() == null) dd.setProps(new Hashtable<>());
				dd.getProps().put( INVOKE_METHOD, invokeMethodString );
			}
		} else if (typeString.equals("script")) {
			nl = providerElement.getElementsByTagName( "script" );
			if ( nl==null || nl.getLength() != 1 ) {
				throw new IllegalArgumentException();
			}
			
			Element scriptElement = (Element) nl.item(0);
			
			// language
			String languageString = scriptElement.getAttribute( "language" );
			if (languageString == null || languageString.length() == 0) {
				throw new IllegalArgumentException();
			}
			dd.setScriptLanguage( languageString );

			// source
			String sourceString = scriptElement.getAttribute( "source" );
			// A non-empty source attribute makes the provider a script file. Otherwise the script
			// body is the concatenated text and CDATA children of the script element.
			if (sourceString != null && sourceString.length() != 0) {
				// SCRIPT-FILE
				dd.setProviderType( org.apache.soap.server.DeploymentDescriptor.PROVIDER_SCRIPT_FILE );
				dd.setScriptFilenameOrString( sourceString );
			} else {
				// SCRIPT-STRING
				dd.setProviderType( org.apache.soap.server.DeploymentDescriptor.PROVIDER_SCRIPT_STRING );
				dd.setScriptFilenameOrString( getChildCharacterData( scriptElement ) );
			}
		} else {
			// any other type names the service class of a user-defined provider
			dd.setProviderType((byte) 3);
			// The type attribute itself is kept as the service class; writeDD writes it back as
			// the provider type for code 3, so such a service survives a save and reload.
			dd.setServiceClass(typeString);
		}
		
		// Provider Scope
		if(scopeString.equals("Request")) {
			// These three names match _scopeString, which writeDD indexes by scope value, so a
			// saved scope reads back unchanged; any other name becomes Request.
			dd.setScope(org.apache.soap.server.DeploymentDescriptor.SCOPE_REQUEST);
		} else if(scopeString.equals("Session")) {
			dd.setScope(org.apache.soap.server.DeploymentDescriptor.SCOPE_SESSION);
		}else if(scopeString.equals("Application")) {
			dd.setScope(org.apache.soap.server.DeploymentDescriptor.SCOPE_APPLICATION);
		}else {
			dd.setScope(org.apache.soap.server.DeploymentDescriptor.SCOPE_REQUEST);
		}

		// Service Methods
		nl = providerElement.getElementsByTagName( "method" );
		// A provider needs method elements or an invokeMethod. Script and other provider types
		// never set invokeMethod, so they need at least one method element.
		if ((nl == null || nl.getLength() == 0) &&
			invokeMethodOf(dd) == null) {
			throw new IllegalArgumentException();
		}
		
		if ( nl != null && nl.getLength() > 0 ) {
			// The first pass counts named methods to size the array and the second fills it,
			// skipping empty names. For example, names "a", "" and "b" give methodCount 2 and
			// methods {"a", "b"}.
			int methodCount = 0;
			for (int i = 0; i < nl.getLength(); i++) {
				org.w3c.dom.Element methodElement =
				(org.w3c.dom.Element) nl.item(i);
				String nameString = methodElement.getAttribute( "name" );
				if (nameString != null && nameString.length() != 0) {
					methodCount++;
				}
			}
			// Method elements that all lack a name count as none, so the same rule applies as when
			// no method element exists.
			if ( methodCount == 0 && invokeMethodOf(dd) == null ) {
				throw new IllegalArgumentException();
			}
			if ( methodCount > 0 ) {
				String[] methods = new String [methodCount];
				int methodsPosition = 0;
				for (int i = 0; i < nl.getLength(); i++) {
					org.w3c.dom.Element methodElement = (org.w3c.dom.Element) nl.item(i);
					String nameString = methodElement.getAttribute( "name" );
					if (nameString != null && nameString.length() != 0) {
						methods[ methodsPosition ] = nameString;
						methodsPosition++;
					}
				}
				dd.setMethods( methods );
			}
		}

		// Fault Listener(s) (child element of service)
		nl = root.getElementsByTagName("faultListener");
		// A service without faultListener elements gets an empty array rather than null.
		String [] faultListeners = new String [nl.getLength()];
			for ( int i = 0; i < nl.getLength(); i++ ) {
			    faultListeners[i] = getChildCharacterData( (Element) nl.item(i) );
			}
		
		dd.setFaultListener(faultListeners);

		// Mappings
		nl = root.getElementsByTagName("mappings");
		// At most one mappings element is allowed; with none, the descriptor's mappings are left
		// unset.
		if ( nl != null && nl.getLength() > 1 )
			throw new IllegalArgumentException();
		if ( nl.getLength() == 1 ) {
			Element mappingsElement = (Element) nl.item(0);

			String encodingStyleString = null;
		
			nl = mappingsElement.getElementsByTagName("map");
			if (nl != null && nl.getLength() != 0) {
				TypeMapping[] tms = new TypeMapping[ nl.getLength() ];
				for (int i = 0; i < nl.getLength(); i++) {
					Element mapElement = (Element) nl.item(i);
					String qnameString = mapElement.getAttribute( "qname" );
					String javaTypeString = mapElement.getAttribute( "javaType" );
					String serializerClassString = mapElement.getAttribute( "serializerClass" );
					String deserializerClassString = mapElement.getAttribute( "deserializerClass" );
					encodingStyleString = mapElement.getAttribute( "encodingStyle" );

					// All five map attributes are required, and an empty value counts as missing.
					if (qnameString == null || qnameString.length() == 0 ||
						encodingStyleString == null || encodingStyleString.length() == 0 ||
						javaTypeString == null || javaTypeString.length() == 0 ||
						serializerClassString == null ||serializerClassString.length() == 0 ||
						deserializerClassString == null || deserializerClassString.length() == 0) {
						throw new IllegalArgumentException();
					}

					// The qname is split at the first colon; for example, "x:Item" gives prefix
					// "x" and local part "Item". A qname without a colon makes substring throw,
					// which also aborts the load.
					int pos = qnameString.indexOf( ':' );
					String prefixString = qnameString.substring( 0, pos );
					String localPart = qnameString.substring( pos+1 );
					String nsURI = null;
					// The prefix is looked up only among xmlns declarations on this map element
					// itself, not on its ancestors; this works because the factory was made
					// namespace-aware.
					org.w3c.dom.Attr xnsattr = mapElement.getAttributeNodeNS("http://www.w3.org/2000/xmlns/", prefixString);
					if (xnsattr == null) {
						throw new IllegalArgumentException();
					}
					
					nsURI = xnsattr.getNodeValue();
					
					if ( nsURI == null || nsURI.length() == 0 ) {
						throw new IllegalArgumentException();
					}

					tms[i] = new TypeMapping( encodingStyleString,
					new org.apache.soap.util.xml.QName( nsURI, localPart ), 
					javaTypeString, serializerClassString, deserializerClassString);
				}
				dd.setMappings( tms );
			}
		}
		
		return dd;
	}

	/**
	 * Write the XML form of the deployment descriptor.
	 */
	private void writeDD(DeploymentDescriptor dd, Writer writer) {
		// Output goes straight to the caller's writer, which saveRegistry closes after the last
		// service.
		PrintWriter pw = new PrintWriter( writer );
		String providerTypeString = null;

		// This is the inverse of readDD's type mapping. Script-file and script-string descriptors
		// both become "script", and readDD tells them apart again by the source attribute.
		if (dd.getProviderType() == org.apache.soap.server.DeploymentDescriptor.PROVIDER_JAVA) {
			providerTypeString = "java";
		} else if(dd.getProviderType() == 3) {
			providerTypeString = dd.getServiceClass();
		} else {
			providerTypeString = "script";
		}
		
		pw.println( "<service id=\"" + dd.getID() + "\">" );
		// The scope value indexes _scopeString directly, so it must be 0, 1 or 2; readDD only ever
		// sets one of the three scope constants.
		pw.println( "  <provider type=\"" + providerTypeString + "\" scope=\"" + _scopeString[dd.getScope()] + "\">");

		String[] methods = dd.getMethods();
		for (int i = 0; methods != null && i < methods.length; i++) {
			pw.println( "    <method name=\"" + methods[i] + "\"/>" );
		}
		
		if (dd.getProviderType() == org.apache.soap.server.DeploymentDescriptor.PROVIDER_JAVA) {
			// The java element follows the method elements; readDD finds both by tag name, so
			// their order within the provider does not matter.
			pw.print( "    <java class=\"" + dd.getProviderClass() + "\" static=\"" + (dd.getIsStatic() ? "true" : "false") + "\"" );
			if (invokeMethodOf(dd) != null) {
				pw.print( " invokeMethod=\"" + invokeMethodOf(dd) + "\"" );
			}
			pw.println( "/>" );
		} else if (dd.getProviderType() == org.apache.soap.server.DeploymentDescriptor.PROVIDER_SCRIPT_FILE ||
		dd.getProviderType() == org.apache.soap.server.DeploymentDescriptor.PROVIDER_SCRIPT_STRING) {
			pw.print( "    <script language=\"" + dd.getScriptLanguage() + "\"" );
			if (dd.getProviderType() == org.apache.soap.server.DeploymentDescriptor.PROVIDER_SCRIPT_FILE) {
				pw.println( " source=\"" + dd.getScriptFilenameOrString() + "\"/>" );
			} else {
				pw.println( ">" );
				pw.println( "      <![CDATA[" );
				pw.println( dd.getScriptFilenameOrString() );
				pw.println( "      ]]>" );
				pw.println( "    </script>" );
			}
		}else if (dd.getProviderType() == 3) {			 
			// The class is written only when it is set; readDD never sets a provider class for
			// this type, so reloaded services of this type omit it.
			if(dd.getProviderClass() != null) {
				pw.println( "    <java class=\"" + dd.getProviderClass() + "\" static=\"" + (dd.getIsStatic() ? "true" : "false") + "\"/>" );
			}
		}
		pw.println( "  </provider>" );

		if (dd.getFaultListener() != null) {
			String[] faultListener = dd.getFaultListener();
			for (int i = 0; i < faultListener.length; i++) {
				pw.println( "  <faultListener>" + faultListener[i] + "</faultListener>" );
			}
		}
		
		if (dd.getMappings() != null) {
			TypeMapping tm;
			TypeMapping[] mappings = dd.getMappings();
			pw.print( "  <mappings" );
			if (dd.getDefaultSMRClass() != null) {
				pw.println( " defaultRegistryClass=\"" + dd.getDefaultSMRClass() + "\">" );
			} else
				pw.println( ">" );
		
			for (int i = 0; i < mappings.length; i++) {
				tm = mappings[i];
				// Each map declares its own xmlns:x, because readDD resolves the qname prefix only
				// from attributes on the map element itself.
				pw.print( "    <map encodingStyle=\"" + tm.encodingStyle + "\" xmlns:x=\"" +
				tm.elementType.getNamespaceURI() + "\" qname=\"x:" + tm.elementType.getLocalPart() +
				"\" javaType=\"" + tm.javaType + "\"" );
				if (tm.java2XMLClassName != null) {
					pw.print( " serializerClass=\"" + tm.java2XMLClassName + "\"" );
				}
				if (tm.xml2JavaClassName != null) {
					pw.print( " deserializerClass=\"" + tm.xml2JavaClassName + "\"" );
				}
				pw.println( "/>" );
			}
			pw.println( "  </mappings>" );
		}
		pw.println( "</service>" );
	}
	
	/**
	 * Joins only the direct text and CDATA children of the element, skipping child elements and
	 * their text. It returns null for a null element and an empty string when there is no text.
	 */
	private static String getChildCharacterData( Element elem ) {
		if (elem == null) {
			return null;
		}
		
		Node tempNode = elem.getFirstChild();
		StringBuilder strBuf = new StringBuilder();
		
		while (tempNode != null) {
			switch (tempNode.getNodeType()) {
			case Node.TEXT_NODE :
			case Node.CDATA_SECTION_NODE :
				{
					CharacterData charData = (CharacterData) tempNode;
					strBuf.append(charData.getData());
				}
				break;
			default :
				break;
			}
			tempNode = tempNode.getNextSibling();
		}
		
		return strBuf.toString();
	}
}
