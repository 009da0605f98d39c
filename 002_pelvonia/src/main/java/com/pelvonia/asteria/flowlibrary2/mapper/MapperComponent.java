/*
 * Maps records from upstream flow components into an output stream. Compile-time setters fill the
 * item lists and build per-connector field subsets, init prepares every item, execute or
 * executeLoop hands each record to a MappingExecuter, and term tears everything down. Each
 * execution positions one Record per input connector in _recordList, evaluates functions, outputs,
 * the log item and the layers row by row, and then either builds a new stream with _builder or
 * passes the input stream through. _recordList, _recordIndex, _builder and _namedVariables are
 * shared across these phases, and clone deep-copies the item graph for each execution instance.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.FileMappingDumper;
import com.pelvonia.asteria.flowengine2.execute.MappingDumper;
import com.pelvonia.asteria.flowengine2.execute.MappingEntity;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.flow.ComponentEntrance;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.ComponentLink;
import com.pelvonia.asteria.flowengine2.flow.Connector;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowengine2.resource.ExecuteInfo;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.IgnoreByGetPrevious;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.component.UnmappableComponent;
import com.pelvonia.asteria.flowlibrary2.component.Utility;
import com.pelvonia.asteria.flowlibrary2.condition.ComponentPropertyProvider;
import com.pelvonia.asteria.flowlibrary2.condition.ConditionException;
import com.pelvonia.asteria.flowlibrary2.condition.NamedVariables;
import com.pelvonia.asteria.flowlibrary2.condition.StreamVariablesProvider;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldJSON;
import com.pelvonia.asteria.flowlibrary2.stream.FieldXML;
import com.pelvonia.asteria.flowlibrary2.stream.JSONFieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataJSON;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.XMLFieldDefinition;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Mapper コンポーネント
 */
public class MapperComponent extends SimpleComponent implements MappingEntity {
	/**
	 * Enumeration values of the LogMode property; init reads the chosen one by index, not by
	 * string.
	 */
	private static final String STR_LOGMODE_ALWAYS = "always";
	private static final String STR_LOGMODE_DEBUG = "debug";
	private static final String STR_LOGMODE_NONE = "none";

	/**
	 * These indexes must match the order of the addEnumeration calls in the constructor, because
	 * init switches on _logMode.getIndex().
	 */
	private static final int IDX_LOGMODE_ALWAYS = 0;
	private static final int IDX_LOGMODE_DEBUG = 1;
	private static final int IDX_LOGMODE_NONE = 2;

	/**
	 * コンポーネント名称
	 */
	public static final String COMPONENT_NAME = "Mapper";

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
	 * PROPERTY :マッピングプロパティのインスタンス
	 */
	private MappingProperty _mappings = new MappingProperty("Mappings");

	/**
	 * PROPERTY :ループ処理
	 */
	private BooleanProperty _loopProcess =
			new BooleanProperty("LoopProcess", false, false, false);
	/**
	 * PROPERTY :ストリーム通過
	 */
	private BooleanProperty _passStream =
			new BooleanProperty("PassStream", false, false, false);
	/**
	 * PROPERTY :入力要素無しのレコード無し例外
	 */
	private BooleanProperty _zeroException =
			new BooleanProperty("CountZeroException", false, false, true);
	/**
	 * PROPERTY :ログ出力ルール
	 */
	private EnumProperty _logMode =
			new EnumProperty("LogMode", true, false, STR_LOGMODE_ALWAYS);
	/**
	 * PROPERTY :MvMode
	 */
	private IntegerProperty _mvMode =
			new IntegerProperty("MvMode", false, false, 0L);

	/**
	 * ビルダー
	 */
	private StreamBuilder _builder = null;
	/**
	 * レコードリスト
	 */
	private List<Record> _recordList = new ArrayList<Record>();
	/**
	 * Function リスト
	 */
	private List<Function> _functionList = null;
	/**
	 * InputField リスト
	 */
	private List<MappingItem> _inputList = null;
	/**
	 * OutputItem リスト
	 */
	protected List<MappingItem> _outputList = null;
	/**
	 * OutputField リスト
	 */
	protected List<OutputField> _outputFieldList = null;
	/**
	 * Layer リスト
	 */
	private List<Layer> _layerList = null;
	/**
	 * ログアイテム
	 */
	protected MappingItem _logItem = null;

	/**
	 * Def MAPS
	 */
	private Map<String, XMLFieldDefinition> _xmlDefMap = null;
	/**
	 * Keyed by canonical input name and filled by setInputList with a field-definition subset per
	 * input connector; getRecord uses it to read JSON records. clone shares the same map instance.
	 */
	private Map<String, JSONFieldDefinition> _jsonDefMap = null;

	/**
	 * 入力ストリームレコードインデックス
	 */
	protected int _recordIndex = 0;

	/**
	 * MapperVariable　入力リスト
	 */
	private List<MappingItem> _inputMvList = null;

	/**
	 * マップアブルのリストのコンテナ
	 */
	private NamedVariables _namedVariables = null;

	/**
	 * Stays null until init installs the default executer or setMappingDumper installs a dump
	 * executer; execute and executeLoop both delegate to it.
	 */
	private MappingExecuter _mappingexecuter = null;

	/**
	 * コンストラクタ
	 */
	public MapperComponent() {
		//ストリームリンク数の可変
		getInputConnector().setAcceptLinkCount(InputConnector.LINK_UNBOUNDED);
		//ストリームタイプは不定
		getInputConnector().setAcceptType(1023);
		//ストリームタイプは不定
		getOutputConnector().setAcceptType(1023);
		//ログ出力ルール
		_logMode.addEnumeration(STR_LOGMODE_ALWAYS);
		// Adding the values in the order always, debug, none is what makes the IDX_LOGMODE_*
		// constants line up with getIndex().
		_logMode.addEnumeration(STR_LOGMODE_DEBUG);
		_logMode.addEnumeration(STR_LOGMODE_NONE);

		//プロパティ登録
		registerProperty(_mappings);
		// Registered properties become the component's configurable settings; the fields above
		// hold their current values.
		registerProperty(_loopProcess);
		registerProperty(_passStream);
		registerProperty(_zeroException);
		registerProperty(_logMode);
		registerProperty(_mvMode);
	}


	@Override
	public void init(ExecuteContext context) throws FlowException {
		// item always holds the element being initialized, so a MapperException can report which
		// element failed.
		MappingItem item = null;
		try {
			//各リストの項目のinit
			for (int i = 0; i < _inputList.size(); i++) {
				item = _inputList.get(i);
				MapperUtil.doInit(item, this, context);
			}

			for (int i = 0; i < _functionList.size(); i++) {
				item = _functionList.get(i);
				MapperUtil.doInit(item, this, context);
			}

			for (int i = 0; i < _outputList.size(); i++) {
				item = _outputList.get(i);
				MapperUtil.doInit(item, this, context);
			}

			// The log item is kept only when the configured LogMode is enabled in the context; for
			// example, "debug" with debug info off leaves b false.
			if (_logItem != null) {
				boolean b = false;
				switch(_logMode.getIndex()) {
					case IDX_LOGMODE_ALWAYS:
						b = context.isInfoEnabled();
						break;
					case IDX_LOGMODE_DEBUG:
						b = context.isDebugInfoEnabled();
						break;
					case IDX_LOGMODE_NONE:
						b = false;
						break;
				}
				if (b) {
					item = _logItem;
					MapperUtil.doInit(item, this, context);
				} else {
					// Dropping the log item here means beginMapping, endMapping, the executers and
					// clone all skip it for this instance.
					_logItem = null;
				}
			}

			//マッピング実行クラス
			if (_mappingexecuter==null) {
				// A dump executer set earlier by setMappingDumper is not replaced; the default
				// executer is created only when none exists yet.
				setMappingExecuter(new DefaultMappingExecuter(this));
			}
			//Layer の各項目インスタンスのInit
			if (_layerList != null) {
				// The "stream", "prev" and "local" providers are registered under fixed names;
				// beginMapping, endMapping and setRecordNo look them up by those names and cast
				// them back.
				_namedVariables = context.getNamedVariables();
				_namedVariables.setMapable("stream", new StreamVariablesProvider());
				Component prev = getPreviousComponent();
				_namedVariables.setMapable("prev", new ComponentPropertyProvider(prev));
				_namedVariables.setMapable("local", getMapperVariables());
				for (int i = 0; i < _layerList.size(); i++) {
					Layer layer = _layerList.get(i);
					layer.init(this, context, _namedVariables);
				}
			}
		} catch (MapperException e) {
			// Items already initialized are released before the exception carries the failing item
			// upward.
			term(context);
			e.setCurrentItem(item);
			throw e;
		}
		// With PassStream on, no builder exists, so endExecute forwards the input stream and
		// getNowStream cannot be used.
		if (!_passStream.booleanValue()) {
			StreamFactory factory = getOutputConnector().getStreamFactory();
			_builder = StreamBuilder.create(factory);
		}

		resetIndex();
	}

