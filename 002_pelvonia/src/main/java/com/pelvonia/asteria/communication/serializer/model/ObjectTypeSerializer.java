package com.pelvonia.asteria.communication.serializer.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.communication.client.CallHandlerInterface;
import com.pelvonia.asteria.communication.serializer.JsonSerializerBase;
import com.pelvonia.asteria.rest.RestResponse;
import com.pelvonia.asteria.util.Pair;

import java.io.Serializable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The actual Java-Type is stored in every object. (Except the object's type is one
 * of the excluded types)
 * During deserialization every deserialized object will get casted as stored.
 * (So this should be the first custom serializer added to gson!)
 * <p>
 * WARNING: Deserialization modifies the source json elements (type information and
 * already created elements are removed from them).
 */
public class ObjectTypeSerializer extends JsonSerializerBase implements JsonDeserializer<Object>, JsonSerializer<Object>
{
	/** Json name for type information	*/
	public static final String TYPE_JSON_NAME = "_type_";

	/** Json name for value information (used for primitive arrays)	*/
	public static final String VALUE_JSON_NAME = "_servalue_";

	public static final String TYPE_MAP_JSON_NAME = "_typeMap_";

	private static final String REST_RESPONSE_RESULT_FIELD_NAME = "result";

	private static final Map<Class<?>, Class<?>> PRIMITIVE_WRAPPER_TYPE_MAP = new HashMap<>(16);

	static
	{
	    PRIMITIVE_WRAPPER_TYPE_MAP.put(Integer.class, Integer.TYPE);
	    PRIMITIVE_WRAPPER_TYPE_MAP.put(Byte.class, Byte.TYPE);
	    PRIMITIVE_WRAPPER_TYPE_MAP.put(Character.class, Character.TYPE);
	    PRIMITIVE_WRAPPER_TYPE_MAP.put(Boolean.class, Boolean.TYPE);
	    PRIMITIVE_WRAPPER_TYPE_MAP.put(Double.class, Double.TYPE);
	    PRIMITIVE_WRAPPER_TYPE_MAP.put(Float.class, Float.TYPE);
	    PRIMITIVE_WRAPPER_TYPE_MAP.put(Long.class, Long.TYPE);
	    PRIMITIVE_WRAPPER_TYPE_MAP.put(Short.class, Short.TYPE);
	}


	/**
	 * Gson without this serializer registered
	 */
	private Gson _gsonWithoutThisSerializer;

	/**
	 * Types whose fields are not analysed (checked along superclasses and interfaces)
	 */
	private List<Class<?>> _excludedTypes;

	/**
	 * @param gsonWithoutObjectTypeSerializer Gson without object type serializer
	 * @param excludedTypes List of objects that will not get their message analyzed. The class will still be added to the message
	 */
	public ObjectTypeSerializer(Gson gsonWithoutObjectTypeSerializer, List<Class<?>> excludedTypes)
	{
		this._gsonWithoutThisSerializer = gsonWithoutObjectTypeSerializer;
		this._excludedTypes = excludedTypes;
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type, com.google.gson.JsonSerializationContext)
	 */
	@Override
	public JsonElement serialize(Object object, Type type, JsonSerializationContext context)
	{
		JsonElement jsonElement = _gsonWithoutThisSerializer.toJsonTree(object);
		analyseAndAddType(jsonElement, object, Object.class);

		return jsonElement;
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type, com.google.gson.JsonDeserializationContext)
	 */
	@Override
	public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException
	{
		try
		{
			if (type.equals(CallHandlerInterface.getType(RestResponse.class, Void.class)))
			{
				//This is a special Void RestResponse Request
				if (jsonElement.isJsonObject() && ((JsonObject)jsonElement).has(REST_RESPONSE_RESULT_FIELD_NAME))
				{
					//Remove special Json for Void-return RestResponse object
					((JsonObject) jsonElement).remove(REST_RESPONSE_RESULT_FIELD_NAME);
				}
				//RestResponse Object
				type = CallHandlerInterface.getType(RestResponse.class, Object.class);
			}

			Object object = analyseTypeAndCreateObject(jsonElement, type, null, null);

			if (object == null)
			{
				object = _gsonWithoutThisSerializer.fromJson(jsonElement, type);
			}

			return object;
		}
		catch (ReflectiveOperationException e)
		{
			throw new JsonParseException(e);
		}
	}

