package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesFixedString;
import com.pelvonia.asteria.util.Pair;
import com.pelvonia.asteria.value.Value;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Interface defining a strategy to handle fixed-length string stream data.
 * 
 */
public interface IStreamStrategyFixedString extends IStreamStrategyValues, IStreamStrategyText {

    /**
     * Add binary data to the target stream data.
     * 
     * @param line binary data to be added
     * @throws StreamException Failed to add the data.
     */
    void add(byte[] line) throws StreamException;

    /**
     * This method creates a new StreamData object given data context table.
     * Normally this is similar to creating StreamData object using
     * streamData.create method.
     * 
     * @param list 2-D array for data context
     * @param props properties
     * @return StreamData containing data
     * @throws StreamException Failed to add the data.
     */
    StreamDataObject create(List<Value[]> list, StreamProperties props)
            throws StreamException;

    /**
     * Parse an InputStream containing a string whose lines are delimited by \ r
     * or \ n, using a BufferedReader. Follow field definitions for binary
     * caching.
     * 
     * @param br BufferReader that will read the data
     * @param startRow row to start processing
     * @param enc encoding
     * @param propsFString properties
     * @throws StreamException Failed to parse the data.
     * @throws IOException Failed to parse the data.
     */
    default void parseWithLineFeed(BufferedReader br, int startRow,
            String enc, StreamPropertiesFixedString propsFString)
            throws StreamException, IOException {

        // Here startRow is a count of lines to skip, and 0 keeps all, unlike the 1-based startRow
        // in parseWithRecordLength. n counts kept rows only and is passed to record parsing.
        int n = 0;
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            if (startRow > 0) {
                --startRow;
                continue;
            }
            Value[] addArgs;
            // Without field definitions, each whole line becomes a single Value.
            if (propsFString.getFieldDef() == null) {
                addArgs = new Value[] {new Value(line)};
            } else {
                addArgs = FixedLengthStringUtil.parseFixedLengthRecord(line,
                        propsFString.getFieldDef(), enc, n);
            }
            add(addArgs);
            ++n;
        }
    }

    /**
     * Parse data whose lines are delimited by \ r or \ n, using a byte
     * tokenizer. Follow field definitions for binary caching.
     * 
     * @param br tokenizer that will read the data
     * @param startRow row to start processing
     * @param enc encoding
     * @param propsFString properties
     * @throws StreamException Failed to parse the data.
     * @throws IOException Failed to parse the data.
     */
    default void parseWithLineFeed(AbstractByteTokenizer br, int startRow,
            String enc, StreamPropertiesFixedString propsFString)
            throws StreamException, IOException {

        try {
            // This follows the same rules as the reader variant, but works on byte tokens. Each
            // token is decoded with enc only for the kept rows.
            AbstractByteTokenizer.AbstractResult ret = br.next();
            int n = 0;
            while (ret != null) {
                if (startRow > 0) {
                    --startRow;
                    ret = br.next();
                    continue;
                }
                Value[] addArgs;
                if (propsFString.getFieldDef() == null) {
                    addArgs = new Value[] {new Value(new String(ret.getData(),
                            ret.getSpos(), ret.getLength(), enc))};
                } else {
                    Pair<?, ?> v = FixedLengthStringUtil
                            .parseFixedLengthRecord(ret.getData(), ret
                                    .getSpos(), ret.getLength(), n, enc,
                                    propsFString);
                    // Only the parsed Values are used; the second element of the pair is ignored
                    // here.
                    addArgs = (Value[]) v.first;
                }
                add(addArgs);
                ++n;
                ret = br.next();
            }
        } catch (UnsupportedEncodingException e) {
            throw new StreamException(2061, enc);
        }
    }

    /**
     * Parse data whose records are separated by the length of a single
     * record. Follow field definitions for binary caching.
     * 
     * @param dataObj AbstractByteArrayObject
     * @param enc encoding
     * @param propsFString properties
     * @throws StreamException Failed to parse the data.
     * @throws IOException Failed to parse the data.
     */
    default void parseWithRecordLength(AbstractByteArrayObject dataObj,
            String enc, StreamPropertiesFixedString propsFString)
            throws StreamException, IOException {
        try {
            int recordLength = propsFString.getRecordLength();
            // A zero record length is rejected with 2124 before reading, since skipped records
            // would otherwise never advance the position.
            if (0 == recordLength) {
                throw new StreamException(2124);
            }
            int rowSpos = 0;
            // startRow is 1-based here, so startRow 3 skips two records, and 0 or 1 skips none.
            int ignore = propsFString.getStartRow() - 1;
            Pair<byte[], Integer> next = dataObj.nextData(0);
            byte[] data = next.first;
            int n = 0;
            while (rowSpos < data.length) {
                if (ignore > 0) {
                    --ignore;
                    // Skipped records advance by the fixed recordLength. Kept records advance by
                    // the length the record parser reports, which can differ.
                    rowSpos += recordLength;
                } else {
                    Pair<Value[], Integer> rowRecordLengthPair = FixedLengthStringUtil
                            .parseFixedLengthRecord(data, rowSpos, n, enc,
                                    propsFString);
                    Value[] row = rowRecordLengthPair.first;
                    add(row);
                    ++n;
                    rowSpos += rowRecordLengthPair.second;
                }
                // If shift codes are not counted, the next buffer is fetched after every record.
                // Otherwise it is fetched only when another full record no longer fits. rowSpos is
                // then taken from the new buffer.
                if (!propsFString.isCountShiftCode()
                        || (rowSpos + recordLength > data.length)) {
                    next = dataObj.nextData(rowSpos);
                    data = next.first;
                    rowSpos = next.second;
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new StreamException(2061, enc);
        }
    }
}
