/*
 * Converts a stream object into the kind of stream that the held factory produces. convert picks a
 * private method from the factory's type code, and that method then picks a path from the source's
 * type code. Byte- or text-based sources go to the factory whole: as a data input stream when the
 * source uses StreamDataStrategyFB, otherwise as a byte array or string. Record-shaped sources are
 * walked one record at a time between the factory's initialize and terminate calls, with each row
 * added before create builds the result. Unsupported pairs raise StreamException 2071 naming both
 * types, and ValueConvertException failures become 2075.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategyFB;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonConvertException;
import com.pelvonia.asteria.flowlibrary2.stream.util.JsonUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.pelvonia.asteria.util.json.JsonXmlConverter;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.asteria.value.ValueConvertException;
import com.pelvonia.imime.Part;

import java.io.UnsupportedEncodingException;

/**
 * This object converts a StreamDataObject into the stream type created by the factory.
 */
public class StreamConverter
{
    /**
     * Target factory shared by every conversion; several paths cast it to a concrete factory
     * subtype, so it must be that subtype for the branch convert picks, or a ClassCastException
     * follows.
     */
    private StreamFactory _factory;

    /** Constructor
     * @param factory Factory that generates StreamDataObject after conversion.
     */
    public StreamConverter(StreamFactory factory)
    {
        this._factory = factory;
    }
    private StreamDataObject toBinary(StreamDataObject stream) throws StreamException
    {
        // An FB-backed source hands over its data input stream, so no byte array is built; other
        // sources are read fully through byteValue.
        if (stream.getStrategy() instanceof StreamDataStrategyFB)
        {
            return _factory.create(
                stream.getDataInputStream());
        }
        else
        {
            return _factory.create(
                stream.byteValue());
        }
    }

    private StreamDataObject toText(StreamDataObject stream) throws StreamException
    {
        // For an FB-backed source, an encoding is forwarded only if the source is a StreamDataText
        // whose encoding is non-null; otherwise the plain input-stream overload is used.
        if (stream.getStrategy() instanceof StreamDataStrategyFB)
        {
            String encoding = null;
            if (stream instanceof StreamDataText)
            {
                encoding = ((StreamDataText)stream).getEncoding();
            }
            if (encoding != null)
            {
                return ((StreamFactoryText)_factory).create(
                    stream.getDataInputStream(),
                    encoding);
            }
            else
            {
                return _factory.create(
                    stream.getDataInputStream());
            }
        }
        else
        {
            // Type 1 sources, such as StreamDataBinary, are passed as bytes; every other source is
            // passed as its string value, which needs the factory to be a StreamFactoryText.
            if (stream.getType() == 1)
            {
                return _factory.create(
                    stream.byteValue());
            }
            else
            {
                return ((StreamFactoryText)_factory).create(
                    stream.strValue());
            }
        }
    }

    private StreamDataText toHTML(StreamDataObject stream) throws StreamException
    {
        // Type 1 goes through the factory as bytes; types 4, 2 and 256 are wrapped in a new
        // StreamDataHTML built from their string value, and the factory's setProperties is applied
        // to it before it is returned.
        int type = stream.getType();
        switch (type)
        {
            case 1:
                byte[] b = stream.byteValue();

                return (StreamDataText)_factory.create(b);
            case 4:
            case 2:
            case 256:
            {
                String str = stream.strValue();
                StreamDataHTML ret = new StreamDataHTML(str);
                _factory.setProperties((StreamDataText)ret);

                return ret;
            }
            default:
                // Any other source type, for example a record type such as 16, has no HTML path
                // and is rejected with both type names in the error.
                throw new StreamException(2071,
                    StreamType.toString(stream.getType()),
                    StreamType.toString(_factory.getType()));
        }
    }

