/*
 * Branches a flow on a property of the preceding component. execute reads the property named by
 * PropertyName from the component Utility.getPreviousComponent returns, matches its string form
 * against Pattern, and sends the unchanged input stream to the output chosen by the result. A
 * dotted name selects an entry of a category property, and a plain property carrying the full
 * dotted name is the fallback. The inner Compiler repeats this lookup at compile time, and init
 * must run before execute so the pattern carries CaseSensitive.
 */
package com.pelvonia.asteria.flowlibrary2.component.branch;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.IgnoreByGetPrevious;
import com.pelvonia.asteria.flowlibrary2.component.SimpleBranchComponent;
import com.pelvonia.asteria.flowlibrary2.component.Utility;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.CategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.RegExpProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.flowlibrary2.property.ValueProperty;
import com.pelvonia.asteria.value.Value;

public class BranchByComponentPropertyComponent extends SimpleBranchComponent
	implements IgnoreByGetPrevious {

	/**
	 * The message code is kept as a string for ComponentExceptionByMessageCode; the compiler
	 * parses it to an int for onComponentError.
	 */
	private static final String PROPERTY_NOT_FOUND = "1";

	public static final String COMPONENT_NAME = "BranchByComponentProperty";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public String getLicenseStr() {
		return "plan-coreplus";
	}

	private StringProperty _propertyNameProp = new StringProperty("PropertyName", true, true);
	private BooleanProperty _caseSensitiveProp = new BooleanProperty("CaseSensitive", true, false ,true);
	private RegExpProperty _patternProp = new RegExpProperty("Pattern", true, true);

	public BranchByComponentPropertyComponent() {
		super(1023, 1023, 1023);
		_patternProp.setMultiLine(true);
		registerProperty(_propertyNameProp);
		registerProperty(_caseSensitiveProp);
		registerProperty(_patternProp);
	}

	public void init(ExecuteContext context) throws FlowException {
		// Copies the CaseSensitive setting into the pattern once per run, before execute matches
		// with it.
		_patternProp.setCaseSensitive(_caseSensitiveProp.booleanValue());
	}

	/**
	 * 入力ストリームは変更せず、次のコンポーネントに渡します。
	 * @param context	実行時コンテキスト
	 * @return true固定
	 * @throws FlowException
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		String propName = _propertyNameProp.strValue();
		Component c = Utility.getPreviousComponent(this);
		
		if (c == null) {
			throw new ComponentExceptionByMessageCode(this, PROPERTY_NOT_FOUND, propName);
		}
		
		String propValue = null;
		// Only the first dot splits the name, so "Csv.Field.Name" looks up category "Csv" and
		// entry "Field.Name".
		int idx = propName.indexOf('.');
		
		if (idx == -1) {
			// そのままプロパティ名で取り出し
			propValue = getSimplePropertyValue(c, propName);
			
		} else {
			// カテゴリ名を取り出し
			propValue = getCategoryPropertyValue(c,
				propName.substring(0, idx), propName.substring(idx + 1));
			if (propValue == null) {
				// 失敗した場合、丸ごとプロパティ名で取り出し
				propValue = getSimplePropertyValue(c, propName);
			}
		}
		if (propValue == null) {
			throw new ComponentExceptionByMessageCode(this, PROPERTY_NOT_FOUND, propName);
		}
		
		// The pattern is multi-line, as set in the constructor; the result only picks which output
		// receives the same input stream.
		boolean ret = _patternProp.match(propValue);
		setOutputStream(ret, getInputConnector().getStream());
		if (context.isDebugInfoEnabled()) {
			context.debugInfo(propName + "(" + _patternProp.strValue() + "): " + ret);
		}
		return true;
	}
	
	/**
	 * Returns null when the component has no such property; a ValueProperty yields its value's
	 * string, and any other property yields its toString form.
	 */
	private static String getSimplePropertyValue(Component c, String propName) {
		Property prop = c.getProperty(propName);
		if (prop == null) {
			return null;
		}
		if (prop instanceof ValueProperty) {
			return ((ValueProperty)prop).getValue().strValue();
		} else {
			return prop.toString();
		}
	}

	/**
	 * Returns null when the property is missing, is not a CategoryProperty, or has no entry named
	 * valueName, which lets execute fall back to the plain lookup.
	 */
	private static String getCategoryPropertyValue(Component c, String propName, String valueName) {
		Property prop = c.getProperty(propName);
		if (prop == null) {
			return null;
		}
		if (prop instanceof CategoryProperty) {
			Value v = ((CategoryProperty)prop).getValue(valueName);
			return (v == null)? null : v.strValue();
		} else {
			return null;
		}
	}

	protected ComponentCompiler getCompiler() {
		return new Compiler();
	}

	private class Compiler extends ComponentCompiler {

		public Compiler() {
			super(BranchByComponentPropertyComponent.this);
		}

		/**
		 * Runs the same lookups execute relies on and reports PROPERTY_NOT_FOUND with the name
		 * that could not be resolved.
		 */
		protected void postCompile() {
			String propName = _propertyNameProp.strValue();
			Component c = Utility.getPreviousComponent(BranchByComponentPropertyComponent.this);
			
			if (c == null) {
				onComponentError(Integer.parseInt(PROPERTY_NOT_FOUND), propName);
			}
			
			int idx = propName.indexOf('.');
			if (idx == -1) {
				if (c.getProperty(propName) == null) {
					onComponentError(Integer.parseInt(PROPERTY_NOT_FOUND), propName);
				}
			} else {
				String p1 = propName.substring(0, idx);
				String p2 = propName.substring(idx + 1);
				// As at runtime, a plain property with the whole dotted name is accepted too.
				if (c.getProperty(propName) == null) {
					Property prop = c.getProperty(p1);
					if (!(prop instanceof CategoryProperty)) {
						// When the whole dotted name is not a property, the part before the dot
						// must be a CategoryProperty; if it is not, only that part is reported,
						// while a missing entry reports the full name.
						onComponentError(Integer.parseInt(PROPERTY_NOT_FOUND), p1);
					} else if (((CategoryProperty)prop).getValue(p2) == null) {
						onComponentError(Integer.parseInt(PROPERTY_NOT_FOUND), propName);
					}
				}
			}
		}
	}

}
