package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.AbstractCompiler;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.compile.ErrorHandler;
import com.pelvonia.asteria.flowengine2.compile.ErrorInfo;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.QName;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 	*** This Class is the Compiler for MappingsComponent and compiles the Elements describing the mappings ***

 */
public class MappingsCompiler extends AbstractCompiler implements MapperConstants
{
	public static final int TYPE_UNKNOWN  = 0;
	public static final int TYPE_FUNCTION = 1;
	public static final int TYPE_TABLE    = 2;
	
	private static boolean isMapperNode(Node node, java.lang.String name)
	{
		return DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/mapper", name);
	}

	// ----------------------------------------------------------------------
	// 	isIgnoreNode
	// ----------------------------------------------------------------------
	private static boolean isIgnoreNode(Node node)
	{
		int type = node.getNodeType();
		
		if(type == Node.TEXT_NODE ||
		   type == Node.COMMENT_NODE ||
		   type == Node.CDATA_SECTION_NODE ||
		   type == Node.PROCESSING_INSTRUCTION_NODE)
		    return true;
		
		// Check namespace
		return ! "http://www.pelvonia.com/asteria/mapper".equals(node.getNamespaceURI());
	}
	
	private String _name;
	private User	 _ownerUser = null;
	
	private MappingItemFactory	 _factory;
	
	private Map<Object,MappingItem> _inputMap = new HashMap<Object,MappingItem>();
	private Map<String,FunctionInfo> _functionInfoMap = new HashMap<String,FunctionInfo>();
	private Map<Object,Function> _functionMap = new HashMap<Object,Function>();
	private Map<Object,MappingItem> _outputMap = new HashMap<Object,MappingItem>();
	private Map<String,LinkInfo> _linkMap = new HashMap<String,LinkInfo>();
	private List<Layer> _layerList = null;
	
	public Map<Object,MappingItem> getInputMap() { return _inputMap; }
	public Map<Object,Function> getFunctionMap() { return _functionMap; }
	public Map<Object,MappingItem> getOutputMap() { return _outputMap; }
	public List<Layer> getLayerList() { return _layerList; }
	
	private String _ownerName = null;
	private String _baseDir = null;
	private String _holderName = null;
	private String _componentName = null;
	private String _currentName = null;

	private ErrorHandler _handler = null;
	
	/**
	 * Constructs Instance of MappingsCompiler
	 * @param owner user who owns this Instance
	 * @param baseDir base directory
	 * @param name name used in error messages
	 * @param factory factory of MappingItems
	 */
	public MappingsCompiler(User owner, java.lang.String baseDir, java.lang.String name, MappingItemFactory factory)
	{
		_ownerUser = owner;
		_baseDir = baseDir;
		_name = name;
		_factory = factory;
	}
	
	/**
	 * Sets Owner's Name
	 * @param name owner's name
	 */
	public void setOwnerName(String name){ _ownerName = name; }
	/**
	 * Returns Owner's Name
	 * @return owner's name
	 */
	public String getOwnerName() { return _ownerName; }
	/**
	 * Sets name of the holder of the MappingsComponent
	 * @param name name of the holder of the MappingsComponent
	 */
	public void setHolderName(String name) { _holderName = name; }
	/**
	 * Returns name of the holder of the MappingsComponent 
	 * @return name of the holder of the MappingsComponent
	 */
	public String getHolderName() { return _holderName; }
	
	/**
	 * 	Sets name of Component
	 * @param name name of Component
	 */
	public void setComponentName(String name) { _componentName = name; }
	/**
	 * Returns name of the MappingComponent
	 * @return name of the MappingComponent
	 */
	public String getComponentName() { return _componentName; }
	
	/**
	 * Returns user who owns this Instance
	 * @return user who owns this Instance
	 */
	public User getOwner() { return _ownerUser; }
	/**
	 * Returns Base Directory
	 * @return Base Directory
	 */
	public String getBaseDirectory() { return _baseDir; }
	
	/**
	 * Sets ErrorHandler to be Fired when Error occurs
	 * @param handler ErrorHandler
	 */
	public void setErrorHandler(ErrorHandler handler) { _handler = handler; }
	/**
	 * Returns ErrorHandler
	 * @return ErrorHandler
	 */
	public ErrorHandler getErrorHandler() { return _handler; }
	
