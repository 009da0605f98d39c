/*
 * Wraps MIME or HTTP content as binary stream data, held either as raw bytes or as a Part together
 * with a MIME type. Each constructor stores its inputs on the StreamContentDefaultMIME that
 * getDefaultStreamContent supplies, with TYPE_HTTP as the default type. Parser and Part access are
 * handed to StreamStrategyMIME together with the current content and properties. Custom
 * serialization writes the type's name and then the bytes from byteValue, and readObject reads
 * them back in that order.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyMIME;
import com.pelvonia.imime.ContentParser;
import com.pelvonia.imime.Part;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * MIME型のStreamデータです。
 *
 */
public class StreamDataMIME extends StreamDataBinaryBase {
	static final long serialVersionUID = -4620246759314446438L;

	/**
	 * Fixed set of MIME types with a private constructor, so TYPE_HTTP and TYPE_MIME are the only
	 * instances and can be compared by reference. It does not implement Serializable, which is why
	 * serialization stores its name instead.
	 */
	public static class Type {
		private String _name;

		private Type(String name) { _name = name; }

		public String toString() { return _name; }
	}

	public static final Type TYPE_HTTP = new Type("HTTP");
	public static final Type TYPE_MIME = new Type("MIME");

	/**
	 * デフォルトオプションです。
	 */
	static public final int DEFAULT_OPTION = 110;

	/**
	 * MIME型を名前から取得します。
	 *
	 * @param name MIME型の名前
	 * @return MIME型
	 * @throws IllegalStateException 未知の名前が指定された場合
	 */
	public static Type strToMIMEType(String name) {

		// Matches the exact, case-sensitive name: "MIME" yields TYPE_MIME, while "mime" or any
		// other string falls through to the exception, and a null name throws
		// NullPointerException.
		if (name.equals(TYPE_HTTP.toString()))
			return TYPE_HTTP;
		if (name.equals(TYPE_MIME.toString()))
			return TYPE_MIME;

		throw new IllegalStateException();
	}

	/**
	 * 空のバイトバッファとHTTP型で構築します。
	 */
	public StreamDataMIME() {
		this(new byte[0], TYPE_HTTP);
	}

	/**
	 * バイトバッファから構築します。
	 *
	 * @param content バイトバッファ
	 */
	public StreamDataMIME(byte[] content) {
		this(content, TYPE_HTTP);
	}

	/**
	 * The casts require _streamContent to already be a StreamContentDefaultMIME, as
	 * getDefaultStreamContent below returns.
	 */
	public StreamDataMIME(byte[] content, Type type) {
		super(128);

		((StreamContentDefaultMIME)_streamContent).setMimeType(type);
		((StreamContentDefaultMIME)_streamContent).setByteValue(content);
	}

	
	/**
	 * Partオブジェクトを元に構築します。
	 *
	 * @param part Partオブジェクト
	 */
	public StreamDataMIME(Part part) {
		this(part, TYPE_HTTP);
	}

	
	/**
	 * Partオブジェクトを元に構築します。
	 *
	 * @param part Partオブジェクト
	 * @param type mimeタイプ
	 */
	public StreamDataMIME(Part part, Type type) {
		super(128);

		((StreamContentDefaultMIME)_streamContent).setPart(part);
		((StreamContentDefaultMIME)_streamContent).setMimeType(type);
	}
	
	
	/**
	 * MIME種別を取得します。
	 * @return mime種別
	 */
	public Type getMIMEType() {
		return ((StreamContentDefaultMIME)_streamContent).getMimeType();
	}

	/**
	 * MIMEContentのパーサーを取得します。
	 * @return MIMEContentのパーサー
	 */
	public ContentParser getContentParser()
	{
		// The strategy is cast to StreamStrategyMIME, so a strategy of any other class here ends
		// in ClassCastException.
		return ((StreamStrategyMIME)getStrategy()).getContentParser(
				_streamContent, getStreamDataProperties());
	}
		
	/**
	 * 基になるPartオブジェクトを取得します。
	 * @return Partオブジェクト
	 */
	public Part getPart()
		throws StreamException
	{
		return ((StreamStrategyMIME)getStrategy()).getPart(
				_streamContent, getStreamDataProperties());
	}
	
	
	/**
	 * デフォルトのIStreamDataStrategyを取得します。
	 *
	 * @return IStreamDataStrategyオブジェクト
	 */
	protected IStreamDataStrategy getDefaultStrategy() {
		return new StreamStrategyMIME();
	}

	/**
	 * デフォルトのStreamContentを取得します。
	 * @return StreamContentオブジェクト
	 */
	protected StreamContent getDefaultStreamContent() {
		
		return new StreamContentDefaultMIME();
	}
	
	/**
	 * このストリームのコンテントをMIME用のコンテントとして取得します。
	 *
	 * @return StreamContentDefaultMIMEオブジェクト
	 */
	private StreamContentDefaultMIME getMimeContent()
	{
		return (StreamContentDefaultMIME)_streamContent;
	}
	
	//=========================================================================
	// serialize
	//=========================================================================

	/**
	 * 外部表現から、オブジェクトを復元します。
	 *
	 * @param stream {@link ObjectInputStream}
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		// Reads the same sequence writeObject produces: the default fields, then the type name,
		// then the byte array. Changing the order on one side breaks the other.
		stream.defaultReadObject();

		String mimeName = (String) stream.readObject();
		// An unknown name makes strToMIMEType throw IllegalStateException, which is unchecked and
		// so leaves deserialization as is. Mapping the name back this way returns the shared
		// constant, keeping reference comparisons valid.
		getMimeContent().setMimeType(strToMIMEType(mimeName));
		((StreamContentDefault)_streamContent).setByteValue((byte[])stream.readObject());
	}

	/**
	 * オブジェクトの外部表現を書きだします。
	 *
	 * @param stream {@link ObjectOutputStream}
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream stream)
			throws IOException {
		stream.defaultWriteObject();

		stream.writeObject(getMIMEType().toString());

		try {
			// writeObject may only throw IOException, so a StreamException from byteValue is
			// rethrown as one carrying only its text, without the original as cause.
			stream.writeObject(byteValue());
		} catch (StreamException e) {
			throw new IOException(e.toString());
		}
	}


}
