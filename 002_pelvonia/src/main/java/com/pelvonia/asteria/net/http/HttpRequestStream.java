/*
 * Reads a request entity, either passing every read straight to RequestStream or, when the
 * Transfer-Encoding header contains "chunked", decoding chunked transfer coding. In chunked mode,
 * a chunk's hex size line is read only when the bytes of the current chunk are used up. The CRLF
 * after each chunk's data is checked before the next size line. A zero size sets _eof and skips
 * the trailer, after which every read returns -1. close drains any unread chunks instead of
 * delegating to RequestStream.
 */
package com.pelvonia.asteria.net.http;

import com.pelvonia.asteria.net.NetIOException;

import java.io.IOException;

/**
 * An InputStream for reading the request entity of an <b>HTTP Request</b>.
 * <p>
 * This object can be used to read a request-entity of HTTP Request.
 * HttpRequestStream support HTTP 1.1 <b>Chunked Transfer Coding</b>.
 * </p>
 *
 * @see RequestStream
 * @see javax.servlet.http.HttpServletRequest#getInputStream()
 */
public class HttpRequestStream extends RequestStream
{
    protected boolean _bchunk = false;
    /**
     * Both start at 0, so the first read finds _pos >= _chunksize and fetches the first size line.
     */
    protected int _chunksize = 0;
    protected int _pos = 0;
    /**
     * Stays true until the first size line is read, because no chunk data, and so no CRLF, comes
     * before it.
     */
    protected boolean _bof = true;
    protected boolean _eof = false;

    protected HttpRequestStream(HttpRequest request)
    {
        super(request);

        String transferEncoding = request.getHeader("Transfer-Encoding");
        // This is a substring match, so a value such as "gzip, chunked" also turns on chunk
        // decoding.
        _bchunk = (transferEncoding != null) && (transferEncoding.indexOf("chunked") >= 0);
    }

    /**
     * Returns the flag of this contains request-entity formatted by <b>Chunked Transfer Coding</b>.
     * @return <b>true</b> if this contains request-entity formatted by <b>Chunked Transfer Coding</b>
     *         otherwise <b>false</b>
     */
    public boolean isChunk()
    {
        return _bchunk;
    }

    public void close()
        throws IOException
    {
        if(_bchunk)
        {
            if(_bclosed)
            {
                throw new NetIOException("Already closed");
            }

            if(!_eof)
            {
                // Reads and discards in 1024-byte pieces until a read reports the end, which
                // consumes the last chunk and its trailer.
                byte[] buffer = new byte[1024];
                while(read(buffer) >= 0);
            }

            _bclosed = true;
        }
        else
        {
            super.close();
        }
    }

    public int read()
        throws IOException
    {
        if(_bchunk)
        {
            if(_bclosed)
            {
                throw new NetIOException("Already closed");
            }

            if(_eof)
            {
                return -1;
            }

            // When the current chunk is used up, the next size line is read; a zero size means the
            // entity is finished.
            if(_pos >= _chunksize)
            {
                readNextChunkSize();
                if(_eof)
                {
                    return -1;
                }
            }

            _pos++;
            return super.read();
        }
        else
        {
            return super.read();
        }
    }

    public int read(byte[] b, int off, int len)
        throws IOException
    {
        if(_bchunk)
        {
            if(_bclosed)
            {
                throw new NetIOException("Already closed");
            }

            if(_eof)
            {
                return -1;
            }

            if(_pos >= _chunksize)
            {
                readNextChunkSize();
                if(_eof)
                {
                    return -1;
                }
            }

            // Caps len so that one call never reads past this chunk's data into its CRLF; with
            // _chunksize 10, _pos 6 and len 100, at most 4 bytes are read.
            if(len > (_chunksize - _pos))
            {
                len = _chunksize - _pos;
            }

            int count = super.read(b, off, len);

            _pos += count;
            return count;
        }
        else
        {
            return super.read(b, off, len);
        }
    }

    private void readNextChunkSize()
        throws IOException
    {
        // The CRLF that ends the previous chunk's data must be consumed before the next size line
        // can be read.
        if(!_bof)
        {
            readCRLF();
        }

        _chunksize = readChunkSize();
        _bof = false;
        _pos = 0;

        if(_chunksize == 0)
        {
            _eof = true;
            skipTrailer();
        }
    }

    private void readCRLF()
        throws IOException
    {
        int cr = super.read();
        int lf = super.read();

        if((cr != 0x0d) || (lf != 0x0a))
        {
            throw new IOException("Invalid chunk: Can not read CRLF");
        }
    }

    private int readChunkSize()
        throws IOException
    {
        StringBuilder buff = new StringBuilder(64);

        int c;
        int state = 0;
        int linecount = 0;
        // State 0 collects characters until CR, state 1 requires LF next, and -1 ends the loop;
        // more than 64 characters before the CR throws.
        while(state != -1)
        {
            c = super.read();    // char

            if(c == -1)
            {
                throw new IOException("Invalid chunk: Can not readline");
            }
            else if(state == 0)
            {
                if(c == 0x0d)
                {
                    state = 1;
                }
                else
                {
                    if(linecount >= 64)
                    {
                        throw new IOException("Invalid chunk: Too large");
                    }

                    buff.append((char) c);
                    linecount++;
                }
            }
            else
            {
                if(c == 0x0a)
                {
                    state = -1;
                }
                else
                {
                    throw new IOException("Invalid chunk: Can not read LF");
                }
            }
        }

        String s = buff.toString();
        int index = s.indexOf(';');
        // Chunk extensions after ';' are dropped, so "1a;x=y" becomes "1a", which is 26. A line
        // starting with ';' is not cut and fails to parse.
        s = (index > 0) ? s.substring(0, index).trim() : s.trim();
        try
        {
            return Integer.parseInt(s, 16);
        }
        catch(NumberFormatException e)
        {
            throw new IOException("Invalid chunk: Bad chunksize");
        }
    }

    private void skipTrailer()
        throws IOException
    {
        int c;
        int length = 0;
        // Counts the characters on each trailer line, ignoring CR, and stops at an LF that ends an
        // empty line. For "X: y\r\n\r\n", the first LF resets a count of 4 and the second LF ends
        // the loop.
        while(true)
        {
            c = super.read();
            if(c == -1)
            {
                // end of stream before the empty line ending the trailer
                break;
            }
            else if(c == 0x0d)
            {
                ;
            }
            else if(c == 0x0a)
            {
                if(length == 0)
                {
                    break;
                }
                length = 0;
            }
            else
            {
                length++;
            }
        }
    }
}