	/**
	 * Creates an instance of ErrorInfo and returns it
	 * @return instance of ErrorInfo
	 */
	@Override
	protected ErrorInfo createErrorInfo() 
	{
		// The component name takes precedence, and the function currently being compiled is named
		// only when no component name is set.
		return new ErrorInfo(_ownerName, _holderName, _componentName != null ? _componentName : _currentName); 
	}

	// ----------------------------------------------------------------------
	//	ErrorHandler.
	// ----------------------------------------------------------------------
	/**
	 * Fires error event
	 * @param info instance of ErrorInfo
	 */
	@Override
	protected void fireOnError(ErrorInfo info) 
	{
		if(_handler != null)
			_handler.onError(info);
	}
	/**
	 * Fires warning event
	 * @param info instance of ErrorInfo
	 * @param level The information level of warning to be fired
	 */
	@Override
	protected void fireOnWarning(ErrorInfo info, int level) 
	{
		if(_handler != null)
			_handler.onWarning(info, level);
	}
	/**
	 * Starts compiling of the Mapper Object and Returns errorCount
	 * @param el Element that describes Mapper
	 * @return errorCount
	 */
	public int compile(Element el)
	{		
		logElement(el);

		for(Node node = el.getFirstChild();
			node != null;
			node = node.getNextSibling()){

			// This is cleared for each child so errors outside a Function do not carry the name of
			// the previous function.
			_currentName = null;
			
			// Function
			if(isMapperNode(node,"Function"))
			{
				processFunction((Element)node);
			}
			// Link
			else if(isMapperNode(node,"Link"))
			{
				processLink((Element)node);
			}
			else if(isMapperNode(node,"Layer"))
			{
				processLayer((Element)node);
			}
			// Option
			else if(isMapperNode(node, "Option"))
			{
				// Ignored.
			}
			else
			{
				// Ignore any unknown elements.
				if(isIgnoreNode(node))
					continue;

				// Warning.
				onWarning(1001, 0, new QName(node));
			}
		}
		
		// Remove functions whose output is not linked.
		removeUnlinkFunction(); 
			
		// Build Map and Lists and others...
		buildTables();
		buildFunctions();

		// The loop check copies _functionMap when it is constructed, so it has to run after
		// buildFunctions has replaced that map with only the functions that compiled without
		// error.
		if(_functionMap.size() > 0)	// Have functions...
		{
			// Infinite loop
			new CheckInfiniteLoop().execute();
		}
		
		return getErrorCount();
	}
	/**
	 * Processes Layer Element and adds it to _layerList field
	 * @param el Element that describes Layer 
	 */
	private void processLayer(Element el)
	{
		String name = el.getAttribute("name");
		String cond = el.getAttribute("condition");
		
		// A layer without a condition is dropped silently, and links that name it end up with no
		// layer.
		if(cond.length() == 0)
			return;

		Layer l = createLayer(name, cond);

		// eachRow is set only when the attribute is present. Any value other than "true"
		// (case-insensitive) gives false.
		if(el.getAttributeNode("eachRow") != null)
			l.setEachRow(Boolean.valueOf(el.getAttribute("eachRow")));
		
		if(_layerList == null)
			_layerList = new ArrayList<Layer>();
		
		_layerList.add(l);
	}
	/**
	 * Creates Layer by calling its constructor with params of name and cond
	 * @param name name of Layer
	 * @param cond Condition of Layer
	 * @return newly created Layer object
	 */
	protected Layer createLayer(String name, String cond)
	{
		return new Layer(name, cond);
	}
	/**
	 * Returns Layer object that has matching name/Layer's name with the one given as parameter
	 * @param name parameter name.
	 * @return Layer object that has matching name/Layer's name with the one given as parameter
	 */
	private Layer getLayer(String name)
	{
		if(_layerList == null)
			return null;
		
		if(name == null || name.length() == 0)
			return null;
			
		// With duplicate layer names, the first one wins.
		for(int i = 0; i < _layerList.size(); i++)
		{
			Layer l = _layerList.get(i);
			
			if(name.equals(l.getName()))
				return l;
		}
		
		return null;
	}
	/**
	 * Processes Function Element and adds to the _functionInfoMap
	 * @param el Element that describes Function
	 */
	private void processFunction(Element el)
	{
		logElement(el);

		String name = el.getAttribute("name");
		String type = el.getAttribute("type");
		
		if(name.length() == 0)
		{
			onError(2011, new QName(el), "name");
			return;
		}
		
		// multi define check.
		if(_functionInfoMap.get(name) != null)
		{
			onError(2015, _name, name);
			return;
		}

		// This is set only after the name checks, so errors raised from here on name this function
		// in createErrorInfo.
		_currentName = name;
		
		// New Function.
		FunctionManager fm = FlowEngine.getFunctionManager();
		Function f = fm.getInstance(type);
		// An unknown type is not registered, so links that name this function later lose their
		// function end.
		if(f == null)
		{
			onError(2201, type);
			return;
		}

		f.setName(name);
		f.setOwner(_ownerUser);
		f.setBaseDirectory(_baseDir);
		
		// Create FunctionInfo.
		FunctionInfo info = new FunctionInfo(f);

		// Compile children Elements
		for(Node node = el.getFirstChild();
			node != null;
			node = node.getNextSibling()){

			// Property
			if(isMapperNode(node,"Property"))
				processProperty((Element)node, f);
			// Input
			else if(isMapperNode(node,"Input"))
				processFunctionInput((Element)node, info);
			else
			{				
				// Ignore any unknown elements.
				if(isIgnoreNode(node))
					continue;	// Ignore.
				
				// Warning.
				onWarning(1001, 0, new QName(node));
			}
		}

		_functionInfoMap.put(name,info);
	}
	/**
	 * Processes Property Element and sets its value on the Function, warning if the Function does not know the Property
	 * @param el Element that describes Property
	 * @param f Function to which the Property belongs
	 */
	private void processProperty(Element el, Function f)
	{
		logElement(el);

		String name = el.getAttribute("name");
		String designer = el.getAttribute("designer");
		
		if(name.length() == 0)
		{
			onError(2011, new QName(el), "name");
			return;
		}
		// Designer?
		if("true".equals(designer))
			return;
		
		
		boolean existChildProperty = false;
		
		// Compile children Elements ...
		for(Node node = el.getFirstChild();
		node != null;
		node = node.getNextSibling()){

		// Property
		if(isMapperNode(node,"Property")){
			processProperty((Element)node, f);
			// A property with any nested Property is treated as a group. Only its children are
			// set, and its own text is ignored.
			existChildProperty = true;
		}
	}
	
		if(!existChildProperty)	
		{
			// Check exist in f.
			PropertyInfo info = f.getPropertyInfo(name);
			
			// An unknown property is still passed to setProperty after the warning.
			if(info == null)
			{
				// Warning.
				onWarning(1031, 0, f.getName(), name);
			}
			
			try {
				String value = DOMUtil.getChildText(el);
				
				f.setProperty(name, value);
			} catch (CompileException e) {
				onError(e);
			}
		}
	}
	/**
	 * Processes FunctionInput Element and creates an instance of inputInfo with each item's element of the InputElement
	 * @param el Element that describes Input
	 * @param info FunctionInfo to which the FunctionInput belongs
	 */
	private void processFunctionInput(Element el, FunctionInfo info)
	{
		logElement(el);

		// Compile children Elements
		int itemIndex = 0;
		for(Node node = el.getFirstChild();
		node != null;
		node = node.getNextSibling()){

			// Item
			if(isMapperNode(node,"Item"))
			{
				processFunctionInputItem((Element)node, info, ++itemIndex);
			}
			else
			{
				// Ignore any unknown elements.
				if(isIgnoreNode(node))
					continue;
				
				// Warning.
				onWarning(1001, 0, new QName(node));
			}
			
		}
		
	}
	/**
	 *Processes FunctionInputItem Element and adds created InputInfo to the Input list of the FunctionInfo 
	 * @param el Element that describes Item 
	 * @param info FunctionInfo to which this InputElement belongs
	 * @param itemIndex index of item
	 */
	private void processFunctionInputItem(Element el, FunctionInfo info,
										  int itemIndex)
	{
		logElement(el);
		
		String refProp = el.getAttribute("refProp");
		
		// Get Item text.
		String name = DOMUtil.getChildText(el);
		if(name == null)
		{
			if(refProp.length() == 0)
			{
				// itemIndex starts at 1, so the first item is reported as "Input1".
				onError(2215, info.getName(), "Input" + Integer.toString(itemIndex));
				return;
			}
		}

		// refProp takes precedence over the item text. The text is required only when refProp is
		// empty.
		if(refProp.length() > 0)	// RefProp
			info.addInput(new InputInfo(InputInfo.REFPROP, refProp));
		else
			info.addInput(new InputInfo(InputInfo.LINK, name));
	}
	/**
	 * Processes Link Element and Creates LinkInfo from its attributes and children
	 * @param el Link Element
	 */
	private void processLink(Element el)
	{
		logElement(el);

		String name = el.getAttribute("name");
		
		if(name.length() == 0)
		{
			onError(2011, new QName(el), "name");
			return;
		}
		
		// multi define check.
		if(_linkMap.get(name) != null)
		{
			onError(2015, _name, name);
			return;
		}

		// Create LinkInfo.
		LinkInfo info = new LinkInfo(name);
		// Layers are looked up while the document is being parsed, so a Layer has to come before
		// the Links that name it. An unknown or empty layer name leaves the link without a layer
		// and raises no message.
		info.setLayer(getLayer(el.getAttribute("layer")));
		
		// Compile children Elements
		for(Node node = el.getFirstChild();
			node != null;
			node = node.getNextSibling()){

			// Input
			if(isMapperNode(node,"Input"))
				processLinkChild((Element)node, info, true);
			// Output
			else if(isMapperNode(node,"Output"))
				processLinkChild((Element)node, info, false);
			else
			{				
				// Ignore any unknown elements.
				if(isIgnoreNode(node))
					continue;	// Ignore.
				
				// Warning.
				onWarning(1001, 0, new QName(node));
			}
		}

		// This also covers a child that has neither name nor table, and a Link with no Input or
		// Output child. Such links are dropped with a warning.
		if(info.getInputType() == TYPE_UNKNOWN || 
		   info.getOutputType() == TYPE_UNKNOWN)	// Useless
		{
			onWarning(1043, 0, name);
			return;
		}
		
		_linkMap.put(info.getName(), info);
	}
	/**
	 * Processes LinkChildElement and adds the Info to the parameter LinkInfo
	 * @param el Links  
	 * @param info LinkInfo to which the Link belongs
	 * @param bInput Input
	 */
	private void processLinkChild(Element el, LinkInfo info, boolean bInput)
	{
		logElement(el);

		String name = el.getAttribute("name");
		String table = el.getAttribute("table");
		
		boolean bUnknown = Boolean.valueOf(el.getAttribute("unknown")).booleanValue();
				
		// unknown="true" (case-insensitive) overrides name and table, and name overrides table. A
		// repeated child for the same side overwrites the earlier one.
		if(bUnknown)			// Unknown
			info.setLinkInfo(bInput, TYPE_UNKNOWN, table);
		else if(name.length() > 0)	// FunctionName or LinkName
		{
			info.setLinkInfo(bInput, TYPE_FUNCTION, name);
			
			// Connector.
			String conName = el.getAttribute("connector");
			// setConnectorName records only the input side, so a connector on Output has no
			// effect.
			if(conName.length() > 0)
				info.setConnectorName(bInput, conName);
		}
		else if(table.length() > 0)
		{
			info.setLinkInfo(bInput, TYPE_TABLE, table);
		}
	}
	/**
	 * 	Removes Functions whose output is not used by any link, along with the links feeding them
	 */
	private void removeUnlinkFunction(){
		List<FunctionInfo> funcList = new ArrayList<FunctionInfo>(_functionInfoMap.values());
		List<LinkInfo> linkList = new ArrayList<LinkInfo>(_linkMap.values());

		// This repeats until a pass removes no link. Dropping a function also drops the links that
		// feed it, which can leave the function upstream of it with no outgoing link. For example,
		// with A feeding B through a link and B feeding nothing, B and that link go first, and
		// then A is removed.
		for(boolean bContinue = true; bContinue; ){
			bContinue = false;
			
			for(int i = 0; i < funcList.size(); i++){
				FunctionInfo f = funcList.get(i);
				
				if(f == null)
					continue;
				
				boolean bLink = false;
				
				for(int j = 0; j < linkList.size(); j++){
					LinkInfo l = linkList.get(j);
					
					if(l == null)
						continue;
					
					if(l.getInputType() == TYPE_FUNCTION && 
					   f.getName().equals(l.getInputName())){	// Linked.
						bLink = true;
						break;
					}
				}
				
				// A function is kept only while some link takes its output as input. Cleared slots
				// stay in funcList as null so the indexes stay stable.
				if(!bLink){	// Not Linked.
					funcList.set(i, null);						// Clear 
					_functionInfoMap.remove(f.getName());	// Remove

					for(int j = 0; j < linkList.size(); j++){
						LinkInfo l = linkList.get(j);
						
						if(l == null)
							continue;
						
						if(l.getOutputType() == TYPE_FUNCTION && 
						   f.getName().equals(l.getOutputName())){
							linkList.set(j, null);
							_linkMap.remove(l.getName());
							
							bContinue = true;	// Continue.
						}
					}
					
					// Warning.
					onWarning(1041, 0, f.getName());	
				}
			}
		}
	}
	/**
	 * This Method builds Input Map, Layer's Item List and Output Map and connects table outputs to their inputs
	 */
	private void buildTables(){
		
		for(Iterator<LinkInfo> it = _linkMap.values().iterator(); it.hasNext(); ){
		
			LinkInfo l = it.next();
			String inputName = l.getInputName();

			// Source.
			MappingItem inputItem = null;
			if(l.getInputType() == TYPE_TABLE)
			{
				MappingItem item = createMappingItem(l.getInputName(), true);
				
				if(item != null)
				{
					inputName = item.getName();
					inputItem = _inputMap.get(item);
					if(inputItem == null)	// Not Exist.
					{
						// Items are keyed by themselves, so MappingItem equality decides which
						// links share one input item.
						_inputMap.put(item,item);
						inputItem = item;
					}
				}
			}
			
			// Destination.
			if(l.getOutputType() == TYPE_TABLE)
			{
				MappingItem item = createMappingItem(l.getOutputName(), false);
				
				if(item != null)
				{
					// Register with layer
					Layer layer = l.getLayer();
					if(layer != null)
					{
						item.setLayerName(layer.getName());
					}
					
					// Output Map: only the item kept there goes into the layer's list
					if(_outputMap.get(item) != null)
						item = _outputMap.get(item); 
					else
					{
						_outputMap.put(item,item);
						if(layer != null)
							layer.getItemList().add(item);
					}
					
					// Build input name.
					MappingItem in = null;
					if(l.getInputType() == TYPE_FUNCTION)
					{
						// Source is Function
						FunctionInfo fi = _functionInfoMap.get(inputName);
						if(fi != null)
						{
							if(l.getInputConnectorName() == null)
								in = fi.getFunction();
							else
								in = fi.getFunction().getSubItem(l.getInputConnectorName());
						}
					}
					else
						in = inputItem;
					
					if(in == null)
					{
						// On this error the output item stays registered in the output map and in
						// the layer, but it gets no input from this link.
						onError(2206, l.getName());
						continue;
					}
					
					item.addInput(in);
				}
			}
		}
	}
	/**
	 * This method sets the inputs of and calls post-compile on the Function object of each FunctionInfo in the _functionInfoMap
	 */
	private void buildFunctions(){
		Iterator<FunctionInfo> it = _functionInfoMap.values().iterator();
		Map<Object,Function> map = new HashMap<Object,Function>();
		
		while(it.hasNext()){
			FunctionInfo fi = it.next();
			List<InputInfo> list = fi.getInputList();
			Function f = fi.getFunction();
			
			_currentName = f.getName();
			
			// A null list means the Function element had no Input items. Inputs are then collected
			// from links in HashMap order, so their order is not the order in the document.
			if(list == null){	// Build input list.
				for(Iterator<LinkInfo> it2 = _linkMap.values().iterator(); it2.hasNext(); ){
					LinkInfo li = it2.next();
					
					if(li.getOutputType() == TYPE_FUNCTION && 
					   f.getName().equals(li.getOutputName())){
					
						MappingItem in = getInputItem(li);
						
						if(in != null)
							f.addInput(in);
					}
				}
			}
			else{				// Build from list.
				for(int i = 0; i < list.size(); i++){
					InputInfo info = list.get(i);
				
					if(info.getType() == InputInfo.REFPROP){
						// Create RefProp...
						if(f.getProperty(info.getName()) == null){
							onWarning(1031, 0, f.getName(), info.getName());
						
							try {
								f.setProperty(info.getName(), "");
							} catch (CompileException e) {
								// Ignore.
							}
						}
						
						f.addInput(new RefProp(f, info.getName()));
					}
					else{
						MappingItem in = getInputItem(_linkMap.get(info.getName()));
						if(in != null)
							f.addInput(in);						
					}
				}
			}
		
			// Check input count
			if(!f.checkInputCount()){
				// A function that fails this check is left out of the new _functionMap, so neither
				// the loop check nor getFunctionMap sees it.
				onError(2208, f.getName());
				continue;
			}

			// Post compile ...			
			f.postCompile(this);
			
			// Deprecated
			String deprecated = FlowEngine.getFunctionManager().getDeprecated(f.getFunctionName());
			
			if(deprecated != null)
			{
				if(FlowEngine.getFunctionManager().existDeprecatedReplacement(f.getFunctionName()))
					onWarning(1104, 0, f.getFunctionName(), deprecated, f.getName());
				else
					onWarning(1107, 0, f.getName());				
			}
				
			
			map.put(f.getName(), f);	// No Error.
		}

		// Only functions that compiled without error are in the replacement map.
		_functionMap = map;		// Replace.
		_currentName = null;
	}
	
