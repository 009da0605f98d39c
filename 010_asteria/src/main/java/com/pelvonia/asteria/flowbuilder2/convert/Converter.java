/*
 * Converts flow-builder project files into flow-engine project files in an output directory, as a
 * batch started from main. For each file, process first checks the project and flow names, then
 * runs an XSLT stylesheet in "xfp" mode and edits the result with XPath: a new project id,
 * reformatted dates and version text, rewritten mapper table paths, moved descriptions, rewritten
 * condition variables and stripped view-template attributes, before saving it. It also records
 * subflow components and flow variables in two maps that persist across calls. The second pass,
 * replaceSubflowComponent, must run after every file has been processed: it reopens the saved
 * outputs and fills in parameter types from the variables of any converted project.
 */
package com.pelvonia.asteria.flowbuilder2.convert;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseUtil;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperUtil;
import com.pelvonia.asteria.flowlibrary2.property.SubFlowProperty;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XPathUtil;
import com.pelvonia.asteria.util.xml.XSLTUtil;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.gui.description.Description;
import com.pelvonia.ipex.xpath.Name;
import com.pelvonia.ipex.xpath.NamespaceProvider;

import java.awt.Font;
import java.awt.FontMetrics;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.swing.JTextArea;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Converter {

	/**
	 * Name of the stylesheet parameter that picks the output kind: "xfp" for the project file and
	 * "xvar" for the external-variable file.
	 */
	private static final String     MODE                = "CONVERT-MODE";

	private static final String     FB_NSURI             = "http://www.pelvonia.com/asteria/flowbuilder";
	private static final String     FE_NSURI             = "http://www.pelvonia.com/asteria/flowengine";
	private static final String     MP_NSURI             = "http://www.pelvonia.com/asteria/mapper";

	/**
	 * This pattern matches the text of java.util.Date.toString with US day and month names, which
	 * is the form the created and modified attributes are parsed from.
	 */
	private SimpleDateFormat        _dateFormat         = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

	private XSLTUtil                _xfpConvert;
	private File                    _outDir;
	private XPathUtil               _xpath;

	/**
	 * Maps a project name to records of {flow name, variable name, variable type}. A later project
	 * with the same name replaces the earlier one's records.
	 */
	private HashMap<String, ArrayList<String[]>> flowVariablesMap = new HashMap<String, ArrayList<String[]>>();
	/**
	 * Maps an output file name to its subflow records; the linked map keeps the order in which
	 * files were processed for the replacement pass.
	 */
	private LinkedHashMap<String, ArrayList<String[]>> subflowReplaceMap = new LinkedHashMap<String, ArrayList<String[]>> ();

	public Converter(File outDir)
		throws IOException, ProcessorException {

		_outDir = outDir;

		File confDir    = ClientPathManager.getConfDir();
		Application.copyShippedConf(confDir);
		_xfpConvert     = XSLTUtil.newInstance(new File(confDir, "xfp-convert.xsl"));
		_xpath          = XPathUtil.newInstance();

		// XPathUtil に対する名前空間プレフィクス -> URI 変換インターフェイスを設定
		_xpath.setNamespaceProvider(new NamespaceProvider() {
			// An unprefixed name falls into the flow-builder namespace, so "Project" resolves like
			// "fb:Project". Only the prefixes fb, fe and mp are known; any other prefix returns
			// false and the name is not resolved.
			public boolean expandQName(String strQName, Name name, boolean bUseDefaultNamespace) {
				int idx = strQName.indexOf(':');
				if(idx == -1) {
					name.first  = FB_NSURI;
					name.second = strQName;
				}
				else {
					String prefix = strQName.substring(0, idx);
					if("fb".equals(prefix))
						name.first = FB_NSURI;
					else
					if("fe".equals(prefix))
						name.first = FE_NSURI;
					else
					if("mp".equals(prefix))
						name.first = MP_NSURI;
					else
						return false;
					name.second = strQName.substring(idx+1);
				}
				return true;
			}
		});
	}

	public void process(File f)
	throws IOException, ProcessorException {

		Document doc = DOMUtil.newInstance().parse(f);

		process(doc, f.getName());
	}

	public void process(Document doc, String filename)
		throws IOException, ProcessorException {

		info("start: "+filename);

		try {
			// An invalid name skips the whole file, so nothing is written for it, while the
			// finally block still logs its end.
			if(!checkName(doc)) return;     //プロジェクト名、フロー名が不正な場合

			_xfpConvert.clearParameters();
			_xfpConvert.addParameter(MODE, "xfp");
			Document xfp = _xfpConvert.process(doc);

			// プロジェクトIDを発行する
			xfp.getDocumentElement().setAttribute
			("id", new UUID().toString());


			Node node = _xpath.selectSingleNode(xfp, "/fe:Project/@fb:created");
			if(node != null) {
				try {
					// When the text does not match the pattern, the ParseException is swallowed
					// and the attribute keeps its original text.
					Date d = _dateFormat.parse(node.getNodeValue());
					node.setNodeValue(new Value(d).strValue());
				} catch(ParseException ex) {
					// ignored
				}
			}

			node = _xpath.selectSingleNode(xfp, "/fe:Project/@fb:modified");
			if(node != null) {
				try {
					Date d = _dateFormat.parse(node.getNodeValue());
					node.setNodeValue(new Value(d).strValue());
				} catch(ParseException ex) {
					// ignored
				}
			}

			node = _xpath.selectSingleNode(xfp, "/fe:Project/fb:Property[@name=\"CreatedVersion\"]/text()");
			if(node != null) {
				String s = node.getNodeValue();
				// Everything up to and including the first 'V' is dropped; text without a 'V' is
				// left as it is.
				int idx = s.indexOf('V');
				if(idx != -1)
					node.setNodeValue(s.substring(idx+1));
			}

			node = _xpath.selectSingleNode(xfp, "/fe:Project/fb:Property[@name=\"UpdateVersion\"]/text()");
			if(node != null) {
				String s = node.getNodeValue();
				int idx = s.indexOf('V');
				if(idx != -1)
					node.setNodeValue(s.substring(idx+1));
			}

			// "SD/" で開始されるテーブル名を XML か非XML かによって処理する
			processTableXML(xfp);

			processDescriptionLayout(xfp);

			processCondition(xfp,"BranchFilterStart","Condition");

			processCondition(xfp,"RecordFilter","Condition");

			processViewTemplate(xfp);

			processSubFlow(filename,xfp);

			info("output: "+filename);
			DOMUtil.saveToFile(xfp, new File(_outDir, filename), true);

			// The xvar file is built from the original input document, not the converted one, and
			// its name swaps the last extension: "a.xfp" becomes "a.xvar".
			if(_xpath.selectSingleNode(xfp, "/fe:Project/fe:External") != null) {
				_xfpConvert.clearParameters();
				_xfpConvert.addParameter(MODE, "xvar");
				Document xvar = _xfpConvert.process(doc);
				File xvarFile = new File(_outDir, filename.substring(0, filename.lastIndexOf('.'))+".xvar");
				DOMUtil.saveToFile(xvar, xvarFile, true);
				info("output: "+xvarFile.getName());
			}
		} finally {
			info("end: "+filename);
		}
	}

	/**
	 * プロジェクト名とフロー名のチェック
	 */
	private boolean checkName(Document doc)
	throws ProcessorException {
		BuilderInfo mf = BuilderInfo.getInstance();
		boolean ret=true;

		String projectName = doc.getDocumentElement().getAttribute("name");
		if(!BaseUtil.isValidName(projectName)){
			String msg = mf.getFormatString(2000,UI.LABEL_PROJECT,projectName);
			info("Error: "+msg);
			ret=false;
		}

		// Flow names are read from the input document in the flow-builder namespace, before
		// conversion. Every bad name is logged, rather than only the first one.
		NodeList flowList = _xpath.selectNodes(doc,"/fb:Project/fb:Flow");
		for(int i=0; i<flowList.getLength(); i++) {
			Element el = (Element)(flowList.item(i));
			String flowName=el.getAttribute("name");
			if(!BaseUtil.isValidName(flowName)){
				String msg = mf.getFormatString(2000,UI.LABEL_FLOW,flowName);
				info("Error: "+msg);
				ret=false;
			}
		}

		return ret;
	}

	/**
	 * Mapperコンポーネントの出力コンポーネントから参照している入出力コンポーネントを取り出し
	 * その入出力コンポーネントがXML形式の場合と非XML形式にする場合の処理を分類する
	 */
	private void processTableXML(Document xfp)
		throws ProcessorException {

		NodeList tableList = _xpath.selectNodes(xfp,
				"/fe:Project/fe:Flow/fe:Component[@type=\"Mapper2\"]" +
				"/fe:Property[@name=\"Mappings\"]/mp:Mappings/mp:Link/*[starts-with(@table, \"SD/\")]");

		ArrayList<String> xmlList = new ArrayList<String>();
		for(int i=0; i<tableList.getLength(); i++) {
			Element el = (Element)(tableList.item(i));
			String table = el.getAttribute("table");
			debug("processTableXML1: "+el.getNodeName()+
					": "+table);

			// For example, "SD/SD:Csv1/SD:F/a@b" splits into prev "SD/SD:Csv1/SD:F/" and field
			// "a@b". Paths without "/SD:F/" are left alone.
			int idx = table.indexOf("/SD:F/");
			if(idx == -1)
				continue;

			idx += "/SD:F/".length();
			String prev = table.substring(0, idx);
			String field = table.substring(idx);
			if(field.indexOf('@')==-1 && field.indexOf('[')==-1) {
				// ＠も［も含まれていなければXML形式のフィールドではない
				continue;
			}

			boolean bXML = false;
			if(el.getLocalName().equals("Output")) {
				// For an Output element, the component name is the name of the enclosing mapper
				// component.
				Element elMapper = (Element)_xpath.selectSingleNode(el, "ancestor::fe:Component");
				String cname = elMapper.getAttribute("name");
				// xmlList caches only the components already found to be XML, so a non-XML
				// component is checked again each time it appears.
				if(xmlList.contains(cname)) {
					bXML = true;
				}
				else {
					bXML = isXML((Element)_xpath.selectSingleNode(el, "ancestor::fe:Flow"), cname);
					if(bXML) {
						// XMLコンポーネントの場合のみ識別データの中に入れる
						xmlList.add(cname);
					}
				}
			}
			else {
				// Both markers are 6 characters long, so prev "SD/SD:Csv1/SD:F/" gives
				// substring(6, 10), which is "Csv1".
				String cname = prev.substring("SD/SD:".length(), prev.length()-"/SD:F/".length());
				if(xmlList.contains(cname)) {
					bXML = true;
				}
				else {
					bXML = isXML((Element)_xpath.selectSingleNode(el, "ancestor::fe:Flow"), cname);
					if(bXML) {
						// XMLコンポーネントの場合のみ識別データの中に入れる
						xmlList.add(cname);
					}
				}
			}

			// XML形式の場合
			if(bXML) {
				String field2 = MapperUtil.parseXMLFieldName(field);
				// The first character of the parsed field name is dropped before it is joined to
				// the unchanged prefix.
				String newTable = prev + field2.substring(1);
				debug("processTableXML2: "+newTable);
				el.setAttribute("table", newTable);
			}
		}
	}

	/**
	 * コンポーネントが対象XML形式かを評価する
	 * @return 対象XML形式の場合 _true_、それ以外の場合は _false_
	 */
	private boolean isXML(Element elFlow, String cname)
		throws ProcessorException {

		// A stream on the component's own output decides the result straight away from its format
		// attribute.
		Element elStream = (Element)_xpath.selectSingleNode(elFlow,
				"fe:Component[@name=\""+cname+"\"]/fe:Output/fe:Stream");
		if(elStream != null) {
			return "XML".equals(elStream.getAttribute("format"));
		}
		else {
			Element elSyncDef = (Element)_xpath.selectSingleNode(elFlow,
					"fe:Component[@name=\""+cname+"\"]/fe:Output/fe:SyncDef");
			if(elSyncDef != null)
				return _xpath.selectSingleNode(elFlow, "fe:Component[@name=\""+elSyncDef.getAttribute("component")+"\"]/fe:Input/fe:Stream[@format=\"XML\"]") != null;
		}

		// With neither a stream nor a SyncDef, the search follows the link whose output is this
		// component to the linked input and asks about that one.
		String linkPath = "fe:Link[fe:Output[@name=\""+cname+"\"]]/fe:Input/@name";
		String cname2 = _xpath.evalString(elFlow, linkPath);
		if(cname2 != null && cname2.length()!=0) {
			return isXML(elFlow, cname2);
		}
		else {
			// When no link exists, the last dotted part is cut off and the search tries again, so
			// "Comp.Out" is checked as "Comp". A name with no dot left throws
			// IllegalStateException, carrying the link XPath.
			int idx = cname.lastIndexOf('.');
			if(idx != -1) {
				return isXML(elFlow, cname.substring(0, idx));
			}
			else {
				throw new IllegalStateException(linkPath);
			}
		}
	}

	/**
	 * コンポーネントのデスクリプションの座標を変更
	 */
	private void processDescriptionLayout(Document xfp)
	throws ProcessorException {

		// fb:Description エレメントを拾い上げる
		NodeList descList = _xpath.selectNodes(xfp, "//fb:Description");

		for(int i=0; i<descList.getLength(); i++) {

			Element elDesc = (Element)(descList.item(i));
			Element elObj = (Element)(elDesc.getParentNode());
			String objName = elObj.getLocalName();
			if(objName.equals("Component") || objName.equals("Function")) {
				// Descriptions of components and functions are made visible; descriptions under
				// any other parent are not changed at all.
				elDesc.setAttribute("visible", "true");

				int dx=0, dy=0;
				// Offsets that are missing or not numeric count as 0.
				try {dx=Integer.parseInt(elDesc.getAttribute("x"));} catch(NumberFormatException e) {/*ignored*/}
				try {dy=Integer.parseInt(elDesc.getAttribute("y"));} catch(NumberFormatException e) {/*ignored*/}

				int x = Integer.parseInt(elObj.getAttributeNS(FB_NSURI, "x"));
				int y = Integer.parseInt(elObj.getAttributeNS(FB_NSURI, "y"));

				String text = _xpath.evalString(elDesc, "fb:Property[@name=\"Text\"]/text()");
				String strFont = _xpath.evalString(elDesc, "fb:Property[@name=\"Font\"]/text()");
				Font font = (strFont == null || strFont.length() == 0) ? Description.DEFAULT_FONT : Font.decode(strFont);

				FontMetrics metrics = new JTextArea().getFontMetrics(font);
				int th = metrics.getHeight();
				int tw = metrics.stringWidth(text);

				// 座標を変更
				if(elObj.getLocalName().equals("Component")) {
					// With a component at (100, 50), offset (0, 0) and a text height of 15, the
					// description moves to (118, 32), just right of and above the component.
					x = x + 18 + dx;
					y = y - th - 3 + dy;
				}
				else {
					// With a function at (100, 50), a text width of 40 and a text height of 15,
					// the description moves to (57, 45), to the left of the function.
					x = x - tw - 3 + dx;
					y = y + 10 - th + dy;
				}

				elDesc.setAttribute("x", Integer.toString(x));
				elDesc.setAttribute("y", Integer.toString(y));
			}
		}
	}

	private void processCondition(Document xfp,String cname,String pname)
	throws ProcessorException {

		String expr = "//fe:Component[@type=\""+cname+"\"]/fe:Property[@name=\""+pname+"\"]/text()";

		// Whitespace in the project name becomes underscores, so "My Project" gives
		// "$exvar.My_Project".
		String project = xfp.getDocumentElement().getAttribute("name").replaceAll("\\s","_");

		NodeList propList = _xpath.selectNodes(xfp, expr);
		for(int i=0; i<propList.getLength(); i++) {
			Node node= propList.item(i);
			String str = node.getNodeValue();
			if(str!=null && str.length()>0) {
				// "$project.a" becomes "$exvar.My_Project.a"; "$session" references get the same
				// prefix. The "\\$" in the replacement puts a literal dollar sign into the output.
				String str2 = str.replaceAll("\\$project", "\\$exvar." + project);
				str2 = str2.replaceAll("\\$session", "\\$exvar." + project);
				node.setNodeValue(str2);
				debug("processCondition: "+str+" --- " + str2);
			}
		}
	}

	/**
	 * viewtemplate 要素の属性をすべて削除
	 */
	private void processViewTemplate(Document xfp)
	throws ProcessorException {

		String expr = "//fe:Property/*[local-name()=\"viewtemplate\"]";
		NodeList propList = _xpath.selectNodes(xfp, expr);
		for(int i=0; i<propList.getLength(); i++) {
			Element el = (Element)(propList.item(i));
			NamedNodeMap attrs = el.getAttributes();
			// A NamedNodeMap is live, so attributes are removed from last to first; going forward
			// would shift the indexes and skip attributes.
			for(int j=attrs.getLength()-1; j>=0; j--) {
				el.removeAttributeNode((Attr)(attrs.item(j)));
			}
		}
	}

	/**
	 * マッピングデータ更新用にデータ収集する
	 * @param filename xfpのファイル名
	 * @param xfp xfpのドキュメント
	 */
	private void processSubFlow(String filename, Document xfp)
	throws ProcessorException {
		Element root = xfp.getDocumentElement();
		String projectName = root.getAttribute("name");

		// サブフローのデータ
		ArrayList<String[]> list = new ArrayList<String[]> ();

		// サブフローコンポーネントのリスト取り出し
		NodeList nodeList = _xpath.selectNodes(xfp, "/fe:Project/fe:Flow");
		for(int ss=0; ss<nodeList.getLength(); ss++) {
			Element el = (Element) nodeList.item(ss);
			String flowName = el.getAttribute("name");
			String flowId   = el.getAttribute("id");

			NodeList cmpList = _xpath.selectNodes(el, "fe:Component[@type=\"SubFlow2\"]");
			for(int cc=0;cc<cmpList.getLength();cc++){
				Element component = (Element) cmpList.item(cc);
				Node node = _xpath.selectSingleNode(component, "fe:Property[@name=\"AssociatedFlow\"]/text()");
				if (node != null) {
					// Each record holds file name, project name, flow id, flow name, component
					// name and the AssociatedFlow text, which replaceSubflowComponent reads by
					// these indexes.
					String[] dat = new String[6];
					dat[0] = filename;
					dat[1] = projectName;
					dat[2] = flowId;
					dat[3] = flowName;
					dat[4] = component.getAttribute("name");
					dat[5] = node.getNodeValue();
					list.add(dat);
				}
			}
		}

		// サブフローを含んでいるもののみ保管する
		if(list.size() > 0) {
			subflowReplaceMap.put(filename, list);
		}

		// フローの変数を収集
		ArrayList<String[]> flist = new ArrayList<String[]> ();

		nodeList = _xpath.selectNodes(xfp, "/fe:Project/fe:Flow");
		for(int ss=0; ss<nodeList.getLength(); ss++) {
			Element flowEl = (Element) nodeList.item(ss);
			String flowName = flowEl.getAttribute("name");

			// 変数リストの取り出し -- typeを含む情報

			NodeList flds = _xpath.selectNodes(flowEl, "fe:Variables/fe:Field");
			for(int ff=0; ff<flds.getLength(); ff++) {
				Element el = (Element) flds.item(ff);
				String[] dat = new String[3];
				dat[0] = flowName; // フロー名
				dat[1] = el.getAttribute("name");  // 変数名
				dat[2] = el.getAttribute("type");  // 変数Type
				flist.add(dat);
			}
		}
		// Stored even when the list is empty, so a project without variables still replaces any
		// earlier records under the same name.
		flowVariablesMap.put(projectName, flist);
	}

	/**
	 * サブフローコンポーネントの更新処理
	 * @throws IOException
	 * @throws ProcessorException
	 */
	protected void  replaceSubflowComponent()
	throws IOException,ProcessorException {
		String filename;

		Iterator<String> itr = subflowReplaceMap.keySet().iterator();
		while(itr.hasNext()) {
			filename = itr.next();

			info("subflow component replace : " + filename);

			// 出力フォルダのファイルを読み込む
			File outFile = new File(_outDir, filename);
			// Reads the file that process has already saved, so it depends on the output directory
			// being unchanged since then.
			Document xfp = DOMUtil.newInstance().parse(outFile);

			ArrayList<String[]> list = subflowReplaceMap.get(filename);
			String[] subflow;
			for(Iterator<String[]> itr2 = list.iterator();itr2.hasNext(); ) {
				subflow = itr2.next();

				String pnm = SubFlowProperty.parseProjectName(subflow[5]);
				String fnm = SubFlowProperty.parseFlowName(subflow[5]);

				// A reference without a project part resolves against the calling component's own
				// project (record index 1).
				HashMap<String, String[]> flds = searchFieldArray ((pnm == null) ? subflow[1] : pnm, fnm);

				// 対象変数がないため処理しない
				if(flds == null) continue;

				// typeを埋める
				NodeList rowList = _xpath.selectNodes
				(xfp, "/fe:Project/fe:Flow[@id=\""+subflow[2]+"\"]/fe:Component[@type=\"SubFlow2\" and @name= \""+subflow[4]+"\"]/fe:AdditionalProp[@name=\"Param\"]/fe:Row");
				// Only parameter rows whose Name matches a variable of the target flow get a Type;
				// the other rows keep what they had.
				for(int rr=0; rr<rowList.getLength(); rr++) {
					Element row = (Element) rowList.item(rr);
					String name = row.getAttribute("Name");
					String[] fld = flds.get(name);
					if(fld != null) {
						row.setAttribute("Type", fld[2]);
					}
				}
			}

			DOMUtil.saveToFile(xfp, outFile, true);
		}
	}

	/**
	 * 指定したフローの変数リストを返す
	 *
	 * @param projectName プロジェクト名
	 * @param flowName フロー名
	 * @return  指定したフローの変数リスト。対象がない場合は _null_
	 */
	private HashMap<String, String[]> searchFieldArray (String projectName, String flowName) {
		ArrayList<String[]> lst = flowVariablesMap.get(projectName);
		if(lst != null) {
			HashMap<String, String[]> fld = new HashMap<String, String[]> ();
			for(Iterator<String[]> itr = lst.iterator();itr.hasNext();) {
				String[] flds = itr.next();

				// Records of other flows are skipped; if a flow has two variables with the same
				// name, the later record replaces the earlier one.
				if(flowName.equals(flds[0])) {
					fld.put(flds[1], flds);
				}
			}
			// An empty match is reported as null, the same as an unknown project, so the caller
			// handles both cases with one check.
			return fld.size()== 0 ? null : fld;
		}
		return null;
	}

	public void debug(String s) {
		System.out.println(s);
	}

	public void info(String s) {
		System.out.println(s);
	}

	public File getOutDir() {
		return _outDir;
	}

	public void setOutDir(File f) {
		_outDir = f;
	}

	public static void main(String args[])
		throws Exception {

		// A wrong argument count prints usage and exits with status 0.
		if(args.length != 2) {
			System.err.println("usage: java com.pelvonia.asteria.flowbuilder2.convert.Converter [IN-DIR] [OUT-DIR]");
			System.exit(0);
		}

		File in = new File(args[0]);
		File out = new File(args[1]);
		Converter conv = new Converter(out);

		File[] files = in.listFiles();
		for(int i=0; i<files.length; i++) {
			// Only files ending in ".xfp" are converted, in the order listFiles returns them;
			// other files are ignored.
			if(files[i].getName().endsWith(".xfp")) {
				conv.process(files[i]);
			}
		}

		// Runs once after the loop, because a subflow can point at a project that is converted
		// later in the batch.
		conv.replaceSubflowComponent();
	}
}
