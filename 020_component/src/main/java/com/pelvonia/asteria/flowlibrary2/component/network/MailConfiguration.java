/*
 * Holds the mail attribute-encoding policy, RFC2047 by default, and keeps it in step with
 * asmail.xconf in the configuration directory. check reads the file again only when its
 * modification time is later than the last successful read. parse takes the policy from the
 * AttributeEncoding element, and build writes the same shape back: a root with version 1.0 and one
 * AttributeEncoding element.
 */
package com.pelvonia.asteria.flowlibrary2.component.network;

import com.pelvonia.asteria.config.Configuration;
import com.pelvonia.asteria.config.ConfigurationBuildException;
import com.pelvonia.asteria.config.ConfigurationException;
import com.pelvonia.asteria.config.ConfigurationParseException;
import com.pelvonia.asteria.iframework.PathManager;
import com.elrorio.inet.mime.AttributeEncodingPolicy;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *    Asteriaプロダクト用Mail拡張設定クラス
 */
public class MailConfiguration extends Configuration
{
	/**
	 * Starts at zero, so the first check reads any existing file.
	 */
	private long lastReadTime = 0L;
	private String xconfDirectory = PathManager.getConfPath();			// The xconf directory
	private AttributeEncodingPolicy policy = AttributeEncodingPolicy.RFC2047;

	private static final String ROOT_ELEMENT                          = "MailConfiguration";
	private static final String VERSION_ATTR                          = "version";
	private static final String VERSION                               = "1.0";

	private static final String ENCODING_ELEMENT                      = "AttributeEncoding";
	private static final String POLICY_ATTR                           = "policy";

	@Override
	protected void build(Document doc) throws ConfigurationBuildException
	{
		Element root = doc.createElement(ROOT_ELEMENT);
		root.setAttribute(VERSION_ATTR, VERSION);

		//encoding policy
		Element encodingElem = doc.createElement(ENCODING_ELEMENT);
		encodingElem.setAttribute(POLICY_ATTR, policy.toString());
		root.appendChild(encodingElem);
		doc.appendChild(root);
	}

	@Override
	protected boolean parse(Element root) throws ConfigurationParseException
	{
		// ルート要素確認
		if (!root.getLocalName().equals(ROOT_ELEMENT))
		{
			throw new ConfigurationParseException("Root element [" + root.getLocalName() + "] is invalid ");
		}

		NodeList children = root.getChildNodes();
		for(int i=0; i<children.getLength(); ++i)
		{
			Node child = children.item(i);
			
			if(child.getNodeType() == Node.ELEMENT_NODE && child.getLocalName().equals(ENCODING_ELEMENT)){
				Element encodingElem = (Element)child;
				String policyStr = encodingElem.getAttribute(POLICY_ATTR);
				// A missing or empty attribute, or a value for which fromString returns null,
				// keeps the current policy. When there are several AttributeEncoding elements, the
				// last valid one wins.
				if(policyStr != null && policyStr.length() > 0){
					AttributeEncodingPolicy policy = AttributeEncodingPolicy.fromString(policyStr);
					if(policy != null)
					{
						this.policy = policy;
					}
				}
			}
		}

		return true;
	}

	@Override
	public void check()
	{
		String filePath = xconfDirectory + File.separator + "asmail.xconf";
		File f = new File(filePath);
		// When there is no file, nothing is read and the policy keeps its current value.
		if (f.exists() && f.lastModified() > lastReadTime)
		{
			try
			{
				read(filePath);
				// Updated only after a successful read. On failure the error is logged and the
				// time stays as it was, so the next check tries the same file again.
				lastReadTime = f.lastModified();
			}
			catch (ConfigurationException e)
			{
				e.log();
			}
		}
	}
	
	public AttributeEncodingPolicy getPolicy() {
		return policy;
	}

	public void setPolicy(AttributeEncodingPolicy policy) {
		this.policy = policy;
	}
}
