/*
 * Maps the rows of upstream streams through input items, functions and output items into a new
 * output stream, optionally through conditional layers. Package-private setters fill the item
 * lists. init prepares every item and picks an executer. execute then drives beginMapping, one
 * executeMapping per row and endMapping, and puts either the built stream or the unchanged input
 * stream on the output connector. Open records sit in a shared list that nextRecord advances, and
 * each advance raises the record index that layers and dumps read. A dump executer can take the
 * place of the default one to report each item's value or failure while mapping.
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
import com.pelvonia.asteria.flowlibrary2.stream.FieldXML;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataContainer;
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
 * Holds the compiled mapping graph. The list setters must run before init, and init before execute
 * or executeLoop. term releases what init and the mapping opened. clone gives the copy its own
 * item objects, wired to each other in the same way as the originals.
 */
public class MapperComponent extends SimpleComponent implements MappingEntity {

	private static final String STR_LOGMODE_ALWAYS = "always";
	private static final String STR_LOGMODE_DEBUG = "debug";
	private static final String STR_LOGMODE_NONE = "none";
	/**
	 * These indexes match the order in which the constructor adds the three log-mode names, so
	 * _logMode.getIndex() can be compared with them directly.
	 */
	private static final int IDX_LOGMODE_ALWAYS = 0;
	private static final int IDX_LOGMODE_DEBUG = 1;
	private static final int IDX_LOGMODE_NONE = 2;

	public static final String COMPONENT_NAME = "Mapper";

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	private MappingProperty _mappings = new MappingProperty("Mappings");

	private BooleanProperty _loopProcess = new BooleanProperty("LoopProcess",
			false, false, false);

	private BooleanProperty _passStream = new BooleanProperty("PassStream",
			false, false, false);

	private BooleanProperty _zeroException = new BooleanProperty(
			"CountZeroException", false, false, true);

	private EnumProperty _logMode = new EnumProperty("LogMode", true, false,
			STR_LOGMODE_ALWAYS);

	/**
	 * When non-zero, clone marks the type-103 inputs of the copy for reset and collects them into
	 * _inputMvList.
	 */
	private IntegerProperty _mvMode = new IntegerProperty("MvMode", false,
			false, 0L);

	/**
	 * Collects the output records. init creates it only when PassStream is off, so it stays null
	 * in pass-through mode; term sets it to null again.
	 */
	private StreamBuilder _builder = null;
	/**
	 * Records opened for the current execution, one per distinct input source. Index 0 is the
	 * record that layer conditions and dumps read, and beginMapping may insert a separate
	 * layer-condition record there.
	 */
	private List _recordList = new ArrayList();

	// mapping fields
	private List _functionList = null;
	private List _inputList = null;

	/**
	 * Every output item mapped on the first row. It never holds the type-9 item, which
	 * setOutputList moves into _logItem.
	 */
	protected List _outputList = null;

	/**
	 * The type-1 subset of the outputs. On later rows of a non-loop execution only these are
	 * mapped, and when there are no layers this same list is handed to the builder as the record.
	 */
	protected List _outputFieldList = null;

	private List _layerList = null;

	/**
	 * The type-9 output item. init sets it to null when the log mode or the context's log level
	 * rules logging out, and every later pass then skips it.
	 */
	protected MappingItem _logItem = null;

	/**
	 * Maps a canonical input-source name to the XML field subset built in setInputList. clone
	 * hands the same map object to the copy.
	 */
	private Map _xmlDefMap = null;

	/**
	 * Rows advanced past the first in the current execution, starting at 0. beginMapping(true),
	 * init and term set it back to 0.
	 */
	protected int _recordIndex = 0;

	/**
	 * A subList view over the cloned _inputList that spans the mapper-variable inputs. It is null
	 * unless MvMode was non-zero when the clone was made.
	 */
	private List _inputMvList = null;

	/**
	 * Variable sources for layer conditions. init sets it only when layers exist.
	 */
	private NamedVariables _namedVariables = null;

	/**
	 * The strategy that runs the mapping. init installs the default executer only when
	 * setMappingDumper has not already installed a dump executer.
	 */
	private MappingExecuter _mappingexecuter = null;

	/**
	 * Runs the mapping passes over the enclosing component's state, and subclasses supply
	 * executeMapping for a single row. In the code shown, the mapperComponent parameters always
	 * receive the same instance as the component field.
	 */
	abstract class MappingExecuter {

		protected MapperComponent component;

		public MappingExecuter(MapperComponent m) {
			component = m;
		}

		/**
		 * Empties any builder content left from an earlier pass, then opens every record at its
		 * first row before any mapping starts.
		 */
		protected void beginExecute(ExecuteContext context,
				MapperComponent mapperComponent) throws FlowException {
			if (mapperComponent._builder != null) {
				mapperComponent._builder.clear();
			}
			mapperComponent.beginMapping(true);
		}

		/**
		 * In non-loop mode, maps the first row with the full output list and then each later row
		 * with the second mapping list until nextRecord reports false. In loop mode, maps only the
		 * first row here and leaves the remaining rows to executeLoop.
		 */
		public boolean execute(ExecuteContext context) throws FlowException {
			MapperComponent mapperComponent = component;

			beginExecute(context, mapperComponent);

			// bFirst is true here, so layers and log inputs that run on the first row only are
			// evaluated.
			executeMapping(context, mapperComponent._outputList, true);

			if (!mapperComponent._loopProcess.booleanValue()) {
				boolean hasNext = mapperComponent.nextRecord();
				List mappingList = mapperComponent.getSecondMappingList();

				while (hasNext) {
					executeMapping(context, mappingList, false);

					hasNext = mapperComponent.nextRecord();
				}
			}

			mapperComponent.endMapping();

			return endExecute(context, mapperComponent);
		}

		/**
		 * Returns whether the component has finished: always in non-loop mode, and in loop mode
		 * only when nextRecord finds no further row. That call has already moved the records
		 * forward for the next executeLoop.
		 */
		protected boolean endExecute(ExecuteContext context,
				MapperComponent mapperComponent) throws FlowException {
			// With PassStream on, no builder exists, so the input stream is forwarded as it is.
			if (mapperComponent._passStream.booleanValue()) {
				mapperComponent.getOutputConnector().setStream(
						mapperComponent.getInputConnector().getStream());
			} else {
				mapperComponent.getOutputConnector().setStream(
						mapperComponent._builder.getStream());
				mapperComponent._builder.clear();
			}

			if (mapperComponent._loopProcess.booleanValue()) {
				return !mapperComponent.nextRecord();
			} else {
				return true;
			}
		}

