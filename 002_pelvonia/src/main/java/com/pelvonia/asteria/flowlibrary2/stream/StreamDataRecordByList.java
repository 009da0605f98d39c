/*
 * Record stream whose content is an in-memory list of Value arrays, one per row, held in a
 * StreamContentValueList. The constructors fill that list from a given list, by copying every row
 * of another record stream, or by reading a JDBC ResultSet through RecordResultSet. The ResultSet
 * constructors can optionally skip leading rows and cap the row count. Record access and counting
 * go through the current strategy, which defaults to StreamStrategyRecord.
 * doConvertToDefaultStrategy copies the rows of any other strategy into a new list-backed stream.
 */
package com.pelvonia.asteria.flowlibrary2.stream;

import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategyRecord;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamDataStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyRecord;
import com.pelvonia.asteria.value.Value;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StreamDataRecordByList extends StreamDataRecord {

    static final long serialVersionUID = 2999380131281754554L;

    /**
     * コンストラクタ <br>
     * <p>
     * 
     * @param list 各レコードのValue配列から構成されるList。リストの順番はフィールド定義に従う
     * @see Value
     */
    public StreamDataRecordByList(List<Value[]> list) {
        ((StreamContentValueList) _streamContent).setList(list);
    }

    /**
     * Same as the list-only form, but also attaches the field definition that gives each column
     * its meaning.
     */
    public StreamDataRecordByList(List<Value[]> list, FieldDefinition fd) {
        ((StreamContentValueList) _streamContent).setList(list);
        setFieldDefinition(fd);
    }

    /**
     * Copies another record stream. Each row gets its own Value array of getFieldCount entries,
     * and each value is wrapped in a new Value. The result-set streams' writeReplace builds their
     * serialized form through this constructor.
     */
    public StreamDataRecordByList(StreamDataRecord stream) throws StreamException {
        // The field definition is set first because the loop below sizes each row from
        // getFieldDefinition, not from the record.
        setFieldDefinition(stream.getFieldDefinition());
        ((StreamContentValueList) _streamContent).setList(new ArrayList<Value[]>(stream.getRecordCount()));

        Record rec = stream.getRecord();
        try {
            int len = getFieldDefinition().getFieldCount();
            for (; rec != null; rec = rec.nextRecord()) {
                Value[] values = new Value[len];
                for (int i = 0; i < len; i++) {
                    values[i] = new Value(rec.getValue(i));
                }
                ((StreamContentValueList) _streamContent).getList().add(values);
            }
        } finally {
            // After a full pass rec is null, so closeResources runs only when an exception leaves
            // a record mid-iteration.
            if (null != rec) {
                rec.closeResources();
            }
        }
    }

    public StreamDataRecordByList(ResultSet rs, FieldDefinition fd) throws StreamException {
        this(rs, fd, false);
    }

    /**
     * Reads rows through RecordResultSet until nextRecord returns null, passing supportNvarchar
     * through to it. The list starts empty, so an exhausted ResultSet gives a stream with no rows.
     */
    public StreamDataRecordByList(ResultSet rs, FieldDefinition fd, boolean supportNvarchar) throws StreamException {
        setFieldDefinition(fd);
        ((StreamContentValueList) _streamContent).setList(new ArrayList<Value[]>());

        Record rec = new RecordResultSet(fd, rs, supportNvarchar);
        int len = fd.getFieldCount();
        for (; rec != null; rec = rec.nextRecord()) {
            Value[] values = new Value[len];
            for (int i = 0; i < len; i++) {
                values[i] = new Value(rec.getValue(i));
            }
            ((StreamContentValueList) _streamContent).getList().add(values);
        }
    }

    @Deprecated
    public StreamDataRecordByList(ResultSet rs, FieldDefinition fd, int start, int cnt, final boolean supportNvarchar) throws StreamException {
        setFieldDefinition(fd);
        ((StreamContentValueList) _streamContent).setList(new ArrayList<Value[]>());
        // start is 1-based. For start = 3 the loop calls rs.next twice. If the set runs out while
        // skipping, the constructor returns with an empty list.
        if (start > 1) {
            try {
                for (int current = 1; current < start; current++) {
                    if (!rs.next()) {
                        return;
                    }
                }
            } catch (SQLException e) {
                throw new StreamException(e);
            }
        }

        Record rec = new RecordResultSet(fd, rs, supportNvarchar);
        int len = fd.getFieldCount();
        for (; rec != null; rec = rec.nextRecord()) {
            Value[] values = new Value[len];
            for (int i = 0; i < len; i++) {
                values[i] = new Value(rec.getValue(i));
            }
            ((StreamContentValueList) _streamContent).getList().add(values);
            // A cnt of 0 means no limit. Otherwise reading stops once the list holds cnt rows; for
            // example, cnt = 5 breaks right after the fifth row is added.
            if (cnt != 0) {
                if (((StreamContentValueList) _streamContent).getList().size() >= cnt) {
                    break;
                }
            }
        }
    }

    public StreamDataRecordByList(StreamContent content, IStreamStrategyRecord strategy) {
        super(content, strategy);
    }

    public Record getRecord() throws StreamException {
        return getStrategy().getRecord(_streamContent, getStreamDataProperties());
    }

    public int getRecordCount() throws StreamException {
        return getStrategy().getRecordCount(_streamContent, getStreamDataProperties());
    }

    /**
     * The constructors cast _streamContent to StreamContentValueList, the type returned here.
     */
    protected StreamContent getDefaultStreamContent() {
        return new StreamContentValueList();
    }

    protected IStreamDataStrategy getDefaultStrategy() {
        return new StreamStrategyRecord();
    }

    /**
     * When the current strategy is not a StreamDataStrategy, every record's values are gathered
     * into a fresh list and a new stream on the default strategy is returned. Otherwise this
     * stream is returned unchanged. Unlike the copy constructor, values are stored as returned by
     * getValue, and the row width comes from each record's getFieldCount.
     */
    protected StreamDataObject doConvertToDefaultStrategy() throws StreamException {
        if (!(getStrategy() instanceof StreamDataStrategy)) {
            List<Value[]> list = new ArrayList<Value[]>();
            Record rec = getRecord();
            try {
                for (; rec != null; rec = rec.nextRecord()) {
                    Value[] values = new Value[rec.getFieldCount()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = rec.getValue(i);
                    }
                    list.add(values);
                }
            } finally {
                if (null != rec) {
                    rec.closeResources();
                }
            }
            // Only the list is passed on, so the new stream carries no field definition.
            return new StreamDataRecordByList(list);
        } else {
            return this;
        }
    }
}
