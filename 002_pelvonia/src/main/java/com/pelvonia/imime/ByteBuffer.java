package com.pelvonia.imime;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 A growable byte string, the MIME counterpart of StringBuffer.<br>
 Only the first length() bytes are content; the rest of the array is spare capacity.<br>
 Positions are byte offsets; methods taking (nPos,nLen) use an offset and a length,
 substring uses a begin and an end.<br>
 @see        BMFindString
 */
public class ByteBuffer {
    private static final int DEFAULT_CAPACITY = 16;

    private byte[] _buf;
    private int _nLen;

    /** Creates an empty buffer. */
    public ByteBuffer() { this(DEFAULT_CAPACITY); }

    /**
     Creates an empty buffer with an initial capacity.
     @param nCapacity initial capacity in bytes
     */
    public ByteBuffer( int nCapacity ) {
        _buf = new byte[Math.max(nCapacity,0)];
        _nLen = 0;
    }

    /**
     Creates a buffer holding a copy of the bytes.
     @param data bytes to copy
     */
    public ByteBuffer( byte[] data ) {
        _buf = data.clone();
        _nLen = data.length;
    }

    /**
     Creates a buffer holding a copy of another buffer's content.
     @param str buffer to copy
     */
    public ByteBuffer( ByteBuffer str ) {
        _buf = Arrays.copyOf(str._buf,Math.max(str._nLen,DEFAULT_CAPACITY));
        _nLen = str._nLen;
    }

    /**
     Creates a buffer holding a string encoded in a character set.
     @param str the string
     @param strEncoding the character set name
     @exception UnsupportedEncodingException unknown character set
     */
    public ByteBuffer( String str,String strEncoding ) throws UnsupportedEncodingException {
        this(str.getBytes(strEncoding));
    }

    /**
     Reads a whole file.
     @param file the file
     @exception IOException read error
     @return the file content
     */
    public static ByteBuffer read( File file ) throws IOException {
        return(new ByteBuffer(Files.readAllBytes(file.toPath())));
    }

    /**
     Compares nLen bytes of str1 at nPos1 with str2 at nPos2.
     @return true if both ranges exist and are equal
     */
    public static boolean compare( ByteBuffer str1,int nPos1,byte[] str2,int nPos2,int nLen ) {
        return(compare(str1._buf,str1._nLen,nPos1,str2,str2.length,nPos2,nLen));
    }

    /**
     Compares nLen bytes of str1 at nPos1 with str2 at nPos2.
     @return true if both ranges exist and are equal
     */
    public static boolean compare( ByteBuffer str1,int nPos1,ByteBuffer str2,int nPos2,int nLen ) {
        return(compare(str1._buf,str1._nLen,nPos1,str2._buf,str2._nLen,nPos2,nLen));
    }

    private static boolean compare( byte[] b1,int nLen1,int nPos1,byte[] b2,int nLen2,int nPos2,int nLen ) {
        if (nPos1 < 0 || nPos2 < 0 || nLen < 0 || nPos1+nLen > nLen1 || nPos2+nLen > nLen2)
            return(false);
        for (int n = 0;n < nLen;n++)
            if (b1[nPos1+n] != b2[nPos2+n])
                return(false);
        return(true);
    }

    public int length() { return(_nLen); }

    public int capacity() { return(_buf.length); }

    /**
     Makes room for at least nCapacity bytes without changing the content.
     @param nCapacity minimum capacity
     */
    public void ensureCapacity( int nCapacity ) {
        if (nCapacity > _buf.length)
            _buf = Arrays.copyOf(_buf,Math.max(nCapacity,_buf.length*2+2));
    }

    /**
     Truncates the content, or extends it with zero bytes.
     @param nLen new length
     */
    public void setLength( int nLen ) {
        if (nLen < 0) throw new IndexOutOfBoundsException("length " + nLen);
        ensureCapacity(nLen);
        if (nLen > _nLen)
            Arrays.fill(_buf,_nLen,nLen,(byte)0);
        _nLen = nLen;
    }

    public byte charAt( int n ) {
        checkIndex(n);
        return(_buf[n]);
    }

    public void setCharAt( int n,byte c ) {
        checkIndex(n);
        _buf[n] = c;
    }

    private void checkIndex( int n ) {
        if (n < 0 || n >= _nLen) throw new IndexOutOfBoundsException("index " + n + ", length " + _nLen);
    }

