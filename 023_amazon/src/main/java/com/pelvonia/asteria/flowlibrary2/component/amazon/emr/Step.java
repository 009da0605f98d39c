/*
 * Holds one EMR step's name, argument list, failure action and parameter list, and turns them into
 * a StepConfig or an AddJobFlowStepsRequest. Subclasses override populateArgs and getStepConfig
 * and reach the stored state through the protected getters.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.emr;

import com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsRequest;
import com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.amazonaws.services.elasticmapreduce.util.StepFactory;
import com.pelvonia.asteria.flowlibrary2.property.SimpleCategoryProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.VariableList;

import java.util.ArrayList;
import java.util.Collection;

public class Step
{
	private String _jobName = null;
	private ArrayList<String> _args;
	/**
	 * This package's enum, sent to the SDK as its name() string.
	 */
	private ActionOnFailure _actionOnFailure;
	private VariableList _parameters = null;

	/**
	 * New steps start with no arguments and CANCEL_AND_WAIT.
	 */
	public Step()
	{
		this._args = new ArrayList<String>();
		this._actionOnFailure = ActionOnFailure.CANCEL_AND_WAIT;
	}

	/**
	 * Only a null property falls back to "Hadoop Job"; an empty value is kept as the name.
	 */
	public Step(final StringProperty jobName)
	{
		this();

		if (jobName != null)
		{
			this._jobName = jobName.strValue();
		}
		else
		{
			this._jobName = "Hadoop Job";
		}
	}

	/**
	 * valueOf matches the constant name exactly and is case-sensitive, so an unknown name leaves
	 * the current action unchanged.
	 */
	public Step withActionOnFailure(final StringProperty action)
	{
		if (action != null)
		{
			try
			{
				this._actionOnFailure = ActionOnFailure.valueOf(action.strValue());
			}
			catch (final IllegalArgumentException e)
			{
			}
		}
		return this;
	}

	/**
	 * Values are appended, so repeated calls add to the list; empty values are skipped.
	 */
	public Step withArgs(final Collection<StringProperty> args)
	{
		for (final StringProperty arg : args)
		{
			if (!StringUtil.isEmpty(arg.strValue()))
			{
				this._args.add(arg.strValue());
			}
		}
		return this;
	}

	/**
	 * Replaces any earlier parameter list with the property's variables.
	 */
	public Step withParameters(final SimpleCategoryProperty parameters)
	{
		this._parameters = parameters.getVariables();
		return this;
	}

	protected ArrayList<String> getArgs()
	{
		return this._args;
	}

	protected VariableList getParameters()
	{
		return this._parameters;
	}

	protected String[] populateArgs()
	{
		return this._args.toArray(new String[this._args.size()]);
	}

	public StepConfig getStepConfig(final StepFactory factory)
	{
		return new StepConfig()
			.withName(this._jobName)
			.withActionOnFailure(this._actionOnFailure.name());
	}

	/**
	 * Wraps this single step for an existing job flow; getStepConfig is called through this, so
	 * subclass overrides apply.
	 */
	public AddJobFlowStepsRequest getAddJobFlowStepsRequest(final StepFactory factory, final String jobFlowId)
	{
		return new AddJobFlowStepsRequest()
			.withJobFlowId(jobFlowId)
			.withSteps(this.getStepConfig(factory));
	}
}