	// Build Input.
	/**
	 * This Method returns the Mapping Item that is the input side of the given link
	 * @param li LinkInfo
	 * @return input Mapping Item of the link, or null if not found
	 */
	private MappingItem getInputItem(LinkInfo li)
	{
		if(li == null)
			return null;
		
		if(li.getInputType() == TYPE_FUNCTION)
		{
			FunctionInfo fi = _functionInfoMap.get(li.getInputName());
			if(fi == null)
				return null;
			
			if(li.getInputConnectorName() == null)
				return fi.getFunction();
			else
				return fi.getFunction().getSubItem(li.getInputConnectorName());
		}
		else
		{
			// The created item is used only as a key. This returns the instance that buildTables
			// registered, or null if no link registered it, so buildTables must run first.
			MappingItem item = createMappingItem(li.getInputName() ,true);	// Find in inputmap.
			return item == null ? null : _inputMap.get(item);
		}
	}
	
	/**
	 * This Method Calls the createMappingItem Method with the parameter and returns MappingItem
	 * @param name name of MappingItem
	 * @param bInputkey whether the item is an input
	 * @return createdMappingItem
	 */
	private MappingItem createMappingItem(String name, boolean bInputkey)
	{
		return _factory.createMappingItem(name, bInputkey);
	}
	
