package com.pelvonia.asteria.webservice.encoding.ser;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.DeserializerFactory;
import org.apache.axis.encoding.DeserializerImpl;
import org.apache.axis.encoding.ser.BaseDeserializerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
* Deserializer that ignores the content and always yields an empty string
*/
public class NoopDeserializer extends DeserializerImpl
{
   /** 
    * Return the deserializer factory we use .
    *
    * @return deserializer factory
    */
   public static DeserializerFactory getFactory()
   {
      return new Factory();
   }

   /** 
    * Override start element to assign a zero-length string
    */
   public void onStartElement(String namespace, String localName,
                              String prefix, Attributes attributes,
                              DeserializationContext context) throws SAXException
   {
      value = "";
   }

   /**
    * Factory 
    */
   private static class Factory extends BaseDeserializerFactory
   {
      /**
       * Create a factory for the NoopDeserializer.
       */
      public Factory()
      {
         super(NoopDeserializer.class);
      }
   }
}
