/*
 * Holds a library's CompositeFunction children as a binder and provides function lookup, name
 * generation, creation, insertion, removal and name checks. The binder metadata is a static shared
 * by every instance, and both constructors pass it to the superclass, so setDefaultMetaData must
 * be called before any library is built. The public constructor makes a new UUID id, while the
 * package constructor takes an existing one. Insert and remove return the binder's UndoableEdit
 * for the caller to register, as FunctionLibMenu does.
 */
package com.pelvonia.asteria.flowbuilder2.funclib;

import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.binder.BinderMetaData;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;

import javax.swing.undo.UndoableEdit;

public class FunctionLib extends Binder implements PropertyHolder {

	/**
	 * Shared by every FunctionLib; stays null until setDefaultMetaData is called.
	 */
	private static BinderMetaData META;
	
	public static void setDefaultMetaData(BinderMetaData meta) {
		META = meta;
	}
	
	public static BinderMetaData getDefaultMetaData() {
		return META;
	}
	

	//For Property display		
	private static final String[] CATEGORY_NAMES = {
		"FunctionLib Properties"
	};
	
	private static final String FUNCTION_PREFIX = "Function";
	
	
	//static is not inherits
	public static boolean isValidFunctionLibName(String name) {
		return BaseUtil.isValidName(name);
	}

	public FunctionLib(String name, String filepath) {
		super(META, name, filepath, new UUID().toString());
	}
	
	FunctionLib(String name, String filepath, String id) {
		super(META, name, filepath, id);
	}

	/*for Properties Panel*/
	public String[] getCategoryNames() {
		return CATEGORY_NAMES;
	}
	/*for Properties Panel*/
	public PropertyHolder getPropertyHolder(String name) {
		// Only the single category name maps to this library; any other name gives null, and name
		// must not be null.
		return name.equals(CATEGORY_NAMES[0]) ? this : null;
	}
	/* generate function name*/
	public String generateFunctionName() {
		// Tries Function1, Function2 and so on and returns the first unused name: with Function1
		// and Function2 present it returns Function3, and with only Function2 present it returns
		// Function1.
		int idx = 1;
		String name;
		
		name = FUNCTION_PREFIX + idx; 
		while(getFunction(name) != null) {
		  name = FUNCTION_PREFIX + (++idx);
		}
		
		return name;
	}
	
	protected String getIdPrefix() {
		return FUNCTION_PREFIX;
	}	
	
	
	public CompositeFunction createFunction(
		String funcname, VariableDefinition vd) {
		
		// The function gets the next binder id, then prepareTable runs before init; this method
		// makes no add call, so the caller adds the result with addFunction or insertFunction.
		CompositeFunction ret = new CompositeFunction(
												this, getNextId(), funcname, vd);
		
		ret.prepareTable();
		
		ret.init();
	
		return ret;
	}
	
	public int getFunctionCount() {
		return getChildCount();
	}
	
	public CompositeFunction getFunction(int idx) {
		return (CompositeFunction) getChild(idx);
	}
	
	/**
	 * 
	 * @param name Function Name
	 * @return null: if not exists 
	 */

	public CompositeFunction getFunction(String name) {
		return (CompositeFunction) getChild(name);
	}
	

	public boolean existsFunction(String name) {
		return getFunction(name) != null;
	}
	
	public FunctionLibContext getContext() {
		return (FunctionLibContext) getBinderContext();
	}
	
	/**
	 * @return undo undo information
	 */
	public UndoableEdit addFunction(CompositeFunction func) {
		return insertFunction(func, getChildCount());
	}
	
	public UndoableEdit insertFunction(CompositeFunction func, int idx) {
		// The owner is set before insertion, so the function already points at this library when
		// insertChild runs.
		func.setOwnerLib(this);
		return insertChild(func, idx);
	}	
	
	public UndoableEdit removeFunction(CompositeFunction func) {
		return removeChild(func);
	}
	
	public UndoableEdit removeFunction(int idx) {
		return removeChild(idx);
	}
	
	protected void checkChildName(String name)
		throws PropertyChangeVetoException {
			
		// The general binder check runs first, then the function name rule, whose failure vetoes
		// with message 2000.
		super.checkChildName(name);
		
		if (!CompositeFunction.isValidFunctionName(name)) {
			String msg = BuilderInfo.getInstance().getFormatString(2000, 
				UI.LABEL_COMPOSITE_FUNCTION, name); 
			throw new PropertyChangeVetoException(msg);
		}
			
	}

}
