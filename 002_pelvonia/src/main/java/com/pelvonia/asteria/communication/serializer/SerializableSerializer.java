package com.pelvonia.asteria.communication.serializer;

/**
 * Base of the SOAP serializers that send one Serializable class by Java serialization. A
 * subclass names the class; the deserialized value is handed back as that type so the service
 * method taking it can be found.
 */
public abstract class SerializableSerializer extends com.pelvonia.asteria.soap.serializer.Serializable {

    @Override
    protected abstract Class getTargetClass();
}
