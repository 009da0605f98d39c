package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.Field;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.util.mime.Encoder;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.ipex.stream.OutputStreamByByte;

import java.sql.ResultSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Interface defining a strategy to handle record stream data.
 */
public interface IStreamStrategyRecord extends IStreamStrategy, IStreamStrategyValues {

    /**
     * Create StreamDataObject from ResultSet.
     * 
     * @param rs ResultSet from which to create StreamDataObject
     * @param fetchSize fetch size
     * @param startRow starting row to be set in StreamData
     * @param recordset true if FieldName attribute should be set even when
     *            metadata is unknown
     * @param props properties
     * @return the created StreamDataObject, paired with true if streaming was
     *         stopped due to a fetchSize limitation
     * @throws StreamException Failed to create StreamData.
     */
    Pair<StreamDataObject, Boolean> create(ResultSet rs, int fetchSize,
            int startRow, boolean recordset, StreamProperties props)
            throws StreamException;

    /**
     * Create StreamDatatObject from value table.
     * 
     * @param val 2-D array containing data
     * @param props properties
     * @return StreamData containing table data
     * @throws StreamException Failed to create StreamData.
     */
    StreamDataObject create(List<Value[]> val, StreamProperties props)
            throws StreamException;

    /**
     * Get the data as a byte[] array.
     * 
     * @param content content object
     * @param props properties
     * @return the byte[] array
     * @throws StreamException Failed to generate the data.
     * @see com.pelvonia.asteria.flowlibrary2.stream.Record
     * @see com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy#byteValue(StreamContent,StreamProperties)
     */
    default byte[] recordsToByteValue(StreamContent content, StreamProperties props) throws StreamException {

        // All records are serialized as indented XML: one record element per record under a
        // record-set root in the stream namespace.
        DOMUtil dom = DOMUtil.newInstance();
        Document doc = dom.createDocument();
        // Root element
        Element root = doc.createElementNS(StreamStrategyRecord.getNSURI(), StreamStrategyRecord.getElementIdRecordSet());
        // The explicit xmlns attribute makes the default namespace appear in the written document.
        root.setAttribute("xmlns", StreamStrategyRecord.getNSURI());
        doc.appendChild(root);

        com.pelvonia.asteria.flowlibrary2.stream.Record record = this.getRecord(content, props);
        try {
            // first() rewinds to the first record before iterating. A null record produces only
            // the empty root element.
            if (null != record) {
                record.first();
            }
            while (record != null) {
                root.appendChild(getRecordElement(doc, record));
                record = record.nextRecord();
            }
        } finally {
            // After a full iteration record is null. Resources are therefore closed here only when
            // iteration stops on an exception.
            if (null != record) {
                record.closeResources();
            }
        }

        OutputStreamByByte os = new OutputStreamByByte();
        XMLWriter writer = new XMLWriter(os);
        writer.setIndent(true);
        writer.write(doc);

        return os.getBuffer();
    }

    /**
     * Retrieve the value of the current record.
     * 
     * @param doc a document object
     * @param record the object having the record value of interest
     * @return the value of the current record in Element form
     * @throws StreamException Failed to get the data.
     */
    default Element getRecordElement(Document doc, com.pelvonia.asteria.flowlibrary2.stream.Record record)
            throws StreamException {
        // Each field becomes a child element carrying its name and type as attributes.
        Element el = doc.createElementNS(StreamStrategyRecord.getNSURI(), StreamStrategyRecord.getElementIdRecord());
        for (int i = 0; i < record.getFieldCount(); ++i) {
            Field field = record.getField(i);
            Value.Type vt = FieldType.toValueType(field.getType());

            Element child = doc.createElementNS(StreamStrategyRecord.getNSURI(), StreamStrategyRecord.getElementIdField());
            child.setAttribute(StreamStrategyRecord.getAttributeIdName(), field.getName());
            child.setAttribute(StreamStrategyRecord.getAttributeIdType(), field.getType().toString());

            Value v = record.getValue(i);
            // A null value is marked by the null attribute set to true and has no text, which
            // keeps it distinct from an empty string.
            if (v.isNull()) {
                child.setAttribute(StreamStrategyRecord.getAttributeIdNull(), Boolean.TRUE.toString());
            } else {
                String str = null;
                // Binary values are written as base64 text. All other types use their string
                // value.
                if (vt == Value.TYPE_BINARY) {
                    str = new String(Encoder.encode(v.byteValue(),"base64"));
                } else {
                    str = v.strValue();
                }
                DOMUtil.setChildText(child, str);
            }
            el.appendChild(child);
        }
        return el;
    }
}