	/**
	 * マッピング実行を外部から定義する
	 * @param executer
	 */
	protected void setMappingExecuter(MappingExecuter executer) {
		_mappingexecuter = executer;
	}

	@Override
	public void setMappingDumper(MappingDumper dump) {
		// A null dumper is ignored and keeps the current executer; otherwise every layer receives
		// the same dumper.
		if (dump!=null) {
			setMappingExecuter(new DumpMappingExecuter(this, dump));
			if (_layerList != null) {
				for (int i = 0; i < _layerList.size(); i++) {
					Layer layer = _layerList.get(i);
					layer.setMappingDumper(dump);
				}
			}
		}
	}

	/**
	 * Mirrors init: every item and layer is terminated, then the per-run state (named variables,
	 * builder, open records, index) is discarded.
	 */
	@Override
	public void term(ExecuteContext context) {
		//各リストの項目のterm
		for (int i = 0; i < _inputList.size(); i++) {
			MappingItem item = _inputList.get(i);
			MapperUtil.doTerm(item, this, context);
		}

		for (int i = 0; i < _functionList.size(); i++) {
			MappingItem item = _functionList.get(i);
			MapperUtil.doTerm(item, this, context);
		}

		for (int i = 0; i < _outputList.size(); i++) {
			MappingItem item = _outputList.get(i);
			MapperUtil.doTerm(item, this, context);
		}

		if (_logItem != null) {
			MapperUtil.doTerm(_logItem, this, context);
		}

		//Layer の各項目インスタンスのTerm
		if (_layerList != null) {
			for (int i = 0; i < _layerList.size(); i++) {
				Layer layer = _layerList.get(i);
				layer.term(this, context);
			}
		}
		// Clearing these makes setRecordNo a no-op until the next init.
		_namedVariables = null;
		_builder = null;
		clearRecordList();
		resetIndex();
	}

	/**
	 * @param bExecute 実行時ならtrue
	 * @throws FlowException
	 */
	private void beginMapping(boolean bExecute) throws FlowException {
		// In execute mode (bExecute true), records are reopened and positioned; in loop mode
		// (false) the records and index stay as they are and only the items' per-row hooks run.
		Map<String, Record> map = null;
		int inputFieldCount = 0;

		if (bExecute) {
			map = new HashMap<String, Record>();
			// Records left from the previous execution are closed before the list is rebuilt.
			clearRecordList();
		}
		OutputConnector firstCon = null;
		//inputlist
		MappingItem item = null;
		try {

			for (int i = 0; i < _inputList.size(); i++) {
				item = _inputList.get(i);
				// Every input item receives beginMapping, but only InputField items get a record
				// bound.
				item.beginMapping();

				if (bExecute && (item instanceof InputField)) {
					inputFieldCount++;
					InputField mif = (InputField)item;
					Record rec = map.get(mif.getCanonicalName());
					// The map removes duplicates by canonical name: two InputFields on the same
					// upstream connector share one Record, which is added to _recordList only
					// once.
					if (rec == null) {
						rec  = getRecord(
								mif.getComponentName(),
								mif.getStateName(),
								mif.getConnectorName());
						if (rec != null) {
							// first() puts the record on its first row so the first mapping reads
							// row 0.
							rec.first();
							_recordList.add(rec);
							map.put(mif.getCanonicalName(), rec);

							// The connector of the first resolved input field is remembered so the
							// layer record is not added a second time for the same stream.
							if (firstCon == null) {
								firstCon  = getInputComponentConnector(
										mif.getComponentName(),
										mif.getStateName(),
										mif.getConnectorName());
							}
						}
					}
					// The record is bound even when it is null, which is the case when no upstream
					// connector or stream matched.
					mif.setRecord(rec, true);
				}
			}
			// Putting the layer record at index 0 is what lets both executers' layer code use
			// _recordList.get(0) as the row that layers evaluate.
			if (bExecute) {
				Record rec = getRecordForLayerCondition(firstCon);
				if ((rec != null) && !_recordList.contains(rec)) {
					rec.first();
					_recordList.add(0, rec);
				}
			}
			//functionlist
			for (int i = 0; i < _functionList.size(); i++) {
				item = _functionList.get(i);
				item.beginMapping();
			}
			//outputList
			for (int i = 0; i < _outputList.size(); i++) {
				item = _outputList.get(i);
				item.beginMapping();
			}
			if (_logItem != null) {
				item = _logItem;
				item.beginMapping();
			}
			//layerList
			if (_layerList != null) {
				StreamDataObject stream=
						getInputConnector().getStream();
				// The cast relies on init having registered a StreamVariablesProvider under
				// "stream".
				StreamVariablesProvider svp = (StreamVariablesProvider)_namedVariables.getMapable("stream");
				svp.setStream(stream);
				Component prev = getPreviousComponent();
				ComponentPropertyProvider cpp = (ComponentPropertyProvider)_namedVariables.getMapable("prev");
				cpp.setComponent(prev);
				// The snapshot is taken only after the current stream and previous component are
				// set, so layer conditions see this execution's values.
				_namedVariables.calcSnapshot();
				for (int i = 0; i < _layerList.size(); i++) {
					Layer layer = _layerList.get(i);
					layer.beginMapping();
				}
			}
		} catch (MapperException e) {
			e.setCurrentItem(item);
			throw e;
		}
		if (bExecute) {
			// Fires only when the map declares at least one InputField and no record could be
			// opened. Example: two input fields whose upstream connectors carry no stream leave
			// _recordList empty, so the exception is thrown; a map with zero input fields never
			// throws.
			if( isCountZeroExcaption() &&
					inputFieldCount > 0  && _recordList.size() == 0) {
				//レコード数ゼロが例外設定なら
				//Mapper all input レコード数ゼロ
				throw new StreamException(2066);
			}
			// The record index restarts at zero for each execution.
			resetIndex();
		}
	}

	/**
	 * 入力要素無しのレコード無かった場合に例外を発行するかどうかかを返す
	 * @return trueなら例外発行
	 */
	protected boolean isCountZeroExcaption() {
		return _zeroException.booleanValue();
	}

	/**
	 * レイヤー評価用のレコードを返す
	 * @return レイヤー評価用のレコード。入力要素と同じストリームならnull
	 */
	private Record getRecordForLayerCondition(OutputConnector firstCon)
			throws StreamException {
		//inputlinklist
		InputConnector icon = getInputConnector();
		// The target is the first input link whose upstream connector currently carries a stream.
		OutputConnector targetCon = null;
		for (int i = 0; i < icon.getLinkCount(); i++) {
			OutputConnector ocon  = icon.getLink(i).getEntryConnector();
			StreamDataObject stream = ocon.getStream();
			if (stream != null) {
				targetCon = ocon;
				break;
			}
		}
		if (targetCon == null) {
			return null;
		}
		//入力要素をもたないマップであれば最初のストリームを返す
		if (firstCon == null) {
			// A map with no input fields still needs a row for its layer conditions, so the first
			// stream's record is used.
			return targetCon.getStream().getRecord();
		}
		//target と firstCon が同じならnull
		if (targetCon == firstCon) {
			// The InputField record from this connector is already in _recordList, so no extra
			// record is needed.
			return null;
		}

		//Umc を終端まで
		if (targetCon.getOwnerComponent() instanceof UnmappableComponent) {
			// The chain of UnmappableComponents is followed back through the first input link of
			// each one; if it reaches firstCon, the stream is the same one already being read.
			OutputConnector prevCon = targetCon;
			while(prevCon.getOwnerComponent() instanceof UnmappableComponent) {
				UnmappableComponent umc =
					(UnmappableComponent)prevCon.getOwnerComponent();
					prevCon =
						umc.getInputConnector().getLink(0).getEntryConnector();
			}
			if (prevCon == firstCon) {
				return null;
			}
		}

		return targetCon.getStream().getRecord();
	}

