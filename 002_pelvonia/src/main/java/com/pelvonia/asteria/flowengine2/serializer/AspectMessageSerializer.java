/*
 * Converts AspectMessage objects between JSON trees and Java, giving values in the param map
 * concrete types that depend on the message's command. One private Gson, built in the constructor
 * with adapters for Xsf and XsfEntry, does all the reading and writing, so nested values of those
 * types go through those adapters. Reading checks command first, removes the typed keys from
 * param, lets Gson build the message from what is left, and then puts each removed value back
 * after converting it to the type its command needs.
 */
package com.pelvonia.asteria.flowengine2.serializer;

import static com.pelvonia.asteria.communication.client.CallHandlerInterface.getType;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.flowengine2.aspect.AspectMessage;
import com.pelvonia.asteria.flowengine2.aspect.AspectModel.XsfEntry;
import com.pelvonia.asteria.flowengine2.aspect.Xsf;
import com.pelvonia.asteria.flowengine2.search.AspectOrientatedHandler;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public class AspectMessageSerializer implements
	JsonDeserializer<AspectMessage<String, Object>>,
	JsonSerializer<AspectMessage<String, Object>>{

	/**
	 * A separate Gson rather than the passed context; it does not hold this class, so calling it
	 * never re-enters serialize or deserialize here.
	 */
	private Gson _gson;
	
	public AspectMessageSerializer() {
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Registered on the hierarchy, so subclasses of Xsf also use XsfSerializer; XsfEntry is
		// registered by its class alone.
		gsonBuilder.registerTypeHierarchyAdapter(Xsf.class, new XsfSerializer());
		gsonBuilder.registerTypeAdapter(XsfEntry.class, new XsfEntrySerializer());
		this._gson = gsonBuilder.create();
	}

	@Override
	public JsonElement serialize(AspectMessage<String, Object> message, Type type, JsonSerializationContext context) {
		
		// Plain reflective writing with the given type; the command-based typing applies only when
		// reading.
		return this._gson.toJsonTree(message, type);
		
	}

	@Override
	@SuppressWarnings("unchecked")
	public AspectMessage<String, Object> deserialize(JsonElement json, Type type, JsonDeserializationContext context)
			throws JsonParseException {
		
		AspectMessage<String, Object> ret = null;
		// The input must be a JSON object, otherwise this cast throws ClassCastException.
		JsonObject messageJsonObject = (JsonObject)json;
		
		if (!messageJsonObject.has("command"))
			throw new JsonParseException("field command is missing");
		String command = messageJsonObject.get("command").getAsString();
		Type aspectMessageType = getType(AspectMessage.class, String.class, Object.class);
		if ("list".equals(command)) {
			// For list, the value type argument is XsfEntry<String,String> rather than Object, so
			// every param value is read as an entry.
			ret = this._gson.fromJson(json, getType(AspectMessage.class, String.class,getType(XsfEntry.class,String.class,String.class))); 
		} else if ("relatedxsf".equals(command)) {
			ret = this._gson.fromJson(json, aspectMessageType); 
		} else if (messageJsonObject.has("param") ) {
			// Removing these four keys before the generic read stops Gson from turning them into
			// untyped maps, lists, numbers or strings; remove also changes the caller's
			// JsonObject, which no longer holds them afterwards.
			JsonObject paramMap = (JsonObject) messageJsonObject.get("param");
			JsonElement data = paramMap.remove("data");
			JsonElement formatidList = paramMap.remove("formatid.list");
			JsonElement searchOption = paramMap.remove("search.option");
			JsonElement date = paramMap.remove("start.date");
			ret = this._gson.fromJson(messageJsonObject, aspectMessageType);
			// For a command outside the branches below, data was removed above and is never put
			// back, so it is absent from the result.
			if (data != null) {
				if ( "save".equals(command) || "load".equals(command) || "remove".equals(command)) {
					ret.getParam().put("data",this._gson.fromJson(data, Xsf.class));
				} else if ("loadformat".equals(command)){
					/* XsfEntry or Xsf ?*/
					JsonObject dataObject =(JsonObject)data;
					// loadformat data comes in two forms: an object holding
					// XsfSerializer.JSON_VALUE_ID is read as Xsf, any other object as
					// XsfEntry<String,String>.
					if (dataObject.has(XsfSerializer.JSON_VALUE_ID)) {
						ret.getParam().put("data",this._gson.fromJson(dataObject, Xsf.class));
					} else {
						ret.getParam().put("data", this._gson.fromJson(dataObject,getType(XsfEntry.class,String.class,String.class)));
					}
				} else if ("search".equals(command)) {
					ret.getParam().put("data", this._gson.fromJson(data, getType(List.class,AspectOrientatedHandler.TargetResult.class)));
				} else if ("info".equals(command)) {
					ret.getParam().put("data", this._gson.fromJson(data, getType(List.class,getType(XsfEntry.class,String.class,String.class))));
				}
			}
			// These three keys are restored whatever the command is; a key absent from param stays
			// absent instead of being set to null.
			if (formatidList != null)
				ret.getParam().put("formatid.list",   this._gson.fromJson(formatidList, String[].class));
			if (searchOption != null)
				ret.getParam().put("search.option",this._gson.fromJson(searchOption, SearchOptionEx.class));
			if (date != null)
				ret.getParam().put("start.date", this._gson.fromJson(date, Date.class));
			
		}
		// Reached only when command is neither list nor relatedxsf and the message has no param;
		// the message is then read with Object values.
		if (ret == null)
			ret = this._gson.fromJson(json, aspectMessageType);
		return ret;
	}
}
