/*
 * Converts JavaSchedulerAction objects to and from SOAP-encoded XML for the Apache SOAP mapping
 * registry. marshall writes a struct with five child elements, className, classArgs, methodName,
 * methodArgs and isStatic, and writes each one through the registry inside its own namespace
 * scope. unmarshall looks the same five children up by name and rebuilds the action through its
 * constructor and setters. A null source becomes a null structure when writing and a Bean holding
 * null when reading.
 */
package com.pelvonia.asteria.jobscheduler;

import com.pelvonia.asteria.soap.Marshaller;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.soap.encoding.soapenc.SoapEncUtils;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.Bean;
import org.apache.soap.util.StringUtils;
import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.NSStack;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.Serializer;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JavaSchedulerActionSerializer implements Serializer, Deserializer{
    public JavaSchedulerActionSerializer(){}
    
    public void marshall(String inScopeEncStyle, Class javaType, Object src, Object context, Writer sink, NSStack nsStack, XMLJavaMappingRegistry xjmr, SOAPContext ctx) throws IllegalArgumentException, IOException{
        // The scope pushed here is matched by the pop at the end of the method, on both the null
        // and the non-null path.
        nsStack.pushScope();

        // check given object
        if(src != null && !(src instanceof JavaSchedulerAction)){
            // Any object that is neither null nor a JavaSchedulerAction is rejected before
            // anything is written to the sink.
            throw new IllegalArgumentException();
        }
        if (src == null) {
            SoapEncUtils.generateNullStructure (inScopeEncStyle, javaType, context, sink, nsStack, xjmr);
        } else {
            JavaSchedulerAction action = (JavaSchedulerAction)src;
            // The header opens an element named by context; the closing tag written after the last
            // field ends it, so both use the same context value.
            SoapEncUtils.generateStructureHeader (inScopeEncStyle, javaType, context, sink, nsStack, xjmr);
            sink.write(StringUtils.lineSeparator);

            //className
            nsStack.pushScope();
            // Each field is written inside its own pushed and popped scope, so whatever one field
            // declares on the stack is gone before the next sibling is written.
            xjmr.marshall(inScopeEncStyle,  java.lang.String.class, action.getClassName(), "className", sink, nsStack, ctx);
            sink.write(StringUtils.lineSeparator);
            nsStack.popScope();
            
            //classArgs
            nsStack.pushScope();
            // Both argument lists are marshalled as java.util.List, so the registry needs a List
            // mapping for this encoding style.
            xjmr.marshall(inScopeEncStyle, java.util.List.class, action.getClassArgs(), "classArgs", sink, nsStack, ctx);
            sink.write(StringUtils.lineSeparator);
            nsStack.popScope();
            
            //methodName
            nsStack.pushScope();
            xjmr.marshall(inScopeEncStyle,  java.lang.String.class, action.getMethodName(), "methodName", sink, nsStack, ctx);
            sink.write(StringUtils.lineSeparator);
            nsStack.popScope();
            
            //methodArgs
            nsStack.pushScope();
            xjmr.marshall(inScopeEncStyle, java.util.List.class, action.getMethodArgs(), "methodArgs", sink, nsStack, ctx);
            sink.write(StringUtils.lineSeparator);
            nsStack.popScope();
            
            //isStatic
            nsStack.pushScope();
            // The primitive flag is boxed here because the registry marshals objects; unmarshall
            // reads it back as a Boolean.
            xjmr.marshall(inScopeEncStyle, java.lang.Boolean.class, new Boolean(action.isStatic()), "isStatic", sink, nsStack, ctx);
            sink.write(StringUtils.lineSeparator);
            nsStack.popScope();

            // Closes the struct element that was opened by generateStructureHeader.
            sink.write("</" + context + '>');
        }
        
        nsStack.popScope();
    }
    
    public Bean unmarshall(String inScopeEncStyle, QName elementType, Node src, XMLJavaMappingRegistry xjmr, SOAPContext ctx) throws IllegalArgumentException{
        // get the root element
        Element root = (Element) src;
        // A null-marked element gives a Bean of the right type whose value is null, matching the
        // null structure that marshall writes.
        if (SoapEncUtils.isNull(root)) {
            return new Bean(JavaSchedulerAction.class, (Object)null);
        }

        // The element names looked up here must match the names marshall writes, or the field
        // cannot be found.
        String className = (String)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx, root, "className", java.lang.String.class);
        
        String methodName = (String)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx, root, "methodName", java.lang.String.class);
        
        // Unlike the string and Boolean fields, the lists are read without passing a Java type.
        List classArgs = (List)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx, root,"classArgs");
        
        List methodArgs = (List)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx, root,"methodArgs");
        
        Boolean isStatic = (Boolean)Marshaller.getItemNoNull(inScopeEncStyle, xjmr, ctx, root,"isStatic", java.lang.Boolean.class);

        // now create the bean and set its properties
        JavaSchedulerAction action = new JavaSchedulerAction(className, methodName, isStatic.booleanValue());
        // The argument lists are not constructor parameters, so they are applied to the action
        // after it is created.
        action.setClassArgs(classArgs);
        action.setMethodArgs(methodArgs);
        
        return new Bean(JavaSchedulerAction.class, action);
    }



}
