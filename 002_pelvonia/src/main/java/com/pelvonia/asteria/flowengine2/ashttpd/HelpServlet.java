/*
 * Extracts help documents from flow jar files into per-locale help directories, and builds help
 * index pages and a connector list on request. During init it maps each subdirectory of the help
 * base directory to a Locale. For every jar and every locale it copies component, function, icon,
 * designer-connection and management-console reference files out of the jar. It also collects
 * name/display-name pairs from each jar's XCN document into a static per-locale list. A POST to
 * /makeIndex reads a palette definition from the request body and renders component and function
 * lists through templates. It then writes the connector list collected at init as JSON, so the
 * index depends on init having run first. GET requests fall back to a "_jp.html" variant when the
 * normal file is not found.
 */
package com.pelvonia.asteria.flowengine2.ashttpd;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvonia.asteria.definition.DefinitionException;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.jar.FlowJarFile;
import com.pelvonia.asteria.flowengine2.jar.JarInfo;
import com.pelvonia.asteria.flowengine2.jar.JarInfo2Html;
import com.pelvonia.asteria.flowengine2.util.HelpUtil;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.net.http.DefaultServlet;
import com.pelvonia.asteria.net.http.HttpRequest;
import com.pelvonia.asteria.net.http.HttpResponse;
import com.pelvonia.asteria.util.Utility;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HelpServlet extends DefaultServlet
{
	private static final long	serialVersionUID= -3956342733791213897L;
	
	/**
	 * Attribute marking a common tab; such tabs are left out of the index.
	 */
	private static final String A_COMMON					= "common";						// Help Index作成
	private static final String A_NAME						= "name";
	private static final	String	A_VISIBLE				= "visible";
	private static final	String	E_PALETTE				= "Palette";	
	private static final	String	E_PARTS_TAB				= "PartsTab";	
	private static final String E_PARTS						= "Parts";
	
	/**
	 * Fixed once at class load from the system webapps path; every locale directory lives directly
	 * under it.
	 */
	private static final String	HELP_BASE_DIR = PathManager.getSystemWebappsPath() + "/help";
	
	/**
	 * Starts with '/', and DocumentPath adds another separator, so paths built there contain "//".
	 */
	private static final String	DESIGNER_BASE_DIR = "/flow/designer";
	
	private static final String REFERENCE_DIR = "/reference";
	
	private static final String FLOWSERVICE_DIR = "/flowservice";
	
	private static final String MC_BASE_DIR = "/flow/mc";
	
	/**
	 * Written both to the designer directory and to the management-console directory of a locale.
	 */
	private static final String CONNECTION_LIST_JSON = "connection_list.json";
	
	private static final String REPLACE_VARIABLES_COPYRIGHT = "${product_copyright_doc}";
		
	/**
	 * Matches by local name; calling equals on Tag keeps a node whose local name is null from
	 * throwing.
	 */
	private static boolean isTarget(Node n, String Tag)
	{
		return n.getNodeType() == Node.ELEMENT_NODE && Tag.equals(n.getLocalName());
		
	}
		
	/* ロケールをキー、そのロケールのコネクタ情報一覧を値とするmap
	 * 
	 * */
	private static final Map<Locale, List<HelpUtil.ConnectionInfo>> _connectionInfoListMap = new LinkedHashMap<>();
	
	private static final Gson _gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	
	/**
	 * Runs the whole extraction once at startup; work is repeated for every jar × locale pair, so
	 * 3 jars and 2 locale folders give 6 rounds.
	 */
	public void init() throws ServletException
	{
		super.init();
		// Without a jar list nothing is extracted and the connector map stays empty.
		File[] files = FlowEngine.getJarManager().getFileList();
		if (files != null) {
			try {
				// HELP_BASE_DIR以下に存在するディレクトリ情報を取得
				String[] localizedDirs = 
					new File(HelpServlet.HELP_BASE_DIR).list();
				
				// ディレクトリ名からロケールとドキュメントパスを求める。
				Locale[] locales = new Locale[localizedDirs.length];
				Map<Locale, DocumentPath> documentPathMap = new HashMap<>();
				for (int i = 0; i < localizedDirs.length; i++) {
					String localizedDir = localizedDirs[i];
					// A folder named "ja_JP" gives Locale("ja", "JP"), and one named "en" gives
					// Locale("en").
					locales[i] = getLocale(localizedDir);
					documentPathMap.put(
						locales[i],
						new DocumentPath(localizedDir)
					);
				}
				for(int i = 0; i < files.length; i++){
					for (int j = 0; j < locales.length; j++) {					
						File jarFile = files[i];
						Locale locale = locales[j];
						DocumentPath documentPath = documentPathMap.get(locale);
						initFile(
							documentPath.getReferenceDir(), jarFile, locale
						);
						initDesignerConnectionReference(
							documentPath.getFlowserviceDir(), jarFile, locale
						);
						initMcConnectionReference(
							documentPath.getMcDir(), jarFile, locale
						);
						// Appends to the shared static list, so entries from all jars build up
						// under the same locale.
						initConnectionMap(files[i], locales[j]);
					}
				}
				// Sorting waits until every jar has been read, so the order does not depend on jar
				// order.
				for (Locale locale : locales) {
					sortConnectionInfoList(locale);
				}
			} catch (IOException ioe) {
				// One IO failure ends the extraction loop for all remaining jars; it is only
				// printed, and init still succeeds.
				ioe.printStackTrace();
			}
		}		
	}

	private void initConnectionMap(File file, Locale locale) throws IOException {
		try (FlowJarFile jarFile = new FlowJarFile(file)){
			// A jar without an XCN entry for this locale adds nothing.
			JarEntry xcn = jarFile.getXCNEntry(locale);
			// 一旦XCNファイルが存在しない場合は、処理を飛ばす。
			if (xcn != null) {
				try {
					// A parse or definition error in one XCN is printed and skipped, so the other
					// jars are still read.
					addConnectionInfo(jarFile.getDocument(xcn), locale);
				} catch (ProcessorException pe) {
					pe.printStackTrace();
				} catch (DefinitionException de) {
					de.printStackTrace();
				}
			}
		}
		
	}
	
	/* connectionInfoListのソート。
	 * 'コネクタ一覧'は表示名でソートする。 
	 */
	private void sortConnectionInfoList(Locale locale) {
		 List<HelpUtil.ConnectionInfo> connectionInfoList =
			_connectionInfoListMap.get(locale);
		 if (connectionInfoList != null) { 
			 connectionInfoList.sort((a, b) -> {
				 // String.compareTo orders by UTF-16 code units, so "Zeta" sorts before "alpha".
				 return a.getDisplayName().compareTo(b.getDisplayName());
			 });
		 }
	 }

	/* Connection情報の収集
	 * locale別、XCNの各Connection要素のname,displayNameを対にMapに保持する。
	 * 
	 * 
	 * */
	private void addConnectionInfo(Document doc, Locale locale) throws DefinitionException{
		
		Element root = doc.getDocumentElement();
		// Only direct children of the root are scanned; nested Connection elements are ignored.
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()){
			if (node.getNodeType() == Node.ELEMENT_NODE &&
				node.getLocalName().equals("Connection")) {
				Element element = (Element) node;
				// DOM getAttribute yields an empty string for a missing attribute, so entries
				// never hold null names.
				String name = element.getAttribute("name");
				String displayName = element.getAttribute("displayName");
				HelpUtil.ConnectionInfo connectionInfo = new HelpUtil.ConnectionInfo(name, displayName);
				List<HelpUtil.ConnectionInfo> connectionInfoList = _connectionInfoListMap.get(locale);
				// The list is created lazily, so a locale with no Connection elements has no map
				// entry at all.
				if (connectionInfoList == null) {
					connectionInfoList = new ArrayList<>();
					_connectionInfoListMap.put(locale,connectionInfoList);
				}
				connectionInfoList.add(connectionInfo);
			}
		}
	}

	private Locale getLocale(String locale) {
		// Splits at the first '_' only: "pt_BR" gives language "pt" and country "BR", and
		// everything after that first '_' goes into the country part.
		int index = locale.indexOf('_');
		if (index == -1) {
			return new Locale(locale);
		}
		else {
			// ignore the other '_'
			return new Locale(locale.substring(0, index), locale.substring(index + 1));
		}
	}
	
	private void initFile(String refDir, File f, Locale locale) throws IOException
	{
		try (FlowJarFile	jar=	new FlowJarFile(f)) {
		// Component reference pages for this locale are flattened into refDir/component using only
		// the entry's file name.
		for( Iterator<JarEntry> it= jar.getComponentReferenceEntries(locale); it.hasNext(); )
		{
			JarEntry entry= it.next();
			File out= new File(refDir+ "/component/"+ new File(entry.getName()).getName());
			// Writes the entry unless an output file exists with exactly the jar's length and
			// modification time.
			if( out.exists() == false || out.length() != f.length() || out.lastModified() != f.lastModified() )
			{
				writeFile(jar, entry, out);
				// Stamps the copy with the jar's modification time, which the check above compares
				// against.
				out.setLastModified(f.lastModified());
			}
		}
		
		for( Iterator<JarEntry> it= jar.getFunctionReferenceEntries(locale); it.hasNext(); )
		{
			JarEntry entry= it.next();
			File out= new File(refDir+ "/function/"+ new File(entry.getName()).getName());
			if( out.exists() == false || out.length() != f.length() || out.lastModified() != f.lastModified() )
			{
				writeFile(jar, entry, out);
				out.setLastModified(f.lastModified());
			}
		}
		
		// Icons are not locale-specific and are rewritten on every pass without any check.
		for( Iterator<JarEntry> it= jar.getIconEntries(); it.hasNext(); )
		{
			JarEntry entry= it.next();
			File out= new File(refDir+ "/icons/"+ new File(entry.getName()).getName());
			writeFile(jar, entry, out);				// これは上書きする
		}
		}

		
	}

	/* flowserviceディレクトリ配下へコネクタのリファレンスを展開する。
	 * 
	 * */
	private void initDesignerConnectionReference(
		String flowserviceDir, File f, Locale locale
	) throws IOException {
		try (FlowJarFile jar = new FlowJarFile(f)) {
		for (
			Iterator<JarEntry> it =
				jar.getDesignerConnectionReferenceEntries(locale);
			it.hasNext();){
			JarEntry entry = it.next();
			File out = new File(flowserviceDir +
				"/" + new File(entry.getName()).getName());			
			// Same length-and-time test as in initFile, against the jar file itself.
			if (
				out.exists() == false ||
				out.length() != f.length() ||
				out.lastModified() != f.lastModified() ) {	
				writeFileAsReplaceVariables(jar, entry, out);
				out.setLastModified(f.lastModified());
			}
		}
		}
	}
	
	private void initMcConnectionReference(String mcDir, File f, Locale locale)
		throws IOException
	{
		try (FlowJarFile jar= new FlowJarFile(f)) {
		for( Iterator<JarEntry> it= jar.getMcConnectionReferenceEntries(locale); it.hasNext(); )
		{
			JarEntry entry= it.next();
			File out = null;
			// HTML pages go to the connection folder under the check; every other entry is treated
			// as an image and always rewritten.
			if (entry.getName().endsWith(".html")) {
				out= new File(mcDir+  "/connection/" + new File(entry.getName()).getName());
				if( out.exists() == false || out.length() != f.length() || out.lastModified() != f.lastModified() )
				{
					writeFile(jar, entry, out);
					out.setLastModified(f.lastModified());
				}
			}
			else {
				out = new File(mcDir+  "/images/" + new File(entry.getName()).getName());
				writeFile(jar, entry, out);
				out.setLastModified(f.lastModified());
			}
		}
		}
	}
	
	
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException
	{
		HttpRequest req = (HttpRequest)request;
		HttpResponse res = (HttpResponse)response;	
		String url = req.getServletPath();
		// Only /makeIndex gets POST handling; any other path is passed to the inherited GET
		// handling.
		if( "/makeIndex".equals(url) )	// ヘルプインデックスを作成する
		{
			try
			{
				// The request body must be the palette definition XML; a parse failure becomes an
				// IOException.
				Document docPaletteDefine = DOMUtil.newInstance().parse( new ByteArrayInputStream(req.getBodyBuffer()) );				
				File helpDir = new File(HELP_BASE_DIR);
				Locale locale = Utility.resolveLocale(helpDir, request.getLocale());
				// The output folder is the most specific existing locale folder, chosen by
				// getLocalizedHelpDir.
				doMakeIndex( docPaletteDefine, getLocalizedHelpDir(helpDir, locale), locale );
			}
			catch( ProcessorException e )
			{
				throw new IOException(e);
			}
			
			// Success is answered with status 200 and an empty body.
			res.setStatus( 200 );			
			res.setContentLength(0);
		}
		else
			super.doGet(request, response);
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException
	{
		HttpRequest req = (HttpRequest)request;
		HttpResponse res = (HttpResponse)response;
		// Normal serving runs first, and the "_jp" fallback is tried only when it yields 404.
		super.doGet(request, response);			
		if( res.getStatus() == HttpServletResponse.SC_NOT_FOUND )
		{
			// parse path
			String	path= getPath(req);
			File 	orgFile= getFile(req, path);
			String	name= orgFile.getName();
			// For "index.html" this tries "index_jp.html" in the same folder; names already ending
			// in "_jp.html" are not retried.
			if( name.endsWith(".html") == true 	&&
				name.endsWith("_jp.html") == false )
			{
				File	localFile= new File(orgFile.getParentFile(), name.substring(0, name.lastIndexOf('.'))+ "_jp.html");
				if( localFile.exists() == true )
				{
					serveResource(req, res, true, path, localFile);
					// Status is forced to 200 after serving the fallback, replacing the earlier
					// 404.
					res.setStatus( 200 );
				}
			}
		}
	}
	
	/**
	 * For ja_JP this tries help/ja_JP, then help/ja, and otherwise falls back to the help base
	 * itself.
	 */
	private File getLocalizedHelpDir(File helpDir, Locale locale)
	{
		String lang= locale.getLanguage();
		String country= locale.getCountry();
		// A language-only locale has an empty country, so only the language folder is tried.
		if( country != null && country.isEmpty() == false )
		{
			File ret= new File(helpDir, lang + '_' + country);
			if( ret.exists() == true ) return ret;			
		}
		
		File ret= new File(helpDir, lang);
		if( ret.exists() == true ) return ret;
		
		return helpDir;
	}
	
	private void doMakeIndex(Document doc, File helpDir, Locale locale) throws IOException
	{
		File[]	files= FlowEngine.getJarManager().getFileList();
		// With no jars the method returns early, so no lists and no connector JSON are written.
		if( files == null || files.length == 0 ) return;
		
		if( locale == null ) 
			locale= Locale.getDefault();

		// Keyed by item name; when two jars define the same name, the later jar's entry replaces
		// the earlier one.
		Map<String, JarInfo.ItemInfo> cMap= new HashMap<>();
		Map<String, JarInfo.ItemInfo> fMap= new HashMap<>();
		for( int i= 0; i < files.length; i++ )
		{
			try
			{
				JarInfo	info= new JarInfo(files[i], locale, "http://www.pelvonia.com/asteria/flowengine/definition");
				for( int j= 0; j < info.getComponentCount(); j++ )
				{
					JarInfo.ItemInfo item=info.getComponentInfo(j);
					cMap.put(item.getName(), item);
				}

				for( int j= 0; j < info.getFunctionCount(); j++ )
				{
					JarInfo.ItemInfo item=info.getFunctionInfo(j);
					fMap.put(item.getName(), item);
				}
			}
			catch( IOException e )
			{
				// A jar that cannot be read is printed and skipped; the others still go into the
				// maps.
				e.printStackTrace();
			}
			catch( ProcessorException e )
			{
				e.printStackTrace();
			}
		}
		
		List<JarInfo.ItemInfo>	cList= new ArrayList<>();
		List<JarInfo.ItemInfo>	fList= new ArrayList<>();
		// List order follows the palette document, not the jars, and items missing from the
		// palette are never listed.
		for (Node node=doc.getDocumentElement().getFirstChild(); node != null; node=node.getNextSibling())
		{
			if( isTarget(node, E_PALETTE) )						// palette
			{
				Element	elPalette= (Element)node;
				String 	name= elPalette.getAttribute(A_NAME);
				
				// Only palettes named exactly "Component" or "Function" are used; any other
				// palette is ignored.
				if( name.equals("Component") )
					 processPalette(elPalette, cMap, cList);
				else if( name.equals("Function") )
					 processPalette(elPalette, fMap, fList);
			}
		}
		
		// get template directory
		File baseDir= new File(helpDir, DESIGNER_BASE_DIR);

		// create list
		makeList(cList, baseDir, "Component", "componentList.vm", "componentList.html");
		// Each list feeds two templates, a list page and an index page, in the same designer
		// folder.
		makeList(fList, baseDir, "Function", "functionList.vm", "functionList.html");
		makeList(cList, baseDir, "Component", "componentIndex.vm", "componentIndex.html");
		makeList(fList, baseDir, "Function", "functionIndex.vm", "functionIndex.html");

		// Looked up by the exact resolved locale; with no entry the list is null and Gson writes
		// the text null.
		List<HelpUtil.ConnectionInfo> connectionInfoList = _connectionInfoListMap.get(locale);
		String conntctionInfoListJson = _gson.toJson(connectionInfoList);
		//コネクタ一覧のjsonをファイルにする。
		saveJsonOfConnectionList(conntctionInfoListJson, baseDir);

		File mcDir = new File(helpDir, MC_BASE_DIR);
		// The same JSON text is written to the management-console folder as well.
		saveJsonOfConnectionList(conntctionInfoListJson, mcDir);
	}
	
	/**
	 * Creates or overwrites the file in UTF-8; the folder must already exist, since nothing here
	 * creates it.
	 */
	private void saveJsonOfConnectionList(String json, File dir) throws IOException{
		try( 
			BufferedWriter bw = Files.newBufferedWriter(
				Paths.get(dir.getCanonicalPath(), CONNECTION_LIST_JSON),
				StandardCharsets.UTF_8);
		){
			bw.write(json);
		}
	}
	
	private void processPalette(Element el, Map<String, JarInfo.ItemInfo> map, 
			List<JarInfo.ItemInfo> list
	){
		for (Node node = el.getFirstChild(); node != null; node=node.getNextSibling()) {
			if (
				isTarget(node, E_PARTS_TAB) == false) continue;
			Element	elPartsTab= (Element)node;
			
			boolean bTarget= true;

			// A tab marked common="true" or visible="never" is skipped along with all its parts.
			if( elPartsTab.getAttribute(A_COMMON).equals("true"))					// Common-Part-Tabは取らない
				bTarget=false;
			if( elPartsTab.getAttribute(A_VISIBLE).equals("never") )				// Visible -= never
				bTarget=false;
			if( bTarget == true )
			{
				String cat= elPartsTab.getAttribute(A_NAME);
				processPartsTab(elPartsTab, cat, map, list);
			}
		}
	}
	
	private void processPartsTab(Element el, String cat,
		Map<String, JarInfo.ItemInfo> map, List<JarInfo.ItemInfo> list
	){
		for (Node node = el.getFirstChild(); node != null; node=node.getNextSibling())
		{
			if( isTarget(node, E_PARTS) == false ) continue;
			Element	elParts= (Element)node;
			String	name= elParts.getAttribute(A_NAME);
			// Parts with no matching item in any jar are dropped without notice.
			JarInfo.ItemInfo item= map.get(name);
			if( item != null )
			{
				// Sets the category on the shared item object, so a part listed under two tabs is
				// added twice and ends up with the last tab's category both times.
				item.setCategory(cat);
				list.add(item); 
			}
		}
	}
	
	private void makeList(List<JarInfo.ItemInfo> list,File baseDir, String type, String templateFile, String outputFile)
	{
		// The template is read as UTF-8 from the locale's designer folder.
		JarInfo2Html	gen= new JarInfo2Html( new File(baseDir, templateFile), "utf-8");				

		for( int i= 0; i < list.size(); i++ )
			gen.addItemInfo(type, list.get(i));
		
		try
		{
			// A failed render is only printed, so the remaining lists are still produced.
			gen.generate( new File(baseDir, outputFile) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
	}
	
	private void writeFile(FlowJarFile jar, JarEntry entry, File out) throws IOException
	{
		// Missing parent folders are created first; the result of mkdirs is not checked.
		out.getParentFile().mkdirs();
		byte[]	buf= new byte[4096];
		InputStream	is = jar.getInputStream(entry);
		try
		{
			OutputStream os= new FileOutputStream(out);
			try
			{
				// Copies in 4096-byte chunks until read returns -1 at end of stream.
				for( int n = is.read(buf); n != -1; n = is.read(buf) )
					os.write(buf, 0, n);
			}
			finally
			{
				// The output is closed in an inner finally and the jar stream in the outer one, so
				// each is closed even when the copy fails.
				os.close();
			}
		}
		finally
		{
			is.close();
		}
	}

	/* FlowJarFileからhtmlを読み取り、コピーライトの変数を現行の表記に置き換えて書き出す。
	 * 
	 * */
	private void writeFileAsReplaceVariables(
		FlowJarFile jar, JarEntry entry, File out
	) throws IOException {
		Files.createDirectories(out.getParentFile().toPath());		
		String copyright = ProductInfo.getDocumentCopyright();
		try(
			BufferedWriter bw = Files.newBufferedWriter(
				out.toPath(), StandardCharsets.UTF_8);){
			try(BufferedReader br =
				new BufferedReader(
					new InputStreamReader(
						jar.getInputStream(entry),
						StandardCharsets.UTF_8));){
				String line = null;
					// Lines are rejoined with the platform line separator, so the original line
					// endings are not kept.
					while ((line = br.readLine()) != null) {
					bw.write(
						line.replace(REPLACE_VARIABLES_COPYRIGHT, copyright));
					bw.newLine();  
				}
			}
		}
	}	
	
	/**
	 * Paths for one localized directory, in the install folder's webapps/help. "ja" gives
	 * help/ja//flow/designer/reference, help/ja//flow/designer/flowservice and help/ja/flow/mc.
	 */
	private static class DocumentPath {
		private final String _referenceDir;
		private final String _flowserviceDir;
		private final String _mcDir;
		
		public DocumentPath(String localizedDir) {
			// For "ja" this gives HELP_BASE_DIR/ja/, which the designer and management-console
			// paths then extend.
			String helpLocalizedDir = HELP_BASE_DIR + "/" + localizedDir;
			String designerDir = helpLocalizedDir + "/" +
				HelpServlet.DESIGNER_BASE_DIR;
			_referenceDir = designerDir + REFERENCE_DIR;
			_flowserviceDir = designerDir + FLOWSERVICE_DIR;
			_mcDir = helpLocalizedDir + MC_BASE_DIR;
		}
		
		public String getReferenceDir() {
			return _referenceDir;
		}
		
		public String getFlowserviceDir() {
			return _flowserviceDir;
		}
		
		public String getMcDir() {
			return _mcDir;
		}
		
	}

}
