/*
 * A switch that picks a branch by matching the target value against each branch's
 * RegularExpression attribute. The first branch in property order whose pattern matches the whole
 * value wins, and "default" is used otherwise.
 */
package com.pelvonia.asteria.flowlibrary2.component.branch;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.ComponentCompiler;
import com.pelvonia.asteria.util.StringUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SwitchRegexpComponent extends SimpleSwitchComponent<Pattern> {
	public static final String COMPONENT_NAME = "SwitchRegexp";
	private static final String PROPERTY_REGULAR_EXPRESSION = "RegularExpression";
	private static final int ERROR_REGULAR_EXPRESSION_NOT_SPECIFIED = 1;
	private static final int ERROR_REGULAR_EXPRESSION_SYNTAX_ERROR = 2;

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

    protected ComponentCompiler getCompiler() {
		return new SimpleSwitchComponentCompiler(this) {
			protected Pattern compileBranch(String state, Map<String, String> attributes) {
				String regexp = attributes.get(PROPERTY_REGULAR_EXPRESSION);
				// A missing or empty expression reports error 1 and drops the branch. An invalid
				// one reports error 2 with the expression and the parser message, and is dropped
				// too.
				if (StringUtil.isEmpty(regexp)) {
					onComponentError(ERROR_REGULAR_EXPRESSION_NOT_SPECIFIED, state);
					return null;
				} else {
					try {
						Pattern pattern = Pattern.compile(regexp);
						return pattern;
					} catch (PatternSyntaxException e) {
						onComponentError(ERROR_REGULAR_EXPRESSION_SYNTAX_ERROR, state, regexp, e.getMessage());
						return null;
					}
				}
			}
		};
	}

    public String getState(ExecuteContext context) {
		if (_targetValueProp.strValue() == null) return "default";
		// Insertion order makes earlier branches win: with a = "x.*" then b = ".*", the value
		// "xyz" selects "a". The "default" entry has a null pattern and is skipped.
		for (Map.Entry<String, Pattern> branch : getBranches()) {
			Pattern pattern = branch.getValue();
			if (pattern != null) {
				Matcher matcher = pattern.matcher(_targetValueProp.strValue());
				// matches() requires the whole value to fit, so the pattern "x" does not match
				// "xyz".
				if (matcher.matches()) {
					if (context != null && context.isDebugInfoEnabled()) context.debugInfo(_targetValueProp.strValue() + " matched with " + pattern.pattern());
					return branch.getKey();
				}
			}
		}
		return "default";
    }
}
