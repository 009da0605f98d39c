/*
 * Produces an identifier string while taking no inputs. Each call creates a fresh instance of the
 * utility UUID class and formats it with the Separator property and the UpperCase flag, so nothing
 * is generated once and reused across executions.
 */
package com.pelvonia.asteria.flowlibrary2.mapper.string;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.value.Value;

/**
 * UUID関数を表すクラスです。
 */
public class UUID extends Function {

	private static final String FUNCTION_NAME = "UUID";

	private static final String PROPERTY_SEPARATOR = "Separator";
	private static final String PROPERTY_UPPER_CASE = "UpperCase";

	public String getFunctionName() {
		return FUNCTION_NAME;
	}

	protected void internalInit() {
		registProperty(PROPERTY_SEPARATOR, Value.TYPE_STRING, false);
		registProperty(PROPERTY_UPPER_CASE, Value.TYPE_BOOLEAN, false);
	}

	public boolean checkInputCount() {
        return getInputList().size() == 0;
    }

	public void execute(ExecuteContext context, Value in[], Value out) throws MapperException {

		com.pelvonia.asteria.util.uuid.UUID uuid = new com.pelvonia.asteria.util.uuid.UUID();
		String separatorProp = getPropertyString(PROPERTY_SEPARATOR);
		boolean buppercase = getPropertyBoolean(PROPERTY_UPPER_CASE);
		out.setValue(uuid.toString(separatorProp, buppercase));
	}
}