    /**
     Appends one byte; a char or int is cut to its low 8 bits.
     @param c the byte
     */
    public ByteBuffer append( int c ) {
        ensureCapacity(_nLen+1);
        _buf[_nLen++] = (byte)c;
        return this;
    }

    public ByteBuffer append( byte[] data ) { append(data,0,data.length); return this; }

    public void append( byte[] data,int nPos,int nLen ) {
        ensureCapacity(_nLen+nLen);
        System.arraycopy(data,nPos,_buf,_nLen,nLen);
        _nLen += nLen;
    }

    public void append( ByteBuffer str ) { append(str._buf,0,str._nLen); }

    public void append( ByteBuffer str,int nPos,int nLen ) {
        if (nPos < 0 || nLen < 0 || nPos+nLen > str._nLen) throw new IndexOutOfBoundsException();
        append(str._buf,nPos,nLen);
    }

    /**
     Appends a string encoded in a character set.
     @exception UnsupportedEncodingException unknown character set
     */
    public void append( String str,String strEncoding ) throws UnsupportedEncodingException {
        append(str.getBytes(strEncoding));
    }

    /**
     Inserts bytes before position nPos.
     */
    public void insert( int nPos,byte[] data ) {
        if (nPos < 0 || nPos > _nLen) throw new IndexOutOfBoundsException("index " + nPos);
        ensureCapacity(_nLen+data.length);
        System.arraycopy(_buf,nPos,_buf,nPos+data.length,_nLen-nPos);
        System.arraycopy(data,0,_buf,nPos,data.length);
        _nLen += data.length;
    }

    public void insert( int nPos,ByteBuffer str ) { insert(nPos,str.toByteArray()); }

    /** Replaces the whole content with a copy of str. */
    public void replace( ByteBuffer str ) {
        if (str == this) return;
        _nLen = 0;
        append(str);
    }

    /** Replaces the whole content with an encoded string. */
    public void replace( String str,String strEncoding ) throws UnsupportedEncodingException {
        byte[] data = str.getBytes(strEncoding);
        _nLen = 0;
        append(data);
    }

    /**
     @param nBegin first byte
     @param nEnd byte after the last
     @return a new buffer with the bytes from nBegin to nEnd
     */
    public ByteBuffer substring( int nBegin,int nEnd ) {
        if (nBegin < 0 || nEnd > _nLen || nBegin > nEnd) throw new IndexOutOfBoundsException(nBegin + "-" + nEnd);
        ByteBuffer str = new ByteBuffer(nEnd-nBegin);
        str.append(_buf,nBegin,nEnd-nBegin);
        return(str);
    }

    public ByteBuffer substring( int nBegin ) { return(substring(nBegin,_nLen)); }

    /** @return a copy of the content */
    public byte[] toByteArray() { return(Arrays.copyOf(_buf,_nLen)); }

    /** @return a copy of nLen bytes from nPos; nLen -1 means up to the end */
    public byte[] toByteArray( int nPos,int nLen ) {
        if (nLen == -1) nLen = _nLen-nPos;
        if (nPos < 0 || nLen < 0 || nPos+nLen > _nLen) throw new IndexOutOfBoundsException();
        return(Arrays.copyOfRange(_buf,nPos,nPos+nLen));
    }

    /** Decodes the content with a character set. */
    public String toString( String strEncoding ) throws UnsupportedEncodingException {
        return(new String(_buf,0,_nLen,strEncoding));
    }

    /** Decodes nLen bytes from nPos with a character set. */
    public String toString( int nPos,int nLen,String strEncoding ) throws UnsupportedEncodingException {
        if (nPos < 0 || nLen < 0 || nPos+nLen > _nLen) throw new IndexOutOfBoundsException();
        return(new String(_buf,nPos,nLen,strEncoding));
    }

    /** Decodes the content byte for byte (ISO-8859-1). */
    public String toString() {
        return(new String(_buf,0,_nLen,java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    public boolean equals( Object o ) {
        if (!(o instanceof ByteBuffer)) return(false);
        ByteBuffer str = (ByteBuffer)o;
        return(str._nLen == _nLen && compare(this,0,str,0,_nLen));
    }

    public int hashCode() {
        int h = 1;
        for (int n = 0;n < _nLen;n++) h = 31*h+_buf[n];
        return(h);
    }
}
