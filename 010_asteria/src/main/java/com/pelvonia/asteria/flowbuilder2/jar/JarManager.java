/*
 * Extracts configuration, icon and reference files from the flow jars in a jar directory into a
 * conf directory and a reference directory, and reverses that on uninstall. execute() scans the
 * jars and decides from the conf file timestamps and uninstall.txt which ones need extracting,
 * then calls checkFile(), which copies each wanted entry through writeFile(). uninstall() deletes
 * the same derived files and appends the jar names to uninstall.txt, so later scans skip those
 * jars. One read buffer is shared by all writes of an instance.
 */
package com.pelvonia.asteria.flowbuilder2.jar;

import com.pelvonia.asteria.flowengine2.jar.FlowJarFile;
import com.pelvonia.asteria.gui.foundation.ApplicationLocaleController;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;

public class JarManager
{
	private File _jarDir;
	private File _confDir;
	private File _refDir;
	/**
	 * Reused by every writeFile() call, so one instance should not extract from two threads at
	 * once.
	 */
	private byte[] buf = new byte[4096];
	/**
	 * Contents of uninstall.txt, loaded once on first use and kept for the life of this instance;
	 * an empty string means nothing is uninstalled.
	 */
	private String  _uninstalled = null;
	/**
	 * Taken once at construction and passed to FlowJarFile to choose the locale-specific xcn, xsc
	 * and xmf entries.
	 */
	private Locale _locale;
	
	public JarManager(File jarDir, File confDir, File refDir)
	{
		_jarDir  = jarDir;
		_confDir = confDir;
		_refDir = refDir;
		_locale = ApplicationLocaleController.getController().getLocale();
	}
	
