/*
 * Caches parsed WSDL documents in one shared instance, keyed by File or URL, and builds client
 * Service objects from them. A File lookup reuses its parser only while the stored timestamp is at
 * least the file's lastModified, so an edited file is parsed again. A URL lookup reuses its parser
 * for as long as it stays cached. Both lookups and clear() synchronize on the instance, and
 * getService qualifies the service name with the parsed definition's target namespace.
 */
package com.pelvonia.asteria.webservice;

import com.pelvonia.asteria.webservice.client.Service;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.wsdl.gen.Parser;

/**
 *
 * This class is used to cache parsed WSDLs
 */
public class WSDLCache {
  private static final WSDLCache __instance;
  
  static {
    // A Service is created with WSDL caching turned off before the singleton is built; the object
    // itself is not kept.
    Service service = new Service();
    service.setCacheWSDL(false);
    __instance = new WSDLCache();
  }

  public static WSDLCache getInstance() {
    return __instance;
  }

  private Map _map;

  private WSDLCache() {
    _map = new HashMap();
  }

  public synchronized Parser getParser(File file)
                                throws ServiceException {
    Entry entry = (Entry)_map.get(file);
    if (entry != null && entry.timestamp >= file.lastModified())
      return entry.parser;

    Parser parser = new Parser();
    // Parsing a file is limited to three minutes (3 * 60 * 1000 = 180,000 ms); URL parsing below
    // sets no timeout.
    parser.setTimeout(3 * 60 * 1000L);
    try {
      parser.run(file.toURL().toString());
      _map.put(file, new Entry(file.lastModified(), parser));
      return parser;
    } catch(ServiceException e) {
      throw e;
    } catch(Exception e) {
      throw new ServiceException(e);
    }
  }

  public synchronized Parser getParser(URL url)
                                throws ServiceException {
    // The same map holds Entry values under File keys and bare Parser values under URL keys; a URL
    // key never equals a File key, so this cast meets only Parser values.
    Parser parser = (Parser)_map.get(url);
    if (parser != null)
      return parser;

    parser = new Parser();
    try {
      parser.run(url.toString());
      _map.put(url, parser);
      return parser;
    } catch(ServiceException e) {
      throw e;
    } catch(Exception e) {
      throw new ServiceException(e);
    }
  }

  public Service getService(File file, String serviceName)
                     throws ServiceException {
    Parser parser = getParser(file);
    return getService(parser, serviceName);
  }

  public Service getService(URL url, String serviceName)
                     throws ServiceException {
    Parser parser = getParser(url);
    return getService(parser, serviceName);
  }

  private Service getService(Parser parser, String serviceName)
                      throws ServiceException {
    Definition def = parser.getCurrentDefinition();
    String tns = (def == null) ? null : def.getTargetNamespace();
    return new Service(parser, new QName(tns, serviceName));
  }

  public synchronized void clear() {
    _map.clear();
  }

  private static class Entry {
    public long timestamp;
    public Parser parser;

    /**
     * Constructor for Entry.
     */
    public Entry(long timestamp, Parser parser) {
      this.timestamp = timestamp;
      this.parser = parser;
    }

  }

}
