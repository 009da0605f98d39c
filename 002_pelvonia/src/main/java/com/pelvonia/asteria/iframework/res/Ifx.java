/*
 * Reads an ifx XML file once, at construction, by fetching it by file name through the
 * ResourceManager and parsing it with a SAX IfxHandler. It keeps only the log configuration file
 * name that the handler found, which getLogConfFileName returns later.
 */
package com.pelvonia.asteria.iframework.res;

import com.pelvonia.asteria.iframework.configuration.IfxHandler;
import com.pelvonia.asteria.util.xml.SAXUtil;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Ifx
{
  private String _fileName = null;

  private String _logFileName = null;

  public Ifx(String fileName)
  {
    _fileName = fileName;

    SAXUtil ifxSaxUtil = SAXUtil.newInstance();
    IfxHandler ifxHandler = new IfxHandler();

    XMLReader ifxReader = ifxSaxUtil.newXMLReader();
    ifxReader.setContentHandler(ifxHandler);

    try (InputStream ifxInputStream = ResourceManager.getInstance()
      .getResourceStreamByFileName(_fileName, null))
    {
      // ifx file XML parse.
      ifxReader.parse(ifxSaxUtil.getInputSource(ifxInputStream));

      _logFileName = ifxHandler.getLogConfFileName();
    }
    catch (IOException | SAXException e)
    {
      // On a read or parse failure, the object is still built and getLogConfFileName returns null.
      e.printStackTrace();
    }
  }

  /**
   * The log information of the file name.
   * 
   * @return The log information about the file name.
   */
  public String getLogConfFileName()
  {
    return _logFileName;
  }
}
