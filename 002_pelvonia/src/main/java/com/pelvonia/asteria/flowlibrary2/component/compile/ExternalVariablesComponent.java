/*
 * At setup time, reads the FilePath property, asks the flow's owning project for the external
 * variables known under that path, and attaches them to the flow. A lookup that returns null stops
 * setup with a CompileHelperException instead of adding anything, so later compile steps only see
 * variable sets that were actually found.
 */
package com.pelvonia.asteria.flowlibrary2.component.compile;

import com.pelvonia.asteria.flowengine2.compile.CompileHelperException;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.IndependentComponent;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

public class ExternalVariablesComponent extends IndependentComponent {
    /** ExternalVariables Component 名称 */
    public static final String COMPONENT_NAME = "ExternalVariables";
    private static final String EXTERNAL_VARIABLES_NOT_FOUND = "1";
    public String getComponentName() {
		return COMPONENT_NAME;
	}
    public String getLicenseStr() {
		return "plan-standard";
	}
    /** 外部変数のファイルパスプロパティ */
    private StringProperty _filePathProp = new StringProperty("FilePath");
	/**
	 * コンストラクタ。
	 */
	public ExternalVariablesComponent() {
		// Registration makes FilePath a configurable property of the component; setup reads its
		// string value as the lookup key.
		registerProperty(_filePathProp);
	}
    /* 外部変数セットアップ */
    @Override
    public void setup(Flow flow) throws CompileHelperException {
    	String filepath = _filePathProp.strValue();
		ExternalVariables externalVariables
			= flow.getOwnerProject().getExternalVariables(filepath);
		// Message code 1 is formatted with the path, so the error names the file that could not be
		// resolved.
		if (externalVariables == null) {
			throw new CompileHelperException(getMessage(EXTERNAL_VARIABLES_NOT_FOUND, filepath));
		}
		flow.addExternalVariables(externalVariables);
    }

}
