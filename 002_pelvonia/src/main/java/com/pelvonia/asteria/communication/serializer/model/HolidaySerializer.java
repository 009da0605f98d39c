/*
 * Maps a Holiday to and from a JSON object with a single "specific" array. That array lists the
 * holiday's specific dates as "yyyy-MM-dd" strings. Only the specific dates take part; nothing
 * else in Holiday is written or read here.
 */
package com.pelvonia.asteria.communication.serializer.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.schedule.Holiday;

import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class HolidaySerializer implements JsonDeserializer<Holiday>,
JsonSerializer<Holiday> {

    /**
     * One shared formatter for both directions. DateTimeFormatter is immutable, so sharing it
     * across threads is fine. The pattern gives a four-digit year and zero-padded two-digit month
     * and day.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    @Override
    public Holiday deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        JsonObject jsonObject = json.getAsJsonObject();

        Holiday holiday = new Holiday();

        // The "specific" key is required. Each entry must be a string in the pattern above, or
        // LocalDate.parse throws DateTimeParseException.
        JsonArray array = jsonObject.get("specific").getAsJsonArray();

        for (JsonElement je : array) {
            LocalDate ld = LocalDate.parse(je.getAsString(), DATE_TIME_FORMATTER);
            // Dates are added one at a time through setSpecificHoliday, in array order.
            holiday.setSpecificHoliday(ld);
        }
        return holiday;
    }

    @Override
    public JsonElement serialize(Holiday src, Type typeOfSrc, JsonSerializationContext context) {
        JsonArray array = new JsonArray();
        // Dates are written in whatever order getSpecificHolidays returns them.
        for (LocalDate ld : src.getSpecificHolidays()) {
            array.add(ld.format(DATE_TIME_FORMATTER));
        }

        // The "specific" key is always present, even for an empty list, so deserialize can read
        // the output back.
        JsonObject result = new JsonObject();
        result.add("specific", array);

        return result;
    }


}
