/*
 * Finds, registers, renames and deletes template flow creators described in .xwz wizard definition
 * files in a base directory. getCreators parses every such file into creator holders and keeps the
 * array in a static, soft-referenced cache shared by all instances. register and delete clear that
 * cache, and rename clears it only when it moves an entry to another wizard, so the next call
 * parses the files again. register saves the template flow as its own project file and adds an
 * entry to user.xwz; rename and delete find an entry with an XPath query on the wizard name and
 * the display name.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.constants.DefinitionConstants;
import com.pelvonia.asteria.flowbuilder2.dnd.FlowTransferable;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowUtil;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectSerializer;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XPathUtil;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.NamespaceProvider;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WizardManager implements DefinitionConstants{
	private static final String USER_FILE = "user.xwz";
	
	/**
	 * The garbage collector may clear the array under memory pressure; a null or cleared reference
	 * both lead to a new parse.
	 */
	private static SoftReference CACHE = null;
	
	public static void clearCache(){
		CACHE = null;
	}
	
	private File _baseDir;
	public WizardManager(File baseDir){
		_baseDir = baseDir;
	}
	
	/**
	 * Parses only names ending in .xwz; files that throw IOException are printed and skipped.
	 * listFiles returns null for a missing or unreadable directory. When no creator is found, a
	 * single holder named Default is returned, so the array is never empty.
	 */
	public CreatorHolder[] getCreators(){
		CreatorHolder[] ret = null;
		if(CACHE != null){
			ret = (CreatorHolder[])CACHE.get();
			if(ret != null)
				return ret;
		}
		
		WizardParser parser = new WizardParser();
		//1.check directory
		File[] files = _baseDir.listFiles();
		if(files != null){
			for(int i = 0; i < files.length; i++){
				if(files[i].getName().endsWith(".xwz")){
					try{
						parser.parse(files[i]);
					}catch(IOException e){
						e.printStackTrace();
					}
				}
			}
		}
		ret = parser.getCreators();
		if(ret == null || ret.length == 0){
			ret = new CreatorHolder[1];
			ret[0] = new CreatorHolder("Default");
		}
		CACHE = new SoftReference(ret);
		return ret;
	}
	
	/**
	 * The definition namespace is also written as a plain xmlns attribute on the FlowBuilder root.
	 */
	private static Document createDocument(){
		Document doc = DOMUtil.newInstance().createDocument(
				"http://www.pelvonia.com/asteria/flowengine/definition", "FlowBuilder", null);
		Element root = doc.getDocumentElement();
		root.setAttribute("xmlns", "http://www.pelvonia.com/asteria/flowengine/definition");
		return doc;
	}
	/**
	 * Returns the first Wizard child with this name, or creates and appends one, so callers always
	 * get an element to add creators to.
	 */
	private static Element getWizardElement(Element el, String name){
		for(Node node = el.getFirstChild(); node != null; node = node.getNextSibling()){
			if(DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine/definition", "Wizard")){
				Element elWizard = (Element)node;
				if(elWizard.getAttribute("name").equals(name))
					return elWizard;
			}
		}
		Element ret = el.getOwnerDocument().createElementNS(
				"http://www.pelvonia.com/asteria/flowengine/definition", "Wizard");
		ret.setAttribute("name", name);
		el.appendChild(ret);
		return ret;
	}
	
	// XPath 1.0 has no escape for quotes, so pick a delimiter the value lacks or build it with concat()
	private static String toXPathLiteral(String value){
		// A null value becomes the text "null".
		String s = String.valueOf(value);
		if(s.indexOf('\'') == -1)
			return "'" + s + "'";
		if(s.indexOf('"') == -1)
			return "\"" + s + "\"";
		// With both kinds of quote, each ' closes the single-quoted part, adds a double-quoted ',
		// and reopens it: a'b"c becomes concat('a', "'", 'b"c').
		StringBuilder sb = new StringBuilder("concat('");
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			if(c == '\'')
				sb.append("', \"'\", '");
			else
				sb.append(c);
		}
		sb.append("')");
		return sb.toString();
	}
	
	/**
	 * The template is copied into a new project named by a UUID and saved in the base directory,
	 * then a TemplateFlowCreator entry pointing at it is added under the named Wizard in user.xwz.
	 * If user.xwz is missing or cannot be parsed, a new document is started and saved over it. A
	 * ParseException while copying is printed and the empty project is still saved.
	 */
	public void register(String holderName, String name, String desc, Flow templateFlow) throws IOException{
		String id = new UUID().toString();
		String filename = id + ".xfp";
		Project project = new Project(id, filename);
		try{
			Flow flow = FlowUtil.parseTransferedDocument(null, project, FlowTransferable.getDocument(templateFlow));
			project.addFlow(flow);
		}catch(ParseException e){
			e.printStackTrace();
		}
		ProjectSerializer ser = new ProjectSerializer();
		ser.saveToFile(project, new File(_baseDir, filename));
		
		File f = new File(_baseDir, USER_FILE);
		Document doc = null;
		if(f.exists()){
			try{
				doc = DOMUtil.newInstance().parse(f);
				DOMUtil.normalizeWhitespace(doc);
			}catch(IOException e){
				e.printStackTrace();
			} catch (ProcessorException e) {
				e.printStackTrace();
			}
		}
		if(doc == null){
			doc = createDocument();
		}
		Element root = doc.getDocumentElement();
		Element elWizard = getWizardElement(root, holderName);
		
		Element elCreator = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/definition", "Creator");
		elCreator.setAttribute("class", TemplateFlowCreator.class.getName());
		elCreator.setAttribute("displayName", name);
		elCreator.setAttribute("template", filename);
		elCreator.setAttribute("delete", Boolean.TRUE.toString());
		if(desc != null && desc.length() > 0){
			Element elDesc = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/definition",
					"Description");
			DOMUtil.setChildText(elDesc, desc);
			elCreator.appendChild(elDesc);
		}
		elWizard.appendChild(elCreator);
		DOMUtil.saveToFile(doc, f, true);
		CACHE = null;
	}
	
	/**
	 * Edits the creator's own definition file: sets the new display name, and replaces Description
	 * with newDesc as the first child or removes it when newDesc is empty. Returns false only when
	 * the file is missing; when no entry matches, nothing is written but the creator object is
	 * still updated and true is returned. A ProcessorException is rethrown as an IOException.
	 */
	public boolean rename(String holderName, 
			FlowCreator creator, 
			String newHolder, String newName, String newDesc) throws IOException{
		File f = new File(creator.getOwnerFilename());
		if(!f.exists())
			return false;
		try{
			Document doc = DOMUtil.newInstance().parse(f);
			DOMUtil.normalizeWhitespace(doc);
			
			XPathUtil xpath = XPathUtil.newInstance();
			xpath.setNamespaceProvider(
					new NamespaceProviderImpl("http://www.pelvonia.com/asteria/flowengine/definition"));
			StringBuffer buf = new StringBuffer(128);
			// toXPathLiteral keeps quotes in the names from breaking the expression.
			buf.append("/d:FlowBuilder/d:Wizard[@name=").append(toXPathLiteral(holderName))
				.append("]/d:Creator[@displayName=")
					.append(toXPathLiteral(creator.getDisplayName())).append("]");
			Node node = xpath.selectSingleNode(doc, buf.toString());
			if(node != null){
				Element elCreator = (Element)node;
				elCreator.setAttribute("displayName", newName);
				Element elDesc = DOMUtil.getChildNS(elCreator, 
						"http://www.pelvonia.com/asteria/flowengine/definition", "Description");
				if(elDesc != null)
					elCreator.removeChild(elDesc);
				if(newDesc != null && newDesc.length() > 0){
					elDesc = doc.createElementNS("http://www.pelvonia.com/asteria/flowengine/definition",
							"Description");
					DOMUtil.setChildText(elDesc, newDesc);
					elCreator.insertBefore(elDesc, elCreator.getFirstChild());
				}
				// A moved entry leaves its old Wizard element, which is removed if it now has no
				// creators.
				if(!holderName.equals(newHolder)){
					Element elWizard = (Element)elCreator.getParentNode();
					elWizard.removeChild(elCreator);
					if(DOMUtil.getChildCountNS(elWizard, "http://www.pelvonia.com/asteria/flowengine/definition",
							"Creator") == 0){
						elWizard.getParentNode().removeChild(elWizard);
					}
					elWizard = getWizardElement(doc.getDocumentElement(), newHolder);
					elWizard.appendChild(elCreator);
					CACHE = null;
				}
				DOMUtil.saveToFile(doc, f, true);
			}
			creator.setDisplayName(newName);
			creator.setDescription(newDesc);
			return true;
		}catch(ProcessorException e){
			throw new IOException(e.toString());
		}
	}
	
	/**
	 * Removes the matching Creator, and its Wizard if that leaves it empty, saves the file, then
	 * calls creator.delete, which for a TemplateFlowCreator removes its template file. Returns
	 * false when the file or the entry is missing.
	 */
	public boolean delete(String holderName, FlowCreator creator) throws IOException{
		File f = new File(creator.getOwnerFilename());
		if(!f.exists())
			return false;
		try{
			Document doc = DOMUtil.newInstance().parse(f);
			DOMUtil.normalizeWhitespace(doc);
			
			XPathUtil xpath = XPathUtil.newInstance();
			xpath.setNamespaceProvider(
					new NamespaceProviderImpl("http://www.pelvonia.com/asteria/flowengine/definition"));
			StringBuffer buf = new StringBuffer(128);
			buf.append("/d:FlowBuilder/d:Wizard[@name=").append(toXPathLiteral(holderName))
				.append("]/d:Creator[@displayName=")
					.append(toXPathLiteral(creator.getDisplayName())).append("]");
			Node node = xpath.selectSingleNode(doc, buf.toString());
			if(node == null)
				return false;
			Element elWizard = (Element)node.getParentNode();
			elWizard.removeChild(node);
			if(DOMUtil.getChildCountNS(elWizard, "http://www.pelvonia.com/asteria/flowengine/definition",
					"Creator") == 0){
				elWizard.getParentNode().removeChild(elWizard);
			}
			DOMUtil.saveToFile(doc, f, true);
			creator.delete();
			CACHE = null;
			return true;
		}catch(ProcessorException e){
			throw new IOException(e.toString());
		}
	}
	
	/**
	 * Maps any prefixed name to the one namespace given, whatever the prefix, so d:Wizard matches
	 * the definition namespace; unprefixed names get no namespace. It always reports success.
	 */
	private static class NamespaceProviderImpl implements NamespaceProvider{
		private String _nsuri;
		public NamespaceProviderImpl(String nsuri){
			_nsuri = nsuri;
		}
		public boolean expandQName(String strQName, Name name, boolean bUseDefaultNamespace) {
			name.first = null;
			int nIndex = strQName.indexOf(':');
			if(nIndex == -1){
				name.second = strQName;
			}
			else{
				name.first = _nsuri;
				name.second = strQName.substring(nIndex + 1);
			}
			return true;
		}
	}

	/** Accepts the wizard definition files (.xwz, case-sensitive), not directories. */
	public static class WizardFileFilter implements java.io.FileFilter {
		public boolean accept(File file) {
			return !file.isDirectory() && file.getName().endsWith(".xwz");
		}
	}
}
