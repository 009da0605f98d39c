/*
 * Calls an RPC-style SOAP operation through Axis, using a call built by the SOAPInvoker base and
 * adjusted for string arrays. check compares the input and output stream field definitions with
 * the operation's in and out parameters by count, known type and, for inputs, array-ness. invoke
 * dispatches on the input stream type. A parameter list is converted value by value into Java
 * objects. An XML stream's root element becomes an RPCElement whose parameter types are registered
 * with the RPCParam serializer. Both paths then return either the request stream or a response
 * stream built by createResponseTypeStream, depending on _info.outputType.
 */
package com.pelvonia.asteria.flowlibrary2.component.webservice;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.webservice.WSDLWrapper;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataParameterList;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataXML;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.Value2Type;
import com.pelvonia.asteria.webservice.client.Call;
import com.pelvonia.asteria.webservice.client.Service;
import com.pelvonia.asteria.webservice.encoding.ser.NoopDeserializer;
import com.pelvonia.asteria.webservice.encoding.ser.RPCParamSerializer;
import com.pelvonia.asteria.webservice.rpc.RPCParamElement;
import com.pelvonia.asteria.webservice.schema.SOAPArrayType;
import com.pelvonia.asteria.webservice.schema.XSType;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.Message;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.DeserializerFactory;
import org.apache.axis.encoding.SerializerFactory;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.ArraySerializerFactory;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.RPCElement;
import org.apache.axis.message.SOAPBody;
import org.apache.axis.message.SOAPBodyElement;
import org.w3c.dom.Element;

class SOAPRPCInvoker extends SOAPInvoker {
    /**
     * This is the service's own string array type; createCall maps it to the xsd:string array
     * serializer, and invokeXML gives its parameters the SOAP array deserializer.
     */
    private static final QName STRING_ARRAY = new QName("urn:asteria-service-flowservice", "StringArray");

    /**
     * These factories are static and shared by every call this class builds.
     */
    private static final SerializerFactory RPCPARAM_SF = RPCParamSerializer.getFactory();
    private static final SerializerFactory STRING_ARRAY_SF = new ArraySerializerFactory(Constants.XSD_STRING);
    private static final DeserializerFactory NOOP_DF = NoopDeserializer.getFactory();

    public SOAPRPCInvoker(Service service, OperationInfo info, WSDLWrapper wrapper) {
        super(service, info, wrapper);
    }

    @Override
    public void check(StreamFactory isf, StreamFactory osf) throws FlowException {
        super.check(isf, osf);

        // Stream types: 8 = parameter list, 256 = XML
        if (_info.outputType == 4 && !(osf.getType() == 8 || osf.getType() == 256))
            throw new WebServiceComponentException(6, StreamType.toString(osf.getType()));

        // The call is built without an execution context here; it is only used to read the
        // operation description.
        Call call = createCall(null);
        OperationDesc op = call.getOperation();

        // Checking InputStream
        if (isf.getType() == 8) {
            ArrayList params = op.getAllInParams();
            // fieldDefinitionError always throws, so a count mismatch stops the check and reports
            // the expected parameter list.
            if (params.size() != isf.getFieldDefinition().getFieldCount()) {
                fieldDefinitionError(null, params, true);
            }

            for (int i = 0; i < params.size(); i++) {
                ParameterDesc pd = (ParameterDesc) params.get(i);
                QName type = pd.getTypeQName();

                // Every in-parameter needs a type that the wrapper maps to a field type; otherwise
                // the check fails with code 5.
                if (type == null) {
                    throw new WebServiceComponentException(5, type);
                }

                FieldType ft = _wrapper.getFieldType(type);
                if (ft == null) {
                    throw new WebServiceComponentException(5, type);
                }

                Field f = isf.getFieldDefinition().getField(i);
                // This passes only when both sides are arrays or both are scalars. For example, an
                // array parameter bound to a scalar field is reported as a mismatch.
                if (!ft.isArray() == !f.isArray()) {
                    // OK
                } else {
                    // Array informations are not matched.
                    fieldDefinitionError(null, params, true);
                }
            }
        }

        // Checking OutputStream
        if (osf.getType() == 8) {
            ParameterDesc rd = op.getReturnParamDesc();
            ArrayList params = op.getAllOutParams();
            int cnt = params.size();

            // A return value takes one extra output field, so a return plus two out-parameters
            // needs three fields.
            if (hasReturnValue(rd)) {
                QName type = rd.getTypeQName();

                FieldType ft = _wrapper.getFieldType(type);
                if (ft == null) {
                    throw new WebServiceComponentException(5, type);
                }
                cnt++;
            }

            if (cnt != osf.getFieldDefinition().getFieldCount()) {
                fieldDefinitionError(rd, params, false);
            }

            // Out-parameters are only checked for a known field type; array-ness is not compared
            // here.
            for (int i = 0; i < params.size(); i++) {
                ParameterDesc pd = (ParameterDesc) params.get(i);
                QName type = pd.getTypeQName();

                FieldType ft = _wrapper.getFieldType(type);
                if (ft == null) {
                    throw new WebServiceComponentException(5, type);
                }
            }
        }
    }

