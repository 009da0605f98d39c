/*
 * Logs the values of mapping inputs: each getValue call writes one info line per logged input
 * through the execute context and returns null. beginMapping sets a flag so the first getValue
 * after it logs every input, while later calls log only items of type 201. init must supply the
 * context before getValue runs, and term clears it.
 */
package com.pelvonia.asteria.flowengine2.funclib;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.MappingItem;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * 複合関数内の変数の値をログ出力するためのマッピングアイテム.
 */
class FunctionOutputLog extends MappingItem {
	// ログ出力対象の入力アイテム
	private List<MappingItem> _list = new ArrayList<MappingItem>();
	private ExecuteContext _context = null;
	private boolean _bFirst;

	/**
	 * コンストラクタ.
	 */
	public FunctionOutputLog(String name) {
		super(9, name);
	}

	public void addInput(MappingItem item) {
		_list.add(item);
	}

	public List<MappingItem> getInputList() {
		return _list;
	}

	public Value getValue() throws MapperException {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < _list.size(); i++) {
			MappingItem item = _list.get(i);
			// E.g. with one type-201 input and one other input, the first call after beginMapping
			// logs both and later calls log only the type-201 item.
			if (_bFirst || isEachRow(item)) {
				Value v = item.getValue();
				String str = v.strValue();
				// The buffer is reused and reset for each line.
				buf.setLength(0);
				buf.append(getName()).append(": ");
				if (item.getType() == 201) {
					buf.append("Input");
				}
				buf.append(item.toString()).
					append(':').append(str);
				_context.info(buf.toString());
			}
		}
		_bFirst = false;
		return null;
	}

	public void beginMapping() throws MapperException {
		_bFirst = true;
	}

	public void init(MapperComponent mapper, ExecuteContext context) {
		_context = context;
	}

	public void term(MapperComponent mapper, ExecuteContext context) {
		_context = null;
	}

	public void clear() {
	}

	public Object clone() {
		FunctionOutputLog ret = (FunctionOutputLog)super.clone();
		// The clone starts with an empty input list, so its inputs must be added again rather than
		// shared with the original.
		ret._list = new ArrayList<MappingItem>(_list.size());
		return ret;
	}

	// 入力アイテム(201)は行ごとに出力する
	private boolean isEachRow(MappingItem item) {
		int type = item.getType();
		return type == 201;
	}
}
