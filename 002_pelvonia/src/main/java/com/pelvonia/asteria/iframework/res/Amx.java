/*
 * Wraps one amx definition, which comes either from a registered ResourceFile or from a plain
 * File, and every accessor branches on _isFileOnly to pick the source. getDeployFileName,
 * getInputStream and getDocument all read the same source. getIfx reads it with a SAX AmxHandler
 * to find the ifx file name, then builds an Ifx from that name and caches it in _ifx.
 */
package com.pelvonia.asteria.iframework.res;

import com.pelvonia.asteria.iframework.configuration.AmxHandler;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.SAXUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Amx
{
  private ResourceFile _resourceFile = null;

  private File _file = null;

  private boolean _isFileOnly = false;

  private Ifx _ifx = null;

  /**
   * Constructor.
   * 
   * @param resourceFile
   */
  public Amx(ResourceFile resourceFile)
  {
    _resourceFile = resourceFile;
  }

  /**
   * Constructor.
   * 
   * @param file
   */
  public Amx(File file)
  {
    // Only the File field is set, so _resourceFile stays null and every accessor must test
    // _isFileOnly before using it.
    _file = file;
    _isFileOnly = true;
  }

  /**
   * Get the deploy file name.
   * 
   * @return
   */
  public String getDeployFileName()
  {
    if (_isFileOnly)
      return _file.getName();
    else
      return _resourceFile.getFileName();
  }

  /**
   * Get the InputStream.
   * 
   * @return The InputStream.
   * @throws IOException
   */
  public InputStream getInputStream() throws IOException
  {
    if (_isFileOnly)
      return new FileInputStream(_file);
    // A registered amx is looked up by its resource name through the ResourceManager singleton,
    // not read directly from the ResourceFile.
    return ResourceManager.getInstance().getResourceStream(
      _resourceFile.getName(), null);
  }

  public Document getDocument()
  {
    try
    {
      if (_isFileOnly)
      {
        DOMUtil domUtil = DOMUtil.newInstance();
        return domUtil.parse(new FileInputStream(_file));
      }
      else
        return ResourceManager.getInstance().getResourceDocument(
          _resourceFile.getName());
    }
    catch (IOException | ProcessorException e)
    {
      // An I/O or parse failure is only printed, so callers receive null and must check for it.
      e.printStackTrace();
    }

    return null;
  }

  /**
   * ifx file gets.
   * 
   * @return
   * @throws SAXException
   * @throws IOException
   * @throws FileNotFoundException
   */
  public Ifx getIfx() throws FileNotFoundException, IOException, SAXException
  {
    // memory data search.
    if (_ifx != null)
      return _ifx;

    // ifx file prepare.
    SAXUtil util = SAXUtil.newInstance();
    AmxHandler handler = new AmxHandler();

    XMLReader reader = util.newXMLReader();
    reader.setContentHandler(handler);

    // Try-with-resources closes the amx stream whether parsing succeeds or fails, and parse errors
    // propagate to the caller of getIfx.
    try (InputStream amxInputStream = this.getInputStream())
    {
      // amx file XML parse.
      reader.parse(util.getInputSource(amxInputStream));
      String ifxFileName = handler.getIfxFileName();

      // When no ifx name is found, nothing is cached, so every later call parses the amx file
      // again and returns null again.
      if (StringUtil.isEmpty(ifxFileName))
        return null;
      else
      {
        // Ifx create.
        _ifx = new Ifx(ifxFileName);
        return _ifx;
      }
    }
  }
}
