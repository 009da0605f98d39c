/*
 * Converts ScheduleTrigger to and from JSON through a private Gson whose Object-wide adapter is an
 * ObjectTypeSerializer. That serializer is given an inner Gson holding the VariableList and
 * ScheduleInfo adapters, together with the list of those classes. The schedule info is also
 * written on its own under _info from getScheduleInfo, and after the trigger itself is read it is
 * restored with setScheduleInfo.
 */
package com.pelvonia.asteria.flowengine2.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.communication.serializer.model.ObjectTypeSerializer;
import com.pelvonia.asteria.communication.serializer.model.ScheduleInfoSerializer;
import com.pelvonia.asteria.communication.serializer.model.VariableListSerializer;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.value.VariableList;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ScheduleTriggerSerializer implements JsonDeserializer<ScheduleTrigger>,
	JsonSerializer<ScheduleTrigger>{

	/**
	 * The same key is used for writing and reading, so changing it breaks reading of data already
	 * written.
	 */
	private static final String SCHEDULE_INFO_FIELD_NAME = "_info";
	private Gson _gson;
	
	public ScheduleTriggerSerializer() {
	
		GsonBuilder gsonRegisteredTypes = new GsonBuilder();
		// Names exactly the classes registered on the inner builder and goes to
		// ObjectTypeSerializer with it; add a class here whenever an adapter is added above.
		List<Class<?>> classesWithTypeAdapter = new ArrayList<Class<?>>();
		gsonRegisteredTypes.registerTypeHierarchyAdapter(VariableList.class, new VariableListSerializer());
		classesWithTypeAdapter.add(VariableList.class);
		gsonRegisteredTypes.registerTypeAdapter(ScheduleInfo.class, new ScheduleInfoSerializer());
		classesWithTypeAdapter.add(ScheduleInfo.class);
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		ObjectTypeSerializer serializer = new ObjectTypeSerializer(gsonRegisteredTypes.create(), classesWithTypeAdapter);
		// Registered on the hierarchy of Object, so values this Gson handles, the trigger
		// included, go through ObjectTypeSerializer instead of plain reflection.
		gsonBuilder.registerTypeHierarchyAdapter(Object.class, serializer);
		this._gson = gsonBuilder.create();
		
	}

	@Override
	public JsonElement serialize(ScheduleTrigger trigger, Type type, JsonSerializationContext context) {
		
		
		// Assumes the trigger is written as a JSON object, since _info is added to it as a
		// property.
		JsonObject serObject = (JsonObject)this._gson.toJsonTree(trigger, type);
		ScheduleInfo info = trigger.getScheduleInfo();
		// With no schedule info the tree has no _info key, and reading then leaves the info the
		// trigger got from the reflective read.
		if (info == null)
			return serObject;
		
		/* add scheduleInfo */
		serObject.add(SCHEDULE_INFO_FIELD_NAME, this._gson.toJsonTree(info));
		return serObject;
		
	}

	@Override
	public ScheduleTrigger deserialize(JsonElement json, Type type, JsonDeserializationContext context)
			throws JsonParseException {

		// Read as ScheduleTrigger.class rather than the passed type.
		ScheduleTrigger trigger = this._gson.fromJson(json, ScheduleTrigger.class);
		// _info is used only when the input is an object that has that key; its value replaces
		// what the reflective read produced.
		if (json instanceof JsonObject && ((JsonObject)json).has(SCHEDULE_INFO_FIELD_NAME)) {
			trigger.setScheduleInfo(this._gson.fromJson(((JsonObject)json).get(SCHEDULE_INFO_FIELD_NAME), ScheduleInfo.class));
		}
		return trigger;
	}
}
