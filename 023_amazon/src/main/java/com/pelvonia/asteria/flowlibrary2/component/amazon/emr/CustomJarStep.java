/*
 * Builds an EMR step that runs a user-given Hadoop jar. withMapReduceJar stores the jar path, and
 * getStepConfig adds a Hadoop jar step with that jar and the inherited arguments to the base step
 * config.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.emr;

import com.amazonaws.services.elasticmapreduce.model.HadoopJarStepConfig;
import com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.amazonaws.services.elasticmapreduce.util.StepFactory;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;

/**
 * Amazon EMRステップ(Jar Step)
 */
public class CustomJarStep extends Step {

	private String _mapReduceJar = null;

	public CustomJarStep(StringProperty jobName) {
		super(jobName);
	}

	public Step withMapReduceJar(StringProperty jar) {
		// A null or empty property leaves the previous value in place, which is null by default.
		if (jar != null && !StringUtil.isEmpty(jar.strValue())) {
			_mapReduceJar = jar.strValue();
		}
		return this;
	}

	@Override
	public StepConfig getStepConfig(StepFactory factory) {
		return super.getStepConfig(factory).withHadoopJarStep(new HadoopJarStepConfig().withJar(_mapReduceJar).withArgs(populateArgs()));
	}
}
