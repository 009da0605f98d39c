/*
 * Turns a template project file kept beside the creator's owner file into new flows for a target
 * project. With no Page elements the template is parsed as it is. With pages, a wizard collects
 * values, and the template text is then expanded by Velocity or by literal keyword replacement
 * before parsing. Each parsed flow gets a fresh id, and the chosen name unless names are hidden,
 * and is rebuilt inside the target project. Page and Resource elements are gathered during setup,
 * and postProcess later uploads each resource to the home's file manager, expanding it the same
 * way where configured.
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
import com.pelvonia.asteria.util.StringUtil;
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

public class TemplateFlowCreator extends FlowCreator {

	/**
	 * Prefix that marks a text-replace line when setup sees useTextReplace="true" but no
	 * textReplace attribute.
	 */
	private static final String DEFAULT_TEXT_REPLACE = "***TextReplace***";

	protected String _templateFilename = null;
	/**
	 * Stays null unless a Page element was set up; create uses that null to skip the wizard and
	 * all text expansion.
	 */
	protected List<PageItem> _pageList = null;
	private boolean _useVelocity = false;
	private String _textReplace = null;

	/**
	 * Filled from Resource elements; while it is null, postProcess does nothing.
	 */
	private List<ResourceInfo> _resourceList = null;

	/**
	 * Resolves the name against the owner file's directory, e.g. owner "/c/a.xml" and "t.xfp" give
	 * "/c/t.xfp".
	 */
	protected File getFile(String filename) {
		return new File(new File(getOwnerFilename()).getParentFile(),
							filename);
	}

	@Override
	public Flow[] create(RootContext rc, Project project, String flowname) {

		File f = getFile(_templateFilename);
		try {
			ReplaceItem infoItem = createInfoItem(rc, project, flowname);
			Project temp = null;
			// Without pages the file is parsed unchanged, so any $FlowInfo keywords in it stay as
			// literal text.
			if (_pageList == null) {
				ProjectParser parser = new ProjectParser();
				temp = parser.parse(f);
			} else {
				temp = processWizard(f, rc, infoItem);
				// Null means the wizard was not finished, and create passes that null on to its
				// caller.
				if (temp == null) {
					return null;
				}
			}
			int flowCount = temp.getFlowCount();
			Flow[] flows = new Flow[flowCount];
			for (int i = 0; i < flowCount; i++) {
				Document doc = FlowTransferable.getDocument(temp.getFlow(i));
				// The transferred document's Flow element is rewritten before it is parsed, so
				// each flow gets a new id from the target project.
				Element el = DOMUtil.getChildNS(doc.getDocumentElement(), "http://www.pelvonia.com/asteria/flowengine", "Flow");
				if (!isHiddenFlowName()) {
					el.setAttribute("name", flowname);
				}
				el.setAttribute("id", project.getNextId());
				flows[i] = FlowUtil.parseTransferedDocument(rc, project, doc);
			}
			return flows;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Failures are only printed, so callers get null here just as they do after a cancelled
		// wizard.
		return null;
	}

	protected ReplaceItem createInfoItem(RootContext rc, Project project,
			String flowname) {
		return new MapReplaceItem(createInfoMap(rc, project, flowname));
	}

	/**
	 * Builds the map of project, flow and (for a server home) connection values that the template
	 * replaces; the returned map is the one the info item reads, so later puts are seen by it.
	 */
	protected Map<String, String> createInfoMap(RootContext rc, Project project,
			String flowname) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("ProjectName", project.getName());
		map.put("FilePath", project.getFilePath());
		map.put("FlowName", flowname);

		if (rc instanceof ServerHomeNode) {
			ServerHomeNode shn = (ServerHomeNode)rc;
			map.put("UserName", shn.getUserName());

			String host = shn.getHost();
			String port = Integer.toString(LoginUtil.getDefaultPort(shn.isSsl()));
			// "srv:8443" gives Host "srv" and Port "8443"; with no colon, the port is LoginUtil's
			// default for the SSL setting.
			int idx = host.indexOf(':');
			if (idx != -1) {
				port = host.substring(idx+1);
				host = host.substring(0, idx);
			}
			map.put("Host", host);
			map.put("Port", port);
		}
		return map;
	}

	/**
	 * Builds one page per PageItem, flagged first or last by its position, and shows them modally.
	 * It returns null on any result other than 0. Otherwise it reads the template as UTF-8,
	 * expands it with the collected values and parses the result.
	 */
	protected Project processWizard(final File f, RootContext rc, final ReplaceItem infoItem) throws Exception {
		final WizardDialog dlg = new WizardDialog(Application.getInstance().getMainFrame(), getDisplayName());
		dlg.setDefaultCloseOperation(1);
		dlg.setDefaultGraphic(IconConstants.getWizardLogo().getImage());

		try {
			final PageList model = new PageList();
			PageListener listener = new PageListener() {
				@Override
				public void pageEventFired(PageEvent e) {
					// A preparable page gets the info item and only the page items before it: the
					// sublist ends just before the page's own index.
					if (e.getID() == 7099) {
						if (dlg.getCurrentPage() instanceof PreparablePage) {
							PreparablePage page = (PreparablePage)dlg.getCurrentPage();
							page.prepare(infoItem, _pageList.subList(0, model.getIndexOf(page)));
						}
					}
				}
			};
			// 각 페이지 설정
			for (int i = 0; i < _pageList.size(); i++) {
				PageItem item = _pageList.get(i);
				AbstractWizardPage page = item.createPage(rc, i == 0, i == _pageList.size() - 1);
				page.addPageListener(listener);
				model.append(page);
			}
			dlg.setPageList(model);

			dlg.pack();
			dlg.setResizable(true);
			dlg.setLocationRelativeTo(null);
			dlg.setVisible(true);

			if (dlg.getDialogResult() != 0) {
				return null;
			}
		} finally {
			// Dispose runs in finally, so the dialog is released even when building a page throws.
			dlg.dispose();
		}

		String strXfp = new String(FileUtil.readFile(f), "utf-8");

		// velocity or keyword replacement
		strXfp = _useVelocity ? processVelocity(strXfp, infoItem, _textReplace) : processReplace(strXfp, infoItem);

		Document doc = DOMUtil.newInstance().parse(new StringReader(strXfp));
		// The canonical path, with backslashes turned into slashes, becomes the parsed project's
		// path.
		return new ProjectParser().parse(doc, f.getCanonicalPath().replace('\\', '/'));
	}

	/**
	 * Velocity sees FlowInfo, util and VelocityComment, which renders "##" literally because "##"
	 * itself would start a Velocity comment. Each page keyword with a non-empty name and a
	 * non-null value is added as well, after FlowInfo, so a page keyword named FlowInfo would
	 * replace it. The line-based text replacement runs after the merge, and only when a prefix is
	 * given.
	 */
	private String processVelocity(String strXfp, ReplaceItem infoItem, String replace) throws Exception {
		Template template = InlineVelocity.getTemplate(strXfp);
		VelocityContext vcontext = new VelocityContext();
		vcontext.put("FlowInfo", infoItem);
		vcontext.put("util", new Util());
		vcontext.put("VelocityComment", "##");
		// properties
		if (_pageList != null) {
			for (int i = 0; i < _pageList.size(); i++) {
				PageItem item = _pageList.get(i);
				String keyword = item.getKeyword();
				Object value = item.getValue();
				if (keyword == null || keyword.length() == 0 || value == null) {
					continue;
				}
				vcontext.put(keyword, value);
			}
		}

		ByteArrayOutputStreamEx os = new ByteArrayOutputStreamEx();
		OutputStreamWriter writer = new OutputStreamWriter(os, "utf-8");
		try {
			template.merge(vcontext, writer);
		} finally {
			// Closing the writer flushes its buffered characters into os; without this, the bytes
			// read next could be incomplete.
			writer.close();
		}
		String result = new String(os.toByteArray(), "utf-8");

		if (replace != null) {
			result = textReplace(result, replace);
		}
		return result;
	}

	/**
	 * Only lines that begin with the prefix and a comma are rewritten, in the form
	 * "prefix,from,to,text". For example, "***TextReplace***,AA,BB,xAAy" becomes "xBBy". The
	 * prefix and both values are cut by comma position, so none of them can contain a comma. Every
	 * output line, including the last, ends with CRLF.
	 */
	private String textReplace(String str, String replace) throws Exception {
		replace += ",";

		StringBuilder buf = new StringBuilder(str.length());
		BufferedReader reader = new BufferedReader(new StringReader(str));
		try {
			String line = reader.readLine();
			while (line != null) {
				if (line.startsWith(replace)) {
					int firstComma = line.indexOf(',');
					int secondComma = line.indexOf(',', firstComma + 1);
					int thirdComma = line.indexOf(',', secondComma + 1);
					String rep = line.substring(firstComma + 1, secondComma);
					String target = line.substring(secondComma + 1, thirdComma);
					line = line.substring(thirdComma + 1).replace(rep, target);
				}
				buf.append(line).append("\r\n");

				line = reader.readLine();
			}
		} finally {
			reader.close();
		}

		return buf.toString();
	}

	/**
	 * It is reached only from processWizard, where the page list is never null. Each
	 * "$FlowInfo.key" is replaced by its value. Values pass through quoteReplacement, so "$" or
	 * "\" in a value is inserted literally rather than read as a group reference.
	 */
	private String processReplace(String strXfp, ReplaceItem infoItem) throws IOException, ProcessorException {
		Iterator it = infoItem.keywords();
		while (it.hasNext()) {
			String key = (String)it.next();
			Object value = infoItem.get(key);
			if (value != null) {
				strXfp = strXfp.replaceAll("\\$FlowInfo\\." + key, Matcher.quoteReplacement(value.toString()));
			}
		}
		// properties
		for (int i = 0; i < _pageList.size(); i++) {
			PageItem item = _pageList.get(i);
			String keyword = item.getKeyword();
			Object value = item.getValue();
			if (keyword == null || keyword.length() == 0 || value == null) {
				continue;
			}

			keyword = "\\$" + keyword;
			// A ReplaceItem value expands "$keyword.sub" once for each of its keys; any other
			// value replaces "$keyword" through its toString.
			if (value instanceof ReplaceItem) {
				ReplaceItem ri = (ReplaceItem)value;
				it = ri.keywords();
				while (it.hasNext()) {
					String key = (String)it.next();
					Object val = ri.get(key);
					if (val != null) {
						strXfp = strXfp.replaceAll(keyword + "\\." + key, Matcher.quoteReplacement(val.toString()));
					}
				}
			} else {
				strXfp = strXfp.replaceAll(keyword, Matcher.quoteReplacement(value.toString()));
			}
		}

		return strXfp;
	}

	@Override
	public void setup(Element el) {
		super.setup(el);
		// DOM getAttribute returns "" for a missing attribute, so _templateFilename is never null
		// after setup.
		_templateFilename = el.getAttribute("template");
		String str = el.getAttribute("useVelocity");
		// useVelocity changes only when the attribute is non-empty, so a missing attribute keeps
		// the current value.
		if (str.length() > 0) {
			_useVelocity = Boolean.valueOf(str);
		}
		// A textReplace attribute wins even when it is empty; otherwise useTextReplace="true"
		// selects the default prefix.
		if (el.getAttributeNode("textReplace") != null) {
			_textReplace = el.getAttribute("textReplace");
		} else if (el.getAttributeNode("useTextReplace") != null && Boolean.valueOf(el.getAttribute("useTextReplace"))) {
			_textReplace = DEFAULT_TEXT_REPLACE;
		}
	}

	@Override
	public void delete() {
		if (canDelete()) {
			File templateFile = getFile(_templateFilename);
			templateFile.delete();
		}
	}

	@Override
	protected void processOtherElement(Element el) {
		if (isTarget(el, "Page")) {
			processPage(el);
		} else if (isTarget(el, "Resource")) {
			processResource(el);
		} else {
			super.processOtherElement(el);
		}
	}

	/**
	 * The class defaults to DefaultPageItem, and a Page whose item cannot be created is skipped.
	 * Items are kept in document order, which is also the wizard's page order.
	 */
	private void processPage(Element el) {
		String clazz = el.getAttribute("class");
		if (clazz.length() == 0) {
			clazz = DefaultPageItem.class.getName();
		}
		PageItem page = (PageItem)ClassUtil.newInstance(clazz, PageItem.class);
		if (page == null) {
			return;
		}
		page.setup(el);

		if (_pageList == null) {
			_pageList = new ArrayList<PageItem>();
		}
		_pageList.add(page);
	}

	private void processResource(Element el) {
		String src = el.getAttribute("src");
		String dest = el.getAttribute("dest");
		// dest defaults to src. It can hold a Velocity expression, because postProcess expands it.
		if (dest.length() == 0) {
			dest = src;
		}
		ResourceInfo info = new ResourceInfo(src, dest);
		info.setUseVelocity(Boolean.valueOf(el.getAttribute("useVelocity")));
		// A missing attribute arrives as "", which is why postProcess checks with isEmpty rather
		// than null.
		info.setTextReplace(el.getAttribute("textReplace"));
		String encoding = el.getAttribute("encoding");
		// With no encoding, the encoding stays null and the platform default charset is used for
		// both decoding and encoding.
		if (encoding != null && encoding.length() > 0) {
			info.setEncoding(encoding);
		}

		if (_resourceList == null) {
			_resourceList = new ArrayList<ResourceInfo>();
		}
		_resourceList.add(info);
	}

	@Override
	public void postProcess(RootContext rc, Project project, Flow flow) {
		if (_resourceList == null) {
			return;
		}

		if (!(rc instanceof HomeNode)) {
			return;
		}

		ReplaceItem infoItem = createInfoItem(rc, project, flow.getName());

		FileManager fm = ((HomeNode)rc).getFileManager();

		for (int i = 0; i < _resourceList.size(); i++) {
			ResourceInfo info = _resourceList.get(i);

			File f = getFile(info.getSrc());
			if (!f.exists()) {
				MessageDialog.showError(1016, UI.TITLE_FILE, f);
				continue;
			}

			try {
				// velocity
				String destPath = processVelocity(info.getDest(), infoItem, null);
				if (project.getBaseDirectory() != null) {
					destPath = project.getBaseDirectory() + "/" + destPath;
				}

				// no velocity
				if (!info.isUseVelocity() && StringUtil.isEmpty(info.getTextReplace())) {
					// 바로 업로드
					upload(fm, destPath, new FileInputStream(f), (int)f.length());
					continue;
				}

				// velocity
				byte[] data = FileUtil.readFile(f);
				String str = (info.getEncoding() == null) ? new String(data) : new String(data, info.getEncoding());
				if (info.isUseVelocity()) {
					str = processVelocity(str, infoItem, StringUtil.isEmpty(info.getTextReplace()) ? null : info.getTextReplace());
				} else {
					// textreplace
					str = textReplace(str, info.getTextReplace());
				}
				// 업로드
				data = (info.getEncoding() == null) ? str.getBytes() : str.getBytes(info.getEncoding());
				upload(fm, destPath, new ByteArrayInputStream(data), data.length);
			} catch (Exception e) {
				MessageDialog.showError(e);
			}
		}
	}

	/**
	 * Creates the parent directory named up to the last '/' before saving, e.g. "p/conf/a.txt"
	 * creates "p/conf". The stream is closed whether or not the save succeeds.
	 */
	private void upload(FileManager fm, String filepath, InputStream is, int length) throws IOException {
		try {
			// mkdir
			int idx = filepath.lastIndexOf('/');
			if (idx != -1) {
				fm.mkdir(filepath.substring(0, idx));
			}

			fm.save(filepath, is, length);
		} finally {
			is.close();
		}
	}

	/**
	 * The setters ignore null, so a null argument leaves the earlier value in place.
	 */
	private static class ResourceInfo {
		private String _src;
		private String _dest;
		private boolean _useVelocity;
		private String _textReplace;
		private String _encoding;

		public ResourceInfo(String src, String dest) {
			_src = src;
			_dest = dest;
		}

		public String getSrc() {
			return _src;
		}

		public String getDest() {
			return _dest;
		}

		public boolean isUseVelocity() {
			return _useVelocity;
		}

		public void setUseVelocity(boolean useVelocity) {
			_useVelocity = useVelocity;
		}

		public String getTextReplace() {
			return _textReplace;
		}

		public void setTextReplace(String textReplace) {
			if (textReplace != null) {
				_textReplace = textReplace;
			}
		}

		public String getEncoding() {
			return _encoding;
		}

		public void setEncoding(String encoding) {
			if (encoding != null) {
				_encoding = encoding;
			}
		}
	}
}
