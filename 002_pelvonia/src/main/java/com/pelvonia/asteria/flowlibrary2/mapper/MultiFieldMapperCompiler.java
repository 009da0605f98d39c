/*
 * Compiles a mapper whose mappings cover whole multi-field records. createMappingItem turns
 * slash-separated path names into typed mapping items. postCompile binds every input and output
 * item to its component or stream, warns when input and output fields differ, and parses the layer
 * conditions. It then finds which input-stream fields to execute and runs MultiFieldMapperCloner
 * to copy the mapping for each field. The cloned functions, inputs and outputs are merged back
 * into this compiler's maps and handed to the mapper. Each stage returns early once an error has
 * been recorded.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.compile.ErrorHandler;
import com.pelvonia.asteria.flowengine2.execute.CompileContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentEntrance;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.ComponentHelper;
import com.pelvonia.asteria.flowengine2.flow.ComponentLink;
import com.pelvonia.asteria.flowengine2.flow.Connector;
import com.pelvonia.asteria.flowengine2.flow.InputConnector;
import com.pelvonia.asteria.flowengine2.flow.OutputConnector;
import com.pelvonia.asteria.flowlibrary2.component.UnmappableComponent;
import com.pelvonia.asteria.flowlibrary2.condition.ConditionException;
import com.pelvonia.asteria.flowlibrary2.condition.DefaultConditionEvaluator;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultiFieldMapperCompiler extends MapperCompiler2 implements MappingItemFactory, ErrorHandler {
	/**
	 * Never changed in this class, so multi-field items are always bound to field 0 here; the
	 * cloner assigns the other indexes.
	 */
	private int _fieldIndexForBuild = 0;
	
	public MultiFieldMapperCompiler(MapperComponent component) {
		super(component);
	}

	
	/**
	 * Turns a path name into a mapping item, or returns null for an unknown prefix. For example,
	 * an input "SD/Comp/x" whose second part lacks the "SD:" prefix becomes type 401 named
	 * "Comp/field", which postCompile later splits into component "Comp" and item name "field".
	 */
	@Override
	public MappingItem createMappingItem(String name, boolean bInput) {
		int type = 0;
		String[] s = splitName(name);
		if(s.length == 0) {
			return null;
		}
		
		if(s[0].equals("SD")){
			if(bInput){
				// A qualified stream path: the third part picks the item kind, and the name is
				// rebuilt around the component name. An unrecognised third part leaves type 0, so
				// the method returns null.
				if(s.length >= 3 && s[1].startsWith("SD:")) {
					String cname = s[1].substring("SD:".length());
					if(s[2].equals("SD:F")){
						type = 1;
						name = rebuildName(cname, s, 3, name.length());
					} else if(s[2].equals("SD:V")){
						type = 8;
						name = rebuildName(cname, s, 3, name.length());
					}else if(s[2].equals("SD:NO")){
						type = 101;
						name = cname;
					}else if(s[2].equals("SD:COUNT")){
						type = 102;
						name = cname;
					}
				} else	if(s[1].length() > 0) {
					String componentName = s[1];
					String fieldName = "field";
					type = 401;
					name = componentName + "/" + fieldName;
				}
				
			}else{
				// For outputs, "SD/SD:F/x" keeps just "x"; any other non-empty second part becomes
				// the multi-field item named "field".
				if(s.length > 2 && s[1].equals("SD:F")){
					type = 1;
					name = name.substring("SD/SD:F/".length());
				}else if(s[1].length() > 0){
					type = 401;
					String fieldName = "field";
					name = fieldName;
				}
			}
		}else if(s[0].equals("CP") && s.length > 2 && s[1].startsWith("CP:")){
			type = 3;
			name = rebuildName(s[1].substring("CP:".length()), s, 2, name.length());
		}else if(s[0].equals("FV") && s.length > 1){
			type = 4;
			name = name.substring("FV/".length());
		}else if(s[0].equals("EV") && s.length > 2){
			type = 104;
			name = name.substring("EV/".length());
		}else if(s[0].equals("YV") && s.length > 1){
			type = 7;
			name = name.substring("YV/".length());
		}else if(s[0].equals("MV") && s.length > 1){
			type = 103;
			name = name.substring("MV/".length());
		}else if(s[0].equals("Log") && s.length == 1){
			type = 9;
		}else if(s[0].equals("Status") && s.length == 1){
			type = 301;
		}
		if(type == 0){
			return null;
		}
		return MappingItem.create(type, name, bInput, true);
	}
	
	
	@Override
	protected void postCompile() {
		// Binding starts only when the base compile recorded no errors.
		if(getErrorCount() > 0) {
			return;
		}
		
		
		FieldDefinition inputFieldDefinition = null;
		FieldDefinition outputFieldDefinition = null;
		
		MappingItem _inputItem = null;
		MappingItem _outputItem = null;
		MappingItem logItem = null;
		

		// Input items that refer to a component must be named "component/rest". The name is cut at
		// the first slash, and the item keeps only the rest.
		for(Iterator<MappingItem> it = _inputMap.values().iterator(); it.hasNext(); ){
			MappingItem item = it.next();
			
			int type = item.getType();

			Component c = null;
			String state = null, conName = null;
			if(type == 1
					|| type == 401
					|| type == 3
					|| type == 8
					|| type == 102){

				String cname = item.getName();
				int idx;
				// Type 102 names carry no slash, so the whole name is used as the component name.
				if(type != 102) {
					idx = cname.indexOf('/');
					if(idx == -1){
						onError(2210, cname);
						return;
					}
					item.setName(cname.substring(idx+1));
					cname = cname.substring(0, idx);
				}

				c = getComponentFromArray(_mapper.getInputComponents(), cname);
				// If no component has the plain name, the name is tokenized into component, state
				// and connector names, and the lookup is repeated.
				if(c == null){
					ConnectorNameTokenizer ct = new ConnectorNameTokenizer(cname);
					cname = ct.getComponentName();
					state = ct.getStateName();
					conName = ct.getConnectorName();

					c = getComponentFromArray(_mapper.getInputComponents(), cname);
				}

				if(c == null){
					onError(2210, cname);
					return;
				}
			}

			switch(type){
			case 1		: bindFieldMapping2(item, c, state, conName, true); 			break;
			case 101		: break;
			case 3	: bindComponentPropertyMapping2(item, c, true); 	break;
			case 4		: bindFlowVariableMapping2(item, true);		break;
			case 7		: bindSystemVariableMapping2(item, true);		break;
			case 8	: bindStreamPropertyMapping2(item, c, state, conName, true); break;
			// A multi-field input records its field definition and item for the field comparison
			// and the cloner. If there is more than one, the last one bound wins.
			case 401 	: inputFieldDefinition = bindMultiFieldMapping(item, c, state, conName, true); _inputItem = item; break;
			case 102 	: bindRecordCount(item, c, state, conName, true); break;
			case 103	:	bindMapperVariable(item, true); break;
			case 104: bindExternalVariable(item, true); break;
			// Any other type cannot appear in the input map, so it stops compilation with an
			// IllegalStateException.
			default: throw new IllegalStateException();
			}
		}
		
		if(getErrorCount() > 0) {
			return;
		}
		
		
		for(Iterator<MappingItem> it = _outputMap.values().iterator(); it.hasNext(); ){
			MappingItem item = it.next();

			int type = item.getType();
			Component c = null;

			if(type == 3){
				String cname = item.getName();
				int idx = cname.indexOf('/');
				if(idx == -1){
					onError(2210, cname);
					return;
				}
				item.setName(cname.substring(idx+1));
				cname = cname.substring(0, idx);

				c = getComponentFromArray(_mapper.getOutputComponents(), cname);
				if(c == null){
					cname = new ConnectorNameTokenizer(cname).getComponentName();
					c = getComponentFromArray(_mapper.getOutputComponents(), cname);
				}
				
				if(c == null){
					onError(2210, cname);
					return;
				}
			}

			switch(type){
			case 1		: bindFieldMapping2(item, _mapper, null, null, false); break;
			case 3	: bindComponentPropertyMapping2(item, c, false); break;
			case 103	:	bindMapperVariable(item, false); break;
			case 4		: bindFlowVariableMapping2(item, false); break;
			case 104: bindExternalVariable(item, false); break;
			case 301: break;
			case 401 	: outputFieldDefinition = bindMultiFieldMapping(item, _mapper, null, null, false); _outputItem = item; break;
			case 9: logItem = item; break;
			default: throw new IllegalStateException();
			}

			// Items that belong to a layer are removed from the output map after binding.
			if(item.getLayerName() != null){
				it.remove();
			}
		}
		

		// Warning 2217 is raised for a count mismatch, or, when the counts match, for each
		// position whose field names differ. Compilation continues either way.
		if(inputFieldDefinition != null
				&& outputFieldDefinition != null) {
			int inFieldCount = inputFieldDefinition.getFieldCount();
			int outFieldCount = outputFieldDefinition.getFieldCount();
			

			
			if(inFieldCount != outFieldCount) {
				onWarning(2217, 0, inFieldCount, outFieldCount); 
			}else {
				for(int i=0; i < inFieldCount; i++) {
					String inFieldName = inputFieldDefinition.getField(i).getName();
					String outFieldName = outputFieldDefinition.getField(i).getName();
					
					if(! inFieldName.equals(outFieldName)) {
						onWarning(2217, 0, inFieldName, outFieldName);
					}
				}
			}
		}
		
		
		if(_layerList != null){
			DefaultConditionEvaluator evaluator = new DefaultConditionEvaluator();
			
			// Conditions are parsed against stream type 16 unless the upstream stream factory
			// reports type 256. A parse failure records error 2216 and moves on to the next layer.
			int streamType = 16;
			StreamFactory factory = ComponentHelper.getPreviousStreamFactory(_mapper);
			if(factory != null) {
				if(factory.getType() == 256) {
					streamType = 256;
				}
			}
			
			evaluator.setStreamType(streamType);
			CompileContext context = new CompileContext(_mapper.getOwnerFlow());
			evaluator.init(context);
			for(int i=0; i < _layerList.size(); i++){
				Layer l = _layerList.get(i);
				try {
					evaluator.setConditionExpr(l.getOriginalCondition());
					evaluator.parse();
				} catch (ConditionException e) {
					onError(2216, l.getCondition());
				}
			}
		}
		
		if(getErrorCount() > 0) {
			return;
		}
		
		
		List<Integer> executeFieldIndexList = null;
		
		if(inputFieldDefinition != null) {
			try {
				// This list comes from the bound input item's field definition and becomes the
				// cloner's execute list.
				executeFieldIndexList = ((MultiFieldMapperComponent)_component).getExecuteFieldIndexList(inputFieldDefinition);
			}catch(StreamException e) {
				onError(e);
			}
		}

		List<Function> functions = new ArrayList<Function>();
		Iterator<Function> ite = _functionMap.values().iterator();
		while(ite.hasNext()) {
			functions.add(ite.next());
		}
		
		
		// The cloner receives a copy of the functions because _functionMap is cleared and refilled
		// with the cloner's result below.
		MultiFieldMapperCloner cloner = new MultiFieldMapperCloner(inputFieldDefinition, outputFieldDefinition, _inputItem, _outputItem, logItem, functions, executeFieldIndexList);
		MappingItem passThroughItem = null;
		List<Integer> executeIndexList = null;
		// With exactly one input component, the selected index list is taken from the stream on
		// that component's connected output connector. If that connector has no stream factory,
		// the first stream factory found upstream is used. Any exception is only printed, so it
		// ends in the 2211 error below.
		if(_mapper.getInputComponents().length == 1) {
			Component inputComponent = _mapper.getInputComponents()[0];
			try {
				if(_inputItem == null) {
					InputMultiField imf = new InputMultiField("field");
					imf.setComponentName(inputComponent.getName());
					passThroughItem = imf;
				}
				OutputConnector outcon = getOutputConnector(inputComponent);
				if(outcon != null) {
					StreamFactory sf = outcon.getStreamFactory();
					if(sf == null) {
						sf = getPreviousStreamFactory(_mapper);
					}
					if(sf != null) {
						FieldDefinition inputStreamFieldDefinition = sf.getFieldDefinition();
						if(inputStreamFieldDefinition != null) {
							executeIndexList = ((MultiFieldMapperComponent)_mapper).getExecuteFieldIndexList(inputStreamFieldDefinition);
						}
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		// Without a selected list the per-field cloning cannot run, so compilation stops with
		// error 2211.
		if(executeIndexList == null) {
			onError(2211, "");
			return;
		}
		cloner.doClone(passThroughItem, executeIndexList);
		_functionMap.clear();
		
		// The cloned function map already holds the original functions, so clearing first leaves
		// no stale entries.
		_functionMap.putAll(cloner.getClonedFunctions());
		_inputMap.putAll(cloner.getClonedInputFields());
		_outputMap.putAll(cloner.getClonedOutputFields());
		
		
		_mapper.setFunctionList(_functionMap);
		_mapper.setInputList(_inputMap);
		_mapper.setOutputList(_outputMap);
		_mapper.setOutputLogInputList(cloner.getLogItemInputMap());
		_mapper.setLayerList(_layerList);
		
		// Only plain field outputs (type 1) go into the second mapping list.
		List<OutputField> outputList = new ArrayList<OutputField>();
		Iterator<MappingItem> iteItems = _mapper.getOutputs();
		while(iteItems.hasNext()) {
			MappingItem next = iteItems.next();
			if(next.getType() == 1) {
				outputList.add((OutputField)next);
			}
		}
		
		_mapper.setSecondMappingList(outputList);
		

	}
	
	
	/**
	 * Returns the first connector, checked state by state, that links to this mapper, or null.
	 */
	private OutputConnector getOutputConnector(Component component) {
		String[] states = component.getStateArray();
		for(String state : states) {
			OutputConnector outcon = getOutputconnector(component, state);
			if(outcon != null) {
				return outcon;
			}
		}
		return null;
	}
	
	/**
	 * The default connector is checked before the sub-connectors.
	 */
	private OutputConnector getOutputconnector(Component component, String state) {
		OutputConnector outcon = component.getComponentExit(state).getDefaultConnector();
		if(isConnectedConnector(outcon)) {
			return outcon;
		}
		Iterator<Connector> subConnectors = component.getComponentExit(state).subConnectors();
		while(subConnectors.hasNext()) {
			OutputConnector subcon = (OutputConnector) subConnectors.next();
			if(isConnectedConnector(subcon)){
				return subcon;
			}
		}

		return null;
	}
	
	
	/**
	 * Follows the first incoming link upstream until a connector has a stream factory. Returns
	 * null when a component has no incoming link.
	 */
	private StreamFactory getPreviousStreamFactory(Component c) {
		ComponentEntrance entry = c.getComponentEntrance();
		Connector con = entry.getDefaultConnector(); 
		if(con.getLinkCount() > 0) {
			ComponentLink link = con.getLink(0);
			StreamFactory ret = link.getEntryConnector().getStreamFactory();
			if(ret != null) {
				return ret;
			}
			return getPreviousStreamFactory(link.getEntryConnector().getOwnerComponent());
		}
		return null;
	}
	
	private boolean isConnectedConnector(OutputConnector outcon) {
		if(outcon != null) {
			int count = outcon.getLinkCount(); 

			for(int c = 0; c < count; c++) {
				ComponentLink link = outcon.getLink(c);
				Component component = link.getExitConnector().getOwnerComponent();
				// A link into an UnmappableComponent counts when that component's default exit
				// leads straight into this mapper, so one intermediate component is looked
				// through.
				if(component instanceof UnmappableComponent) {
					ComponentExit componentExit = component.getComponentExit("default");
					if(componentExit != null) {
						InputConnector inputConnector = componentExit.getDefaultConnector().getLink(0).getExitConnector();
						if(inputConnector != null) {
							Component cmfm = inputConnector.getOwnerComponent();
							if(cmfm.equals(_mapper)) {
								return true;
							}
						}
					}
				}else {
					if(link.getExitConnector().getOwnerComponent().equals(_mapper)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	/**
	 * StreamFactory 정보를 가지고 FieldMapping 정보를 보정한다.
	 */
	private FieldDefinition bindMultiFieldMapping(MappingItem item, Component c, String state, String conName, boolean bInput){
		// Input items use the input stream matching the component, state and connector, plus that
		// stream's index. Output items use the mapper's own stream with index 0.
		int streamIndex = 0;
		StreamFactory sf = null;
		if(bInput){
			sf = _mapper.getInputStreamFactory(c, state, conName);
			streamIndex = _mapper.getInputStreamIndex(sf);
		}else{
			sf = _mapper.getStreamFactory();
		}
		if(sf == null){
			return null;
		}
		FieldDefinition fd = sf.getFieldDefinition();
		
		FieldMapping fm = (FieldMapping) item;
		// The field is set only when the definition has fields. The definition is returned either
		// way, so it is still compared and passed to the cloner.
		if(fd.getFieldCount() > 0) {
			fm.setField(fd.getField(_fieldIndexForBuild));
			fm.setFieldIndex(_fieldIndexForBuild);
		}
		fm.setComponentName(c.getName());
		fm.setStateName(state);
		fm.setConnectorName(conName);
		fm.setStreamIndex(streamIndex);
		
		return fd;
	}
	
}
