/*
 * Answers a mapping debug request by finding the running context for the request id, then the
 * MappingDumper of the mapper currently executing, and reading its dump through a
 * MappingDumpReader set up from the request. getResult() returns null when there is no running
 * status manager or context, when the current context is not breakable, when its current component
 * is not a mapper, or when that mapper has no dumper.
 */
package com.pelvonia.asteria.flowengine2.execute;

import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.framework.RunningStatusManager;
import com.pelvonia.asteria.flowengine2.interfaces.MappingRequest;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;

import java.io.IOException;

public class MappingDebugHandler {

	private Logger log;

	public MappingDebugHandler(Logger logger) {
		this.log = logger;
	}

	protected MappingDumpReader getDumpReader(String requestId) {
		RunningStatusManager rm = FlowEngine.getRunningStatusManager();
		if (rm == null)
			return null;
		ExecuteContext ctx = rm.getContext(requestId);
		if (ctx != null) {
			// The context found for the request is replaced by the one returned from
			// getCurrentContext(false) before it is checked.
			ctx = ctx.getCurrentContext(false);
			if (ctx instanceof BreakableContext) {
				if (!(ctx.getCurrentComponent() instanceof MapperComponent)) {
					return null;
				}
				BreakableContext bctx = (BreakableContext) ctx;
				MappingDumper md = bctx.getMappingDumper((MapperComponent) bctx.getCurrentComponent());
				if (md == null)
					return null;
				return MappingDumpReader.getInstance(md);
			}
		}
		return null;
	}

	public MappingResult getResult(MappingRequest request) {
		MappingDumpReader reader = getDumpReader(request.getRequestId());
		if (reader == null)
			return null;

		// The read-last-record flag is only ever switched on here, never off.
		if (request.isReadLastRecord()) {
			reader.setReadLastRecord(true);
		}

		// Request type 3 selects reader mode 2; every other type selects mode 3.
		reader.setMode(((request.getMappingRequestType() == 3) ? 2 : 3));

		reader.setLimitByteSize(request.getLimitByteSize());

		try {
			// Read failures of any kind, Errors included, are logged and returned inside a
			// MappingResult instead of being thrown to the caller.
			return reader.read(request.getOffsetRecordNumber(), request.getLimitRecordNumber());
		} catch (IOException e) {
			log.error(e);
			MappingResult result = new MappingResult();
			result.setException(e);
			return result;
		} catch (Throwable e) {
			log.error(e);
			MappingResult result = new MappingResult();
			result.setException(e);
			return result;
		}
	}

}
