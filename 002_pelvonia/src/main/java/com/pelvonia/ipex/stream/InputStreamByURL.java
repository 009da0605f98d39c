package com.pelvonia.ipex.stream;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * The &lt;code&gt;InputStreamByURL&lt;/code&gt; class implements input stream,
 * it can support parsing of XML documents using
 * the &lt;b&gt;&lt;code&gt;parse&lt;/code&gt;&lt;/b&gt; method in the &lt;b&gt;&lt;code&gt;SAXParser&lt;/code&gt;&lt;/b&gt;
 * and &lt;b&gt;&lt;code&gt;DOMParser&lt;/code&gt;&lt;/b&gt; functions as well
 * as determining the character encoding of entities and converting
 * the characters of entities to UTF-16 encoding.
 * &lt;p&gt;
 * To enable the input stream to detect character encoding
 * of entities and support parsing of XML documents,
 * the character encoding must be:
 * &lt;ul&gt;
 * &lt;li&gt;the BOM (Byte Order Mark) character, which is
 * a big-endian special character &lt;b&gt;0xFEFF&lt;/b&gt; in UTF-16 encoding&lt;/li&gt;
 * &lt;li&gt;the Byte-Order-Mark encoding scheme, which is based on the
 * definition given in the XML specification&lt;/li&gt;
 * &lt;li&gt;the character encoding information in the XML text declaration
 * (e.g., &lt;b&gt;&amp;lt;?xml version='1.0' encoding="UTF-8"?&amp;gt;&lt;/b&gt;)&lt;/li&gt;
 * &lt;/ul&gt;
 * &lt;p&gt;
 * @see com.pelvonia.ipex.parser.SAXParser
 * @see com.pelvonia.ipex.parser.DOMParser
 */
public class InputStreamByURL extends InputStream {


  //==============================================================
  // Constructor
  //==============================================================



  /**
   * Constructs an &lt;b&gt;&lt;code&gt;InputStreamByURL&lt;/code&gt;&lt;/b&gt; from a
   * &lt;b&gt;&lt;tt&gt;String&lt;/tt&gt;&lt;/b&gt; represents an absoulte URL for a file
   * specified by the &lt;tt&gt;strURL&lt;/tt&gt; to get entities of XML document.
   * &lt;p&gt;
   * @param strURL The specified URI locator to get entities of XML documents.
   * @exception IOException if an I/O error occurs.
   */
  public InputStreamByURL( String strURL )
    throws MalformedURLException, IOException
  {
    // strURL must be an absolute URI. A relative one makes toURL throw, which getUrl reports as
    // MalformedURLException. Both URI fields keep the string as given.
    super(
      getUrl( strURL ).openStream()
    );
    _strOriginalURI	= strURL;
    _strURI 		= strURL;
  }

  /**
   * Constructs an &lt;b&gt;&lt;code&gt;InputStreamByURL&lt;/code&gt;&lt;/b&gt; from a
   * &lt;b&gt;&lt;tt&gt;String&lt;/tt&gt;&lt;/b&gt; represents an absoulte URL for a file
   * specified by the &lt;tt&gt;strURL&lt;/tt&gt;, and a base URI string specified
   * by the &lt;tt&gt;strBaseURL&lt;/tt&gt; parameter to get entities of XML document.
   * &lt;p&gt;
   * @param strURL The specified URI locator to get entities of XML documents.
   * @param strBaseURL The base URI string that used by relative URL to
   * locate a file in the underlying operating system.
   * @exception IOException if an I/O error occurs.
   */
  public InputStreamByURL( String strURL, String strBaseURL )
    throws MalformedURLException, IOException
  {
    // The resolved URL is computed twice, once to open and once to record, and both calls give the
    // same result. The base must end in a slash to keep its last segment: file:/home/u/ with
    // doc.xml gives file:/home/u/doc.xml, but file:/home/u gives file:/home/doc.xml.
    super(
      getUrl( strBaseURL, strURL ).openStream()
    );
    // The original form is the reference as given, and the URI form is the resolved absolute one.
    _strOriginalURI	= strURL;
    _strURI		= getUrl( strBaseURL, strURL ).toString();
  }

  /**
   * Constructs an &lt;b&gt;&lt;code&gt;InputStreamByURL&lt;/code&gt;&lt;/b&gt; from a
   * &lt;b&gt;&lt;tt&gt;String&lt;/tt&gt;&lt;/b&gt; represents an absoulte URL for a file
   * specified by the &lt;tt&gt;strURL&lt;/tt&gt;, and a base URI reference specified
   * by the &lt;tt&gt;baseURL&lt;/tt&gt; parameter to get entities of XML document.
   * &lt;p&gt;
   * @param strURL The specified URI locator to get entities of XML documents.
   * @param baseURL The base URI reference that used by relative URL to
   * locate a file in the underlying operating system.
   * @exception IOException if an I/O error occurs.
   */
  public InputStreamByURL( String strURL, URI baseURL )
    throws MalformedURLException, IOException
  {
    // This works like the string-base form, except that the base is already parsed.
    super(
      getUrl( baseURL, strURL ).openStream()
    );
    _strOriginalURI	= strURL;
    _strURI 		= getUrl( baseURL, strURL ).toString();
  }

  /**
   * Constructs an &lt;b&gt;&lt;code&gt;InputStreamByURL&lt;/code&gt;&lt;/b&gt; from a
   * &lt;b&gt;&lt;tt&gt;URL&lt;/tt&gt;&lt;/b&gt; object for a file specified by the
   * &lt;tt&gt;url&lt;/tt&gt; to get entities of XML document.
   * &lt;p&gt;
   * @param url The specified URI locator to get entities of XML documents.
   * @exception IOException if an I/O error occurs.
   */
  public InputStreamByURL( URL url )
    throws IOException
  {
    super(
      url.openStream()
    );
    // Both forms are the URL's string, as there is nothing to resolve.
    _strOriginalURI = _strURI = url.toString();
  }