    /**
     * Builds a "name: type" list of the expected parameters and throws code 8 with "Input" or
     * "Output" and that list. Unnamed entries are shown as "ret" or "argN", so a return plus one
     * out-parameter reads "ret: X, arg0: Y". Callers pass rd as null for inputs, which leaves out
     * the return entry.
     */
    private void fieldDefinitionError(ParameterDesc rd, ArrayList params, boolean bIn) throws WebServiceComponentException {
        StringBuilder buf = new StringBuilder();

        if (hasReturnValue(rd)) {
            QName type = rd.getTypeQName();
            FieldType ft = _wrapper.getFieldType(type);
            if (ft == null) {
                throw new WebServiceComponentException(5, type);
            }

            String name = rd.getName();
            if (name == null)
                name = "ret";

            Value.Type vt = (type == null) ? Value.TYPE_STRING : Value2Type.getValueType(type);

            buf.append(name).append(": ").append(ft);
            if (params.size() > 0)
                buf.append(", ");
        }

        for (int i = 0; i < params.size(); i++) {
            if (i != 0)
                buf.append(", ");
            ParameterDesc pd = (ParameterDesc) params.get(i);
            QName type = pd.getTypeQName();

            FieldType ft = _wrapper.getFieldType(type);
            if (ft == null) {
                throw new WebServiceComponentException(5, type);
            }
            String name = pd.getName();
            if (name == null)
                name = "arg" + i;

            buf.append(name).append(": ").append(ft);
        }

        throw new WebServiceComponentException(8, (bIn) ? "Input" : "Output", buf.toString());
    }

    @Override
    protected Call createCall(ExecuteContext context) throws FlowException {
        Call ret = super.createCall(context);
        TypeMapping tm = ret.getTypeMapping();
        ret.getMessageContext().getSOAPConstants();

        // For Array type serialization
        ArrayList list = ret.getOperation().getParameters();
        // Parameters whose type maps to STRING_ARRAY are switched to Object[] with xsd:string
        // items named by the literal item QName; the return descriptor below gets the same
        // treatment.
        for (int i = 0; i < list.size(); i++) {
            ParameterDesc pd = (ParameterDesc) list.get(i);
            QName type = pd.getTypeQName();

            if (_wrapper.getFieldType(type) == FieldType.STRING_ARRAY) {
                pd.setJavaType(Object[].class);
                pd.setItemQName(Constants.QNAME_LITERAL_ITEM);
                pd.setItemType(Constants.XSD_STRING);
            }
        }

        ParameterDesc rd = ret.getOperation().getReturnParamDesc();
        if (rd != null && _wrapper.getFieldType(rd.getTypeQName()) == FieldType.STRING_ARRAY) {
            rd.setJavaType(Object[].class);
            rd.setItemQName(Constants.QNAME_LITERAL_ITEM);
            rd.setItemType(Constants.XSD_STRING);
        }

        // For StringArray type deserialization
        DeserializerFactory df = (DeserializerFactory) tm.getDeserializer(Constants.SOAP_ARRAY);
        tm.register(String[].class, STRING_ARRAY, STRING_ARRAY_SF, df);
        tm.register(Object[].class, STRING_ARRAY, STRING_ARRAY_SF, df);

        return ret;
    }

