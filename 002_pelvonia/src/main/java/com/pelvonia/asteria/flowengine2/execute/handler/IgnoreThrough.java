/*
 * Handles a component failure by ending the request through a temporary end component that still
 * carries a stream. execute chooses the stream and checks that it fits the component's default
 * exit connector. If it does not fit, execute swaps in an empty stream of a fitting type, using
 * compare and getAcceptableStreamType for the check.
 */
package com.pelvonia.asteria.flowengine2.execute.handler;

import com.pelvonia.asteria.flowengine2.execute.ExecuteContext;
import com.pelvonia.asteria.flowengine2.flow.Component;
import com.pelvonia.asteria.flowengine2.flow.ComponentExit;
import com.pelvonia.asteria.flowengine2.flow.Connector;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;

/**
 * ignore-through 하도록 지정된 예외 처리를 행한다.
 */
public class IgnoreThrough extends ExceptionHandler
{
	public static final String HANDLER_NAME = "Ignore";

	public IgnoreThrough()
	{
	}

	@Override
	public EndComponent execute(ExecuteContext context, FlowException e, Component c) throws FlowException
	{
		context.debugInfo(48, c.getName(), HANDLER_NAME);

		// The stream is sought first on the component, then on the exception, and last on the
		// entrance's default connector; ignoreField is true only when one of the first two
		// supplied it.
		boolean ignoreField = false;
		StreamDataObject stream = c.getIgnoreThroughStream();
		if (stream == null)
		{
			stream = e.getStream();
		}

		if (stream == null)
		{
			// Entrance의 default connector가 가진 스트림을 가져온다
			stream = c.getComponentEntrance().getDefaultConnector().getStream(true, false);
		}
		else
		{
			ignoreField = true;
		}

		ComponentExit exit = c.getComponentExit("default");
		if (exit == null)
		{
			throw new IllegalStateException();
		}

		StreamFactory factory = exit.getDefaultConnector().getStreamFactory();
		// When the exit connector has no factory, only the stream type is checked against what the
		// connector accepts.
		if (factory == null)
		{
			Connector connector = exit.getDefaultConnector();
			if (!connector.isAccept(stream.getType()))
			{
				factory = StreamFactory.getInstance(getAcceptableStreamType(connector.getAcceptType()));
				stream = factory.createEmptyStream();
			}
		}
		else if (!compare(factory, stream, ignoreField))
		{
			stream = factory.createEmptyStream();
		}

		TempEndResponseComponent endComponent = new TempEndResponseComponent(HANDLER_NAME, stream);
		endComponent.setExceptionString(e.getMessage());
		endComponent.setExceptionReturn("ExceptionComponent");
		endComponent.setReturnValue(e.getMessage());
		endComponent.init(context);
		endComponent.execute(context);
		return endComponent;
	}

	/**
	 * A stream fits when its type equals the factory's; for a stream taken from the component or
	 * the exception that is enough, otherwise both field definitions must be null or equal.
	 */
	private boolean compare(StreamFactory factory, StreamDataObject stream, boolean ignoreField)
	{
		if (factory.getType() != stream.getType())
		{
			return false;
		}
		if (ignoreField)
		{
			return true;
		}

		FieldDefinition fd1 = factory.getFieldDefinition();
		FieldDefinition fd2 = stream.getFieldDefinition();

		if (fd1 == null)
		{
			return (fd2 == null);
		}
		else
		{
			return (fd2 != null && fd1.equals(fd2));
		}
	}

	/**
	 * Returns the lowest bit among 1, 2, 4 … 512 that is set in the accepted-type mask, or 0 if
	 * none is set; e.g. a mask of 12 (binary 1100) yields 4.
	 */
	private static int getAcceptableStreamType(int type)
	{
		for(int ret = 1; ret < 0x03ff; ret = ret << 1)
		{
			if ((ret & type) == ret)
			{
				return ret;
			}
		}
		return 0;
	}
}