	/**
	 * Add type recursively. The jsonElement must be created based on realObject.
	 * @param jsonElement
	 * @param realObject
	 * @param definedType - A real class (e.g. the return type of an method)
	 */
	private void analyseAndAddType(JsonElement jsonElement, Object realObject, Type definedType)
	{
		if (jsonElement.isJsonObject())
		{
			//Add TypeInfo if necessary
			if (isMapObject(definedType))
			{
				//Map - analyse map objects for value type information (definedType >= realType)
				analyseMap((JsonObject) jsonElement, realObject, definedType);
			}
			else if (definedType instanceof Class<?>)
			{
				//Class - add type and recursive type information all the way down
				addTypeRecursively((JsonObject) jsonElement, realObject, definedType);
			}
			else if (definedType instanceof TypeVariable<?> || definedType instanceof WildcardType)
			{
				//In this case we have no information about the real type (only the actual type from realObject)
				//Add type and recursive type information all the way down
				addTypeRecursively((JsonObject) jsonElement, realObject, Object.class);
			}
			else if (definedType instanceof ParameterizedType)
			{
				//Everything Parameterized (except Maps) will get its types added
				addTypeRecursively((JsonObject) jsonElement, realObject, definedType);
			}
		}
		else if (jsonElement.isJsonArray())
		{
			analyseArray(jsonElement, realObject, definedType);
		}
	}

	//This function must get both types (in comparison to addType()) due to recursive possibilities
	private void addTypeRecursively(JsonObject jsonObject, Object realObject, Type definedType)
	{
		Class<?> definedClass;
		Class<?> realClass = realObject.getClass();
		if (definedType instanceof ParameterizedType)
		{
			definedClass = (Class<?>)((ParameterizedType)definedType).getRawType();
		}
		else
		{
			definedClass = (Class<?>)definedType;
		}

		//Add type information for unspecified types
		if (!definedClass.equals(realObject.getClass()) && definedClass.getTypeParameters().length == 0)
		{
			addType(jsonObject, realObject, realClass, definedClass);
		}

		if (isMapObject(realClass))
		{
			//The definedType of an Object might be Map (again) but the Class not
			//-> analyse Map Value for additional Class information
			analyseMap(jsonObject, realObject, realClass);
		}
		else if (!isExcluded(realClass))
		{
			/*
			 * Analyse fields recursively to add type information if the real Object is more specific than
			 * the definedType.
			 */
			analyseFields(jsonObject, realObject, definedType);
		}
	}

	/**
	 * Recursivly adds type information into map. Only necessary if type information is missing (and !isExcluded).
	 *
	 * @param jsonMap - Json object with available TypeMap
	 * @param realObject -Object thats defined type is a Map instance (and the real type might be more specific)
	 * @param definedType - A real class (e.g. the return type of an method)
	 */
	private void analyseMap(JsonObject jsonMap, Object realObject, Type definedType)
	{
		Type valueType = Object.class;

		//We only have a valueType if there is a type variable (and we need one in this function)
		if (definedType instanceof ParameterizedType
		   && ((ParameterizedType)definedType).getActualTypeArguments().length > 1)
		{
			valueType = ((ParameterizedType) definedType).getActualTypeArguments()[1];
		}

		//Add type information for all elements
		Map<?,?> realMapObject = (Map<?,?>)realObject;

		if (!realMapObject.isEmpty())
		{

			JsonObject typeMap = new JsonObject();
			Class<?> keyType = realMapObject.keySet().iterator().next().getClass();
			Iterator<?> keyIterator = realMapObject.keySet().iterator();

			//Find type information based on objectMap
			while (keyIterator.hasNext())
			{
				Object currentKey = keyIterator.next();

				if (currentKey.getClass() != keyType)
				{
					//Mixed key Value
					throw new UnsupportedOperationException("mixed key types not supported");
				}
				else if(!(_gsonWithoutThisSerializer.toJsonTree(currentKey) instanceof JsonPrimitive))
				{
					throw new UnsupportedOperationException("unsupported key type: " + currentKey.getClass().toString());

				}

				JsonElement jsonMapObject = jsonMap.get(currentKey.toString());

				if (jsonMapObject != null)
				{
					Object realMapValue = realMapObject.get(currentKey);

					if ((jsonMapObject.isJsonPrimitive() || isPrimitiveArray(realMapValue))
					&& needsTypeIfPrimitive(valueType))
					{
						String realType = realMapValue.getClass().getName();
						typeMap.add(currentKey.toString(), new JsonPrimitive(realType));
					}
					else
					{
						analyseAndAddType(jsonMapObject, realMapValue, valueType);
					}
				}
			}
			if (typeMap.size() > 0)
			{
				jsonMap.add(TYPE_MAP_JSON_NAME, typeMap);
			}
		}
	}

