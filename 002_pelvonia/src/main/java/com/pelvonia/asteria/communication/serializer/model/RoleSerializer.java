/*
 * Round-trips a Role through one JSON primitive: serialize writes only the name and deserialize
 * builds a fresh Role from that string, so nothing else on the role survives.
 */
package com.pelvonia.asteria.communication.serializer.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.security.aac.Role;

import java.lang.reflect.Type;

/**
 * Serializes a role as its role name.
 */
public class RoleSerializer implements JsonSerializer<Role>, JsonDeserializer<Role>
{

	@Override
	public Role deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException
	{
		// A JSON object here makes getAsString throw; the value is expected to be the plain name
		// written by serialize.
		String role = jsonElement.getAsString();
		return new Role(role);
	}

	@Override
	public JsonElement serialize(Role role, Type type, JsonSerializationContext context)
	{
		return new JsonPrimitive(role.getRolename());
	}

}
