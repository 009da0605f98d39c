/*
 * Represents a VariableList in JSON by delegating to ObjectStreamToJsonSerializer and tagging the
 * written object with the class name under _type_. On read, the restored object is cast back to
 * VariableList.
 */
package com.pelvonia.asteria.communication.serializer.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.value.VariableList;

import java.io.IOException;
import java.lang.reflect.Type;

public class VariableListSerializer implements JsonDeserializer<VariableList>, JsonSerializer<VariableList>
{
  public JsonElement serialize(VariableList variableList, Type type, JsonSerializationContext context)
  {
    try {
      JsonObject serializedObject = ObjectStreamToJsonSerializer.serialize(variableList);
      // Added after ObjectStreamToJsonSerializer has built the object, so _type_ holds the fully
      // qualified name of VariableList; deserialize does not read it.
      serializedObject.add("_type_", new JsonPrimitive(VariableList.class.getName()));
      
      return serializedObject;
      
    } catch (IOException e) {
      // A checked IOException cannot leave serialize, so it is rethrown unchecked; on read the
      // matching failures become JsonParseException.
      throw new UnsupportedOperationException(e);
    }
  }
  
  public VariableList deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException
  {
    try {
      return (VariableList)ObjectStreamToJsonSerializer.deserialize(json);
      
    } catch (ClassNotFoundException | IOException e) {
      throw new JsonParseException(e);
    }
  }
}
