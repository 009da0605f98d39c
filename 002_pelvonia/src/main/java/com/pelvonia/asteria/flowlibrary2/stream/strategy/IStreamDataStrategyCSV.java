/*
 * Extends the list strategy for CSV data with the raw bytes, taken without parsing, and the parsed
 * rows as string arrays.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;

import java.util.List;

public interface IStreamDataStrategyCSV extends IStreamDataStrategyList {
	byte[] getByteValueNoParse(StreamContent parent, StreamProperties properties)throws StreamException;
	List<String[]> getData(StreamContent parent, StreamProperties properties) throws StreamException;
}
