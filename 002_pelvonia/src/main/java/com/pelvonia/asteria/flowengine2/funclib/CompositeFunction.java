/*
 * Runs a user-defined mapping function assembled from inner Functions, argument slots, properties,
 * numbered outputs, an optional log item and optional conditional layers. The engine drives it
 * through init, beginMapping, execute once per record, endMapping and term, and each stage
 * forwards to the same parts in the same order. execute copies the call's arguments into the slot
 * Values, clears the inner functions, reads every numbered output so its chain is evaluated, and
 * then lets each layer whose condition holds place its items over the base outputs in
 * _outputValueMap. clone builds an independent copy by recreating the inputs and functions and
 * relinking every connection through getClonedItem.
 */
package com.pelvonia.asteria.flowengine2.funclib;

import com.pelvonia.asteria.flowengine2.compile.AbstractCompiler;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.MappingDumper;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.condition.ConditionException;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.FunctionSubItem;
import com.pelvonia.asteria.flowlibrary2.mapper.InputValue;
import com.pelvonia.asteria.flowlibrary2.mapper.Layer;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperUtil;
import com.pelvonia.asteria.flowlibrary2.mapper.MappingItem;
import com.pelvonia.asteria.flowlibrary2.mapper.MappingItemFactory;
import com.pelvonia.asteria.flowlibrary2.mapper.MultiOutputFunction;
import com.pelvonia.asteria.flowlibrary2.mapper.OutputValue;
import com.pelvonia.asteria.flowlibrary2.mapper.PropertyInfo;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompositeFunction implements MappingItemFactory, Cloneable, Serializable
{
	/**
	 * Name parts read by createMappingItem: input items are named "category/name" such as "In/1",
	 * "Prop/x" or "Function/LinkCount", and outputs are named "Out/<number>".
	 */
	public static final String ID_INPUT = "In";
	public static final String ID_PROPERTY = "Prop";
	public static final String ID_FUNCTION = "Function";
	public static final String ID_LINK_COUNT = "LinkCount";
	public static final String PREFIX_OUTPUT = "Out/";
	private String _name;
	private int _minInput = 1;
	private int _maxInput = 1;
	private int _outputCount = 1;
	/**
	 * Stays -1 until setLastModified is called.
	 */
	private long lastModified = -1;
	/**
	 * Comma-joined user list built by setAllowInvoke and handed unparsed to
	 * Project.isInvokeAllowed.
	 */
	private String _allowInvoke = null;
	private boolean _bCompiled = false;

	/**
	 * One Value per argument slot, keyed "1".."n" and created by setMaxInputCount; execute writes
	 * the incoming arguments into it by position.
	 */
	private VariableList _valueList = null;
	private Map<String, PropertyInfo> _propMap = null;

	// 自身に追加されたFunction
	private transient List<Function> _functionList = null;
	// 自身の入力項目
	private transient List<MappingItem> _inputList = null;
	// 自身の出力項目
	private transient Map<String, MappingItem> _outputMap = null;
	// 自身の出力項目出力時リンク時用(レイヤー処理用)
	private transient Map<String, MappingItem> _outputValueMap = null;
	/**
	 * When non-null, results are read from _outputValueMap, where layer items can replace the base
	 * outputs, instead of from _outputMap.
	 */
	private transient List<Layer> _layerList = null;

	/**
	 * Set by setMappingDumper to the dumping variant; otherwise init creates the plain executer
	 * only when none exists, so a dumper set earlier is kept.
	 */
	private transient CompositeFunctionExecuter _compositeFunctionExecuter = null;
	/**
	 * Single type-302 item starting at 0; createMappingItem and getClonedItem return this same
	 * instance, so every link to LinkCount reads one shared value.
	 */
	private transient InputValue _linkCount = new InputValue(302, ID_LINK_COUNT, new Value(0));
	private transient MappingItem _logItem = null;

	static final long serialVersionUID = 2263162680827200865L;

	public CompositeFunction(String name)
	{
		_name = name;
	}
	
	public String getName()
	{
		return _name;
	}

	/* min/max interface */
	public int getMinInputCount()
	{
		return _minInput;
	}

	void setMinInputCount(int n)
	{
		_minInput = n;
	}

	public long lastModified()
    {
        return lastModified;
    }

    public void setLastModified(long last)
    {
        lastModified = last;
    }

	public int getMaxInputCount()
	{
		return _maxInput;
	}

	/**
	 * Also rebuilds the slot list, replacing any previous one; for n = 3 it holds keys "1", "2"
	 * and "3", each a string-typed Value.
	 */
	void setMaxInputCount(int n)
	{
		_maxInput = n;
		_valueList = new VariableList();
		for(int i = 0; i < n; i++)
		{
			_valueList.putValue(Integer.toString(i + 1), new Value(Value.TYPE_STRING));
		}
	}

	VariableList getValueList()
	{
		return _valueList;
	}

	public int getOutputCount()
	{
		return _outputCount;
	}

	void setOutputCount(int n)
	{
		_outputCount = n;
	}

	void setOutputMap(Map<String, MappingItem> map)
	{
		_outputMap = map;
	}
	
	void setLogItem(MappingItem item)
	{
		_logItem = item;
	}
	
	/* invokeable user */
	void setAllowInvoke(String user)
	{
		if(_allowInvoke != null)
			_allowInvoke = _allowInvoke + "," + user;
		else
			_allowInvoke = user;
	}

	public boolean isInvokeAllowed(String user)
	{
		return Project.isInvokeAllowed(_allowInvoke, user);
	}

	/**
	 * Returns -1 when the value cannot be read.
	 */
	public int getLinkCount()
	{
		try
		{
			return _linkCount.getValue().intValue();
		}
		catch(MapperException e)
		{
			return -1;
		}
	}

	/**
	 * Returns null when the value cannot be read.
	 */
	Value getLinkCountValue()
	{
		try
		{
			return _linkCount.getValue();
		}
		catch(MapperException e)
		{
			return null;
		}
	}
	
	/**
	 * Writes into the shared Value, so every item linked to LinkCount sees the new count; a read
	 * failure is ignored.
	 */
	public void setLinkCount(int n)
	{
		try
		{
			_linkCount.getValue().setValue(n);
		}
		catch(MapperException e)
		{
			// NOP
		}
	}

	/* additional property */
	void addProperty(String name, Value v)
	{
		if(_propMap == null)
			_propMap = new HashMap<String, PropertyInfo>();
		_propMap.put(name, new PropertyInfo(name, v.getType(), false, v));
	}
	
	boolean existsProperty(String name)
	{
		return getPropertyInfo(name) != null;
	}

	public PropertyInfo getPropertyInfo(String name)
	{
		if(_propMap == null)
			return null;
		return _propMap.get(name);
	}

	/* access by engine */
	List<MappingItem> getInputList()
	{
		return _inputList;
	}
	
	void setInputList(List<MappingItem> list)
	{
		_inputList = list;
	}
	
	List<Function> getFuntionList()
	{
		return _functionList;
	}

	void setFunctionList(List<Function> list)
	{
		_functionList = list;
	}
	
	public List<Layer> getLayerList()
	{
		return _layerList;
	}
	
	void setLayerList(List<Layer> list)
	{
		_layerList = list;
	}
	
	public Map<String, PropertyInfo> getPropertyMap()
	{
		return _propMap;
	}
	
	public boolean isCompiled()
	{
		return _bCompiled;
	}

	void setCompiled(boolean b)
	{
		_bCompiled = b;
	}
	
	/* テスト用 */
	public Value getOutputValue(String name) throws MapperException
	{
		if(_outputMap == null)
			return null;

		if(_layerList != null) {
			MappingItem item = _outputValueMap.get(name);
			return (item == null) ? null : item.getValue();
		} else {
			OutputValue item = (OutputValue)_outputMap.get(name);
			return (item == null) ? null : item.getValue();
		}
	}

	/* テスト用 */
	public Value[] getOutputValues() throws MapperException
	{
		if(_outputMap == null)
			return null;

		Value[] ret = new Value[_outputMap.size()];
		if(_layerList != null) {
			for(int i = 0; i < _outputValueMap.size(); i++)
			{
				String name = Integer.toString(i + 1);
				MappingItem item = _outputValueMap.get(name);
				if(item != null)
					ret[i] = item.getValue();
			}
		} else {
			for(int i = 0; i < _outputMap.size(); i++)
			{
				String name = Integer.toString(i + 1);
				OutputValue item = (OutputValue)_outputMap.get(name);
				ret[i] = item.getValue();
			}
		}

		return ret;
	}
	
	/* 動作確認用 */
	public void setMappingDumper(MappingDumper dump)
	{
		_compositeFunctionExecuter = new DumpCompositeFunctionExecuter(dump.getMapper(), dump);
	}

	/* エンジンから呼ばれる(MapperComponent) */
	public void init(MapperComponent mapper, ExecuteContext context) throws MapperException
	{
		_linkCount.init(mapper, context);

		// With info logging off the log item is dropped from this instance, so later stages and
		// execute skip it until setLogItem is called again.
		if(_logItem != null && context.isInfoEnabled())
			MapperUtil.doInit(_logItem, mapper, context);
		else
			_logItem = null;

		if(_functionList != null)
		{
			int len = _functionList.size();
			for(int i = 0; i < len; i++)
			{
				Function f = _functionList.get(i);
				MapperUtil.doInit(f, mapper, context);
			}
		}

		if(_compositeFunctionExecuter == null)
			_compositeFunctionExecuter = new CompositeFunctionExecuter();
		
		if (_layerList != null) {
			// The layers receive a FunctionVariables view of this function for their conditions.
			FunctionVariables nv = new FunctionVariables(this);
			for(int ii = 0; ii < _layerList.size(); ii++) {
				CompositeFunctionLayer layer = (CompositeFunctionLayer)_layerList.get(ii);
				layer.init(mapper, context, nv);
			}
		}
	}

	/**
	 * Releases the same parts in the same order as init; the log item is only present here if init
	 * kept it.
	 */
	public void term(MapperComponent mapper, ExecuteContext context)
	{
		_linkCount.term(mapper,context);

		if(_logItem != null)
			MapperUtil.doTerm(_logItem, mapper, context);

		if(_functionList != null)
		{
			int len = _functionList.size();
			for(int i = 0; i < len; i++)
			{
				Function f = _functionList.get(i);
				MapperUtil.doTerm(f, mapper, context);
			}
		}

		if (_layerList != null) {
			for(int i = 0; i < _layerList.size(); i++) {
				CompositeFunctionLayer layer = (CompositeFunctionLayer)_layerList.get(i);
				layer.term(mapper, context);
			}
		}
	}

	/**
	 * Starts the link count, the log item, each inner function and each layer, in the same order
	 * as init.
	 */
	public void beginMapping() throws MapperException
	{
		_linkCount.beginMapping();

		if(_logItem != null)
			_logItem.beginMapping();

		if(_functionList != null)
		{
			int len = _functionList.size();
			for(int i = 0; i < len; i++)
			{
				Function f = _functionList.get(i);
				f.beginMapping();
			}
		}

		if(_layerList != null) {
			Iterator<Layer> itr = _layerList.iterator();
			while (itr.hasNext()) {
				CompositeFunctionLayer l = (CompositeFunctionLayer)itr.next();
				l.beginMapping();
			}
		}
	}

	/**
	 * Ends the link count, the log item, each inner function and each layer, in the same order as
	 * beginMapping.
	 */
	public void endMapping() throws MapperException
	{
		_linkCount.endMapping();

		if(_logItem != null)
			_logItem.endMapping();

		if(_functionList != null)
		{
			int len = _functionList.size();
			for(int i = 0; i < len; i++)
			{
				Function f = _functionList.get(i);
				f.endMapping();
			}
		}

		if(_layerList != null) {
			Iterator<Layer> itr = _layerList.iterator();
			while (itr.hasNext()) {
				CompositeFunctionLayer l = (CompositeFunctionLayer)itr.next();
				l.endMapping();
			}
		}
	}

	/* エンジンから呼ばれる(MultiOutputFunction) */
	public void execute(ExecuteContext context, Value[] in) throws MapperException
	{
		_compositeFunctionExecuter.execute(context, in);
	}
	
	/* MappingItemFactory */
	public MappingItem createMappingItem(String name, boolean bInput)
	{
		if(bInput)
		{
			int idx = name.indexOf('/');
			if(idx == -1)
				return null;

			String cat = name.substring(0, idx);
			String name2 = name.substring(idx + 1);

			if(cat.equals(ID_INPUT))
			{
				if(_valueList == null)
					return null;
				Value v = _valueList.getValue(name2);
				return (v == null) ? null : new InputValue(201, name2, v);
			}
			else if(cat.equals(ID_PROPERTY))
			{
				if(_propMap == null)
					return null;
				PropertyInfo info = _propMap.get(name2);
				return (info == null) ? null : new InputValue(202, name2, info.getDefault());
			}
			else if(cat.equals(ID_FUNCTION) && ID_LINK_COUNT.equals(name2))
			{
				return _linkCount;
			}
		}
		else
		{
			if(name.startsWith(PREFIX_OUTPUT))
			{
				String name2 = name.substring(PREFIX_OUTPUT.length());
				try
				{
					int idx = Integer.parseInt(name2);
					// Only numbers above the declared output count are refused; with 2 outputs,
					// "Out/3" yields null while "Out/2" yields an OutputValue named "2".
					if(idx > _outputCount)
						return null;
					return new OutputValue(203, name2);
				}
				catch(NumberFormatException e)
				{
					// Outのあとが数値ではない
					e.printStackTrace();
					return null;
				}
			}
			else if(name.equals("Log"))
			{
				return new FunctionOutputLog(this.getName());
			}
		}
		return null;
	}

	/**
	 * super.clone copies the fields shallowly, and then each per-instance part is rebuilt. The
	 * order matters: inputMap and funcMap are filled first, and the outputs, log item and layers
	 * are relinked through them afterwards, so every copied link points at the copy's own items
	 * rather than the original's.
	 */
	public Object clone()
	{
		try
		{
			CompositeFunction ret = null;

			ret = (CompositeFunction)super.clone();

			if(_compositeFunctionExecuter instanceof DumpCompositeFunctionExecuter)
			{
				DumpCompositeFunctionExecuter d = (DumpCompositeFunctionExecuter)_compositeFunctionExecuter;
				// ret.new binds the inner executer to the copy, so its execute works on the copy's
				// lists; reusing the original executer would run the original's graph.
				ret._compositeFunctionExecuter = ret.new DumpCompositeFunctionExecuter(d.mapper, d.dumper);
			}
			else if(_compositeFunctionExecuter != null)
				ret._compositeFunctionExecuter = ret.new CompositeFunctionExecuter();
			// Cleared so that the copy builds its own layer result map on its first execute.
			ret._outputValueMap = null;

			ret._linkCount = (InputValue)_linkCount.clone();
			
			if(_valueList != null)
				ret._valueList = (VariableList)_valueList.clone();

			if(_propMap != null)
			{
				Map<String, PropertyInfo> map = new HashMap<String, PropertyInfo>();
				for(Iterator<Map.Entry<String, PropertyInfo>> it = _propMap.entrySet().iterator(); it.hasNext(); )
				{
					Map.Entry<String, PropertyInfo> entry = it.next();
					PropertyInfo info = entry.getValue();
					map.put(entry.getKey(), (PropertyInfo)info.clone());
				}
				ret._propMap = map;
			}

			Map<String, MappingItem> inputMap = null;
			if(_inputList != null)
			{
				List<MappingItem> list = new ArrayList<MappingItem>();
				inputMap = new HashMap<String, MappingItem>();
				
				MappingItem iv;

				for(int i = 0; i < _inputList.size(); i++)
				{
					iv = (InputValue)_inputList.get(i);
					String prefix = null;
					String name = iv.getName();

					switch(iv.getType())
					{
						case 201:
							// Recreated over the copy's own slot Value, so arguments written by
							// the copy's execute reach the copy's inputs.
							iv = new InputValue(iv.getType(), name, ret._valueList.getValue(name));
							prefix = ID_INPUT;
							break;
						// Recreated over the copy's cloned property default, so the copy's inputs
						// read the copy's properties.
						case 202:
							PropertyInfo info = ret._propMap.get(name);
							iv = new InputValue(iv.getType(), name, info.getDefault());
							prefix = ID_PROPERTY;
							break;
					}
					list.add(iv);
					// Keys follow the createMappingItem form, for example "In/1", which is the
					// form getClonedItem looks up.
					inputMap.put(prefix + "/" + name, iv);
				}
				ret._inputList = list;
			}

			Map<String, Function> funcMap = null;
			if(_functionList != null)
			{
				// ファンクションリストローカル化
				List<Function> list = new ArrayList<Function>();
				funcMap = new HashMap<String, Function>();

				for(int i = 0; i < _functionList.size(); i++)
				{
					Function origin = _functionList.get(i);
					// Every function is cloned before any relinking and keyed by its original
					// name, so a function can refer to one that appears later in the list.
					Function copy = (Function)origin.clone();
					list.add(copy);
					funcMap.put(origin.getName(), copy);
				}
				
				for(int i = 0; i < list.size(); i++)
				{
					Function origin = _functionList.get(i);
					Function copy = list.get(i);
					// Each original input is mapped to its counterpart in the copy and added in
					// the original order.
					for(int j = 0; j < origin.getInputList().size(); j++)
					{
						MappingItem input = origin.getInputList().get(j);
						copy.addInput(ret.getClonedItem(inputMap, funcMap, input));
					}
				}
				
				ret._functionList = list;
			}

			if(_outputMap != null)
			{
				ret._outputMap = new HashMap<String, MappingItem>();
				// Each output is cloned and its inputs relinked the same way; the copy is stored
				// under its own name.
				for(Iterator<MappingItem> it = _outputMap.values().iterator(); it.hasNext(); )
				{
					OutputValue origin = (OutputValue)it.next();
					OutputValue copy = (OutputValue)origin.clone();
					List<MappingItem> list = origin.getInputList();
					for(int i = 0; i < list.size(); i++)
					{
						MappingItem input = list.get(i);
						copy.addInput(ret.getClonedItem(inputMap, funcMap, input));
					}
					ret._outputMap.put(copy.getName(), copy);
				}
			}

			if(_logItem != null)
			{
				// The log item's inputs are relinked through the same maps so that it logs the
				// copy's values.
				ret._logItem = (MappingItem)_logItem.clone();
				List<MappingItem> list = _logItem.getInputList();
				for(int i = 0; i < list.size(); i++)
				{
					MappingItem input = list.get(i);
					ret._logItem.addInput(ret.getClonedItem(inputMap, funcMap, input));
				}
			}
			
			if (_layerList != null) {
				ret._layerList = new ArrayList<Layer>(_layerList.size());
				Iterator<Layer> itr = _layerList.iterator();
				while (itr.hasNext()) {
					CompositeFunctionLayer layer = (CompositeFunctionLayer)itr.next();
					// Empty maps are passed when there were no inputs or no functions, so a layer
					// never receives null.
					ret._layerList.add(layer.clone(
							(inputMap == null)? new HashMap<String, MappingItem>(): inputMap,
							(funcMap == null)? new HashMap<String, Function>(): funcMap));
				}
			}

			return ret;
		}
		catch(CloneNotSupportedException e)
		{
			//can not happen
			throw new IllegalStateException();
		}
	}

	/**
	 * Parses each layer's condition against this function's variables; either kind of parse
	 * failure reports error 2216 with the condition text, and checking moves on to the next layer.
	 */
	public void postCompile(AbstractCompiler compiler)
	{
		if (_layerList != null) {
			CompositeFunctionLayer.CompositeLayerEvaluator evaluator = new CompositeFunctionLayer.CompositeLayerEvaluator();
			evaluator.init(new FunctionVariables(this));
			Iterator<Layer> itr = _layerList.iterator();
			while (itr.hasNext()) {
				CompositeFunctionLayer layer = (CompositeFunctionLayer)itr.next();
				try {
					evaluator.setConditionExpr(layer.getCondition());
					evaluator.parse();
				} catch (ConditionException e) {
					compiler.onError(2216, layer.getCondition());
				} catch (MapperException e) {
					compiler.onError(2216, layer.getCondition());
				}
			}
		}
	}

	/* 複製側の対応する項目を取得 */
	private MappingItem getClonedItem(
			Map<String, MappingItem> inputMap,
			Map<String, Function> funcMap,
			MappingItem item)
	{
		Map<String, ? extends MappingItem> targetMap = null;
		
		String name = item.getName();
		switch(item.getType())
		{
			case 105:
				return item;
			case 2:
				targetMap = funcMap;
				break;
			case 201:
				targetMap = inputMap;
				name = ID_INPUT + "/" + name;
				break;
			case 202:
				targetMap = inputMap;
				name = ID_PROPERTY + "/" + name;
				break;
			case 106:
				FunctionSubItem subItem = (FunctionSubItem)item;
				String funcName = subItem.getOwnerFunction().getName();
				MultiOutputFunction targetFunc = (MultiOutputFunction)funcMap.get(funcName);
				
				return targetFunc.getSubItem(subItem.getConnectorName());
			case 302:
				return _linkCount;
			default:
				throw new IllegalStateException(name + ": " + item.getType());
		}

		MappingItem ret = (MappingItem)targetMap.get(name);
		return ret;
	}
	
	/**
	 * Runs the composite for one record using the enclosing instance's shared lists and maps.
	 */
	class CompositeFunctionExecuter
	{
		public void execute(ExecuteContext context, Value[] in) throws MapperException
		{
			if(_valueList != null)
			{
				// Only min(slots, arguments) are copied; with 3 slots and 2 arguments, slot 3
				// keeps whatever it held from the previous record.
				int len = Math.min(_valueList.size(), in.length);
				for(int i = 0; i < len; i++)
				{
					try
					{
						Value value = _valueList.getValue(i);
						// A null argument becomes a null of the argument's type, binary data is
						// copied as is, and anything else is converted from its string form into
						// the argument's type; a conversion failure is rethrown as
						// MapperException.
						if(in[i].isNull())
							value.setValue(in[i].getType(), null);
						else if(in[i].getType() == Value.TYPE_BINARY)
							value.setValue(in[i].getValue());
						else
							value.setValue(in[i].getType(), in[i].strValue());
					}
					catch(ValueConvertException ve)
					{
						throw new MapperException(ve);
					}
				}
			}

			// The functions are cleared after the arguments are in place and before any output is
			// read, so the reads below see this record's arguments.
			if(_functionList != null)
			{
				int len = _functionList.size();
				for(int i = 0; i < len; i++)
				{
					Function f = _functionList.get(i);
					f.clear();
				}
			}
			
			if(_outputMap != null)
			{
				// Outputs are fetched by the keys "1" up to the map size, so they must be numbered
				// consecutively from 1; each value is read only to evaluate its chain.
				for(int i = 0; i < _outputMap.size(); i++)
				{
					OutputValue item = (OutputValue)_outputMap.get(Integer.toString(i + 1));
					item.clear();
					@SuppressWarnings("unused")
					Value val = item.getValue();
				}
			}

			// The log item is read only for the effect of evaluating it.
			if(_logItem != null)
			{
				@SuppressWarnings("unused")
				Value v = _logItem.getValue();
			}
			
			/* レイヤー処理 */
			if (_layerList != null) {
				if (_outputValueMap == null) {
					_outputValueMap = new HashMap<String, MappingItem>(_outputMap.size());
				}
				_outputValueMap.putAll(_outputMap); //通常のOutputを先に設定
				Iterator<Layer> itr = _layerList.iterator();
				while (itr.hasNext()) {
					CompositeFunctionLayer layer = (CompositeFunctionLayer)itr.next();
					if (layer.evaluate(context)) {
						//レイヤー処理を実行
						layer.execute(context);
						//処理結果のItemを_outputValueMapに設定
						Iterator<MappingItem> itms = layer.getItemList().iterator();
						while (itms.hasNext()) {
							MappingItem ov = itms.next();
							_outputValueMap.put(ov.getName(), ov);
						}
					}
				}
			}
		}
	}

	/**
	 * Same steps as the plain executer, but each value read is passed to the dumper with the
	 * record index, and a read failure is dumped instead of being thrown.
	 */
	class DumpCompositeFunctionExecuter extends CompositeFunctionExecuter
	{
		private MapperComponent mapper;
		private MappingDumper dumper;

		public DumpCompositeFunctionExecuter(MapperComponent c, MappingDumper md)
		{
			mapper = c;
			dumper = md;
		}

		public void execute(ExecuteContext context, Value[] in) throws MapperException
		{
			if(_valueList != null)
			{
				int len = Math.min(_valueList.size(), in.length);
				for(int i = 0; i < len; i++)
				{
					try
					{
						Value value = _valueList.getValue(i);
						// Unlike the plain executer, a null argument is stored through setNull
						// rather than as a typed null.
						if(in[i].isNull())
							value.setNull();
						else if(in[i].getType() == Value.TYPE_BINARY)
							value.setValue(in[i].getValue());
						else
							value.setValue(in[i].getType(), in[i].strValue());
					}
					catch(ValueConvertException ve)
					{
						throw new MapperException(ve);
					}
				}
			}

			if(_functionList != null)
			{
				int len = _functionList.size();
				for(int i = 0; i < len; i++)
				{
					Function f = _functionList.get(i);
					f.clear();
				}
			}

			if(_outputMap != null)
			{
				for(int i = 0; i < _outputMap.size(); i++)
				{
					OutputValue item = (OutputValue)_outputMap.get(Integer.toString(i + 1));
					item.clear();
					try
					{
						Value val = item.getValue();
						dumper.dump(mapper.getRecordIndex(), item, val);
					}
					catch(MapperException e)
					{
						dumper.dump(mapper.getRecordIndex(), item, e);
					}
				}
			}

			if(_logItem != null)
			{
				// Builds one "item:value" line per log input, writing the error message in place
				// of a failed value and dumping that failure separately, and then dumps the whole
				// text as the log item's value.
				List<MappingItem> loglst = _logItem.getInputList();
				StringBuilder buf = new StringBuilder();
				for(int i = 0; i < loglst.size(); i++)
				{
					MappingItem item = loglst.get(i);
					try
					{
						Value v = item.getValue();
						String str = v.strValue();
						buf.append(item.toString()).append(':').append(str).append("\n");
					}
					catch(MapperException e)
					{
						buf.append(item.toString()).append(':').append(e.getMessage()).append("\n");
						dumper.dump(mapper.getRecordIndex(), item, e);
					}
				}
				dumper.dump(mapper.getRecordIndex(), _logItem, new Value(buf.toString()));
			}
			
			/* レイヤー処理 */
			if (_layerList != null) {
				if (_outputValueMap == null) {
					_outputValueMap = new HashMap<String, MappingItem>(_outputMap.size());
				}
				_outputValueMap.putAll(_outputMap); //通常のOutputを先に設定

				Iterator<Layer> itr = _layerList.iterator();
				while (itr.hasNext()) {
					CompositeFunctionLayer layer = (CompositeFunctionLayer)itr.next();
					// For a matching layer this variant does not call layer.execute; each item is
					// cleared and its value read for the dump, which evaluates it in this variant.
					if (layer.evaluate(context)) {
						Iterator<MappingItem> itms = layer.getItemList().iterator();
						while (itms.hasNext()) {
							MappingItem ov = itms.next();
							ov.clear();
							try
							{
								// A layer's log item gets the same line-per-input text as the main
								// log, dumped under the layer's name.
								if(ov instanceof FunctionOutputLog){
									StringBuilder buf = new StringBuilder();
									List<MappingItem> loglst = ov.getInputList();
									for(int i = 0; i < loglst.size(); i++)
									{
										MappingItem item = loglst.get(i);
										try
										{
											Value v = item.getValue();
											String str = v.strValue();
											buf.append(item.toString()).append(':').append(str).append("\n");
										}
										catch(MapperException e)
										{
											buf.append(item.toString()).append(':').append(e.getMessage()).append("\n");
											dumper.dump(layer.getName(), mapper.getRecordIndex(), item, e);
										}
									}
									dumper.dump(layer.getName(), mapper.getRecordIndex(), ov, new Value(buf.toString()));;
								}else{
									dumper.dump(layer.getName(), mapper.getRecordIndex(), ov, ov.getValue());
								}
							}
							catch(MapperException e)
							{
								dumper.dump(layer.getName(), mapper.getRecordIndex(), ov, e);
							}
							// The item is stored even when its value failed, so the same layer
							// override applies here as in the plain executer.
							_outputValueMap.put(ov.getName(), ov);
						}
					}
				}
			}
		}
	}
}