    private StreamDataObject toCSV(StreamDataObject stream) throws StreamException
    {
        int type = stream.getType();

        switch (type)
        {
            case 1:
            {
                if (stream.getStrategy() instanceof StreamDataStrategyFB)
                {
                    return _factory.create(
                        stream.getDataInputStream());
                }
                else
                {
                    return _factory.create(
                        stream.byteValue());
                }
            }

            // An FB-backed text source keeps its own encoding; the cast to StreamDataText assumes
            // a type 2 source is a text object.
            case 2:
            {
                if (stream.getStrategy() instanceof StreamDataStrategyFB)
                {
                    return ((StreamFactoryCSV)_factory).create(
                        stream.getDataInputStream(),
                        ((StreamDataText)stream).getEncoding());
                }
                else
                {
                    return ((StreamFactoryCSV)_factory).create(
                        stream.strValue());
                }
            }

            // Record-producing sources are written as one string array per record; check is a
            // scratch value used to test each field against the target field's value type.
            case 16:
            case 64:
            case 8:
            case 32:
            {
                StreamFactoryCSV factory = (StreamFactoryCSV)_factory;
                try
                {
                    // initialize must come before add and create; terminate in the outer finally
                    // runs on success and on failure alike, including when initialize itself
                    // throws.
                    factory.initialize();

                    Value check = new Value(Value.TYPE_STRING);
                    String encoding = factory.getEncoding();
                    Record rec = stream.getRecord();
                    try
                    {
                        FieldDefinition fd = stream.getFieldDefinition();
                        // Only the first min(target, source) fields are copied, since the probe
                        // reads the target definition at the same index.
                        int len = Math.min(fd.getFieldCount(), _factory.getFieldDefinition().getFieldCount());

                        while (rec != null)
                        {
                            // Example: a source with 4 fields and a target with 3 gives len 3, so
                            // each row becomes a 3-element array.
                            String[] line = new String[len];
                            for (int i = 0; i < len; i++)
                            {
                                Value v = rec.getValue(i);
                                Field f = fd.getField(i);
                                // BINARY source fields are decoded with the factory's encoding;
                                // all other fields use their string form.
                                if (f.getType() == FieldType.BINARY)
                                {
                                    line[i] = new String(v.byteValue(), encoding);
                                }
                                else
                                {
                                    line[i] = v.strValue();
                                }
                                // The text is set into check with the target field's value type,
                                // so a value the target type rejects fails here while the row is
                                // built; a ValueConvertException is reported as 2075 by the catch
                                // below.
                                check.setValue(
                                    FieldType.toValueType(_factory.getFieldDefinition().getField(i).getType()),
                                    line[i]);
                            }
                            factory.add(line);
                            rec = rec.nextRecord();
                        }
                    }
                    finally
                    {
                        // rec is null once the loop reaches the end, so resources are closed here
                        // only when the walk stopped early on an exception.
                        if (rec != null)
                        {
                            rec.closeResources();
                        }
                    }

                    // create builds the CSV stream from the rows added above and returns before
                    // the outer finally calls terminate.
                    return factory.create();
                }
                catch (ValueConvertException e)
                {
                    throw new StreamException(
                        2075,
                        e.getType(),
                        e.getValue());
                }
                catch (UnsupportedEncodingException e)
                {                
                    throw new IllegalStateException(); //can't reach here.
                }
                finally
                {
                    factory.terminate();
                }
            }

            default:
                throw new StreamException(2071,
                    StreamType.toString(stream.getType()),
                    StreamType.toString(_factory.getType()));
        }
    }

    private StreamDataObject toFixedString(StreamDataObject stream) throws StreamException
    {
        int type = stream.getType();

        switch (type)
        {
            case 1:
            {
                if (stream.getStrategy() instanceof StreamDataStrategyFB)
                {
                    return _factory.create(
                        stream.getDataInputStream());
                }
                else
                {
                    return _factory.create(
                        stream.byteValue());
                }
            }

            case 2:
            {
                if (stream.getStrategy() instanceof StreamDataStrategyFB)
                {
                    return ((StreamFactoryFixedString)_factory).create(
                        stream.getDataInputStream(),
                        ((StreamDataText)stream).getEncoding());
                }
                else
                {
                    return ((StreamFactoryFixedString)_factory).create(
                        stream.strValue());
                }
            }

            case 32:
            case 64:
            case 16:
            case 8:
            {
                // Unlike toCSV, the values are converted to the target field types by
                // getRecordValuesAsArray and added as Value arrays rather than strings.
                StreamFactoryFixedString factory = (StreamFactoryFixedString)_factory;

                Record rec = stream.getRecord();

                FieldDefinition fd = _factory.getFieldDefinition();

                int size = fd.getFieldCount();

                int len = size;

                // len is the smaller of the target and source field counts, so the loop never
                // reads a source field that the target cannot hold.
                if (len > stream.getFieldDefinition().getFieldCount())
                {
                    len = stream.getFieldDefinition().getFieldCount();
                }

                try
                {
                    factory.initialize();

                    while (rec != null)
                    {
                        Value[] line = getRecordValuesAsArray(rec, fd, len);

                        factory.add(line);

                        rec = rec.nextRecord();
                    }

                    return factory.create();
                }
                catch (ValueConvertException e)
                {
                    throw new StreamException(
                        2075,
                        e.getType(),
                        e.getValue());
                }
                finally
                {
                    // As in toCSV, a non-null rec here means the loop did not reach the end, so
                    // its resources are still open.
                    if (rec != null)
                    {
                        rec.closeResources();
                    }
                    factory.terminate();
                }
            }
            default:
                throw new StreamException(2071,
                    StreamType.toString(stream.getType()),
                    StreamType.toString(_factory.getType()));
        }
    }

