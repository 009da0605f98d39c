/*
 * Keeps the configuration directory in step with the flow jars in a jar directory: it extracts
 * connection, schema and manifest definitions, icons, reference pages and templates from each jar,
 * and gathers connection names for help. execute runs on each jar in the directory, re-extracting
 * through checkFile when the extracted files are missing or older than the jar, then reading
 * connection entries through initConnectionInfo. uninstall does the reverse: it deletes those
 * extracted files and records the jar names in uninstall.txt. On later runs, isUninstalled reads
 * that file so listed jars are not extracted again. All extracted file names come from
 * getConfFileName, so execute and uninstall agree on which files belong to a jar.
 */
package com.pelvonia.asteria.flowbuilder2.jar;

import com.pelvonia.asteria.definition.DefinitionException;
import com.pelvonia.asteria.flowbuilder2.util.FlowTemplateUtil;
import com.pelvonia.asteria.flowengine2.jar.FlowJarFile;
import com.pelvonia.asteria.flowengine2.util.HelpUtil;
import com.pelvonia.asteria.gui.foundation.ApplicationLocaleController;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.version.ProductInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class JarManager
{

	private static final String REPLACE_VARIABLES_COPYRIGHT = "${product_copyright_doc}";

	/**
	 * Matches a letter followed only by non-letters up to a lower-case ".jar", so a match starts
	 * at the last letter before any trailing version or date suffix.
	 */
	private static final String JAR_FILE_NAME_FORMAT = "[a-zA-Z][^a-zA-Z]*\\.jar";

	private static final Pattern _patternJarFileName = Pattern.compile(JAR_FILE_NAME_FORMAT);

	private File _jarDir;
	private File _confDir;
	private File _refDir;
	/**
	 * Copy buffer shared by every writeFile call on this instance.
	 */
	private byte[] buf = new byte[4096];
	/**
	 * Contents of uninstall.txt, loaded on the first isUninstalled call and kept for the life of
	 * the instance; null means not loaded yet, and an empty string means nothing is listed.
	 */
	private String _uninstalled;
	private Locale _locale;

	public JarManager(File jarDir, File confDir, File refDir)
	{
		_uninstalled = null;
		_jarDir = jarDir;
		_confDir = confDir;
		_refDir = refDir;
		_locale = ApplicationLocaleController.getController().getLocale();
	}

	/**
	 * @param connectionInfoList
	 *            接続情報リスト
	 * @return 展開したjarファイル数
	 * @throws IOException
	 */
	public int execute(final List<HelpUtil.ConnectionInfo> connectionInfoList) throws IOException
	{
		// The extension test ignores case, so "A.JAR" is picked up here even though
		// getConfFileName treats it as not matching the recommended format.
		final File[] files = _jarDir.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(final File dir, final String name)
			{
				return name.toLowerCase().endsWith(".jar");
			}
		});
		// listFiles returns null when the directory is missing or cannot be read; the list is then
		// left untouched.
		if (files == null)
		{
			return 0;
		}
		int ret = 0;
		for (int i = 0; i < files.length; i++)
		{
			final File jarfile = files[i];
			String jarname = jarfile.getName();
			jarname = getConfFileName(jarname);

			final File xcn = new File(_confDir, jarname + ".xcn");
			final File xsc = new File(_confDir, jarname + ".xsc");
			final File xmf = new File(_confDir, jarname + ".xmf");

			boolean bCheck = false;

			// 設定ファイルが無いか、jarより古い場合に展開し直す
			if (!isUninstalled(jarfile))
			{
				// Extraction is needed when none of the three definition files exist yet, or when
				// any existing one is older than the jar.
				if (!xcn.exists() && !xsc.exists() && !xmf.exists())
				{
					bCheck = true;
				}
				else
				{
					if (xcn.exists() && xcn.lastModified() < jarfile.lastModified())
					{
						bCheck = true;
					}
					if (xsc.exists() && xsc.lastModified() < jarfile.lastModified())
					{
						bCheck = true;
					}
					if (xmf.exists() && xmf.lastModified() < jarfile.lastModified())
					{
						bCheck = true;
					}
				}
			}
			if (bCheck)
			{
				// The return value counts only the jars that were re-extracted, not every jar that
				// was scanned.
				++ret;
				checkFile(files[i]);
			}

			// jarからxcnを読み取り接続情報を追加する
			initConnectionInfo(jarfile, connectionInfoList);

		}
		return ret;
	}

	/**
	 * jar内のxcnから接続情報を読み取ります。
	 * 
	 * @param file
	 * @param connectionInfoList
	 *            接続情報リスト
	 * @throws IOException
	 */
	private void initConnectionInfo(final File file, final List<HelpUtil.ConnectionInfo> connectionInfoList) throws IOException
	{
		// An IOException from opening the jar propagates to execute, while XML or definition
		// errors are printed and skipped so the remaining jars are still processed.
		try (FlowJarFile jarFile = new FlowJarFile(file))
		{
			final JarEntry xcn = jarFile.getXCNEntry(_locale);
			if (xcn != null)
			{
				try
				{
					final Document xcnDoc = jarFile.getDocument(xcn);
					addConnectionInfo(xcnDoc, connectionInfoList);
				}
				catch (ProcessorException e)
				{
					e.printStackTrace();
				}
				catch (DefinitionException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 接続情報を追加します。
	 * 
	 * @param doc
	 *            接続定義
	 * @param connectionInfoList
	 *            接続情報リスト
	 * @throws DefinitionException
	 */
	private void addConnectionInfo(final Document doc, final List<HelpUtil.ConnectionInfo> connectionInfoList) throws DefinitionException
	{
		final Element root = doc.getDocumentElement();
		// Only direct children of the root element are scanned, so Connection elements nested
		// deeper are ignored.
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				if (node.getLocalName().equals("Connection"))
				{
					final Element element = (Element) node;
					// getAttribute gives an empty string when an attribute is absent, so an
					// unnamed Connection still adds an entry.
					final String name = element.getAttribute("name");
					final String displayName = element.getAttribute("displayName");

					final HelpUtil.ConnectionInfo connectionInfo = new HelpUtil.ConnectionInfo(name, displayName);
					connectionInfoList.add(connectionInfo);
				}
			}
		}
	}

	/**
	 * Jar保存用ファイル名を取得する
	 * <p>
	 * jar名からＪarファイル名（拡張子なし）を抽出する。例えば、
	 * <ul>
	 * <li>"abc.jar" → "abc"</li>
	 * <li>"sales-report.jar" → "sales-report"</li>
	 * <li>"load_20110831.jar" → "load"</li>
	 * <li>"sales-report_20110831.jar" → "sales-report"</li>
	 * <li>"BTC.01-1234567890.jar" → "BTC"</li>
	 * <li>"BTC.01.jar" → "BTC"</li>
	 * <li>"_abc.jar" → "_abc"</li>
	 * </ul>
	 * </p>
	 * 
	 */
	public static String getConfFileName(String jarFileName)
	{
		// find takes the leftmost match; for "sales-report_20110831.jar" that starts at the final
		// 't', so the substring ending one past it gives "sales-report".
		final Matcher m = _patternJarFileName.matcher(jarFileName);
		if (m.find())
		{
			return jarFileName.substring(0, (m.start()) + 1);
		}
		else
		{
			// Reached only when no letter precedes ".jar", e.g. "123.jar" gives "123", or when the
			// extension is not lower case.
			final Matcher ext = Pattern.compile("\\.jar", Pattern.CASE_INSENSITIVE).matcher(jarFileName);
			return jarFileName.substring(0, ext.find() ? ext.start() : -1);
		}
	}

	/**
	 * 推奨Jarファイル名とマッチしているかどうかを判断する。<br>
	 * 例えば以下の通り、<code>true</code>を返す。
	 * <ul>
	 * <li>"abc.jar" → <code>true</code></li>
	 * <li>"sales-report.jar" → <code>true</code></li>
	 * </ul>
	 * 以下の通り、<code>false</code>を返す。
	 * <ul>
	 * <li>"abc" → <code>false</code></li>
	 * <li>"sales-report.JAR" → <code>false</code></li>
	 * <li>"1sales-report.JAR" → <code>false</code></li>
	 * </ul>
	 * 
	 */
	public static boolean isMatchRecommendedJarFormat(String jarFileName)
	{
		final Matcher m = _patternJarFileName.matcher(jarFileName);
		return m.find();
	}

	/**
	 * Jarファイルがアンインストールされているかどうかチェックします。
	 * 
	 * @param jarFile
	 * @return アンインストール済み:true それ以外:false
	 */
	private boolean isUninstalled(final File jarFile)
	{
		// The file is read once; a read failure is treated the same as no file, so no jar counts
		// as uninstalled.
		if (_uninstalled == null)
		{
			final File f = new File(_jarDir, "uninstall.txt");
			if (f.exists() && f.canRead())
			{
				try
				{
					_uninstalled = new String(com.pelvonia.asteria.util.file.FileUtil
							.readFile(f));
				}
				catch (final IOException e)
				{
					_uninstalled = "";
				}
			}
			else
			{
				_uninstalled = "";
			}
		}
		if (_uninstalled.length() == 0)
		{
			return false;
		}
		// Using both CR and LF as delimiters skips blank lines, and matching each whole token
		// against the jar's file name avoids matching on part of a name.
		final StringTokenizer st = new StringTokenizer(_uninstalled, "\r\n");
		while (st.hasMoreTokens())
		{
			final String filename = st.nextToken();
			if (jarFile.getName().equals(filename))
			{
				return true;
			}
		}
		return false;
	}

	private void checkFile(File file) throws IOException
	{
		String filename = file.getName();
		filename = getConfFileName(filename);
		try (final FlowJarFile jar = new FlowJarFile(file)) {
		JarEntry entry = jar.getXCNEntry(_locale);
		if (entry != null)
		{
			final File confFile = new File(_confDir, filename + ".xcn");
			writeFile(jar, entry, confFile);
			// Giving the extracted file the jar's timestamp means the staleness check in execute
			// will not fire again until the jar itself changes.
			confFile.setLastModified(file.lastModified());
		}

		entry = jar.getXSCEntry(_locale);
		if (entry != null)
		{
			final File confFile = new File(_confDir, filename + ".xsc");
			writeFile(jar, entry, confFile);
			confFile.setLastModified(file.lastModified());
		}

		entry = jar.getXMFEntry(_locale);
		if (entry != null)
		{
			final File confFile = new File(_confDir, filename + ".xmf");
			writeFile(jar, entry, confFile);
			confFile.setLastModified(file.lastModified());
		}

		Iterator it = jar.getIconEntries();
		while (it.hasNext())
		{
			entry = (JarEntry) it.next();
			// Entry paths are flattened to their last name part, so two entries with the same name
			// in different jar folders overwrite each other.
			writeFile(jar, entry, new File(_confDir + File.separator + "icons",
					new File(entry.getName()).getName()));
			writeFile(jar, entry, new File(_refDir + File.separator + "icons",
					new File(entry.getName()).getName()));
		}

		it = jar.getComponentReferenceEntries();
		while (it.hasNext())
		{
			entry = (JarEntry) it.next();
			writeFile(jar, entry, new File(_refDir + File.separator + "component",
					new File(entry.getName()).getName()));
		}

		it = jar.getFunctionReferenceEntries();
		while (it.hasNext())
		{
			entry = (JarEntry) it.next();
			writeFile(jar, entry, new File(_refDir + File.separator + "function",
					new File(entry.getName()).getName()));
		}

		// 接続定義書のリファレンスをflowserviceフォルダ配下に変数を置換してコピー
		it = jar.getDesignerConnectionReferenceEntries();
		File designerDir = _refDir.getParentFile();
		final String flowserviceDir = designerDir.getPath() + "/flowservice";
		while (it.hasNext())
		{
			entry = (JarEntry) it.next();
			writeFileAsReplaceVariables(jar, entry, new File(flowserviceDir,
					new File(entry.getName()).getName()));
		}

		// 接続定義書のリファレンスをmcフォルダ配下にコピー
		// htmlはconnection、それ以外はimagesへ
		it = jar.getMcConnectionReferenceEntries();
		// The "mc" folder sits one level above the designer folder; HTML pages go to its
		// connection folder and every other entry to its images folder.
		final String mcDir = designerDir.getParent() + "/mc";
		while (it.hasNext())
		{
			entry = (JarEntry) it.next();
			File target = null;
			if (entry.getName().endsWith(".html"))
			{
				target = new File(mcDir + "/connection/" + new File(entry.getName()).getName());
			}
			else
			{
				target = new File(mcDir + "/images/" + new File(entry.getName()).getName());
			}
			writeFile(jar, entry, target);
		}

		/*
		 * jar内のテンプレートをインポートする
		 */
		it = jar.getTemplateEntries();
		while (it.hasNext())
		{
			Path tempFile = null;
			try
			{
				//一時ファイルに圧縮状態のテンプレートを保存
				tempFile = Files.createTempFile(ClientPathManager.getWorkDir().toPath(), null, ".zip");
				writeFile(jar, (JarEntry) it.next(), tempFile.toFile());
				//インポートする
				FlowTemplateUtil.importTemplate(tempFile.toFile());
			}
			finally
			{
				Files.deleteIfExists(tempFile);
			}

		}
		}
	}

	private void writeFile(final FlowJarFile jar, final JarEntry entry, final File out) throws IOException
	{
		final File parent = out.getParentFile();
		// Missing parent folders are created first; any existing target file is overwritten.
		if (parent != null && !parent.exists())
		{
			parent.mkdirs();
		}
		try (final InputStream is = jar.getInputStream(entry))
		{
			try (OutputStream os = new FileOutputStream(out))
			{
				int n;
				while ((n = is.read(this.buf)) != -1)
				{
					os.write(this.buf, 0, n);
				}
			}
		}
	}

	private void writeFileAsReplaceVariables(final FlowJarFile jar, final JarEntry entry, final File out)
			throws IOException
	{
		// Reads and writes UTF-8 one line at a time, so line endings become the platform separator
		// and the output always ends with a newline.
		Files.createDirectories(out.getParentFile().toPath());
		final String copyright = ProductInfo.getDocumentCopyright();
		try (BufferedWriter bw = Files.newBufferedWriter(out.toPath(), StandardCharsets.UTF_8))
		{
			try (BufferedReader br = new BufferedReader(new InputStreamReader(jar.getInputStream(entry),
					StandardCharsets.UTF_8)))
			{
				String line = null;
				while ((line = br.readLine()) != null)
				{
					// String.replace substitutes every literal occurrence of the placeholder on
					// the line, with no regular expression involved.
					bw.write(line.replace(REPLACE_VARIABLES_COPYRIGHT, copyright));
					bw.newLine();
				}
			}
		}
	}

	public void uninstall(final String[] jarfiles)
	{
		final StringBuffer buf = new StringBuffer();
		final File uninstallText = new File(_jarDir, "uninstall.txt");
		if (uninstallText.exists())
		{
			try
			{
				// The existing list is kept and the new names are appended after it, so a name
				// that is already listed is added a second time.
				buf.append(new String(FileUtil.readFile(uninstallText)));
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		for (int i = 0; i < jarfiles.length; i++)
		{
			buf.append(jarfiles[i]).append("\r\n");

			String jarname = "";
			// Names in the recommended format are reduced as in execute, for example
			// "load_20110831.jar" to "load"; other names lose everything from their last dot.
			if (JarManager.isMatchRecommendedJarFormat(jarfiles[i]))
			{
				jarname = JarManager.getConfFileName(jarfiles[i]);
			}
			else
			{
				jarname = jarfiles[i].substring(0, jarfiles[i].lastIndexOf("."));
			}

			final File xcn = new File(_confDir, jarname + ".xcn");
			if (xcn.exists())
			{
				xcn.delete();
			}
			final File xsc = new File(_confDir, jarname + ".xsc");
			if (xsc.exists())
			{
				xsc.delete();
			}
			final File xmf = new File(_confDir, jarname + ".xmf");
			if (xmf.exists())
			{
				xmf.delete();
			}

			// Only the icon, component and function references are removed here; if opening one
			// jar fails, the error is printed and the loop goes on to the next name.
			try (final FlowJarFile jar = new FlowJarFile(new File(_jarDir, jarfiles[i])))
			{
				Iterator it = jar.getIconEntries();
				while (it.hasNext())
				{
					final JarEntry entry = (JarEntry) it.next();
					File f = new File(_confDir + File.separator + "icons", new File(entry.getName())
							.getName());
					if (f.exists())
					{
						f.delete();
					}
					f = new File(_refDir + File.separator + "icons", new File(entry.getName())
							.getName());
					if (f.exists())
					{
						f.delete();
					}
				}
				it = jar.getComponentReferenceEntries();
				while (it.hasNext())
				{
					final JarEntry entry = (JarEntry) it.next();
					final File f = new File(_refDir + File.separator + "component", new File(entry
							.getName()).getName());
					if (f.exists())
					{
						f.delete();
					}
				}
				it = jar.getFunctionReferenceEntries();
				while (it.hasNext())
				{
					final JarEntry entry = (JarEntry) it.next();
					final File f = new File(_refDir + File.separator + "function", new File(entry
							.getName()).getName());
					if (f.exists())
					{
						f.delete();
					}
				}
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		// write uninstall.txt
		try
		{
			// uninstall.txt is rewritten once, after all names have been handled, using the
			// platform default charset.
			FileUtil.writeFile(uninstallText, buf.toString().getBytes());
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
	}
}
