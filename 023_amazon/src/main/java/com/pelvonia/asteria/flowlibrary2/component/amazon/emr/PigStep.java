/*
 * Specialises Step to run a Pig script through StepFactory. The script and an optional version are
 * set by chained methods. populateArgs adds each parameter as a Pig "-p key=value" pair after the
 * base arguments, and getStepConfig fills the base name and failure action with the matching
 * run-Pig-script jar step.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.emr;

import com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.amazonaws.services.elasticmapreduce.util.StepFactory;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.VariableList;

import java.util.ArrayList;

public class PigStep extends Step
{
	private String _script = null;
	private String _pigVersion = null;

	public PigStep(final StringProperty jobName)
	{
		super(jobName);
	}

	public PigStep withScript(final StringProperty script)
	{
		if ((script != null) && !StringUtil.isEmpty(script.strValue()))
		{
			this._script = script.strValue();
		}
		return this;
	}

	public PigStep withVersion(final StringProperty version)
	{
		if ((version != null) && !StringUtil.isEmpty(version.strValue()))
		{
			this._pigVersion = version.strValue();
		}
		return this;
	}

	@Override
	protected String[] populateArgs()
	{
		final ArrayList<String> args = new ArrayList<String>();

		// Base arguments come first, in the order they were added.
		for (final String arg : super.populateArgs())
		{
			args.add(arg);
		}

		final VariableList parameters = this.getParameters();
		// Requires withParameters to have been called. For base args ["a"] and a parameter
		// in=data, the result is ["a", "-p", "in=data"], with pairs in keySet order.
		for (final Object key : parameters.keySet())
		{
			args.add("-p");
			System.out.println(parameters.getValue((String) key) + "," + (String) key);
			args.add((String) key + "=" + parameters.getValue((String) key).strValue());
		}

		return args.toArray(new String[args.size()]);
	}

	/**
	 * A null version uses the factory overload without a version.
	 */
	@Override
	public StepConfig getStepConfig(final StepFactory factory)
	{
		if (this._pigVersion != null)
		{
			return super.getStepConfig(factory).withHadoopJarStep(
					factory.newRunPigScriptStep(this._script, this._pigVersion, this.populateArgs()));
		}
		else
		{
			return super.getStepConfig(factory).withHadoopJarStep(
					factory.newRunPigScriptStep(this._script, this.populateArgs()));
		}
	}
}