    @Override
    public StreamDataObject invoke(ExecuteContext context, StreamDataObject is, StreamFactory osf) throws FlowException {
        // 8 is a parameter list and 256 is XML; any other input type fails with code 6.
        if (is.getType() == 8)
            return invokeParameterList(context, is, osf);
        else if (is.getType() == 256)
            return invokeXML(context, is, osf);
        else
            throw new WebServiceComponentException(6, StreamType.toString(is.getType()));
    }

    public StreamDataObject invokeParameterList(ExecuteContext context, StreamDataObject is, StreamFactory osf) throws FlowException {
        Call call = createCall(context);
        StreamDataParameterList pl = (StreamDataParameterList) is;
        StreamDataObject os = null;

        // Prepare Parameters
        int len = pl.getFieldDefinition().getFieldCount();
        Object[] params = new Object[len];
        ArrayList descs = call.getOperation().getAllInParams();

        try {
            for (int i = 0; i < len; i++) {
                ParameterDesc pd = (ParameterDesc) descs.get(i);
                QName type = pd.getTypeQName();
                Field f = pl.getFieldDefinition().getField(i);

                if (f.isArray()) {
                    // Field type is array so we need component type of array.
                    type = _wrapper.getArrayComponentQName(type);

                    Object o = null;
                    TypeMapping typeMap = call.getMessageContext().getTypeMapping();
                    // If the element type has a mapped Java class, values go into a typed array:
                    // an int mapping gives an int[] through getPrimitiveArray, and a class mapping
                    // gives an array of that class. Without a mapping, the stream's own object
                    // array is passed unchanged.
                    Class clazz = (typeMap == null) ? null : typeMap.getClassForQName(type);
                    if (clazz != null) {
                        Value[] va = pl.getValueArray(i);

                        if (clazz.isPrimitive()) {
                            o = Value2Type.getPrimitiveArray(va, clazz);
                        } else {
                            Object[] oa = (Object[]) Array.newInstance(clazz, va.length);
                            for (int j = 0; j < va.length; j++)
                                oa[j] = Value2Type.getObject(type, va[j]);

                            o = oa;
                        }
                    } else {
                        o = pl.getObjectArray(i);
                    }
                    params[i] = o;
                } else {
                    params[i] = pl.getValue(i).getValue(type);
                }
            }

        } catch (Exception e) {
            // Any conversion failure, from either branch, is wrapped in a
            // WebServiceComponentException.
            throw new WebServiceComponentException(e);
        }

        // Output types are left for normal deserialization only when outputType is 4 and the
        // output is a parameter list, the one case where returned values are copied into fields.
        if (_info.outputType != 4 || osf.getType() != 8) {
            registerNOOPTypeMappingsForOutputs(call);
        }

        // The service response
        Object ret = null;

        try {
            if (context.isDebugInfoEnabled()) {
                context.debugInfo("Start invoke");
            }
            
            // Invoke
            ret = call.invoke(params);
            
            if (context.isDebugInfoEnabled()) {
                context.debugInfo("End invoke");
            }
        } catch (AxisFault e) {
            // A SOAP fault becomes an exception built from the call's message context; any other
            // failure is wrapped generically.
            throw createSOAPFaultException(call.getMessageContext(), e);
        } catch (Exception e) {
            throw new WebServiceComponentException(e);
        }

        // An outputType below 2 returns the request stream built from the call instead of the
        // response.
        if (_info.outputType < 2) {
            return createRequestStream(call, osf);
        } else {
            return createResponseStream(context, call, ret, osf);
        }
    }

