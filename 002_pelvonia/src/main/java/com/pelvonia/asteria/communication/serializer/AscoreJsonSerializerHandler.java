/*
 * Configures the shared JSON handler with adapters for core types: files, event counts, database
 * connection entries, file info, roles, exceptions and java.time dates and times. The static block
 * fills the table once, wraps it read-only and hands it to the parent constructor, which turns
 * each entry into a Gson registration.
 */
package com.pelvonia.asteria.communication.serializer;

import com.google.gson.JsonDeserializer;
import com.pelvonia.asteria.communication.serializer.model.EventCountDataSerializer;
import com.pelvonia.asteria.communication.serializer.model.ExceptionSerializer;
import com.pelvonia.asteria.communication.serializer.model.FileInfoSerializer;
import com.pelvonia.asteria.communication.serializer.model.FileSerializer;
import com.pelvonia.asteria.communication.serializer.model.LocalDateSerializer;
import com.pelvonia.asteria.communication.serializer.model.LocalTimeSerializer;
import com.pelvonia.asteria.communication.serializer.model.RDBConnectionEntrySerializer;
import com.pelvonia.asteria.communication.serializer.model.RoleSerializer;
import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.log.analyze.EventCountData;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.security.aac.Role;
import com.pelvonia.asteria.util.Pair;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class AscoreJsonSerializerHandler.
 */
public class AscoreJsonSerializerHandler extends JsonSerializerHandler {

	/**
	 * Instantiates a new ascore json serializer handler.
	 */
	public AscoreJsonSerializerHandler() {
		super(_serializer);
	}

	/** The _serializer. */
	private static final Map<Class<?>, Pair<? extends JsonDeserializer<?>, Boolean>> _serializer;

	/**
	 * Static initializer block.
	 */
	static {
		Map<Class<?>, Pair<? extends JsonDeserializer<?>, Boolean>> mapDeser = new HashMap<>();
		// True asks for a hierarchy registration, so File subclasses are handled by the same
		// adapter as File itself.
		mapDeser.put(File.class, new Pair<>(new FileSerializer(), true));
		// False entries such as this one apply only to the exact class; a subclass of
		// EventCountData would not use this adapter.
		mapDeser.put(EventCountData.class, new Pair<>(new EventCountDataSerializer(), false));
		mapDeser.put(RDBConnectionEntry.class, new Pair<>(new RDBConnectionEntrySerializer(), true));
		mapDeser.put(FileInfo.class, new Pair<>(new FileInfoSerializer(), false));
		mapDeser.put(Role.class, new Pair<>(new RoleSerializer(), false));
		// Registered by hierarchy, this one adapter covers every Exception subclass, for example
		// an IllegalArgumentException.
		mapDeser.put(Exception.class, new Pair<>(new ExceptionSerializer(), true));
		mapDeser.put(Exception.class, new Pair<>(new ExceptionSerializer(), true));
		// LocalDate and LocalTime are final classes, so their true flags match no extra subclasses
		// in practice.
		mapDeser.put(LocalDate.class, new Pair<>(new LocalDateSerializer(), true));
		mapDeser.put(LocalTime.class, new Pair<>(new LocalTimeSerializer(), true));

		_serializer = Collections.unmodifiableMap(mapDeser);
	}

}