		/**
		 * Maps the current row of records that are already open. beginMapping(false) keeps the
		 * records and the index where nextRecord left them. Returns 1 when another row follows and
		 * 0 when none does, in which case the records are closed and cleared.
		 */
		public int executeLoop(ExecuteContext context) throws FlowException {
			MapperComponent cmp = component;

			if (cmp._builder != null) {
				cmp._builder.clear();
			}

			cmp.beginMapping(false);

			// Every row in loop mode is mapped as a first row, with the full output list.
			executeMapping(context, cmp._outputList, true);

			cmp.endMapping();

			if (cmp._passStream.booleanValue()) {
				cmp.getOutputConnector().setStream(
						cmp.getInputConnector().getStream());
			} else {
				cmp.getOutputConnector()
						.setStream(cmp._builder.getStream());
				cmp._builder.clear();
			}

			return (cmp.nextRecord() ? 1 : 0);
		}

		public abstract void executeMapping(ExecuteContext context,
				List list, boolean bFirst) throws FlowException;
	}

	class DefaultMappingExecuter extends MappingExecuter {

		DefaultMappingExecuter(MapperComponent c) {
			super(c);
		}

		/**
		 * Resets the mapper variables, clears every function, evaluates each item of the given
		 * list and then the log item, and finally runs the layers. At most one record is added to
		 * the builder per call.
		 */
		@Override
		public void executeMapping(ExecuteContext context, List list,
				boolean bFirst) throws FlowException {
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
		 * Each row starts with every function cleared.
		 */
		protected void clearFunctions() {
			int len = component._functionList.size();
			for (int i = 0; i < len; i++) {
				Function function = (Function) _functionList.get(i);
				function.clear();
			}
		}

		/**
		 * Each item is cleared before getValue, so a value from the previous row cannot be reused.
		 * The returned Value is not used here.
		 */
		protected void executeMappingItemValue(List list)
				throws MapperException {
			int len = list.size();
			for (int i = 0; i < len; i++) {
				MappingItem item = (MappingItem) list.get(i);
				item.clear();

				item.getValue();
			}
		}

		protected void executeMappingLogValue() throws MapperException {
			if (component._logItem != null) {
				component._logItem.getValue();
			}
		}

		protected void executeMappingLayer(ExecuteContext context,
				boolean bFirst) throws StreamException, ConditionException,
				MapperException {

			// Without layers, the shared output-field list itself becomes the record.
			List recList = component._outputFieldList;

			if (component._layerList != null) {
				StreamDataObject stream = component.getInputConnector()
						.getStream();
				Record rec = null;
				// Layer conditions read the record at index 0 of _recordList; when no record is
				// open, the input stream's own record is used instead.
				if (component._recordList.size() > 0) {
					rec = (Record) component._recordList.get(0);
				} else {
					rec = stream.getRecord();
				}

				// The current row number goes to the stream variables before any condition is
				// evaluated.
				component.setRecordNo(component.getRecordIndex());

				// Layers append to a copy, so the shared output-field list stays the same from row
				// to row.
				recList = new ArrayList(recList);
				for (int i = 0; i < component._layerList.size(); i++) {
					// Mapper variables are reset again before each layer, so one layer's changes
					// do not reach the next.
					component.resetMapperVariables();

					Layer layer = (Layer) component._layerList.get(i);
					// After the first row, only layers flagged as each-row are considered.
					if (!bFirst && !layer.isEachRow()) {
						continue;
					}

					if (layer.evaluate(context, stream, rec)) {
						layer.execute(context, recList);
					}
				}
			}

			// An empty list adds no record, for example when there are no output fields and no
			// layer added any items.
			if (recList.size() > 0) {
				addRecord(recList);
			}
		}

		protected void addRecord(List recordList) {
			component._builder.addRecordList(recordList);
		}
	}

	/**
	 * Follows the same row flow as the default executer, but opens and closes the dumper around
	 * each pass. It reports the input record, every item's value or error, and the log text to the
	 * dumper.
	 */
	class DumpMappingExecuter extends MappingExecuter {

		MappingDumper dumper;

		DumpMappingExecuter(MapperComponent c, MappingDumper dumper) {
			super(c);

			this.dumper = dumper;
		}

		@Override
		public boolean execute(ExecuteContext context) throws FlowException {
			boolean loop = true;

			try {
				dumper.open();

				loop = super.execute(context);
			} catch (IOException e) {
				throw new FlowException(e);
			} finally {
				try {
					dumper.close();
				} catch (IOException e) {
					new FlowException(e);
				}
			}

			return loop;
		}

		@Override
		public int executeLoop(ExecuteContext context) throws FlowException {
			int loop = 0;

			try {
				dumper.open();

				loop = super.executeLoop(context);
			} catch (IOException e) {
				throw new FlowException(e);
			} finally {
				try {
					dumper.close();
				} catch (IOException e) {
					throw new FlowException(e);
				}
			}

			return loop;
		}

		/**
		 * Log inputs of these types are written on every row; inputs of any other type are written
		 * only on the first row.
		 */
		private boolean isEachRow(MappingItem item) {
			int n = item.getType();

			return ((n == 1)
					|| (n == 2)
					|| (n == 8)
					|| (n == 10)
					|| (n == 101)
					|| (n == 103)
					|| (n == 106)
					|| (n == 201)
					|| (n == 202));
		}