	/**
	 * 入力コンポーネントの状態と名称によって該当するレコードを取得する
	 *
	 * @param componentName 入力コンポーネント名称
	 * @param state enter or exit
	 * @param conName Status Name
	 * @return レコード実態
	 * @throws StreamException
	 */
	private Record getRecord(
			String componentName,
			String state,
			String conName)
					throws StreamException {

		// The named upstream connector is resolved first; null means the input field refers to
		// nothing that is linked.
		OutputConnector ocon
			= getInputComponentConnector(componentName, state, conName);
		if (ocon == null) {
			return null;
		}
		Connector icon = getInputConnector();
		// The direct input links are scanned: an exact match is kept, and a match reached through
		// an UnmappableComponent is replaced by that component's output connector, because the
		// stream is read from the link that feeds this mapper.
		for (int i = 0; i < icon.getLinkCount(); i++) {
			OutputConnector ocon2  = icon.getLink(i).getEntryConnector();
			if (ocon == ocon2) {
				break;
			}
			if (ocon2.getOwnerComponent() instanceof UnmappableComponent) {
				OutputConnector ocon3 =
						getInputComponentConnectorFromUmc
							((UnmappableComponent)ocon2.getOwnerComponent(),
							 componentName);
				if (ocon == ocon3) {
					ocon = ocon2;
					break;
				}
			}
		}
		StreamDataObject stream = ocon.getStream();
		if (stream == null) {
			return null;
		}
		//XML ストリーム
		if (stream.getType() == 256) {
			XMLFieldDefinition xdef =
					_xmlDefMap.get(
							MappingItem.getCanonicalName(
									componentName,
									state,
									conName)
							);
			if (stream instanceof StreamDataXML) {
				return ((StreamDataXML)stream).getRecord(xdef);
			}
			return ((StreamDataContainer)stream).getRecord(xdef);
		}
		//JSON ストリーム
		if (stream.getType() == 512) {
			JSONFieldDefinition jdef =
					_jsonDefMap.get(
							MappingItem.getCanonicalName(
									componentName,
									state,
									conName)
							);
			if (stream instanceof StreamDataJSON) {
				return ((StreamDataJSON)stream).getRecord(jdef);
			}
			return ((StreamDataContainer)stream).getRecord(jdef);
		}
		// Other stream types return their full record, with no field subset.
		return stream.getRecord();
	}

	/**
	 * １コンポーネント空のマッピングについtの後処理
	 * <p>現在は以下の項目を行う
	 * <ul>
	 * <li>関数実行結果を無効化</li>
	 * <li>OutputItemを無効化</li>
	 *
	 * @throws MapperException
	 */
	private void endMapping() throws MapperException {
		//inputList
		MappingItem item = null;
		// Closes one mapping pass in the same list order as beginMapping; item is tracked for
		// error reporting.
		try {
			for (int i = 0; i < _inputList.size(); i++) {
				item = _inputList.get(i);
				item.endMapping();
			}
			//functionList
			for (int i = 0; i < _functionList.size(); i++) {
				item = _functionList.get(i);
				item.endMapping();
				// Function results are nulled so the next row cannot reuse a stale value.
				item.setNullValue();
			}
			//outputList
			for (int i = 0; i < _outputList.size(); i++) {
				item = _outputList.get(i);
				item.endMapping();
				// Only output items of type 1, the ones collected as OutputField, have their
				// values nulled; other output types keep theirs.
				if (item.getType() == 1) {
					item.setNullValue();
				}
			}
			if (_logItem != null) {
				item = _logItem;
				item.endMapping();
			}
			//layerList
			if (_layerList != null) {
				for (int i = 0; i < _layerList.size(); i++) {
					Layer layer = _layerList.get(i);
					layer.endMapping();
				}
				// The stream is detached from the "stream" provider once the mapping is done, so
				// the provider no longer refers to it.
				if (_namedVariables != null) {
					//マップメントが終わったのでストリームを外す
					StreamVariablesProvider svp =
						(StreamVariablesProvider)_namedVariables.
								getMapable("stream");
					svp.setStream(null);

				}
			}
		} catch (MapperException e) {
			e.setCurrentItem(item);
			throw e;
		}
	}

	/**
	 * When the mapping fails, open records are closed and a file-based output stream is cleaned
	 * before the error is rethrown. IllegalStateException raised from stream code is translated by
	 * convertStreamError.
	 */
	@Override
	public boolean execute(ExecuteContext context)
			throws FlowException {
		try {
			try {
				return _mappingexecuter.execute(context);
			} catch (FlowException e) {
				closeRecordList();
				//ファイルベースの出力ストリームをclean
				if ((_builder != null) &&
						(_builder.isFileBased())) {
					_builder.getStream().clean();
				}
				throw e;
			}
		} catch (IllegalStateException e) {
			throw convertStreamError(e);
		}
	}

	/**
	 * Loop-mode step used after execute; the returned 1 or 0 says whether another record follows.
	 */
	@Override
	public int executeLoop(ExecuteContext context)
			throws FlowException {
		try {
			return _mappingexecuter.executeLoop(context);
		} catch (IllegalStateException e) {
			throw convertStreamError(e);
		}
	}

	/**
	 * LoopProcess decides whether rows are processed one per call or all within one execute.
	 */
	@Override
	public boolean loopPossibility() {
		return _loopProcess.booleanValue();
	}

	/**
	 * レイヤー以外の明細行の再マッピング対象マッピングアイテムのリストを返す
	 * @return マッピングアイテムのリスト
	 */
	protected List<? extends MappingItem> getSecondMappingList() {
		// Rows after the first are mapped with this list instead of the full output list;
		// subclasses can replace it through setSecondMappingList.
		return _outputFieldList;
	}

	/**
	 * レイヤー以外の明細行の再マッピング対象マッピングアイテムのリストを設定する
	 * @param list マッピングアイテムのリスト
	 */
	protected void setSecondMappingList(List<OutputField> list) {
		_outputFieldList = list;
	}

	/**
	 * { 実行前に呼び出される。マッパー変数のリセット }
	 */
	private void resetMapperVariables() {
		// Used before each row and each layer so mapper variables of a cloned instance with MvMode
		// set start fresh; it does nothing when clone built no variable range.
		if (_inputMvList == null) {
			return;
		}
		int len = _inputMvList.size();
		for (int i = 0; i< len; i++) {
			((InputMapperVariable)_inputMvList.get(i)).reset();
		}
	}

	/**
	 * VariableList を返す(とりあえずMapperVariable用にオーバーライド用)
	 *
	 * @return VariableList
	 */
	public VariableList getMapperVariables() {
		// Returns null here; it is registered as the "local" named variables provider in init, and
		// subclasses override it to supply their own variables.
		return null;
	}

	/**
	 * ストリームのみで発生するexecuptionは内部StreamExceptionがラッピングされているので
	 * それを取り出して返す。該当しないのであれば例外をそのままスローする
	 *
	 * @param e 元例外
	 * @return　FlowException
	 */
	protected FlowException convertStreamError(IllegalStateException e) throws IllegalStateException {
		// Only a StreamException cause whose message equals message 2082 from ExecuteInfo is
		// unwrapped into a FlowException; every other IllegalStateException is rethrown unchanged.
		if ((e.getCause() != null) &&
				(e.getCause() instanceof StreamException)) {
			StreamException inner = (StreamException)e.getCause();
			if (ExecuteInfo.getInstance().getMessage(2082)
					.equals(inner.getMessage())) {
				return new FlowException(inner);
			}
		}
		throw e;
	}

	/**
	 * 次のレコードに移動する。レコードが無くなった場合にはfalseを返す
	 *
	 * @return 次のレコードが存在すればtrue
	 * @throws StreamException
	 */
	private boolean nextRecord() throws StreamException {
		//入力フィールドがなければFALSEをかえす
		if (!isMapInputField()) {
			// A map with no InputField has only one row, so the records are closed and iteration
			// ends immediately.
			clearRecordList();
			return false;
		}

		// Every record is advanced together. ret is true if at least one still has a row, and each
		// exhausted record is passed with false to every InputField. Example: records with 3 rows
		// and 1 row, first call: the first returns true and the second false, so ret is true and
		// _recordIndex becomes 1.
		boolean ret = false;
		for (int i = 0; i < _recordList.size(); i++) {
			Record rec = _recordList.get(i);
			boolean b = rec.next();
			if (b) {
				ret = true;
			} else {
				for (int j = 0; j < _inputList.size(); j++) {
					if (_inputList.get(j) instanceof InputField) {
						InputField mif =
								(InputField)_inputList.get(j);
						mif.setRecord(rec, false);
					}
				}
			}
		}
		if (ret) {
			_recordIndex++;
		} else {
			clearRecordList();
		}
		return ret;
	}
	/**
	 * InputField があるかをかえす
	 * @return InputFieldがあればtrue
	 */
	private boolean isMapInputField() {
		// True as soon as any input item is an InputField; an empty list gives false.
		if (_inputList.size() == 0) {
			return false;
		}
		for (int i = 0; i < _inputList.size(); i++) {
			if (_inputList.get(i) instanceof InputField) {
				return true;
			}
		}
		return false;
	}


