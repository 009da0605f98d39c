package com.pelvonia.ipex.xslt;

import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.ipex.dom.AttrImpl;
import com.pelvonia.ipex.dom.ElementImpl;
import com.pelvonia.ipex.dom.IPEXDocument;
import com.pelvonia.ipex.dom.XMLReader;
import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.stream.InputStreamByFile;
import com.pelvonia.ipex.stream.InputStreamByStream;
import com.pelvonia.ipex.xpath.Context;
import com.pelvonia.ipex.xpath.Expr;
import com.pelvonia.ipex.xpath.Value;
import com.pelvonia.ipex.xpath.ValueFragment;
import com.pelvonia.ipex.xpath.ValueNodeSet;
import com.pelvonia.ipex.xpath.ValueString;
import com.pelvonia.ipex.xpath.XPathException;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

// execute extension element implementation
class InstructionExtensionElementExecute extends InstructionExtensionElement
{
	/*---------------------------------------------------------------------*\
		public constructor
	\*---------------------------------------------------------------------*/

	// constructor
	public InstructionExtensionElementExecute(ElementImpl elem)
	{
		super(elem);
	}

	/*---------------------------------------------------------------------*\
		public methods of Instruction
	\*---------------------------------------------------------------------*/

	// process
	public void doProcess(ProcessContext context, ResultHandler resultHandler) throws XSLTException
	{
		// get the element that this instruction represents
		ElementImpl elem = getElement();

		// create AttributeValueTemplateCreator
		AttributeValueTemplateCreator avtCreator = new AttributeValueTemplateCreator();
		
		// declare attribute value variables
		String strCommand = "";
		String strOutputPath = "";
		String strErrorPath = "";
		Expr expr = null;

		// iterate though each attribute and save their values
		for (int nAttr = 0; nAttr < elem.getAttributeCount(); nAttr++)
		{

			// get attribute
			AttrImpl attr = (AttrImpl) elem.getAttributeNode(nAttr);

			// save their value
			if (attr.isNamespaceURI((String) null))
			{
				// command attribute
				if (attr.isLocalName("command"))
				{
					try
					{
						// get variable binding provider, function provider and create AVT
						ProcessVariableBindingProvider vbp = new ProcessVariableBindingProvider(context);
						XSLTFunctionProvider fp = new XSLTFunctionProvider(context, context.getProcessor().getFunctionProvider());
						AttributeValueTemplate pavt = avtCreator.create(attr, vbp, elem, fp);
						strCommand = pavt.value(context);
					}
					catch (XPathException e)
					{
						throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "execute", 1), elem, "", e);
					}
					
					if (strCommand.length() == 0)
						throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "execute", 1), elem, strCommand);
				}
				// output attribute
				else if (attr.isLocalName("output"))
				{
					try
					{
						// get variable binding provider, function provider and create AVT
						ProcessVariableBindingProvider vbp = new ProcessVariableBindingProvider(context);
						XSLTFunctionProvider fp = new XSLTFunctionProvider(context, context.getProcessor().getFunctionProvider());
						AttributeValueTemplate pavt = avtCreator.create(attr, vbp, elem, fp);
						strOutputPath = pavt.value(context);
					}
					catch (XPathException e)
					{
						throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "execute", 3), elem, "", e);
					}
					
					if (strOutputPath.length() == 0)
						throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "execute", 3), elem, strOutputPath);
				}
				// error attribute
				else if (attr.isLocalName("error"))
				{
					strErrorPath = attr.getValue();
				}
				// select attribute
				else if (attr.isLocalName("select"))
				{
					String strSelect = attr.getValue();
					
					try
					{
						ProcessVariableBindingProvider vbp = new ProcessVariableBindingProvider(context);
						XSLTFunctionProvider fp = new XSLTFunctionProvider(context, context.getProcessor().getFunctionProvider());
						com.pelvonia.ipex.xpath.Creator creator  = new com.pelvonia.ipex.xpath.Creator();
						Expr p = creator.createExpr(strSelect, vbp, elem, fp);
						expr = p;
					}
					catch (XPathException e)
					{
						throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "execute", 10), elem, strSelect, e);
					}
				}
				else
				{
					// error
					throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "execute", 5), attr, attr.getName());
				}
			}
		}
		
		boolean bPipe = strOutputPath.length() == 0;

		// execute the command
		InputStream stream = null;
		Process process;
		try {
			String[] cmdArray = new String[0];
			if (!StringUtil.isEmpty(strCommand)) {
				StringTokenizer st = new StringTokenizer(strCommand);
				cmdArray = new String[st.countTokens()];
				for (int i = 0; st.hasMoreTokens(); i++) {
					cmdArray[i] = st.nextToken();
				}
			}
			process = Runtime.getRuntime().exec(cmdArray);
		} catch (Exception e) {
			throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "execute", 1), elem, strCommand);
		}
		
		// read the process error output alongside the standard output
		final boolean bKeepErr = !bPipe && strErrorPath.length() != 0;
		final java.io.ByteArrayOutputStream errBuff = new java.io.ByteArrayOutputStream();
		final java.io.InputStream errs = process.getErrorStream();
		Thread errThread = new Thread()
		{
			public void run()
			{
				try
				{
					byte[] b = new byte[2048];
					int n;
					while ((n = errs.read(b)) > 0)
					{
						if (bKeepErr)
							errBuff.write(b, 0, n);
					}
					errs.close();
				}
				catch (IOException e)
				{
				}
			}
		};
		errThread.start();

		// read the process output directly
		if (bPipe)
		{
			stream = new InputStreamByStream(process.getInputStream());
		}
		// write the process output into a file and read it back from the file
		else
		{
			// get the process output
			java.io.InputStream ins = process.getInputStream();
			
			// create file stream
			try
			{
				OutputStream outs = new BufferedOutputStream(new FileOutputStream(strOutputPath));
				
				// read process and write into a file
				byte[] buff = new byte[2048];
				int count;
				while ((count = ins.read(buff)) > 0)
				{
					outs.write(buff, 0, count);
				}
				
				outs.close();
				ins.close();
				
				// create a stream from the file
				stream = new InputStreamByFile(strOutputPath);
			}
			catch (IOException e)
			{
				throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "execute", 3), elem, strOutputPath);
			}
			
			// write the process error output into a file
			if (strErrorPath.length() != 0)
			{
				try {
					errThread.join();
				}
				catch (InterruptedException e) {
					throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "execute", 4), elem, strErrorPath);
				}
				ins = new java.io.ByteArrayInputStream(errBuff.toByteArray());

				// create file stream
				try
				{
					OutputStream outs = new BufferedOutputStream(new FileOutputStream(strErrorPath));
					
					// read process (error) and write into a file
					byte[] buff = new byte[2048];
					int count;
					while ((count = ins.read(buff)) > 0)
					{
						outs.write(buff, 0, count);
					}
					
					outs.close();
					ins.close();
				}
				catch (IOException e)
				{
					throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "execute", 4), elem, strErrorPath);
				}
			}
			
			try {
				process.waitFor();
			}
			catch (InterruptedException e) {
				throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "execute", 4), elem, strErrorPath);
			}
		}
		
		// create new DocumentNode
		Document doc = IPEXDocument.createDocumentObject();

		// parse it to document node
		XMLReader reader = new XMLReader(stream);
		boolean bRead = reader.read(doc);
		
		if (bPipe)
		{
			try {
				process.waitFor();
			}
			catch (InterruptedException e) {
				throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "execute", 4), elem, strErrorPath);
			}
		}
		
		stream.close();

		// couldn't parse into document node
		if (!bRead)
			throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "execute", 9), elem, "");

		// evaluate the select attribute and return
		if (expr == null)
		{
			// no select attribute, simply append entire document
			outputNode(context, doc, true, resultHandler);
		}
		else
		{
			Context  c    = null;
			Value value = null;

			try
			{
				// get variable binding provider, function provider and create Context
				ProcessVariableBindingProvider vbpc = new ProcessVariableBindingProvider(context);
				XSLTFunctionProvider fpc = new XSLTFunctionProvider(context, context.getProcessor().getFunctionProvider());
				c = new Context(doc, 1, 0, doc, elem, vbpc, fpc, null, elem, context.getContextCache());
				
				// evaluate expr
				value = expr.value(c, (short) 2);
				
				try
				{
					// a nodeset was returned
					if (value.type() == 1)
					{
						// value is a valuenodeset
						ValueNodeSet pvns = (ValueNodeSet) value;
						
						// sort it
						pvns.sort();

						// get the nodeset
						ArrayList<Node> pvec = pvns.nodeset();

						// iterating through the nodeset
						for (int it = 0; it < pvec.size(); it++)
						{
							// output node
							outputNode(context, pvec.get(it), true, resultHandler);
						}
					}
					// a result fragment was returned
					else if (value.type() == 2)
					{
						Node node = ((ValueFragment) value).fragment();

						// output node
						outputNode(context, node, true, resultHandler);
					}
					else // return the string value
					{
						// get the string value
						ValueString pvs = value.string();
						try {
							String str = pvs.value();
							if (str.length() != 0)
							{
								resultHandler.text(str, false);
							}
						} finally {
							pvs.release();
						}
					}
				}
				finally {
					c.release();
					value.release();
				}
			}
			catch (XPathException e)
			{
				throw new XSLTException(new XSLTExceptionInfo("http://www.pelvonia.com/ipex", "execute", 10), elem, elem.getAttribute("select"), e);
			}
		}
	}
}