    public StreamDataObject invokeXML(ExecuteContext context, StreamDataObject is, StreamFactory osf) throws FlowException {
        Call call = createCall(context);
        call.setDoMultiRefs(false);

        // Register Deserializer
        TypeMapping tm = call.getTypeMapping();
        ArrayList params = call.getOperation().getAllInParams();
        for (int i = 0; i < params.size(); i++) {
            ParameterDesc pd = (ParameterDesc) params.get(i);

            QName type = pd.getTypeQName();
            QName desType = null;
            // StringArray parameters take the SOAP array deserializer, types without a field
            // mapping take their own registered deserializer, and field-mapped simple types take
            // the one for xsd:string. If none is registered, NOOP_DF is used. Each is paired with
            // RPCPARAM_SF for RPCParamElement under the parameter's type.
            if (STRING_ARRAY.equals(type)) {
                desType = Constants.SOAP_ARRAY;
            } else if (_wrapper.getFieldType(type) == null) {
                desType = type;
            } else {
                // type is a primitive type
                desType = Constants.XSD_STRING;
            }

            DeserializerFactory df = (DeserializerFactory) tm.getDeserializer(desType);
            if (df == null) {
                df = NOOP_DF;
            }

            tm.register(RPCParamElement.class, pd.getTypeQName(), RPCPARAM_SF, df);
        }

        registerNOOPTypeMappingsForOutputs(call);

        // The service response
        StreamDataXML ixml = (StreamDataXML) is;
        Object ret = null;

        try {
            if (context.isDebugInfoEnabled()) {
                context.debugInfo("Start invoke");
            }
            
            // The root element of the input document supplies the namespace and local name of the
            // RPC body element; the wrapper turns its content into parameters against the
            // operation description.
            Element element = ixml.getDocument().getDocumentElement();

            ret = call.invoke(
                    new RPCElement(
                            element.getNamespaceURI(),
                            element.getLocalName(),
                            _wrapper.getWSDLTypesParamList(element, call.getOperation()))
            );
            
            if (context.isDebugInfoEnabled()) {
                context.debugInfo("End invoke");
            }
        } catch (AxisFault e) {
            throw createSOAPFaultException(call.getMessageContext(), e);
        } catch (Exception e) {
            throw new WebServiceComponentException(e);
        }

        if (_info.outputType < 2) {
            return createRequestStream(call, osf);
        } else {
            return createResponseStream(context, call, ret, osf);
        }
    }

    /**
     * For each out-parameter and the return type that has no field type, and for the element type
     * of any SOAP array among them that has none, Object is mapped to NOOP_DF. Types with a field
     * mapping keep their normal deserializers.
     */
    private void registerNOOPTypeMappingsForOutputs(Call call) {
        TypeMapping tm = call.getTypeMapping();
        ArrayList params = call.getOperation().getOutParams();
        for (int i = 0; i < params.size(); i++) {
            ParameterDesc pd = (ParameterDesc) params.get(i);

            QName type = pd.getTypeQName();

            FieldType ft = _wrapper.getFieldType(type);
            if (ft == null) {
                tm.register(Object.class, type, null, NOOP_DF);
            }

            XSType xsType = _wrapper.getXSType(type);
            if (xsType instanceof SOAPArrayType) {
                XSType arrayType = ((SOAPArrayType) xsType).getArrayType();
                if (_wrapper.getFieldType(arrayType.getQName()) == null)
                    tm.register(Object.class, arrayType.getQName(), null, NOOP_DF);
            }
        }

        QName retType = call.getReturnType();
        // null is void
        if (retType != null && _wrapper.getFieldType(retType) == null) {
            tm.register(Object.class, retType, null, NOOP_DF);
        }

        XSType xsType = _wrapper.getXSType(retType);
        if (xsType instanceof SOAPArrayType) {
            XSType arrayType = ((SOAPArrayType) xsType).getArrayType();
            if (_wrapper.getFieldType(arrayType.getQName()) == null) {
                tm.register(Object.class, arrayType.getQName(), null, NOOP_DF);
            }
        }
    }

