/*
 * Expands one multi-field mapping across every field of the output field definition. doClone first
 * copies the original functions into the result map, then gives each output field from index 1 up
 * its own cloned OutputMultiField. A field in the execute list, or one chosen by the selected list
 * when there is no input item, gets a suffixed copy of every function, rewired to that field's own
 * InputMultiField. Any other field just passes through its matching input field. The getters run
 * the no-argument doClone lazily, and the compiler reads the result maps after calling the
 * two-argument form itself.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultiFieldMapperCloner {
	/**
	 * Scratch buffer shared by every addSuffix call; it is cleared before each use, and each
	 * result is a new String.
	 */
	private StringBuilder _stringBuilder = new StringBuilder();
	
	/**
	 * Set only at the very end of doClone, so the getters skip their lazy no-argument clone once
	 * either doClone form has finished.
	 */
	private boolean _doneClone = false;
	
	private FieldDefinition _inputFieldDefinition;
	private FieldDefinition _outputFieldDefinition;
	
	
	private MappingItem _inputItem;
	private MappingItem _outputItem;
	private MappingItem _logItem;

	
	private List<Function> _functionList;
	
	/**
	 * Output field indexes that get cloned functions and a cloned log item; null means no field is
	 * treated this way.
	 */
	private List<Integer> _executeIndexList;
	
	/**
	 * Keyed by insertion count (0, 1, 2, …), so the originals take the first keys and the clones
	 * follow them.
	 */
	private Map<Object, Function> _newFunctions = new HashMap<Object, Function>();
	/**
	 * Keyed by field index plus one, which lets getInputField reuse one clone per field.
	 */
	private Map<Object, InputItem> _inputFields = new HashMap<Object, InputItem>();
	
	private Map<Object, OutputMultiField> _outputFields = new HashMap<Object, OutputMultiField>();
	/**
	 * Keys run "log0", "log1", … in the order the cloned log items are created.
	 */
	private Map<Object, List<MappingItem>> _outputLogItemInputMap = new HashMap<Object, List<MappingItem>>();


	
	public MultiFieldMapperCloner(FieldDefinition inputFieldDefinition, FieldDefinition outputFieldDefinition, MappingItem inputItem, MappingItem outputItem, MappingItem logItem, List<Function> functionList, List<Integer> executeIndexList) {
		_inputFieldDefinition = inputFieldDefinition;
		_outputFieldDefinition = outputFieldDefinition;
		_inputItem = inputItem;
		_outputItem = outputItem;
		_logItem = logItem;
		_functionList = functionList;
		_executeIndexList = executeIndexList;
	}
	
	public Map<Object, Function> getClonedFunctions() {
		if(!_doneClone) {
			doClone();
		}
		return _newFunctions;
	}
	
	public Map<Object, InputItem> getClonedInputFields(){
		if(!_doneClone) {
			doClone();
		}
		return _inputFields;
	}
	
	public Map<Object, OutputMultiField> getClonedOutputFields(){
		if(!_doneClone) {
			doClone();
		}
		return _outputFields;
	}
	
	/**
	 * Unlike the other getters, this does not trigger doClone, so the map stays empty until
	 * doClone has run.
	 */
	public Map<Object, List<MappingItem>> getLogItemInputMap(){
		
		return _outputLogItemInputMap;
	}
	
	public void doClone() {
		doClone(null, null);
	}
	
	public void doClone(MappingItem passThroughItem, List<Integer> selectedIndexList) {
		int outputFieldSize = _outputFieldDefinition == null ? 0 : _outputFieldDefinition.getFieldCount();
		
		MappingItem mappingItem = _outputItem;

		MappingItem logItem = _logItem;

		Iterator<Function> ite = _functionList.iterator();

		ite.forEachRemaining(function -> {
				_newFunctions.put(_newFunctions.size(), function);
		});
		
	
		
		// Increases only when a field's functions are cloned, so the suffix need not match the
		// field index. For example, if fields 1 and 3 are cloned, their functions get the suffixes
		// _2 and _3.
		int functionSuffixNumber = 2;

		// Field 0 keeps the original items; every further field gets its own clones
		for(int i=1; i < outputFieldSize; i++){
			OutputMultiField clonedMappingItem = (OutputMultiField) mappingItem.clone();
			clonedMappingItem.setFieldIndex(i);
			clonedMappingItem.setField(_outputFieldDefinition.getField(i));
			boolean isExecute = _executeIndexList == null ? false : _executeIndexList.contains(i);
			
			if(isExecute){
				MappingItem clonedLogItem = null;
				if(logItem != null) {
					clonedLogItem = (OutputLog) logItem.clone();
				}

				
				ite = _functionList.iterator();
				Map<Function, Function> cloneFunctionSet = new HashMap<>();
				// A one-element array holds the suffix, so the lambda can read a value that is
				// fixed before iteration starts.
				int [] counter = new int[1];
				counter[0] = functionSuffixNumber++;
				ite.forEachRemaining(function -> {
					mergeFunction(cloneFunctionSet, function, cloneFunction(function, counter[0]));
				});
				// One-based position of the field; the helpers subtract one to get back to field
				// index i.
				int index = i+1;
				setInputField(_newFunctions, cloneFunctionSet, index);
				setupClonedOutputItem(mappingItem, clonedMappingItem, cloneFunctionSet, index);
				_outputFields.put(_outputFields.size(), clonedMappingItem);
				if(clonedLogItem != null) {
					setupClonedOutputItem(logItem, clonedLogItem, cloneFunctionSet, index);
					_outputLogItemInputMap.put("log" + _outputLogItemInputMap.size(), clonedLogItem.getInputList());
				}
			}else{
				// The selected list is consulted only when there is no mapped input item.
				if((_inputItem == null && selectedIndexList != null) && selectedIndexList.contains(i)) {
					ite = _functionList.iterator();
					Map<Function, Function> cloneFunctionSet = new HashMap<>();
					int [] counter = new int[1];
					counter[0] = functionSuffixNumber++;
					ite.forEachRemaining(function -> {
						mergeFunction(cloneFunctionSet, function, cloneFunction(function, counter[0]));
					});
					int index = i+1;
					setInputField(_newFunctions, cloneFunctionSet, index);
					setupClonedOutputItem(mappingItem, clonedMappingItem, cloneFunctionSet, index);	
				} else {
					setPassThroughClonedOutputItem(clonedMappingItem, _inputItem == null ? passThroughItem : _inputItem);
				}
				
				_outputFields.put(_outputFields.size(), clonedMappingItem);
			}
		}
		
		// Field 0 keeps the original output item. Unless it is an execute field, its inputs are
		// replaced by the single input item or by the field-0 clone of the pass-through item, and
		// the original log item's inputs are reset with null.
		if((_executeIndexList == null || ! _executeIndexList.contains(0))
		    && _outputItem != null) {
		    	if(_inputItem != null
		    		|| selectedIndexList == null
		    		|| (selectedIndexList != null && !selectedIndexList.contains(0))) {
		    		((OutputItem)_outputItem).resetInputList(_inputItem == null ? getInputField((InputMultiField)passThroughItem, 0) : _inputItem);
		    	}
			if(logItem != null)  {
				((OutputLog)logItem).resetInputList(null);
			}
		}
		
		_doneClone = true;
	}
	
	/**
	 * Returns the cached clone for a field or creates one. For example, an item named "field" at
	 * field index 2 becomes "field_2", stored under key 3. This returns null when nothing is
	 * cached and the item is null.
	 */
	private InputMultiField getInputField(InputMultiField inputItem, int fieldIndex) {
		InputMultiField clonedImf = (InputMultiField) _inputFields.get(fieldIndex + 1);
		if(clonedImf == null && inputItem != null) {
			clonedImf = (InputMultiField) inputItem.clone();
			clonedImf.setName(addSuffix(clonedImf.getName(), fieldIndex));
			clonedImf.setFieldIndex(fieldIndex);
			if(_inputFieldDefinition != null) {
				clonedImf.setField(_inputFieldDefinition.getField(fieldIndex));
			}
			_inputFields.put(fieldIndex + 1, clonedImf);
		}
		return clonedImf;
	}

	private void setPassThroughClonedOutputItem(MappingItem clonedMappingItem, MappingItem inputItem) {
		OutputMultiField field = (OutputMultiField) clonedMappingItem;
		int fieldIndex = field.getFieldIndex();
		InputMultiField clonedImf = getInputField((InputMultiField)inputItem, fieldIndex);
		if(clonedImf != null) {
			clonedMappingItem.addInput(clonedImf);
		}
	}
	
	/**
	 * Copies the original item's inputs in order: InputMultiField entries become the field's own
	 * clone, other InputItems are shared as they are, and functions are swapped for their clones.
	 * Inputs with no clone are dropped.
	 */
	private void setupClonedOutputItem(MappingItem mappingItem, MappingItem clonedMappingItem,  Map<Function, Function> cloneFunctionSet, int index) {
		List<MappingItem> mappingItemInputList = mappingItem.getInputList();
		for(int i=0; i < mappingItemInputList.size(); i++){
			MappingItem obj = mappingItemInputList.get(i);
			
			if(obj instanceof InputMultiField) {
				InputMultiField clonedImf = getInputField((InputMultiField) obj, index-1);
				if(clonedImf != null) {
					clonedMappingItem.addInput(clonedImf);
				}
			}else if(obj instanceof InputItem) {
				clonedMappingItem.addInput((InputItem)obj);
			}else{
				Function function = cloneFunctionSet.get(obj);
				if(function != null) {
					clonedMappingItem.addInput(function);
				}
			}
		}
	}
	
	/**
	 * Rebuilds each cloned function's inputs from its original function's inputs, then appends the
	 * clone to the function map. Clones are appended in HashMap key order, not in function-list
	 * order.
	 */
	private void setInputField(Map<Object, Function> newFunctions, Map<Function, Function> cloneFunctionMap, int index){
		Iterator<Function> ite = cloneFunctionMap.keySet().iterator();
		while(ite.hasNext()) {
			Function keyFunction = ite.next();
			List<MappingItem> inputList = keyFunction.getInputList();
			Function cloneFunction = cloneFunctionMap.get(keyFunction);
			for(int i=0; i < inputList.size(); i++) {
				MappingItem input = inputList.get(i);
				int inputType = input.getType();
				if(inputType == 401) {
					// Type 401 inputs are redirected to the current field's own input clone.
					InputMultiField clonedImf = getInputField((InputMultiField) input, index-1);
					if(clonedImf != null) {
						cloneFunction.addInput(clonedImf);
					}
				}else if(inputType == 105) {
					// Type 105 inputs are added to the clone unchanged.
					cloneFunction.addInput(input);
				}else if(inputType == 106) {
					// Type 106 inputs are resolved to the same-named sub-item of the cloned owner
					// function, so sub-item links stay inside one field's copy.
					FunctionSubItem subItem = (FunctionSubItem)input;
					Function f = cloneFunctionMap.get(subItem.getOwnerFunction());
					cloneFunction.addInput(f.getSubItem(subItem.getConnectorName()));
				}else if(input instanceof InputItem) {
					cloneFunction.addInput((InputItem)input);
				}else {
					// Anything else is treated as a function input and mapped to its clone; it is
					// skipped when there is no clone.
					Function function = cloneFunctionMap.get(input);
					if(function != null) {
						cloneFunction.addInput(function);
					}
				}
			}
			
			
			newFunctions.put(newFunctions.size(), cloneFunction);
		}
	}
	
	private void mergeFunction(Map<Function, Function> cloneFunctionSet, Function function, Function cloneFunction) {
		cloneFunctionSet.put(function, cloneFunction);
	}
	
	/**
	 * Names the clone by appending "_" and the number, so "calc" with suffix 3 becomes "calc_3".
	 */
	private Function cloneFunction(Function function, int no) {
		Function cloneFunction = (Function) function.clone();
		cloneFunction.setName(addSuffix(cloneFunction.getName(), no));
		return cloneFunction;
	}
	
	
	private String addSuffix(String name, int no) {
		_stringBuilder.setLength(0);
		_stringBuilder.append(name).append("_").append(no);
		return _stringBuilder.toString();
	}
}