	private void analyseArray(JsonElement jsonElement, Object realObject, Type definedType)
	{
		Object[] realObjectsArray = null;
		Type definedArrayType = null;

		if (realObject instanceof Collection<?>)
		{
			realObjectsArray = ((Collection<?>)realObject).toArray();
			if (definedType instanceof ParameterizedType)
			{
				definedArrayType = ((ParameterizedType) definedType).getActualTypeArguments()[0];
			}
			else
			{
				definedArrayType = Object.class;
			}
		}
		else if (realObject instanceof Object[])
		{
			realObjectsArray = (Object[])realObject;
			if (definedType instanceof Class<?> && ((Class<?>)definedType).isArray())
			{
				definedArrayType = ((Class<?>)definedType).getComponentType();
			}
			else
			{
				definedArrayType = Object.class;
			}
		}

		if (realObjectsArray != null)
		{
			JsonArray jsonArray = (JsonArray) jsonElement;
			for (int i = 0; i < jsonArray.size(); i++)
			{
				JsonElement arrayElement = jsonArray.get(i);

				if ((arrayElement.isJsonPrimitive() || isPrimitiveArray(realObjectsArray[i]))
				&& needsTypeIfPrimitive(definedArrayType))
				{
					//Wrap the primitive into an object holding value and type
					String realType = realObjectsArray[i].getClass().getName();
					JsonObject arrayObject = new JsonObject();
					arrayObject.add(VALUE_JSON_NAME, arrayElement);
					arrayObject.add(TYPE_JSON_NAME, new JsonPrimitive(realType));
					jsonArray.set(i, arrayObject);
				}
				else
				{
					analyseAndAddType(arrayElement, realObjectsArray[i], definedArrayType);
				}
			}
		}
	}

	/*
	 * Only adds the type information to the jsonObject
	 * @param jsonObject
	 * @param realObject - The jsonObject has to be created from a better type (subset of definedClass)
	 * @param realClass
	 * @param definedClass
	 */
	private void addType(JsonObject jsonObject, Object realObject, Class<?> realClass,
	                     Class<?> definedClass)
	{
		if (!definedClass.isAssignableFrom(realObject.getClass()))
		{
			throw new ClassCastException(String.format("cannot cast object of type %s to %s", realObject.getClass(), definedClass.getName()));
		}

		//Never overwrite an existing Type
		if (!jsonObject.has(TYPE_JSON_NAME))
		{
			//real type information
			jsonObject.add(TYPE_JSON_NAME, new JsonPrimitive(realClass.getName()));
		}
	}

