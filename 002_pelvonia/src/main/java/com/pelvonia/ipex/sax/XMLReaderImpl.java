package com.pelvonia.ipex.sax;

import com.pelvonia.ipex.parser.Parser;
import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.stream.InputStreamByReader;
import com.pelvonia.ipex.stream.InputStreamByStream;
import com.pelvonia.ipex.stream.InputStreamByURL;

import java.io.File;
import java.io.IOException;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * The &lt;code&gt;XMLReaderImpl&lt;/code&gt; class implements the &lt;b&gt;&lt;code&gt;XMLReader&lt;/code&gt;&lt;/b&gt;
 * interface defined in the &lt;b&gt;SAX 2.0&lt;/b&gt; API
 * to parse XML documents and read entities using the SAX 2.0 API.
 * &lt;p&gt;
 * @see    XMLReader
 * @see    InputSourceImpl
 */
public class XMLReaderImpl implements XMLReader {



  //==============================================================
  // Flags
  //==============================================================



  /**
   * Flag indicating whether or not external general entities are read,
   * &lt;tt&gt;false&lt;/tt&gt; by default.
   * @see    #getFeature
   * @see    #setFeature
   */
  public final static short FLAG_LOAD_EXTERNAL_GE = 1;

  /**
   * Flag indicating whether or not external parameter entities are read,
   * &lt;tt&gt;false&lt;/tt&gt; by default.
   * @see    #getFeature
   * @see    #setFeature
   */
  public final static short FLAG_LOAD_EXTERNAL_PE = 2;

  /**
   * Flag indicating whether or not element type names and attribute
   * names are composed of two parts: namespace prefix and local
   * name, &lt;tt&gt;false&lt;/tt&gt; by default.
   * @see    #getFeature
   * @see    #setFeature
   */
  public final static short FLAG_NAMESPACE_PREFIX = 4;

  /**
   * Flag indicating whether or not to report parameter entities
   * to the lexical handler.
   * &lt;tt&gt;false&lt;/tt&gt; by default.
   * @see    #getFeature
   * @see    #setFeature
   */
  public final static short FLAG_REPORT_PE = 0x0100;


  //==============================================================
  // Members
  //==============================================================



  private ContentHandler _contentHandler = null;
  /**
   * Handler and property references are null until registered. The setters store them without
   * checks, and null clears one.
   */
  private DTDHandler _pDTDHandler = null;
  private EntityResolver _entityResolver = null;
  private ErrorHandler _errorHandler = null;

  private DeclHandler _declHandler = null;
  private LexicalHandler _lexicalHandler = null;

  /**
   * Bit set of the FLAG_ constants, where 0 leaves every optional feature off. It is passed whole
   * to SAXDocumentHandler, and only FLAG_LOAD_EXTERNAL_PE is also turned into a parser flag.
   */
  private int _nFlags = 0;


  //==============================================================
  // Methods for property flags
  //==============================================================



  /**
   * Look up the value of a feature.
   * &lt;ul&gt;
   * &lt;li&gt;&lt;b&gt;namespaces&lt;/b&gt; : always return &lt;tt&gt;true&lt;/tt&gt;&lt;/li&gt;
   * &lt;li&gt;&lt;b&gt;external-general-entities&lt;/b&gt; : &lt;tt&gt;false&lt;/tt&gt; by default&lt;/li&gt;
   * &lt;li&gt;&lt;b&gt;external-parameter-entities&lt;/b&gt; : &lt;tt&gt;false&lt;/tt&gt; by default&lt;/li&gt;
   * &lt;li&gt;&lt;b&gt;namespace-prefixes&lt;/b&gt; : &lt;tt&gt;false&lt;/tt&gt; by default&lt;/li&gt;
   * &lt;li&gt;&lt;b&gt;lexical-handler/parameter-entities&lt;/b&gt; : &lt;tt&gt;false&lt;/tt&gt; by default&lt;/li&gt;
   * &lt;li&gt;&lt;b&gt;string-interning&lt;/b&gt; : always return &lt;tt&gt;false&lt;/tt&gt;&lt;/li&gt;
   * &lt;li&gt;&lt;b&gt;validation&lt;/b&gt; : always return &lt;tt&gt;false&lt;/tt&gt;&lt;/li&gt;
   * &lt;/ul&gt;
   * @param strName The feature name, which is a fully-qualified URI.
   * @return The current value of the feature (&lt;tt&gt;true&lt;/tt&gt; or &lt;tt&gt;false&lt;/tt&gt;).
   * @exception SAXNotRecognizedException if the feature value can't be assigned or retrieved.
   * @exception SAXNotSupportedException when the XMLReader recognizes the feature name but
   * cannot determine its value at this time.
   * @see #setFeature
   */
  public boolean getFeature(String strName)
    throws SAXNotRecognizedException, SAXNotSupportedException
  {
    // Namespace processing cannot be turned off, so this feature is always reported as on.
    if( strName.equals( "http://xml.org/sax/features/namespaces" ) ) {
      return true;
    }
    if( strName.equals( "http://xml.org/sax/features/external-general-entities" ) ) {
      return (_nFlags & FLAG_LOAD_EXTERNAL_GE) != 0;
    }
    if( strName.equals( "http://xml.org/sax/features/external-parameter-entities" ) ) {
      return (_nFlags & FLAG_LOAD_EXTERNAL_PE) != 0;
    }
    if( strName.equals( "http://xml.org/sax/features/namespace-prefixes" ) ) {
      return (_nFlags & FLAG_NAMESPACE_PREFIX) != 0;
    }
    if( strName.equals( "http://xml.org/sax/features/lexical-handler/parameter-entities" ) ) {
      return (_nFlags & FLAG_REPORT_PE) != 0;
    }
    // These are always reported off, because setFeature refuses to turn them on.
    if( strName.equals( "http://xml.org/sax/features/string-interning" )
     || strName.equals( "http://xml.org/sax/features/validation" ) )
    {
      return false;
    }
    // Any other name, including a misspelt one, is unrecognized. A null name throws
    // NullPointerException from the first equals call.
    throw new SAXNotRecognizedException( "" );
  }


