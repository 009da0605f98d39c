/*
 * Base for file-based stream strategies: it picks a concrete strategy by type id, turns byte
 * arrays and checkpoint files into streams, and reads whole content as bytes. Subclasses supply
 * checkpoint and empty-stream creation through the two abstract hooks, which createFromCheckpoint
 * calls. Checkpoint streams are returned unchanged when recreated, and applyProperties does
 * nothing.
 */
package com.pelvonia.asteria.flowlibrary2.stream.strategy;

import com.pelvonia.asteria.flowlibrary2.stream.StreamContent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamException;
import com.pelvonia.asteria.flowlibrary2.stream.StreamProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public abstract class StreamStrategyFB extends StreamDataStrategyFB implements IStreamStrategy {

	private static final long serialVersionUID = -2451593713840031879L;

	/**
	 * Gets file based strategy by type
	 * 
	 * @param type type id
	 * @return strategy choosen by type
	 */
	public static IStreamStrategy getStrategyForType(final int type) {
		// Ids outside the five cases return null, so callers must check; id 32 gives the CSV
		// strategy.
		switch (type) {
			case 2: return new StreamStrategyTextFB();
			case 1: return new StreamStrategyBinaryFB();
			case 64: return new StreamStrategyFixedStringFB();
			case 32: return new StreamStrategyCSVFB();
			case 16: return new StreamStrategyRecordFB();
			default: return null;
		}
	}

	@Override
	public StreamDataObject create(final byte[] b, final StreamProperties streamProperties) throws StreamException {
		try {
			// The IOException from the input-stream overload is wrapped in StreamException.
			return create(new ByteArrayInputStream(b), streamProperties);
		} catch (IOException e) {
			throw new StreamException(e);
		}
	}

	@Override
	public StreamDataObject createFromCheckpoint(final File checkpointFile, final StreamProperties streamProperties) throws StreamException, IOException {
		String filePath = null;
		// A missing or zero-length checkpoint file gives an empty stream. Otherwise the file is
		// wrapped and protected before the subclass builds the stream.
		if (checkpointFile.exists() && checkpointFile.length() > 0) {
			filePath = checkpointFile.getAbsolutePath();
			final StreamDataFbLogFile fbFile = new StreamDataFbLogFile(filePath, null);
			// ... log file is *not* transient and should be protected against clean-up:
			fbFile.doProtect();
			return doCreateFromCheckpoint(fbFile, streamProperties);
		} else {
			return doCreateEmptyStream();
		}
	}

	@Override
	public StreamDataObject recreateCheckpointStream(final StreamDataObject checkpointStream,
			final StreamProperties streamProperties) throws StreamException {
		// No rebuild is needed; the checkpoint stream is handed back as is.
		return checkpointStream;
	}

	// -- creates the stream using checkpoint content
	protected abstract StreamDataObject doCreateFromCheckpoint(final StreamDataFbLogFile checkpointFile,
			final StreamProperties streamProperties) throws StreamException, IOException;

	// -- creates an empty stream instance
	protected abstract StreamDataObject doCreateEmptyStream() throws StreamException;

	@Override
	public byte[] byteValue(final StreamContent streamContent, final StreamProperties streamProperties) throws StreamException {
		// Reads the whole data stream into memory, so large content is held at once.
		// Try-with-resources closes the stream, and an IOException is wrapped in StreamException.
		try (InputStream is = this.getDataInputStream(streamContent, streamProperties)) {
			return IOUtils.toByteArray(is);
		} catch (IOException e) {
			throw new StreamException(e);
		}
	}
	
	@Override
	public void applyProperties(final StreamContent streamContent, final StreamProperties streamProperties) throws StreamException {
		// nothing to do
	}

}