    /**
     * This method converts a StreamDataObject object to a StreamDataXML object.
     * @param stream The StreamDataObject object.
     * @return StreamDataXML created.
     * @throws StreamException
     */
    public StreamDataXML toXML(StreamDataObject stream) throws StreamException
    {
        // Types 1, 256, 16 and 8 are parsed by the factory from the source bytes, 2 and 4 from the
        // source string, and 512 is rebuilt from its JSON object.
        int type = stream.getType();
        switch (type)
        {
            case 1:
            case 256:
            case 16:
            case 8:
            {
                byte[] b = stream.byteValue();

                return (StreamDataXML)_factory.create(b);
            }
            case 512:
            {
                try
                {
                    // A type 512 source is cast to StreamDataJSON; JSON parsing and conversion
                    // failures are wrapped in a StreamException.
                    JSONObject jsonObject = ((StreamDataJSON)stream).getJson();
                    return JsonXmlConverter.convertJsonToXml(jsonObject, _factory);
                }
                catch (JSONException | JsonConvertException ex)
                {
                    throw new StreamException(ex);
                }
            }
            case 2:
            case 4:
            {
                String s = stream.strValue();

                return (StreamDataXML)((StreamFactoryXML)_factory).create(s);
            }
            default:
                throw new StreamException(
                    2071,
                    StreamType.toString(stream.getType()),
                    StreamType.toString(_factory.getType()));
        }
    }

    /**
     * This method converts a StreamDataObject object to a StreamDataJSON object.
     * @param stream The StreamDataObject object.
     * @return StreamDataJSON created.
     * @throws StreamException
     */
    public StreamDataJSON toJSON(StreamDataObject stream) throws StreamException
    {
        String jsonString;
        int type = stream.getType();

        switch (type)
        {
            case 1:
            {
                byte[] b = stream.byteValue();
                return (StreamDataJSON)_factory.create(b);
            }

            case 2:
            case 512:
                jsonString = stream.strValue();
                return (StreamDataJSON) ((StreamFactoryJSON)_factory).create(jsonString);

            case 16:
            case 32:
            case 64:
            {
                // Record sources of types 16, 32 and 64 are turned into JSON text by JsonUtil, and
                // the factory then parses that string.
                jsonString = JsonUtil.convertRecordToJson(stream, null, false, null);
                return (StreamDataJSON) ((StreamFactoryJSON)_factory).create(jsonString);
            }

            case 8:
            {
                // Type 8 sources are cast to StreamDataParameterList and go through the
                // parameter-list converter instead of the record one.
                jsonString = JsonUtil.convertParameterListToJson((StreamDataParameterList)stream, false, null);
                return (StreamDataJSON) ((StreamFactoryJSON)_factory).create(jsonString);
            }

            case 256:
            {
                // The XML is turned into JSON text and parsed again; the value of the first key
                // the iterator returns is placed under "root". For example, {"order":{"id":"7"}}
                // becomes {"root":{"id":"7"}}, and an empty result gives an empty object.
                jsonString = JsonUtil.convertXMLToJson((StreamDataXML)stream, false, true, false, null);
                JSONObject jsonAsXml = new JSONObject(jsonString);
                JSONObject jsonObject = new JSONObject();
                // Set the root element as well.
                if(jsonAsXml.keySet().size() > 0){
                    jsonObject.put("root",  jsonAsXml.get(jsonAsXml.keys().next()));
                }
                return ((StreamFactoryJSON)_factory).create(jsonObject);
            }

            // Type 4 sources share the default branch and are rejected with 2071.
            case 4:
            default:
                throw new StreamException(
                    2071,
                    StreamType.toString(stream.getType()),
                    StreamType.toString(_factory.getType()));
        }
    }