	// ----------------------------------------------------------------------
	//	Local-classes.
	// ----------------------------------------------------------------------
	private static class FunctionInfo
	{
		private Function _function;
		private List<InputInfo> _inputList = null;
	
		public FunctionInfo(Function f){ _function = f; }
	
		public String getName() { return _function.getName(); }
		public Function getFunction() { return _function; }
		public void addInput(InputInfo info){
			if(_inputList == null)
				_inputList = new ArrayList<InputInfo>();
			
			_inputList.add(info);
		}
		/**
		 * This stays null when no Input item was added. buildFunctions relies on that null to
		 * choose between link order and the explicit list.
		 */
		public List<InputInfo> getInputList() { return _inputList; }
	}
	/**
	 * Local Classs InputInfo
	 *	This Class has type of links and name of those links
	 */
	private static class InputInfo
	{
		public static final int REFPROP = 1;
		public static final int LINK = 2;

		private int _type;
		private String _name;
		
		public InputInfo(int type, String name){ _type = type; _name = name; }
		
		public int getType() { return _type; }
		public String getName() { return _name; }
	}
	/*
	 *  Local Class LinkInfo
	 *  Let IT have Input/Output types and respective names as Fields
	 */
	private static class LinkInfo
	{
		private String _name;
		
		private int _inputType = TYPE_UNKNOWN;	// Table/Function.
		private int _outputType = TYPE_UNKNOWN;	// Table/Function.
		
