package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

/**
 * Interface defining a strategy to handle list stream data.
 */
public interface IStreamDataStrategyList extends IStreamDataStrategyText {

    /**
     * Parse the stream data so that data can be retrieved.
     *
     * @param content content object
     * @param addFirstRecord if true, add the first record.
     * @param properties stream data properties
     * @exception StreamException Failed to access the data.
     */
    void parse(StreamContent content, boolean addFirstRecord, StreamProperties properties) throws StreamException;

    /**
     * Get the data as a Value array list.
     *
     * @param content content object
     * @param properties stream data properties
     * @return data a Value array list
     * @exception StreamException Failed to access the data.
     */
    List<? extends Object[]> getData(StreamContent content, StreamProperties properties) throws StreamException;

    /**
     * Returns the character offset where the text starts after skipping startRow line breaks. A
     * "\r\n" pair counts as one break. Example: "a\r\nb\nc" with startRow 2 returns 5, the index
     * of 'c'. A startRow of 0 or less returns 0.
     */
    static int getStartIndex(String str, int startRow) throws IOException {
        try (final StringReader lineFeedReader = new StringReader(str)) {
            int strIndex = 0;
            int cur;
            boolean skipFlg = false;
            // The loop stops when the input ends or every break has been skipped. With fewer
            // breaks than startRow, the whole length is returned.
            while (((cur = lineFeedReader.read()) > -1) && (0 < startRow)) {
                char c = (char) cur;
                // A '\n' directly after '\r' belongs to the same break and is not counted again.
                if (('\n' == c) && !skipFlg) {
                    --startRow;
                }
                skipFlg = false;
                if ('\r' == c) {
                    --startRow;
                    skipFlg = true;
                }
                ++strIndex;
                // If the last skipped break was a '\r', the next character is peeked so that a
                // following '\n' is skipped too. Example: "a\r\nb" with startRow 1 returns 3, not
                // 2.
                if (skipFlg && (startRow == 0)) {
                    cur = lineFeedReader.read();
                    if ((cur > -1) && ('\n' == (char) cur)) {
                        ++strIndex;
                    }
                }
            }
            return strIndex;
        }
    }
}
