/*
 * Supplies the XML document for a function library node through the getDocument override. An
 * opened library is serialized from memory, and a closed one is loaded from its file by the root
 * context's FunctionLibManager.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibSerializer;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;

import java.io.IOException;

import org.w3c.dom.Document;

public class FunctionLibTransferable extends BinderTransferable {
	public FunctionLibTransferable(RootContext root, FunctionLibNode funclib) {
		super(root, funclib);
	}
	
	public FunctionLibNode getFunctionLibNode() {
		return (FunctionLibNode) getBinderNode();
	}
	
	protected Document getDocument() throws IOException {
		FunctionLibNode fn = getFunctionLibNode();
		Document ret = null;
		if (fn.isOpened()) {
			FunctionLib funclib = fn.getFunctionLib();
			ret = new FunctionLibSerializer().serialize(funclib);
		}
		else {
			FunctionLibManager fm = getRootContext().getFunctionLibManager();
			// With no manager, the method returns null rather than throwing.
			if (fm != null) {
				try {
					ret = fm.loadDocument(fn.getFilePath());
				}
				catch(ParseException e) { 
					// Only the parse message is kept; the ParseException itself is not chained as
					// the cause.
					throw new IOException(e.getMessage()); // abnormal !!
				}
			}
		}
		return ret;
	}
}
