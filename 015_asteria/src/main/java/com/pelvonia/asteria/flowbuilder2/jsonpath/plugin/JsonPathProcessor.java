/*
 * Runs the plugin-side JsonPath evaluation for a single request. The constructor reads the JSON
 * text, the expression and the Gson-encoded variables, and groups the variables into a provider
 * keyed by name prefix. process then substitutes those variables into the expression and evaluates
 * it against the JSON. It returns both the resolved expression and the result.
 */
package com.pelvonia.asteria.flowbuilder2.jsonpath.plugin;

import com.google.gson.Gson;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.plugincall.Processor;
import com.pelvonia.asteria.util.jsonpath.JsonPathUtil;
import com.pelvonia.asteria.util.xml.VariableProvider;
import com.pelvonia.asteria.util.xml.VariableProviderByMapable;
import com.pelvonia.asteria.value.Mapable;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.asteria.value.VariableList;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class JsonPathProcessor implements Processor {

	private static final String NAME_SEPARATOR = ".";
	private static final String NAME_SEPARATOR_REGEX = Pattern.quote(NAME_SEPARATOR);

    private String _jsonPath;
    private String _json;
    private VariableProvider _variableProvider;
	
	public JsonPathProcessor(PluginRequest request) throws FlowException {
        _json = request.getParamString(JsonPathPluginCommons.JSON);
        _jsonPath = request.getParamString(JsonPathPluginCommons.JSON_PATH);

        _variableProvider = getVariableProvider(request.getParamString(JsonPathPluginCommons.VARIABLES));
	}

	/**
	 * Decodes the VariablesGson JSON written by JsonPathSender and registers one VariableList per
	 * prefix, so the expression can refer to a variable as prefix plus name.
	 */
	private VariableProvider getVariableProvider(String variablesJson) throws FlowException {
		Gson gson = new Gson();
		VariablesGson variables = gson.fromJson(variablesJson, VariablesGson.class);

		Map<String, VariableList> variableListMap = new HashMap<>();
		for(VariablesGson.VariableGson variable : variables.getList()) {
			// 변수명을 '.'을 기준으로 나눔
			// 3개면 앞의 두 개, 2개면 첫 번째를 접두어로 사용하고 나머지는 건너뜀
			String[] fullname = variable.getName().split(NAME_SEPARATOR_REGEX);
			String prefix;
			String name;
			// Example: "a.b.c" gives prefix "a.b" and name "c". "a.b" gives prefix "a" and name
			// "b". Names with one part or more than three parts are silently skipped.
			if(fullname.length == 3) {
				prefix = fullname[0] + NAME_SEPARATOR + fullname[1];
				name = fullname[2];
			} else if(fullname.length == 2) {
				prefix = fullname[0];
				name = fullname[1];
			} else {
				continue;
			}

			VariableList list;
			// Variables sharing a prefix go into the same list, e.g. "v.x" and "v.y" both land
			// under "v".
			if(!variableListMap.containsKey(prefix)) {
				list = new VariableList();
				variableListMap.put(prefix, list);
			} else {
				list = variableListMap.get(prefix);
			}

			try {
				// Rebuilds the typed value from the type name and string sent by the builder. A
				// conversion failure aborts the whole request as a FlowException.
				Value value = new Value(Value.strToType(variable.getType()), variable.getValue());
				list.putValue(name, value);
			} catch(ValueConvertException e) {
				throw new FlowException(e);
			}
		}

		VariableProviderByMapable variableProvider = new VariableProviderByMapable();
		for(Map.Entry<String, VariableList> entry : variableListMap.entrySet()) {
			variableProvider.addMapable(entry.getKey(), (Mapable) entry.getValue());
		}
		return variableProvider;
	}

    @Override
    public PluginResponse process() throws Exception {
		// The resolved expression is computed first and stored, because the evaluation uses it and
		// the caller receives it alongside the result.
		JsonPathUtil util = new JsonPathUtil();
		util.setVariableProvider(_variableProvider);
		
		String[] response = new String[JsonPathPluginCommons.RESPONSE_SIZE];
		// jsonPath에 존재하는 변수를 실제 값으로 변환
		response[JsonPathPluginCommons.JSON_PATH_INDEX] = util.applyVariablesToExpr(_jsonPath);
        // 변환한 jsonPath를 적용해 json값을 검색
		response[JsonPathPluginCommons.RESULT_INDEX] = util.evaluate(_json, response[JsonPathPluginCommons.JSON_PATH_INDEX]);
        return new PluginResponse(response);
    }

	@Override
	public void terminate() {
		//Do Nothing.
	}
    
}