	/*
	 * Adds type information for the fields of the object: primitive fields get their type into the
	 * type map, object and array fields are analysed recursively
	 */
	private void analyseFields(JsonObject jsonObject, Object realObject, Type definedType)
	{
		try
		{
			Class<?> realClass = realObject.getClass();
			JsonObject typeMap = new JsonObject();

			for (Map.Entry<String, JsonElement> element : jsonObject.entrySet())
			{
				if (element.getKey().equals(TYPE_JSON_NAME) || element.getKey().equals(TYPE_MAP_JSON_NAME))
				{
					continue;
				}

				Pair<Object, Type> fieldObjectAndType = getFieldObjectAndType(realClass, realObject, element.getKey());
				Type elementType = fieldObjectAndType.second;

				if (elementType instanceof TypeVariable<?> && definedType instanceof ParameterizedType)
				{
					elementType = resolveTypeVariable((TypeVariable<?>) elementType, (ParameterizedType) definedType);
				}

				if ((element.getValue().isJsonPrimitive() || isPrimitiveArray(fieldObjectAndType.first))
				&& needsTypeIfPrimitive(elementType))
				{
					String realType = getFieldObject(realClass, realObject, element.getKey()).getClass().getName();
					typeMap.add(element.getKey(), new JsonPrimitive(realType));
				}
				else if (element.getValue().isJsonObject() || element.getValue().isJsonArray())
				{
					analyseAndAddType(element.getValue(), fieldObjectAndType.first, fieldObjectAndType.second);
				}
			}

			if (typeMap.size() > 0)
			{
				jsonObject.add(TYPE_MAP_JSON_NAME, typeMap);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new UnsupportedOperationException(e);
		}
	}

	/*
	 * Does the Object has to contain type information after (De)serialization
	 */
	private boolean needsTypeIfPrimitive(Type elementType)
	{
		if (elementType != null
		&& (elementType == Serializable.class
		|| elementType == Serializable[].class
		|| elementType == Object.class
		|| elementType == Object[].class
		|| elementType instanceof TypeVariable<?>
		|| (elementType instanceof Class<?> && ((Class<?>)elementType).isInterface())))
			return true;

		return false;
	}

	/*
	 * Returns the actual type argument declared for the type variable, or the variable itself if unknown
	 */
	private Type resolveTypeVariable(TypeVariable<?> variable, ParameterizedType definedType)
	{
		TypeVariable<?>[] parameters = ((Class<?>) definedType.getRawType()).getTypeParameters();
		for (int i = 0; i < parameters.length; i++)
		{
			if (parameters[i].equals(variable))
			{
				return definedType.getActualTypeArguments()[i];
			}
		}
		return variable;
	}

	/**
	 *
	 * @param jsonElement
	 * @param definedType
	 * @param fieldName
	 * @param parent
	 * @return Object if (all) object(s) could be created, null if else
	 * @throws ReflectiveOperationException
	 */
	private Object analyseTypeAndCreateObject(JsonElement jsonElement, Type definedType, String fieldName, JsonObject parent) throws ReflectiveOperationException
	{
		if (jsonElement.isJsonObject())
		{
			//Create Map, Collection or Normal typed Object
			if (isMapObject(definedType))
			{
				//Only OUTER Map
				return createMapObject((JsonObject)jsonElement, definedType);
			}
			else if (definedType instanceof ParameterizedType
			&& ((ParameterizedType) definedType).getRawType() instanceof Class<?>)
			{
				//Generic types
				return createParameterizedObject((JsonObject)jsonElement, (ParameterizedType)definedType);
			}
			else if (definedType instanceof Class<?>)
			{
				//Plain classes
				return createTypedObjectsRecursively((JsonObject)jsonElement, (Class<?>)definedType);
			}
			else if (definedType instanceof TypeVariable<?> || definedType instanceof WildcardType)
			{
				//No real type information (within serialized class)
				return createTypedObjectsRecursively((JsonObject)jsonElement, Object.class);
			}
		}
		else if (jsonElement.isJsonArray() && !isPrimitiveJsonArray(jsonElement))
		{
			if (isCollectionObject(definedType)
			||  (definedType instanceof Class<?> && ((Class<?>)definedType).isArray())
			|| definedType instanceof GenericArrayType)
			{
				return createArrayObject((JsonArray)jsonElement, definedType);
			}
		}
		else if ((jsonElement.isJsonPrimitive() || isPrimitiveJsonArray(jsonElement)) && !isInstantiable(definedType))
		{
			//Primitive objects must be converted because of their interface type
			Class<?> type = Object.class;
			if (parent != null && parent.has(TYPE_MAP_JSON_NAME) && parent.getAsJsonObject(TYPE_MAP_JSON_NAME).has(fieldName))
			{
				String className = parent.getAsJsonObject(TYPE_MAP_JSON_NAME).get(fieldName).getAsString();
				type = Class.forName(className);
			}
			return _gsonWithoutThisSerializer.fromJson(jsonElement, type);
		}

		return null;
	}

	private Object createTypedObjectsRecursively(JsonObject jsonObject, Class<?> definedType) throws ReflectiveOperationException
	{
		Class<?> usedType = definedType;
		boolean foundType = false;
		boolean exclude = isExcluded(usedType);

		Class<?> containedType = getContainedType(jsonObject);
		if (containedType != null)
		{
			//Class information is more specific (for object and fields) --> use it
			usedType = containedType;
			foundType = true;
			exclude = isExcluded(usedType);

			if (isMapObject(usedType))
			{
				//Type information of a Map arrives only here, so create it as Map
				return analyseTypeAndCreateObject(jsonObject, usedType, null, null);
			}
		}

		if (usedType.equals(Object.class))
		{
			throw new JsonParseException("no type information to deserialize object");
		}

		Map<String, Object> elementsObjects = new HashMap<>();

		if (!exclude)
		{
			//Actual objects for fields and array-objects of this Object are created recursively first, the typed object afterwards
			elementsObjects = createElements(jsonObject, usedType, null);
		}
		 //Cases where we suppose no created object in Elements:
		 // - Object-fields with primitives only (without type information)
		 // - Array has no typedVar obj (with typed Variables)
		if (foundType || (elementsObjects != null && !elementsObjects.isEmpty()))
		{
			//Generate Object of certain(!) type with set elements (for all object/array-fields)
			return createDeserializedObject(jsonObject, usedType, usedType, elementsObjects);
		}

		return null;
	}

	private Object createParameterizedObject(JsonObject jsonObject, ParameterizedType definedType) throws ReflectiveOperationException
	{
		Class<?> rawType = (Class<?>) definedType.getRawType();

		//Get actual objects for fields and array-objects of the generic object
		Map<String, Object> elementsObjects = new HashMap<>();
		Iterator<Map.Entry<String, JsonElement>> elementsIter = jsonObject.entrySet().iterator();

		while (elementsIter.hasNext())
		{
			Map.Entry<String, JsonElement> element = elementsIter.next();

			if (!element.getKey().equals(TYPE_JSON_NAME) && !element.getKey().equals(TYPE_MAP_JSON_NAME))
			{
				Type innerDefinedType = getFieldType(rawType, element.getKey());

				if (innerDefinedType instanceof TypeVariable<?>)
				{
					innerDefinedType = resolveTypeVariable((TypeVariable<?>) innerDefinedType, definedType);
				}

				Object elementObject = analyseTypeAndCreateObject(element.getValue(), innerDefinedType, element.getKey(), jsonObject);
				if (elementObject != null)
				{
					elementsObjects.put(element.getKey(), elementObject);
					elementsIter.remove();
				}
			}
		}

		//Remove Type-Map information
		if (jsonObject.has(TYPE_MAP_JSON_NAME))
		{
			jsonObject.remove(TYPE_MAP_JSON_NAME);
		}

		//Do not create intermediate object
		if (!elementsObjects.isEmpty())
		{
			//Generate Object of certain(!) type with set elements (for all object/array-fields)
			return createDeserializedObject(jsonObject, definedType, rawType, elementsObjects);
		}

		return null;
	}

	private Object createMapObject(JsonObject jsonObject, Type defaultType) throws ReflectiveOperationException
	{
		//Type Information now found
		if (jsonObject.has(TYPE_JSON_NAME))
		{
			jsonObject.remove(TYPE_JSON_NAME);
		}

		Type valueType = Object.class;
		if (defaultType instanceof ParameterizedType
		   && ((ParameterizedType) defaultType).getActualTypeArguments().length > 1)
		{
			valueType = ((ParameterizedType)defaultType).getActualTypeArguments()[1];
		}

		Map<String, Object> mapElements = createElements(jsonObject, defaultType.getClass(), valueType);
		if (!mapElements.isEmpty())
		{
			@SuppressWarnings("unchecked")
			Map<String, Object> mapObject = (Map<String, Object>)_gsonWithoutThisSerializer.fromJson(jsonObject, defaultType);

			//Overwrite Maps with Built Objects
			for (Map.Entry<String, Object> entry : mapElements.entrySet())
			{
				mapObject.put(entry.getKey(), entry.getValue());
			}

			return mapObject;
		}
		return null;
	}

	private Object createArrayObject(JsonArray arrayObject, Type defaultType) throws ReflectiveOperationException
	{
		boolean found = false;
		Type innerType;

		//Get type of array objects
		if (isCollectionObject(defaultType))
		{
			//Could be nested type
			if (defaultType instanceof ParameterizedType)
			{
				innerType = ((ParameterizedType) defaultType).getActualTypeArguments()[0];
			}
			else
			{
				//Without parameterizedType
				innerType = Object.class;
			}
		}
		else if (defaultType instanceof GenericArrayType)
		{
			//Nested generic array type
			innerType = ((GenericArrayType) defaultType).getGenericComponentType();
		}
		else
		{
			//Normal array type
			innerType = ((Class<?>)defaultType).getComponentType();
		}

		//Overwrite objects
		Object[] arrayObjects = new Object[arrayObject.size()];
		for (int i = 0; i < arrayObject.size(); i++)
		{
			JsonElement arrayElement = arrayObject.get(i);

			Object elementObject = null;

			//Primitive in array with object-like elements
			if (arrayElement.isJsonObject() && ((JsonObject)arrayElement).has(VALUE_JSON_NAME))
			{
				if (!isInstantiable(innerType))
				{
					String className = ((JsonObject)arrayElement).get(TYPE_JSON_NAME).getAsString();
					Class<?> type = Class.forName(className);
					elementObject = _gsonWithoutThisSerializer.fromJson(((JsonObject) arrayElement).get(VALUE_JSON_NAME), type);
				}
				else
				{
					arrayElement = ((JsonObject) arrayElement).get(VALUE_JSON_NAME);
					arrayObject.set(i, arrayElement);
				}
			}

			if (elementObject == null)
			{
				elementObject = analyseTypeAndCreateObject(arrayElement, innerType, null, null);
			}

			arrayObjects[i] = elementObject;

			//Objects only set if something was built for them
			if (elementObject != null)
			{
				//Replace changed object with null to avoid that Json deserializer tries to overwrite existing field
				arrayObject.set(i, JsonNull.INSTANCE);
				found = true;
			}
		}

		if (found)
		{
			return createDeserializedArrayObject(arrayObject, defaultType, arrayObjects);
		}
		return null;
	}

	/*
	 * Reads the stored type of the object; the type information is removed unless the type is excluded
	 *
	 * @param jsonObject
	 * @return the stored class or null if there is none
	 * @throws ClassNotFoundException
	 */
	private Class<?> getContainedType(JsonObject jsonObject) throws ClassNotFoundException
	{
		Class<?> containedType = null;
		if (jsonObject.has(TYPE_JSON_NAME))
		{
			String className = jsonObject.get(TYPE_JSON_NAME).getAsString();
			containedType = Class.forName(className);
			if (!isExcluded(containedType))
			{
				jsonObject.remove(TYPE_JSON_NAME);
			}
		}
		return containedType;
	}

	/**
	 * Iterate through all fields to fill in Object elements and create objects (which have its own elements Objects)
	 * @param jsonObject
	 * @param objectType
	 * @param elementType
	 * @return the created element objects by name
	 * @throws ReflectiveOperationException
	 */
	private Map<String, Object> createElements(JsonObject jsonObject,
	                                           Class<?> objectType,
	                                           Type elementType) throws ReflectiveOperationException
	{
		Map<String, Object> elementsObjects = new HashMap<>();

		Iterator<Map.Entry<String, JsonElement>> elementsIter = jsonObject.entrySet().iterator();

		while (elementsIter.hasNext())
		{
			Type currentElementType = elementType;

			Map.Entry<String, JsonElement> element = elementsIter.next();

			if (element.getKey().equals(TYPE_MAP_JSON_NAME))
			{
				continue;
			}

			if (currentElementType == null)
			{
				currentElementType = getFieldType(objectType, element.getKey());
			}

			Object elementObject = analyseTypeAndCreateObject(element.getValue(), currentElementType, element.getKey(), jsonObject);
			if (elementObject != null)
			{
				elementsObjects.put(element.getKey(), elementObject);
				elementsIter.remove();
			}
		}

		//Remove Type-Map information
		if (jsonObject.has(TYPE_MAP_JSON_NAME))
		{
			jsonObject.remove(TYPE_MAP_JSON_NAME);
		}

		return elementsObjects;
	}

	private Object createDeserializedObject(JsonObject jsonObject, Type objectType, Class<?> rawType, Map<String, Object> elementsObjects) throws ReflectiveOperationException
	{
		try
		{
			//Generate Object of certain(!) type with set elements (for all object/array-fields)
			Object object = _gsonWithoutThisSerializer.fromJson(jsonObject, objectType);
			for (Map.Entry<String, Object> element : elementsObjects.entrySet())
			{
				setFieldObject(object, rawType, element.getKey(), element.getValue());
			}
			return object;
		}
		catch (Throwable e)
		{
			throw e;
		}
	}

	private Object createDeserializedArrayObject(JsonArray arrayObject, Type defaultType, Object[] arrayObjects)
	{
		Object[] arrayObject2 = null;
		Collection<Object> collectionObject = null;
		if (isCollectionObject(defaultType))
		{
			collectionObject = _gsonWithoutThisSerializer.fromJson(arrayObject, defaultType);
			Type elementType = defaultType instanceof ParameterizedType
				? ((ParameterizedType) defaultType).getActualTypeArguments()[0] : Object.class;
			arrayObject2 = new Object[arrayObjects.length];
			for (int i = 0; i < arrayObjects.length; i++)
			{
				arrayObject2[i] = _gsonWithoutThisSerializer.fromJson(arrayObject.get(i), elementType);
			}
		}
		else
		{
			arrayObject2 = (Object[])_gsonWithoutThisSerializer.fromJson(arrayObject, defaultType);
		}

		for (int i = 0; i < arrayObjects.length; i++)
		{
			if (arrayObjects[i] != null)
			{
				arrayObject2[i] = arrayObjects[i];
			}
		}

		if (isCollectionObject(defaultType))
		{
			collectionObject.clear();
			collectionObject.addAll(Arrays.asList(arrayObject2));
			return collectionObject;
		}
		else
		{
			return arrayObject2;
		}
	}

	/**
	 * Whether the type is a Map (or a parameterized Map)
	 *
	 * @param type Type
	 * @return boolean
	 */
	private boolean isMapObject(Type type)
	{
		//The field/Type itself (typevars) might be more specific
		if (type instanceof ParameterizedType)
		{
			ParameterizedType parameterizedType = (ParameterizedType) type;
			if (parameterizedType.getRawType() instanceof Class<?>
			&& Map.class.isAssignableFrom((Class<?>)parameterizedType.getRawType()))
			{
				return true;
			}
		}
		else if (type instanceof Class && Map.class.isAssignableFrom((Class<?>)type))
		{
			//No extra type definition needed (and possible)
			return true;
		}

		return false;
	}

	/**
	 * Whether the type is a Collection (or a parameterized Collection)
	 *
	 * @param type
	 * @return boolean
	 */
	private boolean isCollectionObject(Type type)
	{
		//The field/Type itself (typevars) might be more specific
		if (type instanceof ParameterizedType)
		{
			ParameterizedType parameterizedType = (ParameterizedType) type;
			if (parameterizedType.getRawType() instanceof Class<?>
			&& Collection.class.isAssignableFrom((Class<?>)parameterizedType.getRawType()))
			{
				return true;
			}
		}
		else if (type instanceof Class && Collection.class.isAssignableFrom((Class<?>)type))
		{
			//No extra type definition needed (and possible)
			return true;
		}

		return false;
	}

	private boolean isPrimitiveArray(Object object)
	{
		return object != null && isPrimitiveArray(object.getClass());
	}

	private boolean isPrimitiveArray(Class<?> objectClass)
	{
		if (objectClass.isArray() && (objectClass.getComponentType().isPrimitive()
									  || objectClass.getComponentType() == String.class
									  || PRIMITIVE_WRAPPER_TYPE_MAP.containsKey(objectClass.getComponentType())))
		{
			return true;
		}
		return false;
	}

	/**
	 * Check if an object of the defined type can be created without stored type information
	 *
	 * @param type
	 * @return boolean
	 */
	private boolean isInstantiable(Type type)
	{
		if (type instanceof TypeVariable<?>)
		{
			return false;
		}
		if (type instanceof Class && !isExcluded((Class<?>)type))
		{
			Class<?> innerClass = (Class<?>)type;
			if (innerClass.isPrimitive() || isPrimitiveArray(innerClass))
			{
				return true;
			}
			else if (innerClass.isInterface()
			|| Modifier.isAbstract(innerClass.getModifiers())
					|| innerClass == Object.class)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the type, one of its superclasses or one of their interfaces is excluded
	 *
	 * @param objectType Class<?>
	 * @return boolean
	 */
	private boolean isExcluded(Class<?> objectType)
	{
		Class<?> currentClass = objectType;
		List<Class<?>> interfaces = new ArrayList<Class<?>>();

		do
		{
			if (this._excludedTypes.contains(currentClass))
			{
				return true;
			}

			interfaces.addAll(Arrays.asList(currentClass.getInterfaces()));

			currentClass = currentClass.getSuperclass();
		}
		while (currentClass != null);

		for (Class<?> interfaceClass : interfaces)
		{
			if (this._excludedTypes.contains(interfaceClass))
			{
				return true;
			}
		}

		return false;
	}
}
