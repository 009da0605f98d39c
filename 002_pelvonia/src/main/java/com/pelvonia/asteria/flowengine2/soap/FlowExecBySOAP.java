/*
 * Runs a flow in response to a SOAP call and returns its single output value as a Bean. execute
 * finds the SOAP trigger registered under the fixed service URN and the called method name, then
 * resolves that trigger's flow. It creates a session, attaching the trigger's execute user through
 * the AAC client when one is named, and builds the input with createInputStream. It then queues
 * the work and blocks until a result arrives or the flow's timeout passes. createInputStream
 * checks the SOAP arguments against the start component's field definition, position by position,
 * and turns them into Values. Problems found along the way are raised as EngineException with a
 * numeric message code.
 */
package com.pelvonia.asteria.flowengine2.soap;

import com.pelvonia.asteria.flowengine2.EngineException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.resource.EngineInfo;
import com.pelvonia.asteria.flowengine2.session.FlowSession;
import com.pelvonia.asteria.flowengine2.trigger2.SOAPTrigger;
import com.pelvonia.asteria.flowengine2.trigger2.Trigger;
import com.pelvonia.asteria.flowengine2.trigger2.TriggerManager;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.security.aac.client.AACClient;
import com.pelvonia.asteria.security.aac.client.AACException;
import com.pelvonia.asteria.value.Value;

import org.apache.soap.util.Bean;

/**
 * This class invokes methods of FlowEngine class and returns execution result.
 * 
 * @see com.pelvonia.asteria.flowengine2.FlowEngine
 */
public class  FlowExecBySOAP
{
    /**
     * Shared by both methods; messages are written by numeric code plus arguments rather than as
     * literal text.
     */
    private static final Logger log = new Logger(
                "com.pelvonia.asteria.flow.SoapListener", EngineInfo.getInstance());

    /**
     * method is the SOAP method name used in the trigger key, and args are positional values that
     * must line up with the start stream's fields in order. The Bean's class comes from the first
     * output field's type.
     */
    public static Bean execute(String method, Object[] args)
        throws EngineException
    {
        log.info(302, "urn:asteria-service-flowservice", method);
        
        // The trigger is looked up in the "soap" category, keyed by the service URN together with
        // the method name.
        TriggerManager tm = FlowEngine.getTriggerManager();
        Trigger trigger = tm.getTrigger(
                "soap", new SOAPTrigger.Key("urn:asteria-service-flowservice", method));
        if(trigger == null) {
            log.error(2125,"urn:asteria-service-flowservice", method);
            throw new EngineException(2125, 
                "urn:asteria-service-flowservice", method);
        }
        
        Flow flow = FlowEngine.getProjectManager().getFlow(trigger);
        if(flow == null) {
            log.error(2127, trigger);
            throw new EngineException(2127, trigger);
        }
        
        // The session starts with no user and gets one only if the trigger names an execute user.
        // That user is fetched on behalf of the super user, and an AAC failure becomes code 2130
        // carrying the user name, without the original cause.
        FlowSession session = (FlowSession) FlowEngine.getSessionManager().createSession();
        if(trigger.getExecuteUserName() != null) {
            AACClient aac = FlowEngine.getAACClient();
            try {
                session.setUser(aac.getUser(FlowEngine.getSuperUser(), trigger.getExecuteUserName()));
            } catch (AACException e) {
                throw new EngineException(2130, trigger.getExecuteUserName());
            }
        }

        FlowWorkInfo info = new FlowWorkInfo();
        info.setFlow(flow);
        info.setMode(trigger.getMode());
        info.setStream(createInputStream(method, flow, args));
        info.setSession(session);
        
        // From here the work runs on the request queue's side, and this thread only waits on info.
        FlowEngine.getRequestQueueManager().addWorkInfo(info);

        // wait for execute.
        ExecuteResult result = info.waitExecute(flow.getTimeout());
        // A null result means nothing came back within the timeout. Status 0 raises 2141 without
        // logging; any other status is logged and raised as 2145.
        if(result == null) {
            if(info.status() == 0) {
                throw new EngineException(2141, info.getSession(), flow.getFullName());
            }
            else {
                log.error(2145, info.getSession(), flow.getFullName());
                throw new EngineException(2145, info.getSession(), flow.getFullName());
            }
        }

        // All execution exceptions are joined into one message. The first is appended before the
        // loop so there is no leading separator; for example, three exceptions A, B and C give
        // "A\nB\nC".
        if(result.getExceptionCount() > 0) {
            StringBuilder buf = new StringBuilder();
            int idx = 0;
            buf.append(result.getException(idx++));
            while(idx < result.getExceptionCount())
                buf.append('\n').append(result.getException(idx++));
            throw new EngineException(2142, info.getSession(), buf.toString());
        }
        
        StreamDataObject os = result.getStream();
        // The output stream must have the same type number that createInputStream requires of the
        // start stream factory; this check is what makes the cast below succeed.
        if(os.getType() != 8) {
            log.error(2147, "urn:asteria-service-flowservice", method,
                    flow.getFullName());
            throw new EngineException(2147, 
                "urn:asteria-service-flowservice", method,
                flow.getFullName());
        }
        
        StreamDataParameterList paramList = (StreamDataParameterList) os;
        // Only field 0 of the output is returned and any other fields are ignored. An array field
        // is returned as an object array, while a scalar field's Value is unwrapped to its plain
        // Java object.
        Field outField =
            paramList.getFieldDefinition().getField(0);
        if(outField.isArray())
            return new Bean(
                FieldType.toClass(outField.getType()),
                paramList.getObjectArray(0));
        else
            return new Bean(
                FieldType.toClass(outField.getType()),
                paramList.getValue(0).getValue());
    }
    