	/**
	 * A new compiler is created on each call, bound to this component.
	 */
	@Override
	protected ComponentCompiler getCompiler() {
		return new MapperCompiler(this);
	}

	/**
	 * 定義を複製
	 */
	@Override
	public Object clone() {
		// The field-definition maps are shared, while every mapping item is copied. inputMap and
		// functionMap link each original to its copy so the copies' input references can be
		// rewired to the new graph.
		MapperComponent ret = (MapperComponent)super.clone();
		ret._xmlDefMap = _xmlDefMap;
		ret._jsonDefMap = _jsonDefMap;
		Map<MappingItem, MappingItem> inputMap = new HashMap<MappingItem,MappingItem>();
		Map<MappingItem, Function> functionMap = new HashMap<MappingItem,Function>();

		// With MvMode nonzero, copied mapper variables (type 103) are flagged for reset, and the
		// index range from the first to the last of them becomes _inputMvList. Example: types at
		// positions 3 and 5 give subList(3, 6).
		boolean bReset = _mvMode.intValue() != 0;
		int mvSpos = -1;
		int mvEpos = -1;
		//input
		int len = _inputList.size();
		ret._inputList = new ArrayList<MappingItem>(len);
		for (int i = 0 ; i < len; i++) {
			MappingItem origin = _inputList.get(i);
			MappingItem copy = (MappingItem)origin.clone();
			ret._inputList.add(copy);
			inputMap.put(origin, copy);
			if (bReset && (copy.getType() == 103)) {//MapperVariables
				if (mvSpos == -1) {
					mvSpos = i;
				}
				mvEpos = i;
				((InputMapperVariable)copy).setReset(true);
			}
		}
		if (mvSpos != -1) {
			// subList is a view of the copied input list, so resetMapperVariables works on the
			// same objects the copy maps with.
			ret._inputMvList = ret._inputList.subList(mvSpos, mvEpos + 1);
		}

		//function
		len = _functionList.size();
		ret._functionList = new ArrayList<Function>(len);
		for (int i = 0 ; i < len; i++) {
			Function origin = _functionList.get(i);
			Function copy = (Function)origin.clone();
			ret._functionList.add(copy);
			functionMap.put(origin, copy);
		}
		// Functions are rewired only after all of them are copied, so inputs that point to other
		// functions can be resolved in functionMap regardless of order.
		Iterator<Map.Entry<MappingItem, Function>> it = functionMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<MappingItem, Function> entry = it.next();
			MappingItem origin = entry.getKey();
			MappingItem copy = entry.getValue();

			List<MappingItem> list = origin.getInputList();
			len = list.size();
			for (int i = 0; i < len; i++) {
				MappingItem input = list.get(i);
				// Type 2 inputs are looked up in functionMap, type 105 inputs are kept as the same
				// instance, and type 106 inputs are resolved to the same-named sub item of the
				// copied owner function. Any other input is looked up in inputMap. Example: F with
				// inputs A and G gets A' and G'.
				if (input.getType() == 2) {
					copy.addInput(functionMap.get(input));
				} else if (input.getType() == 105) {
					copy.addInput(input);
				} else if (input.getType() == 106) {
					//fsubitem
					FunctionSubItem subItem = (FunctionSubItem)input;
					Function f = functionMap.get(subItem.getOwnerFunction());
					copy.addInput(f.getSubItem(subItem.getConnectorName()));
				} else {
					copy.addInput(inputMap.get(input));
				}
			}
		}
		/**
		 * { Output も複製する }
		 *
		 */
		cloneOutput(ret, inputMap, functionMap);

		//LAYERS
		if (_layerList != null) {
			len = _layerList.size();
			ret._layerList = new ArrayList<Layer>(len);
			for (int i = 0; i < len; i++) {
				Layer layer = _layerList.get(i);
				ret._layerList.add(layer.clone(inputMap, functionMap));
			}
		}
		//ログアイテム