		@Override
		public void executeMapping(ExecuteContext context, List list,
				boolean bFirst) throws FlowException {
			// Item failures are caught so the whole row can still be dumped. The first failure is
			// kept, and it is rethrown at the end only when the dumper is a FileMappingDumper.
			MapperException ex = null;
			component.resetMapperVariables();

			Record dumpRec = null;
			if (_recordList.size() > 0) {
				dumpRec = (Record) component._recordList.get(0);
			} else {
				dumpRec = component.getInputConnector().getStream()
						.getRecord();
			}
			// The input record is dumped first, with the same record choice that layer conditions
			// use.
			dumper.dump(component.getRecordIndex(), dumpRec);

			int len = _functionList.size();
			for (int i = 0; i < len; i++) {
				Function function = (Function) _functionList.get(i);
				function.clear();
			}

			len = list.size();
			for (int i = 0; i < len; i++) {
				MappingItem item = (MappingItem) list.get(i);
				item.clear();
				try {
					Value val = item.getValue();
					dumper.dump(component.getRecordIndex(), item, val);
				} catch (MapperException e) {
					if (ex == null) {
						ex = e;
					}
					dumper.dump(component.getRecordIndex(), item, e);
				}
			}

			if (component._logItem != null) {
				component._logItem.getValue();
				List loglst = component._logItem.getInputList();
				// Builds one line per selected log input: the item's text, a colon, then its
				// value, or the error message when evaluation fails. Inputs a=1 and a failing b
				// give "a:1", a newline, "b:" followed by the message, and a final newline.
				StringBuilder buf = new StringBuilder();
				for (int i = 0; i < loglst.size(); i++) {
					MappingItem item = (MappingItem) loglst.get(i);

					if (bFirst || isEachRow(item)) {
						try {
							Value v = item.getValue();
							String str = v.strValue();
							buf.append(item.toString()).append(':')
									.append(str).append("\n");
						} catch (MapperException e) {
							if (ex == null) {
								ex = e;
							}
							buf.append(item.toString()).append(':')
									.append(e.getMessage()).append("\n");
						}
					}
				}
				dumper.dump(component.getRecordIndex(), component._logItem,
						new Value(buf.toString()));
			}

			List recList = component._outputFieldList;

			if (component._layerList != null) {
				StreamDataObject stream = component.getInputConnector()
						.getStream();
				Record rec = null;
				if (_recordList.size() > 0) {
					rec = (Record) component._recordList.get(0);
				} else {
					rec = stream.getRecord();
				}

				component.setRecordNo(component.getRecordIndex());

				recList = new ArrayList(recList);
				for (int i = 0; i < component._layerList.size(); i++) {
					component.resetMapperVariables();

					Layer layer = (Layer) component._layerList.get(i);
					if (!bFirst && !layer.isEachRow()) {
						continue;
					}

					// A failing layer is recorded but does not stop the following layers.
					if (layer.evaluate(context, stream, rec)) {
						try {
							layer.execute(context, recList);
						} catch (MapperException e) {
							if (ex == null) {
								ex = e;
							}
						}
					}
				}
			}

			if (recList.size() > 0) {
				component._builder.addRecordList(recList);
			}

			if ((dumper instanceof FileMappingDumper) && (ex != null)) {
				throw ex;
			}
		}
	}

	/**
	 * constructor.
	 */
	public MapperComponent() {
		// Accepts any number of incoming links. The log-mode names are added in the order the
		// index constants expect, and then all six properties are registered.
		super();

		getInputConnector().setAcceptLinkCount(
				InputConnector.LINK_UNBOUNDED);

		getInputConnector().setAcceptType(511);
		getOutputConnector().setAcceptType(511);

		_logMode.addEnumeration(STR_LOGMODE_ALWAYS);
		_logMode.addEnumeration(STR_LOGMODE_DEBUG);
		_logMode.addEnumeration(STR_LOGMODE_NONE);

		registerProperty(_mappings);
		registerProperty(_loopProcess);
		registerProperty(_passStream);
		registerProperty(_zeroException);
		registerProperty(_logMode);
		registerProperty(_mvMode);
	}

	@Override
	public void init(ExecuteContext context) throws FlowException {
		MappingItem item = null;
		try {
			// Items are initialised in the order inputs, functions, outputs. The variable item
			// tracks the current one so that a failure can report which item it was.
			for (int i = 0; i < _inputList.size(); i++) {
				item = (MappingItem) _inputList.get(i);
				MapperUtil.doInit(item, this, context);
			}
			for (int i = 0; i < _functionList.size(); i++) {
				item = (MappingItem) _functionList.get(i);
				MapperUtil.doInit(item, this, context);
			}
			for (int i = 0; i < _outputList.size(); i++) {
				item = (MappingItem) _outputList.get(i);
				MapperUtil.doInit(item, this, context);
			}

			if (_logItem != null) {
				boolean b = false;

				// The "always" mode follows the context's info level, "debug" follows its debug
				// level, and "none" disables logging.
				switch (_logMode.getIndex()) {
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
					_logItem = null;
				}
			}

			if (_mappingexecuter == null) {
				setMappingExecuter(new DefaultMappingExecuter(this));
			}

			// Layer conditions see three named sources: stream, holding the current stream and row
			// number; prev, holding the upstream component's properties; and local, holding the
			// mapper variables, which this class returns as null.
			if (_layerList != null) {
				_namedVariables = context.getNamedVariables();
				_namedVariables.setMapable("stream",
						new StreamVariablesProvider());

				Component prev = getPreviousComponent();
				_namedVariables.setMapable("prev",
						new ComponentPropertyProvider(prev));
				_namedVariables.setMapable("local", getMapperVariables());

				for (int i = 0; i < _layerList.size(); i++) {
					Layer layer = (Layer) _layerList.get(i);
					layer.init(this, context, _namedVariables);
				}
			}
		} catch (MapperException e) {
			term(context);
			e.setCurrentItem(item);

			throw e;
		}

		// A builder is needed only when the component produces its own stream.
		if (!_passStream.booleanValue()) {
			StreamFactory factory = getOutputConnector().getStreamFactory();
			_builder = StreamBuilder.create(factory);
		}

		resetIndex();
	}

	protected void setMappingExecuter(MappingExecuter executer) {
		_mappingexecuter = executer;
	}

	/**
	 * A null dumper leaves the current executer in place. A non-null one replaces it and is also
	 * passed to every layer. When this is called before init, init keeps the dump executer instead
	 * of installing the default.
	 */
	@Override
	public void setMappingDumper(MappingDumper dump) {
		if (dump != null) {
			setMappingExecuter(new DumpMappingExecuter(this, dump));

			if (_layerList != null) {
				for (int i = 0; i < _layerList.size(); i++) {
					Layer layer = (Layer) _layerList.get(i);
					layer.setMappingDumper(dump);
				}
			}
		}

	}

	@Override
	public void term(ExecuteContext context) {
		for (int i = 0; i < _inputList.size(); i++) {
			MappingItem item = (MappingItem) _inputList.get(i);
			MapperUtil.doTerm(item, this, context);
		}
		for (int i = 0; i < _functionList.size(); i++) {
			MappingItem item = (MappingItem) _functionList.get(i);
			MapperUtil.doTerm(item, this, context);
		}
		for (int i = 0; i < _outputList.size(); i++) {
			MappingItem item = (MappingItem) _outputList.get(i);
			MapperUtil.doTerm(item, this, context);
		}

		if (_logItem != null) {
			MapperUtil.doTerm(_logItem, this, context);
		}

		if (_layerList != null) {
			for (int i = 0; i < _layerList.size(); i++) {
				Layer layer = (Layer) _layerList.get(i);

				layer.term(this, context);
			}
		}

		_namedVariables = null;
		_builder = null;
		clearRecordList();
		resetIndex();
	}

