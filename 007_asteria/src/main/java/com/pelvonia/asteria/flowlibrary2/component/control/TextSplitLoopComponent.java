/*
 * Splits a text input on a configured separator and emits one output per segment across execute
 * and repeated executeLoop calls. Small inputs are held as one string and cut with indexOf. Inputs
 * that can process big data are read in chunks through a Reader into a char buffer, and each
 * segment is accumulated in a text stream factory. Both modes keep the read position in _from
 * between calls. An input with no separator, or an empty separator, is passed through unchanged.
 */
package com.pelvonia.asteria.flowlibrary2.component.control;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.string.CONST;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;

import java.io.IOException;
import java.io.Reader;

public class TextSplitLoopComponent extends SimpleComponent
{
	public static final String COMPONENT_NAME = "TextSplitLoop";

	@Override
	public String getComponentName()
	{
		return COMPONENT_NAME;
	}

	@Override
	public String getLicenseStr()
	{
		return "plan-coreplus";
	}

	private static final String PROPERTY_SEPARATOR = "Separator";

	private StringProperty _separatorProp = new StringProperty(PROPERTY_SEPARATOR, true, true);

	/**
	 * _sep holds the separator after init has replaced its meta characters. If it is empty,
	 * execute passes the input through.
	 */
	private String _sep = null;
	/**
	 * In big-data mode, text flows through _fbReader into _fbBuffer instead of being held in
	 * _text. _from indexes _text or _fbBuffer, depending on the mode.
	 */
	private boolean _useStream = false;

	private StreamFactory _factory = null;
	private String _text = null;
	private int _from = 0;

	private Reader _fbReader;
	private char[] _fbBuffer;

	/**
	 * This is the number of leading chars in _fbBuffer that hold data read so far.
	 */
	private int _fbValidBufferChars;

	private String _fbOutputEncoding;

	public TextSplitLoopComponent()
	{
		getInputConnector().setAcceptType(2);
		getOutputConnector().setAcceptType(2);

		registerProperty(_separatorProp);
	}

	@Override
	public boolean loopPossibility()
	{
		return true;
	}

	@Override
	public void init(ExecuteContext context)
			throws FlowException
	{
		_sep = CONST.replaceMetaCharacter(_separatorProp.strValue());
	}

	@Override
	public void term(ExecuteContext context)
	{
		_text = null;
		_fbBuffer = null;
		if (_fbReader != null)
		{
			try
			{
				_fbReader.close();
			}
			catch (IOException e){}
		}
	}

	@Override
	public boolean execute(ExecuteContext context)
			throws FlowException
	{
		// _from is reset for each new input so that a position left over from the previous input
		// is never reused.
		_from = 0;
		boolean ret = true;
		if (_sep.length() == 0)
			passStream();
		else
		{
			StreamDataObject stream = getInputConnector().getStream();
			_useStream = stream.canProcessBigData();
			if (!_useStream)
			{
				_text = stream.strValue();
				// Example with "a,b,c" and ",": this emits "a" and sets _from to 2. The next
				// executeLoop emits "b" and returns 1, and the one after emits "c" and returns 0.
				int idx = _text.indexOf(_sep, _from);
				if (idx == -1)
					passStream();
				else
				{
					setOutputStream(new StreamDataText(_text.substring(_from, idx)));
					_from = idx + _sep.length();
					ret = false;
				}
			}
			else
			{
				try
				{
					_fbOutputEncoding = ((StreamDataText) stream).getEncoding();

					// The factory is created once, carrying the first input's encoding, and is
					// reused for later inputs.
					if (_factory == null)
					{
						_factory = StreamFactory.getInstance(2);
						if (_fbOutputEncoding != null)
						{
							try
							{
								_factory.addProperty("Encoding", _fbOutputEncoding);
							}
							catch (CompileException e)
							{
								e.printStackTrace();
							}
						}
					}

					initFbStreamReader(stream);
					// A first read of -1 means the input is empty, so it is passed through.
					_fbValidBufferChars = _fbReader.read(_fbBuffer);
					if (_fbValidBufferChars > -1)
					{
						boolean found = false;
						try
						{
							_factory.initialize();
							found = searchForSep();
							if (found)
							{
								setOutputStream(_factory.create());
								ret = false;
							}
							else
							{
								passStream();
							}
						}
						finally
						{
							// Each segment is bracketed by initialize and terminate on the shared
							// factory, whether or not a separator is found.
							_factory.terminate();
						}
					}
					else
					{
						passStream();
					}
				}
				catch (IOException e)
				{
					throw new StreamException(2064, e);
				}
			}
		}
		return ret;
	}