  /**
   * Set the value of a feature.
   * &lt;ul&gt;
   * &lt;li&gt;&lt;b&gt;namespaces&lt;/b&gt; : always enabled, setting to &lt;tt&gt;false&lt;/tt&gt; is not supported&lt;/li&gt;
   * &lt;li&gt;&lt;b&gt;external-general-entities&lt;/b&gt; : enabled by setting to &lt;tt&gt;true&lt;/tt&gt;&lt;/li&gt;
   * &lt;li&gt;&lt;b&gt;external-parameter-entities&lt;/b&gt; : enabled by setting to &lt;tt&gt;true&lt;/tt&gt;&lt;/li&gt;
   * &lt;li&gt;&lt;b&gt;namespace-prefixes&lt;/b&gt; : enabled by setting to &lt;tt&gt;true&lt;/tt&gt;&lt;/li&gt;
   * &lt;li&gt;&lt;b&gt;lexical-handler/parameter-entities&lt;/b&gt; : enabled by setting to &lt;tt&gt;true&lt;/tt&gt;&lt;/li&gt;
   * &lt;li&gt;&lt;b&gt;string-interning&lt;/b&gt; : setting to &lt;tt&gt;true&lt;/tt&gt; is not supported&lt;/li&gt;
   * &lt;li&gt;&lt;b&gt;validation&lt;/b&gt; : setting to &lt;tt&gt;true&lt;/tt&gt; is not supported&lt;/li&gt;
   * &lt;/ul&gt;
   * @param strName The feature name, which is a fully-qualified URI.
   * @param bValue The requested value of the feature (&lt;tt&gt;true&lt;/tt&gt; or &lt;tt&gt;false&lt;/tt&gt;).
   * @exception SAXNotRecognizedException if the feature value can't be assigned or retrieved.
   * @exception SAXNotSupportedException when the XMLReader recognizes the feature name but
   * cannot set the requested value.
   * @see #getFeature
   */
  public void setFeature(String strName, boolean bValue)
    throws SAXNotRecognizedException, SAXNotSupportedException
  {
    int nFlag = 0;
    // Setting namespaces to true is accepted and does nothing. Only false is refused.
    if( strName.equals( "http://xml.org/sax/features/namespaces" ) ) {
      if( !bValue ) {
        throw new SAXNotSupportedException( "" );
      }
      return;
    }
    // Each feature that can be toggled maps to one FLAG_ value, which is applied to _nFlags below.
    if( strName.equals( "http://xml.org/sax/features/external-general-entities" ) ) {
      nFlag = FLAG_LOAD_EXTERNAL_GE;
    } else if( strName.equals( "http://xml.org/sax/features/external-parameter-entities" ) ) {
      nFlag = FLAG_LOAD_EXTERNAL_PE;
    } else if( strName.equals( "http://xml.org/sax/features/namespace-prefixes" ) ) {
      nFlag = FLAG_NAMESPACE_PREFIX;
    } else if( strName.equals( "http://xml.org/sax/features/lexical-handler/parameter-entities" ) ) {
      nFlag = FLAG_REPORT_PE;
    } else if( strName.equals( "http://xml.org/sax/features/string-interning" )
            || strName.equals( "http://xml.org/sax/features/validation" ) )
    {
      // Turning these off is accepted and does nothing, since they are never on.
      if( bValue ) {
        throw new SAXNotSupportedException( "" );
      }
      return;
    } else {
      // An unknown name throws before _nFlags is touched, so a failed call changes no state.
      throw new SAXNotRecognizedException( "" );
    }
    if( nFlag != 0 ) {
      // Only the bits of nFlag change. For example, with _nFlags 0x0006, clearing
      // FLAG_LOAD_EXTERNAL_PE (2) leaves 0x0004.
      if( bValue ) {
        _nFlags |= nFlag;
      } else {
        _nFlags &= ~nFlag;
      }
    }
  }


