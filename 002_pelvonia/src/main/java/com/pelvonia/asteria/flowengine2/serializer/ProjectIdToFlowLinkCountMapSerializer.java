/*
 * Writes a ProjectIdToFlowLinkCountMap as a JSON array of pairs and rebuilds the map from such an
 * array. Each key is stored as a full object in the pair's project field, instead of as a JSON
 * property name, which Gson's default map handling would take from the key's string form. Writing
 * and reading both go through the same private Gson and the SerializableEntry shape, so the two
 * directions must change together.
 */
package com.pelvonia.asteria.flowengine2.serializer;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.flowengine2.execute.debugger.FlowNameToLinkCountMap;
import com.pelvonia.asteria.flowengine2.execute.debugger.ProjectIdToFlowLinkCountMap;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ProjectIdToFlowLinkCountMapSerializer implements JsonDeserializer<ProjectIdToFlowLinkCountMap>,
	JsonSerializer<ProjectIdToFlowLinkCountMap>{

	/**
	 * A Gson with no custom adapters, so ProjectId and FlowNameToLinkCountMap are handled by
	 * Gson's defaults.
	 */
	private Gson _gson;
	
	public ProjectIdToFlowLinkCountMapSerializer() {
		super();
		this._gson = new Gson();
	}

	@Override
	public JsonElement serialize(ProjectIdToFlowLinkCountMap map, Type type, JsonSerializationContext context) {
	
		List<SerializableEntry> entries = new ArrayList<SerializableEntry>();
		// Example: a map with two projects gives a two-element array, and an empty map gives an
		// empty array.
		for (ProjectId key : map.keySet()) {
			entries.add(new SerializableEntry(key, map.get(key)));
		}
		return this._gson.toJsonTree(entries);
	
	}

	@Override
	public ProjectIdToFlowLinkCountMap deserialize(JsonElement json, Type type, JsonDeserializationContext context)
			throws JsonParseException {
		
		// The list type names SerializableEntry so that Gson builds pair objects instead of
		// untyped maps.
		Type listType = CallHandlerInterface.getType(List.class,SerializableEntry.class);
		List<SerializableEntry> entries = _gson.fromJson(json, listType);
		ProjectIdToFlowLinkCountMap ret = new ProjectIdToFlowLinkCountMap();
		for (SerializableEntry entry : entries)
			ret.put(entry.project, entry.flowMap);
		return ret;
		
	}

	/**
	 * Its field names, project and flowMap, become the keys of each array element, so renaming
	 * them changes the JSON and breaks reading of data already written.
	 */
	class SerializableEntry {
		ProjectId project;
		FlowNameToLinkCountMap flowMap;
		SerializableEntry(ProjectId project,FlowNameToLinkCountMap flowMap) {
			this.project = project;
			this.flowMap = flowMap;
		}
	}
}