		private Layer _layer = null;
		
		private String _inputName = null;
		private String _outputName = null;
		private String _inputConName = null;	// Connector Name
		
		public LinkInfo(String name){ _name = name; }
		
		public String getName() { return _name; }
		
		public void setLinkInfo(boolean bInput, int type, String name)
		{
			if(bInput)
				setInput(type, name);
			else
				setOutput(type, name);
		}
		
		
		public void setInput(int type, String name){
			_inputType = type;	_inputName = name;
		}
		
		public int getInputType() { return _inputType; }
		public String getInputName() { return _inputName; }
		
		public void setOutput(int type, String name){
			_outputType = type;	_outputName = name;
		}
		
		public int getOutputType() { return _outputType; }
		public String getOutputName() { return _outputName; }
		
		/**
		 * Only the input side keeps a connector name.
		 */
		public void setConnectorName(boolean bInput, String name)
		{
			if(bInput)
				_inputConName = name;
		}
		public String getInputConnectorName() { return _inputConName; }
	
		public Layer getLayer(){ return _layer; }
		public void setLayer(Layer l) { _layer = l; }
	}
	
	
	/*
	 * Local Class Ref Property 	
	 * 
	 */
	private static class RefProp extends MappingItem
	{
		private Value _value;

		public RefProp(Function f, String propertyName)
		{
			// The name joins the function and property names, for example "calc" and "format" give
			// "calc#format".
			super(105, f.getName() + "#" + propertyName);

			// Reference...
			_value = f.getProperty(propertyName);
		}

