/*
 * Writes a ScheduleRepeat as a JSON object holding its repeater type and only the fields of that
 * kind of repeat, and rebuilds it from such an object. A private Gson with adapters for
 * RepeaterType, IteratorType, BitSet and LocalTime produces the full reflective tree. Serialize
 * then copies the interval fields for INTERVAL and the iterator fields for every other repeater
 * type. Deserialize checks the keys that pick and anchor each variant, builds a filtered object
 * the same way, and hands it to the same Gson.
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
import com.pelvonia.asteria.schedule.ScheduleRepeat;

import java.io.IOException;
import java.lang.reflect.Type;
import java.time.LocalTime;
import java.util.BitSet;

public class ScheduleRepeatSerializer implements JsonDeserializer<ScheduleRepeat>, JsonSerializer<ScheduleRepeat>
{
  /**
   * Built once in the constructor and shared by both directions, so each field's format matches on
   * the way out and back in.
   */
  private Gson _gson;
  
  //
  // Constructor
  //
  
  public ScheduleRepeatSerializer()
  {
    GsonBuilder gsonBuilder = new GsonBuilder();

    gsonBuilder.registerTypeAdapter(ScheduleRepeat.RepeaterType.class, new RepeaterTypeSerializer());
    gsonBuilder.registerTypeAdapter(ScheduleRepeat.IteratorType.class, new IteratorTypeSerializer());
    // BitSet goes through ObjectStreamToJsonSerializer instead of Gson reflection; see
    // BitSetSerializer.
    gsonBuilder.registerTypeAdapter(BitSet.class, new BitSetSerializer());
    gsonBuilder.registerTypeAdapter(LocalTime.class, new LocalTimeSerializer());

    this._gson = gsonBuilder.create();
  }

  public JsonElement serialize(ScheduleRepeat scheduleRepeat, Type type, JsonSerializationContext context)
  {
    JsonObject ret = new JsonObject();
    
    // Keys are the Java field names of ScheduleRepeat, so the literal names below must match those
    // fields exactly.
    JsonObject objectOrig = (JsonObject)this._gson.toJsonTree(scheduleRepeat);
    ret.add("_repeaterType", objectOrig.get("_repeaterType"));
    
    // For example, an INTERVAL repeat yields _repeaterType, _interval, _validstart and _validend;
    // any other type yields _repeaterType, _iteratorType, _iterator and _kickTime. Fields of the
    // unused variant are never written, even when set.
    if (ScheduleRepeat.RepeaterType.INTERVAL.equals(scheduleRepeat.getRepeaterType())) {
      ret.add("_interval", objectOrig.get("_interval"));
      ret.add("_validstart", objectOrig.get("_validstart"));
      ret.add("_validend", objectOrig.get("_validend"));
    } else {
      ret.add("_iteratorType", objectOrig.get("_iteratorType"));
      ret.add("_iterator", objectOrig.get("_iterator"));
      ret.add("_kickTime", objectOrig.get("_kickTime"));
    }
    
    return ret;
  }
  
  public ScheduleRepeat deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
  {
    JsonObject objectNew = new JsonObject();
    
    JsonObject object = (JsonObject)json;
    
    // _repeaterType is the only key required in every case; its value selects which of the two
    // checks below applies.
    if (!object.has("_repeaterType"))
      throw new JsonParseException("RepeaterType missing");
    
    objectNew.add("_repeaterType", object.get("_repeaterType"));
    
    ScheduleRepeat.RepeaterType repeaterType = ScheduleRepeat.RepeaterType.unmarshall(object.get("_repeaterType").getAsString());
    if (ScheduleRepeat.RepeaterType.INTERVAL.equals(repeaterType)) {
      // For INTERVAL only _interval is required; a missing _validstart or _validend is added as
      // JsonNull.
      if (!object.has("_interval"))
        throw new JsonParseException("Interval missing");
      
      objectNew.add("_interval", object.get("_interval"));
      objectNew.add("_validstart", object.get("_validstart"));
      objectNew.add("_validend", object.get("_validend"));
    } else {
      // Every non-INTERVAL type needs _iteratorType; _iterator and _kickTime may be absent and
      // then enter as JsonNull.
      if (!object.has("_iteratorType"))
        throw new JsonParseException("IteratorType missing");
      
      objectNew.add("_iteratorType", object.get("_iteratorType"));
      objectNew.add("_iterator", object.get("_iterator"));
      objectNew.add("_kickTime", object.get("_kickTime"));
    }
    
    // Keys outside the chosen variant never reach Gson, so stray input fields cannot set the other
    // variant's members.
    return this._gson.fromJson(objectNew, ScheduleRepeat.class);
  }
  
  class RepeaterTypeSerializer implements JsonDeserializer<ScheduleRepeat.RepeaterType>, JsonSerializer<ScheduleRepeat.RepeaterType> 
  {
    public JsonElement serialize(ScheduleRepeat.RepeaterType repeaterType, Type type, JsonSerializationContext context)
    {
      return new JsonPrimitive(repeaterType.marshall());
    }
    
    public ScheduleRepeat.RepeaterType deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
    {
      return ScheduleRepeat.RepeaterType.unmarshall(json.getAsString());
    }
  };
  
  class IteratorTypeSerializer implements JsonDeserializer<ScheduleRepeat.IteratorType>, JsonSerializer<ScheduleRepeat.IteratorType> 
  {
    public JsonElement serialize(ScheduleRepeat.IteratorType iteratorType, Type type, JsonSerializationContext context)
    {
      return new JsonPrimitive(iteratorType.marshall());
    }
    
    public ScheduleRepeat.IteratorType deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
    {
      return ScheduleRepeat.IteratorType.unmarshall(json.getAsString());
    }
  };
  
  /**
   * JsonSerializer.serialize cannot throw a checked exception, so an IOException is rethrown as an
   * unchecked UnsupportedOperationException. On read, ClassNotFoundException and IOException
   * become JsonParseException, the failure type Gson callers already handle.
   */
  class BitSetSerializer implements JsonDeserializer<BitSet>, JsonSerializer<BitSet>
  {
    public JsonElement serialize(BitSet bitSet, Type type, JsonSerializationContext context)
    {
      try {
        return ObjectStreamToJsonSerializer.serialize(bitSet);
      } catch (IOException e) {
        throw new UnsupportedOperationException(e);
      }
    }
    
    public BitSet deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
    {
      try {
        // The cast throws ClassCastException if the restored object is not a BitSet.
        return (BitSet)ObjectStreamToJsonSerializer.deserialize(json);
      } catch (ClassNotFoundException | IOException e) {
        throw new JsonParseException(e);
      }
    }
  };
}
