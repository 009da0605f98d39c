/*
 * Provides shared helpers for EC2 flow components. It obtains an Ec2Client from whichever
 * connection source is set, collects instance IDs from a record-type input stream plus an optional
 * explicit ID, and flattens SDK Instance objects into Value arrays. Each array follows the order
 * of a given FieldDefinition. Field names the switch does not know resolve through a "Tag_" prefix
 * lookup or fall back to an empty string, so no slot of a returned array is left null.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.ec2;

import com.pelvonia.asteria.connection.ConnectionException;
import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.component.ComponentException;
import com.pelvonia.asteria.flowlibrary2.component.amazon.AmazonWebServiceComponent;
import com.pelvonia.asteria.flowlibrary2.component.amazon.ClientProvider;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.asteria.value.Value;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.GroupIdentifier;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.Tag;

public abstract class EC2Component extends AmazonWebServiceComponent implements EC2Constants {
    /**
     * Checks the client sources in a fixed order and uses the first non-null one: the
     * no-connection provider, then the common connection, then the AWS connection. A
     * ConnectionException from any of them is rethrown as a ComponentException that keeps the
     * original message.
     */
    protected Ec2Client getEC2Client(ExecuteContext context) throws ComponentException {
        try {
            if (_noConnectionClientProvider != null) {
                return _noConnectionClientProvider.getEC2Client();
            } else if (_commonConnection != null) {
                // The common connection's related object must be a ClientProvider; anything else
                // fails the cast here.
                return ((ClientProvider) _commonConnection.getRelatedObject()).getEC2Client();
            } else {
                return _awsConnection.getClientProvider().getEC2Client();
            }
        } catch (ConnectionException e) {
            throw createFailedToGetClientException(e, e.getMessage());
        }
    }

    /**
     * Builds the ID list from the stream's records first, then appends the explicit id if it is
     * non-empty. Stream records whose InstanceId is empty are skipped, and duplicates are kept.
     * For example, records "i-a", "", "i-b" with id "i-c" give [i-a, i-b, i-c]. If the stream is
     * not record-type, only the explicit id (if any) is returned.
     */
    protected List<String> createInstanceIdListWithStreamData(String id) throws ComponentException {
        List<String> instanceIdList = new ArrayList<>();

        try {
            StreamDataObject stream = getInputConnector().getStream();
            // 16: record-type stream
            if (stream.getType() == 16) {
                Record record = stream.getRecord();
                try {
                    // The InstanceId field is checked on the first record only; if it is missing,
                    // the stream is ignored entirely, not scanned.
                    if (record != null && record.getField("InstanceId") != null) {
                        while (record != null) {
                            Value instanceId = record.getValue("InstanceId");
                            if (instanceId != null) {
                                String strInstanceId = instanceId.strValue();
                                if (!StringUtil.isEmpty(strInstanceId)) {
                                    instanceIdList.add(strInstanceId);
                                }
                            }
                            // The loop ends when nextRecord returns null. The finally block
                            // therefore closes resources only when iteration stopped early, on an
                            // exception or a first record without an InstanceId field.
                            record = record.nextRecord();
                        }
                    }
                } finally {
                    if (record != null) {
                        record.closeResources();
                    }
                }
            }
        } catch (StreamException e) {
            // Stream failures are converted so callers only deal with ComponentException.
            throw createComponentExceptionByStreamException(e);
        }

        if (!StringUtil.isEmpty(id)) {
            instanceIdList.add(id);
        }

        return instanceIdList;
    }

    /**
     * Produces one Value array per instance, in the same order as the input list. The same ownerId
     * and reservationId are written into every instance's row.
     */
    protected List<Value[]> createInstanceValuesList(String ownerId, String reservationId, List<Instance> instances,
                                                     FieldDefinition fieldDefinition) {
        List<Value[]> list = new ArrayList<>();
        for (Instance instance : instances) {
            list.add(createInstanceRecord(ownerId, reservationId, instance, fieldDefinition));
        }
        return list;
    }

    /**
     * The array has one slot per field, and slot i is filled for field i, so the definition alone
     * decides the column order. Fields are matched by exact, case-sensitive name.
     */
    private Value[] createInstanceRecord(String ownerId, String reservationId, Instance instance, FieldDefinition fieldDefinition) {
        Value[] values = new Value[fieldDefinition.getFieldCount()];

        for (int i = 0; i < fieldDefinition.getFieldCount(); i++) {
            Field field = fieldDefinition.getField(i);
            String fieldName = field.getName();
            switch (fieldName) {
                case "InstanceId":
                    values[i] = new Value(instance.instanceId());
                    break;
                case "AmiLaunchIndex":
                    values[i] = new Value(instance.amiLaunchIndex());
                    break;
                case "AmiId":
                    values[i] = new Value(instance.imageId());
                    break;
                case "InstanceStateCode":
                    values[i] = new Value(instance.state().code());
                    break;
                case "InstanceStateName":
                    values[i] = new Value(instance.state().name().toString());
                    break;
                case "KeyPairName":
                    values[i] = new Value(instance.keyName());
                    break;
                case "AvailabilityZone":
                    values[i] = new Value(instance.placement().availabilityZone());
                    break;
                case "Tenancy":
                    values[i] = new Value(instance.placement().tenancy().toString());
                    break;
                case "GroupName":
                    values[i] = new Value(instance.placement().groupName());
                    break;
                case "KernelId":
                    values[i] = new Value(instance.kernelId());
                    break;
                case "RamDiskId":
                    values[i] = new Value(instance.ramdiskId());
                    break;
                case "Platform":
                    // A null platform becomes an empty string instead of being passed through.
                    values[i] = new Value(instance.platform() != null ? instance.platform().toString() : "");
                    break;
                case "MonitoringState":
                    values[i] = new Value(instance.monitoring().state().toString());
                    break;
                case "SubnetId":
                    values[i] = new Value(instance.subnetId());
                    break;
                case "VpcId":
                    values[i] = new Value(instance.vpcId());
                    break;
                case "PrivateDnsName":
                    values[i] = new Value(instance.privateDnsName());
                    break;
                case "PrivateIpAddress":
                    values[i] = new Value(instance.privateIpAddress());
                    break;
                case "PublicDnsName":
                    values[i] = new Value(instance.publicDnsName());
                    break;
                case "PublicIpAddress":
                    values[i] = new Value(instance.publicIpAddress());
                    break;
                case "StateTransitionReason":
                    values[i] = new Value(instance.stateTransitionReason());
                    break;
                case "Architecture":
                    values[i] = new Value(instance.architecture().toString());
                    break;
                case "VirtualizationType":
                    values[i] = new Value(instance.virtualizationType().toString());
                    break;
                case "EbsOptimized":
                    values[i] = new Value(instance.ebsOptimized());
                    break;
                case "SpotInstanceRequestId":
                    values[i] = new Value(instance.spotInstanceRequestId());
                    break;
                case "LaunchTime":
                    // The SDK's launch Instant is converted to java.util.Date for the Value
                    // constructor.
                    values[i] = new Value(Date.from(instance.launchTime()));
                    break;
                case "RootDeviceType":
                    values[i] = new Value(instance.rootDeviceType().toString());
                    break;
                case "RootDevice":
                    values[i] = new Value(instance.rootDeviceName());
                    break;
                case "Lifecycle":
                    // As with Platform, a null lifecycle yields an empty string.
                    values[i] = new Value(instance.instanceLifecycle() != null ? instance.instanceLifecycle().toString() : "");
                    break;
                case "ReservationId":
                    values[i] = new Value(reservationId);
                    break;
                case "OwnerId":
                    values[i] = new Value(ownerId);
                    break;
                case "InstanceType":
                    values[i] = new Value(instance.instanceType().toString());
                    break;
                case "InstanceName":
                    values[i] = new Value(getInstanceName(instance.tags()));
                    break;
                case "SecurityGroup":
                    values[i] = new Value(getSecurityGroup(instance.securityGroups()));
                    break;
                default:
                    // "Tag_<key>" fields take the value of the matching instance tag
                    if (fieldName.startsWith("Tag_")) {
                        String tagName = fieldName.substring("Tag_".length());
                        // The first tag whose key matches wins. For example, field "Tag_Env" on an
                        // instance tagged Env=prod yields "prod".
                        for (Tag tag : instance.tags()) {
                            if (tagName.equals(tag.key())) {
                                values[i] = new Value(tag.value());
                                // This break leaves only the tag loop; the switch's own break
                                // follows after the fallback check.
                                break;
                            }
                        }
                    }
                    // Covers both a "Tag_" field with no matching tag and any name that is neither
                    // known nor tag-prefixed, so the slot is never left null.
                    if (values[i] == null) {
                        values[i] = new Value("");
                    }
                    break;
            }
        }
        return values;
    }

    /**
     * Joins each group as "name:id" separated by ", ". For example, groups (web, sg-1) and (db,
     * sg-2) give "web:sg-1, db:sg-2"; an empty list gives "".
     */
    private String getSecurityGroup(List<GroupIdentifier> groups) {
        StringBuilder sb = new StringBuilder();
        for (GroupIdentifier group : groups) {
            // The separator is added only before the second and later entries, so there is no
            // leading or trailing comma.
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(group.groupName() + ":" + group.groupId());
        }
        return sb.toString();
    }

    /**
     * Returns the value of the first tag keyed exactly "Name", or an empty string when no such tag
     * exists.
     */
    private String getInstanceName(List<Tag> tags) {
        for (Tag tag : tags) {
            if ("Name".equals(tag.key())) {
                return tag.value();
            }
        }
        return "";
    }
}
