/*
 * Branches a flow on the exception state left by the preceding component and passes the input
 * stream unchanged to the true or false output. BranchBy chooses the test. ByString matches the
 * previous component's exception string against MessagePattern, and ByCode compares ExceptionCode
 * with the last exception's error code. ByType compares ExceptionType with the name of the
 * exception property whose state equals the exception's state. With no exception recorded, every
 * mode takes the false output, and init must run before execute so the pattern carries
 * CaseSensitive.
 */
package com.pelvonia.asteria.flowlibrary2.component.branch;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.IgnoreByGetPrevious;
import com.pelvonia.asteria.flowlibrary2.component.SimpleBranchComponent;
import com.pelvonia.asteria.flowlibrary2.component.Utility;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.EnumProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.PropertyException;
import com.pelvonia.asteria.flowlibrary2.property.PropertyType;
import com.pelvonia.asteria.flowlibrary2.property.RegExpProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

public class BranchByExceptionComponent extends SimpleBranchComponent
	implements IgnoreByGetPrevious {

	private static final int PROPERTY_NOT_FOUND = 1;
	
	/**
	 * These indexes follow the order in which the constructor adds ByString, ByType and ByCode to
	 * the BranchBy enumeration.
	 */
	private static final int IDX_BY_STRING = 0;
	private static final int IDX_BY_TYPE = 1;
	private static final int IDX_BY_CODE = 2;

	public static final String COMPONENT_NAME = "BranchByException";

	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public String getLicenseStr() {
		return "plan-coreplus";
	}

	private EnumProperty _branchByProp = new EnumProperty("BranchBy", true, false, "ByString");
	private StringProperty _codeProp = new StringProperty("ExceptionCode", false, false);
	private StringProperty _typeProp = new StringProperty("ExceptionType", false, false);
	private BooleanProperty _caseSensitiveProp = new BooleanProperty("CaseSensitive", false, false ,true);
	private RegExpProperty _patternProp = new RegExpProperty("MessagePattern", false, true, ".*");

	public BranchByExceptionComponent() {
		super(1023, 1023, 1023);
		_patternProp.setSingleLine(true);
		_branchByProp.addEnumeration("ByString");
		_branchByProp.addEnumeration("ByType");
		_branchByProp.addEnumeration("ByCode");
		registerProperty(_branchByProp);
		registerProperty(_codeProp);
		registerProperty(_typeProp);
		registerProperty(_caseSensitiveProp);
		registerProperty(_patternProp);
	}

	public void init(ExecuteContext context) throws FlowException {
		_patternProp.setCaseSensitive(_caseSensitiveProp.booleanValue());
	}

	/**
	 * 入力ストリームは変更せず、次のコンポーネントに渡します。
	 * @param context	実行時コンテキスト
	 * @return true固定
	 * @throws FlowException
	 */
	public boolean execute(ExecuteContext context) throws FlowException {
		Component c = Utility.getPreviousComponent(this);
		String exMsg = c.getExceptionString();
		// The previous component's exception string is copied onto this component before
		// branching, whichever mode is chosen.
		setExceptionString(exMsg);
		
		int idx = _branchByProp.getIndex();
		boolean ret = false;
		// 例外発生がある場合のみ処理します
		if (idx == IDX_BY_STRING) {
			if (exMsg != null) {
				ret = _patternProp.match(exMsg);
			}
		} else {
			FlowException ex = c.getLastException();
			if (ex != null) {
				if (idx == IDX_BY_CODE) {
					String code = ex.getErrorCode();
					// An exception without an error code gives false, since equals with null is
					// false.
					ret = _codeProp.strValue().equals(code);
				} else {
					String propName = getExceptionPropertyName(c, ex);
					ret = _typeProp.strValue().equals(propName);
				}
			}
		}
		setOutputStream(ret, getInputConnector().getStream());
		if (context.isDebugInfoEnabled()) {
			context.debugInfo(_branchByProp.strValue() + ": " + ret);
		}
		return true;
	}

	/**
	 * Scans properties in index order. The first exception property whose state equals the
	 * exception's state returns its name, and a state-0 one is kept as the fallback. With neither,
	 * the literal "Exception" is returned. For example, with "Exception" at state 0 and "Timeout"
	 * at state 2, state 2 gives "Timeout" and state 5 gives "Exception".
	 */
	private static String getExceptionPropertyName(Component c, FlowException e) {
		ExceptionProperty defaultProp = null;
		for (int i = 0; i < c.getPropertyCount(); i++) {
			Property prop = c.getProperty(i);
			if (prop.getType() == PropertyType.EXCEPTION) {
				ExceptionProperty exProp = (ExceptionProperty)prop;
				if (exProp.getState() == 0) {
					defaultProp = exProp;
				}
				if (exProp.getState() == e.getState()) {
					return exProp.getName();
				}
			}
		}
		return (defaultProp == null)? "Exception" : defaultProp.getName();
	}

	protected ComponentCompiler getCompiler() {
		return new Compiler();
	}

	private class Compiler extends ComponentCompiler {

		public Compiler() {
			super(BranchByExceptionComponent.this);
		}

		protected void postCompile() {
			try {
				int idx = _branchByProp.getIndex();
				// Index 1 is ByType, and only that mode is checked here, against the previous
				// component's property names.
				if (idx == 1) {
					Component c = Utility.getPreviousComponent(BranchByExceptionComponent.this);
					if (c == null) {
						onComponentError(PROPERTY_NOT_FOUND, _typeProp.strValue());
					}
					if (c.getProperty(_typeProp.strValue()) == null) {
						onComponentError(PROPERTY_NOT_FOUND, _typeProp.strValue());
					}
				}
			} catch (PropertyException e) {
				// If a property value cannot be read at compile time, the check is skipped without
				// reporting anything.
				return;
			}
			
		}
	}

}
