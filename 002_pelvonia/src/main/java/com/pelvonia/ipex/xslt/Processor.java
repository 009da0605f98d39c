package com.pelvonia.ipex.xslt;

import com.pelvonia.ipex.dom.DOMErrorHandler;
import com.pelvonia.ipex.stream.InputStream;
import com.pelvonia.ipex.xpath.FunctionProvider;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.Value;

import java.util.TreeMap;

import org.w3c.dom.Node;

/**
* Abstract XSLT processor.
*/
public abstract class Processor
{
	/**
	* Process this node and its children.
	* @param node root node
	* @param resultHandler result handler. 
	*/
	public void process(Node node, ResultHandler resultHandler)
		throws XSLTException
	{
		// The short forms pass null top-level parameters and set bAcceptFragment to true.
		process(node, resultHandler, null, true);
	}

	/**
	* Process this node and its children with top-level parameter. <br>
	* top-level parameter is defined as "xsl:param" in the root level.
	* @param node root node
	* @param resultHandler result handler. 
	* @param mapParam top-level parameter.
	*/	
	public void process(Node node, ResultHandler resultHandler, TreeMap<Name, Value> mapParam)
		throws XSLTException
	{
		process(node, resultHandler, mapParam, true);
	}
	
	/**
	* Process this node and its children with top-level parameter. <br>
	* top-level parameter is defined as "xsl:param" in the root level.
	* @param node root node
	* @param resultHandler result handler. 
	* @param mapParameter top-level parameter.
	*/	
	public abstract void process(Node node, ResultHandler resultHandler, TreeMap<Name, Value> mapParameter, boolean bAcceptFragment)
		throws XSLTException;
	
	/**
	* Process this XML data and its children.
	* @param stream XML data
	* @param resultHandler result handler. 
	*/
	public boolean process(InputStream stream, ResultHandler resultHandler)
		throws XSLTException
	{
		// No top-level parameters are passed in this form.
		return process(stream, resultHandler, null);
	}

	/**
	* Process this XML data and its children with top-level parameter. <br>
	* top-level parameter is defined as "xsl:param" in the root level.
	* @param mapParam top-level parameter.
	*/	
	public abstract boolean process(InputStream stream, ResultHandler resultHandler, TreeMap<Name, Value> mapParam)
		throws XSLTException;

	/**
	* Sets flags. <br>
	* @param nFlags flags
	*/
	public abstract void setFlags(int nFlags);
	
	/**
	 * FLAG_ values are distinct bits combined with |. For example, 0x0003 holds both
	 * FLAG_RECOVERFROMERROR and FLAG_ERRORMORETHANONETEMPLATEMATCH.
	 */
	public abstract int getFlags();
	
	/**
	* Sets flags used in XML parser. <br>
	* @param nFlags flags
	*/
	public abstract void setReadFlags(int nFlags);
	
	/**
	 * Read flags are kept apart from setFlags values and apply to the XML parser.
	 */
	public abstract int getReadFlags();

	/**
	* Sets DOMErrorHandler. <br>
	* @param handler DOM error handler
	*/
	public abstract void setDOMErrorHandler(DOMErrorHandler handler);
	
	public abstract DOMErrorHandler getDOMErrorHandler();

	/**
	* Sets function provider. <br>
	* @param provider function provider
	*/
	public abstract void setFunctionProvider(FunctionProvider provider);
	
	/**
	* Returns the function provider. <br>
	*/
	public abstract FunctionProvider getFunctionProvider();
	
	
	/**
	* Sets Instruction Extension Element Provider. <br>
	* @param provider Instruction Extension Element Provider
	*/
	public abstract void setInstructionExtensionElementProvider(InstructionExtensionElementProvider provider);

	/**
	* @return Instruction extension element provider which is set by the user. 
	*/
	public abstract InstructionExtensionElementProvider getInstructionExtensionElementProvider();
	

	/**
	* Sets message listener. <br>
	* @param listener message listener.
	*/
	public abstract void setMessageListener(MessageListener listener);
	
	/**
	* @return message listener which is set by the user.
	*/
	public abstract MessageListener getMessageListener();

	public abstract void setValueComparatorProvider(ValueComparatorProvider provider);
	
	/**
	* @return value comparator provider which is set by the user.
	*/
	public abstract ValueComparatorProvider getValueComparatorProvider();
	
	/** Recover from errors during processing. */
	public static final short FLAG_RECOVERFROMERROR = 0x0001;
	
	/** Treat more than one matching template as an error. */
	public static final short FLAG_ERRORMORETHANONETEMPLATEMATCH = 0x0002;
	
	/**
	 * Only subclasses can create a processor.
	 */
	protected Processor() {}
}
