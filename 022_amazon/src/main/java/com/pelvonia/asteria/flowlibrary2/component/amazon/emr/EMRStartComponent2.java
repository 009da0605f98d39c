/*
 * Declares a flow component registered as AWS_EMRStart2. Its properties are named for launching a
 * cluster: name, logging and debugging, key pair, instance type and count, network placement,
 * release or custom image, root volume size, applications and their configuration, bootstrap
 * actions, a home directory with its path rules, and a cluster id. The constructor sets up both
 * connectors and registers every property through a single list. init copies the two path-rule
 * flags onto the home-directory resolver after the base initialisation. Execution is not
 * supported: execute throws on every call, and the AWS error-code conversion returns the same code
 * for any input.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.emr;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.ExceptionProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.PathResolverProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * EMRクラスタ起動コンポーネント
 *
 */
public class EMRStartComponent2 extends EMRComponent {
	
	private static final String COMPONENT_NAME = "AWS_EMRStart2";
	
	private static final String DEFAULT_SERVICE_ROLE = "EMR_DefaultRole";

	private static final String DEFAULT_JOB_FLOW_ROLE = "EMR_EC2_DefaultRole";

	private static final String DEBUGGING_STEP_NAME = "Enable Debugging";

	private static final String DEBUGGING_STEP_SCRIPT = "command-runner.jar";
	
	private static final String DEBUGGING_STEP_ARGS = "state-pusher-script";
	
	private static final String APPLICATION_HIVE_NAME = "Hive";
	
	private static final String APPLICATION_PIG_NAME = "Pig";
	
	private static final String APPLICATION_CONFIG_CLASSIFICATION = "Classification";
	
	private static final String APPLICATION_CONFIG_PROPERTIES = "Properties";
	
	private static final String APPLICATION_CONFIG_CONFIGURATIONS = "Configurations";
	
	private static final String STRING_JSON = "string";
	
	private static final String AUTOMATIC_SELECTION = "auto";
	
	private static final String PROPERTY_NETWORK_VPC = "vpc";
	
	/**
	 * The application and bootstrap separators are both a single comma but are separate constants,
	 * so either can change without affecting the other.
	 */
	private static final String APPLICATION_SEPARATOR = ",";
	
	private static final String BOOTSTRAP_SEPARATOR = ",";
	
	/**
	 * Protected, so subclasses see the same state number that _fileNotFound is built with.
	 */
	protected static final int STATE_FILE_NOT_FOUND = 1;
	
	private static final String PROPERTY_CLUSTER_NAME = "ClusterName";

	private static final String PROPERTY_LOG_URL = "LogUrl";

	private static final String PROPERTY_ENABLE_DEBUGGING = "EnableDebugging";

	private static final String PROPERTY_KEY_PAIR_NAME = "KeyPairName";
	
	private static final String PROPERTY_INSTANCE_TYPE = "InstanceType";
	
	private static final String PROPERTY_INSTANCE_NUMBER = "InstanceNumber";
	
	private static final String PROPERTY_NETWORK = "Network";
	
	private static final String PROPERTY_AVAILABILITY_ZONE = "AvailabilityZone";

	private static final String PROPERTY_SUBNET_ID = "SubnetId";
	
	private static final String PROPERTY_RELEASE = "Release";
	
	private static final String PROPERTY_CUSTOM_AMI = "CustomAmi";
	
	private static final String PROPERTY_ROOT_VOLUME_SIZE = "RootVolumeSize";
	
	private static final String PROPERTY_USE_PIG = "UsePig";
	
	private static final String PROPERTY_USE_HIVE = "UseHive";
	
	private static final String PROPERTY_APPLICATION = "Application";
	
	private static final String PROPERTY_APPLICATION_CONFIG = "ApplicationConfig";

	private static final String PROPERTY_APPLICATION_CONFIG_JSON = "ApplicationConfigJson";

	private static final String PROPERTY_APPLICATION_CONFIG_PATH = "ApplicationConfigPath";

	private static final String PROPERTY_HOME_DIRECTORY = "HomeDirectory";
	
	private static final String PROPERTY_ALLOW_ABSOLUTE = "AllowAbsolute";
	
	private static final String PROPERTY_ALLOW_UP_DIR = "AllowUpDir";
	
	private static final String PROPERTY_BOOTSTRAP_ACTION_PATH = "BootstrapActionPath";
	
	private static final String PROPERTY_BOOTSTRAP_ACTION_ARGS = "BootstrapActionArgs";
	
	private static final String PROPERTY_CLUSTER_ID ="ClusterId";
	
	/**
	 * This string is the name given to the exception property, not a Java exception class.
	 */
	private static final String PROPERTY_FILE_NOT_FOUNT = "FileNotFoundException";
	
	private static final String MESSAGE_CODE_LOG_URL_NOT_SPECIFIED = "11";
	
	private static final String MESSAGE_CODE_CONF_NOT_FOUND = "12";

	private static final String MESSAGE_CODE_CONF_READ_FAILED = "13";
	
	
	private StringProperty _clusterName = new StringProperty(PROPERTY_CLUSTER_NAME, true, true);

	private StringProperty _logUrl = new StringProperty(PROPERTY_LOG_URL, false, true);
	
	private BooleanProperty _enableDebugging = new BooleanProperty(PROPERTY_ENABLE_DEBUGGING, false, true);
	