  /**
   * Look up the value of a property.
   * &lt;ul&gt;
   * &lt;li&gt;&lt;b&gt;declaration-handler&lt;/b&gt; : return &lt;tt&gt;null&lt;/tt&gt; by default&lt;/li&gt;
   * &lt;li&gt;&lt;b&gt;lexical-handler&lt;/b&gt; : return &lt;tt&gt;null&lt;/tt&gt; by default&lt;/li&gt;
   * &lt;/ul&gt;
   * @param strName The property name, which is a fully-qualified URI.
   * @return The current value of the property.
   * @exception SAXNotRecognizedException if the feature value can't be assigned or retrieved.
   * @exception SAXNotSupportedException when the XMLReader recognizes the property name but
   * cannot determine its value at this time.
   * @see #setProperty
   */
  public Object getProperty(String strName)
    throws SAXNotRecognizedException, SAXNotSupportedException
  {
    // The handler is returned as stored, and is null until setProperty supplies one.
    if( strName.equals( "http://xml.org/sax/properties/declaration-handler" ) ) {
      return _declHandler;
    }
    if( strName.equals( "http://xml.org/sax/properties/lexical-handler" ) ) {
      return _lexicalHandler;
    }
    throw new SAXNotRecognizedException( "" );
  }


  /**
   * Set the value of a property.
   * &lt;ul&gt;
   * &lt;li&gt;&lt;b&gt;declaration-handler&lt;/b&gt;&lt;/li&gt;
   * &lt;li&gt;&lt;b&gt;lexical-handler&lt;/b&gt;&lt;/li&gt;
   * &lt;/ul&gt;
   * @param strName The property name, which is a fully-qualified URI.
   * @param value The requested value for the property.
   * @exception SAXNotRecognizedException if the property value can't be assigned or retrieved.
   * @exception SAXNotSupportedException when the XMLReader recognizes the property name but
   * cannot set the requested value.
   * @see #getProperty
   */
  public void setProperty(String strName, Object value)
    throws SAXNotRecognizedException, SAXNotSupportedException
  {
    // The value must be of the handler type for its property, or the cast throws
    // ClassCastException. Null passes the cast and clears the handler.
    if( strName.equals( "http://xml.org/sax/properties/declaration-handler" ) ) {
      _declHandler = (DeclHandler)value;
    } else if( strName.equals( "http://xml.org/sax/properties/lexical-handler" ) ) {
      _lexicalHandler = (LexicalHandler)value;
    } else {
      throw new SAXNotRecognizedException( "" );
    }
  }


  /**
   * Allow an application to register an entity resolver.
   * If the application does not register an entity resolver, the SAX parser
   * will resolve system identifiers and open connections to entities
   * internally.
   * &lt;p&gt;
   * @param resolver The entity resolver.
   * @see #getEntityResolver
   */
  public void setEntityResolver(EntityResolver resolver) {
    // parse reads this only when it starts, so a change takes effect from the next parse.
    _entityResolver = resolver;
  }


  /**
   * Return the current entity resolver.
   * &lt;p&gt;
   * @return The current entity resolver, or &lt;tt&gt;null&lt;/tt&gt;
   * if none has been registered.
   * @see #setEntityResolver
   */
  public EntityResolver getEntityResolver() {
    return _entityResolver;
  }


  /**
   * Allow an application to register a DTD event handler.
   * If the application does not register a DTD handler, all DTD events
   * reported by the SAX parser will be silently ignored.
   * &lt;p&gt;
   * @param handler The DTD handler.
   * @see #getDTDHandler
   */
  public void setDTDHandler(DTDHandler handler) {
    _pDTDHandler = handler;
  }


