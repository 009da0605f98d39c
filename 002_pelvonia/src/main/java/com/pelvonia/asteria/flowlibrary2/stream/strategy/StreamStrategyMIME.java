/*
 * Handles MIME or HTTP messages held as bytes: create methods wrap raw or written bytes in
 * StreamDataMIME, and the content methods decode the body through a cached Part. getPart builds
 * the Part once from the content's bytes with the parser that getContentParser picks by message
 * type, and byteValue asks that Part for its decoded body. strValue turns those bytes into text
 * with the charset from getCharset, falling back to the platform default. Decoded bytes, text and
 * the Part are cached on StreamContentDefaultMIME, and MIME errors become StreamException codes
 * offset by 8000.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentDefault;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContentDefaultMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataMIME;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.imime.ByteBuffer;
import com.pelvonia.imime.ContentParser;
import com.pelvonia.imime.HTTPContentParser;
import com.pelvonia.imime.MIMEContentParser;
import com.pelvonia.imime.MIMEException;
import com.pelvonia.imime.Pair;
import com.pelvonia.imime.Part;

import java.io.UnsupportedEncodingException;

/**
 * StreamStrategyBinaryを継承した、MIMEを扱うための処理クラス。
 */
public class StreamStrategyMIME extends StreamStrategyBinary {

	private static final long serialVersionUID = -7378218592699371826L;

	@Override
	public IStreamStrategy newInstance() {
		return new StreamStrategyMIME();
	}

	@Override
	public StreamDataObject create(byte[] b, StreamProperties streamProperties)
			throws StreamException {
		// Wrapping supplied bytes is refused while data is being appended or written.
		if(isAddDataMode() || isOutputStreamMode()){
			throw new StreamException(new IllegalStateException());
		}
		return new StreamDataMIME(b);
	}


	/**
	 * 書き込んだバイト配列でインスタンス化してそのまま返却すればよい。
	 */
	@Override
	public StreamDataObject create(StreamProperties streamProperties) throws StreamException {
		// Outside add-data and output-stream mode nothing was written, so an empty StreamDataMIME
		// is returned without calling terminate().
		if(!isAddDataMode() && !isOutputStreamMode()){
			return new StreamDataMIME();
		}
		// In either writing mode the bytes come from _os, and they are taken before terminate()
		// runs.
		StreamDataObject ret = new StreamDataMIME(_os.toByteArray());
		terminate();
		return ret;
	}

	@Override
	public byte[] byteValue(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {
		StreamContentDefaultMIME mimeContent = (StreamContentDefaultMIME)streamContent;
		// The decoded body is computed once and cached on the content as its byte value.
		if(mimeContent.getByteValue() == null){
			try {
				mimeContent.setByteValue(
						getPart(streamContent, streamProperties).getContent(getContentParser(streamContent, streamProperties)).toByteArray()
				);
			} catch (MIMEException e) {
				// Error codes from the MIME library are shifted into the 8000 range, so code 12
				// becomes StreamException 8012.
				throw new StreamException( 8000 + e.getCode() );
			}
		}
		return mimeContent.getByteValue();
	}

	@Override
	public String strValue(StreamContent streamContent,
			StreamProperties streamProperties) throws StreamException {
		StreamContentDefaultMIME mimeContent = (StreamContentDefaultMIME)streamContent;
		if(mimeContent.getStrValue() == null){
			byte[] b = byteValue(streamContent, streamProperties);
			String enc = getCharset(streamContent, streamProperties);
			try {
				// When no charset is found, new String(b) decodes with the platform default
				// charset.
				if(enc == null){
					mimeContent.setStrValue(new String(b));
				}else{
					mimeContent.setStrValue(new String(b, enc));
				}
			} catch (UnsupportedEncodingException e) {
				// An unsupported charset name is reported as code 2061 with the name attached.
				throw new StreamException(2061, enc);
			}
		}
		return mimeContent.getStrValue();
	}

	/**
	 * MIMEの中身にアクセスするときに使用するPartを取得する
	 * @return {@link Part}
	 * @throws StreamException Partが取得できない場合
	 */
	public Part getPart(StreamContent streamContent, StreamProperties streamProperties) throws StreamException{
		StreamContentDefaultMIME mimeContent = (StreamContentDefaultMIME)streamContent;
		// The Part is parsed once and reused, since byteValue and getCharset call this repeatedly
		// for the same content.
		if(mimeContent.getPart() == null){
			try {
				mimeContent.setPart(
						new Part(
								new ByteBuffer(((StreamContentDefault)streamContent).getByteValue()),
								getContentParser(streamContent, streamProperties),
								110));
			} catch (MIMEException e) {
				throw new StreamException( 8000 + e.getCode() );
			}
		}
		return mimeContent.getPart();
	}

	/**
	 * {@link StreamDataMIME} の種類に応じたContentParserを返す
	 * @param streamContent streamContent
	 * @param streamProperties streamProperties
	 * @return {@link ContentParser}
	 */
	public ContentParser getContentParser(StreamContent streamContent, StreamProperties streamProperties){
		// HTTP-typed content gets an HTTP parser and all other content the MIME parser; a new
		// parser is created on every call.
		if(((StreamContentDefaultMIME)streamContent).getMimeType() == StreamDataMIME.TYPE_HTTP){
			return new HTTPContentParser();
		}else{
			return new MIMEContentParser();
		}
	}

	/**
	 * MIME パケットのヘッダーに既定以外の charset が指定されている場合にそれを返し、
	 * そうでなく Content-Type が application/json の場合はutf-8とみなすメソッド
	 * @return charset
	 * @throws StreamException 例外
	 */
	private String getCharset(StreamContent streamContent, StreamProperties streamProperties)  throws StreamException{
		String ret = getPart(streamContent, streamProperties).getHeaderCharset();
		// A header charset counts only when it differs from Part's default, so a header naming the
		// default charset with Content-Type application/json yields utf-8.
		if(ret != null && !ret.equals(Part.getDefaultCharset())){
			return ret;
		}
		Pair contentType = getPart(streamContent, streamProperties).getContentType();
		if(contentType != null && "application".equals(contentType.first) && "json".equals(contentType.second)){
			return "utf-8";
		}
		// Otherwise the header charset is returned as it is, which may be the default charset or
		// null.
		return ret;
	}

}
