/*
 * Creates a new flow from a template project file that sits beside the creator's definition file,
 * optionally showing a wizard first to collect values. setup and processOtherElement read the
 * definition element: the template name, the Velocity and text-replace options, the wizard page
 * items and the resource list. create either parses the template unchanged or, when pages exist,
 * runs the wizard and then expands the template text with Velocity or plain placeholder
 * replacement before parsing it. The template's first flow then gets the caller's name and a fresh
 * id from the target project. postProcess then copies each listed resource into the home node's
 * file manager, expanding its destination path and, when asked, its content in the same way.
 */
package com.pelvonia.asteria.flowbuilder2.flow.creator;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dnd.FlowTransferable;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowUtil;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectParser;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.specs.Util;
import com.pelvonia.asteria.flowbuilder2.util.ClassUtil;
import com.pelvonia.asteria.flowengine2.util.velocity.InlineVelocity;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.io.ByteArrayOutputStreamEx;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageList;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.AbstractWizardPage;
import com.jidesoft.wizard.WizardDialog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TemplateFlowCreator extends FlowCreator{
	private static final String DEFAULT_TEXT_REPLACE = "***TextReplace***";
	
	private String _templateFilename = null;
	private List<PageItem> _pageList = null;
	private boolean _bVelocity = false;
	private String _textReplace = null;
	private List<ResourceInfo> _resourceList = null;
	
	/**
	 * Resolves names against the directory that holds the owner definition file, so template and
	 * resource paths in the definition are relative to that file.
	 */
	private File getFile(String filename){
		return new File(new File(getOwnerFilename()).getParentFile(), filename);
	}
	
	/**
	 * Returns null when the wizard is not finished or when any step throws; exceptions are
	 * printed, not rethrown. The Flow element is found in the flowengine namespace and its name
	 * and id are overwritten before parsing into the target project, so the template's own name
	 * and id never carry over.
	 */
	@Override
	public Flow create(RootContext rc, Project project, String flowname) {
		File f = getFile(_templateFilename);
		Flow flow = null;
		try{
			// Built before branching because wizard pages receive it in prepare and the expansion
			// step reads it afterwards.
			ReplaceItem infoItem = createInfoItem(rc, project, flowname);
			final Project temp;
			// With no Page elements the template is parsed as is, so no placeholder or Velocity
			// expansion happens on this path.
			if(_pageList == null){
				ProjectParser parser = new ProjectParser();
				temp = parser.parse(f);
			}else{
				temp = processWizard(f, rc, infoItem);
				if(temp == null)
					return null;
			}
			Document doc = FlowTransferable.getDocument(temp.getFlow(0));
			final Element el = 
				DOMUtil.getChildNS(doc.getDocumentElement(), 
						"http://www.pelvonia.com/asteria/flowengine", 
						"Flow");
			el.setAttribute("name", flowname);
			el.setAttribute("id", project.getNextId());
			flow = FlowUtil.parseTransferedDocument(rc, project, doc);
		}catch(IOException e){
			e.printStackTrace();
		}catch(ParseException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return flow;
	}
	
	/**
	 * ProjectName, FilePath and FlowName are always set; UserName, Host and Port are set only when
	 * the context is a server home node.
	 */
	private ReplaceItem createInfoItem(RootContext rc, Project project, String flowname){
		Map map = new HashMap();
		map.put("ProjectName", project.getName());
		map.put("FilePath", project.getFilePath());
		map.put("FlowName", flowname);
		if(rc instanceof ServerHomeNode){
			ServerHomeNode shn = (ServerHomeNode)rc;
			map.put("UserName", shn.getUserName());
			String host = shn.getHost();
			String port = Integer.toString(LoginUtil.getDefaultPort());
			// A host of "srv:8080" gives Host "srv" and Port "8080"; with no colon, Port keeps the
			// login default port.
			int idx = host.indexOf(':');
			if(idx != -1){
				port = host.substring(idx + 1);
				host = host.substring(0, idx);
			}
			map.put("Host", host);
			map.put("Port", port);
		}
		return new MapReplaceItem(map);
	}
	
	/**
	 * The template is read only after the dialog reports that the wizard finished; it is decoded
	 * as UTF-8, expanded, and parsed with its canonical path written with forward slashes.
	 */
	private Project processWizard(File f, RootContext rc, final ReplaceItem infoItem) throws Exception{
		WizardDialog dlg = new WizardDialog(Application.getInstance().getMainFrame(), 
				getDisplayName());
		dlg.setDefaultCloseOperation(WizardDialog.HIDE_ON_CLOSE);
		dlg.setDefaultGraphic(IconConstants.getWizardLogo().getImage());
		try{
			PageList model = new PageList();
			// A preparable page being shown receives the info item and the page items before it,
			// so it can build on values entered on earlier pages; subList is a live view of
			// _pageList.
			PageListener listener = new PageListener() {
				public void pageEventFired(PageEvent event) {
					// 7099: the page is being shown
					if(event.getID() == 7099){
						if(dlg.getCurrentPage() instanceof PreparablePage){
							PreparablePage page = (PreparablePage)dlg.getCurrentPage();
							page.prepare(infoItem, 
									_pageList.subList(0, model.getIndexOf(page)));
						}
					}
				}
			};
			for(int i = 0; i < _pageList.size(); i++){
				PageItem item = _pageList.get(i);
				// Tells each item whether its page is first or last in the sequence.
				AbstractWizardPage page = item.createPage(rc, i==0, i==_pageList.size()-1);
				page.addPageListener(listener);
				model.append(page);
			}
			dlg.setPageList(model);
			dlg.pack();
			dlg.setResizable(true);
			dlg.setLocationRelativeTo(null);
			dlg.setVisible(true);
			// 0: the wizard was finished
			if(dlg.getDialogResult() != 0)
				return null;	
		}finally{
			// Runs even when page creation throws, so the dialog is always released.
			dlg.dispose();
		}
		String strXfp = new String(FileUtil.readFile(f), "utf-8");
		strXfp = _bVelocity ? 
				processVelocity(strXfp, infoItem, _textReplace) : processReplace(strXfp, infoItem);
		Document doc = DOMUtil.newInstance().parse(new StringReader(strXfp));
		return new ProjectParser().parse(doc, 
				f.getCanonicalPath().replace('\\', '/'));
	}
	
	/**
	 * Merges the text as an inline Velocity template; VelocityContent holds the literal "##", so
	 * $VelocityComment outputs that marker rather than starting a Velocity comment. Page keywords
	 * are added when pages exist, which matters because postProcess calls this with no wizard.
	 * Text replacement, when a marker is given, runs on the merged output.
	 */
	private String processVelocity(String strXfp, ReplaceItem infoItem, String replace) throws Exception{
		Template template = InlineVelocity.getTemplate(strXfp);
		VelocityContext vcontext = new VelocityContext();
		vcontext.put("FlowInfo", infoItem);
		vcontext.put("util", new Util());
		vcontext.put("VelocityComment", "##");
		if(_pageList != null){
			for(int i = 0; i < _pageList.size(); i++){
				PageItem item = _pageList.get(i);
				String keyword = item.getKeyword();
				Object value = item.getValue();
				if(keyword != null && keyword.length() > 0 && value != null)
					vcontext.put(keyword, value);
			}
		}
		ByteArrayOutputStreamEx os = new ByteArrayOutputStreamEx();
		OutputStreamWriter writer = new OutputStreamWriter(os, "utf-8");
		try{
			template.merge(vcontext, writer);
		}finally{
			// Closing the writer flushes its buffered characters into os before toByteArray reads
			// them.
			writer.close();
		}
		String result = new String(os.toByteArray(), "utf-8");
		if(replace != null)
			result = textReplace(result, replace);
		return result;
	}
	
	private String textReplace(String text, String replace) throws Exception{
		replace += ",";
		StringBuilder buf = new StringBuilder(text.length());
		BufferedReader r = new BufferedReader(new StringReader(text));
		try{
			for(String line = r.readLine();
					line != null;
					line = r.readLine()){
				if(line.startsWith(replace)){
					int n1 = line.indexOf(',');
					int n2 = line.indexOf(',', n1 + 1);
					int n3 = line.indexOf(',', n2 + 1);
					String rep = line.substring(n1 + 1, n2);
					String target = line.substring(n2 + 1, n3);
					line = line.substring(n3 + 1).replace(rep, target);
				}
				buf.append(line).append("\r\n");
			}
		}finally{
			r.close();
		}
		return buf.toString();
	}
	
	/**
	 * $FlowInfo.key placeholders are replaced first, then each page keyword: $kw becomes the
	 * value, or $kw.key for each key when the value is itself a ReplaceItem. Values go through
	 * quoteReplacement, so a $ or backslash in them is inserted literally. Needs a non-null page
	 * list, which holds on its only caller's path.
	 */
	private String processReplace(String strXfp, ReplaceItem infoItem) throws IOException, ProcessorException{
		for(Iterator it = infoItem.keywords(); it.hasNext();){
			String key = (String)it.next();
			Object value = infoItem.get(key);
			if(value != null){
				strXfp = strXfp.replaceAll("\\$FlowInfo\\." + key, Matcher.quoteReplacement(value.toString()));
			}
		}
		for(int i = 0; i < _pageList.size(); i++){
			PageItem item = _pageList.get(i);
			String keyword = item.getKeyword();
			Object value = item.getValue();
			if(keyword != null && keyword.length() > 0 && value != null){
				keyword = "\\$" + keyword;
				if(value instanceof ReplaceItem){
					ReplaceItem ri = (ReplaceItem)value;
					for(Iterator it = ri.keywords(); it.hasNext();){
						String key = (String)it.next();
						Object val2 = ri.get(key);
						if(val2 != null){
							strXfp = strXfp.replaceAll(keyword + "\\." + key, Matcher.quoteReplacement(val2.toString()));
						}
					}
				}
				else{
					strXfp = strXfp.replaceAll(keyword, Matcher.quoteReplacement(value.toString()));
				}
			}
		}
		return strXfp;
	}
	
	@Override
	public void setup(Element el) {
		super.setup(el);
		_templateFilename = el.getAttribute("template");
		String useVelocity = el.getAttribute("useVelocity");
		if(useVelocity.length() > 0)
			_bVelocity = Boolean.valueOf(useVelocity);
		if(el.getAttributeNode("textReplace") != null){
			_textReplace = el.getAttribute("textReplace");
		}
		else if(el.getAttributeNode("useTextReplace") != null &&
				Boolean.valueOf(el.getAttribute("useTextReplace"))){
			_textReplace = DEFAULT_TEXT_REPLACE;
		}
	}
	@Override
	public void delete() {
		if(canDelete()){
			File templateFile = getFile(_templateFilename);
			templateFile.delete();
		}
	}
	@Override
	protected void processOtherElement(Element el) {
		if(isTarget(el, "Page")){
			processPage(el);
		}
		else if(isTarget(el, "Resource")){
			processResource(el);
		}
		else{
			super.processOtherElement(el);
		}
	}
	/**
	 * The class attribute names a PageItem implementation and defaults to DefaultPageItem; an
	 * element whose class cannot be created as a PageItem is skipped. The list is created on the
	 * first page, so a null list means no wizard.
	 */
	private void processPage(Element el){
		String clazz = el.getAttribute("class");
		if(clazz.length() == 0)
			clazz = DefaultPageItem.class.getName();
		final PageItem page = (PageItem)ClassUtil.newInstance(clazz, PageItem.class);
		if(page == null){
			return;
		}
		page.setup(el);
		if(_pageList == null)
			_pageList = new ArrayList<PageItem>();
		_pageList.add(page);
	}
	
	/**
	 * dest defaults to src and is later expanded by Velocity. An empty encoding is not stored, so
	 * a null encoding later means the platform default charset.
	 */
	private void processResource(Element el){
		String src = el.getAttribute("src");
		String dest = el.getAttribute("dest");
		if(dest.length() == 0)
			dest = src;
		ResourceInfo info = new ResourceInfo(src, dest);
		info.setUseVelocity(Boolean.valueOf(el.getAttribute("useVelocity")));
		if(el.getAttributeNode("textReplace") != null)
			info.setTextReplace(el.getAttribute("textReplace"));
		String encoding = el.getAttribute("encoding");
		if(encoding != null && encoding.length() > 0)
			info.setEncoding(encoding);
		if(_resourceList == null)
			_resourceList = new ArrayList<ResourceInfo>();
		_resourceList.add(info);
	}

	@Override
	public void postProcess(RootContext rc, Project project, Flow flow) {
		if(_resourceList == null)
			return;
		if(!(rc instanceof HomeNode))
			return;
		ReplaceItem infoItem = createInfoItem(rc, project, flow.getName());
		FileManager fm = ((HomeNode)rc).getFileManager();
		for(int i = 0; i < _resourceList.size(); i++){
			ResourceInfo info = _resourceList.get(i);
			File f = getFile(info.getSrc());
			if(!f.exists()){
				MessageDialog.showError(1016, UI.TITLE_FILE, f);
			}
			else{
				try{
					// The destination path is itself a Velocity template; with a base directory
					// "proj" and an expanded path "a/b.txt", the result is "proj/a/b.txt".
					String destPath = processVelocity(info.getDest(), infoItem, null);
					if(project.getBaseDirectory() != null)
						destPath = project.getBaseDirectory() + "/" + destPath;
					if(!info.isUseVelocity() && info.getTextReplace() == null)
						upload(fm, destPath, new FileInputStream(f), (int)f.length());
					else{
						byte[] data = FileUtil.readFile(f);
						String content = info.getEncoding() == null ? 
								new String(data) : new String(data, info.getEncoding());
						if(info.isUseVelocity()){
							content = processVelocity(content, infoItem, info.getTextReplace());
						}
						else{
							content = textReplace(content, info.getTextReplace());
						}
						data = info.getEncoding() == null ? 
								content.getBytes() : content.getBytes(info.getEncoding());
						upload(fm, destPath, new ByteArrayInputStream(data), data.length);
					}
				}catch(Exception e){
					MessageDialog.showError(e);
				}
			}
		}
	}
	/**
	 * Creates the directory before the last slash first, so "proj/a/b.txt" creates "proj/a". The
	 * stream is closed whether or not saving succeeds.
	 */
	private void upload(FileManager fm, String filepath, InputStream is, int length) throws IOException{
		try{
			int idx = filepath.lastIndexOf('/');
			if(idx != -1)
				fm.mkdir(filepath.substring(0, idx));
			fm.save(filepath, is, length);
		}finally{
			is.close();
		}
	}
	
	
	/**
	 * Options of one Resource element; the setters ignore null and keep the existing value.
	 */
	private static class ResourceInfo{
		private String _src;
		private String _dest;
		private boolean _bVelocity;
		private String _textReplace;
		private String _encoding;
		
		public ResourceInfo(String src, String dest){
			_src = src;
			_dest = dest;
		}
		public String getSrc(){
			return _src;
		}
		public String getDest(){
			return _dest;
		}
		public boolean isUseVelocity() {
			return _bVelocity;
		}
		public void setUseVelocity(boolean velocity) {
			_bVelocity = velocity;
		}
		public String getTextReplace() {
			return _textReplace;
		}
		public void setTextReplace(String replace) {
			if(replace != null)
				_textReplace = replace;
		}
		public String getEncoding() {
			return _encoding;
		}
		public void setEncoding(String encoding) {
			if(encoding != null)
				_encoding = encoding;
		}
		
	}
}
