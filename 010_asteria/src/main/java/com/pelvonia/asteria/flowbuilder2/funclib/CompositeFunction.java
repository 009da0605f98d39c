/*
 * Holds one composite function of a FunctionLib: integer properties for the minimum input, maximum
 * input and output counts, a string property for invoke permission, and a VariableDefinition of
 * function variables. prepareTable builds two mapper models once: an input model (numbered input
 * slots, a variable root and a link-count option root) and an output model (numbered output slots
 * and a LogItem). After init registers listeners, a change to the max-input count, the output
 * count or the variables rebuilds the matching root and swaps it into its model, merging existing
 * mappings and posting a warning if the merge fails. The callbacks look up roots that prepareTable
 * put in the models, and init is called by the parser's postProcess and by doClone.
 */
package com.pelvonia.asteria.flowbuilder2.funclib;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.binder.Binder;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMapperUtil;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.LogItem;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperTableModel;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingIcons;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItem;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemWrapper;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingWrapper;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.gui.property.IntegerProperty;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;

public class CompositeFunction extends Mappings
							   implements FieldDefinitionListener,
							   			  PropertyChangeListener {
    /**
     * Property keys; AllowInvoke is looked up both in this function's properties and in the owning
     * library's properties.
     */
    private static final String PROP_MAX_INPUT  = "MaxInput";
    private static final String PROP_MIN_INPUT  = "MinInput";
    private static final String PROP_OUTPUT		= "Output";
	private static final String PROP_ALLOW_INVOKE
												= "AllowInvoke";

	/**
	 * Serialize ids for top-level roots and items; fieldChanged and propertyChanged find the root
	 * to replace by these ids, and ID_FUNCTION also names a newly created VariableDefinition.
	 */
	private static final String ID_INPUT		= "In";
	private static final String ID_PROPERTY		= "Prop";
	private static final String ID_OUTPUT		= "Out";
	private static final String ID_FUNCTION		= "Function";
	private static final String ID_LINK_COUNT	= "LinkCount";

    private static final String[] CATEGORY_NAMES
    			= new String[] { "Function Properties" };

    /**
     * The display name from the library's default metadata wins; only names missing there fall
     * back to the fixed labels, and an unknown name comes back unchanged.
     */
    public static String getDisplayPropertyName(String propName) {
    	Property prop = FunctionLib.getDefaultMetaData()
    						.getChildProperty(propName);
        if (prop != null)
            return prop.getDisplayName();
        if (PROP_MAX_INPUT.equals(propName))
        	return UI.LABEL_MAX_INPUT;
        else if (PROP_MIN_INPUT.equals(propName))
        	return UI.LABEL_MIN_INPUT;
        else if (PROP_OUTPUT.equals(propName))
        	return UI.LABEL_OUTPUT;
        else if (PROP_ALLOW_INVOKE.equals(propName))
        	return UI.LABEL_ALLOW_INVOKE;
        else
            return propName;
    }

    public static boolean isValidFunctionName(String name) {
        return BaseUtil.isValidName(name);
    }


    private FunctionLib		_owner;
    private VariableDefinition _variables;


    /**
     * Passes no variable definition, so a new one named Function is created.
     */
    public CompositeFunction(FunctionLib owner, String id, String name) {
        this(owner, id, name, null);
    }

    public CompositeFunction(FunctionLib owner, String id, String name,
    						 VariableDefinition vd) {
        super(id, name, FunctionLib.getDefaultMetaData());

        _owner = owner;

		IntegerProperty minInput 	= new IntegerProperty(PROP_MIN_INPUT);
		IntegerProperty maxInput  	= new IntegerProperty(PROP_MAX_INPUT);
		IntegerProperty output 		= new IntegerProperty(PROP_OUTPUT);
		StringProperty allowInvoke	= new StringProperty(PROP_ALLOW_INVOKE);

		minInput.setDisplayName(UI.LABEL_MIN_INPUT);
		maxInput.setDisplayName(UI.LABEL_MAX_INPUT);
		output.setDisplayName(UI.LABEL_OUTPUT);
		allowInvoke.setDisplayName(UI.LABEL_ALLOW_INVOKE);

		// Each count starts at 1 and invoke permission at an empty string; a PropertyException
		// here is swallowed.
		try {
			minInput.setValue(1L);
			maxInput.setValue(1L);
			output.setValue(1L);
			allowInvoke.setValue("");
		} catch(PropertyException e) { }

        addProperty(minInput);
        addProperty(maxInput);
        addProperty(output);
        addProperty(allowInvoke);

        // A supplied definition is used as is; otherwise a new one is built with access specifiers
        // and read-only flags turned off. Listeners are not attached here but in init.
        if (vd == null) {
			vd = new VariableDefinition();
			vd.setName(ID_FUNCTION);
			vd.setUseAccessSpecifier(false);
			vd.setUseReadOnly(false);
        }
        _variables = vd;
    }


	public boolean isLayerConditionEnabled() { return true; }

    /**
     * Min input gets no listener because it only bounds max input in propertyChanging and never
     * changes a model; doRelease removes the listeners added here.
     */
    public void init() {
		getMaxInputProperty().addPropertyChangeListener(this);
		getOutputProperty().addPropertyChangeListener(this);
		_variables.addFieldDefinitionListener(this);
    }

    private IntegerProperty getMinInputProperty() {
        return (IntegerProperty)getProperty(PROP_MIN_INPUT);
    }

    public int getMinInputCount() {
        return getMinInputProperty().intValue();
    }

    /**
     * Like the other setters, any PropertyException is swallowed, so the caller is not told when a
     * value is rejected.
     */
    public void setMinInputCount(int n) {
        try {
            getMinInputProperty().setValue(n);
        } catch (PropertyException e) {}
    }

    private IntegerProperty getMaxInputProperty() {
        return (IntegerProperty)getProperty(PROP_MAX_INPUT);
    }

    public int getMaxInputCount() {
        return getMaxInputProperty().intValue();
    }

    /**
     * Once init has run, the change reaches propertyChanged, which rebuilds the input root with
     * one slot per allowed input.
     */
    public void setMaxInputCount(int n) {
        try {
            getMaxInputProperty().setValue(n);
        } catch (PropertyException e) {}
    }

	private IntegerProperty getOutputProperty() {
		return (IntegerProperty)getProperty(PROP_OUTPUT);
	}

    public int getOutputCount() {
        return getOutputProperty().intValue();
    }

    /**
     * Once init has run, the change reaches propertyChanged, which rebuilds the output root.
     */
    public void setOutputCount(int n) {
        try {
            getOutputProperty().setValue(n);
        } catch (PropertyException e) {}
    }


	public StringProperty getAllowInvokeProperty() {
		return (StringProperty)getProperty(PROP_ALLOW_INVOKE);
	}
	public String getAllowInvoke() {
		return getAllowInvokeProperty().getValueAsString();
	}
	public void setAllowInvoke(String allow) {
		try {
			getAllowInvokeProperty().setValue(allow);
		} catch(PropertyException e) {}
	}
	/**
	 * The function's own AllowInvoke value is checked first; if it does not grant the user, the
	 * owning library's AllowInvoke property decides when it exists and has a non-null value,
	 * otherwise access is denied.
	 */
	public boolean isAllowInvoke(String user) {
		if (Project.isInvokeAllowed(getAllowInvoke(), user))
			return true;
		Property prop = _owner.getProperty(PROP_ALLOW_INVOKE);
		if (prop != null) {
			String value = prop.getValueAsString();
			if (value != null)
				return Project.isInvokeAllowed(value, user);
		}
		return false;
	}

	public VariableDefinition getVariables() {
		return _variables;
	}

    public String[] getCategoryNames() {
        return CATEGORY_NAMES;
    }

	public FunctionContext getFunctionContext() {
		return (FunctionContext)getContext();
	}
	/**
	 * Returning a FunctionContext here is what lets getFunctionContext cast the result of
	 * getContext.
	 */
	protected Context createContext() {
		return new FunctionContext(this);
	}

    public FunctionLib getOwnerLib() { return _owner; }
    void setOwnerLib(FunctionLib lib) {
         _owner = lib;
    }

	public Binder getOwnerBinder() { return getOwnerLib(); }


    /**
     * After the base clone, clones of the three count properties and of the variable definition
     * are added to the copy; init then hooks the copy's listeners to its own properties, and the
     * owner is cleared, so the copy is in no library until setOwnerLib is called.
     */
    protected void doClone(BaseHolder ret) {
        super.doClone(ret);

        CompositeFunction map = (CompositeFunction)ret;
        map.addProperty((Property)getMinInputProperty().clone());
        map.addProperty((Property)getMaxInputProperty().clone());
        map.addProperty((Property)getOutputProperty().clone());
		map._variables = (VariableDefinition)_variables.clone();

		map.init();
		map._owner = null;
    }

	/**
	 * Listeners are removed before the base release and before _variables is set to null, since
	 * removing them needs both the properties and the definition.
	 */
	protected void doRelease() {
	    getMaxInputProperty().removePropertyChangeListener(this);
	    getOutputProperty().removePropertyChangeListener(this);
		_variables.removeFieldDefinitionListener(this);

		super.doRelease();

		_variables = null;
		_owner = null;
	}


    /**
     * The early return lets the parser call this for several elements without rebuilding. Root
     * order matters because replaceModel keeps positions: input model is input slots, variables,
     * then the link-count option; output model is output slots, then the log item.
     */
    void prepareTable() {
		if (getInputModel() != null && getOutputModel() != null)
			return;
		MapperTableModel model;
		model = new MapperTableModel(true);
		MappingWrapper inputRoot = createInputRoot();
		model.add(inputRoot);

		MappingWrapper	propRoot = createPropertyRoot();
		model.add(propRoot);

		MappingWrapper optionRoot = createOptionRoot();
		model.add(optionRoot);

		setInputModel(model);

		model = new MapperTableModel(false);
		MappingWrapper outputRoot = createOutputRoot();
		model.add(outputRoot);

        model.add(new LogItem());
		setOutputModel(model);
    }

	/**
	 * Slots are numbered from 1: with a max input of 3 the children get serialize ids 1, 2 and 3
	 * and names that append the same number to the input label; a max of 0 gives an empty root.
	 */
	private MappingWrapper createInputRoot() {
		MappingWrapper inputRoot
				= new MappingWrapper(UI.MAPPING_INPUT);
		inputRoot.setSerializeId(ID_INPUT);
        inputRoot.setIcon(MappingIcons.ICON_FUNC_INPUT);
		int len = getMaxInputCount();
		for (int i = 0; i < len; i++) {
			Item item = new Item(UI.MAPPING_INPUT + Integer.toString(i+1),
					MappingIcons.ICON_FUNC_INPUT_VALUE);
			MappingItemWrapper in = new MappingItemWrapper(item);
			in.setSerializeId(Integer.toString(i+1));
			inputRoot.addChild(in);
		}
		return inputRoot;
	}

	/**
	 * One child per field of the variable definition, in definition order, each wrapping the field
	 * itself; no serialize id is set on these children.
	 */
	private MappingWrapper createPropertyRoot() {
		MappingWrapper	propRoot
				= new MappingWrapper(UI.LABEL_FUNCTION_VARIABLES);
		propRoot.setSerializeId(ID_PROPERTY);
		propRoot.setIcon(MappingIcons.ICON_FUNC_PROPERTY);

		int len = _variables.size();
		for (int i = 0; i < len; i++) {
			MappingItemWrapper prop
					= new MappingItemWrapper(_variables.getField(i));
			prop.setIcon(MappingIcons.ICON_PROPERTY);
			propRoot.addChild(prop);
		}
		return propRoot;
	}

	/**
	 * Fixed root with ids Function and LinkCount; it does not depend on any property, so nothing
	 * rebuilds it.
	 */
	private MappingWrapper createOptionRoot() {
		MappingWrapper	optionRoot = new MappingWrapper(UI.LABEL_INPUT_INFO);
		optionRoot.setSerializeId(ID_FUNCTION);
		optionRoot.setIcon(MappingIcons.ICON_SYSVAR);

		Item item = new Item(UI.LABEL_LINK_COUNT, MappingIcons.ICON_SYSVAR);
		MappingItemWrapper linkCount = new MappingItemWrapper(item);
		linkCount.setSerializeId(ID_LINK_COUNT);
		linkCount.setIcon(MappingIcons.ICON_SYSVAR);
		optionRoot.addChild(linkCount);
		return optionRoot;
	}

	/**
	 * Built like the input root but from the output count, e.g. an output count of 2 gives
	 * children with ids 1 and 2.
	 */
	private MappingWrapper createOutputRoot() {
		MappingWrapper outputRoot
				= new MappingWrapper(UI.MAPPING_OUTPUT);
		outputRoot.setSerializeId(ID_OUTPUT);
        outputRoot.setIcon(MappingIcons.ICON_FUNC_OUTPUT);
		int len = getOutputCount();
		for (int i = 0; i < len; i++) {
			Item item = new Item(UI.MAPPING_OUTPUT + Integer.toString(i+1),
					MappingIcons.ICON_FUNC_OUTPUT_VALUE);
			MappingItemWrapper in = new MappingItemWrapper(item);
			in.setSerializeId(Integer.toString(i+1));
			outputRoot.addChild(in);
		}
		return outputRoot;
	}


	/**
	 * Event ids not listed are ignored. The listed ids rebuild the variable root from the current
	 * definition and merge with bId true, while count changes pass false.
	 */
	public void fieldChanged(FieldDefinitionEvent e) {
        switch (e.getId()) {
            // a rename only needs a repaint
            case 1:
        		getInputModel().fireTableChanged(false);
                break;

            // structural changes rebuild the variable root
            case 3:
            case 4:
            case 5:
            case 6:
			case 9:
        		MappingWrapper oldRoot
        				= getInputModel()
        							.getTopLevelItemEx(ID_PROPERTY);
        		MappingWrapper newRoot = createPropertyRoot();
        		replaceModel(getInputModel(), oldRoot, newRoot, true);
        		break;
        }
	}


	/**
	 * Only the max-input and output properties carry this listener, so any event not for max input
	 * is treated as an output change. For example, raising output from 1 to 2 replaces the Out
	 * root with one holding slots 1 and 2.
	 */
	public void propertyChanged(PropertyChangeEvent e) {
		if (e.getProperty() == getMaxInputProperty()) {
    		MappingWrapper oldRoot
    				= getInputModel()
    							.getTopLevelItemEx(ID_INPUT);
    		MappingWrapper newRoot = createInputRoot();
    		replaceModel(getInputModel(), oldRoot, newRoot, false);
		} else {
    		MappingWrapper oldRoot
    				= getOutputModel()
    							.getTopLevelItemEx(ID_OUTPUT);
    		MappingWrapper newRoot = createOutputRoot();
    		replaceModel(getOutputModel(), oldRoot, newRoot, false);
		}
    }


	/**
	 * Rejects counts below a lower bound: max input may not drop under the current min input, and
	 * output may not drop under 1, so with min input 2 a new max of 1 is vetoed. The new value is
	 * read as a Long, the type the constructor sets.
	 */
	public void propertyChanging(PropertyChangeEvent e)
						throws PropertyChangeVetoException {
		int min = (e.getProperty() == getMaxInputProperty()) ?
					getMinInputCount() : 1;
		int n = ((Long)e.getNewValue()).intValue();
		if (n < min)
			throw new PropertyChangeVetoException();
	}

	/**
	 * Merging runs only when the old root has mappings; a failed merge still replaces the root but
	 * posts a warning. The new root takes the old root's index in the top-level list, so root
	 * order is kept.
	 */
	private void replaceModel(MapperTableModel model,
							  MappingWrapper oldRoot, MappingWrapper newRoot,
							  boolean bId) {
		if (FlowMapperUtil.isMapped(oldRoot)) {
			boolean bOK = FlowMapperUtil.mergeField(oldRoot, newRoot,
										bId, true, true);
			if (!bOK)
				postWarningMessage();
		}

		List list = model.getTopLevelItemList();
		list.set(list.indexOf(oldRoot), newRoot);
		model.replaceList(list);
	}

	/**
	 * The message text is formatted with the function's name; double-clicking the message makes
	 * this function's context current in the application.
	 */
	private void postWarningMessage() {
		final Application app = Application.getInstance();
		String text = BuilderInfo.getInstance()
						.getFormatString(2266 , getName());
		Message msg = new Message(text, 2) {
			public void doubleClick(MouseEvent e) {
				app.setCurrentContext(CompositeFunction.this.getContext());
			}
		};
		app.postMessage(msg);
	}


	/**
	 * Minimal MappingItem for the numbered slots and the link-count entry: id, name and display
	 * name are all the given name, and it is always visible and serialized.
	 */
	private static class Item implements MappingItem {
		private String _name;
		private Icon _icon;

		public Item(String name, Icon icon) {
			_name = name;
			_icon = icon;
		}

		public String getId() {
			return getName();
		}
		public String getName() {
			return _name;
		}
		public String getDisplayName() {
			return getName();
		}
		public int getMappingType() {
			return 3;
		}
		public boolean isVisible() {
			return true;
		}
		public boolean isIgnoreSerialize() {
			return false;
		}
		public Icon getIcon() {
			return _icon;
		}

	}

}
