/*
 * Gson adapter that writes a LocalDate as a JSON string in ISO local date form and parses that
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
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * LocalDate as an ISO-8601 string, e.g. "2024-01-31".
 */
public class LocalDateSerializer implements JsonDeserializer<LocalDate>, JsonSerializer<LocalDate>
{
  private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;

  public JsonElement serialize(LocalDate src, Type type, JsonSerializationContext context)
  {
    // ISO_LOCAL_DATE pads month and day to two digits, so 31 January 2024 becomes "2024-01-31"; a
    // year above 9999 gets a leading plus sign.
    return new JsonPrimitive(src.format(FORMATTER));
  }

  public LocalDate deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
  {
    try {
      // Month and day must have two digits each, so "2024-1-31" fails here and is rethrown below
      // as JsonParseException.
      return LocalDate.parse(json.getAsString(), FORMATTER);
    }
    catch (DateTimeParseException e) {
      throw new JsonParseException(e);
    }
  }
}
