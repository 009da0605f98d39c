/*
 * Builds one fixed table that maps value classes to Gson JsonDeserializer instances, each paired
 * with a Boolean flag, and hands that table to JsonSerializerHandler. The table is created once,
 * when the class is initialised, through _createSerializer, then wrapped as unmodifiable. Every
 * handler instance passes the same shared map and the same deserializer objects to its superclass.
 */
package com.pelvonia.asteria.flowengine2.client;

import com.google.gson.JsonDeserializer;
import com.pelvonia.asteria.communication.serializer.JsonSerializerHandler;
import com.pelvonia.asteria.communication.serializer.model.ExceptionSerializer;
import com.pelvonia.asteria.communication.serializer.model.FileSerializer;
import com.pelvonia.asteria.communication.serializer.model.LocalDateSerializer;
import com.pelvonia.asteria.communication.serializer.model.LocalTimeSerializer;
import com.pelvonia.asteria.communication.serializer.model.RoleSerializer;
import com.pelvonia.asteria.communication.serializer.model.ScheduleInfoSerializer;
import com.pelvonia.asteria.communication.serializer.model.ValueSerializer;
import com.pelvonia.asteria.communication.serializer.model.VariableListSerializer;
import com.pelvonia.asteria.flowengine2.aspect.AspectMessage;
import com.pelvonia.asteria.flowengine2.execute.MappingResult;
import com.pelvonia.asteria.flowengine2.execute.MappingResultRecord;
import com.pelvonia.asteria.flowengine2.execute.debugger.ProjectIdToFlowLinkCountMap;
import com.pelvonia.asteria.flowengine2.interfaces.MappingRequest;
import com.pelvonia.asteria.flowengine2.serializer.AspectMessageSerializer;
import com.pelvonia.asteria.flowengine2.serializer.DocumentSerializer;
import com.pelvonia.asteria.flowengine2.serializer.MappingRequestSerializer;
import com.pelvonia.asteria.flowengine2.serializer.MappingResultRecordSerializer;
import com.pelvonia.asteria.flowengine2.serializer.MappingResultSerializer;
import com.pelvonia.asteria.flowengine2.serializer.ProjectIdToFlowLinkCountMapSerializer;
import com.pelvonia.asteria.flowengine2.serializer.ScheduleTriggerSerializer;
import com.pelvonia.asteria.flowengine2.serializer.StreamDataSerializer;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.security.aac.Role;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.VariableList;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class FlowJsonSerializerHandler extends JsonSerializerHandler {

    /**
     * Static and final, so the 16 entries are built a single time and all instances share them;
     * the serializer objects inside are also shared.
     */
    private static final Map<Class<?>, Pair<? extends JsonDeserializer<?>, Boolean>>  _serializer =  _createSerializer();

    /**
     * Returns a read-only view of a new HashMap. Each key is a Class, so adding a second entry for
     * a class already present would replace the first one.
     */
    private static Map<Class<?>, Pair<? extends JsonDeserializer<?>, Boolean>> _createSerializer() {
    	// This local variable has the same name as the static field and hides it, so the puts
    	// below fill the new map. The field stays null until this method returns.
    	final Map<Class<?>, Pair<? extends JsonDeserializer<?>, Boolean>> _serializer =
    			new HashMap<Class<?>, Pair<? extends JsonDeserializer<?>, Boolean>>();

    	// Each entry pairs one deserializer with a Boolean flag that goes along with it to
    	// JsonSerializerHandler. Nine classes (File, Value, ScheduleTrigger, Document,
    	// StreamDataObject, VariableList, Exception, LocalDate, LocalTime) carry TRUE; the other
    	// seven carry FALSE.
    	_serializer.put(File.class, new Pair<JsonDeserializer<?>, Boolean>(new FileSerializer(), Boolean.TRUE));
    	_serializer.put(Value.class, new Pair<JsonDeserializer<?>, Boolean>(new ValueSerializer(), Boolean.TRUE));
    	_serializer.put(ScheduleInfo.class, new Pair<JsonDeserializer<?>, Boolean>(new ScheduleInfoSerializer(), Boolean.FALSE));
    	_serializer.put(ScheduleTrigger.class, new Pair<JsonDeserializer<?>, Boolean>(new ScheduleTriggerSerializer(), Boolean.TRUE));
    	_serializer.put(AspectMessage.class, new Pair<JsonDeserializer<?>, Boolean>(new AspectMessageSerializer(), Boolean.FALSE));
    	_serializer.put(Document.class, new Pair<JsonDeserializer<?>, Boolean>(new DocumentSerializer(), Boolean.TRUE));
    	_serializer.put(StreamDataObject.class, new Pair<JsonDeserializer<?>, Boolean>(new StreamDataSerializer(), Boolean.TRUE));
    	_serializer.put(VariableList.class, new Pair<JsonDeserializer<?>, Boolean>(new VariableListSerializer(), Boolean.TRUE));
    	_serializer.put(MappingResultRecord.class, new Pair<JsonDeserializer<?>, Boolean>(new MappingResultRecordSerializer(), Boolean.FALSE));
    	_serializer.put(MappingRequest.class, new Pair<JsonDeserializer<?>, Boolean>(new MappingRequestSerializer(), Boolean.FALSE));
    	_serializer.put(MappingResult.class, new Pair<JsonDeserializer<?>, Boolean>(new MappingResultSerializer(), Boolean.FALSE));
    	_serializer.put(ProjectIdToFlowLinkCountMap.class, new Pair<JsonDeserializer<?>, Boolean>(new ProjectIdToFlowLinkCountMapSerializer(), Boolean.FALSE));
    	_serializer.put(Role.class, new Pair<JsonDeserializer<?>, Boolean>(new RoleSerializer(), Boolean.FALSE));
    	// The key is Exception.class itself; this code does not show whether subclasses are
    	// matched through it.
    	_serializer.put(Exception.class, new Pair<JsonDeserializer<?>, Boolean>(new ExceptionSerializer(), Boolean.TRUE));
    	_serializer.put(LocalDate.class, new Pair<JsonDeserializer<?>, Boolean>(new LocalDateSerializer(), Boolean.TRUE));
    	_serializer.put(LocalTime.class, new Pair<JsonDeserializer<?>, Boolean>(new LocalTimeSerializer(), Boolean.TRUE));

    	// Wrapping in unmodifiableMap means a put on the shared table throws
    	// UnsupportedOperationException instead of changing every handler's behaviour.
    	return Collections.<Class<?>, Pair<? extends JsonDeserializer<?>, Boolean>>unmodifiableMap(_serializer);
    }

    /**
     * Each new handler passes the same prebuilt table, so creating several instances allocates no
     * new serializers.
     */
    public FlowJsonSerializerHandler() {
    	super(_serializer);
    }
}
