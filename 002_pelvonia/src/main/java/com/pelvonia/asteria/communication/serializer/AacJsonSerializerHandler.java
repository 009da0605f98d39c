/*
 * Supplies the shared JSON handler with a one-entry adapter table, so Role values are read with
 * RoleSerializer; the table is built once when the class loads and is read-only afterwards.
 */
package com.pelvonia.asteria.communication.serializer;

import com.google.gson.JsonDeserializer;
import com.pelvonia.asteria.communication.serializer.model.RoleSerializer;
import com.pelvonia.asteria.security.aac.Role;
import com.pelvonia.asteria.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class AacJsonSerializerHandler.
 */
public class AacJsonSerializerHandler extends JsonSerializerHandler {

	/**
	 * Instantiates a new aac json serializer handler.
	 */
	public AacJsonSerializerHandler() {
		super(_serializer);
	}

	/** The _serializer. */
	private static final Map<Class<?>, Pair<? extends JsonDeserializer<?>, Boolean>> _serializer;

	/**
	 * Static initializer block.
	 */
	static {
		Map<Class<?>, Pair<? extends JsonDeserializer<?>, Boolean>> mapSerializer = new HashMap<>();
		// False registers the adapter for Role exactly, so a subclass of Role is not routed
		// through it.
		mapSerializer.put(Role.class, new Pair<>(new RoleSerializer(), false));
		_serializer = Collections.unmodifiableMap(mapSerializer);
	}
}
