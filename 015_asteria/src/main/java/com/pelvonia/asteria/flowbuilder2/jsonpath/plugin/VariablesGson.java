package com.pelvonia.asteria.flowbuilder2.jsonpath.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Carries the variable list between sender and processor as Gson JSON. Gson uses the field names
 * as JSON keys, so renaming a field changes the wire format on both sides.
 */
public class VariablesGson {
    private List<VariableGson> variables = new ArrayList<>();
    public VariablesGson() {
    }
    public void add(VariableGson variable) {
    	variables.add(variable);
    }
    public List<VariableGson> getList() {
    	// Callers get a read-only view; add is the only way to change the list.
    	return Collections.unmodifiableList(variables);
    }

    public static class VariableGson {
		String name;
		String type;
		String value;
	
		public VariableGson(String nameStr, String typeStr, String valueStr) {
			this.name = nameStr;
			this.type = typeStr;
			this.value = valueStr;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getValue() {
			return value;
		}

	}
}
