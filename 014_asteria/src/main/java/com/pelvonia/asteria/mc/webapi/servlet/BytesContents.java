package com.pelvonia.asteria.mc.webapi.servlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BytesContents extends AbstractContents {
    private byte[] _contents;
    private String _encoding = null;
 
   

    public BytesContents(byte[] contents, String contentType) {
        this(contents, contentType, null);
    }

    public BytesContents(byte[] contents, String contentType, String encoding) {
        this.setContentType(contentType);
        this._contents = contents;
        // A null encoding means none was given, and getContentEncoding returns null.
        this._encoding = encoding;
        
    }

    /**
     * (비 Javadoc)
     * 
     * @see com.pelvonia.asteria.mc.webapi.servlet.Contents#getContentLength()
     */
    @Override
    public long getContentLength() {
        // The length is in bytes and is the full array, not a remaining count.
        return _contents.length;
    }

  

    /**
     * (비 Javadoc)
     * 
     * @see com.pelvonia.asteria.mc.webapi.servlet.Contents#getContentEncoding()
     */
    @Override
    public String getContentEncoding() {
        return _encoding;
    }

    /**
     * byte[] 형태의 {@code _contents} 멤버변수에서 {@link java.io.InputStream} 객체를 생성해서 리턴합니다.
     * {@inheritDoc }
     * 
     * @return {@code _contents} 멤버변수로 만들어진 {@link java.io.InputStream} 객체
     * @throws IOException Must not throw 
     */
    @Override
    public InputStream getInputStream() throws IOException {
        // Each call wraps the same array in a new stream, so the contents can be read any number
        // of times. The array is not copied.
        return new ByteArrayInputStream(_contents);
    }
  
}
