/*
 * Forwards each record straight to the record stream factory as an array of values ordered by
 * field index. The factory is initialized when the builder is made.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryRecord;
import com.pelvonia.asteria.value.Value;

import java.util.List;

class StreamBuilderRecords extends StreamBuilder {
	/**
	 * コンストラクタ
	 */
	public StreamBuilderRecords(StreamFactory factory){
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
			// フィールドを指定したレコード追加処理
			Value[] values = new Value[_fieldDef.getFieldCount()];
			int size = list.size();
			for (int i = 0; i < size; i++) {
				FieldValue item = list.get(i);
				if (item.getField() != null) {
					values[item.getFieldIndex()] = new Value(item.getFinalValue());
				}
			}
			((StreamFactoryRecord) _factory).add(values);
		}
		catch (StreamException e) {
			// The factory is terminated first, and only the message text of the cause is carried
			// over.
			_factory.terminate();
			throw new IllegalStateException(e.toString());
		}
	}
}
