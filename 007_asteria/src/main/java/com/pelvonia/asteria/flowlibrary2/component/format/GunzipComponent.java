/*
 * Decompresses gzip data from the single binary input stream into a new binary output stream. A
 * file-based strategy is used when the context asks for file-based streams, and otherwise the
 * factory gets a null strategy. The factory is initialized before create is called and is
 * terminated in finally, even on error.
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
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GunzipComponent extends SimpleComponent {

	private static final String ERROR_DECOMPRESS = "1";

	public static final String COMPONENT_NAME = "Gunzip";

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	@Override
	public String getLicenseStr() {
		return "plan-coreplus";
	}

	public GunzipComponent() {
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(1);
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

			// setOutputStream(sfb.create(gis)) runs inside the try block, before the resources
			// close gis.
			try (
				ByteArrayOutputStream baos = new ByteArrayOutputStream(FileUtil.TRANSFER_SIZE);
				GZIPInputStream gis = new GZIPInputStream(stream.getDataInputStream());
					)
			{
				setOutputStream(sfb.create(gis));
			}

		} catch (IOException e) {
			throw new ComponentExceptionByMessageCode(this, ERROR_DECOMPRESS);
		}
		finally {
			sfb.terminate();
		}
		
		return true;
	}
}
