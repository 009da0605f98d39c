/*
 * Extends the reconnect handler so that, whenever the inherited logic decides a failed session
 * call should be retried, a version-control query is first sent through that same session client.
 * The retry decision itself is exactly what the parent returns.
 */
package com.pelvonia.asteria.flowbuilder2.server;

import com.pelvonia.asteria.communication.client.AsteriaClientException;
import com.pelvonia.asteria.communication.client.AsteriaSessionClient;
import com.pelvonia.asteria.communication.client.SessionClient;
import com.pelvonia.asteria.gui.util.ReconnectHandler;
import com.pelvonia.asteria.repository.client.ExternalFileClient;

import java.awt.Frame;
import java.io.IOException;

public class ReconnectHandlerEx extends ReconnectHandler
{

	public ReconnectHandlerEx(Frame frame, String address, long lifetime)
	{
		super(frame, address, lifetime);
	}

	public ReconnectHandlerEx(String address, long lifetime)
	{
		super(address, lifetime);
	}

	@Override
	public boolean isRetry(SessionClient client, AsteriaClientException e, String affinityId, int retrycount)
	{
		// The parent decides whether to retry from the client, the exception, the affinity id and
		// the retry count; this class only adds work when the answer is true.
		boolean ret = super.isRetry(client, e, affinityId, retrycount);
		if(ret) {
			// The cast requires the client to be an AsteriaSessionClient; any other SessionClient
			// raises a ClassCastException, which the IOException handler does not catch.
			try {
				// contact the repository service again before retrying; the result is not needed
				new ExternalFileClient((AsteriaSessionClient)client).isVersionControlEnabled();
			}
			catch(IOException t) {
			}
		}
		return ret;
	}

}
