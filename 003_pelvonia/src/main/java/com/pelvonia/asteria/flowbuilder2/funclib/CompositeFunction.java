/*
 * Models a user-defined function in a function library as a mapping holder that has input,
 * variable and output slots. The constructor registers four properties (minimum inputs, maximum
 * inputs, output count, allow-invoke) with defaults 1, 1, 1 and "", and it sets up a variable
 * definition. init() must then be called to attach listeners. After that, a change to the
 * max-input or output count rebuilds the matching root in the mapping table, and a variable change
 * refreshes or rebuilds the variable root. prepareTable() builds both table models lazily. A
 * rebuild moves existing mappings into the new root through replaceModel() and posts a warning
 * message if that merge fails.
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

public class CompositeFunction extends Mappings implements FieldDefinitionListener, PropertyChangeListener {

    // property name
    private static final String PROP_MAX_INPUT = "MaxInput";     //$NON-NLS-1$
    private static final String PROP_MIN_INPUT = "MinInput";  //$NON-NLS-1$
    private static final String PROP_OUTPUT = "Output";   //$NON-NLS-1$
    private static final String PROP_ALLOW_INVOKE = "AllowInvoke";  //$NON-NLS-1$

    // mapping id
    private static final String ID_INPUT = "In";    //$NON-NLS-1$
    private static final String ID_PROPERTY = "Prop";   //$NON-NLS-1$
    private static final String ID_OUTPUT = "Out";  //$NON-NLS-1$
    private static final String ID_FUNCTION = "Function"; //$NON-NLS-1$

    // system variable id
    private static final String ID_LINK_COUNT = "LinkCount";  //$NON-NLS-1$

    // category
    private static final String[] CATEGORY_NAMES = { "Function Properties" };  //$NON-NLS-1$

    /////////////////////////////////////////////////////////////////////////////
    //
    //  static methods
    //
    /////////////////////////////////////////////////////////////////////////////
    public static boolean isValidFunctionName(String name) {
        return BaseUtil.isValidName(name);
    }


    /**
     * The library's default metadata is checked first. Only when it has no child property of that
     * name do the four local property names map to their UI labels. Any other name is returned
     * unchanged, so the result is never null for a non-null name.
     */
    public static String getDisplayPropertyName(String propName) {
        Property prop = FunctionLib.getDefaultMetaData().getChildProperty(propName);
        if (prop != null)
            return prop.getDisplayName();

        if (PROP_MAX_INPUT.equals(propName))
            return UI.LABEL_MAX_INPUT;
        if (PROP_MIN_INPUT.equals(propName))
            return UI.LABEL_MIN_INPUT;
        if (PROP_OUTPUT.equals(propName))
            return UI.LABEL_OUTPUT;
        if (PROP_ALLOW_INVOKE.equals(propName))
            return UI.LABEL_ALLOW_INVOKE;

        return propName;
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    //  private member
    //
    /////////////////////////////////////////////////////////////////////////////
    private FunctionLib _owner;
    private VariableDefinition _variables;

    /////////////////////////////////////////////////////////////////////////////
    //
    //  constructor / destructor
    //
    /////////////////////////////////////////////////////////////////////////////
    public CompositeFunction(FunctionLib owner, String id, String name) {
        this(owner, id, name, null);
    }

    /**
     * Listeners are not attached here, so callers must invoke init() afterwards. When vd is null,
     * a new definition named "Function" is created with the access-specifier and read-only options
     * turned off.
     */
    public CompositeFunction(FunctionLib owner, String id, String name, VariableDefinition vd) {
        super(id, name, FunctionLib.getDefaultMetaData());

        _owner = owner;

        IntegerProperty minInput, maxInput, output;
        StringProperty allowInvoke;

        minInput = new IntegerProperty(PROP_MIN_INPUT);
        maxInput = new IntegerProperty(PROP_MAX_INPUT);
        output = new IntegerProperty(PROP_OUTPUT);
        allowInvoke = new StringProperty(PROP_ALLOW_INVOKE);

        minInput.setDisplayName(UI.LABEL_MIN_INPUT);
        maxInput.setDisplayName(UI.LABEL_MAX_INPUT);
        output.setDisplayName(UI.LABEL_OUTPUT);
        allowInvoke.setDisplayName(UI.LABEL_ALLOW_INVOKE);

        // Any PropertyException raised while setting these defaults is ignored, and the property
        // keeps whatever value it had.
        try {
            minInput.setValue(1L);
            maxInput.setValue(1L);
            output.setValue(1L);
            allowInvoke.setValue("");
        } catch (PropertyException ignored) {
        }

        addProperty(minInput);
        addProperty(maxInput);
        addProperty(output);
        addProperty(allowInvoke);

        if (vd == null) {
            vd = new VariableDefinition();
            vd.setName(ID_FUNCTION);
            vd.setUseAccessSpecifier(false);
            vd.setUseReadOnly(false);
        }

        _variables = vd;
    }

    @Override
    public boolean isLayerConditionEnabled() {
        return true;
    }

    /**
     * Only max-input, output and the variable definition get listeners. A change to the minimum
     * input count or to allow-invoke therefore never rebuilds the table. doRelease() removes the
     * same three listeners.
     */
    public void init() {
        getMaxInputProperty().addPropertyChangeListener(this);
        getOutputProperty().addPropertyChangeListener(this);
        _variables.addFieldDefinitionListener(this);
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    //  public accessor
    //
    /////////////////////////////////////////////////////////////////////////////
    private IntegerProperty getMinInputProperty() {
        return (IntegerProperty) getProperty(PROP_MIN_INPUT);
    }

    public int getMinInputCount() {
        return getMinInputProperty().intValue();
    }

    /**
     * Any PropertyException from setValue is swallowed, so the caller gets no signal that the
     * value was not applied.
     */
    public void setMinInputCount(int count) {
        try {
            getMinInputProperty().setValue(count);
        } catch (PropertyException ignored) {
        }
    }

    private IntegerProperty getMaxInputProperty() {
        return (IntegerProperty) getProperty(PROP_MAX_INPUT);
    }

    public int getMaxInputCount() {
        return getMaxInputProperty().intValue();
    }

    public void setMaxInputCount(int count) {
        try {
            getMaxInputProperty().setValue(count);
        } catch (PropertyException ignored) {
        }
    }

    private IntegerProperty getOutputProperty() {
        return (IntegerProperty) getProperty(PROP_OUTPUT);
    }

    public int getOutputCount() {
        return getOutputProperty().intValue();
    }

    public void setOutputCount(int count) {
        try {
            getOutputProperty().setValue(count);
        } catch (PropertyException ignored) {
        }
    }

    public StringProperty getAllowInvokeProperty() {
        return (StringProperty) getProperty(PROP_ALLOW_INVOKE);
    }

    public String getAllowInvoke() {
        return getAllowInvokeProperty().getValueAsString();
    }

    public void setAllowInvoke(String value) {
        try {
            getAllowInvokeProperty().setValue(value);
        } catch (PropertyException ignored) {
        }
    }

    /**
     * The function's own allow-invoke value is tried first. If it does not grant access, the owner
     * library's AllowInvoke property decides. The result is false when the library has no such
     * property or its value is null.
     */
    public boolean isAllowInvoke(String user) {
        // function level property가 있으면 이 값 사용
        if (Project.isInvokeAllowed(getAllowInvoke(), user))
            return true;

        // Class property 결정값 사용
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

    /////////////////////////////////////////////////////////////////////////////
    //
    //  override from BaseHolder
    //
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public String[] getCategoryNames() {
        return CATEGORY_NAMES;
    }

    public FunctionContext getFunctionContext() {
        return (FunctionContext) getContext();
    }

    @Override
    protected Context createContext() {
        return new FunctionContext(this);
    }

    public FunctionLib getOwnerLib() {
        return _owner;
    }

    /**
     * doClone() leaves the copy with no owner, and this package-private setter is how an owner is
     * assigned again.
     */
    void setOwnerLib(FunctionLib owner) {
        _owner = owner;
    }

    @Override
    public Binder getOwnerBinder() {
        return getOwnerLib();
    }

    /**
     * The copy receives cloned min-input, max-input and output properties and a cloned variable
     * definition. Its owner is cleared.
     */
    @Override
    protected void doClone(BaseHolder copy) {
        super.doClone(copy);

        CompositeFunction map = (CompositeFunction) copy;

        map.addProperty((Property) getMinInputProperty().clone());
        map.addProperty((Property) getMaxInputProperty().clone());
        map.addProperty((Property) getOutputProperty().clone());
        map._variables = (VariableDefinition) _variables.clone();
        // This must come after the properties and variables are assigned, because init() looks
        // them up to register the copy as their listener.
        map.init();

        map._owner = null;
    }

    /**
     * Listeners are removed before super.doRelease(), and the fields are nulled afterwards. Any
     * later call that reaches _variables or _owner will fail.
     */
    @Override
    protected void doRelease() {
        getMaxInputProperty().removePropertyChangeListener(this);
        getOutputProperty().removePropertyChangeListener(this);
        _variables.removeFieldDefinitionListener(this);

        super.doRelease();

        _variables = null;
        _owner = null;
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    //  mapping table
    //
    /////////////////////////////////////////////////////////////////////////////
    void prepareTable() {
        if (getInputModel() != null && getOutputModel() != null)
            return;

        MapperTableModel model = new MapperTableModel(true);
        model.add(createInputRoot());
        model.add(createPropertyRoot());
        model.add(createOptionRoot());
        setInputModel(model);

        model = new MapperTableModel(false);
        model.add(createOutputRoot());
        model.add(new LogItem());
        setOutputModel(model);
    }

    /**
     * One child is added per maximum input count. For example, a max of 3 gives items named
     * UI.MAPPING_INPUT plus "1", "2" and "3", with serialize ids "1", "2" and "3". The ids stay
     * stable when the count grows.
     */
    private MappingWrapper createInputRoot() {
        MappingWrapper inputRoot = new MappingWrapper(UI.MAPPING_INPUT);
        inputRoot.setSerializeId(ID_INPUT);
        inputRoot.setIcon(MappingIcons.ICON_FUNC_INPUT);

        final int len = getMaxInputCount();

        for (int i = 0; i < len; i++) {
            MappingItem item = new Item(UI.MAPPING_INPUT + Integer.toString(i + 1), MappingIcons.ICON_FUNC_INPUT_VALUE);
            MappingItemWrapper in = new MappingItemWrapper(item);
            in.setSerializeId(Integer.toString(i + 1));
            inputRoot.addChild(in);
        }

        return inputRoot;
    }

    /**
     * Each child wraps a variable field directly and gets no serialize id of its own. This root is
     * merged with byId set to true, while the input and output roots use false.
     */
    private MappingWrapper createPropertyRoot() {
        MappingWrapper propRoot = new MappingWrapper(UI.LABEL_FUNCTION_VARIABLES);
        propRoot.setSerializeId(ID_PROPERTY);
        propRoot.setIcon(MappingIcons.ICON_FUNC_PROPERTY);

        final int len = _variables.size();

        for (int i = 0; i < len; i++) {
            MappingItemWrapper prop = new MappingItemWrapper(_variables.getField(i));
            prop.setIcon(MappingIcons.ICON_PROPERTY);
            propRoot.addChild(prop);
        }

        return propRoot;
    }

    /**
     * The option root is serialized under the id "Function" and always holds a single LinkCount
     * system-variable item.
     */
    private MappingWrapper createOptionRoot() {
        MappingWrapper optionRoot = new MappingWrapper(UI.LABEL_INPUT_INFO);
        optionRoot.setSerializeId(ID_FUNCTION);
        optionRoot.setIcon(MappingIcons.ICON_SYSVAR);

        MappingItem item = new Item(UI.LABEL_LINK_COUNT, MappingIcons.ICON_SYSVAR);
        MappingItemWrapper linkCount = new MappingItemWrapper(item);
        linkCount.setSerializeId(ID_LINK_COUNT);
        linkCount.setIcon(MappingIcons.ICON_SYSVAR);

        optionRoot.addChild(linkCount);

        return optionRoot;
    }

    /**
     * This mirrors createInputRoot() but sizes the root from the output count. For example, an
     * output count of 2 yields children with serialize ids "1" and "2".
     */
    private MappingWrapper createOutputRoot() {
        MappingWrapper outputRoot = new MappingWrapper(UI.MAPPING_OUTPUT);
        outputRoot.setSerializeId(ID_OUTPUT);
        outputRoot.setIcon(MappingIcons.ICON_FUNC_OUTPUT);

        final int len = getOutputCount();

        for (int i = 0; i < len; i++) {
            MappingItem item = new Item(UI.MAPPING_OUTPUT + Integer.toString(i + 1), MappingIcons.ICON_FUNC_OUTPUT_VALUE);
            MappingItemWrapper in = new MappingItemWrapper(item);
            in.setSerializeId(Integer.toString(i + 1));
            outputRoot.addChild(in);
        }

        return outputRoot;
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    //  notifier
    //
    /////////////////////////////////////////////////////////////////////////////
    @Override
    public void fieldChanged(FieldDefinitionEvent e) {
    	// Event id 1 only calls fireTableChanged(false) on the input model. Ids 3, 4, 5, 6 and 9
    	// rebuild the whole variable root. All other ids are ignored.
    	switch(e.getId()) {
    	case 1 :
	    	getInputModel().fireTableChanged(false);
	    	break;
    	case 3 :
		case 4 :
		case 5 :
		case 6 :
		case 9 : {
			// rebuild the function variable tree
			MappingWrapper oldRoot = getInputModel().getTopLevelItemEx(ID_PROPERTY);
			MappingWrapper newRoot = createPropertyRoot();
			replaceModel(getInputModel(), oldRoot, newRoot, true);
			break;
		}
		default :
			break;
    	}
    }

    @Override
    public void propertyChanged(PropertyChangeEvent e) {
        // Only the max-input and output properties are registered through init(), so any event
        // that is not max-input is treated as the output property.
        if (e.getProperty() == getMaxInputProperty()) {
            MappingWrapper oldRoot = getInputModel().getTopLevelItemEx(ID_INPUT);
            MappingWrapper newRoot = createInputRoot();
            replaceModel(getInputModel(), oldRoot, newRoot, false);
        }
        else {
            MappingWrapper oldRoot = getOutputModel().getTopLevelItemEx(ID_OUTPUT);
            MappingWrapper newRoot = createOutputRoot();
            replaceModel(getOutputModel(), oldRoot, newRoot, false);
        }
    }

    @Override
    public void propertyChanging(PropertyChangeEvent e) throws PropertyChangeVetoException {
        // A new max-input value below the current minimum is vetoed, and a new output count is
        // vetoed below 1. For example, with a minimum of 2, setting max to 1 is rejected. The new
        // value is read as a Long, matching the long values used in the constructor.
        int min = e.getProperty() == getMaxInputProperty() ? getMinInputCount() : 1;
        int value = ((Long) e.getNewValue()).intValue();

        if (value < min)
            throw new PropertyChangeVetoException();
    }

    /**
     * A failed merge only posts a warning, and the new root still replaces the old one. The swap
     * keeps the root at its original index, so the top-level order set up by prepareTable() is
     * preserved. oldRoot must be in the list, because indexOf returning -1 makes List.set throw.
     */
    private void replaceModel(MapperTableModel model, MappingWrapper oldRoot, MappingWrapper newRoot, boolean byId) {
        if (FlowMapperUtil.isMapped(oldRoot)) {
            boolean isOk = FlowMapperUtil.mergeField(oldRoot, newRoot, byId, true, true);
            if (! isOk)
                postWarningMessage();
        }

        List list = model.getTopLevelItemList();
        list.set(list.indexOf(oldRoot), newRoot);
        model.replaceList(list);
    }

    /**
     * The message text comes from format string 2266 filled with the function name.
     * Double-clicking the posted message makes this function's context the current one in the
     * application.
     */
    private void postWarningMessage() {
        final Application app = Application.getInstance();
        String text = BuilderInfo.getInstance().getFormatString(2266, getName());
        Message msg = new Message(text, 2) {
            @Override
            public void doubleClick(MouseEvent e) {
                app.setCurrentContext(CompositeFunction.this.getContext());
            }
        };

        app.postMessage(msg);
    }

    /////////////////////////////////////////////////////////////////////////////
    //
    //  inner class
    //
    /////////////////////////////////////////////////////////////////////////////
    private static class Item implements MappingItem {
        private String _name;
        private Icon _icon;

        public Item(String name, Icon icon) {
            _name = name;
            _icon = icon;
        }

        @Override
        public String getId() {
            return getName();
        }

        @Override
        public String getName() {
            return _name;
        }

        @Override
        public String getDisplayName() {
            return getName();
        }

        @Override
        public int getMappingType() {
            return 3;
        }

        @Override
        public boolean isVisible() {
            return true;
        }

        @Override
        public boolean isIgnoreSerialize() {
            return false;
        }

        @Override
        public Icon getIcon() {
            return _icon;
        }
    } /* end static inner class */
}
