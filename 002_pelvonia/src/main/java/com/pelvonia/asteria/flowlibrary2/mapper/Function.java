/*
 * Base class for mapper functions, nodes that compute an output Value from the Values of their
 * input items. getValue pulls each input's value and calls the subclass's execute with the context
 * stored by init, then caches the result until clear resets the flag. Properties are set as text
 * and converted by the PropertyInfo list, which the manager attaches or the subclass registers in
 * internalInit. Property getters fall back to a registered default and then to empty or zero
 * values; the positional overloads prefer an input value over the property. Messages and
 * parameters come from the engine's FunctionManager under the registered name.
 */
package com.pelvonia.asteria.flowlibrary2.mapper;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.compile.AbstractCompiler;
import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.license.LicenseException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.resource.MessageUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Function extends MappingItem {
	/**
	 * Returned by getMaxInputCount to mean there is no upper limit on the number of inputs.
	 */
	public static final int LINK_UNBOUNDED = -1;

	private List<MappingItem> _inputList = new ArrayList<MappingItem>();
	private Map<String, Value> _propertyMap = new HashMap<String, Value>();
	private Value _value = new Value(Value.TYPE_STRING);
	private boolean _executed = false;
	private List<PropertyInfo> _propertyList = null;
	private ExecuteContext _context = null;
	private String _registeredName = null;
	private User _owner = null;
	private String _baseDir = null;

	public Function() {
		// mapping item type of a function
		super(2);
	}

	public int hashCode() {
		return getType() * this.getName().hashCode();
	}

	public void clear() {
		// Only the cache flag is reset; the next getValue recomputes into the same Value object.
		this._executed = false;
	}

	public abstract String getFunctionName();

	protected abstract void internalInit();

	public boolean checkInputCount() {
		int cnt = getInputList().size();
		int min = getMinInputCount();
		int max = getMaxInputCount();
		// With the defaults of min 1 and max 1, exactly one input passes; with min 1 and
		// LINK_UNBOUNDED, zero inputs fail and any count from 1 up passes.
		if (cnt < min) {
			return false;
		}
		if (max != LINK_UNBOUNDED && cnt > max) {
			return false;
		}
		return true;
	}

	public int getMinInputCount() {
		return 1;
	}

	public int getMaxInputCount() {
		return 1;
	}

	public abstract void execute(ExecuteContext context, Value[] in, Value out) throws MapperException;

	public Value getValue() throws MapperException {
		if (this._executed) {
			return this._value;
		}

		// Inputs are read in list order, and each read may compute its own upstream items before
		// this function runs.
		Value[] in = new Value[_inputList.size()];
		for (int i = 0; i < _inputList.size(); i++) {
			MappingItem item = _inputList.get(i);
			in[i] = item.getValue();
		}

		try {
			// execute writes into the same _value on every run. A MapperException is tagged with
			// this item so the failing node can be reported, and it leaves _executed false, so a
			// later getValue tries again.
			execute(this._context, in, this._value);
		} catch (MapperException e) {
			e.setCurrentItem(this);
			throw e;
		}
		this._executed = true;
		return this._value;
	}

	// ------------------------------
	// メソッド
	// ------------------------------
	public void addInput(MappingItem item) {
		this._inputList.add(item);
	}

	protected PropertyInfo getPropertyInfo(String name) {
		if (this._propertyList == null) {
			return null;
		}

		for (int i = 0; i < this._propertyList.size(); i++) {
			PropertyInfo ret = this._propertyList.get(i);
			if (ret.getName().equals(name)) {
				return ret;
			}
		}

		return null;
	}

	public void setProperty(String name, String value) throws CompileException {
		PropertyInfo info = getPropertyInfo(name);
		if (info == null) {
			// Unregistered names keep the raw string as the value. Registered names are converted
			// to the declared type, and a failed conversion becomes compile error 2035 carrying
			// the name and the value.
			this._propertyMap.put(name, new Value(value));
		} else {
			try {
				this._propertyMap.put(name, new Value(info.getType(), value));
			} catch (ValueConvertException e) {
				throw new CompileException(2035, name, value);
			}
		}
	}

	public List<MappingItem> getInputList() {
		return this._inputList;
	}

	protected Map<String, Value> getPropertyMap() {
		return this._propertyMap;
	}

	protected void registProperty(String name, Value.Type type, boolean required) {
		registProperty(name, type, required, null);
	}

	protected void registProperty(String name, Value.Type type, boolean required, Value def) {
		if (this._propertyList == null) {
			this._propertyList = new ArrayList<PropertyInfo>();
		}

		this._propertyList.add(new PropertyInfo(name, type, required, def));
	}

	List<PropertyInfo> getPropertyList() {
		return this._propertyList;
	}

	void setPropertyList(List<PropertyInfo> list) {
		this._propertyList = list;
	}

	String getRegisteredName() {
		return this._registeredName;
	}

	void setRegisteredName(String name) {
		this._registeredName = name;
	}

	public List<PropertyInfo> getPropertyListEx() {
		// Each call runs internalInit first, so the returned list reflects what the subclass
		// registers there.
		internalInit();
		return this._propertyList;
	}

	public Object clone() {
		Function ret = (Function) super.clone();
		// The copy starts with an empty input list, sized like the original's, so its inputs must
		// be added again. It also gets its own copy of the output Value, so results are not
		// shared. Other fields are left as super.clone returns them.
		ret._inputList = new ArrayList<MappingItem>(this._inputList.size());
		ret._value = new Value(this._value);
		return ret;
	}

	public void init(MapperComponent mapper, ExecuteContext context) throws MapperException {
		// The context stored here is the one getValue passes to execute; term clears it again.
		this._context = context;
	}

	public void term(MapperComponent mapper, ExecuteContext context) {
		this._context = null;
	}

	public void setNullValue() {
		if (this._value != null) {
			this._value.setNull();
		}
	}

	public String getLicenseStr() {
		return null;
	}

	public void checkLicense() throws LicenseException {
	}

	public Value getProperty(String name) {
		Value ret = _propertyMap.get(name);
		// An explicitly set value wins; otherwise the registered default is returned, which may
		// itself be null.
		if (ret == null) {
			PropertyInfo info = getPropertyInfo(name);
			if (info != null) {
				return info.getDefault();
			}
		}
		return ret;
	}

	public Value getProperty(String name, Value[] in, int no) {
		// When an input exists at index no, that input's value overrides the property; for
		// example, with two inputs, no=2 falls back to the named property.
		return in.length > no ? in[no] : getProperty(name);
	}

	public String getPropertyString(String name) {
		Value v = getProperty(name);
		// A missing property with no default reads as an empty string; the numeric and boolean
		// getters below likewise give 0, 0.0 and false.
		return v == null ? "" : v.strValue();
	}

	public String getPropertyString(String name, Value[] in, int no) {
		return in.length > no ? in[no].strValue() : getPropertyString(name);
	}

	public long getPropertyInteger(String name) {
		Value v = getProperty(name);
		return v == null ? 0 : v.longValue();
	}

	public long getPropertyInteger(String name, Value[] in, int no) {
		return in.length > no ? in[no].longValue() : getPropertyInteger(name);
	}

	public double getPropertyDouble(String name) {
		Value v = getProperty(name);
		return v == null ? 0.0D : v.doubleValue();
	}

	public double getPropertyDouble(String name, Value[] in, int no) {
		return in.length > no ? in[no].doubleValue() : getPropertyDouble(name);
	}

	public boolean getPropertyBoolean(String name) {
		Value v = getProperty(name);
		return v == null ? false : v.booleanValue();
	}

	public boolean getPropertyBoolean(String name, Value[] in, int no) {
		return in.length > no ? in[no].booleanValue() : getPropertyBoolean(name);
	}

	/**
	 * A missing message yields "No message: " plus the key instead of null, so formatting still
	 * gets a string; so does a function run without the engine (the designer's test of a regular
	 * expression), which has not loaded the messages.
	 */
	protected String getMessage(String key) {
		String ret = FlowEngine.isInitialized() ? FlowEngine.getFunctionManager().getMessage(this.getRegisteredName(), key) : null;
		if (ret == null) {
			ret = "No message: " + key;
		}
		return ret;
	}

	protected String getMessage(String key, Object o1) {
		String message = getMessage(key);
		return MessageUtil.format(message, o1, null, null);
	}

	protected String getMessage(String key, Object o1, Object o2) {
		String message = getMessage(key);
		return MessageUtil.format(message, o1, o2, null);
	}

	protected String getMessage(String key, Object o1, Object o2, Object o3) {
		String message = getMessage(key);
		return MessageUtil.format(message, o1, o2, o3);
	}

	protected static String getMessageStatic(String name, String key) {
		// Unlike getMessage, this does not check FlowEngine.isInitialized, and the fallback text
		// includes the function name as well as the key.
		FunctionManager fm = FlowEngine.getFunctionManager();
		String ret = fm.getMessage(name, key);
		if (ret == null) {
			ret = "No message: " + name + "." + key;
		}
		return ret;
	}

	protected static String getMessageStatic(String name, String key, Object o1) {
		String message = getMessageStatic(name, key);
		return MessageUtil.format(message, o1, null, null);
	}

	protected static String getMessageStatic(String name, String key, Object o1, Object o2) {
		String message = getMessageStatic(name, key);
		return MessageUtil.format(message, o1, o2, null);
	}

	protected static String getMessageStatic(String name, String key, Object o1, Object o2, Object o3) {
		String message = getMessageStatic(name, key);
		return MessageUtil.format(message, o1, o2, o3);
	}

	protected String getParamString(String name) {
		// null is returned when the engine is not initialized; the typed getters below turn null
		// or unparsable text into 0, 0.0 or false.
		FunctionManager fm = FlowEngine.isInitialized() ? FlowEngine.getFunctionManager() : null;
		if (fm == null) {
			return null;
		}

		String param = fm.getParam(this.getRegisteredName(), name);
		return param;
	}

	protected long getParamInteger(String name) {
		String param = getParamString(name);
		if (param == null) {
			return 0L;
		}
		try {
			return Long.parseLong(param);
		} catch (NumberFormatException e) {
		}
		return 0L;
	}

	protected double getParamDouble(String name) {
		String param = getParamString(name);
		if (param == null) {
			return 0.0D;
		}
		try {
			return Double.parseDouble(param);
		} catch (NumberFormatException e) {
		}
		return 0.0D;
	}

	protected boolean getParamBoolean(String name) {
		String param = getParamString(name);
		if (param == null) {
			return false;
		}
		// Boolean.valueOf is true only for "true" in any letter case; any other text gives false.
		return Boolean.valueOf(param).booleanValue();
	}

	protected void postCompile(AbstractCompiler compiler) {
		try {
			// A MapperException from the subclass hook is reported to the compiler as error 2214,
			// with this function's name and the message, instead of propagating.
			postCompile();
		} catch (MapperException e) {
			compiler.onError(2214, getName(), e.getMessage());
		}
	}

	protected void postCompile() throws MapperException {
		return;
	}

	public User getOwner() {
		return this._owner;
	}

	public void setOwner(User user) {
		this._owner = user;
	}

	public String getBaseDirectory() {
		return this._baseDir;
	}

	public void setBaseDirectory(String directory) {
		this._baseDir = directory;
	}

	public MappingItem getSubItem(String name) {
		return null;
	}

	public String getFlowlibPath() {
		return PathManager.getSystemLibraryPath() + PathManager.separator + "flowlib";
	}
}
