/*
 * Gson adapter that writes a LocalTime as a JSON string in ISO local time form and parses that
 * form back. A value that does not parse is reported as JsonParseException, so Gson treats it like
 * any other bad input.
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
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * LocalTime as an ISO-8601 string, e.g. "09:30:00".
 */
public class LocalTimeSerializer implements JsonDeserializer<LocalTime>, JsonSerializer<LocalTime>
{
  private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ISO_LOCAL_TIME;

  public JsonElement serialize(LocalTime src, Type type, JsonSerializationContext context)
  {
    // Seconds are always printed and the fraction only when it is non-zero: 09:30 gives
    // "09:30:00", and half a second later gives "09:30:00.5".
    return new JsonPrimitive(src.format(FORMATTER));
  }

  public LocalTime deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
  {
    try {
      // Seconds and fraction are optional when parsing, so "09:30" reads as 09:30:00; "9:30" fails
      // and becomes a JsonParseException.
      return LocalTime.parse(json.getAsString(), FORMATTER);
    }
    catch (DateTimeParseException e) {
      throw new JsonParseException(e);
    }
  }
}
