/*
 * Applies one regex replacement to the single element that a SearchResult points at, inside a
 * project or function library reached from the RootContext. execute picks the kind of owner, and a
 * chain of process methods then walks down through binder, flow or composite function, component,
 * mapping function, layer, variable or property; any named element that is missing gives
 * NOT_FOUND. The property, description and log-message paths first check that the current text
 * still equals the value recorded in the result, and answer ERROR when it has changed. Every new
 * text comes from replace, and processUndo posts the resulting edit to the owning context's undo
 * manager.
 */
package com.pelvonia.asteria.flowbuilder2.search;

import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.command.DescriptionChangeCommand;
import com.pelvonia.asteria.flowbuilder2.command.LayerCommand;
import com.pelvonia.asteria.flowbuilder2.command.LogItemChangeCommand;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.LogItem;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.mapper.Layer;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperContainer;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.property.AdditionalPropertyInterface;
import com.pelvonia.asteria.flowbuilder2.property.FlowProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.undo.UndoManager;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.UndoableEdit;

/**
 * One engine holds a single pattern and replacement, so it can be reused for every result of the
 * same replace run.
 */
public class ReplaceEngine {

	private RootContext _rc;
	private Pattern _pattern;
	/**
	 * Never null, because the constructor maps null to "". An empty replacement deletes the
	 * matches, and Matcher.replaceAll reads '$' and '\' in it as group references and escapes.
	 */
	private String _replaceStr;

	/**
	 * Only choice-only properties are restricted: the new value must equal the toString of a
	 * non-null choice item. For example, with choices {"ON","OFF"}, "OF" gives false. A null
	 * choice array also gives false, and any property without a choice-only provider accepts every
	 * value.
	 */
	public static boolean isValidReplaceValue(Property prop, String newValue) {
		ChoiceItemProvider cip = 
				(ChoiceItemProvider)prop.getAdapter(ChoiceItemProvider.class);
		if ( cip != null && cip.isChoiceOnly() ){
			// チョイスアイテムが定義されている場合
			Object[] values = cip.getChoiceItems();
			if ( values != null ){
				for ( int i = 0; i < values.length; i++ ){
					if ( values[i] != null && newValue.equals(values[i].toString()) ){
						return true;
					}
				}
			}
			// 値が対象にない場合は置換不可
			return false;
		}
		return true;
	}
	
	/**
	 * ReplaceEngine／コンストラクタ
	 */
	public ReplaceEngine(RootContext rc, Pattern pattern, String replaceStr) {
		_rc = rc;
		_pattern = pattern;
		_replaceStr = replaceStr == null ? "" : replaceStr;
	}
	
	public RootContext getRootContext() {
		return _rc;
	}
	
	/**
	 * 置換を実行します
	 */
	public ReplaceStatus execute(SearchResult sr) {
		// A result that belongs neither to a project nor to a function library throws
		// IllegalStateException instead of returning a status.
		ReplaceStatus ret = null;
		if (sr.isProject()) {
			ret = processProject(sr);
		} else if (sr.isFunctionLib()) {
			ret = processFunctionLib(sr);
		} else {
			throw new IllegalStateException();
		}
		return ret;
	}
	
	////////////////////////////////////////////////
	// タイプ別の処理 
	////////////////////////////////////////////////
	private ReplaceStatus processProject(SearchResult sr) {
		Project project = SearchUtil.getTargetProject(_rc, sr);
		if (project == null) {
			return ReplaceStatus.NOT_FOUND;
		}
		// The read-only check runs before any flow lookup, so a read-only project refuses every
		// replacement in it.
		if (project.getBinderContext().isReadOnly()) {
			return ReplaceStatus.NOT_ALLOWED;
		}

		// A null flow name means the hit is on the project's own name, description or properties.
		if (sr.getFlowName() == null) {
			// Project
			return processBinder(project, sr);
		} else {
			Flow flow = project.getFlow(sr.getFlowName());
			if (flow == null) {
				return ReplaceStatus.NOT_FOUND;
			}
			return processFlow(flow, sr);
		}
	}
	
	private ReplaceStatus processFunctionLib(SearchResult sr) {
		FunctionLib lib = SearchUtil.getTargetFunctionLib(_rc, sr);
		if (lib == null) {
			return ReplaceStatus.NOT_FOUND;
		}
		if (lib.getBinderContext().isReadOnly()) {
			return ReplaceStatus.NOT_ALLOWED;
		}

		// A null function name means the hit is on the library itself rather than on one of its
		// composite functions.
		if (sr.getFunctionName() == null) {
			return processBinder(lib, sr);
		} else {
			CompositeFunction func = lib.getFunction(sr.getFunctionName());
			if (func == null) {
				return ReplaceStatus.NOT_FOUND;
			}
			return processCompositeFunction(func, sr);
		}
	}
	
