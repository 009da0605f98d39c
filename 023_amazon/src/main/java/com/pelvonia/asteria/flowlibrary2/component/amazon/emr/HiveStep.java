/*
 * Builds an EMR step that runs a Hive script. withScript and withVersion keep only non-empty
 * property values, and populateArgs appends every parameter as a Hive variable definition after
 * the base arguments. getStepConfig then asks the StepFactory for a versioned or default Hive
 * script step with those arguments.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.emr;

import com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.amazonaws.services.elasticmapreduce.util.StepFactory;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.VariableList;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Amazon EMRステップ(Hive Step)
 */
public class HiveStep extends Step {

	private String _script = null;
	private String _hiveVersion = null;

	public HiveStep(StringProperty jobName) {
		super(jobName);
	}

	/**
	 * 
	 * @param script Hive script
	 * @return HiveStep
	 */
	public HiveStep withScript(StringProperty script) {
		// A null or empty property keeps the earlier value, which is null by default.
		if (script != null && !StringUtil.isEmpty(script.strValue())) {
			_script = script.strValue();
		}
		return this;
	}

	/**
	 * 
	 * @param version Hive version
	 * @return HiveStep
	 */
	public HiveStep withVersion(StringProperty version) {
		if (version != null && !StringUtil.isEmpty(version.strValue())) {
			_hiveVersion = version.strValue();
		}
		return this;
	}

	@Override
	protected String[] populateArgs() {
		ArrayList<String> args = new ArrayList<String>();
		// Base arguments come first, so the variable definitions always follow them.
		for (String arg : super.populateArgs()) {
			args.add(arg);
		}
		VariableList parameters = getParameters();
		for (Iterator<?> iterator = parameters.keySet().iterator(); iterator.hasNext();) {
			// Keys are cast to String, so a non-String key fails with ClassCastException; for
			// example, key table with value logs appends "-d", "table=logs".
			String key = (String) iterator.next();
			args.add("-d");
			args.add(key+"="+parameters.getValue(key));
		}
		return args.toArray(new String[args.size()]);
	}

	@Override
	public StepConfig getStepConfig(StepFactory factory) {
		// Because withVersion ignores empty values, an unset or empty version falls back to the
		// unversioned Hive step.
		if (_hiveVersion != null) {
			return super.getStepConfig(factory).withHadoopJarStep(factory.newRunHiveScriptStepVersioned(_script, _hiveVersion, populateArgs()));
		}
		else {
			return super.getStepConfig(factory).withHadoopJarStep(factory.newRunHiveScriptStep(_script, populateArgs()));
		}
	}
}
