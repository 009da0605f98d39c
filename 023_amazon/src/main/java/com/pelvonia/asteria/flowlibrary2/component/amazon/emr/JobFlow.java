/*
 * Collects settings for an Amazon EMR cluster from flow properties and turns them into one
 * RunJobFlowRequest. Each with* method returns this for chaining and overwrites a field only when
 * its input is present and usable, so the defaults set on the fields hold for anything not
 * supplied. Calls may come in any order, and a later call to the same method replaces earlier
 * values. getRunJobFlowRequest reads the fields once. It builds the instance configuration and
 * adds the optional log, AMI and bootstrap settings, then adds debugging, Pig and Hive steps from
 * a StepFactory chosen by region.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.emr;

import com.amazonaws.services.elasticmapreduce.model.BootstrapActionConfig;
import com.amazonaws.services.elasticmapreduce.model.JobFlowInstancesConfig;
import com.amazonaws.services.elasticmapreduce.model.PlacementType;
import com.amazonaws.services.elasticmapreduce.model.RunJobFlowRequest;
import com.amazonaws.services.elasticmapreduce.model.ScriptBootstrapActionConfig;
import com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.amazonaws.services.elasticmapreduce.util.StepFactory;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;

public class JobFlow
{
	/**
	 * Compared ignoring case in withInstance, so "none" or "NONE" leaves _availabilityZone null
	 * and no placement is sent.
	 */
	private static final String AVAILABILITY_ZONE_NO_PREFERENCE = "none";
	private static final String STEP_NAME_DEBUGGING = "Debugging";
	private static final String STEP_NAME_INSTALL_HIVE = "Install Hive";
	private static final String STEP_NAME_INSTALL_PIG = "Install Pig";

	private String _jobFlowName;
	private String _logUrl;

	/**
	 * The same type is used for both the master and the slave instances; it stays "m1.small"
	 * unless withInstance gets a non-empty value.
	 */
	private String _instanceType = "m1.small";
	/**
	 * Total passed to withInstanceCount; withInstance only replaces it with a positive number, so
	 * an input of 0 keeps 2.
	 */
	private int _instanceNumber = 2;
	/**
	 * Used only to pick the StepFactory through EMRUtil; it stays null if withInstance never got a
	 * non-empty region.
	 */
	private String _region = null;
	private String _availabilityZone = null;
	private String _subnetId = null;
	private String _hadoopVersion = null;
	/**
	 * Starts as "latest", and withHadoop only overwrites it with non-empty text, so an AMI version
	 * is set on the request unless the field is changed elsewhere.
	 */
	private String _amiVersion = "latest";
	private String _keyPairName = null;
	private boolean _enableDebugging = false;
	private boolean _installPig = false;
	private String _installPigVersion = "latest";
	private boolean _installHive = false;
	private String _installHiveVersion = "latest";
	private String _supportedProducts = null;

	private boolean _keepAlive = false;

	private String _bootstrapAction = null;
	private String _bootstrapScript = null;

	/**
	 * A null property or an empty value falls back to the fixed name "ASTERIA Job Flow".
	 */
	public JobFlow(final StringProperty jobFlowName)
	{
		if ((jobFlowName == null) || StringUtil.isEmpty(jobFlowName.strValue()))
		{
			this._jobFlowName = "ASTERIA Job Flow";
		}
		else
		{
			this._jobFlowName = jobFlowName.strValue();
		}
	}

	/**
	 * Each argument is checked on its own, so a call with some empty inputs still applies the
	 * others; region is a plain String rather than a property.
	 */
	public JobFlow withInstance(final StringProperty instanceType, final IntegerProperty instanceNumber,
			final String region, final StringProperty availabilityZone, final StringProperty subnetId)
	{
		if ((instanceType != null) && !StringUtil.isEmpty(instanceType.strValue()))
		{
			this._instanceType = instanceType.strValue();
		}
		if ((instanceNumber != null) && (instanceNumber.intValue() > 0))
		{
			this._instanceNumber = instanceNumber.intValue();
		}
		if (!StringUtil.isEmpty(region))
		{
			this._region = region;
		}
		if ((availabilityZone != null) && !StringUtil.isEmpty(availabilityZone.strValue()) &&
				!availabilityZone.strValue().equalsIgnoreCase(JobFlow.AVAILABILITY_ZONE_NO_PREFERENCE))
		{
			this._availabilityZone = availabilityZone.strValue();
		}
		if ((subnetId != null) && !StringUtil.isEmpty(subnetId.strValue()))
		{
			this._subnetId = subnetId.strValue();
		}
		return this;
	}

	public JobFlow withHadoop(final StringProperty hadoopVersion, final StringProperty amiVersion)
	{
		if ((hadoopVersion != null) && !StringUtil.isEmpty(hadoopVersion.strValue()))
		{
			this._hadoopVersion = hadoopVersion.strValue();
		}
		if ((amiVersion != null) && !StringUtil.isEmpty(amiVersion.strValue()))
		{
			this._amiVersion = amiVersion.strValue();
		}
		return this;
	}

	public JobFlow withLogUrl(final StringProperty logUrl)
	{
		if ((logUrl != null) && !StringUtil.isEmpty(logUrl.strValue()))
		{
			this._logUrl = logUrl.strValue();
		}
		return this;
	}

	/**
	 * Null keeps the current value, but any non-null property is applied as is, so passing false
	 * turns debugging back off.
	 */
	public JobFlow withEnableDebugging(final BooleanProperty enableDebugging)
	{
		if (enableDebugging != null)
		{
			this._enableDebugging = enableDebugging.booleanValue();
		}
		return this;
	}

	/**
	 * The version is read only when installPig is non-null, so a version given with a null flag is
	 * ignored.
	 */
	public JobFlow withInstallPig(final BooleanProperty installPig, final StringProperty pigVersion)
	{
		if (installPig != null)
		{
			this._installPig = installPig.booleanValue();

			if ((pigVersion != null) && !StringUtil.isEmpty(pigVersion.strValue()))
			{
				this._installPigVersion = pigVersion.strValue();
			}
		}
		return this;
	}

	public JobFlow withInstallHive(final BooleanProperty installHive, final StringProperty hiveVersion)
	{
		if (installHive != null)
		{
			this._installHive = installHive.booleanValue();

			if ((hiveVersion != null) && !StringUtil.isEmpty(hiveVersion.strValue()))
			{
				this._installHiveVersion = hiveVersion.strValue();
			}
		}
		return this;
	}

	public JobFlow withKeepAlive(final BooleanProperty keepAlive)
	{
		if (keepAlive != null)
		{
			this._keepAlive = keepAlive.booleanValue();
		}
		return this;
	}

	public JobFlow withKeyPairName(final StringProperty keyPairName)
	{
		if ((keyPairName != null) && !StringUtil.isEmpty(keyPairName.strValue()))
		{
			this._keyPairName = keyPairName.strValue();
		}
		return this;
	}

	/**
	 * Both values are stored separately, but getRunJobFlowRequest adds a bootstrap action only
	 * when the action path is set; the script value becomes that action's second argument.
	 */
	public JobFlow withBootstrap(final StringProperty bootstrapAction, final StringProperty bootstrapScript)
	{
		if ((bootstrapAction != null) && !StringUtil.isEmpty(bootstrapAction.strValue()))
		{
			this._bootstrapAction = bootstrapAction.strValue();
		}
		if ((bootstrapScript != null) && !StringUtil.isEmpty(bootstrapScript.strValue()))
		{
			this._bootstrapScript = bootstrapScript.strValue();
		}
		return this;
	}

	/**
	 * Kept as one comma-separated string and split only when the request is built.
	 */
	public JobFlow withSupportedProducts(final StringProperty supportedProducts)
	{
		if ((supportedProducts != null) && !StringUtil.isEmpty(supportedProducts.strValue()))
		{
			this._supportedProducts = supportedProducts.strValue();
		}
		return this;
	}

	/**
	 * Builds new SDK objects from the current fields on each call and changes no fields, so it can
	 * be called again after further with* calls.
	 */
	public RunJobFlowRequest getRunJobFlowRequest()
	{
		final JobFlowInstancesConfig jobFlowInstanceConfig = new JobFlowInstancesConfig()
				.withInstanceCount(this._instanceNumber)
				.withKeepJobFlowAliveWhenNoSteps(this._keepAlive)
				.withMasterInstanceType(this._instanceType)
				.withSlaveInstanceType(this._instanceType);

		// Optional settings are added only when set, so fields left null do not appear on the
		// config.
		if (this._availabilityZone != null)
		{
			jobFlowInstanceConfig.withPlacement(new PlacementType().withAvailabilityZone(this._availabilityZone));
		}
		if (this._subnetId != null)
		{
			jobFlowInstanceConfig.withEc2SubnetId(this._subnetId);
		}
		if (this._keyPairName != null)
		{
			jobFlowInstanceConfig.withEc2KeyName(this._keyPairName);
		}
		if (this._hadoopVersion != null)
		{
			jobFlowInstanceConfig.withHadoopVersion(this._hadoopVersion);
		}

		final RunJobFlowRequest runJobFlowRequest = new RunJobFlowRequest()
				.withName(this._jobFlowName)
				.withInstances(jobFlowInstanceConfig);

		if (this._logUrl != null)
		{
			runJobFlowRequest.withLogUri(this._logUrl);
		}
		if (this._amiVersion != null)
		{
			runJobFlowRequest.withAmiVersion(this._amiVersion);
		}
		if (this._bootstrapAction != null)
		{
			// Produces a single action named "Bootstrap" whose arguments are
			// "instance.isMaster=true" followed by the stored script value.
			runJobFlowRequest.withBootstrapActions(new BootstrapActionConfig()
					.withName("Bootstrap")
					.withScriptBootstrapAction(new ScriptBootstrapActionConfig()
							.withPath(this._bootstrapAction)
							.withArgs("instance.isMaster=true", this._bootstrapScript)));
		}

		// The region may still be null here when withInstance never received one.
		final StepFactory factory = EMRUtil.getStepFactory(this._region);
		final ArrayList<StepConfig> steps = new ArrayList<StepConfig>();

		// Steps run in the order added: debugging, then Pig, then Hive. Only the debugging step
		// sets a failure action, which ends the whole job flow.
		if (this._enableDebugging)
		{
			// the SDK's enum, not the ActionOnFailure of this package
			steps.add(new StepConfig()
					.withName(JobFlow.STEP_NAME_DEBUGGING)
					.withActionOnFailure(com.amazonaws.services.elasticmapreduce.model.ActionOnFailure.TERMINATE_JOB_FLOW)
					.withHadoopJarStep(factory.newEnableDebuggingStep()));
		}
		if (this._installPig)
		{
			steps.add(new StepConfig()
					.withName(JobFlow.STEP_NAME_INSTALL_PIG)
					.withHadoopJarStep(factory.newInstallPigStep(this._installPigVersion)));
		}
		if (this._installHive)
		{
			steps.add(new StepConfig()
					.withName(JobFlow.STEP_NAME_INSTALL_HIVE)
					.withHadoopJarStep(factory.newInstallHiveStep(this._installHiveVersion)));
		}
		if (this._supportedProducts != null)
		{
			// Splits on bare commas with no trimming, so "a, b" yields "a" and " b".
			final String[] products = this._supportedProducts.split(",");
			runJobFlowRequest.withSupportedProducts(products);
		}

		// The step list is attached only when at least one step was added.
		if (steps.size() > 0)
		{
			runJobFlowRequest.withSteps(steps);
		}

		return runJobFlowRequest;
	}
}