	private StringProperty _keyPairName = new StringProperty(PROPERTY_KEY_PAIR_NAME, false, true);
	
	private StringProperty _instanceType = new StringProperty(PROPERTY_INSTANCE_TYPE, true, true);

	private IntegerProperty _instanceNumber = new IntegerProperty(PROPERTY_INSTANCE_NUMBER, true, true, 2L);
	
	private StringProperty _network = new StringProperty(PROPERTY_NETWORK, true, true);

	private StringProperty _availabilityZone = new StringProperty(PROPERTY_AVAILABILITY_ZONE, false, true);

	private StringProperty _subnetId = new StringProperty(PROPERTY_SUBNET_ID, false, true);

	private StringProperty _release = new StringProperty(PROPERTY_RELEASE, true, true);
	
	private StringProperty _customAmi = new StringProperty(PROPERTY_CUSTOM_AMI, false, true);
	
	/**
	 * The suffix is a lower-case l, so 10l is the long value ten, like the 2L above; it is not the
	 * number 101.
	 */
	private IntegerProperty _rootVolumesize = new IntegerProperty(PROPERTY_ROOT_VOLUME_SIZE, false, true, 10l);
	
	private BooleanProperty _usePig = new BooleanProperty(PROPERTY_USE_PIG, false, true);
	
	private BooleanProperty _useHive = new BooleanProperty(PROPERTY_USE_HIVE, false, true);

	private StringProperty _application = new StringProperty(PROPERTY_APPLICATION, false, true);
	
	private StringProperty _applicationConfig = new StringProperty(PROPERTY_APPLICATION_CONFIG, false, true);
	
	private StringProperty _applicationConfigJson = new StringProperty(PROPERTY_APPLICATION_CONFIG_JSON, false, true);
	
	private StringProperty _applicationConfigPath = new StringProperty(PROPERTY_APPLICATION_CONFIG_PATH, false, true);
	
	/**
	 * Built with the string "Relative". Its absolute and up-directory flags are set later in init
	 * from the two boolean properties below.
	 */
	private PathResolverProperty _homeDirectory = new PathResolverProperty(PROPERTY_HOME_DIRECTORY, "Relative");
	
	/**
	 * Unlike the other BooleanProperty fields, this one and the next take a fourth argument, true;
	 * their values are applied to the home-directory resolver in init.
	 */
	private BooleanProperty _allowAbsolute = new BooleanProperty(PROPERTY_ALLOW_ABSOLUTE, false, false, true);
	
	private BooleanProperty _allowUpDir = new BooleanProperty(PROPERTY_ALLOW_UP_DIR, false, false, true);
	
	private StringProperty _bootstrapActionPath = new StringProperty(PROPERTY_BOOTSTRAP_ACTION_PATH, false, true);
	
	private StringProperty _bootstrapActionArgs = new StringProperty(PROPERTY_BOOTSTRAP_ACTION_ARGS, false, true);
	
	private StringProperty _clusterId = new StringProperty(PROPERTY_CLUSTER_ID, false, true);
	
	/**
	 * Built with STATE_FILE_NOT_FOUND as its state number, and the last property added to the
	 * registration list.
	 */
	private ExceptionProperty _fileNotFound = new ExceptionProperty(PROPERTY_FILE_NOT_FOUNT , STATE_FILE_NOT_FOUND);
	
	public EMRStartComponent2() {
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptLinkCount(1);
		getOutputConnector().setAcceptType(1023);

		// Collects all 25 properties in declaration order so that a single
		// registerComponentProperties call covers them. A new field must also be added here, or
		// this constructor never registers it.
		List<Property> properties = new ArrayList<>();
		properties.add(_clusterName);
		properties.add(_logUrl);
		properties.add(_enableDebugging);
		properties.add(_keyPairName);
		properties.add(_instanceType);
		properties.add(_instanceNumber);
		properties.add(_network);
		properties.add(_availabilityZone);
		properties.add(_subnetId);
		properties.add(_release);
		properties.add(_customAmi);
		properties.add(_rootVolumesize);
		properties.add(_usePig);
		properties.add(_useHive);
		properties.add(_application);
		properties.add(_applicationConfig);
		properties.add(_applicationConfigJson);
		properties.add(_applicationConfigPath);
		properties.add(_homeDirectory);
		properties.add(_allowAbsolute);
		properties.add(_allowUpDir);
		properties.add(_bootstrapActionPath);
		properties.add(_bootstrapActionArgs);
		properties.add(_clusterId);
		properties.add(_fileNotFound);

		registerComponentProperties(properties);
	}
	
	public String getComponentName() {
		return COMPONENT_NAME;
	}
	
	@Override
	public void init(ExecuteContext context) throws FlowException{
		// Calls the base init first; the two flag values are read only after it returns.
		super.init(context);
		// The resolver gets the flag values only here, so they are refreshed on each init.
		_homeDirectory.setAllowAbsolute(_allowAbsolute.booleanValue());
		_homeDirectory.setAllowUpDir(_allowUpDir.booleanValue());
	}
	
	public boolean execute(ExecuteContext context) throws FlowException {
		// Throws an unchecked exception, not a FlowException, for any context.
		throw new UnsupportedOperationException("Deprecated");
	}

	@Override
	protected String convertAWSErrorCodeToComponentErrorCode(String awsErrorCode) {
		// Ignores awsErrorCode, so every code, including null, maps to "201".
		return "201";
	}
}