	/**
	 * Returns the number of jars extracted, or 0 when the jar directory cannot be listed, since
	 * listFiles() then returns null.
	 */
	public int execute() throws IOException
	{
		File[] files = _jarDir.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".jar");
			}});
		
		if (files == null) return 0;
		
		int ret = 0;
		for (int i = 0; i < files.length; i++) {
			File jarfile = files[i];
			String jarname = jarfile.getName();
			// Cuts the name at the first ".jar", matched case-insensitively, so "Mail.JAR" gives
			// base name "Mail" and conf files Mail.xcn, Mail.xsc and Mail.xmf.
			jarname = jarname.substring(0, jarname.toLowerCase().indexOf(".jar"));

			File xcn = new File(_confDir, jarname + ".xcn");
			File xsc = new File(_confDir, jarname + ".xsc");
			File xmf = new File(_confDir, jarname + ".xmf");
			boolean bCheck = false;
			// A jar is extracted when no conf file exists or any one is older than the jar. Jars
			// listed in uninstall.txt are never extracted.
			if (!isUninstalled(jarfile)) {
				if (!xcn.exists() && !xsc.exists() && !xmf.exists()) {
					bCheck = true;
				} else {
					if (xcn.exists() && xcn.lastModified() < jarfile.lastModified()) {
						bCheck = true;
					}
					if (xsc.exists()) {
						if ( xsc.lastModified() < jarfile.lastModified() ) {
							bCheck = true;
						}
					}
					if (xmf.exists()) {
						if ( xmf.lastModified() < jarfile.lastModified() ) {
							bCheck = true;
						}
					}
				}
			}
			if (bCheck) {
				ret++;
				checkFile(files[i]);
			}
		}
		return ret;
	}
	
	private boolean isUninstalled(File jarFile)
	{
		// uninstall.txt is missing, unreadable or fails to read: all of these are treated as an
		// empty list.
		if (_uninstalled == null) {
			File f = new File(_jarDir, "uninstall.txt");
			if (f.exists() && f.canRead()) {
				try {
					_uninstalled = new String(FileUtil.readFile(f));
				} catch (IOException e) {
					_uninstalled = "";
				}
			} else {
				_uninstalled = "";
			}
		}
		if (_uninstalled.length() == 0) return false;
		
		// Splitting on both CR and LF accepts either line ending; each line must equal the jar
		// file name exactly, extension and case included.
		StringTokenizer st = new StringTokenizer(_uninstalled, "\r\n");
		while (st.hasMoreTokens()) {
			String filename = st.nextToken();
			if (jarFile.getName().equals(filename)) return true;
		}
		
		return false;
	}
	
	private void checkFile(File file) throws IOException
	{
		String filename = file.getName();
		// Strips the last ".jar" so that the conf files are named after the jar, as execute()
		// expects.
		filename = filename.substring(0, filename.toLowerCase().lastIndexOf(".jar")); 
		FlowJarFile jar = new FlowJarFile(file);
		try {
		// the connection types, which the designer's connection manager reads
		JarEntry entry = jar.getXCNEntry(_locale);
		if (entry != null) {
			File confFile = new File(_confDir, filename + ".xcn");
			writeFile(jar, entry, confFile);
			// Giving the conf file the jar's timestamp means it is no longer older than the jar,
			// so the next execute() skips this jar until the jar itself changes.
			confFile.setLastModified(file.lastModified());
		}
		entry = jar.getXSCEntry(_locale);
		if (entry != null) {
			File confFile = new File(_confDir, filename + ".xsc");
			writeFile(jar, entry, confFile);
			confFile.setLastModified(file.lastModified());
		}
		entry = jar.getXMFEntry(_locale);
		if (entry != null) {
			File confFile = new File(_confDir, filename + ".xmf");
			writeFile(jar, entry, confFile);
			confFile.setLastModified(file.lastModified());
		}
		Iterator it = jar.getIconEntries();
		while (it.hasNext()) {
			entry = (JarEntry)it.next();
			// Entry paths are flattened to their last segment, e.g. "res/icons/a.png" becomes
			// icons/a.png, and each icon goes to both the conf and the reference icons folders.
			writeFile(jar, entry, new File(_confDir + File.separator + "icons", new File(entry.getName()).getName()));
			writeFile(jar, entry, new File(_refDir + File.separator + "icons", new File(entry.getName()).getName()));
		}
		it = jar.getComponentReferenceEntries();
		while (it.hasNext()) {
			entry = (JarEntry)it.next();
			writeFile(jar, entry, new File(_refDir + File.separator + "component", new File(entry.getName()).getName()));
		}
		it = jar.getFunctionReferenceEntries();
		while (it.hasNext()) {
			entry = (JarEntry)it.next();
			writeFile(jar, entry, new File(_refDir + File.separator + "function", new File(entry.getName()).getName()));
		}
		} finally {
			jar.close();
		}
	}
	
	/**
	 * Creates any missing parent folders, then overwrites out with the entry's bytes, closing both
	 * streams even if the copy fails.
	 */
	private void writeFile(FlowJarFile jar, JarEntry entry, File out) throws IOException
	{
		File parent = out.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		InputStream is = jar.getInputStream(entry);
		try {
			OutputStream os = new FileOutputStream(out);
			try {
				int n = is.read(buf);
				while (n != -1) {
					os.write(buf, 0, n);
					n = is.read(buf);
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}
	
	/**
	 * Names are appended to whatever uninstall.txt already holds, one per line with CRLF, and the
	 * whole file is rewritten at the end. Read, jar-open and write errors are only printed, so the
	 * remaining jars are still processed.
	 */
	public void uninstall(String[] jarfiles)
	{
		StringBuffer buf = new StringBuffer();
		File uninstallText = new File(_jarDir, "uninstall.txt");
		if (uninstallText.exists()) {
			try {
				buf.append(new String(FileUtil.readFile(uninstallText)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < jarfiles.length; i++) {
			buf.append(jarfiles[i]).append("\r\n");
			// The base name drops the text after the last dot, e.g. "Mail.jar" gives "Mail",
			// matching the conf names checkFile() wrote.
			String jarname = jarfiles[i].substring(0, jarfiles[i].lastIndexOf("."));
			new File(_confDir, jarname + ".xcn").delete();
			File xsc = new File(_confDir, jarname + ".xsc");
			if (xsc.exists()) {
				xsc.delete();
			}
			File xmf = new File(_confDir, jarname + ".xmf");
			if (xmf.exists()) {
				xmf.delete();
			}
			try {
				// The jar is reopened to list the icon and reference entries, so the same
				// flattened names that checkFile() wrote are found and deleted.
				FlowJarFile jar = new FlowJarFile(new File(_jarDir, jarfiles[i]));
				try {
				Iterator it = jar.getIconEntries();
				while (it.hasNext()) {
					JarEntry entry = (JarEntry)it.next();
					File f = new File(_confDir + File.separator + "icons", new File(entry.getName()).getName());
					if (f.exists()) f.delete();
					
					f = new File(_refDir + File.separator + "icons", new File(entry.getName()).getName());
					if (f.exists()) f.delete();
				}
				it = jar.getComponentReferenceEntries();
				while (it.hasNext()) {
					JarEntry entry = (JarEntry)it.next();
					File f = new File(_refDir + File.separator + "component", new File(entry.getName()).getName());
					if (f.exists()) f.delete();
				}
				it = jar.getFunctionReferenceEntries();
				while (it.hasNext()) {
					JarEntry entry = (JarEntry)it.next();
					File f = new File(_refDir + File.separator + "function", new File(entry.getName()).getName());
					if (f.exists()) f.delete();
				}
				} finally {
					jar.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			FileUtil.writeFile(uninstallText, buf.toString().getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