	/**
	 * "#Name" and "#Description" are pseudo property names that map to the binder's name property
	 * and description; any other name is looked up as an ordinary property.
	 */
	private ReplaceStatus processBinder(Binder binder, SearchResult sr) {
		String propName = sr.getPropertyName();
		if (propName == null) {
			return ReplaceStatus.NOT_FOUND;
		}
		
		// 特殊処理（名前、説明）
		if ("#Name".equals(propName)) {	// 名前
			return processProperty(binder.getBinderContext(), binder.getNameProperty(), sr);
		} else if ("#Description".equals(propName)) {	// 説明
			return processDescription(binder.getBinderContext(), binder.getDescription(), sr);
		}
		
		// 通常プロパティ
		Property prop = binder.getProperty(propName);
		if (prop == null) {
			return ReplaceStatus.NOT_FOUND;
		}
		return processProperty(binder.getBinderContext(), prop, sr);
	}
	
	/**
	 * Flow variables are recognised by object type first. A null first object name then means the
	 * flow itself, handled as a base holder.
	 */
	private ReplaceStatus processFlow(Flow flow, SearchResult sr) {
		// フローのタイプを判定
		if (SearchUtil.TYPE_FLOWVAR.equals(sr.getObjectType())) {
			return processVariables(flow.getContext(), flow.getFlowVariables(), sr);
		}
		
		// フロー内のコンポーネントを検出
		if (sr.getObjectName1() == null) {
			return processBaseHolder(flow, sr);
		}
		Component c = flow.getComponent(sr.getObjectName1());
		if (c == null) {
			return ReplaceStatus.NOT_FOUND;
		}
		
		return processComponent(flow, c, sr);
	}
	
	/**
	 * The order matters: variables first, then a layer of the function's own mappings (a composite
	 * function is passed where Mappings is expected), then the holder itself, and last a contained
	 * function.
	 */
	private ReplaceStatus processCompositeFunction(CompositeFunction func, SearchResult sr) {
		// 要素種別を判定
		if (SearchUtil.TYPE_FUNCVAR.equals(sr.getObjectType())) {
			return processVariables(func.getContext(), func.getVariables(), sr);
		}
		if (sr.getLayer() != null) {
			return processLayer(func, sr);
		}
		
		// 関数内の要素を検出
		if (sr.getObjectName1() == null) {
			return processBaseHolder(func, sr);
		}
		Function f = (Function) func.getObject(sr.getObjectName1());
		if (f == null) {
			return ReplaceStatus.NOT_FOUND;
		}
		
		return processFunction(func, f, sr);
	}
	
	/**
	 * The first object name names the variable. Unlike the property paths, this method does not
	 * compare the current text with the searched value before replacing.
	 */
	private ReplaceStatus processVariables(Context context, VariableDefinition vd, SearchResult sr) {
		// 変数を検出
		Variable v = (Variable)vd.getField(sr.getObjectName1());
		if (v == null) {
			return ReplaceStatus.NOT_FOUND;
		}

		String propName = sr.getPropertyName();
		String value = sr.getValue();	
		// With pattern "a" and replacement "b", the name "data" becomes "dbtb". That name is
		// rejected if it is invalid or already used by another variable in the same definition.
		if ("#Name".equals(propName)) {
			String newName = replace(v.getName());
			if (! vd.validName(newName)) {
				return ReplaceStatus.ERROR;
			}
			if (vd.containsName(newName)) {
				return ReplaceStatus.ERROR;
			}
			processUndo(context, v.setName(newName));
		} else if ("#Default".equals(propName)) {
			Value defaultValue = v.getDefaultValue();
			if (defaultValue == null) {
				return ReplaceStatus.ERROR;
			}
			try {
				// The default value is rewritten through its string form, and a result that cannot
				// be converted back gives ERROR.
				processUndo(context, 
						v.setDefaultValue(replace(defaultValue.strValue())) );
			} catch (ValueConvertException e) {
				return ReplaceStatus.ERROR;
			}
		} else if ("#Description".equals(propName)) {
			processUndo(context, v.setDescription(replace(v.getDescription())));
		} else {
			// Variables only support the three pseudo properties; any other name is treated as an
			// impossible state.
			throw new IllegalStateException();
		}
		
		return ReplaceStatus.EXECUTED;
	}
	
