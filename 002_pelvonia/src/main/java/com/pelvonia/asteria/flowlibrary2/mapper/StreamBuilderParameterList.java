/*
 * Stores each record's non-null field values in a parameter list stream under the field's name,
 * and returns that same stream object. clear() replaces it with a new empty one, so a stream
 * already returned keeps its values.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.value.Value;

import java.util.List;

/**
 * パラメタストリームビルダー
 *
 *
 */
class StreamBuilderParameterList extends StreamBuilder {
	/**
	 * 構造化を行うパラメタストリーム
	 */
	private StreamDataParameterList _stream = null;

	/**
	 * コンストラクタ
	 * @param factory 空のパラメタストリームを生成
	 */
	public StreamBuilderParameterList(StreamFactory factory) {
		super(factory);
		_stream = new StreamDataParameterList(_fieldDef);
	}

	/**
	 * 各フィールドの値の追加
	 * @param list 各フィールドの値が格納されたリスト
	 */
	@Override
	public void addRecordList(List<? extends FieldValue> list) {
		// フィールドを指定しないレコード追加を行う
		int size = list.size();
		for (int i = 0; i < size; i++) {
			FieldValue item = list.get(i);
			Value v = item.getFinalValue();
			// Null or null-valued fields are skipped, so a value set by an earlier record under
			// that name stays.
			if (v != null && !v.isNull()) {
				// ヌル値でない場合、設定を行う
				_stream.setValue(
					item.getField().getName(),
					item.getFinalValue());
			}
		}
	}

	/**
	 * ストリームの生成
	 * @return 構造化したストリーム
	 */
	@Override
	public StreamDataObject doGetStream() {
		// Returns the live object, not a copy, so later adds before clear() change it.
		return _stream;
	}

	/**
	 * {@inheritDoc}<br>
	 * パラメタストリームのクリア
	 */
	@Override
	public void clear() {
		_stream = new StreamDataParameterList(_fieldDef);
	}
}
