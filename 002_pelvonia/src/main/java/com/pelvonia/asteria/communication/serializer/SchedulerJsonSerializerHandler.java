/*
 * Configures the shared JSON handler with adapters for scheduling types: schedule info, time
 * zones, holidays, schedule triggers and java.time dates and times. The static block builds the
 * table once and seals it read-only, and the constructor passes it to the parent, which registers
 * each entry with Gson.
 */
package com.pelvonia.asteria.communication.serializer;

import com.google.gson.JsonDeserializer;
import com.pelvonia.asteria.communication.serializer.model.HolidaySerializer;
import com.pelvonia.asteria.communication.serializer.model.LocalDateSerializer;
import com.pelvonia.asteria.communication.serializer.model.LocalTimeSerializer;
import com.pelvonia.asteria.communication.serializer.model.ScheduleInfoSerializer;
import com.pelvonia.asteria.communication.serializer.model.TimeZoneSerializer;
import com.pelvonia.asteria.flowengine2.serializer.ScheduleTriggerSerializer;
import com.pelvonia.asteria.flowengine2.trigger2.ScheduleTrigger;
import com.pelvonia.asteria.schedule.Holiday;
import com.pelvonia.asteria.schedule.ScheduleInfo;
import com.pelvonia.asteria.util.Pair;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The Class SchedulerJsonSerializerHandler.
 */
public class SchedulerJsonSerializerHandler extends JsonSerializerHandler {

	/**
	 * Instantiates a new scheduler json serializer handler.
	 */
	public SchedulerJsonSerializerHandler() {
		// The static block has run before any instance is built, so _serializer is already filled
		// here even though it is declared below.
		super(_serializer);
	}

	/** The _serializer. */
	private static final Map<Class<?>, Pair<? extends JsonDeserializer<?>, Boolean>> _serializer;

	/**
	 * Static initializer block.
	 */
	static {
		Map<Class<?>, Pair<? extends JsonDeserializer<?>, Boolean>> mapDeser = new HashMap<>();
		// Each entry here is flagged true, so each adapter also covers subclasses of its type.
		mapDeser.put(ScheduleInfo.class, new Pair<>(new ScheduleInfoSerializer(), true));
		// TimeZone is abstract, so its instances are always subclasses; hierarchy registration is
		// what lets them reach TimeZoneSerializer.
		mapDeser.put(TimeZone.class, new Pair<>(new TimeZoneSerializer(), true));
		mapDeser.put(Holiday.class, new Pair<>(new HolidaySerializer(), true));
		mapDeser.put(ScheduleTrigger.class, new Pair<>(new ScheduleTriggerSerializer(), true));
		mapDeser.put(LocalDate.class, new Pair<>(new LocalDateSerializer(), true));
		mapDeser.put(LocalTime.class, new Pair<>(new LocalTimeSerializer(), true));

		_serializer = Collections.unmodifiableMap(mapDeser);
	}

}
