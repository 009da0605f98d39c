/*
 * Represents a TimeZone in JSON as its ID string and restores it by looking up the trimmed ID with
 * TimeZone.getTimeZone.
 */
package com.pelvonia.asteria.communication.serializer.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.TimeZone;

public class TimeZoneSerializer implements JsonDeserializer<TimeZone>, JsonSerializer<TimeZone>
{
  public JsonElement serialize(TimeZone timeZone, Type type, JsonSerializationContext context)
  {
    return new JsonPrimitive(timeZone.getID());
  }
  
  public TimeZone deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
  {
    String value = json.getAsString();
    // Blank or whitespace-only input is looked up as an empty ID; otherwise surrounding whitespace
    // is trimmed first, so " Europe/Paris " finds the same zone as "Europe/Paris".
    if ((value == null) || ((value = value.trim()).equals("")))
      return TimeZone.getTimeZone("");
    
    return TimeZone.getTimeZone(value);
  }
}
