package com.pelvonia.ipex.stream;

import java.io.File;

/**
 * The &lt;code&gt;InputStreamByStream&lt;/code&gt; implements input stream,
 * it can support parsing of XML documents using
 * the &lt;b&gt;&lt;code&gt;parse&lt;/code&gt;&lt;/b&gt; method in the &lt;b&gt;&lt;code&gt;SAXParser&lt;/code&gt;&lt;/b&gt;
 * and &lt;b&gt;&lt;code&gt;DOMParser&lt;/code&gt;&lt;/b&gt; functions as well
 * as determining the character encoding of entities and converting
 * the characters of entities to UTF-16 encoding.
 * &lt;p&gt;
 * Including the XML text declaration in the XML document is optional.
 * If the text declaration is not specified, the character encoding is
 * assumed to be &lt;b&gt;UTF-16&lt;/b&gt;, as defined in the XML specification.
 * &lt;p&gt;
 * For example:
 * &lt;pre&gt;
 * import java.io.*;
 * 
 * import com.pelvonia.ipex.stream.InputStream;
 * import com.pelvonia.ipex.stream.InputStreamByStream;
 *
 * public class InRdr {
 *   public static void main( String[] args ) {
 *     try {
 *       BufferedInputStream isb = new BufferedInputStream(
 *         new FileInputStream( "xmlfile/ibm-invalid.xml" )
 *       );
 *       InputStream is = new InputStreamByStream(
 *         isb,
 *         "xmlfile/ibm-invalid.xml"
 *       );
 *      
 *       int nChar = 0;
 *       while( (nChar = is.read()) != -1 ) {
 *         System.out.print( (char)nChar );
 *       }
 *     } catch( FileNotFoundException ex ) {
 *       System.out.println(
 *         "\"xmlfile/ibm-invalid.xml\" does not exists"
 *       );
 *     } catch( IOException ex ) {
 *       ex.printStackTrace();
 *     }
 *   }
 * }
 * &lt;/pre&gt;
 * &lt;p&gt;
 * @see com.pelvonia.ipex.parser.SAXParser
 * @see com.pelvonia.ipex.parser.DOMParser
 */
public class InputStreamByStream extends InputStream {


  //==============================================================
  // Constructor
  //==============================================================



  /**
   * Constructs an &lt;b&gt;&lt;code&gt;InputStreamByStream&lt;/code&gt;&lt;/b&gt;
   * from an &lt;b&gt;&lt;code&gt;InputStream&lt;/code&gt;&lt;/b&gt; specified by the
   * &lt;tt&gt;is&lt;/tt&gt; parameter to get entities of XML documents.
   * &lt;p&gt;
   * @param is The specified &lt;b&gt;&lt;code&gt;InputStream&lt;/code&gt;&lt;/b&gt;
   * to get entities of XML documents.
   * @see java.io.InputStream
   */
  public InputStreamByStream( java.io.InputStream is ) {
    // No system identifier is given, so the URI fields are not set here. Unlike
    // InputStreamByReader, this class keeps the inherited setEncoding, so an encoding from the
    // caller is passed on.
    super(
      is
    );
  }


  /**
   * Constructs an &lt;b&gt;&lt;code&gt;InputStream&lt;/code&gt;&lt;/b&gt;
   * from an &lt;b&gt;&lt;code&gt;InputStream&lt;/code&gt;&lt;/b&gt; specified by the
   * &lt;tt&gt;is&lt;/tt&gt; parameter with a system identifier which
   * represents the entity location specified by the &lt;tt&gt;strURI&lt;/tt&gt;
   * parameter in the &lt;b&gt;&lt;code&gt;String&lt;/code&gt;&lt;/b&gt; object
   * to get entities of XML documents.
   * &lt;p&gt;
   * @param is The specified &lt;b&gt;&lt;code&gt;InputStream&lt;/code&gt;&lt;/b&gt;
   * to get entities of XML documents.
   * @param strURI A &lt;b&gt;&lt;code&gt;String&lt;/code&gt;&lt;/b&gt; object
   * representing the system identifier of the &lt;tt&gt;is&lt;/tt&gt;
   * parameter specified.
   * @see java.io.InputStream
   * @see java.lang.String
   */
  public InputStreamByStream( java.io.InputStream is, String strURI ) {
    super(
      is
    );

    // The identifier is kept verbatim. The resolved form is relative to the working directory, so
    // with user.dir /home/u, "doc.xml" gives file:/home/u/doc.xml.
    _strOriginalURI	= strURI;

    try {
      // resolve the URI against the current working directory
      _strURI	= (strURI==null) ? null
                                 : new File(
                                     System.getProperty( "user.dir" )
                                   ).toURI().resolve(strURI).toString();
    } catch( Exception ex ) {
      // An identifier that resolve rejects is used as given.
      _strURI	= strURI;
    }
  }


}
