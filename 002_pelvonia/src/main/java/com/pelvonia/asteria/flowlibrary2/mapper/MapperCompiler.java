/*
 * Compiles a mapper component's mapping property into runtime structures. Each Mapping element
 * becomes a CompileItem. An item with a method attribute becomes a Function; any other item
 * becomes a direct link from one input to one output. Functions with no outputs are pruned, the
 * rest are built in two passes and checked for cycles, and inputs and outputs are collected into
 * the shared _inputMap and _outputMap. postCompile then binds each collected item against
 * components, variables or stream factories, but only when compilation produced no errors, and
 * hands the maps to the MapperComponent.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.SystemVariables;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.CompileInfo;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.QName;
import com.pelvonia.asteria.value.VariableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MapperCompiler extends ComponentCompiler
{
	/**
	 * Namespace that isMapperNode requires; child elements outside it that are not ignorable nodes
	 * only raise warning 1001.
	 */
	public final static String MAPPER_NSURI = "http://www.pelvonia.com/asteria/mapper";

	private static final String _E_MAPPING = "Mapping";

	private static final String _A_METHOD = "method";

	protected MapperComponent _mapper;

	/**
	 * Keyed by mapping item name, filled by buildFunction1 for every function before
	 * buildFunction2 reads it, so a function may reference one declared later.
	 */
	protected Map<Object, Function> _functionMap = new HashMap<>();

	/**
	 * Each key maps to itself so that an input equal to one already stored is reused; addInput
	 * returns that shared instance.
	 */
	protected Map<Object, MappingItem> _inputMap = new HashMap<>();

	/**
	 * Same self-keyed scheme as _inputMap; one stored output accumulates every input mapped into
	 * it.
	 */
	protected Map<Object, MappingItem> _outputMap = new HashMap<>();

	/**
	 * Holds nulls only while removeUnlinkFunction runs, after which it is replaced by a compacted
	 * copy.
	 */
	private List<CompileItem> _itemList = new ArrayList<>();

	public MapperCompiler(MapperComponent mapper)
	{
		super(mapper, new Logger("com.pelvonia.asteria.flow.MapperCompiler", CompileInfo.getInstance()));

		_mapper = mapper;
	}

	protected boolean isMapperNode(Node el, String name)
	{
		return DOMUtil.isQName(el, MAPPER_NSURI, name);
	}

	@Override
	protected boolean processOtherProperty(Property prop, Element el)
	{
		// Any other property type returns false so the base compiler handles it.
		if (prop.getType() == MappingProperty.PROPERTY_MAPPING)
		{
			processMappingProperty(el);
			return true;
		}
		return false;
	}

	@Override
	protected void postCompile()
	{
		// Binding is skipped after any compile error, because bindMapping works on the maps built
		// during property processing.
		if (getErrorCount() == 0)
			bindMapping();
	}

	protected void processMappingProperty(Element element)
	{
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (isMapperNode(node, _E_MAPPING))
				processMapping((Element) node);
			else if (!isIgnoreNode(node))
				onWarning(1001, 0, new QName(node));
		}
		// Pruning runs before the emptiness check, so a mapping whose only items are functions
		// without outputs ends with warning 2204 and builds nothing.
		removeUnlinkFunction();

		if (_itemList.size() == 0)
		{
			onWarning(2204, 0);
			return;
		}
		buildMappingItem();
	}

	private void processMapping(Element element)
	{
		logElement(element);

		// getAttribute yields an empty string for a missing attribute, so the length check catches
		// both absent and blank names.
		String name = element.getAttribute("name");
		Attr attr = element.getAttributeNode(_A_METHOD);
		if (name.length() == 0)
		{
			onError(2011, new QName(element), "name");
			return;
		}
		// Only the presence of the method attribute makes the item a function, even when its value
		// is empty.
		CompileItem item = new CompileItem(name, attr != null);
		if (attr != null)
			item.setMethod(attr.getNodeValue());
		// CompileItem.equals compares name and kind, so a function and a direct link may share a
		// name without error 2015.
		if (_itemList.contains(item))
		{
			onError(2015, _mapper.getName(), item.getName());
			return;
		}
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (isMapperNode(node, "Input"))
				processInput((Element) node, item);
			else if (isMapperNode(node, "Output"))
				processOutput((Element) node, item);
			else if (isMapperNode(node, "Property"))
				processItemProperty((Element) node, item);
			else if (!isIgnoreNode(node))
				onWarning(1001, 0, new QName(node));
		}
		// Function items are kept whatever their link counts; direct links are kept only if
		// checkDirectLink passes, and it reports its own errors.
		if (item.isFunction() || item.checkDirectLink())
			_itemList.add(item);
	}

	private void processInput(Element element, CompileItem item)
	{
		logElement(element);

		String name = element.getAttribute("name");
		// strToType returns 0 for a type string it does not accept, which is rejected below with
		// error 2202.
		int type = MappingItem.strToType(element.getAttribute("type"));
		if (name.length() == 0)
		{
			onError(2011, new QName(element), "name");
			return;
		}
		if (type == 0)
		{
			onError(2202, name, element.getAttribute("type"));
			return;
		}
		item.addInput(name, type);
	}

	private void processOutput(Element element, CompileItem item)
	{
		logElement(element);

		String name = element.getAttribute("name");
		int type = MappingItem.strToType(element.getAttribute("type"));
		if (name.length() == 0)
		{
			onError(2011, new QName(element), "name");
			return;
		}
		if (type == 0)
		{
			onError(2202, name, element.getAttribute("type"));
			return;
		}
		item.addOutput(name, type);
	}

	private void processItemProperty(Element element, CompileItem item)
	{
		// Direct-link items have a null property map, so this guard also keeps addProperty from
		// being reached for them.
		if (!item.isFunction())
		{
			onError(2203);
			return;
		}
		String name = element.getAttribute("name");
		if (name.length() == 0)
		{
			onError(2011, new QName(element), "name");
			return;
		}
		item.addProperty(name, DOMUtil.getChildText(element));
	}

	/**
	 * Repeats full passes until one removes nothing. Example: function A outputs only to function
	 * B, and B has no outputs. The pass that nulls B also strips key (B, 2) from A's output list.
	 * If A was already checked earlier in that pass, the flag forces another pass, where A is
	 * found empty and removed. The nulls are then compacted away.
	 */
	private void removeUnlinkFunction()
	{
		for (boolean bContinue = true; bContinue;)
		{
			bContinue = false;

			for (int i = 0; i < _itemList.size(); i++)
			{
				CompileItem item = _itemList.get(i);
				if ((item != null) && (item.isFunction()) && (item.getOutputList().size() == 0))
				{
					_itemList.set(i, null);
					// A single List.remove per list suffices because CompileItem.addOutput rejects
					// duplicate keys.
					removeOutput(_itemList, new CompileItemKey(item.getName(), 2));
					bContinue = true;
					onWarning(1041, 0, item.getName());
				}
			}
		}
		List<CompileItem> temp = new ArrayList<>(_itemList.size());
		for (int i = 0; i < _itemList.size(); i++)
		{
			CompileItem o = _itemList.get(i);
			if (o != null)
				temp.add(o);
		}
		_itemList = temp;
	}

	private void removeOutput(List<CompileItem> list, CompileItemKey key)
	{
		for (int i = 0; i < list.size(); i++)
		{
			CompileItem item = list.get(i);
			if ((item != null) && (item.isFunction()))
				item.getOutputList().remove(key);
		}
	}

	/**
	 * First pass creates every Function so that the second pass can resolve function-to-function
	 * links regardless of declaration order.
	 */
	private void buildMappingItem()
	{
		for (int i = 0; i < _itemList.size(); i++)
		{
			CompileItem item = _itemList.get(i);
			if (item.isFunction())
				buildFunction1(item);
			else
				buildDirectLink(item);
		}
		for (int i = 0; i < _itemList.size(); i++)
		{
			CompileItem item = _itemList.get(i);
			if (item.isFunction())
				buildFunction2(item);
		}
		// The cycle check is skipped when no function was built.
		if (this._functionMap.size() > 0)
			new CheckInfiniteLoop().execute();
	}

	private void buildFunction1(CompileItem item)
	{
		// build
		FunctionManager fm = FlowEngine.getFunctionManager();
		// A null instance means the method is unknown to the function manager; the item then stays
		// out of _functionMap and buildFunction2 skips it.
		Function ret = fm.getInstance(item.getMethod());
		if (ret == null)
		{
			onError(2201, item.getMethod());
			return;
		}

		// set properties
		ret.setName(item.getName());
		ret.setOwner(this.getOwner());
		ret.setBaseDirectory(_mapper.getOwnerProject().getBaseDirectory());
		_functionMap.put(item.getName(), ret);
	}

	private void buildFunction2(CompileItem item)
	{
		// Null here only when buildFunction1 already reported an error for this item.
		Function function = _functionMap.get(item.getName());
		if (function == null)
			return;

		// set properties
		for (Iterator<Map.Entry<String, String>> it = item.getPropertyMap().entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, String> entry = it.next();
			try
			{
				String propName = entry.getKey();
				PropertyInfo info = function.getPropertyInfo(propName);
				if (info == null)
				{
					// An unknown property only warns; setProperty is still attempted, and a
					// CompileException becomes a compile error without stopping the remaining
					// properties.
					onWarning(1031, 0, function.getName(), propName);
				}
				function.setProperty(propName, entry.getValue());
			}
			catch (CompileException e)
			{
				onError(e);
			}
		}

		// add inputs
		List<CompileItemKey> list = item.getInputList();
		for (int i = 0; i < list.size(); i++)
		{
			CompileItemKey key = list.get(i);
			// A type 2 input attaches the named Function itself; other types go through addInput
			// so that equal inputs are shared with other consumers.
			if (key.getType() == 2)
			{
				Function in = _functionMap.get(key.getName());
				if (in == null)
					onError(2207, key.getName());
				else
					function.addInput(in);
			}
			else
			{
				MappingItem in = MappingItem.create(key.getType(), key.getName(), true, false);
				if (in == null)
					onError(2213, key.getName(), MappingItem.typeToString(key.getType()));
				else
				{
					in = addInput(in);
					function.addInput(in);
				}
			}
		}

		// Checked only after all inputs are attached, so inputs skipped by errors above also count
		// against the function.
		if (!function.checkInputCount())
			onError(2208, function.getName());

		// add outputs
		list = item.getOutputList();
		for (int i = 0; i < list.size(); i++)
		{
			CompileItemKey key = list.get(i);
			// For a type 2 output only the target's existence is checked; no link is added here.
			if (key.getType() == 2)
			{
				Function out = _functionMap.get(key.getName());
				if (out == null)
					onError(2207, key.getName());
			}
			else
			{
				MappingItem out = MappingItem.create(key.getType(), key.getName(), false, false);
				if (out == null)
					onError(2213, key.getName(), MappingItem.typeToString(key.getType()));
				else
					addOutput(out, function);
			}
		}

		// compile
		function.postCompile(this);
	}

	private void buildDirectLink(CompileItem item)
	{
		// input
		CompileItemKey key = item.getInputList().get(0);
		MappingItem in = MappingItem.create(key.getType(), key.getName(), true, false);
		if (in == null)
		{
			onError(2213, key.getName(), MappingItem.typeToString(key.getType()));
			return;
		}

		// output
		key = item.getOutputList().get(0);
		MappingItem out = MappingItem.create(key.getType(), key.getName(), false, false);
		if (out == null)
		{
			onError(2213, key.getName(), MappingItem.typeToString(key.getType()));
			return;
		}

		// mapping
		in = addInput(in);
		addOutput(out, in);
	}

	private MappingItem addInput(MappingItem item)
	{
		// Returns the stored equal item if present, so callers must use the returned instance.
		MappingItem ret = _inputMap.get(item);
		if (ret != null)
			return ret;
		_inputMap.put(item, item);
		return item;
	}

	private void addOutput(MappingItem out, MappingItem in)
	{
		// Output lookup is by equality, so several mappings into the same target add their inputs
		// to one stored item.
		MappingItem item = _outputMap.get(out);
		if (item == null)
		{
			_outputMap.put(out, out);
			item = out;
		}
		item.addInput(in);
	}

	// //////////////////////////////////////////////////////////////////////////
	// bind mapping
	// //////////////////////////////////////////////////////////////////////////
	private void bindMapping()
	{
		_mapper.setFunctionList(_functionMap);

		Component c;
		for (Iterator<MappingItem> it = _inputMap.values().iterator(); it.hasNext();)
		{
			MappingItem item = it.next();
			int type = item.getType();
			c = null;
			// Types 1, 3 and 8 need a source component; with exactly one input component it is
			// used directly.
			if ((type == 1) || (type == 3) || (type == 8))
			{
				Component[] components = _mapper.getInputComponents();
				if (components.length != 1)
				{
					// names are qualified as "component/name" when there are several inputs
					String name = item.getName();
					int idx = name.indexOf('/');
					if (idx == -1)
					{
						onError(2210, name);
						// Returning here skips the remaining inputs and the whole output pass, so
						// setInputList and setOutputList are never called.
						return;
					}
					String cname = name.substring(0, idx);
					name = name.substring(idx + 1);
					// Example: with two input components, "Sort/price" selects the component named
					// Sort and renames the item to "price" before it is bound.
					item.setName(name);
					for (int i = 0; i < components.length; i++)
					{
						if (cname.equals(components[i].getName()))
						{
							c = components[i];
							break;
						}
					}
					if (c == null)
					{
						onError(2210, cname);
						return;
					}
				}
				else
				{
					c = components[0];
				}
			}

			switch (type)
			{
				case 1:
					bindFieldMapping(item, c);
					break;
				case 3:
					bindComponentPropertyMapping(item, c);
					break;
				case 4:
					bindFlowVariableMapping(item, _mapper);
					break;
				case 5:
					bindSessionVariableMapping(item, _mapper);
					break;
				case 6:
					bindProjectVariableMapping(item, _mapper);
					break;
				case 7:
					bindSystemVariableMapping(item, _mapper);
					break;
				case 8:
					bindStreamPropertyMapping(item, c);
					break;
				// Type 10 needs no binding; any type not listed throws IllegalStateException.
				case 10:
					break;
				default:
					throw new IllegalStateException();
			}
		}
		// Both lists are handed over only when every input bound without error.
		if (getErrorCount() > 0)
			return;
		_mapper.setInputList(_inputMap);

		for (Iterator<MappingItem> it = _outputMap.values().iterator(); it.hasNext();)
		{
			MappingItem item = it.next();
			int type = item.getType();
			c = null;
			// On the output side only type 3 needs a component, chosen among the output components
			// by the same "component/name" rule.
			if (type == 3)
			{
				Component[] components = _mapper.getOutputComponents();
				if (components.length != 1)
				{
					String name = item.getName();
					int idx = name.indexOf('/');
					if (idx == -1)
					{
						onError(2210, name);
						return;
					}
					String cname = name.substring(0, idx);
					name = name.substring(idx + 1);
					item.setName(name);
					for (int i = 0; i < components.length; i++)
					{
						if (cname.equals(components[i].getName()))
						{
							c = components[i];
							break;
						}
					}
					if (c == null)
					{
						onError(2210, cname);
						return;
					}
				}
				else
				{
					c = components[0];
				}
			}

			switch (type)
			{
				case 1:
					// Passing _mapper selects the mapper's own stream factory in bindFieldMapping.
					bindFieldMapping(item, _mapper);
					break;
				case 3:
					bindComponentPropertyMapping(item, c);
					break;
				case 4:
					bindFlowVariableMapping(item, _mapper);
					break;
				case 5:
					bindSessionVariableMapping(item, _mapper);
					break;
				case 6:
					bindProjectVariableMapping(item, _mapper);
					break;
				// Type 9 needs no binding; types accepted only as inputs, such as 7, 8 and 10,
				// throw here.
				case 9:
					break;
				default:
					throw new IllegalStateException();
			}
		}
		if (getErrorCount() > 0)
			return;
		_mapper.setOutputList(_outputMap);
	}

	private void bindFieldMapping(MappingItem item, Component c)
	{
		StreamFactory sf = null;
		// Output fields come from the mapper's own stream; input fields come from the stream that
		// the source component provides.
		if (c == _mapper)
			sf = _mapper.getStreamFactory();
		else
			sf = _mapper.getInputStreamFactory(c, null, null);
		if (sf == null)
		{
			onError(2210, c.getName());
			return;
		}
		// For stream types 256 and 512 the name is first rewritten by getXMLFieldName, and the
		// rewritten name is kept on the item.
		if ((sf.getType() == 256) || (sf.getType() == 512))
			item.setName(getXMLFieldName(item.getName()));

		FieldDefinition fd = sf.getFieldDefinition();
		if ((fd == null) || (fd.getField(item.getName()) == null))
		{
			onError(2211, item.getName());
			return;
		}
		// The field object, its index and the component name are recorded so that the mapping can
		// be resolved later without looking it up again.
		FieldMapping fm = (FieldMapping) item;
		fm.setField(fd.getField(item.getName()));
		fm.setFieldIndex(fd.indexOfName(item.getName()));
		fm.setComponentName(c.getName());
	}

	protected String getXMLFieldName(String fieldName)
	{
		return MapperUtil.parseXMLFieldName(fieldName);
	}

	private void bindComponentPropertyMapping(MappingItem item, Component c)
	{
		ComponentPropertyMapping cpm = (ComponentPropertyMapping) item;
		String propName = item.getName();
		// Example: "options/mode" needs a mapable CategoryProperty "options" holding a value
		// "mode", while a name without a slash needs a mapable ValueProperty.
		int idx = propName.indexOf('/');
		if (idx != -1)
		{
			String valueName = propName.substring(idx + 1);
			cpm.setValueName(valueName);
			// The value name is stored before validation, so it stays on the item even when an
			// error follows.
			propName = propName.substring(0, idx);
			Property prop = c.getProperty(propName);
			if ((prop == null) || (!prop.isMapable()))
			{
				onError(2211, item.getName());
				return;
			}
			if (!(prop instanceof CategoryProperty))
			{
				onError(2212, item.getName(), prop.getClass().getName());
				return;
			}
			CategoryProperty cat = (CategoryProperty) prop;
			if (cat.getValue(valueName) == null)
			{
				onError(2211, item.getName());
				return;
			}
		}
		else
		{
			Property prop = c.getProperty(propName);
			if ((prop == null) || (!prop.isMapable()))
			{
				onError(2211, propName);
				return;
			}
			if (!(prop instanceof ValueProperty))
			{
				onError(2212, item.getName(), prop.getClass().getName());
				return;
			}
		}
		cpm.setComponentName(c.getName());
		cpm.setPropertyName(propName);
	}

	private void bindFlowVariableMapping(MappingItem item, Component c)
	{
		// Flow, session and project variable bindings only check that the variable exists; nothing
		// is recorded on the item.
		VariableList vl = c.getOwnerFlow().getVariables();
		if (vl.getValue(item.getName()) == null)
		{
			onError(2211, item.getName());
			return;
		}
	}

	private void bindSessionVariableMapping(MappingItem item, Component c)
	{
		VariableList vl = c.getOwnerProject().getSessionVariables();
		if (vl.getValue(item.getName()) == null)
		{
			onError(2211, item.getName());
			return;
		}
	}

	private void bindProjectVariableMapping(MappingItem item, Component c)
	{
		VariableList vl = c.getOwnerProject().getProjectVariables();
		if (vl.getValue(item.getName()) == null)
		{
			onError(2211, item.getName());
			return;
		}
	}

	private void bindSystemVariableMapping(MappingItem item, Component c)
	{
		// System variables are checked against SystemVariables.isSupported instead of a variable
		// list.
		if (!SystemVariables.isSupported(item.getName()))
		{
			onError(2211, item.getName());
			return;
		}
	}

	private void bindStreamPropertyMapping(MappingItem item, Component c)
	{
		((ComponentMapping) item).setComponentName(c.getName());
	}

	public void onFunctionError(Function function, String msg)
	{
		// Function errors are reported under code 2214 with the function's name, so they count
		// toward the error total that postCompile checks.
		onError(2214, function.getName(), msg);
	}

	public void onFunctionWarning(Function function, int level, String msg)
	{
		onWarning(1042, level, function.getName(), msg);
	}

	// //////////////////////////////////////////////////////////////////////////
	// Class
	// //////////////////////////////////////////////////////////////////////////
	private static class CompileItemKey
	{
		private String _name;

		private int _type;

		public CompileItemKey(String name, int type)
		{
			_name = name;
			_type = type;
		}

		public String getName()
		{
			return _name;
		}

		public int getType()
		{
			return _type;
		}

		public boolean equals(Object o)
		{
			if (o == this)
				return true;
			if (o instanceof CompileItemKey)
			{
				CompileItemKey c = (CompileItemKey) o;
				return (c._type == _type) && (c._name.equals(_name));
			}
			return false;
		}

		public int hashCode()
		{
			// Consistent with equals, since equal keys share both factors.
			return _type * _name.hashCode();
		}
	}

	/**
	 * An inner class so that its checks can report through the enclosing compiler's onError and
	 * onWarning.
	 */
	private class CompileItem
	{
		private String _name;

		private String _method = null;

		private boolean _bFunction = false;

		private List<CompileItemKey> _inputList = new ArrayList<>();

		private List<CompileItemKey> _outputList = new ArrayList<>();

		private Map<String, String> _propertyMap = null;

		public CompileItem(String name, boolean bFunction)
		{
			_name = name;
			_bFunction = bFunction;
			if (_bFunction)
				_propertyMap = new HashMap<>();
		}

		public void addInput(String name, int type)
		{
			CompileItemKey key = new CompileItemKey(name, type);
			// A repeated input with the same name and type is reported as error 2042 and dropped,
			// while the first one stays.
			if (_inputList.contains(key))
			{
				onError(2042, name);
				return;
			}
			_inputList.add(key);
		}

		public void addOutput(String name, int type)
		{
			CompileItemKey key = new CompileItemKey(name, type);
			if (_outputList.contains(key))
			{
				onError(2042, name);
				return;
			}
			_outputList.add(key);
		}

		public void addProperty(String name, String value)
		{
			// A repeated property keeps the later value and raises warning 1005.
			if (_propertyMap.put(name, value) != null)
				onWarning(1005, 0, name);
		}

		public String getName()
		{
			return _name;
		}

		public boolean isFunction()
		{
			return _bFunction;
		}

		public String getMethod()
		{
			return _method;
		}

		public void setMethod(String method)
		{
			_method = method;
		}

		public List<CompileItemKey> getInputList()
		{
			return _inputList;
		}

		public List<CompileItemKey> getOutputList()
		{
			return _outputList;
		}

		public Map<String, String> getPropertyMap()
		{
			return _propertyMap;
		}

		/**
		 * A direct link must connect exactly one input to one output, and neither may be a
		 * function reference.
		 */
		public boolean checkDirectLink()
		{
			if (_inputList.size() != 1)
			{
				onError(2205, _name);
				return false;
			}
			if (_outputList.size() != 1)
			{
				onError(2205, _name);
				return false;
			}
			CompileItemKey key = _inputList.get(0);
			if (key.getType() == 2)
			{
				onError(2206, _name);
				return false;
			}
			key = _outputList.get(0);
			if (key.getType() == 2)
			{
				onError(2206, _name);
				return false;
			}
			return true;
		}

		public boolean equals(Object o)
		{
			if (o == this)
				return true;
			if (o instanceof CompileItem)
			{
				CompileItem item = (CompileItem) o;
				return (item._bFunction == _bFunction) && (item._name.equals(_name));
			}
			return false;
		}
	}

	/**
	 * Works on a copy of the built functions, nulling entries as they become free of function
	 * inputs.
	 */
	protected class CheckInfiniteLoop
	{
		private ArrayList<Function> _list;

		public CheckInfiniteLoop()
		{
			_list = new ArrayList<>(_functionMap.values());
		}

		public void execute()
		{
			// repeatedly remove functions without remaining function inputs;
			// if nothing can be removed, the rest forms a cycle
			for (int delCnt = 0;;)
			{
				Function lastChecked = null;
				int cnt = 0;
				for (int i = 0; i < _list.size(); i++)
				{
					Function f = _list.get(i);
					if (f == null)
						continue;
					List<MappingItem> list = previousFunction(f);
					if (list == null)
					{
						delCnt++;
						cnt++;
						_list.set(i, null);
					}
					lastChecked = f;
				}
				if (delCnt == _list.size())
					break;
				// A pass that removes nothing means the remaining functions depend on each other;
				// the reported name is the last remaining function visited, which may only depend
				// on the cycle.
				if (cnt == 0)
				{
					String name = lastChecked != null ? lastChecked.getName() : "unknown";
					onError(2209, name);
					break;
				}
			}
		}

		private List<MappingItem> previousFunction(Function f)
		{
			// Returns null, not an empty list, when no input is a function still present in _list,
			// and execute treats null as free to remove.
			ArrayList<MappingItem> ret = null;
			List<MappingItem> list = f.getInputList();
			for (int i = 0; i < list.size(); i++)
			{
				MappingItem item = list.get(i);
				if ((item.getType() == 2) && (_list.contains(item)))
				{
					if (ret == null)
						ret = new ArrayList<>(list.size());
					ret.add(item);
				}
			}
			return ret;
		}
	}
}
