package com.pelvonia.asteria.communication.serializer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pelvonia.asteria.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class JsonSerializerBase.
 */
public abstract class JsonSerializerBase {
	
	/**
	 * Gets the field objects.
	 *
	 * @param objectClass the object class
	 * @param object the object
	 * @param excludedFieldNames the excluded field names
	 * @return the field objects
	 * @throws ReflectiveOperationException the reflective operation exception
	 */
	protected static Map<String, Object> getFieldObjects(Class<?> objectClass, Object object, String[] excludedFieldNames)
			throws ReflectiveOperationException {

		// Only fields declared directly on objectClass are read; inherited fields are not
		// collected, unlike the superclass walks below.
		Map<String, Object> fieldMap = new HashMap<>();
		// excludedFieldNames must not be null, since Arrays.asList rejects it; an empty array
		// excludes nothing.
		List<String> excludedFields = Arrays.asList(excludedFieldNames);

		for (Field field : objectClass.getDeclaredFields()) {
			String fieldName = field.getName();
			if (excludedFields.contains(fieldName) == false) {
				// A field holding null is still added, with a null value.
				fieldMap.put(fieldName, getFieldObject(field, object));
			}
		}

		return fieldMap;
	}

	/**
	 * Gets the field object.
	 *
	 * @param objectClass the object class
	 * @param object the object
	 * @param name the name
	 * @return the field object
	 * @throws ReflectiveOperationException the reflective operation exception
	 */
	protected static Object getFieldObject(Class<?> objectClass, Object object, String name)
			throws ReflectiveOperationException {
		// Looks only at objectClass itself, so an inherited field throws NoSuchFieldException
		// here.
		Field field = objectClass.getDeclaredField(name);
		return getFieldObject(field, object);
	}
	

	/**
	 * Gets the field object and type.
	 *
	 * @param objectClass the object class
	 * @param object the object
	 * @param name the name
	 * @return the field object and type
	 * @throws ReflectiveOperationException the reflective operation exception
	 */
	protected static Pair<Object, Type> getFieldObjectAndType(Class<?> objectClass, Object object, String name)
			throws ReflectiveOperationException {
		// Walks from objectClass up to Object; the first class declaring the name wins, so a
		// subclass field hides a same-named superclass field.
		Class<?> currentClass = objectClass;
		while (true) {
			try {
				Field field = currentClass.getDeclaredField(name);
				Object fieldObject = getFieldObject(field, object);
				// The generic type keeps type arguments, e.g. List<String> rather than List, so
				// callers can deserialize element types.
				Type type = field.getGenericType();
				return new Pair<>(fieldObject, type);
			} catch (NoSuchFieldException e) {
				currentClass = currentClass.getSuperclass();
				if (currentClass == null) {
					// Once the superclass chain runs out, the NoSuchFieldException from the last
					// class tried is rethrown.
					throw e;
				}
			}
		}
	}
	

	/**
	 * Gets the field type.
	 *
	 * @param objectClass the object class
	 * @param name the name
	 * @return the field type
	 * @throws ReflectiveOperationException the reflective operation exception
	 */
	protected static Type getFieldType(Class<?> objectClass, String name)
			throws ReflectiveOperationException {
		// Same superclass walk as getFieldObjectAndType, but no instance is needed.
		Class<?> currentClass = objectClass;
		while (true) {
			try {
				Field field = currentClass.getDeclaredField(name);
				Type type = field.getGenericType();
				return type;
			} catch (NoSuchFieldException e) {
				currentClass = currentClass.getSuperclass();
				if (currentClass == null) {
					throw e;
				}
			}
		}
	}

	/**
	 * Gets the field if exists.
	 *
	 * @param objectClass the object class
	 * @param object the object
	 * @param name the name
	 * @return the field if exists
	 * @throws ReflectiveOperationException the reflective operation exception
	 */
	protected static Object getFieldIfExists(Class<?> objectClass, Object object, String name)
			throws ReflectiveOperationException {
		// A missing field and a field holding null both give null, so callers cannot tell them
		// apart; other reflective failures still propagate.
		try {
			return getFieldObject(objectClass, object, name);
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	/**
	 * Sets the field object.
	 *
	 * @param object the object
	 * @param objectClass the object class
	 * @param name the name
	 * @param value the value
	 * @throws ReflectiveOperationException the reflective operation exception
	 */
	protected static void setFieldObject(Object object, Class<?> objectClass, String name, Object value)
			throws ReflectiveOperationException {
		Class<?> currentClass = objectClass;
		boolean exit = false;

		while (!exit) {
			try {
				Field field = currentClass.getDeclaredField(name);
				if (field.canAccess(object) == false) {
					field.setAccessible(true);
				}
				// value must be assignable to the field's type, otherwise Field.set throws
				// IllegalArgumentException.
				field.set(object, value);
				exit = true;
			} catch (NoSuchFieldException e) {
				currentClass = currentClass.getSuperclass();
				if (currentClass == null) {
					throw e;
				}
			}
		}
	}

	/**
	 * Gets the field object.
	 *
	 * @param field the field
	 * @param object the object
	 * @return the field object
	 * @throws ReflectiveOperationException the reflective operation exception
	 */
	private static Object getFieldObject(Field field, Object object) throws ReflectiveOperationException {
		// Access is forced only when needed; setAccessible can still fail if the field's module
		// does not open its package.
		if (field.canAccess(object) == false) {
			field.setAccessible(true);
		}
		return field.get(object);
	}

	/**
	 * Checks if is primitive json array.
	 *
	 * @param object the object
	 * @return true, if is primitive json array
	 */
	protected static boolean isPrimitiveJsonArray(Object object) {
		if (object instanceof JsonArray array) {
			// Only the first element is checked: an empty array counts as not primitive, and a
			// mixed array is judged by element 0 alone.
			if (array.size() > 0 && array.get(0).isJsonPrimitive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The Class TypedObject.
	 */
	protected class TypedObject {
		
		/** The class name. */
		String _className;
		
		/** The object. */
		Object _object;

		/**
		 * Instantiates a new typed object.
		 *
		 * @param className the class name
		 * @param object the object
		 */
		public TypedObject(String className, Object object) {
			// TypedObject is an inner class, so it can only be created with an enclosing
			// JsonSerializerBase instance.
			_className = className;
			_object = object;
		}

		/**
		 * Gets the class name.
		 *
		 * @return the class name
		 */
		public String getClassName() {
			return _className;
		}

		/**
		 * Gets the object.
		 *
		 * @return the object
		 */
		public Object getObject() {
			return _object;
		}

		/**
		 * Gets the json object.
		 *
		 * @return the json object
		 */
		public JsonElement getJsonObject() {
			// Uses a plain Gson, so the adapters registered on the handler are not applied to this
			// conversion.
			return new JsonParser().parse(new Gson().toJson(_object));
		}
	}
}
