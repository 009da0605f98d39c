/*
 * Builds a JSON stream by appending each record's field values to a RecordTreeJSON, which is
 * created from the JSON field definition on the first add. doGetStream renders the tree. When no
 * record was ever added, it returns an empty JSON object, or a StreamDataJSON made with no
 * arguments if the definition has no root field. clear() re-arms the first-add flag and empties
 * the tree but keeps it for reuse.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.FieldJSON;
import com.pelvonia.asteria.flowlibrary2.stream.JSONFieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import org.json.JSONObject;

import java.util.List;

/**
 * JSONパーサ用ストリームビルダー
 * <p>
 * 一度すべての結果を木構造で保持し、その木からストリーム作成を行う。
 *
 */
class StreamBuilderJSON extends StreamBuilder {
	/**
	 * 初回の追加処理判断
	 */
	private boolean bFirst = true;

	/**
	 * 木構造
	 */
	private RecordTreeJSON _tree = null;

	/**
	 * コンストラクタ
	 * @param factory JSONストリーム生成。<br>
	 *               JSONストリーム生成の機能に基づき、各フィールドの値を木構造に構築する。<br>
	 */
	public StreamBuilderJSON(StreamFactory factory) {
		super(factory);
    }

	/**
	 * 初期化
	 */
	private void init() {
		bFirst = false;
		// After clear() the cleared tree is reused instead of a new one being built.
		if (_tree==null) {
			_tree = new RecordTreeJSON((JSONFieldDefinition)_fieldDef);
		}
	}

	/**
	 * レコードリストの追加
	 * <p>
	 *
	 * @param list 各フィールドの値が格納されたリスト
	 */
	@Override
	public void addRecordList(List<? extends FieldValue> list) {
		if (bFirst) init();
		// 木構造への追加処理
		_tree.append(list);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StreamDataObject doGetStream() {
		// JSONストリーム生成
		if (_tree==null) {
			// 木が未設定の場合はダミーのオブジェクトを作成する
			JSONFieldDefinition xdef = (JSONFieldDefinition)_fieldDef;
			FieldJSON rf = xdef.getRootField();
			if (rf == null) return new StreamDataJSON();
			JSONObject json = new JSONObject();
			return new StreamDataJSON(json);
		}
		// 木からJSONストリームを作成する
		try {
			return new StreamDataJSON(_tree.getJson());
		}
		catch (StreamException se) {
			// The StreamException is kept as the cause of the unchecked exception.
			throw new IllegalStateException(se);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		bFirst = true;
		if (_tree!=null) _tree.clear();
	}
}
