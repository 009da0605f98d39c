/*
 * Loads configuration bytes from a lazily supplied input stream and returns them as raw bytes, a
 * W3C DOM document or a JDOM document. Subclasses either call setInputStream in their constructor
 * or override initInputStream, which getInputStream runs only once before returning the stream.
 * Each read path closes the stream and sets it to null afterwards, so an instance serves one read.
 * A second read() call finds no stream and fails with id 2001.
 */
package com.pelvonia.asteria.config.reader;

import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.DOMUtilIPEX;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.w3c.dom.Document;

/**
 * Base class for reading a configuration from an input stream.
 */
public abstract class ConfigurationReader 
{
    private static final String SAXPARSER = "org.apache.xerces.parsers.SAXParser";

	private InputStream _is 						= null;

	/**
	 * Set once initInputStream has run, so it is not called again even after close() drops the
	 * stream.
	 */
	private boolean _isInputStreamInitialized		= false;

	/**
	 * Initialize the inputstream
	 * <br>
	 */
	protected void initInputStream() throws ConfigurationReadException
	{
	}

	public byte[] read() throws ConfigurationReadException
	{
		InputStream is = getInputStream();
		if (is == null)
		{
			throw new ConfigurationReadException(2001, 
													"InputStream is not set");
		}
	    
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		int len = 1024;
		try
		{
			// Copies until read returns -1 at end of stream. The finally block closes the stream
			// whether the copy succeeds or throws.
			while ( (len = is.read(buff, 0, len)) > -1)
			{
				baos.write(buff,0,len);
			}
		}
		catch (IOException e)
		{
			throw new ConfigurationReadException(
				2001, e.getMessage(), e);
		}
		finally
		{
			close();
		}
	    
		return baos.toByteArray();
	}

	public Document readByIpexDocument() throws ConfigurationReadException
	{
		return readByDocument(new DOMUtilIPEX());
	}

	public Document readByDocument() throws ConfigurationReadException
	{
		return readByDocument(null);
	}

	public Document readByDocument(DOMUtil dom) throws ConfigurationReadException
	{
		if (dom == null)
			dom = DOMUtil.newInstance();
		
		// The whole stream is buffered in memory and closed before parsing starts. Parser errors
		// become id 2002 and I/O errors become id 2001.
		ByteArrayInputStream bais = new ByteArrayInputStream(read());
		
		try
		{
			return dom.parse(bais);
		}
		catch (ProcessorException e)
		{
			throw new ConfigurationReadException(
				2002, e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new ConfigurationReadException(
				2001, e.getMessage(), e);
		}
	}

	public org.jdom.Document readByJdomDocument() throws ConfigurationReadException
	{
		return readByJdomDocument(SAXPARSER);
	}

	public org.jdom.Document readByJdomDocument(String saxparser) throws ConfigurationReadException
	{
		SAXBuilder builder = new SAXBuilder(saxparser);
		try
		{
			// Unlike readByDocument, the builder reads the stream directly without buffering it
			// first. The stream is still closed in finally.
			return builder.build(getInputStream());
		}
		catch (JDOMException e)
		{
			throw new ConfigurationReadException(2002, e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new ConfigurationReadException(2001, e.getMessage(), e);
		}
		finally
		{
			close();
		}
	}

	protected InputStream getInputStream() throws ConfigurationReadException
	{
		if (!_isInputStreamInitialized)
		{
			initInputStream();
			_isInputStreamInitialized = true;
		}

		return _is;
	}

	protected void setInputStream(InputStream stream)
	{
		_is = stream;
	}

	private void close()
	{
		if (_is != null)
		{
			try 
			{
				_is.close();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		// Cleared even when closing fails, so later getInputStream calls return null.
		_is = null;
	}

	protected void finalize() throws Throwable
	{
		close();
		super.finalize();
	}
}
