/*
 * Gates a group of mapping items behind a condition that is evaluated only against
 * composite-function variables, never against stream data. The owning code calls init with the
 * variables, then beginMapping, then checks evaluate and runs execute, which recalculates every
 * item in list order. The nested evaluator parses its expression lazily on the first evaluate:
 * "true" or "false" in any case become a fixed result, and anything else becomes a MIMEFilter
 * bound to the variables supplied at init. clone copies the layer and rewires each item's inputs
 * to the copy's own inputs and functions.
 */
package com.pelvonia.asteria.flowengine2.funclib;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.condition.ConditionEvaluator;
import com.pelvonia.asteria.flowlibrary2.condition.ConditionException;
import com.pelvonia.asteria.flowlibrary2.condition.DefaultConditionEvaluator;
import com.pelvonia.asteria.flowlibrary2.mapper.Function;
import com.pelvonia.asteria.flowlibrary2.mapper.FunctionSubItem;
import com.pelvonia.asteria.flowlibrary2.mapper.Layer;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperException;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperUtil;
import com.pelvonia.asteria.flowlibrary2.mapper.MappingItem;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.util.condition.ConditionFilter;
import com.pelvonia.asteria.util.condition.ConditionFilterException;
import com.pelvonia.asteria.util.condition.ConditionFilterResult;
import com.pelvonia.asteria.util.condition.mime.MIMEFilter;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

public class CompositeFunctionLayer extends Layer implements Cloneable {
	
	private CompositeLayerEvaluator	evaluator	= new CompositeLayerEvaluator();
	
	/**
	 * Layer receives the raw condition; the evaluator keeps its own copy, which is what
	 * getCondition and clone read.
	 */
	public CompositeFunctionLayer(String name, String cond) {
		super(name, cond);
		try {
			evaluator.setConditionExpr(cond);
		}
		catch (ConditionException e) {
		}
	}
	
	public String getCondition() {
		return evaluator.getConditionExpr();
	}
	
	/**
	 * The context is not used; the result comes from the evaluator, which parses on its first
	 * call.
	 */
	public boolean evaluate(ExecuteContext context) throws MapperException {
		return evaluator.evaluate();
	}
	
	/**
	 * This must run before the first evaluate of a non-constant condition, because parse builds
	 * the filter from the variables bound here.
	 */
	public void init(MapperComponent mapper, ExecuteContext context,
			FunctionVariables variables) throws MapperException {
		List<MappingItem> list = getItemList();
		
		evaluator.init(variables);
		
		for (int j = 0; j < list.size(); j++) {
			MappingItem item = list.get(j);
			
			MapperUtil.doInit(item, mapper, context);
		}
	}
	
	public void beginMapping() throws MapperException {
		List<MappingItem> list = getItemList();
		
		for (int j = 0; j < list.size(); j++) {
			MappingItem item = list.get(j);
			item.beginMapping();
		}
	}
	
	/**
	 * Each item is cleared and then read, so the read drives its computation; the returned value
	 * itself is discarded here.
	 */
	public void execute(ExecuteContext context) throws MapperException {
		List<MappingItem> list = getItemList();
		
		for (int i = 0; i < list.size(); i++) {
			MappingItem item = list.get(i);
			
			item.clear();
			item.getValue();
		}
	}
	
	public CompositeFunctionLayer clone(Map<? extends Object, MappingItem> inputMap,
			Map<? extends Object, Function> functionMap) {
		CompositeFunctionLayer ret = (CompositeFunctionLayer) super.clone(
				inputMap, functionMap);
		// A fresh evaluator carries over only the expression, so the copy reparses on first use
		// and needs its own init call to bind variables.
		ret.evaluator = new CompositeLayerEvaluator(evaluator.getConditionExpr());
		return ret;
	}
	