  /**
   * Return the current DTD handler.
   * &lt;p&gt;
   * @return The current DTD handler, or &lt;tt&gt;null&lt;/tt&gt;
   * if none has been registered.
   * @see #setDTDHandler
   */
  public DTDHandler getDTDHandler() {
    return _pDTDHandler;
  }


  /**
   * Allow an application to register a content event handler.
   * If the application does not register a content handler, all content
   * events reported by the SAX parser will be silently ignored.
   * &lt;p&gt;
   * @param handler The content handler.
   * @see #getContentHandler
   */
  public void setContentHandler(ContentHandler handler) {
    _contentHandler = handler;
  }


  /**
   * Return the current content handler.
   * &lt;p&gt;
   * @return The current content handler, or &lt;tt&gt;null&lt;/tt&gt;
   * if none has been registered.
   * @see #setContentHandler
   */
  public ContentHandler getContentHandler() {
    return _contentHandler;
  }


  /**
   * Allow an application to register an error event handler.
   * If the application does not register an error handler, all error
   * events reported by the SAX parser will be silently ignored.
   * &lt;p&gt;
   * @param handler The error handler.
   * @see #getErrorHandler
   */
  public void setErrorHandler(ErrorHandler handler) {
    _errorHandler = handler;
  }


  /**
   * Return the current error handler.
   * &lt;p&gt;
   * @return The current error handler, or &lt;tt&gt;null&lt;/tt&gt;
   * if none has been registered.
   * @see #setErrorHandler
   */
  public ErrorHandler getErrorHandler() {
    return _errorHandler;
  }


  //==============================================================
  // Methods for parsing
  //==============================================================



  /**
   * Parse an XML document.
   * The application can use this method to instruct the XML reader
   * to begin parsing an XML document from any valid input source.
   * &lt;p&gt;
   * Applications should not attempt to read from the input source
   * while the parser is reading from the stream.
   * @param inputSource The input source for the top-level of the
   * XML document.
   * @exception SAXParseException Any SAX exception, possibly
   * wrapping another exception.
   * @see InputSource
   * @see #parse(String)
   * @see #setEntityResolver
   * @see #setDTDHandler
   * @see #setContentHandler
   * @see #setErrorHandler
   */
  public void parse(InputSource inputSource)
    throws SAXParseException
  {
    // Input sources are tried in a fixed order: the stream already held by an InputSourceImpl,
    // then the character stream, then the byte stream, and last the system identifier. The first
    // one present is used and the rest are ignored.
    InputStream is = null;

    try {
      if( (inputSource instanceof InputSourceImpl)
       && ((InputSourceImpl)inputSource).getInputStream() != null )
      {
        is = ((InputSourceImpl)inputSource).getInputStream();
      } else if( inputSource.getCharacterStream() != null ) {
        is = new InputStreamByReader(
          inputSource.getCharacterStream(),
          inputSource.getSystemId()
        );
      } else if( inputSource.getByteStream() != null ) {
        is = new InputStreamByStream(
          inputSource.getByteStream(),
          inputSource.getSystemId()
        );
      } else if( inputSource.getSystemId() != null ) {
        is = new InputStreamByURL(
          inputSource.getSystemId(),
          new File( System.getProperty( "user.dir" ) ).toURI().toURL().toString()
        );
      } else {
        // With no source of any kind, error 51 carries no system identifier.
        throw new SAXParseExceptionImpl(
          (short)51,
          null, null
        );
      }
    } catch( IOException ex ) {
      // Failures to open a stream, such as an unreachable or malformed system identifier, are
      // reported with the same code 51 and the source's system identifier.
      throw new SAXParseExceptionImpl(
        (short)51,
        inputSource.getSystemId(), null
      );
    } catch( IllegalArgumentException ex ) {
      // URI and URL conversion can throw IllegalArgumentException. It is mapped to the same error,
      // so callers only see SAXParseException.
      throw new SAXParseExceptionImpl(
        (short)51,
        inputSource.getSystemId(), null
      );
    }
    // An explicit encoding on the InputSource is applied before the stream reaches the parser. For
    // a character stream it has no effect, because InputStreamByReader ignores it.
    if( inputSource.getEncoding() != null ) {
      is.setEncoding( inputSource.getEncoding() );
    }

    // The locator gets the resolved URI from the stream, not the raw system identifier, so a
    // relative identifier is reported in its absolute form.
    parse(
      is,
      new DefaultLocator(
        inputSource.getPublicId(), is.getURI()
      )
    );
  }