		@Override
		public void init(MapperComponent mapper, ExecuteContext context)
			throws MapperException
		{
			// Do nothing.
		}

		@Override
		public void term(MapperComponent mapper, ExecuteContext context)
		{
			// Do nothing.
		}

		/**
		 * Returns the Value taken from the function when this item was constructed.
		 */
		@Override
		public Value getValue()
			throws MapperException
		{
			return _value;
		}

		@Override
		public void addInput(MappingItem item)
		{
			// Do nothing.
		}
	
		@Override
		public List<MappingItem> getInputList(){ return null; }

		@Override
		public void clear() { }
	}
	
	/**
	 * 	Checks for cyclic references between the compiled Functions
	 */
	protected class CheckInfiniteLoop
	{
		private ArrayList<Function> _list = new ArrayList<Function>(_functionMap.values());
		/**
		 * Repeatedly removes Functions that have no remaining Function inputs; reports an error if some are left that cannot be removed
		 */
		public void execute()
		{
			int delCnt = 0;
			Function lastChecked;
			while(true){
				lastChecked = null;
				int cnt = 0;
				
				for(int i = 0; i < _list.size(); i++){
					Function f = _list.get(i);
					
					if(f != null){
						List<MappingItem> list = previousFunction(f);
						
						if(list == null){	// No input.
							delCnt++;
							cnt++;
							_list.set(i,null);
						}
						
						lastChecked = f;
					}
				}

				// Entries are set to null rather than removed, so _list.size() stays fixed and
				// delCnt counts removals across every pass. The check ends when all entries are
				// cleared.
				if(delCnt == _list.size())
					break;	// All cleard.
				
				// A pass that clears nothing means every remaining function still has a function
				// input among the remaining ones. The name reported is the last remaining function
				// in list order, which may depend on a cycle rather than sit in one.
				if(cnt == 0)	// Found Infinite loop
				{
					String name = lastChecked !=null ? lastChecked.getName() : "unknown";
					onError(2209, name);
					break;
				}
			}
		}
		/**
		 * Collects the inputs of the given Function that are Functions still in the check list.  
		 * @param f parameter function 
		 * @return List of Mapping Items, or null if there are none
		 */
		private List<MappingItem> previousFunction(Function f)
		{
			ArrayList<MappingItem> ret = null;
			List<MappingItem> list = f.getInputList();
			for(int i = 0; i < list.size(); i++){
				MappingItem item = list.get(i);
				
				// Cleared entries are null in _list, so inputs that were already removed no longer
				// count as pending.
				if(item.getType() == 2 && _list.contains(item)){
					if(ret == null)
						ret = new ArrayList<MappingItem>(list.size());	// Maximum.
					
					ret.add(item);
				}
			}
			
			return ret;
		}
	}
}
