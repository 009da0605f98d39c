/*
 * Loads an XML configuration into a DOM when constructed and rewrites the port inside HSQLDB JDBC
 * URLs held in it. setPorts first reads the url property of the Struct elements named
 * asteria_internal and warp_metrics. It then walks the url properties of every Struct and rewrites
 * each one that refers to either of those URLs. Edits change only the in-memory document, and
 * write delegates to the superclass.
 */
package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.util.xml.DOMUtil;

import org.w3c.dom.Element;

/**
 * This class is used to manage Asconnections.xconf file.
 */
public class AsconnectionsXconf extends XmlConfiguration
{
    // XML Node
    private static final String ASTERIA_INTERNAL = "asteria_internal";
    private static final String ELEMENT_PROPERTY = "Property";

    /**
     * The port is taken as the five characters right after this prefix, so a URL is only split
     * correctly if it starts with the prefix and carries a five-digit port.
     */
    private static final String ASTERIA_INTERNAL_URL_PREFIX = "jdbc:hsqldb:hsql://localhost:"; //$NON-NLS-N$
    private static final String FLOW_METRICS_DATABASE_URL_PREFIX = "jdbc:hsqldb:hsql://localhost:"; //$NON-NLS-N$
    
    /**
     * Document element of the parsed file, set by parse during construction and walked by
     * setPorts.
     */
    private Element _root = null;
    
    /**
     * Constructor.
     * @param filename filename Configuration File Name
     * @throws ConfigurationException Processing exception occurred
     */
    public AsconnectionsXconf(String filename) throws ConfigurationException
    {
        super(filename);
        
        // _root is set here, before any caller can reach setPorts, which dereferences it.
        parse();
    }

    /**
     * Parse xml configuration directly.
     * @throws ConfigurationException Processing exception occurred
     */
    private void parse() throws ConfigurationException
    {
        read();
        _root = getDocument().getDocumentElement();
    }
    
    @Override
    public void write() throws ConfigurationException
    {
        super.write();
    }
    
    public void setPorts(int port) throws ConfigurationException
    {
        String asteriaInternalUrl = null;
        String metricsDatabaselUrl = null;
            
        // The first pass only collects the reference URLs, so every match in the second pass is
        // compared with the URLs as they were read, not as they are being rewritten.
        int n = DOMUtil.getChildCount(_root, "Struct");
        for(int i=0; i<n; i++)
        {
            Element structElm = DOMUtil.getChild(_root, "Struct", i);

            if(structElm.getAttribute("name").equals(AsconnectionsXconf.ASTERIA_INTERNAL))
            {
                int k = DOMUtil.getChildCount(structElm, AsconnectionsXconf.ELEMENT_PROPERTY);
                for(int j=0; j<k; j++)
                {
                    Element propertyElm = DOMUtil.getChild(structElm, AsconnectionsXconf.ELEMENT_PROPERTY, j);
                    
                    if(propertyElm.getAttribute("name").equals("url"))
                    {
                        asteriaInternalUrl = DOMUtil.getChildText(propertyElm);
                        // Only the first url property of the Struct is taken; if several Structs
                        // are named asteria_internal, the last one seen wins.
                        break;
                    }
                }
            }
            
                
            if(structElm.getAttribute("name").equals("warp_metrics"))
            {
                int k = DOMUtil.getChildCount(structElm, AsconnectionsXconf.ELEMENT_PROPERTY);
                for(int j=0; j<k; j++)
                {
                    Element propertyElm = DOMUtil.getChild(structElm, AsconnectionsXconf.ELEMENT_PROPERTY, j);
                    
                    if(propertyElm.getAttribute("name").equals("url"))
                    {
                        metricsDatabaselUrl = DOMUtil.getChildText(propertyElm);
                        break;
                    }
                }
            }       
        }
        
        
        // The second pass also covers the two reference Structs, so their own URLs are rewritten.
        int n1 = DOMUtil.getChildCount(_root, "Struct");
        for(int i=0; i<n1; i++)
        {
            Element structElm = DOMUtil.getChild(_root, "Struct", i);

            int k = DOMUtil.getChildCount(structElm, AsconnectionsXconf.ELEMENT_PROPERTY);
            for(int j=0; j<k; j++)
            {
                Element propertyElm = DOMUtil.getChild(structElm, AsconnectionsXconf.ELEMENT_PROPERTY, j);
                
                if(propertyElm.getAttribute("name").equals("url"))
                {
                    String url = DOMUtil.getChildText(propertyElm);
                    // A URL matches when it is equal ignoring case, or when it starts with the
                    // reference and continues with ';'. For example, reference ".../db" matches
                    // ".../db;ifexists=true" but not ".../db2".
                    if( url.equalsIgnoreCase(asteriaInternalUrl) || 
                        (url.startsWith(asteriaInternalUrl) && url.charAt(asteriaInternalUrl.length()) == ';')  )
                    {
                        String oldPort = url.substring(ASTERIA_INTERNAL_URL_PREFIX.length(), ASTERIA_INTERNAL_URL_PREFIX.length() + "29001".length());
                        String newPort = ConfigurationUtils.calculatePort(oldPort, port);
                        
                        String newUrl = ASTERIA_INTERNAL_URL_PREFIX + newPort;
                        // Keeps everything after the old port, so the example becomes the prefix,
                        // newPort and "/db".
                        newUrl = newUrl + url.substring(ASTERIA_INTERNAL_URL_PREFIX.length() + oldPort.length());
                        DOMUtil.setChildText(propertyElm, newUrl);
                    }
                    
                    // Same rewrite for URLs matching the metrics reference, skipped when no
                    // warp_metrics url was found.
                    if( metricsDatabaselUrl != null && (url.equalsIgnoreCase(metricsDatabaselUrl) || 
                        (url.startsWith(metricsDatabaselUrl) && url.charAt(metricsDatabaselUrl.length()) == ';'))  )
                    {
                        String oldPort = url.substring(FLOW_METRICS_DATABASE_URL_PREFIX.length(), FLOW_METRICS_DATABASE_URL_PREFIX.length() + "29101".length());
                        String newPort = ConfigurationUtils.calculatePort(oldPort, port);
                        
                        String newUrl = FLOW_METRICS_DATABASE_URL_PREFIX + newPort;
                        newUrl = newUrl + url.substring(FLOW_METRICS_DATABASE_URL_PREFIX.length() + oldPort.length());
                        DOMUtil.setChildText(propertyElm, newUrl);
                    }                    
                    
                }
            } 
        }
    }
    
}
