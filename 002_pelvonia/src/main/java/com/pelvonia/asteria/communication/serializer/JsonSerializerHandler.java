/*
 * Converts objects to and from UTF-8 JSON bytes through one Gson instance built from a
 * caller-supplied adapter table. The constructor registers each table entry, then adds a catch-all
 * Object adapter that receives an earlier Gson holding only the table's adapters plus the list of
 * covered classes. Each byte and tree read path turns Gson's JsonSyntaxException into
 * IllegalArgumentException, so callers see one failure type for malformed input.
 */
package com.pelvonia.asteria.communication.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.pelvonia.asteria.communication.serializer.model.ObjectTypeSerializer;
import com.pelvonia.asteria.util.Pair;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class JsonSerializerHandler.
 */
public class JsonSerializerHandler implements SerializerHandlerInterface {

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.communication.serializer.SerializerHandlerInterface#getSerializerType()
	 */
	public SERIALIZER_TYPE getSerializerType() {
		return SERIALIZER_TYPE.JSON;
	}

	/**
	 * Instantiates a new json serializer handler.
	 *
	 * @param serializerModels the serializer models
	 */
	public JsonSerializerHandler(final Map<Class<?>, Pair<? extends JsonDeserializer<?>, Boolean>> serializerModels) {
		GsonBuilder gsonBuilder = new GsonBuilder();
		List<Class<?>> classesWithTypeAdapter = new ArrayList<>();

		for (Class<?> serializedType : serializerModels.keySet()) {
			Pair<? extends JsonDeserializer<?>, Boolean> param = serializerModels.get(serializedType);
			// The Boolean picks the registration kind: true covers the class and all its
			// subclasses, false only the exact class.
			if (param.second) {
				gsonBuilder.registerTypeHierarchyAdapter(serializedType, param.first);
			} else {
				gsonBuilder.registerTypeAdapter(serializedType, param.first);
			}
			// Each table class is recorded whatever its flag, and the list goes to the Object
			// adapter below.
			classesWithTypeAdapter.add(serializedType);
		}

		// Type adapter for {@code Object}
		ObjectTypeSerializer serializer = new ObjectTypeSerializer(gsonBuilder.create(), classesWithTypeAdapter);
		// The Gson given to the Object adapter was created before this registration, so it holds
		// the table adapters but not this catch-all; the final Gson built next holds both.
		gsonBuilder.registerTypeHierarchyAdapter(Object.class, serializer);

		_gson = gsonBuilder.create();
	}

	/**
	 * The _gson.
	 */
	private Gson _gson;

	/** The Constant CHARSET_UTF8. */
	private static final String CHARSET_UTF8 = "UTF-8";

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.communication.serializer.SerializerHandlerInterface#serialize(java.lang.Object)
	 */
	public byte[] serialize(Object object) throws UnsupportedEncodingException {
		// A null object becomes the text null, since Gson writes JsonNull for it; the charset-name
		// form of getBytes is why UnsupportedEncodingException is declared.
		return _gson.toJson(object).getBytes(CHARSET_UTF8);
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.communication.serializer.SerializerHandlerInterface#deserialize(byte[], java.lang.Class)
	 */
	public <T> T deserialize(byte[] serializedObject, Class<T> targetClass)
			throws IllegalArgumentException, UnsupportedEncodingException {
		try {
			return _gson.fromJson(new String(serializedObject, CHARSET_UTF8), targetClass);
		} catch (JsonSyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelvonia.asteria.communication.serializer.SerializerHandlerInterface#deserialize(byte[], java.lang.reflect.Type)
	 */
	public <T> T deserialize(byte[] serializedObject, Type type)
			throws IllegalArgumentException, UnsupportedEncodingException {
		try {
			return _gson.fromJson(new String(serializedObject, CHARSET_UTF8), type);
		} catch (JsonSyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Parses the parameter string.
	 *
	 * @param json the json
	 * @return the map
	 * @throws IllegalArgumentException the illegal argument exception
	 */
	public Map<String, JsonElement> parseParameterString(String json) throws IllegalArgumentException  {
		try {
			Map<String, JsonElement> elements = new HashMap<String, JsonElement>();
			JsonElement jsonElement = new JsonParser().parse(json);
			if(jsonElement != null && jsonElement.isJsonObject()) {
				JsonObject jsonObject = (JsonObject) jsonElement;
				jsonObject.entrySet().forEach(e -> {
					// Keys are lowercased, so {"Name":1,"ID":"a"} yields keys name and id; keys
					// differing only in case collapse into one entry, the later in iteration order
					// winning. A JSON array or primitive yields an empty map.
					elements.put(e.getKey().toLowerCase(), e.getValue());
				});
			}
			return elements;
		} catch (JsonSyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Deserialize.
	 *
	 * @param <T> the generic type
	 * @param jsonTree the json tree
	 * @param type the type
	 * @return the t
	 * @throws IllegalArgumentException the illegal argument exception
	 */
	public <T> T deserialize(Object jsonTree, Type type)
			throws IllegalArgumentException {
		try {
			if (jsonTree instanceof JsonElement) {
				return _gson.fromJson((JsonElement) jsonTree, type);
			} else if (jsonTree instanceof String) {
				return _gson.fromJson((String) jsonTree, type);
			}
			// Anything other than a JsonElement or String, including null, ends here; the catch
			// below handles only JsonSyntaxException, so this passes through unchanged.
			throw new IllegalArgumentException("invalid object");
		} catch (JsonSyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

}