    /**
     * Builds the flow's start stream from the SOAP arguments, using the start component's stream
     * factory for the field layout.
     */
    private static StreamDataParameterList createInputStream(
            String method, Flow flow, Object[] args)
            throws EngineException
    {
        StreamFactory factory = flow.getStartComponent().getStreamFactory();

        try {
            // A missing factory or one of a different stream type gives 2146; every argument
            // mismatch below gives 2148.
            if(factory == null ||
                factory.getType() != 8 ) {
                throw new EngineException(2146, 
                    "urn:asteria-service-flowservice", method, flow.getFullName()
                );
            }
        
            FieldDefinition fd = factory.getFieldDefinition();
            // The argument count must match the field count exactly; for example, three fields and
            // two arguments fail before any value is set.
            if(fd.getFieldCount() != args.length) {
                throw new EngineException(2148, 
                    "urn:asteria-service-flowservice", method, flow.getFullName()
                );
            }
        
            StreamDataParameterList stream = new StreamDataParameterList(
                                                            fd);
            for(int i = 0; i < args.length; i++) {
                Object o = args[i];
                Field f = fd.getField(i);
            
                FieldType ft = f.getType();
                Value.Type vt = FieldType.toValueType(ft);
                // A null argument becomes an empty Value of the field's type, so null is accepted
                // for any field, array or not.
                if(o == null)
                    stream.setValue(i, new Value(vt));
                else {
                    // An array field needs a Java array whose component class maps to the same
                    // Value type as the field. Each element is passed to setValue for field i in
                    // order, with null elements becoming empty Values.
                    if(f.isArray()) {
                        if(!o.getClass().isArray())
                            throw new EngineException(2148, 
                                "urn:asteria-service-flowservice", method,
                                flow.getFullName());

                        if(Value.classToType(
                                o.getClass().getComponentType()) != vt)
                            throw new EngineException(2148, 
                                "urn:asteria-service-flowservice", method,
                                flow.getFullName());

                        Object [] oa = (Object[])o;
                        for(int j = 0; j < oa.length; j++)
                            stream.setValue(i, (oa[j] == null ?
                                                    new Value(vt) 
                                                    : Value.create(oa[j])));
                    }
                    else {
                        // A scalar field rejects arrays and needs an exact type match; no
                        // conversion is attempted.
                        if(o.getClass().isArray())
                            throw new EngineException(2148, 
                                "urn:asteria-service-flowservice", method,
                                flow.getFullName());
                    
                        if(Value.objectToType(o) != vt)
                            throw new EngineException(2148, 
                                "urn:asteria-service-flowservice", method,
                                flow.getFullName());

                        stream.setValue(i, Value.create(o));
                    }
                }
            }
            return stream;
        }
        catch(EngineException e) {
            log.error(e.getFormatMessage());
            throw e;
        }
    }
}