	private ReplaceStatus processBaseHolder(BaseHolder holder, SearchResult sr) {
		String propName = sr.getPropertyName();
		String searchValue = sr.getValue();

		// 特殊処理（名前、説明）
		if ("#Name".equals(propName)) {	// 名前
			return processProperty(holder.getContext(), holder.getNameProperty(), sr);
		} else if ("#Description".equals(propName)) {	// 説明
			// The holder's own description is tried first, then each description from its
			// iterator. The first one whose text equals the searched value exactly is replaced.
			Description desc = holder.getDescription();
			if (desc != null) {
				if (desc.getText().equals(searchValue)) {
					return processDescription(holder.getContext(), desc, sr);
				}
			}
			Iterator<Description> it = holder.descriptions();
			while (it.hasNext()) {
				desc = it.next();
				if (desc.getText().equals(searchValue)) {
					return processDescription(holder.getContext(), desc, sr);
				}
			}
			return ReplaceStatus.NOT_FOUND;
		}
		
		// 通常プロパティ
		Property prop = holder.getProperty(propName);
		if (prop == null) {
			return ReplaceStatus.NOT_FOUND;
		}
		return processProperty(holder.getContext(), prop, sr);
	}
	
	/**
	 * Dispatch order: a second object name means a function inside the component's mappings; a
	 * layer means a layer of those mappings; then come pseudo properties, properties of the
	 * component or its stream definitions, and last additional properties.
	 */
	private ReplaceStatus processComponent(Flow flow, Component c, SearchResult sr) {

		// mapping 内のコンポーネントの場合
		if (sr.getObjectName2() != null) {
			// 外部マッピングを取得して処理を振り替え
			Mappings m = (Mappings)c.getAttribute(Mappings.KEY);
			if (m == null) {
				return ReplaceStatus.NOT_FOUND;
			}
			Function f = (Function)m.getObject(sr.getObjectName2());
			if (f == null) {
				return ReplaceStatus.NOT_FOUND;
			}
			return processFunction(m, f, sr);
		}
		
		// 外部マッピングのレイヤの場合
		if (sr.getLayer() != null) {
			// 外部マッピングを取得
			Mappings m = (Mappings)c.getAttribute(Mappings.KEY);
			if (m == null) {
				return ReplaceStatus.NOT_FOUND;
			}
			
			return processLayer(m, sr);
		}
		
		String propName = sr.getPropertyName();
		String searchValue = sr.getValue();

		// 特殊処理（名前、説明）
		if ("#Name".equals(propName)) {	// 名前
			return processProperty(flow.getContext(), c.getNameProperty(), sr);
		} else if ("#Description".equals(propName)) {	// 説明
			Description desc = c.getDescription();
			if (desc != null) {
				if (desc.getText().equals(searchValue)) {
					return processDescription(flow.getContext(), desc, sr);
				}
			}
			// 外部マッピングの場合
			Mappings m = (Mappings)c.getAttribute(Mappings.KEY);
			if (m == null) {
				return ReplaceStatus.NOT_FOUND;
			}
			Iterator<Description> it = m.descriptions();
			while (it.hasNext()) {
				desc = it.next();
				if (desc.getText().equals(searchValue)) {
					return processDescription(flow.getContext(), desc, sr);
				}
			}
			return ReplaceStatus.NOT_FOUND;
		} else if ("#LogSetting".equals(propName)){ // ログ設定
			LogItem log = c.getLogItem();
			if ( log == null ){
				return ReplaceStatus.NOT_FOUND;
			}
			String logValue = log.getMessage();
			// The message must still equal the searched value. The item is cloned and then set, so
			// LogItemChangeCommand can keep both the old and the new item for undo.
			if ( ! searchValue.equals(logValue) ){
				return ReplaceStatus.ERROR;
			}
			LogItem newItem = (LogItem)log.clone();
			newItem.setMessage(replace(logValue));
			c.setLogItem(newItem);
			processUndo(flow.getContext(), new LogItemChangeCommand(c, log, newItem));
			return ReplaceStatus.EXECUTED;
		} else if ("#StreamField".equals(propName)){ // ストリーム定義
			// Here the searched value is a field name. Stream definitions are scanned in order,
			// and a reference stream gives ERROR for the whole call even if a later stream holds
			// the field.
			String[] sdNames = c.getStreamDefinitionNames();
			if ( sdNames == null || sdNames.length == 0 ){
				return ReplaceStatus.NOT_FOUND;
			}
			for ( int i = 0; i < sdNames.length; i++ ){
				StreamDefinition sd = c.getStreamDefinition(sdNames[i]);
				FieldDefinition fd = sd.getFieldDefinition();
				if ( sd.getReferenceId() != null ){
					// 参照ストリームは置換できない
					return ReplaceStatus.ERROR;
				}
				if ( fd == null || fd.getType() == "Single" ){
					// Single は置換対象外
					continue;
				}
				if ( sd.isReadOnly() || sd.getSyncDefinition() != null ){
					// Read Only や Sync Definition は置換できない
					return ReplaceStatus.NOT_ALLOWED;
				}
				if ( fd.isNameLock() ){
					// 項目名が変更できない場合は置換できない
					return ReplaceStatus.NOT_ALLOWED;
				}
				Field f = fd.getField(searchValue);
				if ( f != null ){
					String newName = replace(f.getName());
					if (! fd.validName(newName)) {
						return ReplaceStatus.ERROR;
					}
					// Duplicate names are checked for every field type except the one reported as
					// "XML".
					if (fd.getType() != "XML" && fd.containsName(newName)) {
						return ReplaceStatus.ERROR;
					}
					processUndo(flow.getContext(), f.setName(newName));
					return ReplaceStatus.EXECUTED;
				}
			}
			return ReplaceStatus.NOT_FOUND;
		} 

		// A property owned by a reference stream definition cannot be replaced, even when its
		// value matches.
		Property prop = getTargetProperty(c, sr);
		if (prop != null) {
			// プロパティ名と、値が合致する
			
			// 参照ストリームのプロパティは置換できない
			if (prop.getOwner() instanceof StreamDefinition) {
				StreamDefinition sd = (StreamDefinition)prop.getOwner();
				if (sd.getReferenceId() != null) {
					return ReplaceStatus.ERROR;
				}
			}
			return processProperty(flow.getContext(), prop, sr);
		}
		
		// 追加プロパティを検出
		AdditionalPropertyInterface api = c.getAdditionalProperty(propName);
		if (api != null && api instanceof SearchTarget) {
			return processSearchTarget(flow.getContext(), (SearchTarget)api, sr);
		}
		
		return ReplaceStatus.NOT_FOUND;
	}
	