		if (_logItem != null) {
			// The log item copy gets its inputs rewired through the same maps, so it reads the
			// cloned functions and inputs.
			ret._logItem = (MappingItem)_logItem.clone();
			List<MappingItem> list = _logItem.getInputList();
			for (int i = 0; i < list.size(); i++) {
				MappingItem input = list.get(i);
				if (input.getType() == 2) {
					ret._logItem.addInput(functionMap.get(input));
				} else if (input.getType() == 106) {
					//fsubitem
					FunctionSubItem subItem = (FunctionSubItem)input;
					Function f = functionMap.get(subItem.getOwnerFunction());
					ret._logItem.addInput(f.getSubItem(subItem.getConnectorName()));
				} else {
					ret._logItem.addInput(inputMap.get(input));
				}
			}
		}
		return ret;
	}

	/**
	 * Output を複製する
	 *
	 * @param ret
	 * @param inputMap
	 * @param functionMap
	 */
	private void cloneOutput(MapperComponent ret, Map<MappingItem, MappingItem> inputMap, Map<MappingItem, Function> functionMap) {
		// Rebuilds _outputList and _outputFieldList together so the copy's field list holds copies
		// and not the originals.
		int len = _outputList.size();
		ret._outputList = new ArrayList<MappingItem>(len);
		ret._outputFieldList = new ArrayList<OutputField>(_outputFieldList.size());
		for (int i = 0; i < len; i++) {
			MappingItem origin = _outputList.get(i);
			MappingItem copy = (MappingItem)origin.clone();
			List<MappingItem> list = origin.getInputList();
			for (int j = 0; j < list.size(); j++) {
				MappingItem input = list.get(j);
				if (input.getType() == 2) {
					copy.addInput(functionMap.get(input));
				} else if (input.getType() == 106) {
					//fsubitem
					FunctionSubItem subItem = (FunctionSubItem)input;
					Function f = functionMap.get(subItem.getOwnerFunction());
					copy.addInput(f.getSubItem(subItem.getConnectorName()));
				} else {
					copy.addInput(inputMap.get(input));
				}
			}
			ret._outputList.add(copy);
			// isOutputField can be overridden, so a subclass decides which copies enter the row
			// field list.
			if (isOutputField(copy.getType())) {
				ret._outputFieldList.add((OutputField)copy);
			}
		}
	}

	/**
	 * 各タイプのOutputFileld型かを返す
	 *
	 * @param type 要素タイプ
	 * @return trueならOutputField
	 */
	protected boolean isOutputField(int type) {
		// Type 1 is the only output type treated as OutputField here; subclasses may widen this.
		return type == 1;
	}


	/**
	 * { FunctionList の追加 }
	 *
	 * @param map 関数のマップ
	 */
	void setFunctionList(Map<Object, Function> map) {
		// Functions are kept in the order the map's values() returns them.
		_functionList = new ArrayList<Function>(map.values());
	}

	/**
	 * { InputListの追加 }
	 *
	 * @param map 入力要素のマップ
	 */
	void setInputList(Map<Object, MappingItem> map) {
		// Inputs are sorted so that input fields from the same canonical connector sit next to
		// each other. A group's field subset is built when the name changes and once more after
		// the loop. Example: names X, X, Y close X when Y is reached and close Y at the end.
		_inputList = new ArrayList<MappingItem>(map.values());
		Collections.sort(_inputList);
		String canonicalName = null;
		String componentName = null;
		String state = null;
		String conName = null;
		List<Field> xmllist = null;
		List<Field> jsonlist = null;
		for (int i = 0; i < _inputList.size(); i++) {
			if (_inputList.get(i) instanceof InputField) {
				InputField mif =
						(InputField)_inputList.get(i);
				if (mif.getField() instanceof FieldXML) {
					if (_xmlDefMap == null) {
						_xmlDefMap = new HashMap<String, XMLFieldDefinition>();
					}
					// One canonicalName variable is used by both the XML and JSON branches, so a
					// group ends whenever the name changes, whatever the field type.
					if (!mif.getCanonicalName().equals(canonicalName)) {
						if (xmllist != null) {
							StreamFactory sf =
							getInputStreamFactory(componentName, state, conName);
							XMLFieldDefinition xfd =
									(XMLFieldDefinition)sf.getFieldDefinition();
							// The subset is taken from the upstream factory's full field
							// definition, keeping only the fields this map uses.
							_xmlDefMap.put(canonicalName, xfd.getSubset(xmllist));
						}
						canonicalName = mif.getCanonicalName();
						componentName = mif.getComponentName();
						state = mif.getStateName();
						conName = mif.getConnectorName();
						xmllist = new ArrayList<Field>();
					}
					xmllist.add(mif.getField());
				}
				if (mif.getField() instanceof FieldJSON) {
					if (_jsonDefMap == null) {
						_jsonDefMap = new HashMap<String, JSONFieldDefinition>();
					}
					if (!mif.getCanonicalName().equals(canonicalName)) {
						if (jsonlist != null) {
							StreamFactory sf =
							getInputStreamFactory(componentName, state, conName);
							JSONFieldDefinition jfd =
									(JSONFieldDefinition)sf.getFieldDefinition();
							_jsonDefMap.put(canonicalName, jfd.getSubset(jsonlist));
						}
						canonicalName = mif.getCanonicalName();
						componentName = mif.getComponentName();
						state = mif.getStateName();
						conName = mif.getConnectorName();
						jsonlist = new ArrayList<Field>();
					}
					jsonlist.add(mif.getField());
				}
			}
		}
		if (xmllist != null) {
			StreamFactory sf =
					getInputStreamFactory(componentName, state, conName);
			XMLFieldDefinition xfd =
					(XMLFieldDefinition)sf.getFieldDefinition();
			_xmlDefMap.put(canonicalName, xfd.getSubset(xmllist));
		}
		if (jsonlist != null) {
			StreamFactory sf =
					getInputStreamFactory(componentName, state, conName);
			JSONFieldDefinition xfd =
					(JSONFieldDefinition)sf.getFieldDefinition();
			_jsonDefMap.put(canonicalName, xfd.getSubset(jsonlist));
		}

		// Each XML input field is replaced by the matching field from its subset, and its index is
		// set to that field's position in the subset, which is how records read from getRecord are
		// indexed.
		if (_xmlDefMap != null) {
			for (int i = 0; i < _inputList.size(); i++) {
				if (_inputList.get(i) instanceof InputField) {
					InputField mif =
							(InputField)_inputList.get(i);
					if (mif.getField() instanceof FieldXML) {
						XMLFieldDefinition xfd = _xmlDefMap.get(mif.getCanonicalName());
						FieldXML f = (FieldXML)xfd.getField(mif.getField().getName());
						mif.setField(f);
						mif.setFieldIndex(xfd.indexOfName(f.getName()));
					}
				}
			}
		}
		// Same rebinding for JSON fields, against the JSON subsets.
		if (_jsonDefMap != null) {
			for (int i = 0; i < _inputList.size(); i++) {
				if (_inputList.get(i) instanceof InputField) {
					InputField mif =
							(InputField)_inputList.get(i);
					if (mif.getField() instanceof FieldJSON) {
						JSONFieldDefinition jfd = _jsonDefMap.get(mif.getCanonicalName());
						FieldJSON f = (FieldJSON)jfd.getField(mif.getField().getName());
						mif.setField(f);
						mif.setFieldIndex(jfd.indexOfName(f.getName()));
					}
				}
			}
		}
	}

	/**
	 * { OutputListの追加 }
	 *
	 * @param map 出力要素のマップ
	 */
	void setOutputList(Map<Object, MappingItem> map) {
		// Outputs are sorted. Type 1 items make up the row field list and a type 9 item becomes
		// the log item; if several type 9 items exist, the last one wins.
		_outputList = new ArrayList<MappingItem>(map.values());
		Collections.sort(_outputList);
		_outputFieldList = new ArrayList<OutputField>(map.size());
		for (int i = 0; i < _outputList.size(); i++) {
			MappingItem item = _outputList.get(i);
			if (item.getType() == 1) {
				_outputFieldList.add((OutputField)item);
			} else if (item.getType() == 9) {
				_logItem = item;
			}
		}
		if (_logItem != null) {
			// The log item is removed from the output list so it is evaluated separately by
			// executeMappingLogValue and the dump executer.
			_outputList.remove(_logItem);
		}
	}

	/**
	 * { OutputItem のログのInputList セット}
	 *
	 * @param itemMap
	 */
	void setOutputLogInputList(Map<Object, List<MappingItem>> itemMap) {
		// Every item from every list in the map becomes a log input, in the map's iteration order.
		if (_logItem != null) {
			itemMap.values().forEach((list) -> {
					list.forEach((item) -> {
						_logItem.addInput(item);
					});
				});
		}
	}

	/**
	 * Layer リストを設定する。各Layerの要素はソートする
	 * @param list
	 */
	void setLayerList(List<Layer> list) {
		// A null list leaves the current layers as they are; each layer's item list is sorted in
		// place before the list is stored.
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			Layer l = list.get(i);
			Collections.sort(l.getItemList());
		}
		_layerList = list;
	}

	/**
	 * 自身に直接つながっているコンポーネントの取得
	 * @return 入力コンポーネントの配列
	 */
	Component[] getInputComponents() {
		// UnmappableComponents are skipped and replaced by the mappable components found upstream
		// of them, at any depth.
		List<Component> list = new ArrayList<Component>();
		Connector con = getInputConnector();
		for (int i = 0; i < con.getLinkCount(); i++) {
			Component c = con.getLink(i).
					getEntryConnector().getOwnerComponent();
			if (c instanceof UnmappableComponent) {
				makeInputComponents(list, (UnmappableComponent)c);
			} else {
				list.add(c);
			}
		}
		Component[] ret = new Component[list.size()];
		return list.toArray(ret);
	}

	/**
	 * アンマッパブルコンポーネントの連結要素を探索してlistに追加
	 * @param list 入力要素の追加先
	 * @param umc
	 */
	private void makeInputComponents(List<Component> list, UnmappableComponent umc) {
		// Walks up every input link of an UnmappableComponent, recursing through chained ones.
		Connector con = umc.getInputConnector();
		for (int i = 0; i < con.getLinkCount(); i++) {
			Component c = con.getLink(i).
					getEntryConnector().getOwnerComponent();
			if (c instanceof UnmappableComponent) {
				makeInputComponents(list, (UnmappableComponent)c);
			} else {
				list.add(c);
			}
		}
	}

	/**
	 * 対応している入力ストリームのインデックス
	 * @param sf
	 * @return インデックス
	 */
	int getInputStreamIndex(StreamFactory sf) {
		// Returns the position of the input link whose stream factory, or the nearest one
		// upstream, is the same instance as sf; a null sf gives -1.
		if (sf == null) {
			return -1;
		}
		Connector icon = getInputConnector();
		for (int i = 0; i < icon.getLinkCount(); i++) {
			OutputConnector ocon  = icon.getLink(i).getEntryConnector();
			StreamFactory sf2 = ocon.getStreamFactory();
			if (sf2 == null) {
				sf2 = getPreviousStreamFactory(ocon.getOwnerComponent());
			}
			if (sf == sf2) {
				return i;
			}
		}
		//来ないはず
		throw new IllegalStateException();
	}

	/**
	 * @param c 入力コンポーネント
	 * @param state
	 * @param conName
	 * @return 入力ストリームファクトリ
	 */
	StreamFactory getInputStreamFactory(Component c, String state, String conName) {
		// Looks up the factory by the component's name, so two linked components with equal names
		// are treated alike.
		return getInputStreamFactory(c.getName(), state, conName);
	}
	/**
	 * @param componentName 入力コンポーネント名称
	 * @param state
	 * @param conName
	 * @return 入力ストリームファクトリ
	 */
	private StreamFactory getInputStreamFactory(String componentName, String state, String conName) {
		// Throws if no linked connector matches; otherwise the connector's own factory is used,
		// else the nearest factory found upstream.
		OutputConnector con =
				getInputComponentConnector(componentName, state, conName);
		if (con == null) {
			throw new IllegalStateException();
		}
		if (con.getStreamFactory() != null) {
			return con.getStreamFactory();
		}
		return getPreviousStreamFactory(con.getOwnerComponent());
	}
	/**
	 * Walks up the first link of each default entrance connector until a connector has a factory;
	 * null when the chain has no more links.
	 */
	private static StreamFactory getPreviousStreamFactory(Component c) {
		ComponentEntrance entry = c.getComponentEntrance();
		Connector con = entry.getDefaultConnector();
		if (con.getLinkCount() > 0) {
			ComponentLink link = con.getLink(0);
				StreamFactory ret =
						link.getEntryConnector().getStreamFactory();
				if (ret != null) {
					return ret;
				}
			return getPreviousStreamFactory(
					link.getEntryConnector().getOwnerComponent());
		}
		return null;
	}

	/**
	 * 自コンポーネントのoutputのストリームファクトリ
	 * @return ストリームファクトリ
	 */
	StreamFactory getStreamFactory() {
		// Factory of this mapper's output connector; init uses the same factory to create the
		// builder.
		return getOutputConnector().getStreamFactory();
	}
	/**
	 *
	 * @param componentName 入力コンポーネント名称
	 * @param state
	 * @param conName
	 * @return 該当する出力コネクタ
	 */
	OutputConnector getInputComponentConnector(
			String componentName, String state, String conName) {
		// When exactly one linked component has the name, its connector is returned without
		// checking the connector name. With several matches, a null conName selects the default
		// exit connector, and an unknown conName falls back to the default.
		Connector con = getInputConnector();
		// 同一コンポーネントが複数あるかどうかを確認
		int cnt = 0;
		ComponentLink targetLink = null;
		for (int i = 0; i < con.getLinkCount(); i++) {
			ComponentLink link = con.getLink(i);
			Component c =
					link.getEntryConnector().getOwnerComponent();
			if (c.getName().equals(componentName)) {
				cnt++;
				targetLink = link;
			}
		}

		if (cnt == 1) {
			return targetLink.getEntryConnector();
		}

		for (int i = 0; i < con.getLinkCount(); i++) {
			ComponentLink link = con.getLink(i);
			Component c =
					link.getEntryConnector().getOwnerComponent();
			if (c.getName().equals(componentName)) {
				OutputConnector ret = link.getEntryConnector();
				ComponentExit cs = (ComponentExit)ret.getOwnerConnectorSet();
				if (conName == null) {
					if (cs.getDefaultConnector() == ret) {
						return ret;
					}
				} else {
					OutputConnector con2 = cs.getSubConnector(conName);
					if (con2 == null) {
						con2 = cs.getDefaultConnector();
					}
					if (ret == con2) {
						return ret;
					}
				}
			}
			else if (c instanceof UnmappableComponent) {
				OutputConnector ret =
						getInputComponentConnectorFromUmc
						((UnmappableComponent)c, componentName);
				if (ret != null) {
					return ret;
				}
			}
		}

		return null;
	}
	/**
	 * UnmappableComponent からのConnector探索
	 * @param umc
	 * @param componentName
	 * @return 該当する出力コネクタ
	 */
	private OutputConnector  getInputComponentConnectorFromUmc(
			UnmappableComponent umc,
			String componentName) {
		// Searches depth-first along an UnmappableComponent's input links for a component with the
		// given name and returns its output connector.
		Connector con = umc.getInputConnector();
		for (int i = 0; i < con.getLinkCount(); i++) {
			ComponentLink link = con.getLink(i);
			Component c = link.getEntryConnector().getOwnerComponent();
			if (c.getName().equals(componentName)) {
				return link.getEntryConnector();
			}
			if (c instanceof UnmappableComponent) {
				return getInputComponentConnectorFromUmc
						((UnmappableComponent)c, componentName);
			}
		}
		return null;
	}

	/**
	 * @param componentName 入力コンポーネント名称
	 * @return 入力コンポーネント
	 */
	Component getInputComponent(String componentName) {
		// Returns the first directly linked component with the name, or the one found behind an
		// UnmappableComponent.
		Connector con = getInputConnector();
		for (int i = 0; i < con.getLinkCount(); i++) {
			ComponentLink link = con.getLink(i);
			Component c = link.getEntryConnector().getOwnerComponent();
			if (c.getName().equals(componentName)) {
				return c;
			}
			if (c instanceof UnmappableComponent) {
				OutputConnector ret =  getInputComponentConnectorFromUmc
						((UnmappableComponent)c, componentName);
				if (ret != null) {
					return ret.getOwnerComponent();
				}
			}
		}
		return null;
	}

	/**
	 * 自身に直接つながっているアウプットコンポーネントの取得
	 * @return 出力コンポーネントの配列
	 */
	Component[] getOutputComponents() {
		// Mirror of getInputComponents in the output direction, flattening UnmappableComponents
		// into their downstream components.
		List<Component> list = new ArrayList<Component>();
		Connector con = getOutputConnector();
		for (int i = 0; i < con.getLinkCount(); i++) {
			Component c = con.getLink(i).
					getExitConnector().getOwnerComponent();
			if (c instanceof UnmappableComponent) {
				makeOutputComponents(list, (UnmappableComponent)c);
			} else {
				list.add(c);
			}
		}
		Component[] ret = new Component[list.size()];
		return list.toArray(ret);
	}

	/**
	 * アンマッパブルコンポーネントの連結要素を探索してlistに追加
	 * @param list 出力要素の追加先
	 * @param umc
	 */
	private void makeOutputComponents(List<Component> list, UnmappableComponent umc) {
		Connector con = umc.getOutputConnector();
		for (int i = 0; i < con.getLinkCount(); i++) {
			Component c = con.getLink(i).
					getExitConnector().getOwnerComponent();
			if (c instanceof UnmappableComponent) {
				makeOutputComponents(list, (UnmappableComponent)c);
			} else {
				list.add(c);
			}
		}
	}


	/**
	 *
	 * @param componentName 出力コンポーネント名称
	 * @return 出力コンポーネント
	 */
	Component getOutputComponent(String componentName) {
		// Searches downstream links by name, descending through UnmappableComponents.
		Connector con = getOutputConnector();
		for (int i = 0; i < con.getLinkCount(); i++) {
			ComponentLink link = con.getLink(i);
			Component c =
					link.getExitConnector().getOwnerComponent();
			if (c.getName().equals(componentName)) {
				return c;
			}
			if (c instanceof UnmappableComponent) {
				Component ret =
						getOutputComponent((UnmappableComponent)c, componentName);
				if (ret != null) {
					return ret;
				}
			}
		}
		return null;
	}
	/**
	 * Unmap からoutput方向の検索
	 * @param c
	 * @param componentName
	 * @return 出力コンポーネント
	 */
	private Component getOutputComponent(UnmappableComponent c,
			String componentName) {
		// Recursive step that keeps descending while links lead to further UnmappableComponents.
		Connector con = c.getOutputConnector();
		for (int i = 0; i < con.getLinkCount(); i++) {
			ComponentLink link = con.getLink(i);
			Component tmpc = link.getExitConnector().getOwnerComponent();
			if (tmpc.getName().equals(componentName)) {
				return tmpc;
			}
			if (tmpc instanceof UnmappableComponent) {
				Component ret =
						getOutputComponent((UnmappableComponent)tmpc, componentName);
				if (ret != null) {
					return ret;
				}
			}
		}
		return null;
	}

	/**
	 * 現在のレコード位置を返す。プロパティメソッド
	 *
	 * @return レコード位置
	 */
	public int getRecordIndex() {
		// Starts at 0 for each execution and is incremented by nextRecord for each row that exists
		// after the first.
		return _recordIndex;
	}

	/**
	 * レコード位置が０座標かどうか
	 * @return trueならレコード位置はゼロ開始。
	 * falseは１開始扱い
	 */
	boolean isRecordNoZeroBase() {
		// Always true here, so record numbers are taken as zero-based.
		return true;
	}

	/**
	 * レコードを０に戻す
	 */
	protected void resetIndex() {
		_recordIndex = 0;
	}


	/**
	 * アウトプットコンポーネントのプロパティがマップされているかを返す
	 *
	 * @param component アウトプットコンポーネント名称
	 * @param property プロパティ名称
	 * @return マップされていればtrue
	 */
	public boolean isOutputPropertyMapped(String component, String property) {
		// Checks the regular outputs first, then each layer's items; a null output list means
		// nothing is compiled yet.
		if (_outputList == null) {
			return false;
		}
		int len = _outputList.size();
		for (int i = 0; i < len; i++) {
			MappingItem o = _outputList.get(i);
			if (o instanceof OutputComponentProperty) {
				OutputComponentProperty item =
					(OutputComponentProperty)o;
				if (component.equals(item.getComponentName()) &&
						property.equals(item.getPropertyName())) {
					return true;
				}
			}
		}

		if (this._layerList == null) {
			return false;
		}
		//layer
		for (int i = 0; i < _layerList.size(); i++) {
			Layer layer = this._layerList.get(i);
			List<MappingItem> itemList = layer.getItemList();
			for (int j = 0; j < itemList.size(); j++) {
				MappingItem o = itemList.get(j);
				if (o instanceof OutputComponentProperty) {
					OutputComponentProperty item =
						(OutputComponentProperty)o;
					if (component.equals(item.getComponentName()) &&
							property.equals(item.getPropertyName())) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * アウトプットコンポーネントのプロパティがマップされているかを返す
	 *
	 * @param component アウトプットコンポーネント名称
	 * @param property プロパティ名称
	 * @param name 値の名称
	 * @return マップされていればtrue
	 */
	public boolean isOutputPropertyMapped(String component, String property, String name) {
		// Same search as the two-argument form, but the value name must also match.
		if (_outputList == null) {
			return false;
		}
		int len = _outputList.size();
		for (int i = 0; i < len; i++) {
			MappingItem o = _outputList.get(i);
			if (o instanceof OutputComponentProperty) {
				OutputComponentProperty item =
					(OutputComponentProperty)o;
				if (component.equals(item.getComponentName()) &&
						property.equals(item.getPropertyName()) &&
						name.equals(item.getValueName())) {
					return true;
				}
			}
		}

		if (this._layerList == null) {
			return false;
		}
		//layer
		for (int i = 0; i < _layerList.size(); i++) {
			Layer layer = this._layerList.get(i);
			List<MappingItem> itemList = layer.getItemList();
			for (int j = 0; j < itemList.size(); j++) {
				MappingItem o = itemList.get(j);
				if (o instanceof OutputComponentProperty) {
					OutputComponentProperty item =
						(OutputComponentProperty)o;
					if (component.equals(item.getComponentName()) &&
							property.equals(item.getPropertyName()) &&
							name.equals(item.getValueName())) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * マップの直前のコンポーネント
	 * @return 直前のコンポーネント
	 */
	private Component getPreviousComponent() {
		// The first input link that carries a stream gives the previous component; if it
		// implements IgnoreByGetPrevious, Utility resolves a component further upstream.
		Component ret = null;
		Connector con = getInputConnector();
		int len = con.getLinkCount();
		for (int i = 0; i < len; i++) {
			OutputConnector con2 =
					con.getLink(i).getEntryConnector();
			if (con2.getStream() != null) {
				ret = con2.getOwnerComponent();
				break;
			}
		}

		if (ret instanceof IgnoreByGetPrevious) {
			return Utility.getPreviousComponent(ret, true, true);
		}
		return ret;
	}

	/**
	 * ストリームのレコードNoをセットする
	 *
	 * @param n レコードno
	 */
	private void setRecordNo(int n) {
		// Does nothing before init or after term, when no named variables exist.
		if (_namedVariables == null) {
			return;
		}
		StreamVariablesProvider svp =
			(StreamVariablesProvider)this._namedVariables.getMapable("stream");
		if (svp == null) {
			return;
		}
		svp.setRecordNo(n);
	}


	/**
	 * An empty iterator is returned before compilation, when the list is still null.
	 */
	public Iterator<Function> getFunctions() {
		return _functionList == null ? Collections.<Function>emptyList().iterator() : _functionList.iterator();
	}

	public Iterator<MappingItem> getInputs() {
		return _inputList == null ? Collections.<MappingItem>emptyList().iterator() : _inputList.iterator();
	}

	/**
	 * Builds a new list of outputs, layer items and the log item, so callers iterate over a
	 * snapshot.
	 */
	public Iterator<MappingItem> getOutputs() {
		List<MappingItem> outputs = new ArrayList<>();
		if (_outputList != null) {
			outputs.addAll(_outputList);
		}
		if (_layerList != null) {
			int len = _layerList.size();
			for (int ll = 0; ll < len; ll++) {
				Layer lay = _layerList.get(ll);
				List<MappingItem> lst = lay.getItemList();
				outputs.addAll(lst);
			}
		}
		if (_logItem != null) {
			outputs.add(_logItem);
		}
		return outputs.iterator();
	}

	/**
	 * 現在のビルド済みのストリーム
	 * @return ビルド中のストリーム
	 */
	public StreamDataObject getNowStream() {
		// Only valid while a builder exists, that is after init with PassStream off.
		return _builder.getIntermediateStream();
	}

	/**
	 * Releases each record's resources but keeps them in the list; clearRecordList also empties
	 * the list.
	 */
	private void closeRecordList() {
		for (Record rec : _recordList) {
			rec.closeResources();
		}
	}

	/**
	 * レコードリストをクリアする。クローズもする
	 */
	private void clearRecordList() {
		closeRecordList();
		_recordList.clear();
	}

	/**
	 * Holds the per-row execution flow; subclasses supply only executeMapping, the evaluation of
	 * one row.
	 */
	abstract class MappingExecuter {
		protected MapperComponent component;
		public MappingExecuter(MapperComponent m) {
			component = m;
		}

		/**
		 * Clears the builder's record buffer and reopens all input records before the first row.
		 */
		protected void beginExecute(ExecuteContext context, MapperComponent mapperComponent) throws FlowException {
			if (mapperComponent._builder != null) {
				//Records バッファクリア
				mapperComponent._builder.clear();
			}
			//レコードリスト等の初期化
			mapperComponent.beginMapping(true);
		}

		/**
		 * @return ループ処理終了ならtrue
		 */
		public boolean execute(ExecuteContext context)
				throws FlowException {
			// The first row is mapped with the full output list and bFirst true. Without
			// LoopProcess, every remaining row is mapped here with the second mapping list.
			// Example: 3 rows map row 0 in full, then rows 1 and 2, and nextRecord returns false,
			// which clears the records.
			MapperComponent mapperComponent = component;
			beginExecute(context, mapperComponent);
			executeMapping(context, mapperComponent._outputList, true);

			if (!mapperComponent._loopProcess.booleanValue()) {//ループ処理なし
				boolean hasNext = mapperComponent.nextRecord();
				List<? extends MappingItem> mappingList = mapperComponent.getSecondMappingList();
				while (hasNext) {
					executeMapping(context, mappingList, false);
					hasNext = mapperComponent.nextRecord();
				}
			}
			mapperComponent.endMapping();
			return endExecute(context, mapperComponent);
		}

		/**
		 * Publishes either the input stream or the built stream. In loop mode it advances one
		 * record and returns true only when none remain; otherwise it returns true.
		 */
		protected boolean endExecute(ExecuteContext context, MapperComponent mapperComponent) throws FlowException {
			if (mapperComponent._passStream.booleanValue()) {
				mapperComponent.getOutputConnector().
					setStream(mapperComponent.getInputConnector().getStream());
			} else {
				mapperComponent.getOutputConnector().
					setStream(mapperComponent._builder.getStream());
				mapperComponent._builder.clear();
			}

			if (mapperComponent._loopProcess.booleanValue()) {//ループ処理あり
				return !mapperComponent.nextRecord();
			}
			return true;
		}
		/**
		 * @return 次のレコードがあれば1、なければ0
		 */
		public int executeLoop(ExecuteContext context)
				throws FlowException {
			// Maps the current row without reopening records (beginMapping(false)), publishes the
			// result, then advances; 1 means another row is waiting.
			MapperComponent cmp = component;
			if (cmp._builder != null) {
				//Records バッファクリア
				cmp._builder.clear();
			}
			//レコードリスト等の初期化
			cmp.beginMapping(false);
			executeMapping(context, cmp._outputList, true);
			cmp.endMapping();
			if (cmp._passStream.booleanValue()) {
				cmp.getOutputConnector().
					setStream(cmp.getInputConnector().getStream());
			} else {
				cmp.getOutputConnector().
					setStream(cmp._builder.getStream());
				cmp._builder.clear();
			}
			return cmp.nextRecord() ? 1 : 0;
		}
		/**
		 * マッピングを実行する
		 * @param list マッピングアイテムリスト
		 * @param bFirst 初回か
		 */
		public abstract void executeMapping(
				ExecuteContext context, List<? extends MappingItem> list, boolean bFirst) throws FlowException;
	}

	/**
	 * Evaluates a row without dumping; any MapperException stops the row at once.
	 */
	class DefaultMappingExecuter extends MappingExecuter {
		DefaultMappingExecuter(MapperComponent c) {
			super(c);
		}

		/**
		 * The order matters: variables are reset and functions cleared before the outputs are
		 * evaluated, so the log and layers see this row's values.
		 */
		@Override
		public void executeMapping(
				ExecuteContext context, List<? extends MappingItem> list, boolean bFirst) throws FlowException {
			component.resetMapperVariables();
			executeMappingInit();
			executeMappingItemValue(list);
			executeMappingLogValue();
			executeMappingLayer(context, bFirst);
		}

		protected void executeMappingInit() {
			clearFunctions();
		}

		/**
		 * Function caches are cleared so each row evaluates its functions again.
		 */
		protected void clearFunctions() {
			int len = component._functionList.size();
			for (int i = 0; i< len; i++) {
				Function function = _functionList.get(i);
				function.clear();
			}
		}

		/**
		 * Each item is cleared and then evaluated; the value is not used here, because getValue
		 * writes the result into the item itself.
		 */
		protected void executeMappingItemValue(List<? extends MappingItem> list) throws MapperException {
			int len = list.size();
			for (int i = 0; i< len; i++) {
				MappingItem item = list.get(i);
				item.clear();
				item.getValue();
			}
		}

		protected void executeMappingLogValue() throws MapperException {
			if (component._logItem != null) {
				component._logItem.getValue();
			}
		}

		/**
		 * Layers read the first entry of _recordList, or a fresh record from the input stream that
		 * is closed afterwards. On the first row every layer is checked; on later rows only layers
		 * marked isEachRow. The copy of recList protects _outputFieldList from layer changes.
		 */
		protected void executeMappingLayer(ExecuteContext context, boolean bFirst) throws StreamException, ConditionException, MapperException {
			List<OutputField> recList = component._outputFieldList;
			if (component._layerList != null) {
				StreamDataObject stream=
						component.getInputConnector().getStream();
				Record rec = null;
				boolean closeRecord = false;
				if (component._recordList.size() > 0) {
					rec = component._recordList.get(0);
				} else {
					rec = stream.getRecord();
					closeRecord = true;
				}
				try {
					component.setRecordNo(component.getRecordIndex());
					recList = new ArrayList<OutputField>(recList);
					for (int i = 0; i < component._layerList.size(); i++) {
						component.resetMapperVariables();
						Layer layer = component._layerList.get(i);
						if ((bFirst ||
								layer.isEachRow()) &&
								layer.evaluate(context, stream, rec)) {
							layer.execute(context, recList);
						}
					}
				} finally {
					if (closeRecord && (rec != null)) {
						rec.closeResources();
					}
				}
			}
			// An empty field list adds no record to the builder.
			if (recList.size() > 0) {
				addRecord(recList);
			}
		}

		/**
		 * Passes the finished row's fields to the builder.
		 */
		protected void addRecord(List<? extends FieldValue> recordList) {
			component._builder.addRecordList(recordList);
		}
	}

	/**
	 * Same flow as the default executer, but it writes records, item values, errors and the log
	 * text to a MappingDumper around each call.
	 */
	class DumpMappingExecuter extends MappingExecuter {
		MappingDumper dumper;

		DumpMappingExecuter(MapperComponent c, MappingDumper dumper) {
			super(c);
			this.dumper = dumper;
		}

		/**
		 * The dumper is opened before and closed after the base flow; an IOException from opening
		 * becomes a FlowException.
		 */
		public boolean execute(ExecuteContext context)
				throws FlowException {
			boolean loop = true;
			try {
				dumper.open();
				loop = super.execute(context);
			} catch (IOException e) {
				throw new FlowException(e);
			} finally {
				try {
					this.dumper.close();
				} catch (IOException e) {
					//ignore
					new FlowException(e);
				}
			}
			return loop;
		}

		/**
		 * Loop-mode version; here a failure to close the dumper is raised as a FlowException.
		 */
		public int executeLoop(ExecuteContext context)
				throws FlowException {
			int loop = 0;
			try {
				dumper.open();
				loop = super.executeLoop(context);
			} catch (IOException e) {
				throw new FlowException(e);
			} finally {
				try {
					this.dumper.close();
				} catch (IOException e) {
					throw new FlowException(e);
				}
			}
			return loop;
		}

		/**
		 * Chooses which log inputs are dumped again on rows after the first; other types appear
		 * only on the first row.
		 */
		private boolean isEachRow(MappingItem item) {
			int n = item.getType();
			return ((n == 1) ||
					(n == 2) ||
					(n == 8) ||
					(n == 10) ||
					(n == 101) ||
					(n == 103) ||
					(n == 106) ||
					(n == 201) ||
					(n == 202));

		}

		/**
		 * Unlike the default executer, each item's MapperException is recorded and dumped, and the
		 * loop goes on, so every item appears in the dump. The first exception is rethrown at the
		 * end only for a FileMappingDumper.
		 */
		@Override
		public void executeMapping(
				ExecuteContext context, List<? extends MappingItem> list, boolean bFirst) throws FlowException {
			MapperException ex = null;
			component.resetMapperVariables();
			// The current record is dumped before evaluation; a record taken from the stream for
			// this purpose is closed right away.
			if (_recordList.size() > 0) {
				dumper.dump(component.getRecordIndex(), component._recordList.get(0));
			} else {
				Record dumpRec = component.getInputConnector().getStream().getRecord();
				dumper.dump(component.getRecordIndex(), dumpRec);
				if (dumpRec!=null) {
					dumpRec.closeResources();
				}
			}

			//functionList
			int len = _functionList.size();
			for (int i = 0; i< len; i++) {
				Function function = _functionList.get(i);
				function.clear();
			}
			//各リストの項目の値取得とダンプ
			len = list.size();
			for (int i = 0; i< len; i++) {
				MappingItem item = list.get(i);
				item.clear();
				try {
					Value val = item.getValue();
					dumper.dump(component.getRecordIndex(), item, val);
				} catch (MapperException e) {
					if (ex==null) {
						ex = e;
					}
					dumper.dump(component.getRecordIndex(), item, e);
				}
			}
			if (component._logItem != null) {
				component._logItem.getValue();
				List<MappingItem> loglst = component._logItem.getInputList();
				// The log text has one "item:value" line per selected input, or "item:message"
				// when the input fails. Example: inputs A=1 and B=x give "A:1\nB:x\n".
				StringBuilder buf = new StringBuilder();
				for (int i = 0; i < loglst.size(); i++) {
					MappingItem item = loglst.get(i);
					if (bFirst || isEachRow(item)) {
						try {
							Value v = item.getValue();
							String str = v.strValue();
							buf.append(item.toString()).append(':').append(str).append("\n");
						} catch (MapperException e) {
							if (ex==null) {
								ex = e;
							}
							buf.append(item.toString())
								.append(':').append(e.getMessage()).append("\n");
						}
					}
				}
				dumper.dump(component.getRecordIndex(), component._logItem, new Value(buf.toString()));
			}

			//layerList
			List<OutputField> recList = component._outputFieldList;
			// Same layer handling as executeMappingLayer, except that a failing layer is recorded
			// and the remaining layers still run.
			if (component._layerList != null) {
				StreamDataObject stream=
						component.getInputConnector().getStream();
				Record rec = null;
				boolean closeRecord = false;
				if (_recordList.size() > 0) {
					rec = component._recordList.get(0);
				} else {
					rec = stream.getRecord();
					closeRecord = true;
				}
				try {
					component.setRecordNo(component.getRecordIndex());
					recList = new ArrayList<OutputField>(recList);
					for (int i = 0; i < component._layerList.size(); i++) {
						component.resetMapperVariables();
						Layer layer = component._layerList.get(i);
						if ((bFirst ||
								layer.isEachRow()) &&
								layer.evaluate(context, stream, rec)) {
							try {
								layer.execute(context, recList);
							} catch (MapperException e) {
								if (ex==null) {
									ex = e;
								}
							}
						}
					}
				} finally {
					if (closeRecord && (rec != null)) {
						rec.closeResources();
					}
				}
			}
			if (recList.size() > 0) {
				component._builder.addRecordList(recList);
			}
			// Other dumpers swallow the errors, so the row still completes after being dumped.
			if ((dumper instanceof FileMappingDumper) &&
					(ex != null)) {
				throw ex;
			}
		}
	}

}
