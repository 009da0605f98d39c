package com.pelvonia.ipex.stream;

import java.io.File;
import java.io.Reader;

/**
 * The &lt;code&gt;InputStreamByReader&lt;/code&gt; implements input stream,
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
 * import com.pelvonia.ipex.stream.InputStreamByReader;
 *
 * public class InRdr {
 *   public static void main( String[] args ) {
 *     try {
 *       BufferedInputStream isb = new BufferedInputStream(
 *         new FileInputStream(
 *           "xmlfile/ibm-invalid.xml"
 *         )
 *       );
 *       InputStream is = new InputStreamByReader(
 *         new BufferedReader(
 *           new InputStreamReader(
 *             isb,
 *             "ASCII"
 *           )
 *         )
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
public class InputStreamByReader extends InputStream {


  //==============================================================
  // Constructor
  //==============================================================



  /**
   * Constructs an &lt;b&gt;&lt;code&gt;InputStreamByReader&lt;/code&gt;&lt;/b&gt;
   * from a &lt;b&gt;&lt;code&gt;Reader&lt;/code&gt;&lt;/b&gt; specified by the
   * &lt;tt&gt;reader&lt;/tt&gt; parameter to get entities of XML documents.
   * &lt;p&gt;
   * @param reader The specified &lt;b&gt;&lt;code&gt;Reader&lt;/code&gt;&lt;/b&gt; to
   * get entities of XML documents.
   * @see java.io.Reader
   */
  public InputStreamByReader( Reader reader ) {
    // No system identifier is given, so the URI fields are not set here.
    super(
      reader
    );
  }


  /**
   * Constructs an &lt;b&gt;&lt;code&gt;InputStreamByReader&lt;/code&gt;&lt;/b&gt;
   * from a &lt;b&gt;&lt;code&gt;Reader&lt;/code&gt;&lt;/b&gt; specified by the
   * &lt;tt&gt;reader&lt;/tt&gt; parameter with a system identifier which
   * represents the entity location specified by the &lt;tt&gt;strURI&lt;/tt&gt;
   * parameter in the &lt;b&gt;&lt;code&gt;String&lt;/code&gt;&lt;/b&gt; object
   * to get entities of XML documents.
   * &lt;p&gt;
   * @param reader The specified &lt;b&gt;&lt;code&gt;Reader&lt;/code&gt;&lt;/b&gt; to
   * get entities of XML documents.
   * @param strURI A &lt;b&gt;&lt;code&gt;String&lt;/code&gt;&lt;/b&gt; object
   * representing the system identifier of the &lt;tt&gt;reader&lt;/tt&gt;
   * parameter specified.
   * @see java.io.Reader
   * @see java.lang.String
   */
  public InputStreamByReader( Reader reader, String strURI ) {
    super(
      reader
    );

    _strOriginalURI	= strURI;

    // A null identifier leaves the resolved form null.
    try {
      // resolve the URI against the current working directory
      _strURI	= (strURI==null) ? null
                                   : new File(
                                       System.getProperty( "user.dir" )
                                     ).toURI().resolve(strURI).toString();
    } catch( Exception ex ) {
      // If the identifier is not a valid URI reference, resolve throws and the raw string is used
      // as the URI instead.
      _strURI	= strURI;
    }
  }


  //==============================================================
  // Method for encoding
  //==============================================================



  /**
   * Ignores the given encoding, since a &lt;b&gt;&lt;code&gt;Reader&lt;/code&gt;&lt;/b&gt;
   * already supplies characters.
   * &lt;p&gt;
   * @param strEncoding The encoding of current entity.
   * @return Return always &lt;tt&gt;true&lt;/tt&gt;
   */
  public boolean setEncoding( String strEncoding ) {
    // always return "true"
    return true;
  }


}
