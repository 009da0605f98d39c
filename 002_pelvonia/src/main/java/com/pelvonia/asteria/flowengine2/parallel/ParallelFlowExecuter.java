/*
 * Flow executer for parallel runs that fills a run's external variables from a list given at
 * construction. setupExternalVariables walks the external-variable names in the context and uses
 * find to get the list entry with the same name. It then copies each of that entry's request
 * variables into the context's set of the same name.
 */
package com.pelvonia.asteria.flowengine2.parallel;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.execute.FlowExecuter;
import com.pelvonia.asteria.flowengine2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 병렬 처리용 플로우 실행자이다.
 * 
 */
public class ParallelFlowExecuter extends FlowExecuter{
	private List<ExternalVariables> _exvarsList = null;
	
	/**
	 * 생성자
	 * @param flow 실행할 플로우
	 * @param externalVariablesList 외부변수 리스트
	 */
	public ParallelFlowExecuter(Flow flow, List<ExternalVariables> externalVariablesList){
		super(flow);
		_exvarsList = externalVariablesList;
	}
	
	@Override
	protected void setupExternalVariables(ExecuteContext context) {
		
		Map<String, ExternalVariables> exmap = context.getExternalVariablesMap();
		// A name in the context with no entry in the list, or whose entry has null request
		// variables, is left untouched.
		if(exmap.size() > 0){
			Iterator<String> ite = exmap.keySet().iterator();
			while(ite.hasNext()){
				String key = ite.next();
				ExternalVariables srcExternalVars = find(key);
				if(srcExternalVars != null){
					VariableList srcRequestVars = srcExternalVars._getRequestVariables();
					if( srcRequestVars != null ){
						VariableList destRequestVars = context.getExternalVariables(srcExternalVars._getVariablesName())._getRequestVariables();
						for(int i=0; i<srcRequestVars.size(); i++){
							String name = srcRequestVars.getName(i);
							Value value = srcRequestVars.getValue(i);
							destRequestVars.putValue(name, value);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Linear scan that returns the first entry whose name equals key, or null when the list is
	 * null or nothing matches.
	 */
	private ExternalVariables find(String key){
		if(_exvarsList!=null){
			for(ExternalVariables ev : _exvarsList){
				if(ev._getVariablesName().equals(key)){
					return ev;
				}
			}
		}
		return null;
	}
}
