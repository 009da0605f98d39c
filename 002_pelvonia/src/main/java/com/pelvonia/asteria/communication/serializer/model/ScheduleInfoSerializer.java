/*
 * Converts ScheduleInfo objects to and from JSON trees through a two-level Gson setup built once
 * in the constructor. An inner Gson carries adapters for the schedule's nested parts: repeat,
 * lifetime, HolidayAction and MonthlyIndex as strings, time zones, dates and times. That inner
 * Gson and the list of adapted classes go to an ObjectTypeSerializer. The outer Gson applies it to
 * every type, so each serialize and deserialize call runs through it. Both directions ignore the
 * passed Type and context and use the outer Gson.
 */
package com.pelvonia.asteria.communication.serializer.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.schedule.ScheduleLifetime;
import com.pelvonia.asteria.schedule.ScheduleRepeat;

import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class ScheduleInfoSerializer implements JsonDeserializer<ScheduleInfo>, JsonSerializer<ScheduleInfo>
{
  /**
   * Outer Gson, set once in the constructor and reused by both directions; its only registered
   * adapter is the ObjectTypeSerializer.
   */
  private Gson _gson;
  
  //
  // Constructor
  //
  
  public ScheduleInfoSerializer()
  {
    GsonBuilder gsonRegisteredTypes = new GsonBuilder();
    // Records each class that gets its own adapter below; every register call is paired with an
    // add here, so a new adapter needs both lines to reach ObjectTypeSerializer together.
    List<Class<?>> classesWithTypeAdapter = new ArrayList<Class<?>>();

    gsonRegisteredTypes.registerTypeAdapter(ScheduleRepeat.class, new ScheduleRepeatSerializer());
    classesWithTypeAdapter.add(ScheduleRepeat.class);

    gsonRegisteredTypes.registerTypeAdapter(ScheduleLifetime.class, new ScheduleLifetimeSerializer());
    classesWithTypeAdapter.add(ScheduleLifetime.class);

    gsonRegisteredTypes.registerTypeAdapter(ScheduleInfo.HolidayAction.class, new HolidayActionSerializer());
    classesWithTypeAdapter.add(ScheduleInfo.HolidayAction.class);
    
    gsonRegisteredTypes.registerTypeAdapter(ScheduleInfo.MonthlyIndex.class, new MonthlyIndexSerializer());
    classesWithTypeAdapter.add(ScheduleInfo.MonthlyIndex.class);
    
    // TimeZone is abstract, so real instances are always subclasses; an exact-type registration
    // would not match them, which is why the hierarchy form is used here.
    gsonRegisteredTypes.registerTypeHierarchyAdapter(TimeZone.class, new TimeZoneSerializer());
    classesWithTypeAdapter.add(TimeZone.class);
    
    gsonRegisteredTypes.registerTypeHierarchyAdapter(LocalDate.class, new LocalDateSerializer());
    classesWithTypeAdapter.add(LocalDate.class);
    
    gsonRegisteredTypes.registerTypeHierarchyAdapter(LocalTime.class, new LocalTimeSerializer());
    classesWithTypeAdapter.add(LocalTime.class);

    GsonBuilder gsonBuilder = new GsonBuilder();
    ObjectTypeSerializer serializer = new ObjectTypeSerializer(gsonRegisteredTypes.create(), classesWithTypeAdapter);
    // Registered for the whole hierarchy of Object, so the outer Gson hands every value,
    // ScheduleInfo included, to ObjectTypeSerializer instead of using its own reflection.
    gsonBuilder.registerTypeHierarchyAdapter(Object.class, serializer);
    
    _gson = gsonBuilder.create();
  }

  public JsonElement serialize(ScheduleInfo scheduleInfo, Type type, JsonSerializationContext context)
  {
    // The caller's context is not used; serialization restarts in the private Gson, so the nested
    // adapters above apply however the caller's Gson is configured.
    return this._gson.toJsonTree(scheduleInfo);
  }
  
  public ScheduleInfo deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
  {
    return this._gson.fromJson(json, ScheduleInfo.class);
  }
  
  /**
   * Writes a HolidayAction as the single string from marshall and reads it back with unmarshall; a
   * JSON object or array in its place makes getAsString fail.
   */
  class HolidayActionSerializer implements JsonDeserializer<ScheduleInfo.HolidayAction>, JsonSerializer<ScheduleInfo.HolidayAction> {
    public JsonElement serialize(ScheduleInfo.HolidayAction holidayAction, Type type, JsonSerializationContext context)
    {
      return new JsonPrimitive(holidayAction.marshall());
    }
    
    public ScheduleInfo.HolidayAction deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
    {
      return ScheduleInfo.HolidayAction.unmarshall(json.getAsString());
    }
  };
  
  /**
   * Same string round trip as HolidayActionSerializer, through the marshall and unmarshall pair of
   * MonthlyIndex.
   */
  class MonthlyIndexSerializer implements JsonDeserializer<ScheduleInfo.MonthlyIndex>, JsonSerializer<ScheduleInfo.MonthlyIndex>
  {
    public JsonElement serialize(ScheduleInfo.MonthlyIndex monthlyIndex, Type type, JsonSerializationContext context)
    {
      return new JsonPrimitive(monthlyIndex.marshall());
    }
    
    public ScheduleInfo.MonthlyIndex deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
    {
      return ScheduleInfo.MonthlyIndex.unmarshall(json.getAsString());
    }
  };
}
