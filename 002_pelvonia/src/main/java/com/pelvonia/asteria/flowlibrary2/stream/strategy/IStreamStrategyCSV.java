package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.LineFeed;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataText;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;
import com.pelvonia.asteria.flowlibrary2.stream.StreamPropertiesCSV;
import com.pelvonia.asteria.flowlibrary2.stream.util.CsvUtil;
import com.pelvonia.asteria.util.csv.CSVParser;
import com.pelvonia.asteria.util.csv.CSVParserFactory;
import com.pelvonia.asteria.util.file.EncodingUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Interface defining a strategy to handle CSV stream data.
 * These methods are called from the interface definition after the data has been
 * passed.
 */
public interface IStreamStrategyCSV extends IStreamStrategyValues, IStreamStrategyText {

    /**
     * Add CSV data to the target stream data.
     *
     * @param line an array of CSV data
     * @exception StreamException Failed to add the data.
     */
    void add(String[] line) throws StreamException;

    /**
     * This method creates a new StreamData object given data context table.
     * Normally, this method is similar to creating StreamData objects using
     * streamData.create method.
     *
     * @param list 2-D array for data context
     * @param props stream properties
     * @return StreamData containing data.
     * @exception StreamException Failed to create StreamData object
     */
    StreamDataObject create(List<String[]> list, StreamProperties props) throws StreamException;

    /**
     * Create a new StreamData object from the specified InputStream object using
     * this strategy. Data reading encoding is also specified.
     *
     * @param eois InputStream containing data
     * @param enc encoding
     * @param props stream properties
     * @return StreamData containing data.
     * @exception StreamException Failed to create StreamData object
     * @exception IOException Failed to create StreamData object
     */
    @Override
    default StreamDataObject create(InputStream eois, String enc, StreamProperties props)
            throws StreamException, IOException {

        // props must be a StreamPropertiesCSV. The encoding and line feed may be written back into
        // it here.
        StreamPropertiesCSV propsCSV = (StreamPropertiesCSV) props;
        BufferedInputStream bis;
        StreamDataObject st;
        try {
            bis = null;
            LineFeed lf = propsCSV.getLineFeed();
            // The input is peeked only when the encoding is unknown or the line feed must be
            // detected. Otherwise the caller's stream is parsed directly.
            if ((enc == null) || lf == LineFeed.NO_CONVERSION || lf == LineFeed.AUTO_DETECT) {
                bis = new BufferedInputStream(eois, 4096);
                // The mark limit equals the single 1024-byte read, so reset() stays valid and
                // parsing still sees the input from its first byte.
                bis.mark(1024);
                byte[] buf = new byte[1024];
                int n = bis.read(buf);
                // On empty input nothing is detected, but the stream is still reset and replaced.
                if (n != -1) {
                    // The buffer is trimmed to the bytes actually read, so the detectors never
                    // look at unfilled trailing zeros.
                    if (n != buf.length) {
                        byte[] temp = new byte[n];
                        System.arraycopy(buf, 0, temp, 0, n);
                        buf = temp;
                    }
                    // UTF detection needs at least 3 bytes. With fewer, or an undetected result,
                    // enc stays null and falls back to JISAutoDetect.
                    if ((enc == null) && (buf.length >= 3)) {
                        enc = EncodingUtil.detectUTF(buf);
                    }
                    if (lf == LineFeed.NO_CONVERSION || lf == LineFeed.AUTO_DETECT) {
                        // The detected line feed replaces NO_CONVERSION or AUTO_DETECT in the
                        // properties, and the CSVParser branch then uses it.
                        propsCSV.setLineFeed(StreamDataText.detectLineFeed(buf));
                    }
                }
                bis.reset();
                eois = bis;
            }
            if (enc == null) {
                enc = "JISAutoDetect";
            }
            // initialize runs before any row is added. terminate in the finally block runs even
            // when parsing or create fails.
            initialize(props);
            // A zero separator means no field splitting, so each line becomes a one-field row.
            if (0 == propsCSV.getSeparator()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(eois, enc))) {
                    parse(reader, propsCSV.getStartRow(), propsCSV);
                }
            } else {
                CSVParser parser = CSVParserFactory.getInstance(eois, enc);
                try {
                    parse(parser, propsCSV.getStartRow(), propsCSV);
                } finally {
                    parser.close();
                }
            }
            st = create(props);
            // The encoding actually used is recorded only when the properties had none.
            if (propsCSV.getEncoding() == null) {
                propsCSV.setEncoding(enc);
            }
        } finally {
            terminate();
        }
        return st;
    }

    /**
     * Parse an InputStream containing CSV data using a BufferedReader, and parse it in
     * lines.
     * Method to handle case where valueless delimiter is specified.
     *
     * @param br BufferReader that will read the data
     * @param startRow row to start processing
     * @param properties stream properties
     * @exception StreamException Failed to parse the data.
     * @exception IOException Failed to parse the data.
     */
    default void parse(BufferedReader br, int startRow, StreamPropertiesCSV properties)
            throws StreamException, IOException {

        // startRow is 1-based, and lines before it are dropped. 0 or 1 keeps every line; 3 skips
        // two lines.
        int n = startRow;
        String line = br.readLine();
        while (line != null) {
            if (n > 1) {
                --n;
            } else {
                // The flag is set on the first kept line. If every line is skipped, it is left
                // unchanged.
                properties.setStartRowApplied(true);
                // With a non-zero quote character, quote handling replaces trimming, and the trim
                // setting is not applied here.
                if (0 != properties.getQuote()) {
                    line = CsvUtil.getQuotedString(line, properties);
                } else {
                    if (properties.isReadTrim()) {
                        line = line.trim();
                    }
                }
                add(new String[] {line});
            }
            line = br.readLine();
        }
    }

    /**
     * Parse data using CSVParser and save the data in units of arrays.
     *
     * @param parser the CSV parser
     * @param startRow row to start processing
     * @param properties stream properties
     * @exception StreamException Failed to parse the data.
     * @exception IOException Failed to parse the data.
     * @see com.pelvonia.asteria.util.csv.CSVParser
     */
    default void parse(CSVParser parser, int startRow, StreamPropertiesCSV properties)
            throws StreamException, IOException {

        parser.setFieldSeparator(properties.getSeparator());
        parser.setQuote(properties.getQuote());
        parser.setEscapeMode(properties.getEscapeMode());
        parser.setTrim(properties.isReadTrim());
        // Skipping is delegated to the parser. The flag is set whenever startRow exceeds 1, even
        // if the input has fewer lines.
        if (startRow > 1) {
            parser.setLinesToSkip(startRow - 1);
            properties.setStartRowApplied(true);
        }
        parser.setCommentStart("");
        parser.setEscapes("\"", "\"");
        // A null line feed falls back to LineFeed.SYSTEM.
        LineFeed lf = (properties.getLineFeed() != null) ? properties.getLineFeed() : LineFeed.SYSTEM;
        parser.setLinefeed(lf.toString());
        String[] line = parser.readNext();
        while (line != null) {
            add(line);
            line = parser.readNext();
        }
    }
}
