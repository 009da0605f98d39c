/*
 * Converts Value objects to and from JSON. Writing uses a private Gson that reflects over Value
 * but leaves out any field named _format. Reading looks at the _type member first, parses _value
 * into the Java class that the type's index selects, and wraps it in a new Value.
 */
package com.pelvonia.asteria.communication.serializer.model;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.value.Value;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Date;

public class ValueSerializer implements JsonSerializer<Value>, JsonDeserializer<Value>
{
	private Gson _gson;
    /**
     * Matched case-insensitively by the exclusion strategy, so a field named _Format in any class
     * reached while writing a Value is skipped too.
     */
    private static String DATE_FORMAT_FIELD_NAME = "_format";
	
    public ValueSerializer()
    {
    	GsonBuilder builder = new GsonBuilder();
    	// Serialization only; deserialize below does not use this Gson at all.
    	builder.addSerializationExclusionStrategy(new ExclusionStrategy() {

			@Override
			public boolean shouldSkipField(FieldAttributes fieldAttributes) {
		        if (fieldAttributes.getName().equalsIgnoreCase(DATE_FORMAT_FIELD_NAME))
		        {
		            return true;
		        }
		        return false;
			}

			@Override
			public boolean shouldSkipClass(Class<?> clazz) {
				return false;
			}
    		
    	});
    	
    	this._gson = builder.create();
    }
    
	@Override
	public JsonElement serialize(Value value, Type type, JsonSerializationContext context)
	{
        return _gson.toJsonTree(value, type);
	}

	@Override
	public Value deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		// A plain Gson with no adapters, so both _type and _value are read with default Gson
		// conversion, not with _gson.
		Gson gson = new Gson();
		JsonObject parsedObject = (JsonObject) json;
		Value.Type type = gson.fromJson(parsedObject.get("_type"), Value.Type.class);
		
		Value valueObject;
		
		// Indexes 1, 2, 3, 4, 6 and 7 map to Boolean, Long, Double, BigDecimal, Date and byte[];
		// every other index, including 0 and 5, reads _value as a String. For example, a _type
		// with index 2 and a _value of 42 becomes new Value(42L).
		switch (type.getIndex())
		{
		case 1:
			valueObject = new Value(gson.fromJson(parsedObject.get("_value"), Boolean.class));
			break;
		case 2:
			valueObject = new Value(gson.fromJson(parsedObject.get("_value"), Long.class));
			break;
		case 3:
			valueObject = new Value(gson.fromJson(parsedObject.get("_value"), Double.class));
			break;
		case 4:
			valueObject = new Value(gson.fromJson(parsedObject.get("_value"), BigDecimal.class));
			break;
		case 6:
			valueObject = new Value(gson.fromJson(parsedObject.get("_value"), Date.class));
			break;
		case 7:
			valueObject = new Value(gson.fromJson(parsedObject.get("_value"), byte[].class));
			break;
		default:
			valueObject = new Value(gson.fromJson(parsedObject.get("_value"), String.class));
			break;
		}

		return valueObject;
	}

}
