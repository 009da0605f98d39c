/*
 * Compresses the single binary input stream with gzip into a new binary output stream. The input
 * is copied chunk by chunk into a GZIPOutputStream that wraps the factory's output stream, and the
 * factory then builds the output data from what was written. The factory is initialized first and
 * is terminated in finally whether or not compression succeeds.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.ComponentExceptionByMessageCode;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataBinary;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactoryBinary;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.IStreamStrategy;
import com.pelvonia.asteria.flowlibrary2.stream.strategy.StreamStrategyFB;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipComponent extends SimpleComponent {

	private static final String ERROR_COMPRESS = "1";

	public static final String COMPONENT_NAME = "Gzip";

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public String getLicenseStr() {
		return "plan-coreplus";
	}

	public GzipComponent() {
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(1);
		getInputConnector().setAcceptContainer(false);
		getOutputConnector().setAcceptType(1);
	}

	@Override
	public boolean execute(ExecuteContext context) throws FlowException {

		StreamDataBinary stream = (StreamDataBinary)getInputConnector().getStream();

		// strategy
		IStreamStrategy s = null;
		if (context.useFileBasedStreams()) {
			s = StreamStrategyFB.getStrategyForType(1);
		}
		StreamFactoryBinary sfb = (StreamFactoryBinary)StreamFactory.getInstance(1, s);

		try {
			sfb.initialize();
			// Resources close in reverse order (bis, then gos, then os), which happens only after
			// sfb.create() has run.
			try (
					OutputStream os = sfb.getFactoryOutputStream();
					GZIPOutputStream gos = new GZIPOutputStream(os);
					BufferedInputStream bis = new BufferedInputStream(stream.getDataInputStream());)
			{
				byte data[] = new byte[8192];

				int read;
				// read returns -1 at end of input and never 0 with this non-empty buffer, so the
				// loop copies every byte.
				while( (read = bis.read(data)) > -1)
					gos.write(data, 0, read);

				// finish writes the remaining compressed data and the gzip trailer into os now,
				// because gos is not closed until after create() has been called.
				gos.finish();

				setOutputStream(sfb.create());
			}
			
		} catch (IOException e) {
			throw new ComponentExceptionByMessageCode(this, ERROR_COMPRESS);
		}
		finally {
			sfb.terminate();
		}
		
		return true;
	}
}