  /**
   * Constructs an &lt;b&gt;&lt;code&gt;InputStreamByURL&lt;/code&gt;&lt;/b&gt;
   * from a URL specified by the &lt;tt&gt;strProtocol&lt;/tt&gt;, &quot;&lt;b&gt;:&lt;/b&gt;&quot;, &quot;&lt;b&gt;//&lt;/b&gt;&quot;,
   * &lt;tt&gt;strHost&lt;/tt&gt;, &quot;&lt;b&gt;:&lt;/b&gt;&quot;, &lt;tt&gt;nPort&lt;/tt&gt;, &lt;tt&gt;strPath&lt;/tt&gt;
   * &lt;p&gt;
   * @param strProtocol The specified protocol to get files in underlying
   * operating system, such as http or https.
   * @param strHost The specified host to allow using the specified protocol to
   * get files。
   * @param nPort The specified port (allocated port numbers are stored in
   * Internet Assigned Numbers Authority(IANA)) to get files by using the
   * specified protocol.
   * @param strPath The specified path to locate the file in the
   * underlying operating system.
   * @exception IOException if an I/O error occurs.
   */
  public InputStreamByURL( String strProtocol, String strHost, int nPort, String strPath )
    throws MalformedURLException, IOException
  {
    // The multi-part URI constructor quotes illegal characters, so a space in the path is opened
    // as %20. A port of -1 leaves the port out, and a non-empty path must start with a slash.
    super(
      getUrl( strProtocol, strHost, nPort, strPath ).openStream()
    );
    // Both forms hold the built URL, since there is no caller string to keep.
    _strOriginalURI	= getUrl( strProtocol, strHost, nPort, strPath ).toString();
    _strURI 		= getUrl( strProtocol, strHost, nPort, strPath ).toString();
  }

  /**
   * Constructs an &lt;b&gt;&lt;code&gt;InputStreamByURL&lt;/code&gt;&lt;/b&gt;
   * from a URL specified by the &lt;tt&gt;strProtocol&lt;/tt&gt;, &quot;&lt;b&gt;://&lt;/b&gt;&quot;,
   * &lt;tt&gt;strHost&lt;/tt&gt;, &quot;&lt;b&gt;/&lt;/b&gt;&quot;, &lt;tt&gt;strPath&lt;/tt&gt;
   * &lt;p&gt;
   * @param strProtocol The specified protocol to get files in underlying
   * operating system, such as http or https.
   * @param strHost The specified host to allow using the specified protocol to
   * get files。
   * @param strPath The specified path to locate the file in the underlying
   * operating system.
   * @exception IOException if an I/O error occurs.
   */
  public InputStreamByURL( String strProtocol, String strHost, String strPath )
    throws MalformedURLException, IOException
  {
    // This works like the form above without a port, so the scheme's default port applies.
    super(
      getUrl( strProtocol, strHost, strPath ).openStream()
    );
    _strOriginalURI	= getUrl( strProtocol, strHost, strPath ).toString();
    _strURI 		= getUrl( strProtocol, strHost, strPath ).toString();
  }


  //==============================================================
  // Methods for building URLs
  //==============================================================



  private static URL getUrl( String strPath )
    throws MalformedURLException
  {
    // Every getUrl turns URI syntax errors and IllegalArgumentException into
    // MalformedURLException, an IOException. Callers can therefore handle every failure in their
    // IOException catch.
    try {
      return new URI(
        strPath
      ).toURL();
    } catch( URISyntaxException ex ) {
      throw new MalformedURLException( ex.toString() );
    } catch( IllegalArgumentException ex ) {
      throw new MalformedURLException( ex.toString() );
    }
  }

  /**
   * Resolution follows URI rules: an absolute strRelPath replaces the base, and "../" segments are
   * removed against it. For example, file:/a/b/ with ../c.xml gives file:/a/c.xml.
   */
  private static URL getUrl( String strAbsPath, String strRelPath )
    throws MalformedURLException
  {
    try {
      return new URI(
        strAbsPath
      ).resolve( strRelPath ).toURL();
    } catch( URISyntaxException ex ) {
      throw new MalformedURLException( ex.toString() );
    } catch( IllegalArgumentException ex ) {
      throw new MalformedURLException( ex.toString() );
    }
  }

  /**
   * The base is already a URI, so only a bad reference can fail, and it does so as
   * IllegalArgumentException.
   */
  private static URL getUrl( URI absUri, String strRelPath )
    throws MalformedURLException
  {
    try {
      return absUri.resolve(
        strRelPath
      ).toURL();
    } catch( IllegalArgumentException ex ) {
      throw new MalformedURLException( ex.toString() );
    }
  }

  private static URL getUrl( String strProtocol, String strHost, int nPort, String strPath )
    throws MalformedURLException
  {
    try {
      return new URI(
        strProtocol, null, strHost, nPort, strPath, null, null
      ).toURL();
    } catch( URISyntaxException ex ) {
      throw new MalformedURLException( ex.toString() );
    } catch( IllegalArgumentException ex ) {
      throw new MalformedURLException( ex.toString() );
    }
  }

  private static URL getUrl( String strProtocol, String strHost, String strPath )
    throws MalformedURLException
  {
    try {
      return new URI(
        strProtocol, strHost, strPath, null
      ).toURL();
    } catch( URISyntaxException ex ) {
      throw new MalformedURLException( ex.toString() );
    } catch( IllegalArgumentException ex ) {
      throw new MalformedURLException( ex.toString() );
    }
  }


}
