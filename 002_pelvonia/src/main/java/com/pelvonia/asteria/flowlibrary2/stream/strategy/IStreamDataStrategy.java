/*
 * Declares how a stream's data is held and exposed: as records, a record count, bytes, an input
 * stream, a string, a reader or a checkpoint file. Every operation receives the owning
 * StreamContent and the StreamProperties as arguments. The interface extends Serializable, so
 * implementations are serializable, and canProcessBigData lets each implementation say whether it
 * handles large data.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;

public interface IStreamDataStrategy extends Serializable {
	com.pelvonia.asteria.flowlibrary2.stream.Record getRecord(StreamContent parent, StreamProperties properties) throws StreamException;
	int getRecordCount(StreamContent parent, StreamProperties properties) throws StreamException;
	byte[] byteValue(StreamContent parent, StreamProperties properties) throws StreamException;
	InputStream getDataInputStream(StreamContent parent, StreamProperties properties) throws StreamException;
	String strValue(StreamContent parent, StreamProperties properties) throws StreamException;
	Reader getDataStringReader(StreamContent parent, StreamProperties properties) throws StreamException;
	void applyProperties(StreamContent parent, StreamProperties properties) throws StreamException;
	void writeCheckpointFile(File file, StreamContent parent, StreamProperties properties) throws StreamException, IOException;
	void cleanStream(StreamContent parent);
	boolean canProcessBigData();
}
