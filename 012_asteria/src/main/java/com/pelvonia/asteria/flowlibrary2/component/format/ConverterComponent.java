/*
 * Runtime converter step: it reads the stream from its single input link and passes it through a
 * StreamConverter built on the output connector's stream factory, so the data leaves in the form
 * that factory produces. execute returns true on every call that does not throw.
 */
package com.pelvonia.asteria.flowlibrary2.component.format;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.SimpleComponent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamConverter;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;

public class ConverterComponent extends SimpleComponent {

	public static final String COMPONENT_NAME = "Converter";
	
	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	public ConverterComponent() {
		// Accepts one link and refuses container input; input and output both take the type mask
		// 1023.
		getInputConnector().setAcceptLinkCount(1);
		getInputConnector().setAcceptType(1023);
		getInputConnector().setAcceptContainer(false);
		
		getOutputConnector().setAcceptType(1023);
	}
	
	@Override
	public boolean execute(ExecuteContext context) throws FlowException {
		StreamDataObject is = getInputConnector().getStream();
		StreamFactory factory = getOutputConnector().getStreamFactory();
		StreamConverter converter = new StreamConverter(factory);
		getOutputConnector().setStream(converter.convert(is));
		return true;
	}
}