	private ReplaceStatus processFunction(Mappings m, Function f, SearchResult sr) {
		String propName = sr.getPropertyName();
		String searchValue = sr.getValue();

		// 特殊処理（名前、説明）
		if ("#Name".equals(propName)) {	// 名前
			return processProperty(m.getContext(), f.getNameProperty(), sr);
		} else if ("#Description".equals(propName)) {	// 説明
			// Only the function's own description is considered; mapping-level descriptions are
			// not searched here.
			Description desc = f.getDescription();
			if (desc != null && desc.getText().equals(searchValue)) {
				return processDescription(m.getContext(), desc, sr);
			}
			return ReplaceStatus.NOT_FOUND;
		}
		
		// 通常プロパティ
		Property prop = f.getProperty(propName);
		if (prop != null) {
			return processProperty(m.getContext(), prop, sr);
		}
		
		// 追加プロパティを検出
		AdditionalPropertyInterface api = f.getAdditionalProperty(propName);
		if (api != null && api instanceof SearchTarget) {
			return processSearchTarget(m.getContext(), (SearchTarget)api, sr);
		}
		
		return ReplaceStatus.NOT_FOUND;
	}
	
	/**
	 * The component's own property wins if its string value equals the searched value. Otherwise
	 * each stream definition's property of the same name is tried, and the first match is
	 * returned. For example, if the component's "encoding" is "UTF-8" and the second stream's is
	 * "SJIS", a search for "SJIS" returns the second stream's property.
	 */
	private Property getTargetProperty(Component c, SearchResult sr) {
		String propName = sr.getPropertyName();
		
		String searchValue = sr.getValue();
		
		Property prop = c.getProperty(propName);
		if ( prop != null ){
			if ( searchValue.equals( prop.getValueAsString() ) ){
				return prop;
			}
		}

		String[] sdNames = c.getStreamDefinitionNames();
		if ( sdNames == null || sdNames.length == 0 ){
			return null;
		}
		
		for ( int i = 0; i < sdNames.length; i++ ){
			StreamDefinition sd = c.getStreamDefinition(sdNames[i]);
			
			prop = sd.getProperty(propName);
			if ( prop != null ){
				if ( searchValue.equals( prop.getValueAsString() ) ){
					return prop;
				}else{
					continue;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The layer is cloned and only the chosen field is rewritten. changeLayer swaps in the clone,
	 * and LayerCommand.Change records both layers for undo. An unknown pseudo property gives
	 * ERROR.
	 */
	private ReplaceStatus processLayer(Mappings m, SearchResult sr) {
		Layer layer = m.getLayer(sr.getLayer());
		if (layer == null) {
			return ReplaceStatus.NOT_FOUND;
		}
		
		String propName = sr.getPropertyName();
		Layer newLayer = null;
		if ("#LayerName".equals(propName)) {
			newLayer = (Layer)layer.clone();
			newLayer.setName(replace(layer.getName()));
		} else if ("#LayerCondition".equals(propName)) {
			newLayer = (Layer)layer.clone();
			newLayer.setCondition(replace(layer.getCondition()));
		} else if ("#LayerDescription".equals(propName)) {
			newLayer = (Layer)layer.clone();
			newLayer.setDescription(replace(layer.getDescription()));
		}
		
		if (newLayer == null) {
			return ReplaceStatus.ERROR;
		}
		
		// The mappings' frame content must be a MapperContainer, because the cast fails otherwise.
		MapperContainer mc = (MapperContainer)m.getContext().getFrameContent();
		mc.changeLayer(layer, newLayer);
		processUndo(m.getContext(), 
				new LayerCommand.Change(mc, layer, newLayer));
		
		return ReplaceStatus.EXECUTED;
		
	}

	/**
	 * The target does the matching itself using the pattern, the recorded value and the
	 * replacement. A null edit means nothing matched, a veto maps to NOT_ALLOWED and any other
	 * property failure maps to ERROR.
	 */
	private ReplaceStatus processSearchTarget(Context context, 
			SearchTarget st, SearchResult sr) {
		try {
			UndoableEdit undo = st.replace(_pattern, sr.getValue(), _replaceStr);
			if (undo == null) {
				return ReplaceStatus.NOT_FOUND;
			}
			processUndo(context, undo);
			return ReplaceStatus.EXECUTED;
		} catch (PropertyChangeVetoException e) {
			return ReplaceStatus.NOT_ALLOWED;
		} catch (PropertyException e) {
			return ReplaceStatus.ERROR;
		}
	}
	
	private ReplaceStatus processProperty(Context context, Property prop, SearchResult sr) {
		// Hidden or read-only properties are refused before any text is compared.
		if (! prop.isEditable() || !prop.isVisible()) {
			return ReplaceStatus.NOT_ALLOWED;
		}
		
		String searchValue = sr.getValue();

		if (prop instanceof FlowProperty) {
			FlowProperty fp = (FlowProperty)prop;
			// When the property uses a macro whose text equals the searched value, the macro is
			// rewritten instead of the plain value.
			if (fp.isUseMacro()) {
				String macro = fp.getMacro();
				if (macro.equals(searchValue)) {
					processUndo(context, fp.setMacro(replace(searchValue)));
					return ReplaceStatus.EXECUTED;
				}
			}
		}
		
		String propValue = prop.getValueAsString();
		if (! searchValue.equals(propValue)) {
			return ReplaceStatus.ERROR;		// 該当しない
		}

		String newValue = replace(propValue);
		// The replaced text must still be an allowed choice. For example, turning "ON" into "OF"
		// on a choice-only property gives ERROR without changing anything.
		if ( ! isValidReplaceValue(prop, newValue) ){
			return ReplaceStatus.ERROR;
		}
		try {
			UndoableEdit undo = prop.setValueAsString(newValue);
			processUndo(context, undo);
		} catch (PropertyException e) {
			return ReplaceStatus.ERROR;
		}
		return ReplaceStatus.EXECUTED;
	}
	
	private ReplaceStatus processDescription(Context context, Description desc, SearchResult sr) {
		if (desc == null) {
			return ReplaceStatus.NOT_FOUND;
		}
		String descValue = desc.getText();
		String searchValue = sr.getValue();
		if (! searchValue.equals(descValue)) {
			return ReplaceStatus.ERROR;		// 該当なし
		}
		// The clone is taken before setText, so the undo command can restore the previous text.
		Description old = (Description)desc.clone();
		desc.setText(replace(descValue));
		processUndo(context, new DescriptionChangeCommand(desc, old));
		return ReplaceStatus.EXECUTED;
	}
	
	private void processUndo(Context context, UndoableEdit undo) {
		UndoManager um = context.getUndoManager();
		// Without an undo manager or an edit, the change stays applied but nothing is recorded.
		if (um == null || undo == null) {
			return;
		}
		um.undoableEditHappened(
				new UndoableEditEvent(this, undo));
	}
	
	public String replace(String target) {
		// Every match is rewritten: with pattern "ab" and replacement "x", "abcab" becomes "xcx".
		Matcher matcher = _pattern.matcher(target);
		return matcher.replaceAll(_replaceStr);
	}
	
}
