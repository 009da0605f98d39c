/*
 * Holds every property that describes an EMR job flow, so the start and run-job components share
 * one definition. A component builds an instance, registers the list from getPropertyList, calls
 * checkValues before starting a job flow, and passes the current values to the service through
 * getJobFlow(region). The JobFlowId property is also the channel for the flow's id. setJobFlowId
 * overwrites it with the id the service returns, and getJobFlowId is how the run-job component
 * finds the flow to add steps to. The constructor flag changes only the name and instance count
 * properties.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon;

import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.amazon.emr.JobFlow;
import com.pelvonia.asteria.flowlibrary2.property.BooleanProperty;
import com.pelvonia.asteria.flowlibrary2.property.IntegerProperty;
import com.pelvonia.asteria.flowlibrary2.property.Property;
import com.pelvonia.asteria.flowlibrary2.property.StringProperty;
import com.pelvonia.asteria.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class EMRJobFlowProperties {
    /**
     * Names passed to each property's constructor. JobFlowId here is a separate object from the
     * property of the same name in the terminate component.
     */
    private static final String PROPERTY_JOB_FLOW_NAME              = "JobFlowName";
    private static final String PROPERTY_JOB_FLOW_ID                = "JobFlowId";
    private static final String PROPERTY_LOG_URL                    = "LogUrl";
    private static final String PROPERTY_INSTANCE_TYPE              = "InstanceType";
    private static final String PROPERTY_INSTANCE_NUMBER            = "InstanceNumber";
    private static final String PROPERTY_AVAILABILITY_ZONE          = "AvailabilityZone";
    private static final String PROPERTY_SUBNET_ID                  = "SubnetId";
    private static final String PROPERTY_HADOOP_VERSION             = "HadoopVersion";
    private static final String PROPERTY_AMI_VERSION                = "AmiVersion";
    private static final String PROPERTY_KEY_PAIR_NAME              = "KeyPairName";
    private static final String PROPERTY_ENABLE_DEBUGGING           = "EnableDebugging";
    private static final String PROPERTY_USE_PIG                    = "UsePig";
    private static final String PROPERTY_INSTALL_PIG_VERSION        = "InstallPigVersion";
    private static final String PROPERTY_USE_HIVE                   = "UseHive";
    private static final String PROPERTY_INSTALL_HIVE_VERSION       = "InstallHiveVersion";
    private static final String PROPERTY_SUPPORTED_PRODUCTS         = "SupportedProducts";
    private static final String PROPERTY_KEEP_ALIVE                 = "KeepAlive";
    private static final String PROPERTY_BOOTSTRAP_ACTION           = "BootstrapAction";
    private static final String PROPERTY_BOOTSTRAP_SCRIPT           = "BootstrapScript";

    /**
     * Message code raised by checkValues when debugging is on but no log URL is given.
     */
    private static final String MESSAGE_CODE_LOG_URL_NOT_SPECIFIED  = "11";
    
    private StringProperty _jobFlowName;
    private StringProperty _jobFlowId;
    private StringProperty _logUrl;
    private StringProperty _instanceType;
    private IntegerProperty _instanceNumber;
    private StringProperty _availabilityZone;
    private StringProperty _subnetId;
    private StringProperty _hadoopVersion;
    private StringProperty _amiVersion;
    private StringProperty _keyPairName;
    private BooleanProperty _enableDebugging;

    private BooleanProperty _usePig;
    private StringProperty _installPigVersion;
    private BooleanProperty _useHive;
    private StringProperty _installHiveVersion;
    private StringProperty _supportedProducts;
    
    private BooleanProperty _keepAlive;
    
    private StringProperty _bootstrapAction;
    private StringProperty _bootstrapScript;

    /**
     * mustUseJobFlow is passed in the second constructor position only for the job flow name and
     * instance number. Every other property gets false there, so the start component (true) and
     * the run-job component (false) differ only in these two. The third argument is true for every
     * property.
     */
    public EMRJobFlowProperties(boolean mustUseJobFlow) {
        _jobFlowName = new StringProperty(PROPERTY_JOB_FLOW_NAME, mustUseJobFlow, true);
        _jobFlowId = new StringProperty(PROPERTY_JOB_FLOW_ID, false, true);
        _logUrl = new StringProperty(PROPERTY_LOG_URL, false, true);
        _instanceType = new StringProperty(PROPERTY_INSTANCE_TYPE, false, true);
        // The instance number gets 2L as a fourth argument, in the same position where the Pig and
        // Hive install versions get "latest".
        _instanceNumber = new IntegerProperty(PROPERTY_INSTANCE_NUMBER, mustUseJobFlow, true, 2L);
        _availabilityZone = new StringProperty(PROPERTY_AVAILABILITY_ZONE, false, true);
        _subnetId = new StringProperty(PROPERTY_SUBNET_ID, false, true);
        _hadoopVersion = new StringProperty(PROPERTY_HADOOP_VERSION, false, true);
        _amiVersion = new StringProperty(PROPERTY_AMI_VERSION, false, true);
        _keyPairName = new StringProperty(PROPERTY_KEY_PAIR_NAME, false, true);
        _enableDebugging = new BooleanProperty(PROPERTY_ENABLE_DEBUGGING, false, true);

        _usePig = new BooleanProperty(PROPERTY_USE_PIG, false, true);
        // "latest" is given to the Pig and Hive install versions only. Every other string property
        // has no fourth argument.
        _installPigVersion = new StringProperty(PROPERTY_INSTALL_PIG_VERSION, false, true, "latest");
        _useHive = new BooleanProperty(PROPERTY_USE_HIVE, false, true);
        _installHiveVersion = new StringProperty(PROPERTY_INSTALL_HIVE_VERSION, false, true, "latest");
        _supportedProducts = new StringProperty(PROPERTY_SUPPORTED_PRODUCTS, false, true);
        _keepAlive = new BooleanProperty(PROPERTY_KEEP_ALIVE, false, true);
        
        _bootstrapAction = new StringProperty(PROPERTY_BOOTSTRAP_ACTION, false, true);
        _bootstrapScript = new StringProperty(PROPERTY_BOOTSTRAP_SCRIPT, false, true);
    }

    /**
     * Builds a new list on each call, holding all 19 properties in field order; the components
     * pass it to registerComponentProperties in their constructors. A new field that is not added
     * here is never registered.
     */
    List<Property> getPropertyList() {
        List<Property> properties = new ArrayList<Property>();
        properties.add(_jobFlowName);
        properties.add(_jobFlowId);
        properties.add(_logUrl);
        properties.add(_instanceType);
        properties.add(_instanceNumber);
        properties.add(_availabilityZone);
        properties.add(_subnetId);
        properties.add(_hadoopVersion);
        properties.add(_amiVersion);
        properties.add(_keyPairName);
        properties.add(_enableDebugging);

        properties.add(_usePig);
        properties.add(_installPigVersion);
        properties.add(_useHive);
        properties.add(_installHiveVersion);
        properties.add(_supportedProducts);
        properties.add(_keepAlive);
        
        properties.add(_bootstrapAction);
        properties.add(_bootstrapScript);
        
        return properties;
    }
    
    /**
     * The only cross-field rule checked here: debugging needs a log URL. For example,
     * EnableDebugging true with LogUrl empty throws code "11" against the given component. With
     * debugging off, an empty LogUrl passes. Both components call this before runJobFlow, so a bad
     * combination fails without reaching the service.
     */
    public void checkValues(AmazonComponent component) throws ComponentExceptionByMessageCode {
        if (_enableDebugging.booleanValue() && StringUtil.isEmpty(_logUrl.strValue())) {
            throw new ComponentExceptionByMessageCode(component, MESSAGE_CODE_LOG_URL_NOT_SPECIFIED);
        }
    }
    
    /**
     * Creates a new JobFlow from the current property values on each call. The caller supplies the
     * region from its access information, and the builder passes it to the instance settings
     * together with zone and subnet. _jobFlowId is not passed in; it is only written from the
     * service reply.
     */
    public JobFlow getJobFlow( String region ) {
    	return new JobFlow(_jobFlowName)
		            .withInstance(_instanceType, _instanceNumber, region, _availabilityZone, _subnetId)
		            .withHadoop(_hadoopVersion, _amiVersion)
		            .withKeyPairName(_keyPairName)
		            .withBootstrap(_bootstrapAction, _bootstrapScript)
		            .withKeepAlive(_keepAlive)
		            .withLogUrl(_logUrl)
		            .withEnableDebugging(_enableDebugging)
		            .withInstallPig(_usePig, _installPigVersion)
		            .withInstallHive(_useHive, _installHiveVersion)
		            .withSupportedProducts(_supportedProducts);
    }

    /**
     * Returns either the id configured by the user or, after setJobFlowId, the id of the flow that
     * was just started.
     */
    public String getJobFlowId() {
        return _jobFlowId.strValue();
    }
    
    /**
     * Overwrites any configured id. The run-job component relies on this so that its later
     * addJobFlowSteps call targets the new flow.
     */
    public void setJobFlowId(String jobFlowId) {
        _jobFlowId.setValue(jobFlowId);
    }
    
}