    @Override
    protected StreamDataObject createResponseTypeStream(Call call, Object ret, StreamFactory osf) throws Exception {
        // For a parameter-list output, the return value goes to field 0 and the out-parameters
        // follow it.
        if (osf.getType() == 8) {
            StreamDataParameterList os = new StreamDataParameterList(osf.getFieldDefinition());
            ParameterDesc rd = call.getOperation().getReturnParamDesc();

            if (hasReturnValue(rd) && ret != null) {
                // The return value is converted to the value type of field 0, and setValue is
                // called once per element, so a three-element array makes three calls on field 0.
                Value[] va = Value2Type.getValueArray(ret, FieldType.toValueType(osf.getFieldDefinition().getField(0).getType()));
                for (int i = 0; i < va.length; i++)
                    os.setValue(0, va[i]);
            }

            // When a return value occupies field 0, out-parameter i is written to field i + 1.
            int outParamIndex = 0;
            if (hasReturnValue(rd)) {
                outParamIndex = 1;
            }

            Map map = call.getOutputParams();
            if (map != null) {
                ArrayList params = call.getOperation().getAllOutParams();
                for (int i = 0; i < params.size(); i++) {
                    ParameterDesc pd = (ParameterDesc) params.get(i);

                    // OutParams 
                    if (outParamIndex == 1) {
                        // return value
                        if (pd.getIsReturn()) {
                            // If the return descriptor itself appears in the out list, the offset
                            // drops to 0, so [ret, a, b] maps to fields 0, 1 and 2, while [a, b]
                            // maps to fields 1 and 2.
                            outParamIndex = 0;
                        }
                    }

                    QName name = pd.getQName();
                    // Out values are looked up by parameter QName in Axis's output map; a missing
                    // or null value leaves that field unset.
                    Object o = map.get(name);

                    if (o != null) {
                        Field f = osf.getFieldDefinition().getField(i + outParamIndex);

                        Value[] va = Value2Type.getValueArray(o, FieldType.toValueType(f.getType()));
                        for (int j = 0; j < va.length; j++)
                            os.setValue(i + outParamIndex, va[j]);
                    }
                }
            }

            return os;
        } else {
            // For XML output, a response with exactly one body element is exported as that
            // element's document; otherwise the whole SOAP body is exported. A missing message or
            // element fails with code 7.
            Message msg = call.getMessageContext().getResponseMessage();
            if (msg == null)
                throw new WebServiceComponentException(7);

            Vector vec = msg.getSOAPEnvelope().getBodyElements();

            MessageElement msgEl = null;
            if (vec != null && vec.size() == 1) {
                msgEl = (SOAPBodyElement) vec.get(0);
            } else {
                msgEl = (SOAPBody) msg.getSOAPEnvelope().getBody();
            }

            if (msgEl == null)
                throw new WebServiceComponentException(7);

            return new StreamDataXML(msgEl.getAsDocument());
        }
    }

    /**
     * Returns false for a null descriptor, and also for a missing Java type, void.class or the
     * Axis void type. A STRING_ARRAY return type counts as a value before the void checks are
     * made.
     */
    private boolean hasReturnValue(ParameterDesc rd) {
        if (rd == null) {
            // No return value
            return false;
        }

        QName type = rd.getTypeQName();

        // RPC-style enc returns array value even it is void 
        // so check if it is return value exists
        if (_wrapper.getFieldType(type) == FieldType.STRING_ARRAY) {
            return true;
        }

        // check returns type (axis style)
        if (rd.getJavaType() == null || rd.getJavaType() == void.class || XMLType.AXIS_VOID.equals(type)) {
            return false;
        }

        return true;
    }


}
