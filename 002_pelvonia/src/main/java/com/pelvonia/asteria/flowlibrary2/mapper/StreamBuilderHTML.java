/*
 * Gathers every mapped field value into one text buffer and returns the buffered text as an HTML
 * stream. Binary values are decoded to text with the factory's encoding, and other values use
 * their string form. Values are appended in list order with no separator, and clear() puts in a
 * new buffer so the next round starts empty.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataHTML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * HTMLパーサ用ストリームビルダー
 *
 */
class StreamBuilderHTML extends StreamBuilderText {
	/**
	 * テキストを生成するバッファ
	 */
	protected StringBuilder buf = new StringBuilder();

	/**
	 * コンストラクタ
	 * @param factory HTMLストリーム生成
	 */
	public StreamBuilderHTML(StreamFactory factory) {
		// The parent constructor also initializes the factory, although addRecordList here writes
		// to buf and not to the factory.
		super(factory);
	}

	/**
	 * レコードリストの追加
	 * @param list 各フィールドの値が格納されたリスト
	 */
	@Override
	public void addRecordList(List<? extends FieldValue> list) {
		// フィールドを指定しないレコード追加を行う
		int size = list.size();
		for (int i = 0; i < size; i++) {
			FieldValue item = list.get(i);
			Value v = item.getFinalValue();
			if (v.getType()==Value.TYPE_BINARY) {
				byte[] b = v.byteValue();
				String enc = ((StreamFactoryText)_factory).getEncoding();
				if (enc==null) {
					// With no encoding set, the bytes are decoded with the platform default
					// charset.
					buf.append(new String(b));
				}
				else {
					try {
						buf.append(new String(b,enc));
					}
					catch (UnsupportedEncodingException ignore) {}
				}
			}
			else {
				buf.append(item.getFinalValue().strValue());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected StreamDataObject doGetStream() {
		return new StreamDataHTML(buf.toString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		buf = new StringBuilder();
	}
}
