package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.net.NetIOException;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * 요청 본문을 읽는 ServletInputStream 구현.
 */
public class RequestStream extends ServletInputStream
{
	////////////////////////////////////////
	// properties

	/** Request 개체 */
	protected Request _request;
	/** 입력 스트림 길이 */
	protected long _length = -1L;
	/** 입력 카운트 */
	protected long _count = 0L;
	/** 클로즈 여부 */
	protected boolean _bclosed = false;
	/** 입력 스트림 */
	protected InputStream _stream = null;


	////////////////////////////////////////
	// constructors

	/**
	 * 기본 개체 생성자.
	 * protected 이므로 확장 클래스에서 접근 가능하다.
	 *
	 * @param request Request 개체.
	 */
	protected RequestStream(Request request)
	{
		_request = request;
		// -1 means no declared length, and reads then run to the end of the underlying stream.
		_length = request.getLongContentLength();
		_stream = request.getStream();
	}


	////////////////////////////////////////
	// public methods

	/**
	 * 남은 본문을 읽어 버린 후 스트림을 닫는다.
	 * @see javax.servlet.ServletInputStream#close
	 */	
	@Override
	public void close()
		throws IOException
	{
		if(_bclosed)
		{
			throw new NetIOException("Already closed");
		}
		// Reads and discards the rest of the declared body, which also goes to the dump, so the
		// underlying stream ends up past the body. With no declared length nothing is drained.
		if(_length > 0)
		{
			while(_count < _length)
			{
				int c = read();
				if(c < 0)
				{
					break;
				}
			}
		}
		_bclosed = true;
	}	

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletInputStream#read
	 */	
	@Override
	public int read()
		throws IOException
	{
		if(_bclosed)
		{
			throw new NetIOException("Already closed");
		}
		// A length of 0 ends the stream at once.
		if(_length >= 0 && _count >= _length)
		{
			return(-1);
		}

		int result = _stream.read();
		if(result >= 0)
		{
			_count++;
			_request.dump(result);
		}
		return(result);
	}

	/**
	 * 대응되는 인터페이스 참조.
	 * @see javax.servlet.ServletInputStream#read
	 */	
	@Override
	public int read(byte[] buff, int off, int len)
		throws IOException
	{
		if(_bclosed)
		{
			throw new NetIOException("Already closed");
		}
		int toRead = len;
		if(_length >= 0)
		{
			if(_count >= _length)
			{
				return(-1);
			}
			// Clamps the read to the declared length. With _length 100, _count 90 and len 50, only
			// 10 bytes are requested.
			if(_count + len > _length)
			{
				toRead = (int)(_length - _count);
			}
		}

		int readsize = _stream.read(buff, off, toRead);
		if(readsize > 0)
		{
			_count += readsize;
			_request.dump(buff, off, readsize);
		}
		return(readsize);
	}
}