	/**
	 * With bExecute true, opens records from scratch: one record per distinct input source, moved
	 * to its first row and shared by every input field of that source. With bExecute false,
	 * records and index stay as they are and only the items and layers are restarted.
	 */
	private void beginMapping(boolean bExecute) throws FlowException {
		Map map = null;
		int inputFieldCount = 0;

		if (bExecute) {
			map = new HashMap();
			clearRecordList();
		}

		OutputConnector firstCon = null;
		MappingItem item = null;
		try {
			for (int i = 0; i < _inputList.size(); i++) {
				item = (MappingItem) _inputList.get(i);

				item.beginMapping();
				if (bExecute) {
					if (item instanceof InputField) {
						inputFieldCount++;
						InputField mif = (InputField) item;
						// Fields with the same canonical name share one record. For example, two
						// fields from source A and one from source B open two records, and
						// _recordList holds two entries.
						Record rec = (Record) map.get(mif.getCanonicalName());
						if (rec == null) {
							rec = getRecord(mif.getComponentName(),
									mif.getStateName(), mif.getConnectorName());
							if (rec != null) {
								rec.first();
								_recordList.add(rec);
								map.put(mif.getCanonicalName(), rec);

								// Remembers the connector of the first source opened, so
								// getRecordForLayerCondition can avoid opening it twice.
								if (firstCon == null) {
									firstCon = getInputComponentConnector(
											mif.getComponentName(),
											mif.getStateName(),
											mif.getConnectorName());
								}
							}
						}
						// The field is bound even when no record was found, in which case rec is
						// null.
						mif.setRecord(rec, true);
					}
				}
			}

			if (bExecute) {
				// Puts a record for layer conditions at the front of the list when its stream is
				// not already one of the opened sources.
				Record rec = getRecordForLayerCondition(firstCon);
				if ((rec != null) && (!_recordList.contains(rec))) {
					rec.first();
					_recordList.add(0, rec);
				}
			}

			for (int i = 0; i < _functionList.size(); i++) {
				item = (MappingItem) _functionList.get(i);

				item.beginMapping();
			}

			for (int i = 0; i < _outputList.size(); i++) {
				item = (MappingItem) _outputList.get(i);

				item.beginMapping();
			}

			if (_logItem != null) {
				item = _logItem;
				item.beginMapping();
			}

			if (_layerList != null) {
				StreamDataObject stream = getInputConnector().getStream();
				// Points the stream provider at the current input stream and prev at the upstream
				// component, then takes a snapshot of the named variables before the layers begin.
				StreamVariablesProvider svp = (StreamVariablesProvider) _namedVariables
						.getMapable("stream");
				svp.setStream(stream);

				Component prev = getPreviousComponent();
				ComponentPropertyProvider cpp = (ComponentPropertyProvider) _namedVariables
						.getMapable("prev");
				cpp.setComponent(prev);

				_namedVariables.calcSnapshot();

				for (int i = 0; i < _layerList.size(); i++) {
					Layer layer = (Layer) _layerList.get(i);
					layer.beginMapping();
				}
			}
		} catch (MapperException e) {
			e.setCurrentItem(item);

			throw e;
		}

		if (bExecute) {
			// When the CountZeroException property is on, the mapping reads input fields, and no
			// record at all could be opened, the pass fails with a StreamException.
			if ((isCountZeroExcaption()) && (inputFieldCount > 0)
					&& (_recordList.size() == 0)) {
				throw new StreamException(2066);
			}
			resetIndex();
		}
	}

	protected boolean isCountZeroExcaption() {
		return _zeroException.booleanValue();
	}

	/**
	 * Takes the first input link whose upstream connector holds a stream and returns that stream's
	 * record. It returns null when no link has a stream, or when the connector is the one already
	 * opened for the first input field. That holds whether it is reached directly or through a
	 * chain of unmappable components, followed via each one's first input link.
	 */
	private Record getRecordForLayerCondition(OutputConnector firstCon)
			throws StreamException {
		InputConnector icon = getInputConnector();

		OutputConnector targetCon = null;

		for (int i = 0; i < icon.getLinkCount(); i++) {
			OutputConnector ocon = icon.getLink(i).getEntryConnector();
			StreamDataObject stream = ocon.getStream();

			if (stream != null) {
				targetCon = ocon;
				break;
			}
		}

		if (targetCon == null) {
			return null;
		}

		if (firstCon == null) {
			return targetCon.getStream().getRecord();
		}

		if (targetCon == firstCon) {
			return null;
		}

		if ((targetCon.getOwnerComponent() instanceof UnmappableComponent)) {
			// walk back through unmappable components to the real source
			OutputConnector prevCon = targetCon;
			while ((prevCon.getOwnerComponent() instanceof UnmappableComponent)) {
				UnmappableComponent umc = (UnmappableComponent) prevCon
						.getOwnerComponent();
				prevCon = umc.getInputConnector().getLink(0)
						.getEntryConnector();
			}
			if (prevCon == firstCon) {
				return null;
			}

		}

		return targetCon.getStream().getRecord();
	}