    private StreamDataObject toRecord(StreamDataObject stream) throws StreamException
    {
        int type = stream.getType();

        switch (type)
        {
            case 32:
            case 64:
            case 16:
            case 8:
            {
                // Same walk as toFixedString, but terminate sits in an inner finally. It therefore
                // runs before a ValueConvertException is mapped to 2075, and closeResources runs
                // in the outer finally after that.
                Record rec = stream.getRecord();

                FieldDefinition fd = _factory.getFieldDefinition();
                int size = fd.getFieldCount();

                int len = size;
                // Example: a target definition of 5 fields and a source of 3 gives len 3.
                if (len > stream.getFieldDefinition().getFieldCount())
                {
                    len = stream.getFieldDefinition().getFieldCount();
                }

                try
                {
                    StreamFactoryRecord factory = (StreamFactoryRecord)_factory;
                    factory.initialize();
                    try
                    {
                        while (rec != null)
                        {
                            Value[] line = getRecordValuesAsArray(rec, fd, len);

                            factory.add(line);

                            rec = rec.nextRecord();
                        }

                        return factory.create();
                    }
                    finally
                    {
                        factory.terminate();
                    }
                }
                catch (ValueConvertException e)
                {
                    throw new StreamException(
                        2075,
                        e.getType(),
                        e.getValue());
                }
                finally
                {
                    if (rec != null)
                    {
                        rec.closeResources();
                    }
                }
            }

            default:
                throw new StreamException(2071,
                    StreamType.toString(
                        stream.getType()),
                    StreamType.toString(
                        _factory.getType()));
        }
    }

    private StreamDataParameterList toParameterList(StreamDataObject stream) throws StreamException
    {
        // No source type is accepted for parameter-list targets; every call fails with 2071.
        throw new StreamException(2071,
            StreamType.toString(stream.getType()),
            StreamType.toString(_factory.getType()));
    }

    private StreamDataMIME toMIME(StreamDataObject stream) throws StreamException
    {
        // The factory plays no part here; the source is turned into a MIME part by a converter
        // built with the TYPE_HTTP mode, and that part is wrapped.
        MIMEConverter mc = new MIMEConverter(StreamDataMIME.TYPE_HTTP);
        Part part = mc.toPart(stream);

        return new StreamDataMIME(part);
    }

    private Value[] getRecordValuesAsArray(Record rec,
            FieldDefinition fdNew,
            int fieldsToBeRead)
            throws ValueConvertException, StreamException
    {
        // The array always has the target's field count, so when fewer fields are read the
        // trailing slots stay null. For example, a target of 5 and fieldsToBeRead of 3 gives three
        // converted values followed by two nulls.
        int size = fdNew.getFieldCount();

        Value[] line = new Value[size];

        for (int i = 0; i < fieldsToBeRead; i++)
        {
            Value v = rec.getValue(i);
            // Each source value is copied into a new Value typed by the target field, so the copy
            // takes the target's type; a ValueConvertException from assign propagates to the
            // caller's 2075 handling.
            Value v2 = new Value(FieldType.toValueType(fdNew.getField(i).getType()));
            v2.assign(v);
            line[i] = v2;
        }

        return line;
    }

    /**
     * Conversion is executed.
     * @param stream Original StreamDataObject object.
     * @return StreamDataObject object after the conversion.
     * @throws StreamException When this StreamDataObject object cannot
     * be converted in the target StreamDataObject.
     */
    public StreamDataObject convert(StreamDataObject stream) throws StreamException
    {
        StreamDataObject newStream = null;

        // Dispatch uses the factory's type, which is the conversion target, not the source's type;
        // each branch then inspects the source itself.
        int type = _factory.getType();

        switch (type)
        {
            case 1:
            {
                newStream = toBinary(stream);
                break;
            }
            case 2:
            {
                newStream = toText(stream);
                break;
            }

            case 4:
                newStream = toHTML(stream);
                break;

            case 8:
                newStream = toParameterList(stream);
                break;

            case 16:
                newStream = toRecord(stream);
                break;

            case 32:
                newStream = toCSV(stream);
                break;

            case 64:
                newStream = toFixedString(stream);
                break;

            case 128:
                newStream = toMIME(stream);
                break;

            case 256:
                newStream = toXML(stream);
                break;

            case 512:
                newStream = toJSON(stream);
                break;

            default:
                // Only the ten type codes above are handled; any other factory type raises
                // IllegalStateException.
                throw new IllegalStateException(); //can't reach here.
        }

        return newStream;
    }
}
