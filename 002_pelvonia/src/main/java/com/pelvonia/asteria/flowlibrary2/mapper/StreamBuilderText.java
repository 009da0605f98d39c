/*
 * Passes each field value to the text stream factory as a string, in list order, and initializes
 * the factory when the builder is made. Binary values are decoded with the factory's encoding.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryText;
import com.pelvonia.asteria.value.Value;

import java.io.UnsupportedEncodingException;
import java.util.List;

class StreamBuilderText extends StreamBuilder {
	/**
	 * コンストラクタ
	 */
	public StreamBuilderText(StreamFactory factory){
		super(factory);
		_factory.initialize();
    }

	/**
	 * 各フィールドの値の追加
	 * @param list 各フィールドの値が格納されたリスト
	 */
	@Override
	public void addRecordList(List<? extends FieldValue> list) {
		try {
			// フィールドを指定しないレコード追加を行う
			int size = list.size();
			for (int i = 0; i < size; i++) {
				FieldValue item = list.get(i);
				Value v = item.getFinalValue();
				if (v.getType()==Value.TYPE_BINARY) {
					byte[] b = v.byteValue();
					String enc = ((StreamFactoryText)_factory).getEncoding();
					// No encoding set means the platform default charset is used.
					if (enc==null) {
						((StreamFactoryText) _factory).add(new String(b));
					}
					else {
						try {
							((StreamFactoryText) _factory).add(new String(b,enc));
						}
						catch (UnsupportedEncodingException ignore) {}
					}
				}
				else {
					((StreamFactoryText) _factory).add(item.getFinalValue().strValue());
				}
			}
		}
		catch (StreamException e) {
			// Terminates the factory before rethrowing, and only the message text of the cause is
			// kept.
			_factory.terminate();
			throw new IllegalStateException(e.toString());
		}
	}
}