	@Override
	public int executeLoop(ExecuteContext context)
			throws FlowException
	{
		if (!_useStream)
		{
			int idx = _text.indexOf(_sep, _from);
			if (idx == -1)
			{
				// Whatever follows the last separator is emitted as the final segment, even if it
				// is empty.
				setOutputStream(new StreamDataText(_text.substring(_from)));
				return 0;
			}

			setOutputStream(new StreamDataText(_text.substring(_from, idx)));
			_from = idx + _sep.length();
			return 1;
		}
		try
		{
			boolean found;
			try
			{
				_factory.initialize();
				found = searchForSep();
				// This piece is emitted even when no separator was found, because it is then the
				// final segment; returning 0 ends the loop.
				setOutputStream(_factory.create());
			}
			finally
			{
				_factory.terminate();
			}
			if (!found) {
				return 0;
			}
			return 1;
		}
		catch (IOException e)
		{
			throw new StreamException(2064, e);
		}
	}

	private void initFbStreamReader(StreamDataObject stream)
			throws StreamException, IOException
	{
		// Any reader from an earlier input is closed, and the 1024-char buffer is allocated only
		// once.
		if (_fbReader != null)
			_fbReader.close();
		if (_fbBuffer==null)
			_fbBuffer = new char[1024];

		_fbReader = stream.getDataStringReader();
	}

	private boolean searchForSep()
			throws FlowException, IOException
	{
		StreamFactoryText factory = (StreamFactoryText) (Object) _factory;

		boolean found = false;
		int readStartIndex = 0;
		try
		{
			do
			{
				// A separator found in the unread part of the buffer ends the search: the text
				// before it goes to the factory, and _from moves past it.
				if (_from < _fbValidBufferChars)
				{
						String curString = new String(_fbBuffer, _from, _fbValidBufferChars - _from);

						int idx = curString.indexOf(_sep);
						if (idx>-1)
						{
							factory.add(new String(_fbBuffer, _from, idx));
							_from += idx + _sep.length();
							found = true;
							return found;
						}

						// save last "_sep.length" characters to prevent separator
						// between two buffers
						int keep = Math.min(_fbValidBufferChars - _from, _sep.length());

						// Example with "--": the buffer "abc-" adds "ab" and moves "c-" to the
						// front. The next read appends "-def", so "c--def" matches at 1, "c" is
						// added and _from becomes 3.
						factory.add(new String(_fbBuffer, _from, _fbValidBufferChars - _from - keep));
						System.arraycopy(_fbBuffer, _fbValidBufferChars - keep, _fbBuffer, 0, keep);
						_fbValidBufferChars = keep;
						readStartIndex = keep;

						_from = 0;
				}
				else
				{
					// The buffer is fully consumed, so the next read refills it from the start.
					_fbValidBufferChars = 0;
					_from = 0;
					readStartIndex = 0;
				}
				int read = _fbReader.read(_fbBuffer, readStartIndex, _fbBuffer.length - readStartIndex);
				if (read == -1)
				{
					// At end of input, the leftover unmatched chars are added as the final part of
					// the segment, and found stays false.
					factory.add(new String(_fbBuffer, _from, _fbValidBufferChars - _from));
				}
				else
				{
					_fbValidBufferChars += read;
				}
				if (read <= -1) {
					break;
				}
			}
			while (true);
		}
		catch (IOException e)
		{
			throw new StreamException(2055, getName(), e);
		}
		return found;
	}
}