	/**
	 * Inputs of type 2 are found by function name, inputs of type 106 through their owner
	 * function's sub-item for the same connector, and the rest through a prefixed key: a type 201
	 * input named "1" is looked up as "In/1", and a type 202 input named "X" as "Prop/X".
	 */
	protected MappingItem cloneMappingItem(MappingItem origin,
			Map<? extends Object, MappingItem> inputMap,
			Map<? extends Object, Function> functionMap) {
		MappingItem copy = (MappingItem) origin.clone();
		
		List<MappingItem> list = origin.getInputList();
		
		for (int j = 0; j < list.size(); j++) {
			MappingItem input = list.get(j);
			if (input.getType() == 2) {
				copy.addInput(functionMap.get(input.getName()));
			}
			else if (input.getType() == 106) {
				FunctionSubItem subItem = (FunctionSubItem) input;
				
				Function f = functionMap.get(subItem.getOwnerFunction()
						.getName());
				copy.addInput(f.getSubItem(subItem.getConnectorName()));
			}
			else {
				String prefix = null;
				
				switch (input.getType()) {
					case 201:
						prefix = "In";
						break;
					case 202:
						prefix = "Prop";
						break;
				}
				
				String key = prefix + "/" + input.getName();
				
				copy.addInput(inputMap.get(key));
			}
		}
		
		return copy;
	}
	
	public static class CompositeLayerEvaluator implements ConditionEvaluator {
		private boolean				parsed	= false;
		private String				expr	= null;
		
		private FunctionVariables	variables = null;
		private ConditionFilter		filter	= null;	// Composite Function의 입력은 현재를 조건식에서 사용할 수 없다.
		
		/**
		 * Non-null only for the constant expressions, in which case no filter is built or used.
		 */
		private Boolean				staticCond = null;
		
		public CompositeLayerEvaluator() {
		}
		
		public CompositeLayerEvaluator(String expr) {
			this.expr = expr;
		}
		
		public void init(ExecuteContext context) {
		}
		
		/**
		 * The stream-based entry point answers false for any input; layer conditions go through
		 * the no-argument evaluate.
		 */
		public boolean evaluate(StreamDataObject stream)
				throws ConditionException {
			return false;
		}
		
		public void init(FunctionVariables vars){
			variables = vars;
		}
		
		public String getConditionExpr() {
			return expr;
		}
		
		public void setConditionExpr(String expr) throws ConditionException {
			if (expr == null || expr.length() == 0) {
				throw new ConditionException(2201);
			}
			// An unchanged expression keeps the current parse; a different one clears the parsed
			// flag and the constant so the next evaluate reparses.
			if (expr.equals(this.expr)) {
				return;
			}
			
			this.parsed = false;
			this.staticCond = null;
			this.expr = expr;
		}
		
		/**
		 * Example: "TRUE" sets a fixed true result; "x > 1" goes through preParse and then
		 * MIMEFilter, and a filter failure becomes a MapperException carrying the expression.
		 */
		public void parse() throws MapperException {
			if ("true".equalsIgnoreCase(expr)) {
				staticCond = Boolean.TRUE;
			}
			else if ("false".equalsIgnoreCase(expr)) {
				staticCond = Boolean.FALSE;
			}
			else {
				try {
					// The preparsed text replaces expr, so getConditionExpr returns the preparsed
					// form from then on.
					expr = DefaultConditionEvaluator.preParse(expr);
					
					filter = new MIMEFilter(expr, variables);
				}
				catch (ConditionFilterException e) {
					throw new MapperException(2202, expr);
				}
			}
			
			this.parsed = true;
		}
		
		public boolean evaluate() throws MapperException {
			if (!parsed) {
				parse();
			}
			
			if (staticCond != null) {
				return staticCond;
			}
			try {
				// An empty stream is passed because the condition draws only on the bound
				// variables.
				ConditionFilterResult ret = filter
						.evaluate(new ByteArrayInputStream(new byte[0]));
				
				return ret.getResult();
			}
			catch (ConditionFilterException e) {
				throw new MapperException(e);
			}
		}
	}
}