	/**
	 * Resolves the upstream connector for the named source and returns a record from its stream.
	 * Returns null when neither a connector nor a stream is found.
	 */
	private Record getRecord(String componentName, String state, String conName)
			throws StreamException {
		OutputConnector ocon = getInputComponentConnector(componentName, state,
				conName);

		if (ocon == null) {
			return null;
		}

		Connector icon = getInputConnector();

		// A direct link to the source keeps that connector. When the source sits behind an
		// unmappable component linked here, the record is read from that component's output
		// connector, which is the stream arriving on this component's link.
		for (int i = 0; i < icon.getLinkCount(); i++) {
			OutputConnector ocon2 = icon.getLink(i).getEntryConnector();

			if (ocon == ocon2) {
				break;
			}

			if ((ocon2.getOwnerComponent() instanceof UnmappableComponent)) {

				OutputConnector ocon3 = getInputComponentConnectorFromUmc(
						(UnmappableComponent) ocon2.getOwnerComponent(),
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

		// Streams of type 256 are read through the XML field subset that setInputList built for
		// this source.
		if (stream.getType() == 256) {
			XMLFieldDefinition xdef = (XMLFieldDefinition) _xmlDefMap
					.get(MappingItem.getCanonicalName(componentName, state,
							conName));

			if ((stream instanceof StreamDataXML)) {
				return ((StreamDataXML) stream).getRecord(xdef);
			}
			return ((StreamDataContainer) stream).getRecord(xdef);
		}

		return stream.getRecord();
	}

	/**
	 * Ends every item and every layer. Function values, and the values of type-1 outputs, are set
	 * to null afterwards, and the stream provider lets go of the stream.
	 */
	private void endMapping() throws MapperException {
		MappingItem item = null;
		try {
			for (int i = 0; i < _inputList.size(); i++) {
				item = (MappingItem) _inputList.get(i);
				item.endMapping();
			}
			for (int i = 0; i < _functionList.size(); i++) {
				item = (MappingItem) _functionList.get(i);
				item.endMapping();

				item.setNullValue();
			}
			for (int i = 0; i < _outputList.size(); i++) {
				item = (MappingItem) _outputList.get(i);
				item.endMapping();

				if (item.getType() == 1) {
					item.setNullValue();
				}
			}

			if (_logItem != null) {
				item = _logItem;
				item.endMapping();
			}

			if (_layerList != null) {
				for (int i = 0; i < _layerList.size(); i++) {
					Layer layer = (Layer) _layerList.get(i);
					layer.endMapping();
				}

				if (_namedVariables != null) {
					StreamVariablesProvider svp = (StreamVariablesProvider) _namedVariables
							.getMapable("stream");
					svp.setStream(null);
				}
			}
		} catch (MapperException e) {
			e.setCurrentItem(item);

			throw e;
		}
	}

	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		try {
			return _mappingexecuter.execute(context);
		} catch (FlowException e) {
			closeRecordList();

			if (_builder != null && _builder.isFileBased()) {
				_builder.getStream().clean();
			}

			throw e;
		}
	}

	@Override
	public int executeLoop(ExecuteContext context) throws FlowException {
		return _mappingexecuter.executeLoop(context);
	}

	@Override
	public boolean loopPossibility() {
		return _loopProcess.booleanValue();
	}

	/**
	 * Protected hooks that let a subclass choose which items are mapped on rows after the first.
	 */
	protected List getSecondMappingList() {
		return _outputFieldList;
	}

	protected void setSecondMappingList(List list) {
		_outputFieldList = list;
	}

	private void executeMapping(ExecuteContext context, List list,
			boolean bFirst) throws FlowException {
		_mappingexecuter.executeMapping(context, list, bFirst);
	}

	/**
	 * Does nothing unless clone built _inputMvList; otherwise it resets each variable in that
	 * list.
	 */
	private void resetMapperVariables() {
		if (_inputMvList == null) {
			return;
		}

		int len = _inputMvList.size();
		for (int i = 0; i < len; i++) {
			InputMapperVariable var = (InputMapperVariable) _inputMvList.get(i);
			var.reset();
		}
	}

	/**
	 * Returns null in this class. init registers the returned value as the local variable source
	 * for layers.
	 */
	public VariableList getMapperVariables() {
		return null;
	}

	/**
	 * Advances every open record and returns true if at least one moved, which also raises the
	 * record index. With no input fields, or when no record moves, the records are closed and
	 * cleared. Example: if one record's next() succeeds twice and another's four times, calls 1 to
	 * 4 return true and leave the index at 4, and call 5 returns false.
	 */
	private boolean nextRecord() throws StreamException {
		if (!isMapInputField()) {
			clearRecordList();

			return false;
		}

		boolean ret = false;
		for (int i = 0; i < _recordList.size(); i++) {
			Record rec = (Record) _recordList.get(i);

			boolean b = rec.next();
			if (b) {
				ret = true;
			} else {
				// Every InputField is called with the exhausted record and false, whichever source
				// it reads.
				for (int j = 0; j < _inputList.size(); j++) {
					if ((_inputList.get(j) instanceof InputField)) {
						InputField mif = (InputField) _inputList.get(j);
						mif.setRecord(rec, false);
					}
				}
			}
		}
		if (ret) {
			_recordIndex += 1;
		} else {
			clearRecordList();
		}
		return ret;
	}

	/**
	 * True only when at least one input item is an InputField. Functions and variables alone give
	 * no rows to iterate.
	 */
	private boolean isMapInputField() {
		if (_inputList.size() == 0) {
			return false;
		}
		for (int i = 0; i < _inputList.size(); i++) {
			if ((_inputList.get(i) instanceof InputField)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected ComponentCompiler getCompiler() {
		return new MapperCompiler(this);
	}

	@Override
	public Object clone() {
		MapperComponent ret = (MapperComponent) super.clone();

		ret._xmlDefMap = _xmlDefMap;

		Map inputMap = new HashMap();
		Map functionMap = new HashMap();

		// A non-zero MvMode makes the copy reset its type-103 variables.
		boolean bReset = _mvMode.intValue() != 0;

		int mvSpos = -1;
		int mvEpos = -1;

		int len = _inputList.size();
		ret._inputList = new ArrayList(len);
		for (int i = 0; i < len; i++) {
			MappingItem origin = (MappingItem) _inputList.get(i);
			MappingItem copy = (MappingItem) origin.clone();
			ret._inputList.add(copy);

			inputMap.put(origin, copy);

			// Records the first and last positions of type-103 inputs. For example, at positions 2
			// and 4 the list covers positions 2 to 4.
			if ((bReset) && (copy.getType() == 103)) {
				if (mvSpos == -1) {
					mvSpos = i;
				}

				mvEpos = i;
				((InputMapperVariable) copy).setReset(true);
			}
		}

		// subList is a view, so the listed variables are the same objects held in ret._inputList.
		if (mvSpos != -1) {
			ret._inputMvList = ret._inputList.subList(mvSpos, mvEpos + 1);
		}

		len = _functionList.size();
		ret._functionList = new ArrayList(len);
		for (int i = 0; i < len; i++) {
			MappingItem origin = (MappingItem) _functionList.get(i);
			MappingItem copy = (MappingItem) origin.clone();

			ret._functionList.add(copy);
			functionMap.put(origin, copy);
		}

		// Inputs are wired in a second pass, once every function copy exists, because one function
		// can read another.
		Iterator it = functionMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();

			MappingItem origin = (MappingItem) entry.getKey();
			MappingItem copy = (MappingItem) entry.getValue();

			List list = origin.getInputList();
			len = list.size();
			for (int i = 0; i < len; i++) {
				MappingItem input = (MappingItem) list.get(i);

				// Type 2 is looked up among the function copies, type 105 is added unchanged, type
				// 106 becomes the same-named sub-item of the copied owner function, and any other
				// type is taken from the input copies.
				if (input.getType() == 2) {
					copy.addInput((MappingItem) functionMap.get(input));
				} else if (input.getType() == 105) {
					copy.addInput(input);
				} else if (input.getType() == 106) {
					FunctionSubItem subItem = (FunctionSubItem) input;
					Function f = (Function) functionMap.get(subItem
							.getOwnerFunction());
					copy.addInput(f.getSubItem(subItem
							.getConnectorName()));
				} else {
					copy.addInput((MappingItem) inputMap.get(input));
				}
			}
		}

		cloneOutput(ret, inputMap, functionMap);

		if (_layerList != null) {
			len = this._layerList.size();

			ret._layerList = new ArrayList(len);

			for (int i = 0; i < len; i++) {
				Layer layer = (Layer) _layerList.get(i);

				ret._layerList.add(layer.clone(inputMap, functionMap));
			}
		}

		// The log item's inputs are wired with the same rules, except that type 105 has no
		// separate branch and is looked up among the input copies.
		if (_logItem != null) {
			ret._logItem = (MappingItem) _logItem.clone();

			List list = _logItem.getInputList();
			for (int i = 0; i < list.size(); i++) {
				MappingItem input = (MappingItem) list.get(i);

				if (input.getType() == 2) {
					ret._logItem.addInput((MappingItem) functionMap.get(input));
				} else if (input.getType() == 106) {
					FunctionSubItem subItem = (FunctionSubItem) input;
					Function f = (Function) functionMap.get(subItem
							.getOwnerFunction());
					ret._logItem.addInput(f.getSubItem(subItem
							.getConnectorName()));
				} else {
					ret._logItem.addInput((MappingItem) inputMap.get(input));
				}
			}

		}

		return ret;
	}

	/**
	 * Clones the outputs with the same input wiring as the functions and rebuilds the copy's field
	 * list with isOutputField.
	 */
	private void cloneOutput(MapperComponent ret, Map inputMap, Map functionMap) {
		int len = _outputList.size();

		ret._outputList = new ArrayList(len);
		ret._outputFieldList = new ArrayList(_outputFieldList.size());
		for (int i = 0; i < len; i++) {
			MappingItem origin = (MappingItem) _outputList.get(i);
			MappingItem copy = (MappingItem) origin.clone();

			List list = origin.getInputList();
			for (int j = 0; j < list.size(); j++) {
				MappingItem input = (MappingItem) list.get(j);

				if (input.getType() == 2) {
					copy.addInput((MappingItem) functionMap.get(input));
				} else if (input.getType() == 106) {
					FunctionSubItem subItem = (FunctionSubItem) input;
					Function f = (Function) functionMap.get(subItem
							.getOwnerFunction());
					copy.addInput(f.getSubItem(subItem
							.getConnectorName()));
				} else {
					copy.addInput((MappingItem) inputMap.get(input));
				}
			}
			ret._outputList.add(copy);

			if (isOutputField(copy.getType())) {
				ret._outputFieldList.add(copy);
			}
		}
	}

	/**
	 * Overridable test that decides which cloned outputs join the field list. setOutputList tests
	 * type 1 directly instead.
	 */
	protected boolean isOutputField(int type) {
		return type == 1;
	}

	/**
	 * Takes the map's values as the function list, in the map's iteration order.
	 */
	void setFunctionList(Map map) {
		_functionList = new ArrayList(map.values());
	}

	/**
	 * Sorts the inputs, then groups consecutive XML input fields that share a canonical name and
	 * stores one field subset per group in _xmlDefMap. For example, fields a and b of source S1
	 * followed by c of S2 give two entries: S1 with {a, b} and S2 with {c}.
	 */
	void setInputList(Map map) {
		_inputList = new ArrayList(map.values());
		Collections.sort(_inputList);

		String canonicalName = null;
		String componentName = null;
		String state = null;
		String conName = null;
		List list = null;
		for (int i = 0; i < _inputList.size(); i++) {
			if ((_inputList.get(i) instanceof InputField)) {
				InputField mif = (InputField) _inputList.get(i);
				if ((mif.getField() instanceof FieldXML)) {
					if (_xmlDefMap == null) {
						_xmlDefMap = new HashMap();
					}
					// A change of canonical name closes the previous group; the last group is
					// stored after the loop.
					if (!mif.getCanonicalName().equals(canonicalName)) {
						if (list != null) {
							StreamFactory sf = getInputStreamFactory(
									componentName, state, conName);
							XMLFieldDefinition xfd = (XMLFieldDefinition) sf
									.getFieldDefinition();
							_xmlDefMap.put(canonicalName, xfd.getSubset(list));
						}
						canonicalName = mif.getCanonicalName();
						componentName = mif.getComponentName();
						state = mif.getStateName();
						conName = mif.getConnectorName();
						list = new ArrayList();
					}
					list.add(mif.getField());
				}
			}
		}
		if (list != null) {
			StreamFactory sf = getInputStreamFactory(componentName, state,
					conName);
			XMLFieldDefinition xfd = (XMLFieldDefinition) sf
					.getFieldDefinition();
			_xmlDefMap.put(canonicalName, xfd.getSubset(list));
		}

		// Rebinds each XML field to the field object and index inside its source's subset, so
		// reads use the subset's layout.
		if (_xmlDefMap != null) {
			for (int i = 0; i < _inputList.size(); i++) {
				if ((_inputList.get(i) instanceof InputField)) {
					InputField mif = (InputField) _inputList.get(i);
					if ((mif.getField() instanceof FieldXML)) {
						XMLFieldDefinition xfd = (XMLFieldDefinition) _xmlDefMap
								.get(mif.getCanonicalName());
						FieldXML f = (FieldXML) xfd.getField(mif.getField()
								.getName());
						mif.setField(f);
						mif.setFieldIndex(xfd.indexOfName(f.getName()));
					}
				}
			}
		}
	}

	/**
	 * Sorts the outputs and collects the type-1 items as fields. The type-9 item becomes the log
	 * item and is removed from the output list; if there are several, the last one seen is used.
	 */
	void setOutputList(Map map) {
		_outputList = new ArrayList(map.values());
		Collections.sort(_outputList);

		_outputFieldList = new ArrayList(map.size());
		for (int i = 0; i < _outputList.size(); i++) {
			MappingItem item = (MappingItem) _outputList.get(i);

			if (item.getType() == 1) {
				_outputFieldList.add(item);
			} else if (item.getType() == 9) {
				_logItem = item;
			}
		}

		if (_logItem != null) {
			_outputList.remove(_logItem);
		}
	}

	/**
	 * Adds every item of every list in the map as an input of the log item. It has an effect only
	 * after setOutputList has found a log item.
	 */
	void setOutputLogInputList(Map<Object, List<MappingItem>> itemMap) {
		if (_logItem != null) {
			itemMap.values().forEach(list -> {
				list.forEach(item -> {
					_logItem.addInput(item);
				});
			});
		}
	}

	/**
	 * Sorts each layer's item list. A null list leaves _layerList unset, which turns off all layer
	 * processing.
	 */
	void setLayerList(List list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			Layer l = (Layer) list.get(i);
			Collections.sort(l.getItemList());
		}
		_layerList = list;
	}

	/**
	 * Lists the upstream components and looks through unmappable ones, recursing into their
	 * inputs, so only mappable sources appear.
	 */
	Component[] getInputComponents() {
		List list = new ArrayList();
		Connector con = getInputConnector();
		for (int i = 0; i < con.getLinkCount(); i++) {
			Component c = con.getLink(i).getEntryConnector()
					.getOwnerComponent();
			if ((c instanceof UnmappableComponent)) {
				makeInputComponents(list, (UnmappableComponent) c);
			} else {
				list.add(c);
			}
		}

		Component[] ret = new Component[list.size()];
		return (Component[]) list.toArray(ret);
	}

	private void makeInputComponents(List list, UnmappableComponent umc) {
		Connector con = umc.getInputConnector();
		for (int i = 0; i < con.getLinkCount(); i++) {
			Component c = con.getLink(i).getEntryConnector()
					.getOwnerComponent();

			if ((c instanceof UnmappableComponent)) {
				makeInputComponents(list, (UnmappableComponent) c);
			} else {
				list.add(c);
			}
		}
	}

	/**
	 * Returns the index of the input link whose stream factory, or the nearest upstream one,
	 * equals sf. Returns -1 for a null sf and throws IllegalStateException when no link matches.
	 */
	int getInputStreamIndex(StreamFactory sf) {
		if (sf == null) {
			return -1;
		}

		Connector icon = getInputConnector();
		for (int i = 0; i < icon.getLinkCount(); i++) {
			OutputConnector ocon = icon.getLink(i).getEntryConnector();

			StreamFactory sf2 = ocon.getStreamFactory();
			if (sf2 == null) {
				sf2 = getPreviousStreamFactory(ocon.getOwnerComponent());
			}

			if (sf.equals(sf2)) {
				return i;
			}
		}

		throw new IllegalStateException();
	}

	StreamFactory getInputStreamFactory(Component c, String state,
			String conName) {
		return getInputStreamFactory(c.getName(), state, conName);
	}

	/**
	 * Throws IllegalStateException when no linked source has the name; otherwise falls back to an
	 * upstream factory when the connector has none.
	 */
	private StreamFactory getInputStreamFactory(String componentName,
			String state, String conName) {
		OutputConnector con = getInputComponentConnector(componentName, state,
				conName);

		if (con == null) {
			throw new IllegalStateException();
		}

		if (con.getStreamFactory() != null) {
			return con.getStreamFactory();
		}

		return getPreviousStreamFactory(con.getOwnerComponent());
	}

	/**
	 * Follows the first link of each component's default entrance connector upstream until some
	 * connector has a stream factory. Returns null when a component with no entrance links is
	 * reached first.
	 */
	private static StreamFactory getPreviousStreamFactory(Component c) {
		ComponentEntrance entry = c.getComponentEntrance();
		Connector con = entry.getDefaultConnector();
		if (con.getLinkCount() > 0) {
			ComponentLink link = con.getLink(0);
			StreamFactory ret = link.getEntryConnector().getStreamFactory();

			if (ret != null) {
				return ret;
			}

			return getPreviousStreamFactory(link.getEntryConnector()
					.getOwnerComponent());
		}

		return null;
	}

	StreamFactory getStreamFactory() {
		return getOutputConnector().getStreamFactory();
	}

	/**
	 * When exactly one direct link comes from a component with this name, that connector is
	 * returned and conName is not checked. Otherwise, each matching link must be the sub-connector
	 * named conName, or the default connector when conName is null or has no sub-connector.
	 * Unmappable components are searched behind.
	 */
	OutputConnector getInputComponentConnector(String componentName,
			String state, String conName) {
		Connector con = getInputConnector();
		int cnt = 0;
		ComponentLink targetLink = null;
		for (int i = 0; i < con.getLinkCount(); i++) {
			ComponentLink link = con.getLink(i);
			Component c = link.getEntryConnector().getOwnerComponent();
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

			Component c = link.getEntryConnector().getOwnerComponent();
			if (c.getName().equals(componentName)) {
				OutputConnector ret = link.getEntryConnector();

				ComponentExit cs = (ComponentExit) ret.getOwnerConnectorSet();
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
			} else if ((c instanceof UnmappableComponent)) {

				OutputConnector ret = getInputComponentConnectorFromUmc(
						(UnmappableComponent) c, componentName);

				if (ret != null) {
					return ret;
				}

			}
		}

		return null;
	}

	/**
	 * Returns the first link on the unmappable component's input whose owner has the name. When it
	 * meets an unmappable owner, it returns whatever the search behind that component yields, even
	 * null.
	 */
	private OutputConnector getInputComponentConnectorFromUmc(
			UnmappableComponent umc, String componentName) {
		Connector con = umc.getInputConnector();
		for (int i = 0; i < con.getLinkCount(); i++) {
			ComponentLink link = con.getLink(i);
			Component c = link.getEntryConnector().getOwnerComponent();
			if (c.getName().equals(componentName)) {
				return link.getEntryConnector();
			}

			if ((c instanceof UnmappableComponent)) {
				return getInputComponentConnectorFromUmc(
						(UnmappableComponent) c, componentName);
			}
		}

		return null;
	}

	/**
	 * Looks at direct links first, then behind unmappable components, and returns the first
	 * component found with the name.
	 */
	Component getInputComponent(String componentName) {
		Connector con = getInputConnector();
		for (int i = 0; i < con.getLinkCount(); i++) {
			ComponentLink link = con.getLink(i);
			Component c = link.getEntryConnector().getOwnerComponent();
			if (c.getName().equals(componentName)) {
				return c;
			}

			if ((c instanceof UnmappableComponent)) {
				OutputConnector ret = getInputComponentConnectorFromUmc(
						(UnmappableComponent) c, componentName);

				if (ret != null) {
					return ret.getOwnerComponent();
				}

			}
		}

		return null;
	}

	/**
	 * Lists the downstream components and looks through unmappable ones, recursing into their
	 * outputs.
	 */
	Component[] getOutputComponents() {
		List list = new ArrayList();
		Connector con = getOutputConnector();
		for (int i = 0; i < con.getLinkCount(); i++) {
			Component c = con.getLink(i).getExitConnector().getOwnerComponent();
			if ((c instanceof UnmappableComponent)) {
				makeOutputComponents(list, (UnmappableComponent) c);
			} else {
				list.add(c);
			}
		}

		Component[] ret = new Component[list.size()];
		return (Component[]) list.toArray(ret);
	}

	private void makeOutputComponents(List list, UnmappableComponent umc) {
		Connector con = umc.getOutputConnector();
		for (int i = 0; i < con.getLinkCount(); i++) {
			Component c = con.getLink(i).getExitConnector().getOwnerComponent();

			if ((c instanceof UnmappableComponent)) {
				makeOutputComponents(list, (UnmappableComponent) c);
			} else {
				list.add(c);
			}
		}
	}

	/**
	 * Searches downstream links and goes depth-first behind unmappable components until a
	 * component with the name is found.
	 */
	Component getOutputComponent(String componentName) {
		Connector con = getOutputConnector();
		for (int i = 0; i < con.getLinkCount(); i++) {
			ComponentLink link = con.getLink(i);
			Component c = link.getExitConnector().getOwnerComponent();
			if (c.getName().equals(componentName)) {
				return c;
			}

			if ((c instanceof UnmappableComponent)) {
				Component ret = getOutputComponent((UnmappableComponent) c,
						componentName);
				if (ret != null) {
					return ret;
				}
			}
		}

		return null;
	}

	private Component getOutputComponent(UnmappableComponent umc,
			String componentName) {
		Connector con = umc.getOutputConnector();
		for (int i = 0; i < con.getLinkCount(); i++) {
			ComponentLink link = con.getLink(i);
			Component c = link.getExitConnector().getOwnerComponent();
			if (c.getName().equals(componentName)) {
				return c;
			}
			if ((c instanceof UnmappableComponent)) {
				Component ret = getOutputComponent((UnmappableComponent) c,
						componentName);
				if (ret != null) {
					return ret;
				}
			}
		}

		return null;
	}

	public int getRecordIndex() {
		return _recordIndex;
	}

	/**
	 * Row numbers given to layers start at 0.
	 */
	boolean isRecordNoZeroBase() {
		return true;
	}

	protected void resetIndex() {
		_recordIndex = 0;
	}

	/**
	 * True when an output item or any layer item sets this property on the named component.
	 */
	public boolean isOutputPropertyMapped(String component, String property) {
		if (_outputList == null) {
			return false;
		}

		int len = _outputList.size();
		for (int i = 0; i < len; i++) {
			Object o = _outputList.get(i);
			if ((o instanceof OutputComponentProperty)) {
				OutputComponentProperty item = (OutputComponentProperty) o;

				if (component.equals(item.getComponentName())) {
					if (property.equals(item.getPropertyName())) {
						return true;
					}
				}
			}
		}

		if (_layerList == null) {
			return false;
		}

		for (int i = 0; i < _layerList.size(); i++) {
			Layer layer = (Layer) _layerList.get(i);
			List itemList = layer.getItemList();

			for (int j = 0; j < itemList.size(); j++) {
				Object o = itemList.get(j);
				if ((o instanceof OutputComponentProperty)) {
					OutputComponentProperty item = (OutputComponentProperty) o;

					if (component.equals(item.getComponentName())) {
						if (property.equals(item.getPropertyName())) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Like the two-argument check, but the item's value name must also match.
	 */
	public boolean isOutputPropertyMapped(String component, String property,
			String name) {
		if (_outputList == null) {
			return false;
		}

		int len = _outputList.size();
		for (int i = 0; i < len; i++) {
			Object o = _outputList.get(i);
			if ((o instanceof OutputComponentProperty)) {
				OutputComponentProperty item = (OutputComponentProperty) o;

				if (component.equals(item.getComponentName())) {
					if (property.equals(item.getPropertyName())) {
						if (name.equals(item.getValueName())) {
							return true;
						}
					}
				}
			}
		}

		if (this._layerList == null) {
			return false;
		}

		for (int i = 0; i < _layerList.size(); i++) {
			Layer layer = (Layer) _layerList.get(i);
			List itemList = layer.getItemList();

			for (int j = 0; j < itemList.size(); j++) {
				Object o = itemList.get(j);
				if ((o instanceof OutputComponentProperty)) {
					OutputComponentProperty item = (OutputComponentProperty) o;

					if (component.equals(item.getComponentName())) {
						if (property.equals(item.getPropertyName())) {
							if (name.equals(item.getValueName())) {
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * The upstream component is the owner of the first input link that holds a stream. When that
	 * owner is an IgnoreByGetPrevious, Utility decides which component is returned instead.
	 */
	private Component getPreviousComponent() {
		Component ret = null;
		Connector con = getInputConnector();

		int len = con.getLinkCount();
		for (int i = 0; i < len; i++) {
			OutputConnector con2 = con.getLink(i).getEntryConnector();
			if (con2.getStream() != null) {
				ret = con2.getOwnerComponent();

				break;
			}
		}

		if ((ret instanceof IgnoreByGetPrevious)) {
			return Utility.getPreviousComponent(ret, true, true);
		}

		return ret;
	}

	/**
	 * Does nothing when there are no named variables or no stream provider.
	 */
	private void setRecordNo(int n) {
		if (_namedVariables == null) {
			return;
		}

		StreamVariablesProvider svp = (StreamVariablesProvider) _namedVariables
				.getMapable("stream");

		if (svp == null) {
			return;
		}

		svp.setRecordNo(n);
	}

	/**
	 * Gives an empty iterator before the list has been set.
	 */
	public Iterator getFunctions() {
		return _functionList == null ? Collections.EMPTY_LIST.iterator()
				: _functionList.iterator();
	}

	public Iterator getInputs() {
		return _inputList == null ? Collections.EMPTY_LIST.iterator()
				: _inputList.iterator();
	}

	/**
	 * Builds a new list on each call, in this order: outputs, then every layer's items, then the
	 * log item.
	 */
	public Iterator getOutputs() {
		List outputs = new ArrayList();

		if (_outputList != null) {
			outputs.addAll(_outputList);
		}

		if (_layerList != null) {
			int len = _layerList.size();
			for (int ll = 0; ll < len; ll++) {
				Layer lay = (Layer) _layerList.get(ll);
				List lst = lay.getItemList();
				outputs.addAll(lst);
			}
		}

		if (_logItem != null) {
			outputs.add(_logItem);
		}

		return outputs.iterator();
	}

	/**
	 * Needs the builder, so it works only after init and only when PassStream is off.
	 */
	public StreamDataObject getNowStream() {
		return _builder.getIntermediateStream();
	}

	/**
	 * Closes the resources of every record but keeps them in the list.
	 */
	private void closeRecordList() {
		for (Object rec : _recordList) {
			if (rec instanceof Record)
				((Record) rec).closeResources();
		}
	}

	/**
	 * Closes before clearing, so no open record is lost from the list.
	 */
	private void clearRecordList() {
		closeRecordList();
		_recordList.clear();
	}
}