  /**
   * Parse an XML document from a system identifier (URI).
   * This method is a shortcut for the common case of reading a document
   * from a system identifier.  It is the exact equivalent of the
   * following:
   * &lt;p&gt;
   * &lt;pre&gt;
   * parse(new InputSource(systemId));
   * &lt;/pre&gt;
   * &lt;p&gt;
   * A relative system identifier is resolved against the current
   * working directory.
   * @param strSystemId The system identifier (URI).
   * @exception SAXParseException Any SAX exception, possibly
   * wrapping another exception.
   * @see #parse(InputSource)
   */
  public void parse(String strSystemId)
    throws SAXParseException
  {
    // A relative identifier is resolved against the working directory as a file URL. For example,
    // with user.dir /home/u, "doc.xml" opens file:/home/u/doc.xml. An absolute identifier is used
    // unchanged.
    InputStreamByURL is = null;

    try {
      is = new InputStreamByURL(
        strSystemId,
        new File( System.getProperty( "user.dir" ) ).toURI().toURL().toString()
      );
    } catch( IOException ex ) {
      // Failures to resolve or open give code 51 with the identifier as passed.
      throw new SAXParseExceptionImpl(
        (short)51,
        strSystemId, null
      );
    } catch( IllegalArgumentException ex ) {
      throw new SAXParseExceptionImpl(
        (short)51,
        strSystemId, null
      );
    }

    // This locator has no public identifier.
    parse(
      is,
      new DefaultLocator(
        is.getURI()
      )
    );
  }


  /**
   * Parse an XML document from a &lt;b&gt;InputStream&lt;/b&gt;.
   * &lt;p&gt;
   * @param inputStream The input stream for the top level of the
   * XML document.
   * @exception SAXParseException Any SAX exception, possibly
   * wrapping another exception.
   * @see InputStream
   * @see #parse(InputSource)
   * @see #parse(String)
   * @see #setEntityResolver
   * @see #setDTDHandler
   * @see #setContentHandler
   * @see #setErrorHandler
   */
  public void parse(InputStream inputStream)
    throws SAXParseException
  {
    // The locator takes only the stream's URI, because no public identifier is known here.
    DefaultLocator locator = new DefaultLocator(
      inputStream.getURI()
    );

    parse(
      inputStream,
      locator
    );
  }


  /**
   * Parse an XML document.
   * The application can use this method to instruct the XML reader
   * to begin parsing an XML document from any valid input source.
   * &lt;p&gt;
   * @param inputStream The input stream for the top-level of the
   * XML document.
   * @param locator the Locator which the returns information about
   * current position in the XML document
   * @exception SAXParseException Any SAX exception, possibly
   * wrapping another exception.
   * @see InputStream
   * @see #parse(String)
   * @see #setEntityResolver
   * @see #setDTDHandler
   * @see #setContentHandler
   * @see #setErrorHandler
   */
  public void parse(
    InputStream inputStream,
    DefaultLocator locator
  )
    throws SAXParseException
  {
    // The locator is handed over before parsing starts, since SAX requires it ahead of the other
    // content events.
    if( getContentHandler() != null ) {
      getContentHandler().setDocumentLocator( locator );
    }

    // Handlers are read once here, so changes made during this parse do not reach it. All wrappers
    // share the same locator, so errors, entity lookups and content events refer to the same
    // position.
    SAXErrorHandler eh = new SAXErrorHandler(
      getErrorHandler(),
      locator
    );
    SAXEntityResolver er = new SAXEntityResolver(
      getEntityResolver(),
      locator
    );
    SAXDocumentHandler dh = new SAXDocumentHandler(
      _contentHandler,
      _pDTDHandler,
      _errorHandler,

      _lexicalHandler,
      _declHandler,
      er,

      eh,
      locator,
      _nFlags
    );

    // Parser flags always start at 0x0003. 0x0004 is added only for external parameter entities,
    // giving 0x0007. External general entities are not mapped here; that choice reaches
    // SAXDocumentHandler through _nFlags.
    int nParserFlags = 0x0003;
    if( (_nFlags & FLAG_LOAD_EXTERNAL_PE) != 0 ) {
      nParserFlags |= 0x0004;
    }

    boolean bRet = new Parser(
      (short)1,
      inputStream,
      dh,
      eh,
      er,
      nParserFlags,
      0,
      null
    ).parse();

    // A false result becomes error 52 carrying the stream's URI. Only a true result returns
    // normally.
    if( !bRet ) {
      throw new SAXParseExceptionImpl( (short)52, inputStream.getURI(), null );
    }
  }


}
