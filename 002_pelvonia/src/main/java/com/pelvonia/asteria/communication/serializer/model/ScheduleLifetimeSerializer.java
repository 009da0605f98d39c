/*
 * Writes a ScheduleLifetime as a JSON object holding the lifetime type plus only the one field
 * that type uses, and reads it back the same way. Both directions use a private Gson that renders
 * LifetimeType through its marshall and unmarshall strings. They then copy across just the
 * _lifetimeType key and either _date or _count.
 */
package com.pelvonia.asteria.communication.serializer.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.schedule.ScheduleLifetime;

import java.lang.reflect.Type;

public class ScheduleLifetimeSerializer implements JsonDeserializer<ScheduleLifetime>, JsonSerializer<ScheduleLifetime>
{
  private Gson _gson;
  
  //
  // Constructor
  //
  
  public ScheduleLifetimeSerializer()
  {
    GsonBuilder gsonBuilder = new GsonBuilder();

    gsonBuilder.registerTypeAdapter(ScheduleLifetime.LifetimeType.class, new LifetimeTypeSerializer());

    this._gson = gsonBuilder.create();
  }

  public JsonElement serialize(ScheduleLifetime scheduleLifetime, Type type, JsonSerializationContext context)
  {
    JsonObject ret = new JsonObject();
        
    // Reflective tree of every field, keyed by the Java field names, so renaming _lifetimeType,
    // _date or _count in ScheduleLifetime breaks this mapping.
    JsonObject objectOrig = (JsonObject)this._gson.toJsonTree(scheduleLifetime);
    ret.add("_lifetimeType", objectOrig.get("_lifetimeType"));
    
    // DATE keeps _date; every other type keeps _count. For example, a DATE lifetime whose _count
    // is 3 is written without any _count key.
    if (ScheduleLifetime.LifetimeType.DATE.equals(scheduleLifetime.getType()))
      ret.add("_date", objectOrig.get("_date"));
    else 
      ret.add("_count", objectOrig.get("_count"));
    
    return ret;
  }
  
  public ScheduleLifetime deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
  {
    JsonObject objectNew = new JsonObject();

    // Input that is not a JSON object fails here with a ClassCastException, before the type check.
    JsonObject object = (JsonObject)json;
    
    if (!object.has("_lifetimeType"))
      throw new JsonParseException("LifetimeType missing");
    
    objectNew.add("_lifetimeType", object.get("_lifetimeType"));
    
    ScheduleLifetime.LifetimeType lifetimeType = ScheduleLifetime.LifetimeType.unmarshall(object.get("_lifetimeType").getAsString());
    // Only _lifetimeType is required; a missing _date or _count is added as JsonNull, and any
    // other keys in the input are dropped.
    if (ScheduleLifetime.LifetimeType.DATE.equals(lifetimeType))
      objectNew.add("_date", object.get("_date"));
    else
      objectNew.add("_count", object.get("_count"));

    return this._gson.fromJson(objectNew, ScheduleLifetime.class);
  }

  class LifetimeTypeSerializer implements JsonDeserializer<ScheduleLifetime.LifetimeType>, JsonSerializer<ScheduleLifetime.LifetimeType> {
    public JsonElement serialize(ScheduleLifetime.LifetimeType lifetimeType, Type type, JsonSerializationContext context)
    {
      return new JsonPrimitive(lifetimeType.marshall());
    }
    
    public ScheduleLifetime.LifetimeType deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
    {
      return ScheduleLifetime.LifetimeType.unmarshall(json.getAsString());
    }
  };
}
