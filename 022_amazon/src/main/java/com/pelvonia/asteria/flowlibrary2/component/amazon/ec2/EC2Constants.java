/*
 * Holds the string constants for an EC2 component. They cover the names of properties and record
 * fields that describe one instance, two instance-behavior words, three instance state codes, the
 * component's own numeric-string error codes, and the textual error codes as the EC2 service
 * spells them. Nothing here runs. Every value is a compile-time constant, so the compiler copies
 * it into each class that reads it; after changing a value, every user must be recompiled or it
 * keeps the old text. All values are Strings, even the numeric ones, so they must be compared with
 * string equality, not as integers.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.ec2;

/**
 * Fields declared in an interface are implicitly public, static and final, so those modifiers add
 * nothing on each line. A class may implement this interface to use the names unqualified; it has
 * no methods to supply when it does.
 */
public interface EC2Constants {
	
	/* 
	 * Property names
	 */
	public final static String PROP_INSTANCE_ID = "InstanceId";
	/**
	 * PROP_INSTANCE_ID above holds "InstanceId", the same text as FIELD_KEY_INSTANCE_ID further
	 * down. If a property name and a field key are ever stored in one map, those two address the
	 * same entry.
	 */
	public final static String	PROP_INSTANCE_STATUS = "InstanceStatus";

	
	/**
	 * Each FIELD_KEY value is an upper camel case word with no separator. Lookups by these strings
	 * are exact and case-sensitive, so "amiId" would not find the entry stored under "AmiId".
	 */
	public final static String	FIELD_KEY_AMI_ID = "AmiId";
	public final static String  FIELD_KEY_AMI_LAUNCH_INDEX= "AmiLaunchIndex";
	public final static String  FIELD_KEY_ARCHITECTURE = "Architecture";
	public final static String  FIELD_KEY_AVAILABILITY_ZONE = "AvailabilityZone";
	public final static String  FIELD_KEY_EBS_OPTIMIZED = "EbsOptimized";
	public final static String  FIELD_KEY_INSTANCE_ID = "InstanceId";
	public final static String  FIELD_KEY_INSTANCE_NAME = "InstanceName";
	/**
	 * State is kept under two separate keys, one for the state's code and one for its name. They
	 * are distinct entries, not two spellings of one key, so reading one says nothing about
	 * whether the other is present.
	 */
	public final static String  FIELD_KEY_INSTANCE_STATE_CODE = "InstanceStateCode";
	public final static String  FIELD_KEY_INSTANCE_STATE_NAME = "InstanceStateName";
	public final static String  FIELD_KEY_INSTANCE_TYPE = "InstanceType";
	public final static String  FIELD_KEY_KERNEL_ID = "KernelId";
	public final static String  FIELD_KEY_KEY_PAIR_NAME = "KeyPairName";
	public final static String  FIELD_KEY_LAUNCH_TIME = "LaunchTime";
	public final static String  FIELD_KEY_LIFECYCLE = "Lifecycle";
	public final static String  FIELD_KEY_MONITORING_STATE = "MonitoringState";
	public final static String  FIELD_KEY_OWNER_ID = "OwnerId";
	public final static String  FIELD_KEY_PLATFORM = "Platform";
	public final static String  FIELD_KEY_PRIVATE_DNS_NAME = "PrivateDnsName";
	public final static String  FIELD_KEY_PRIVATE_IP_ADDRESS = "PrivateIpAddress";
	public final static String  FIELD_KEY_PUBLIC_DNS_NAME = "PublicDnsName";
	/**
	 * The public and private address and DNS entries use four distinct keys; each pair differs
	 * only in its first word.
	 */
	public final static String  FIELD_KEY_PUBLIC_IP_ADDRESS = "PublicIpAddress";
	public final static String  FIELD_KEY_RAM_DISK_ID = "RamDiskId";
	public final static String  FIELD_KEY_RESERVATION_ID = "ReservationId";
	public final static String  FIELD_KEY_ROOT_DEVICE = "RootDevice";
	public final static String  FIELD_KEY_ROOT_DEVICE_TYPE = "RootDeviceType";
	public final static String  FIELD_KEY_SPOT_INSTANCE_REQUEST_ID = "SpotInstanceRequestId";
	public final static String  FIELD_KEY_STATE_TRANSITION_REASON = "StateTransitionReason";
	public final static String  FIELD_KEY_SUBNET_ID = "SubnetId";
	public final static String  FIELD_KEY_TENANCY = "Tenancy";
	public final static String  FIELD_KEY_VIRTUALIZATION_TYPE = "VirtualizationType";
	public final static String  FIELD_KEY_VPC_ID = "VpcId";
	/**
	 * "SecurityGroup" is singular and has its own key, separate from "GroupName" at the end of
	 * this block.
	 */
	public final static String  FIELD_KEY_SECURITY_GROUP= "SecurityGroup";
	/**
	 * Unlike every other key here, this value ends in an underscore. An exact equals against a
	 * longer key such as "Tag_Name" fails, while startsWith("Tag_") succeeds; the underscore
	 * belongs to the value, so any string built from it keeps it.
	 */
	public final static String  FIELD_KEY_TAG = "Tag_";
	/**
	 * "Name" stands bare, without the "Tag_" prefix. It is a different string from "InstanceName"
	 * above and "GroupName" below, so the three keys never collide.
	 */
	public final static String  FIELD_KEY_TAG_NAME = "Name";
	public final static String  FIELD_KEY_GROUP_NAME= "GroupName";
	

