/*
 * Handles commands against XSF definition files kept under a user's home directory. runCommand
 * picks a handler by the command string, and each handler reads its arguments from the message
 * map. Each handler answers with a message carrying the same command and a map holding "status"
 * plus either "data" or "message". Most caller-supplied paths go through resolveHomeFile, which
 * rejects any path whose canonical form leaves the home directory. buildFormatMap and the
 * convertStreamFactory overloads turn formats stored in XSF files into StreamFactory objects for
 * SearchEngine. The only instance state is the logger, and saveXML locks on the class, so writes
 * from every instance are serialized.
 */
package com.pelvonia.asteria.flowengine2.aspect;

import com.pelvonia.asteria.flowengine2.compile.CompileException;
import com.pelvonia.asteria.flowengine2.log.Logger;
import com.pelvonia.asteria.flowengine2.search.AspectOrientatedHandler;
import com.pelvonia.asteria.flowengine2.search.SearchEngine;
import com.pelvonia.asteria.flowengine2.search.SearchOptionEx;
import com.pelvonia.asteria.flowlibrary2.stream.FieldCompiler;
import com.pelvonia.asteria.flowlibrary2.stream.FieldDefinition;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.flowlibrary2.stream.StreamType;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.SAXUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.output.XMLOutputter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class AspectModel {

	public static final int OPERATION_DENY = 0x00;
	public static final int OPERATION_COPY = 0x01;
	public static final int OPERATION_REFER = 0x02;

	public static final String EXT_ASPECT = ".xsf";

	public static final int NODE_XSF = 1;
	public static final int NODE_FORMAT = 2;
	public static final int NODE_PROPERTY = 3;
	/**
	 * Stream type numbers are distinct single bits (0x0001 to 0x0200), so getAllowStreamTypes can
	 * test them with a mask. Flow (0x03e8) and Component (0x03e9) are not single bits and are
	 * matched only by equality in matchType(int).
	 */
	public enum FormatType {
		StreamFix(0x0040, "stream_fix32.png"),
		StreamRecord(0x0010, "stream_record32.png"),
		StreamMime(0x0080, "stream_mime32.png"),
		StreamParamList(0x0008, "stream_paramlist32.png"),
		StreamHtml(0x0004,
		"stream_htm32.png"),
		StreamCSV(0x0020,
		"stream_csv32.png"),
		StreamBin(0x0001,
		"stream_bin32.png"),
		StreamXML(0x0100,
		"stream_xml32.png"),
		StreamText(0x0002,
		"stream_txt32.png"),
		StreamJSON(0x0200,
		"stream_json32.png"),
		Flow(0x03e8,
		"flow32.png"),
		Component(0x03e9,
		null);

		/**
		 * コンストラクタ.
		 * @param type
		 * @param imageResource
		 */
		FormatType(int type, String imageResource) {
			typeNum = type;
			img = imageResource;
		}

		private int typeNum = 0;
		private String img = null;
		/**
		 * An enum constant exists once per JVM, so a value given to setName is seen by every user
		 * of that constant.
		 */
		private String name = null;

		public int type() {
			return typeNum;
		}

		public boolean isType(FormatType ft) {
			return isType(ft.typeString());
		}

		/**
		 * Compares against the constant's own name, so the match is exact and case-sensitive. A
		 * null argument gives false.
		 */
		public boolean isType(String s) {
			return typeString().equals(s);
		}

		public String typeString() {
			return toString();
		}

		public String image() {
			return img;
		}

		public void setName(String value) {
			name = value;
		}

		public String getName() {
			return name;
		}
	}

	/** XSF ファイルの タイムスタンプ ステータス */
	public enum Status {
		Latest, // 最新
		Old, // 最近のものではない
		NotFoundComponent, // コンポーネントファイルが無い
		UnKnown // 判断不可能.
	}

	public static FormatType[] getFormatTypes() {
		return new FormatType[] {FormatType.StreamFix,
			FormatType.StreamRecord, FormatType.StreamMime,
			FormatType.StreamParamList, FormatType.StreamHtml,
			FormatType.StreamCSV, FormatType.StreamBin, FormatType.StreamXML,
			FormatType.StreamText, FormatType.StreamJSON, FormatType.Flow,
			FormatType.Component};
	}

	public static FormatType[] getStreamTypes() {
		return new FormatType[] {FormatType.StreamFix,
			FormatType.StreamRecord, FormatType.StreamMime,
			FormatType.StreamParamList, FormatType.StreamHtml,
			FormatType.StreamCSV, FormatType.StreamBin, FormatType.StreamXML,
			FormatType.StreamText, FormatType.StreamJSON};
	}

	/**
	 * Only stream types are tested, so Flow and Component never appear in the result. Example: a
	 * mask of 0x0041 keeps StreamFix (0x0040) and StreamBin (0x0001).
	 */
	public static FormatType[] getAllowStreamTypes(int type) {
		ArrayList<FormatType> flst = new ArrayList<FormatType>();
		for (FormatType ft : getStreamTypes()) {
			if ((type & ft.type()) == ft.type()) {
				flst.add(ft);
			}
		}

		return flst.toArray(new FormatType[flst.size()]);
	}

	/**
	 * Returns null when the format has no "type" attribute or the attribute is not exactly an enum
	 * constant name.
	 */
	public static FormatType matchType(Format fmt) {
		return convFormatType(fmt.getAttr("type"));
	}

	public static FormatType convFormatType(String type) {
		for (FormatType ft : getFormatTypes()) {
			if (ft.isType(type)) {
				return ft;
			}
		}

		return null;
	}

	/**
	 * Example: 0x03e8 (1000) returns Flow. Any value that equals no constant returns null.
	 */
	public static FormatType matchType(int t) {
		for (FormatType ft : getFormatTypes()) {
			if (ft.type() == t) {
				return ft;
			}
		}

		return null;
	}

	// logger
	protected Logger log = null;

	public AspectModel(Logger l) {
		log = l;
	}

	public Map<String, Map<String, String>> getXsfList(String grp,
		boolean childgrop) {
		return null;
	}

	/**
	 * Builds the file relative to the home directory and compares canonical paths, so ".."
	 * segments and links are resolved before the check. The separator is appended to the base so
	 * that a sibling such as "/home/u2" does not pass as inside "/home/u". The home directory
	 * itself is accepted. The non-canonical file is returned, and callers turn the IOException
	 * into an error response.
	 */
	private static File resolveHomeFile(User u, String path) throws IOException {
		File f = new File(u.getHomeDirectory(), path);
		String base = new File(u.getHomeDirectory(), "").getCanonicalPath();
		String target = f.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("invalid file path: " + path);
		}
		return f;
	}

	/**
	 * Returns an empty map when the home directory is missing or is a plain file. Keys are
	 * relative paths joined with "/", and values are XSF names.
	 */
	public Map<String, XsfEntry<String, String>> getList(User u) {
		File dir = new File(u.getHomeDirectory());
		LinkedHashMap<String, XsfEntry<String, String>> param = new LinkedHashMap<String, XsfEntry<String, String>>();

		if (dir.exists() && !dir.isFile()) {
			appendXsf(param, dir, null);
			return param;
		}

		return param;
	}

	/**
	 * XSFをフォルダ階層もふくめリストアップする。
	 *
	 * @param param
	 * @param dir
	 * @param relativePath
	 */
	protected void appendXsf(Map<String, XsfEntry<String, String>> param,
		File dir, final String relativePath) {
		// Keeps subfolders for recursion and files whose names end in ".xsf", case-sensitively.
		File[] flst = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}
				return f.getName().endsWith(".xsf");
			}
		});

		// append file
		for (File f : flst) {
			if (f.isFile()) {
				try {
					// Example: relativePath "a/b" and file "x.xsf" give the key "a/b/x.xsf". A
					// file whose name cannot be read is logged and left out.
					XsfEntry<String, String> ent = new XsfEntry<String, String>(
						relativePath == null ? f.getName() : relativePath + "/"
							+ f.getName(), Xsf.getXsfName(f), f.lastModified());
					param.put(ent.getKey(), ent);
				} catch (Exception e) {
					log.error(e);
				}
			}
		}

		// loop for child folder
		for (File f : flst) {
			// Subfolders are walked only after this folder's files, so in the linked map each
			// folder's files come before anything deeper.
			if (f.isDirectory()) {
				appendXsf(param, f, relativePath == null ? f.getName()
					: relativePath + "/" + f.getName());
			}
		}
	}

	/**
	 * コンポーネント操作指示.
	 *
	 * @param u
	 * @param msg
	 * @return
	 */
	public AspectMessage<String, ?> runCommand(User u, AspectMessage<String, Object> msg) {
		// Command names are matched case-sensitively. An unknown or null command, or a handler
		// returning null, yields a "notfound" message with a null parameter map.
		AspectMessage<String, ?> response = null;

		// check command
		if ("list".equals(msg.getCommand())) {
			// リスト表示
			response = list(u, msg);
		} else if ("save".equals(msg.getCommand())) {
			// 指定された open 状態の情報を保存する
			response = save(u, msg);
		} else if ("load".equals(msg.getCommand())) {
			// 指定されたファイルを開く
			response = load(u, msg);
		} else if ("remove".equals(msg.getCommand())) {
			// 指定されたファイルを削除する
			response = remove(u, msg);
		} else if ("relatedxsf".equals(msg.getCommand())) {
			// 指定されたFormatIDが存在するXSFを返す
			response = relatedProject(u, msg);
		} else if ("loadformat".equals(msg.getCommand())) {
			response = loadFormat(u, msg);
		} else if ("search".equals(msg.getCommand())) {
			response = search(u, msg);
		} else if ("info".equals(msg.getCommand())) {
			response = info(u, msg);
		}

		if (response == null) {
			response = new AspectMessage<String, Object>("notfound", null);
		}

		return response;

	}

	/**
	 * Formatに関する情報を取得して返却する。<br>
	 *
	 * @param u
	 * @param msg
	 * @return
	 */
	public AspectMessage<String, Object> info(User u, AspectMessage<String, Object> msg) {
		// "formatid.list" must be a String[]. Ids that map to the same XSF path produce one entry,
		// so the result lists each file once.
		Map<String, Object> map = msg.getParam();
		String[] idarray = (String[])map.get("formatid.list");
		HashMap<String, Object> param = new HashMap<String, Object>();

		if (idarray != null && idarray.length > 0) {
			List<XsfEntry<String, String>> entries = new ArrayList<XsfEntry<String, String>>(idarray.length);

			for(String id : idarray) {
				String fp = Format.getXsfFilePath(id);
				boolean skip = false;
				for (XsfEntry<String, String> e : entries) {
					if (fp.equals(e.getKey())) {
						skip = true;
					}
					if (skip) {
						break;
					}
				}

				if (!skip) {
					try {
						File f = resolveHomeFile(u, fp);
						// A missing file is still reported, with lastModified -1 and the existence
						// flag set to false, so the caller can see which XSF files are absent.
						XsfEntry<String, String> ent = new XsfEntry<String, String>(fp,
								Xsf.getXsfName(f), f.exists() ? f.lastModified() : -1);
						ent.existence = f.exists();
						entries.add(ent);
					} catch (Exception e) {
						log.error(e);
					}
				}
			}

			// Status is "successfull" even when some ids failed; those failures are only logged.
			param.put("status", "successfull");
		    param.put("data", entries);
		} else {
			param.put("status",  "error");
			param.put("message", "no id array!!");
		}


		return new AspectMessage<String, Object>(msg.getCommand(), param);
	}

	/**
	 * 格納ファイルリストを返却する
	 *
	 * @param u
	 *            ユーザ
	 * @param msg
	 *            パラメータ
	 * @return 結果オブジェクト
	 */
	public AspectMessage<String, XsfEntry<String, String>> list(User u,
		AspectMessage<String, Object> msg) {
		return new AspectMessage<String, XsfEntry<String, String>>(msg
			.getCommand(), getList(u));
	}

	/**
	 * 問合せコマンド.
	 *
	 * @param u
	 * @param msg
	 * @return
	 */
	public AspectMessage<String, Object> search(User u, AspectMessage<String, Object> msg) {
		Map<String, Object> map = msg.getParam();
		String[] id = (String[]) map.get("formatid.list");
		SearchOptionEx option = (SearchOptionEx)map.get("search.option");
		// Status resolution defaults to on. Only the exact String "false" turns it off; a
		// Boolean.FALSE value does not equal that string, so it still resolves.
		boolean resolveStatus = !("false".equals(map.get("resolve.status")));
		Map<String, String> includes = (Map<String, String>)map.get("includes");
		Date startDate = (Date)map.get("start.date");
		
		HashMap<String, Object> param = new HashMap<String, Object>();

		if (id != null && option != null) {
			File dir = new File(u.getHomeDirectory());
			SearchEngine engine = new SearchEngine(dir);

			try {
				Map<String, StreamFactory> idMap = null;
				if (resolveStatus) {
					// With resolution on, every XSF is loaded and its formats are converted to
					// stream factories.
					idMap = buildFormatMap(u, id, startDate);
				} else {
					// Without resolution, no XSF is parsed; each definition id is mapped to null,
					// and only file timestamps are checked.
					idMap = new HashMap<String, StreamFactory>();
					Date xsfTime = new Date();
					for (String fid : id) {
						if (startDate != null) {
							File f = new File(u.getHomeDirectory(), Format.getXsfFilePath(fid));
							xsfTime.setTime(f.lastModified());
							// Skips files not modified after startDate. Example: with startDate
							// 10:00, a file changed at 09:59 or 10:00 is skipped and one changed
							// at 10:01 is kept. A missing file reports lastModified 0, so it is
							// skipped whenever a start date is given.
							if (startDate.compareTo(xsfTime) >= 0) {
								continue;
							}
						}
						idMap.put(Format.getDefinitionId(fid), null);
					}
				}

				List<AspectOrientatedHandler.TargetResult> lst;

				// When every file was filtered out, an empty list is returned without calling the
				// search engine.
				if (idMap.size() == 0) {
					lst = new ArrayList<AspectOrientatedHandler.TargetResult>();
				} else {
					lst = engine.searchAspectOrientated(idMap, option, includes);
				}

				param.put("status", "successfull");
				param.put("data", lst);
			} catch (IOException e) {
				log.error(e);
				param.put("status",  "error");
				param.put("message", e.getMessage());
			} catch (Throwable t) {
				log.error(t);
				param.put("status",  "error");
				param.put("message", t.getMessage());
			}
		} else {
			param.put("status",  "error");
			param.put("message", "no option and id.");
		}

		return new AspectMessage<String, Object>(msg.getCommand(), param);
	}

	public AspectMessage<String, Object> relatedProject(User u, AspectMessage<String, Object> msg) {
		Map<String, Object> map = msg.getParam();
		// Only the map's values are used, as project file paths; its keys are ignored.
		Map<String, String> pMap = (Map<String, String>)map.get("project.map");
		HashMap<String, Object> param = new HashMap<String, Object>();

		if (pMap != null) {
			List<String> result = getReferenceId(u, pMap);

			param.put("status", "successfull");
			param.put("data", result);
		} else {
			param.put("status",  "error");
			param.put("message", "IllegalArgument!!");
		}

		return new AspectMessage<String, Object>(msg.getCommand(), param);
	}

	/**
	 * 編集状態のXSFを保存する。
	 *
	 * @param u
	 * @param msg
	 * @return
	 */
	public AspectMessage<String, Object> save(User u, AspectMessage<String, Object> msg) {

		HashMap<String, Object> param = new HashMap<String, Object>();

		Map<String, Object> map = msg.getParam();
		String filepath = (String) map.get("file.path");
		// "data" must be an Xsf. Paths that leave the home directory fail in resolveHomeFile and
		// come back as an error status.
		Xsf xsf = (Xsf) map.get("data");

		try {
			saveXML(xsf, resolveHomeFile(u, filepath));
		} catch (IOException e) {
			param.put("status",  "error");
			param.put("message", e.getMessage());
			return new AspectMessage<String, Object>(msg.getCommand(), param);
		}

		param.put("status",  "successfull");
		param.put("data",    xsf);

		return new AspectMessage<String, Object>(msg.getCommand(), param);
	}

	/**
	 * Replaces the whole file with the Xsf wrapped as a JDOM document root. The output is indented
	 * with tabs, uses CRLF line ends and is encoded as UTF-8. Because the method is static and
	 * synchronized, concurrent saves from any instance run one at a time.
	 */
	public static synchronized void saveXML(Xsf x, File file)
		throws IOException {

		FileOutputStream fo = null;
		try {
			org.jdom2.output.Format format = org.jdom2.output.Format
				.getPrettyFormat();
			format.setIndent("\t");
			format.setLineSeparator("\r\n");
			format.setEncoding("utf-8");
			XMLOutputter out = new XMLOutputter();
			out.setFormat(format);

			fo = new FileOutputStream(file);

			out.output(new Document(x), fo);
		} finally {
			if (fo != null) {
				fo.close();
			}
		}
	}

	/**
	 * Scans every listed XSF in getList order and returns the first that contains the format id,
	 * or null if none does. Files that cannot be read are skipped silently.
	 */
	public File findXsfByFormatId(User u, String formatid) {
		Map<String, XsfEntry<String, String>> lst = getList(u);

		File xsfFile = null;
		for (Iterator<String> itr = lst.keySet().iterator(); itr.hasNext();) {
			xsfFile = new File(u.getHomeDirectory(), itr.next());
			if (xsfFile.exists()) {
				try {
					if (!Xsf.existsFormat(xsfFile, formatid)) {
						continue;
					} else {
						return xsfFile;
					}
				} catch (Exception e) {
					continue;
				}
			}
		}

		return null;
	}

	public AspectMessage<String, Object> loadFormat(User u, AspectMessage<String, Object> msg) {
		Map<String, Object> arg = msg.getParam();
		String xsfFilePath = (String)arg.get("filepath");
		String fmtid = (String)arg.get("formatid");
		boolean xsfentry = false;
        // Only a Boolean value enables entry mode; any other type or no value leaves it off.
        Object opt = arg.get("entry.flag");

        if (opt instanceof Boolean) xsfentry = ((Boolean)opt).booleanValue();

		HashMap<String, Object> param = new HashMap<String, Object>();

		if (fmtid == null) {
			param.put("status",  "error");
			param.put("message", "not found format");
			return new AspectMessage<String, Object>(msg.getCommand(), param);
		}

		File xsfFile = null;
		if (xsfFilePath != null) {
			try {
				xsfFile = resolveHomeFile(u, xsfFilePath);
			} catch (IOException e) {
				log.error(e);
				param.put("status",  "error");
				param.put("message", e.getMessage());
				return new AspectMessage<String, Object>(msg.getCommand(), param);
			}
		} else {
			try {
				// Without an explicit path, the XSF is found by scanning all of the user's files
				// for the format id.
				xsfFile = findXsfByFormatId(u, fmtid);
			} catch (Exception e) {
				param.put("status",  "error");
				param.put("message", e.getMessage());
				return new AspectMessage<String, Object>(msg.getCommand(), param);
			}
		}

		if (xsfFile != null && xsfFile.exists()) {
			String filepath = null;

			try {
				filepath = xsfFile.getCanonicalPath();

				String usrHomeDir = u.getHomeDirectory();

				// On Windows, both paths switch to "/" separators before the prefix test.
				if (File.separatorChar == '\\') {
					filepath = filepath.replaceAll("\\\\", "/");
					usrHomeDir = usrHomeDir.replaceAll("\\\\", "/");
				}

				String hikakuFilePath = filepath;
				String hikakusrHomeDir = usrHomeDir;

				// Paths that do not start with "/" (drive paths) are compared case-insensitively.
				// Example: "C:/Home/A/x.xsf" against home "c:/home/a" matches, and the cut at the
				// home path's length leaves "/x.xsf" and then "x.xsf". A file outside home keeps
				// its absolute path.
				if (!filepath.startsWith("/")) {
					hikakuFilePath = filepath.toLowerCase();
				}

				if (!usrHomeDir.startsWith("/")) {
					hikakusrHomeDir = usrHomeDir.toLowerCase();
				}

				if (hikakuFilePath.startsWith(hikakusrHomeDir)) {
					filepath = filepath.substring(usrHomeDir.length());

					if (filepath.startsWith("/")) {
						filepath = filepath.substring(1);
					}
				}

			} catch (IOException e) {
				log.error(e);
				param.put("status",  "error");
				param.put("message", e.getMessage());
				return new AspectMessage<String, Object>(msg.getCommand(), param);
			}

			// Entry mode returns only path, name and timestamp, without parsing the whole XSF.
			if (xsfentry) {
				try {
					param.put("status",  "successfull");

					XsfEntry<String, String> xent = new XsfEntry<String, String>(filepath,
						Xsf.getXsfName(xsfFile), xsfFile.lastModified());

					param.put("data",    xent);
				} catch (Exception e) {
					log.error(e);
					param.put("status",  "error");
					param.put("message", e.getMessage());
				}
			} else {
				Xsf xsf = null;
				try {
					xsf = Xsf.readFile(xsfFile);
					xsf.setFilePath(filepath);
				} catch (JDOMException e) {
					log.error(e);
					param.put("message", e.getMessage());
				} catch (IOException e) {
					log.error(e);
					param.put("message", e.getMessage());
				}

				// A parse failure leaves xsf null, so the response is "noexists" together with the
				// parse message.
				if (xsf != null) {
					param.put("status", "successfull");
					param.put("data", xsf);
				} else {
					param.put("status", "noexists");
				}
			}

			return new AspectMessage<String, Object>(msg.getCommand(), param);
		} else {
			param.put("status",  "noexists");
			param.put("message", "not found format");
			return new AspectMessage<String, Object>(msg.getCommand(), param);
		}
	}

	public AspectMessage<String, Object> load(User u, AspectMessage<String, Object> msg) {
		HashMap<String, Object> param = new HashMap<String, Object>();

		Map<String, Object> map = msg.getParam();
		String filepath = (String) map.get("file.path");
		String xsfName = (String)map.get("xsf.name");

		// When only a name is given, the first listed XSF with that exact name is used, in getList
		// order.
		if (filepath == null && xsfName != null) {
			Map<String, XsfEntry<String, String>> lst = getList(u);
			for (Iterator<XsfEntry<String, String>> itr = lst.values().iterator(); itr.hasNext(); ) {
				XsfEntry<String, String> ent = itr.next();
				if (ent.getValue().equals(xsfName)) {
					filepath = ent.getKey();
					break;
				}
			}
		}

		// Neither path nor a matching name: error, with no message.
		if (filepath == null) {
			param.put("status",  "error");
			return new AspectMessage<String, Object>(msg.getCommand(), param);
		}

		Xsf xsf = null;
		try {
			xsf = load(u, filepath);
		} catch (JDOMException e) {
			log.error(e);
			param.put("message", e.getMessage());
		} catch (IOException e) {
			log.error(e);
			param.put("message", e.getMessage());
		}

		if (xsf != null) {
			param.put("status", "successfull");
			param.put("data", xsf);
		} else {
			// Overwrites any parse message stored above, so the caller sees "Not Found File"
			// whether the file was missing or could not be parsed.
			param.put("status",  "error");
			param.put("message", "Not Found File");
		}

		return new AspectMessage<String, Object>(msg.getCommand(), param);
	}

	protected Xsf load(User u, String filepath) throws JDOMException, IOException {
		return load(resolveHomeFile(u, filepath), filepath);
	}

	/**
	 * Returns null for a missing file. The given relative path, not the resolved one, is stored on
	 * the Xsf.
	 */
	protected Xsf load(File f, String filepath) throws JDOMException, IOException {
		Xsf xsf = null;
		if (f.exists()) {
			xsf = Xsf.readFile(f);
			xsf.filepath = filepath;
		}

		return xsf;
	}

	public AspectMessage<String, Object> remove(User u, AspectMessage<String, Object> msg) {
		Map<String, Object> map = msg.getParam();
		String filepath = (String) map.get("file.path");
		boolean forceDelete = false;
		if (map.containsKey("force.delete")) {
			// If present, the value must be a Boolean; another type throws a ClassCastException.
			Boolean bool = (Boolean)map.get("force.delete");
			forceDelete = bool.booleanValue();
		} else {
			forceDelete = false;
		}
		HashMap<String, Object> param = new HashMap<String, Object>();

		File f;
		try {
			f = resolveHomeFile(u, filepath);
		} catch (IOException e) {
			log.error(e);
			param.put("status", "error");
			param.put("isdelete", Boolean.FALSE);
			param.put("message", e.getMessage());
			return new AspectMessage<String, Object>(msg.getCommand(), param);
		}
		boolean isdelete = false;
		Xsf xsf = null;
		if (f.exists()) {

			try {
				// The XSF is read before deletion so that its content can be returned in "data".
				xsf = Xsf.readFile(f);
			} catch (JDOMException e) {
				log.error(e);
				param.put("message", e.getMessage());
			} catch (IOException e) {
				log.error(e);
				param.put("message", e.getMessage());
			}

			// Only a true force.delete removes the file. Otherwise the file stays and isdelete is
			// reported true. A missing file gives error and false.
			if (forceDelete) {
				isdelete = f.delete();
			} else {
				isdelete = true;
			}
		}

		param.put("status", isdelete ? "successfull" : "error");
		param.put("isdelete", isdelete ? Boolean.TRUE : Boolean.FALSE);
		if (xsf != null) {
			param.put("data", xsf);
		}

		return new AspectMessage<String, Object>(msg.getCommand(), param);
	}

	/**
	 * Key is the relative XSF path and value its name. existence defaults to true and is set false
	 * only by info, through the outer class's access to the private field.
	 */
	public static class XsfEntry<K, V> extends AbstractMap.SimpleImmutableEntry<K, V> {

		private static final long serialVersionUID = 2265324677700604372L;

		private long lastModified = -1;

		private boolean existence = true;

		/**
		 * コンストラクタ.
		 *
		 * @param k
		 * @param v
		 * @param lm
		 */
		public XsfEntry(K k, V v, long lm) {
			super(k, v);
			lastModified = lm;
		}

		/**
		 * 最終修正日を取得する.
		 * @return
		 */
		public long lastModified() {
			return lastModified;
		}

		public boolean exists() {
			return existence;
		}

		@Override
		public String toString() {
			// Example: key "a/x.xsf", name "Sample", time 12345 and existing give
			// "a/x.xsf/Sample/12345/true".
			StringBuilder buf = new StringBuilder();

			buf.append(getKey()).append("/").append(getValue()).append("/")
					.append(lastModified).append("/").append(exists());

			return buf.toString();
		}
	}

	public Map<String, StreamFactory> buildFormatMap(User u, String[] formatId, Date startDate) {
		Map<String, StreamFactory> map = new HashMap<String, StreamFactory>();
		ArrayList<String> loadXsfs = new ArrayList<String>();

		// Collects each XSF path once, so a file holding several requested formats is parsed only
		// once.
		for (String id : formatId) {
			String fp = Format.getXsfFilePath(id);
			if (!loadXsfs.contains(fp)) loadXsfs.add(fp);
		}

		// One DOM document is shared as owner for all definition elements built below.
		org.w3c.dom.Document doc = DOMUtil.newInstance().createDocument();
		Date xsfTime = new Date();
		for (String filepath : loadXsfs) {
			File xsfFile;
			try {
				xsfFile = resolveHomeFile(u, filepath);
			} catch (IOException e) {
				log.error(e);
				continue;
			}
			// Same start-date rule as in search: files not modified after startDate are skipped.
			if (startDate != null) {
				xsfTime.setTime(xsfFile.lastModified());
				if (startDate.compareTo(xsfTime) >= 0) {
					continue;
				}
			}

			Xsf xsf = null;
			try {
				xsf = load(xsfFile, filepath);
			} catch (Exception e) {
				log.error(e);
				continue;
			}

			// A null xsf means the file was missing. Unreadable files and rejected paths were
			// already skipped, so those ids are simply absent from the result.
			if (xsf != null) {
				for (String fid : formatId) {
					String fp = Format.getXsfFilePath(fid);
					if (filepath.equals(fp)) {
						// Every requested id belonging to this file is looked up. Ids whose format
						// is missing are omitted, so the map can hold fewer entries than ids.
						Format fmt = xsf.getFormatByID(Format.parseID(fid));
						if (fmt != null) {
							StreamFactory sf = convertStreamFactory(doc, fmt);
							// convertStreamFactory can return null, so a key may map to null, as
							// in search's unresolved branch.
							map.put(Format.getDefinitionId(fid), sf);
						}
					}
				}
			}
		}

		return map;
	}

	public List<String> getReferenceId(User u, Map<String, String> projectMap) {
		SAXUtil util = SAXUtil.newInstance();
		// One handler and one reader are reused for all files, so the handler's result collects
		// references from every parsed project file.
		ReferenceIdHandler handler = new ReferenceIdHandler();
		XMLReader reader = util.newXMLReader();
		reader.setContentHandler(handler);

		for (String fp : projectMap.values()) {
			File projectFile;
			try {
				projectFile = resolveHomeFile(u, fp);
			} catch (IOException e) {
				log.error(e);
				continue;
			}
			// Missing files and files whose paths leave the home directory are skipped. Parse
			// errors are logged and the next file is tried.
			if (!projectFile.exists()) continue;

			try {
				reader.parse(util.getInputSource(projectFile));
			} catch (SAXException e) {
				log.error(e);
			} catch (FileNotFoundException e) {
				log.error(e);
			} catch (IOException e) {
				log.error(e);
			}
		}

		return handler.getResult();
	}

	public static StreamFactory convertStreamFactory(Format format) {
		org.w3c.dom.Document doc = format.createDocument();
		return convertStreamFactory(doc, format);
	}

	public static StreamFactory convertStreamFactory(org.w3c.dom.Document doc, Format format) {
		Element el = format.toDefinition(doc);

		return convertStreamFactory(el);
	}

	/**
	 * Builds a factory of the type named by the "format" attribute. It then walks only the
	 * element's direct children in the flowengine namespace: Property children become properties,
	 * and FieldDef children are compiled into field definitions.
	 */
	public static StreamFactory convertStreamFactory(Element el) {
		int type = StreamType.strToType(el.getAttribute("format"));
		StreamFactory sf = StreamFactory.getInstance(type);

		Node node = el.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element)node;
				if (DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine", "Property")) {
					if (child.hasAttribute("name")) {
						String name = child.getAttribute("name");
						String value = DOMUtil.getChildText(child);

						// Properties with an empty name or no text are ignored. A property the
						// factory rejects is dropped without notice.
						if (name.length() > 0 && value != null) {
							try {
								sf.addProperty(name, value);
							} catch (CompileException e) {
								// do nothing
							}
						}
					}
				} else if (DOMUtil.isQName(node, "http://www.pelvonia.com/asteria/flowengine", "FieldDef")) {
					try {
						FieldCompiler fc = FieldCompiler.getInstance(child);
						FieldDefinition fd = fc.compile(child);
						sf.setFieldDefinition(fd);
					} catch (CompileException e) {
						// do nothing
					}
				}
			}

			node = node.getNextSibling();
		}

		try {
			// If the collected properties fail validation, null is returned instead of a partly
			// configured factory.
			sf.checkProperties();
		} catch (CompileException e) {
			sf = null;
		}

		return sf;
	}
}
