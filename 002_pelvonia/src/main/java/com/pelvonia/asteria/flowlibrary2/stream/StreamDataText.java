/*
 * Text stream that stores a string or bytes in a StreamContentDefault, with encoding and line-feed
 * settings kept in StreamPropertiesText. Conversions to bytes, input streams and strings go
 * through the current strategy, which defaults to StreamStrategyText. Static helpers peek at the
 * head of a buffered stream without consuming it, and guess the line-feed style of bytes or a
 * string. Custom serialization writes the text and the line-feed index after the default fields,
 * and reads them back in the same order.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategyList;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategyText;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategyText;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyText;
import com.pelvonia.asteria.util.file.EncodingUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;

public class StreamDataText
	extends
		StreamDataBinaryBase
{
	public static final String PROPERTY_ENCODING = "Encoding";
	public static final String PROPERTY_LINEFEED = "LineFeed";
	static final long serialVersionUID = -8728857690451625946L;

	protected StreamDataText( int type )
	{
		super(type);
	}
	
	protected StreamDataText( int type, final StreamContent content, final IStreamDataStrategyList strategy)
	{
		super(type, content, strategy);
	}

	protected StreamDataText( int type, String str )
	{
		super(type);
		((StreamContentDefault) _streamContent).setStrValue( str );
	}

	protected StreamDataText( int type, byte[] b )
	{
		super(type);
		((StreamContentDefault) _streamContent).setByteValue( b );
	}

	/**
	 * The bytes are decoded with enc at construction, and enc is recorded as the encoding. An
	 * unsupported charset becomes StreamException 2061 carrying the charset name.
	 */
	protected StreamDataText( int type, byte[] b, String enc ) throws StreamException
	{
		super(type);
		try {
			((StreamContentDefault) _streamContent).setStrValue(EncodingUtil.getString(b, enc));
			setEncoding( enc );
		} catch (UnsupportedEncodingException e) {
			throw new StreamException( 2061, enc );
		}
	}

	/**
	 * コンストラクタ <br>
	 * 空文字の文字列で初期化される。 <br>
	 * 
	 */
	public StreamDataText()
	{
		// Every public content constructor passes the same type code, 2, to the protected forms.
		this( 2, "" );
	}

	/**
	 * コンストラクタ <br>
	 * <p>
	 * 
	 * @param str
	 *            Stringオブジェクトの参照
	 */
	public StreamDataText( String str )
	{
		this( 2, str );
	}

	/**
	 * コンストラクタ <br>
	 * <p>
	 * 
	 * @param b
	 *            byte配列の参照
	 */
	public StreamDataText( byte[] b )
	{
		this( 2, b );
	}

	/**
	 * コンストラクタ <br>
	 * <p>
	 * 指定のcharsetで、バイト配列からStringオブジェクトを生成する
	 * 
	 * @param b
	 *            byte配列の参照
	 * @throws StreamException
	 *             Charsetが不正なとき
	 */
	public StreamDataText( byte[] b, String enc ) throws StreamException
	{
		this( 2,  b,  enc );
	}

	public StreamDataText(final StreamContent content, final IStreamStrategyText strategy)
	{
		super(2, content, strategy);
	}

	public byte[] byteValue() throws StreamException
	{
		return super.byteValue();
	}

	/**
	 * バイトデータを取得 <br>
	 * <p>
	 * 
	 * @param encoding
	 *            エンコーディング
	 * @return 内部で保管しているデータをbyte配列にして返す
	 */
	public byte[] byteValue( String encoding ) throws StreamException
	{
		// The cast requires the active strategy to implement IStreamDataStrategyText.
		// getDataInputStream below has the same requirement.
		return ((IStreamDataStrategyText) getStrategy()).byteValue(
												_streamContent, getStreamDataProperties(), encoding);
	}

        
    public InputStream getDataInputStream( String encoding ) throws StreamException {
        return ((IStreamDataStrategyText) getStrategy()).getDataInputStream(
												_streamContent, getStreamDataProperties(), encoding);
	}
        
	/**
	 * データを文字列として取得 <br>
	 * <p>
	 * 
	 * @return 内部で保管しているデータをStringにして返す
	 */
	public String strValue() throws StreamException
	{
		return super.strValue();
	}

	protected void setLineFeed( LineFeed value )
	{
		((StreamPropertiesText)getStreamDataProperties()).setLineFeed( value );
	}

	public LineFeed getLineFeed()
	{
		return ((StreamPropertiesText)getStreamDataProperties()).getLineFeed();
	}
	protected void setEncoding( String value )
	{
		((StreamPropertiesText)getStreamDataProperties()).setEncoding( value );
	}
	public String getEncoding()
	{
		return ((StreamPropertiesText)getStreamDataProperties()).getEncoding();
	}

	/**
	 * Reads up to maxBufferSize bytes in one read and then rewinds with reset, so the caller can
	 * inspect the head and still read the stream from the start. An empty stream gives null. A
	 * short read gives a trimmed copy: a 3-byte stream with maxBufferSize 8 yields a 3-byte array.
	 */
	public static byte[] getLookAheadBuffer( BufferedInputStream bis,
									int maxBufferSize ) throws IOException
	{
		// The mark limit equals the buffer size, so reset stays valid after reading up to
		// maxBufferSize bytes.
		bis.mark( maxBufferSize );
		byte[] buf = new byte[ maxBufferSize ];
          
		int n = bis.read( buf );
		if( n != -1 )
		{
			if( n != buf.length )
			{
				// 終端に達して、実際は読み込めたものが
				//  maxBufferSize 以下のときの処理
				byte[] temp = new byte[ n ];
				System.arraycopy( buf, 0, temp, 0, n );
				buf = temp;
			}
		}
		else
		{
			buf = null;
		}
		bis.reset();
		return buf;
	}

	/**
	 * テキストデータの改行コードを判定する
	 * <p>
	 * 
	 * @param str
	 *            判定対象のテキストデータ
	 * @return 改行コード
	 */
        public static LineFeed detectLineFeed( byte[] str ) {
		// Returns the style of the first LF or CR found. Once any zero byte is seen, the data is
		// treated as two-byte text, where CR and LF lie two bytes apart. Example: bytes 61 00 0D
		// 00 0A 00 set the flag at index 1, then the CR at index 2 finds 0A at index 4 and returns
		// CRLF.
		boolean bUTF16 = false;
		int len = str.length;
		int i = 0;
		for( ; i < len; i++ ) {
			byte c = str[ i ];
			if( c == 10 ) {
				return LineFeed.LF;
			} else if( c == 13 ) {
				if( ( ( i + 1 ) < len ) &&
					( ( str[ i + 1 ] == 10 ) ) ) {
						return LineFeed.CRLF;
				} else if( bUTF16 &&
						( ( i + 2 ) < len ) &&
						( ( str[ i + 2 ] == 10 ) ) ) {
						return LineFeed.CRLF;
				} else if( ( ( i + 1 ) < len ) &&
							( !bUTF16 || ( ( i + 2 ) < len ) ) ) {
					return LineFeed.CR;
				}
                                return LineFeed.SYSTEM;
			}
			else if( c == 0 )
			{
				bUTF16 = true;
			}
		}
		// When no line break is found, including on empty input, the result falls back to SYSTEM.
		return LineFeed.SYSTEM;
	}
        
        /**
         * The first '\n' gives LF. The first '\r' gives CRLF or CR depending on the next char, so
         * unlike the byte form a trailing '\r' counts as CR.
         */
        public static LineFeed detectLineFeed( String str )
	{
		int len = str.length();
		int i = 0;
		for( ; i < len; i++ )
		{
			char c = str.charAt( i );
			if( c == '\n' )
			{
				return LineFeed.LF;
			}
			else if( c == '\r' )
			{
				if( ( ( i + 1 ) < len ) &&
					( str.charAt( i + 1 ) == '\n' ) )
				{
					return LineFeed.CRLF;
				}
				else
				{
					return LineFeed.CR;
				}
			}
		}
                return LineFeed.SYSTEM;
	}

	/**
	 * 文字列型のレコードを返す
	 * 
	 * @return 文字列型のレコード(Record)
	 */
	public Record getRecord() throws StreamException {
            // A stream without a field definition gets StreamFactory's single-string definition on
            // first access, so the returned record always has one.
            if (getFieldDefinition() == null) {
                setFieldDefinition(StreamFactory.FIELD_DEF_STRING);
            }
            return getStrategy().getRecord(_streamContent, getStreamDataProperties());
	}

	protected IStreamDataStrategy getDefaultStrategy() {
		return new StreamStrategyText();
	}

	protected StreamProperties getDefaultStreamDataProperties() {
		return new StreamPropertiesText();
	}

    protected StreamDataObject doConvertToDefaultStrategy() throws StreamException {
        if (!(getStrategy() instanceof StreamDataStrategy)) {
            // The new stream is built from the string alone through the String constructor, which
            // sets no encoding or line feed.
            return new StreamDataText(strValue());
        }
        return this;
    }

	/**
	 * シリアライザブル対応
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		// Values must be read in the order writeObject wrote them: the default fields, the string,
		// then the line-feed index.
		stream.defaultReadObject();

		// The string is present only when the content is a StreamContentDefault, mirroring
		// writeObject. Clearing the bytes leaves the restored string as the only stored form.
		if( _streamContent instanceof StreamContentDefault )
		{
			((StreamContentDefault) _streamContent).setStrValue( (String)stream.readObject() );
			((StreamContentDefault) _streamContent).setByteValue( null );
		}
		// The line feed travels as its index and is mapped back through LineFeed.getInstance.
		int lf = stream.readInt();
		setLineFeed( LineFeed.getInstance( lf ) );
	}

	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		stream.defaultWriteObject();

		try
		{
			if( _streamContent instanceof StreamContentDefault ) {
				// Only the strValue result is written, never the raw bytes.
				stream.writeObject( strValue() );
			}
		}
		catch( StreamException e )
		{
			// writeObject may throw only IOException, so a StreamException is wrapped with its
			// toString text.
			throw new IOException( e.toString() );
		}
		// Requires a non-null line feed. readObject maps this index back.
		stream.writeInt( getLineFeed().getIndex() );
	}
}