	/* 
	 * AWS Instance Behavior
	 */
	public final static String	INSTANCE_BEHAVIOR_STOP  = "stop";
	/**
	 * Both behavior words are lowercase. String.equals is case-sensitive, so "Stop" matches
	 * neither constant, while equalsIgnoreCase would match "stop".
	 */
	public final static String	INSTANCE_BEHAVIOR_TERMINATE = "terminate";

	/* Instance Status */
	public final static String	INSTANCE_STATUS_RUNNING = "16";
	/**
	 * The statuses are numeric text: "16", "48" and "80". With equals, "016" does not match "16",
	 * even though Integer.parseInt("016") gives 16; parseInt(" 16") throws rather than trimming,
	 * so the form of the text matters either way.
	 */
	public final static String	INSTANCE_STATUS_TERMINATED = "48";
	public final static String	INSTANCE_STATUS_STOPPED = "80";
	
	/* Error Codes */
	public final static String	COMPONENT_ERROR_CODE_AUTH_FAILURE = "202";
	/**
	 * Component error codes are three-digit strings. The list jumps from "203" to "211" with no
	 * values in between, and no two constants in this group share a value.
	 */
	public final static String	COMPONENT_ERROR_CODE_UNAUTHORIZED_OPERATION = "203";
	public final static String	COMPONENT_ERROR_CODE_INVALID_PARAMETER_VALUE = "211";
	public final static String	COMPONENT_ERROR_CODE_UNSUPPORTED = "212";
	/**
	 * A malformed instance id and an id that is not found get separate codes here, "213" and
	 * "214", so callers can tell the two cases apart.
	 */
	public final static String	COMPONENT_ERROR_CODE_INVALID_INSTANCE_ID_MALFORMED = "213";
	public final static String	COMPONENT_ERROR_CODE_INVALID_INSTANCE_ID_NOT_FOUND = "214";
	public final static String	COMPONENT_ERROR_CODE_INCORRECT_INSTANCE_STATE = "215";
	public final static String	COMPONENT_ERROR_CODE_OPERATION_NOT_PERMITTED = "216";
	public final static String	COMPONENT_ERROR_CODE_INSTANCE_LIMIT_EXCEEDED = "217";
	
	
	/* AWS Error codes */
	public final static String	AWS_ERROR_CODE_ADDRESS_LIMIT_EXCEEDED = "AddressLimitExceeded";
	public final static String	AWS_ERROR_CODE_ATTACHMENT_LIMIT_EXCEEDED = "AttachmentLimitExceeded";
	/**
	 * A component constant above shares this name's suffix, but the two values are unrelated
	 * strings, "202" and "AuthFailure"; one can't be derived from the other by any operation in
	 * this file.
	 */
	public final static String	AWS_ERROR_CODE_AUTH_FAILURE = "AuthFailure";
	public final static String	AWS_ERROR_CODE_BLOCKED = "Blocked";
	public final static String	AWS_ERROR_CODE_CANNOT_DELETE = "CannotDelete";
	public final static String	AWS_ERROR_CODE_CONCURRENT_TAG_ACCESS = "ConcurrentTagAccess";
	public final static String	AWS_ERROR_CODE_CUSTOMER_GATEWAY_LIMIT_EXCEEDED = "CustomerGatewayLimitExceeded";
	public final static String	AWS_ERROR_CODE_DEPENDENCY_VIOLATION = "DependencyViolation";
	public final static String	AWS_ERROR_CODE_DISK_IMAGE_SIZE_TOO_LARGE = "DiskImageSizeTooLarge";
	public final static String	AWS_ERROR_CODE_DRY_RUN_OPERATION = "DryRunOperation";
	public final static String	AWS_ERROR_CODE_FILTER_LIMIT_EXCEEDED = "FilterLimitExceeded";
	/**
	 * Many AWS codes carry a dot between a subject and a condition. String.split takes a regular
	 * expression, so splitting these needs "\\." rather than "." — a bare dot matches every
	 * character.
	 */
	public final static String	AWS_ERROR_CODE_GATEWAY_NOT_ATTACHED = "Gateway.NotAttached";
	public final static String	AWS_ERROR_CODE_IDEMPOTENT_PARAMETER_MISMATCH = "IdempotentParameterMismatch";
	public final static String	AWS_ERROR_CODE_INCORRECT_INSTANCE_STATE = "IncorrectInstanceState";
	/**
	 * "IncorrectState" is a separate code from "IncorrectInstanceState" just above and from
	 * "InvalidState" further down; exact matching treats all three as unrelated.
	 */
	public final static String	AWS_ERROR_CODE_INCORRECT_STATE = "IncorrectState";
	public final static String	AWS_ERROR_CODE_INSTANCE_LIMIT_EXCEEDED = "InstanceLimitExceeded";
	/**
	 * This value differs from AWS_ERROR_CODE_INSUFFICIENT_RESERVED_INSTANCE_CAPACITY near the end
	 * only by the "s" in "Instances". Both are kept, and equals matches exactly one of them.
	 */
	public final static String	AWS_ERROR_CODE_INSUFFICIENT_RESERVED_INSTANCES_CAPACITY = "InsufficientReservedInstancesCapacity";
	public final static String	AWS_ERROR_CODE_INTERNET_GATEWAY_LIMIT_EXCEEDED = "InternetGatewayLimitExceeded";
	public final static String	AWS_ERROR_CODE_INVALID_ADDRESS_NOT_FOUND = "InvalidAddress.NotFound";
	/**
	 * "InvalidAddress.NotFound" and "InvalidAddressID.NotFound" differ only by "ID" before the
	 * dot, and are two distinct codes.
	 */
	public final static String	AWS_ERROR_CODE_INVALID_ADDRESS_ID_NOT_FOUND = "InvalidAddressID.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_ALLOCATION_ID_NOT_FOUND = "InvalidAllocationID.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_AMI_ATTRIBUTE_ITEM_VALUE = "InvalidAMIAttributeItemValue";
	/**
	 * The three InvalidAMIID codes share the prefix "InvalidAMIID." and differ only after the dot.
	 * A prefix test on that text would lump malformed, not-found and unavailable together.
	 */
	public final static String	AWS_ERROR_CODE_INVALID_AMI_ID_MALFORMED = "InvalidAMIID.Malformed";
	public final static String	AWS_ERROR_CODE_INVALID_AMI_ID_NOT_FOUND = "InvalidAMIID.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_AMI_ID_UNAVAILABLE = "InvalidAMIID.Unavailable";
	public final static String	AWS_ERROR_CODE_INVALID_AMI_NAME_DUPLICATE = "InvalidAMIName.Duplicate";
	public final static String	AWS_ERROR_CODE_INVALID_AMI_NAME_MALFORMED = "InvalidAMIName.Malformed";
	public final static String	AWS_ERROR_CODE_INVALID_ASSOCIATION_ID_NOT_FOUND = "InvalidAssociationID.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_ATTACHMENT_NOT_FOUND = "InvalidAttachment.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_ATTACHMENT_ID_NOT_FOUND = "InvalidAttachmentID.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_BLOCK_DEVICE_MAPPING = "InvalidBlockDeviceMapping";
	public final static String	AWS_ERROR_CODE_INVALID_CONVERSION_TASK_ID = "InvalidConversionTaskId";
	public final static String	AWS_ERROR_CODE_INVALID_CUSTOMER_GATEWAY_DUPLICATE_IP_ADDRESS = "InvalidCustomerGateway.DuplicateIpAddress";
	public final static String	AWS_ERROR_CODE_INVALID_CUSTOMER_GATEWAY_ID_NOT_FOUND = "InvalidCustomerGatewayID.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_DEVICE_IN_USE = "InvalidDevice.InUse";
	/**
	 * Spelling is exact here: this value has "Option" and "ID", while the next has "Options" and
	 * "Id". A lookup that assumes one pattern for both misses the other.
	 */
	public final static String	AWS_ERROR_CODE_INVALID_DHCP_OPTION_ID_NOT_FOUND = "InvalidDhcpOptionID.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_DHCP_OPTIONS_ID_MALFORMED = "InvalidDhcpOptionsId.Malformed";
	public final static String	AWS_ERROR_CODE_INVALID_FILTER = "InvalidFilter";
	public final static String	AWS_ERROR_CODE_INVALID_FORMAT = "InvalidFormat";
	public final static String	AWS_ERROR_CODE_INVALID_GATEWAY_ID_NOT_FOUND = "InvalidGatewayID.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_GROUP_DUPLICATE = "InvalidGroup.Duplicate";
	/**
	 * "InvalidGroupId" ends in lowercase "d", unlike the uppercase "ID" in most neighbouring
	 * codes. Case-sensitive equals against "InvalidGroupID.Malformed" would not match this
	 * constant.
	 */
	public final static String	AWS_ERROR_CODE_INVALID_GROUP_ID_MALFORMED = "InvalidGroupId.Malformed";
	public final static String	AWS_ERROR_CODE_INVALID_GROUP_IN_USE = "InvalidGroup.InUse";
	public final static String	AWS_ERROR_CODE_INVALID_GROUP_NOT_FOUND = "InvalidGroup.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_GROUP_RESERVED = "InvalidGroup.Reserved";
	public final static String	AWS_ERROR_CODE_INVALID_INSTANCE_ATTRIBUTE_VALUE = "InvalidInstanceAttributeValue";
	public final static String	AWS_ERROR_CODE_INVALID_ID = "InvalidID";
	/**
	 * "InvalidInstanceID" is a prefix of the next two values. For example,
	 * "InvalidInstanceID.NotFound".startsWith("InvalidInstanceID") is true, so only equals tells
	 * these three apart.
	 */
	public final static String	AWS_ERROR_CODE_INVALID_INSTANCE_ID = "InvalidInstanceID";
	public final static String	AWS_ERROR_CODE_INVALID_INSTANCE_ID_MALFORMED = "InvalidInstanceID.Malformed";
	/**
	 * Together with the malformed code above, this code has a component counterpart by name,
	 * COMPONENT_ERROR_CODE_INVALID_INSTANCE_ID_NOT_FOUND; the two values themselves share no text.
	 */
	public final static String	AWS_ERROR_CODE_INVALID_INSTANCE_ID_NOT_FOUND = "InvalidInstanceID.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_INTERFACE_IP_ADDRESS_LIMIT_EXCEEDED = "InvalidInterface.IpAddressLimitExceeded";
	public final static String	AWS_ERROR_CODE_INVALID_INTERNET_GATEWAY_ID_NOT_FOUND = "InvalidInternetGatewayID.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_IP_ADDRESS_IN_USE = "InvalidIPAddress.InUse";
	public final static String	AWS_ERROR_CODE_INVALID_KEY_FORMAT = "InvalidKey.Format";
	public final static String	AWS_ERROR_CODE_INVALID_KEY_PAIR_DUPLICATE = "InvalidKeyPair.Duplicate";
	public final static String	AWS_ERROR_CODE_INVALID_KEY_PAIR_FORMAT = "InvalidKeyPair.Format";
	public final static String	AWS_ERROR_CODE_INVALID_KEY_PAIR_NOT_FOUND = "InvalidKeyPair.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_MANIFEST = "InvalidManifest";
	public final static String	AWS_ERROR_CODE_INVALID_NETWORK_ACL_ENTRY_NOT_FOUND = "InvalidNetworkAclEntry.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_NETWORK_ACL_ID_NOT_FOUND = "InvalidNetworkAclID.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_NETWORK_INTERFACE_ATTACHMENT_ID_MALFORMED = "InvalidNetworkInterfaceAttachmentID.Malformed";
	public final static String	AWS_ERROR_CODE_INVALID_NETWORK_INTERFACE_IN_USE = "InvalidNetworkInterface.InUse";
	public final static String	AWS_ERROR_CODE_INVALID_NETWORK_INTERFACE_ID_NOT_FOUND = "InvalidNetworkInterfaceID.NotFound";
	/**
	 * "InvalidParameter" is likewise a prefix of "InvalidParameterCombination" and
	 * "InvalidParameterValue" below. Only the "Value" variant has a same-named constant in the
	 * component group above.
	 */
	public final static String	AWS_ERROR_CODE_INVALID_PARAMETER = "InvalidParameter";
	public final static String	AWS_ERROR_CODE_INVALID_PARAMETER_COMBINATION = "InvalidParameterCombination";
	public final static String	AWS_ERROR_CODE_INVALID_PARAMETER_VALUE = "InvalidParameterValue";
	public final static String	AWS_ERROR_CODE_INVALID_PERMISSION_DUPLICATE = "InvalidPermission.Duplicate";
	public final static String	AWS_ERROR_CODE_INVALID_PERMISSION_MALFORMED = "InvalidPermission.Malformed";
	public final static String	AWS_ERROR_CODE_INVALID_PERMISSION_NOT_FOUND = "InvalidPermission.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_PLACEMENT_GROUP_DUPLICATE = "InvalidPlacementGroup.Duplicate";
	public final static String	AWS_ERROR_CODE_INVALID_PLACEMENT_GROUP_IN_USE = "InvalidPlacementGroup.InUse";
	public final static String	AWS_ERROR_CODE_INVALID_PLACEMENT_GROUP_UNKNOWN = "InvalidPlacementGroup.Unknown";
	public final static String	AWS_ERROR_CODE_INVALID_RESERVATION_ID_MALFORMED = "InvalidReservationID.Malformed";
	public final static String	AWS_ERROR_CODE_INVALID_RESERVATION_ID_NOT_FOUND = "InvalidReservationID.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_RESERVED_INSTANCES_ID = "InvalidReservedInstancesId";
	public final static String	AWS_ERROR_CODE_INVALID_RESERVED_INSTANCES_OFFERING_ID = "InvalidReservedInstancesOfferingId";
	public final static String	AWS_ERROR_CODE_INVALID_ROUTE_NOT_FOUND = "InvalidRoute.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_ROUTE_TABLE_ID_NOT_FOUND = "InvalidRouteTableID.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_SECURITY_GROUP_ID_NOT_FOUND = "InvalidSecurityGroupID.NotFound";
	/**
	 * This code sits among the Invalid entries but concerns an expired request rather than a
	 * missing resource.
	 */
	public final static String	AWS_ERROR_CODE_INVALID_SECURITY_REQUEST_HAS_EXPIRED = "InvalidSecurity.RequestHasExpired";
	public final static String	AWS_ERROR_CODE_INVALID_SNAPSHOT_ID_MALFORMED = "InvalidSnapshotID.Malformed";
	public final static String	AWS_ERROR_CODE_INVALID_SNAPSHOT_IN_USE = "InvalidSnapshot.InUse";
	public final static String	AWS_ERROR_CODE_INVALID_SNAPSHOT_NOT_FOUND = "InvalidSnapshot.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_SPOT_INSTANCE_REQUEST_ID_MALFORMED = "InvalidSpotInstanceRequestID.Malformed";
	public final static String	AWS_ERROR_CODE_INVALID_SPOT_INSTANCE_REQUEST_ID_NOT_FOUND = "InvalidSpotInstanceRequestID.NotFound";
	/**
	 * "InvalidState" is distinct from "InvalidVpcState" further down, and from "IncorrectState"
	 * and "IncorrectInstanceState" earlier; none of these four strings contains another.
	 */
	public final static String	AWS_ERROR_CODE_INVALID_STATE = "InvalidState";
	public final static String	AWS_ERROR_CODE_INVALID_SUBNET_CONFLICT = "InvalidSubnet.Conflict";
	public final static String	AWS_ERROR_CODE_INVALID_SUBNET_ID_NOT_FOUND = "InvalidSubnetID.NotFound";
	/**
	 * This value begins with "Insufficient", not "Invalid", though it is listed among the Invalid
	 * codes. A test with startsWith("Invalid") skips it.
	 */
	public final static String	AWS_ERROR_CODE_INSUFFICIENT_FREE_ADDRESSES_IN_SUBNET = "InsufficientFreeAddressesInSubnet";
	public final static String	AWS_ERROR_CODE_INVALID_USER_ID_MALFORMED = "InvalidUserID.Malformed";
	public final static String	AWS_ERROR_CODE_INVALID_VOLUME_ID_DUPLICATE = "InvalidVolumeID.Duplicate";
	public final static String	AWS_ERROR_CODE_INVALID_VOLUME_ID_MALFORMED = "InvalidVolumeID.Malformed";
	public final static String	AWS_ERROR_CODE_INVALID_VOLUME_ID_ZONE_MISMATCH = "InvalidVolumeID.ZoneMismatch";
	public final static String	AWS_ERROR_CODE_INVALID_VOLUME_NOT_FOUND = "InvalidVolume.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_VOLUME_ZONE_MISMATCH = "InvalidVolume.ZoneMismatch";
	public final static String	AWS_ERROR_CODE_INVALID_VPC_ID_NOT_FOUND = "InvalidVpcID.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_VPC_RANGE = "InvalidVpcRange";
	public final static String	AWS_ERROR_CODE_INVALID_VPC_STATE = "InvalidVpcState";
	public final static String	AWS_ERROR_CODE_INVALID_VPN_CONNECTION_ID_NOT_FOUND = "InvalidVpnConnectionID.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_VPN_GATEWAY_ID_NOT_FOUND = "InvalidVpnGatewayID.NotFound";
	public final static String	AWS_ERROR_CODE_INVALID_ZONE_NOT_FOUND = "InvalidZone.NotFound";
	public final static String	AWS_ERROR_CODE_LEGACY_SECURITY_GROUP = "LegacySecurityGroup";
	/**
	 * Many values in this group end in "LimitExceeded". A check with endsWith("LimitExceeded")
	 * groups them all, including AWS_ERROR_CODE_INSTANCE_LIMIT_EXCEEDED, which also has a
	 * component counterpart by name.
	 */
	public final static String	AWS_ERROR_CODE_MAX_IOPS_LIMIT_EXCEEDED = "MaxIOPSLimitExceeded";
	public final static String	AWS_ERROR_CODE_MAX_SPOT_INSTANCE_COUNT_EXCEEDED = "MaxSpotInstanceCountExceeded";
	public final static String	AWS_ERROR_CODE_MISSING_PARAMETER = "MissingParameter";
	public final static String	AWS_ERROR_CODE_NETWORK_ACL_ENTRY_ALREADY_EXISTS = "NetworkAclEntryAlreadyExists";
	public final static String	AWS_ERROR_CODE_NETWORK_ACL_ENTRY_LIMIT_EXCEEDED = "NetworkAclEntryLimitExceeded";
	public final static String	AWS_ERROR_CODE_NETWORK_ACL_LIMIT_EXCEEDED = "NetworkAclLimitExceeded";
	public final static String	AWS_ERROR_CODE_NON_EBS_INSTANCE = "NonEBSInstance";
	/**
	 * "OperationNotPermitted" and "UnauthorizedOperation" below are separate codes. Each has its
	 * own same-named component constant above, with values "216" and "203".
	 */
	public final static String	AWS_ERROR_CODE_OPERATION_NOT_PERMITTED = "OperationNotPermitted";
	public final static String	AWS_ERROR_CODE_OPT_IN_REQUIRED = "OptInRequired";
	public final static String	AWS_ERROR_CODE_PENDING_SNAPSHOT_LIMIT_EXCEEDED = "PendingSnapshotLimitExceeded";
	public final static String	AWS_ERROR_CODE_PENDING_VERIFICATION = "PendingVerification";
	public final static String	AWS_ERROR_CODE_PRIVATE_IP_ADDRESS_LIMIT_EXCEEDED = "PrivateIpAddressLimitExceeded";
	/**
	 * "RequestLimitExceeded" concerns the rate of calls, not a count of resources, though it
	 * shares the "LimitExceeded" suffix with the resource codes around it.
	 */
	public final static String	AWS_ERROR_CODE_REQUEST_LIMIT_EXCEEDED = "RequestLimitExceeded";
	public final static String	AWS_ERROR_CODE_RESERVED_INSTANCES_LIMIT_EXCEEDED = "ReservedInstancesLimitExceeded";
	public final static String	AWS_ERROR_CODE_RESOURCE_ALREADY_ASSOCIATED = "Resource.AlreadyAssociated";
	public final static String	AWS_ERROR_CODE_RESOURCE_LIMIT_EXCEEDED = "ResourceLimitExceeded";
	public final static String	AWS_ERROR_CODE_ROUTE_ALREADY_EXISTS = "RouteAlreadyExists";
	public final static String	AWS_ERROR_CODE_ROUTE_LIMIT_EXCEEDED = "RouteLimitExceeded";
	public final static String	AWS_ERROR_CODE_ROUTE_TABLE_LIMIT_EXCEEDED = "RouteTableLimitExceeded";
	public final static String	AWS_ERROR_CODE_RULES_PER_SECURITY_GROUP_LIMIT_EXCEEDED = "RulesPerSecurityGroupLimitExceeded";
	public final static String	AWS_ERROR_CODE_SECURITY_GROUP_LIMIT_EXCEEDED = "SecurityGroupLimitExceeded";
	public final static String	AWS_ERROR_CODE_SECURITY_GROUPS_PER_INSTANCE_LIMIT_EXCEEDED = "SecurityGroupsPerInstanceLimitExceeded";
	public final static String	AWS_ERROR_CODE_SECURITY_GROUPS_PER_INTERFACE_LIMIT_EXCEEDED = "SecurityGroupsPerInterfaceLimitExceeded";
	public final static String	AWS_ERROR_CODE_SIGNATURE_DOES_NOT_MATCH = "SignatureDoesNotMatch";
	public final static String	AWS_ERROR_CODE_SNAPSHOT_LIMIT_EXCEEDED = "SnapshotLimitExceeded";
	public final static String	AWS_ERROR_CODE_SUBNET_LIMIT_EXCEEDED = "SubnetLimitExceeded";
	public final static String	AWS_ERROR_CODE_TAG_LIMIT_EXCEEDED = "TagLimitExceeded";
	public final static String	AWS_ERROR_CODE_UNAUTHORIZED_OPERATION = "UnauthorizedOperation";
	public final static String	AWS_ERROR_CODE_UNKNOWN_PARAMETER = "UnknownParameter";
	public final static String	AWS_ERROR_CODE_UNKNOWN_VOLUME_TYPE = "UnknownVolumeType";
	/**
	 * "Unsupported" is a prefix of "UnsupportedOperation" on the next line. The component group
	 * names a constant only after the shorter form.
	 */
	public final static String	AWS_ERROR_CODE_UNSUPPORTED = "Unsupported";
	public final static String	AWS_ERROR_CODE_UNSUPPORTED_OPERATION = "UnsupportedOperation";
	public final static String	AWS_ERROR_CODE_VOLUME_IN_USE = "VolumeInUse";
	public final static String	AWS_ERROR_CODE_VOLUME_LIMIT_EXCEEDED = "VolumeLimitExceeded";
	public final static String	AWS_ERROR_CODE_VOLUME_TYPE_NOT_AVAILABLE_IN_ZONE = "VolumeTypeNotAvailableInZone";
	/**
	 * "VPCIdNotSpecified" writes "VPC" in capitals and "Id" in mixed case, unlike "Vpc" in the
	 * neighbouring codes. Case-sensitive matching depends on this exact spelling.
	 */
	public final static String	AWS_ERROR_CODE_VPC_ID_NOT_SPECIFIED = "VPCIdNotSpecified";
	public final static String	AWS_ERROR_CODE_VPC_LIMIT_EXCEEDED = "VpcLimitExceeded";
	public final static String	AWS_ERROR_CODE_VPN_CONNECTION_LIMIT_EXCEEDED = "VpnConnectionLimitExceeded";
	public final static String	AWS_ERROR_CODE_VPN_GATEWAY_ATTACHMENT_LIMIT_EXCEEDED = "VpnGatewayAttachmentLimitExceeded";
	public final static String	AWS_ERROR_CODE_VPN_GATEWAY_LIMIT_EXCEEDED = "VpnGatewayLimitExceeded";
	/**
	 * The entries from here to the end break the alphabetical order kept above. Insufficient codes
	 * appear here as well as earlier, so a search by position in the list can miss some of them.
	 */
	public final static String	AWS_ERROR_CODE_INSUFFICIENT_ADDRESS_CAPACITY = "InsufficientAddressCapacity";
	public final static String	AWS_ERROR_CODE_INSUFFICIENT_INSTANCE_CAPACITY = "InsufficientInstanceCapacity";
	public final static String	AWS_ERROR_CODE_INSUFFICIENT_RESERVED_INSTANCE_CAPACITY = "InsufficientReservedInstanceCapacity";
	/**
	 * "InternalError" and "Unavailable" close the list. Like every constant here, they are plain
	 * strings with no attached behaviour or retry information.
	 */
	public final static String	AWS_ERROR_CODE_INTERNAL_ERROR = "InternalError";
	public final static String	AWS_ERROR_CODE_UNAVAILABLE = "Unavailable";
	

}
