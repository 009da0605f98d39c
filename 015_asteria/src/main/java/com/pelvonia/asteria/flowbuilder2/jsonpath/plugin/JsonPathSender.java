/*
 * Sends a JsonPath evaluation from the builder to the plugin side and unpacks the answer. evaluate
 * puts the JSON, the expression and the variables, serialized with Gson, into a request named
 * after the context's component. It reads the resolved expression and the result back by the
 * shared response indexes.
 */
package com.pelvonia.asteria.flowbuilder2.jsonpath.plugin;

import com.google.gson.Gson;
import com.pelvonia.asteria.flowbuilder2.plugincall.Context;
import com.pelvonia.asteria.flowbuilder2.plugincall.Sender;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;

import java.io.IOException;

public class JsonPathSender extends Sender {

	public JsonPathSender(Context context) {
		super(context);
		context.getComponentName();
	}

	/**
	 * The request keys match those JsonPathProcessor reads, and the VARIABLES string must be Gson
	 * output of VariablesGson for the processor to decode it.
	 */
	public JsonPathResult evaluate(String json, String jsonPath, VariableDefinition variableDefinition) throws IOException {
		PluginRequest request = new PluginRequest(_context.getComponentName());

		request.setParamString("method.name", "evaluate");
		request.setParamString(JsonPathPluginCommons.JSON, json);
		request.setParamString(JsonPathPluginCommons.JSON_PATH, jsonPath);

		VariablesGson variablesGson = getVariablesGson(variableDefinition);
		Gson gson = new Gson();
		request.setParamString(JsonPathPluginCommons.VARIABLES, gson.toJson(variablesGson));

		// Expects at least RESPONSE_SIZE items, as built by JsonPathProcessor.process.
		String[] responseItems = send(request).getItems();
		return new JsonPathResult(responseItems[JsonPathPluginCommons.JSON_PATH_INDEX]
				, responseItems[JsonPathPluginCommons.RESULT_INDEX]);
	}


	public record JsonPathResult(String jsonPath, String result) {}

	public VariablesGson getVariablesGson(VariableDefinition variableDefinition) {
		VariablesGson variables = new VariablesGson();
		// A null definition yields an empty variable list rather than no parameter.
		if(variableDefinition == null) {
			return variables;
		}
		
		for(Field field : variableDefinition.getFieldList()) {
			VariablesGson.VariableGson variableGson = getVariableGson((Variable) field);
			variables.add(variableGson);
		}
		return variables;
	}

	private VariablesGson.VariableGson getVariableGson(Variable var) {
		String name = var.getName();
		String type = var.getType().toString();
		// Each variable's type and value are sent as strings; the processor rebuilds the value
		// with Value.strToType.
		String value = var.getDefaultValue().strValue();

		return new VariablesGson.VariableGson(name, type, value);
	}
}
