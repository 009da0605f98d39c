package com.pelvonia.ipex.stream;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;

/**
 * The &lt;code&gt;InputStreamByFile&lt;/code&gt; class implements input stream,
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
public class InputStreamByFile extends InputStream {

  //==============================================================
  // Constants
  //==============================================================



  /**
   * This constant will always be equal to the value 0.
   */
  public final static short STDIN = 0;


  //==============================================================
  // Constructor
  //==============================================================



  /**
   * Constructs a &lt;b&gt;&lt;code&gt;InputStream&lt;/code&gt;&lt;/b&gt; from a file.
   * &lt;p&gt;
   * @param file The specified &lt;b&gt;&lt;code&gt;File&lt;/code&gt;&lt;/b&gt; to
   * get entities of XML documents.
   * see java.io.File
   */
  public InputStreamByFile( File file )
    throws FileNotFoundException
  {
    super(
      new FileInputStream( file )
    );

    // The original form keeps the path as given, and the URI form is an absolute file URL. For
    // example, "a.xml" with working directory /tmp gives file:/tmp/a.xml. If conversion fails, the
    // stream stays open with a null URI.
    _strOriginalURI = file.toString();
    try {
      _strURI = file.toURI().toURL().toString();
    } catch( MalformedURLException ex ) {
      _strURI = null;
    } catch( IllegalArgumentException ex ) {
      _strURI = null;
    }
  }

  /**
   * Constructs a &lt;b&gt;&lt;code&gt;InputStreamByFile&lt;/code&gt;&lt;/b&gt;, representing
   * an existing connection to an actual file in the file system.
   * &lt;p&gt;
   * @param fd The specified &lt;b&gt;&lt;code&gt;FileDescriptor&lt;/code&gt;&lt;/b&gt;
   * of an opened connection to a file in the underlying operating system.
   * see java.io.FileDescriptor
   */
  public InputStreamByFile( FileDescriptor fd ) {
    // A descriptor carries no name, so neither URI form is known.
    super(
      new FileInputStream( fd )
    );
    _strOriginalURI = null;
    _strURI = null;
  }

  /**
   * Constructs a &lt;b&gt;&lt;code&gt;InputStreamByFile&lt;/code&gt;&lt;/b&gt;, representing
   * an existing connection to an actual file in the file system
   * with a file name specified by the &lt;tt&gt;strFileName&lt;/tt&gt;
   * parameter in the system.
   * &lt;p&gt;
   * @param strFileName The specified &lt;tt&gt;String&lt;/tt&gt;
   * represents a &lt;b&gt;&lt;code&gt;File&lt;/code&gt;&lt;/b&gt;
   * of an opened connection to a file in the underlying operating system.
   * see java.lang.String
   */
  public InputStreamByFile( String strFileName )
    throws FileNotFoundException
  {
    super(
      new FileInputStream( strFileName )
    );

    // The path is kept as given. The resolved form follows the same rule as the File constructor,
    // and a failed conversion leaves it null while the file stays open.
    _strOriginalURI = strFileName;

    try {
      // generate a file URL and return it as an EXTERNAL URI form
      _strURI = new File( strFileName ).toURI().toURL().toString();
    } catch( MalformedURLException ex ) {
      _strURI = null;
    } catch( IllegalArgumentException ex ) {
      _strURI = null;
    }
  }

  /**
   * Constructs a &lt;b&gt;&lt;code&gt;InputStreamByFile&lt;/code&gt;&lt;/b&gt;, representing an
   * existing connection to a standard stream in the underlying operating system.
   * &lt;p&gt;
   * @param nFile The possible value is the STDIN constant
   * listed in this class for parsing.
   */
  public InputStreamByFile( short nFile )
    throws FileNotFoundException
  {
    // In Java the super call must come first, so an unknown value first passes null and is only
    // rejected afterwards by throwing FileNotFoundException.
    super(
      (nFile == STDIN) ? System.in
                               : null
    );
    if( nFile != STDIN ) {
      throw new FileNotFoundException( "Unknown standard stream" );
    }
    // Standard input has no name, so both URI forms are null.
    _strOriginalURI = null;
    _strURI	= null;
  }


}
