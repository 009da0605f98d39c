/*
 * Converts XsfEntry to and from JSON through a private SerializableEntry holding key, value,
 * last-modified time and the existence flag, and leaves those four fields to the calling Gson's
 * context. Reading builds the entry with its three-argument constructor, then sets the existence
 * flag by field name through setFieldObject from JsonSerializerBase.
 */
package com.pelvonia.asteria.flowengine2.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonia.asteria.communication.serializer.JsonSerializerBase;
import com.pelvonia.asteria.flowengine2.aspect.AspectModel.XsfEntry;

import java.lang.reflect.Type;

public class XsfEntrySerializer extends JsonSerializerBase implements JsonDeserializer<XsfEntry<?,?>>,
	JsonSerializer<XsfEntry<?,?>>{

	/**
	 * Must match the name of the field declared in XsfEntry, since the flag is set by name and not
	 * through a method.
	 */
	private final String _existenceFieldName = "existence";
	
	@Override
	public JsonElement serialize(XsfEntry<?,?> entry, Type type, JsonSerializationContext context) {
		
		SerializableEntry serializableEntry = 
		new SerializableEntry(entry.getKey(), entry.getValue(),entry.lastModified(), entry.exists());
			
		// Key and value are declared Object, so the context writes them using their runtime
		// classes.
		return context.serialize(serializableEntry);
		
	}

	@Override
	public XsfEntry<?,?> deserialize(JsonElement json, Type type, JsonDeserializationContext context)
			throws JsonParseException {
		
		try {
			// Key and value come back as untyped JSON values, since the fields are declared
			// Object; any type arguments the caller asked for do not reach them.
			SerializableEntry entry = context.deserialize(json,SerializableEntry.class);
			XsfEntry<?,?> ret = new XsfEntry<Object,Object>(entry._key, entry._value,entry._lastModified);
			// Set after construction because the constructor used here takes no existence
			// argument.
			setFieldObject(ret, XsfEntry.class, _existenceFieldName, entry._exists);
			return ret;
		} catch (ReflectiveOperationException e) {
			throw new JsonParseException(e);
		}
		
	}
	
	private static class SerializableEntry {

		private Object _key;
		private Object _value;
		private long _lastModified;
		private boolean _exists;
		
		private SerializableEntry(Object key,Object value,long lastModified,boolean exists) {
			
			this._key  = key;
			this._value = value;
			this._lastModified = lastModified;
			this._exists = exists;
		}
	}

}
