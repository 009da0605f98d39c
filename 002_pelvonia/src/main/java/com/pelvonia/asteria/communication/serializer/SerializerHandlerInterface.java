package com.pelvonia.asteria.communication.serializer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

/**
 * The Interface SerializerHandlerInterface.
 */
public interface SerializerHandlerInterface {

	/**
	 * The Enum SERIALIZER_TYPE.
	 */
	public enum SERIALIZER_TYPE {
		/**
		 * JSON is the only constant and is what JsonSerializerHandler returns from
		 * getSerializerType; adding a constant affects every switch or comparison on this enum.
		 */
		JSON
	}

	/**
	 * Gets the serializer type.
	 *
	 * @return the serializer type
	 */
	SERIALIZER_TYPE getSerializerType();

	/**
	 * Serialize.
	 *
	 * @param object the object
	 * @return the byte[]
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	byte[] serialize(Object object) throws UnsupportedEncodingException;

	/**
	 * Deserialize.
	 *
	 * @param <T> the generic type
	 * @param serializedObject the serialized object
	 * @param targetClass the target class
	 * @return the t
	 * @throws IllegalArgumentException the illegal argument exception
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	<T> T deserialize(byte[] serializedObject, Class<T> targetClass)
			throws IllegalArgumentException, UnsupportedEncodingException;

	/**
	 * Deserialize.
	 *
	 * @param <T> the generic type
	 * @param serializedObject the serialized object
	 * @param type the type
	 * @return the t
	 * @throws IllegalArgumentException the illegal argument exception
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	<T> T deserialize(byte[] serializedObject, Type type) throws IllegalArgumentException, UnsupportedEncodingException;

}
