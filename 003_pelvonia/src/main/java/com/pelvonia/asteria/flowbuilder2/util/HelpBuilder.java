/*
 * Produces HTML help pages from the component and function metadata of a palette. The
 * PaletteManager is either supplied by the caller or built by getManager from a builder
 * configuration, a palette definition and a directory of part jars. buildListIndexHtml and the
 * connection builders fill JarInfo2Html templates, while buildAllHtml joins the bodies of the
 * individual help files into one page. The encoding and the optional HelpFileFinder are read at
 * build time, so they must be set before a build method is called.
 */
package com.pelvonia.asteria.flowbuilder2.util;

import com.pelvonia.asteria.flowbuilder2.base.BaseObjectMetaData;
import com.pelvonia.asteria.flowbuilder2.base.MetaDataParser;
import com.pelvonia.asteria.flowbuilder2.component.ComponentManager;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.component.ComponentPropertyFactory;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.event.ParserEvent;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.function.FunctionManager;
import com.pelvonia.asteria.flowbuilder2.function.FunctionMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.function.FunctionPropertyFactory;
import com.pelvonia.asteria.flowbuilder2.palette.Palette;
import com.pelvonia.asteria.flowbuilder2.palette.PaletteManager;
import com.pelvonia.asteria.flowbuilder2.palette.PaletteParser;
import com.pelvonia.asteria.flowbuilder2.palette.PartsTab;
import com.pelvonia.asteria.flowbuilder2.property.PropertyFactory;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowengine2.jar.FlowJarFile;
import com.pelvonia.asteria.flowengine2.jar.JarInfo;
import com.pelvonia.asteria.flowengine2.jar.JarInfo2Html;
import com.pelvonia.asteria.flowengine2.util.HelpUtil;
import com.pelvonia.asteria.util.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;

import org.w3c.dom.Element;

public class HelpBuilder
{
	private PaletteManager _manager;


	// configuration
	private String _encoding = "utf-8";
	/**
	 * When set, the finder maps each metadata help file to the file actually read. When null, the
	 * metadata's own file is used.
	 */
	private HelpFileFinder _finder = null;

	public HelpBuilder(String lang, File flowbuilderConf, File paletteDefine, File jarDir)
		throws Exception
	{
		// Parses the configuration and jars right away, so a malformed input fails the
		// constructor.
		_manager = getManager(lang, flowbuilderConf, paletteDefine, jarDir);
	}

	public HelpBuilder(PaletteManager manager)
	{
		_manager = manager;
	}

	public void setEncoding(String encoding)
	{
		_encoding = encoding;
	}

	public String getEncoding()
	{
		return _encoding;
	}

	public void setHelpFileFinder(HelpFileFinder finder)
	{
		_finder = finder;
	}

	public HelpFileFinder getHelpFileFinder()
	{
		return _finder;
	}

	protected PaletteManager getManager(final String lang,
										File flowbuilderConf, File paletteDefine, final File jarDir)
		throws Exception
	{
		// Warnings and errors from every parser are ignored, so bad definitions are skipped
		// without notice.
		final ParserListener pl = new ParserListener()
		{
			@Override
			public void onWarning(ParserEvent e)
			{
			}
			@Override
			public void onError(ParserEvent e)
			{
			}
		};
		// The relative path resolves against the process's working directory, and the folder is
		// removed in the finally block even when parsing fails.
		File workDir = new File("_help_work");
		PaletteManager mgr = new PaletteManager();
		try
		{
			workDir.mkdirs();

			ConfigurationParser configParser = new ConfigurationParser(flowbuilderConf.getParentFile());
			configParser.addParserListener(pl);
			configParser.parse(flowbuilderConf);

			File[] jars = jarDir.listFiles(new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String name)
				{
					return name.endsWith(".jar");
				}
			});
			// One buffer is reused for every entry that writeFile copies.
			byte[] buf = new byte[4096];
			for (int i = 0; i < jars.length; ++i)
			{
				File fjar = jars[i];
				String filename = fjar.getName();
				// Keeps the jar name up to its first '-': mail-core.jar yields mail.xsc and
				// mail.xmf. Jars sharing a prefix overwrite each other's files, and a name with no
				// '-' throws StringIndexOutOfBoundsException.
				filename = filename.substring(0, filename.indexOf("-"));
				FlowJarFile jar = new FlowJarFile(fjar);
				JarEntry ent = jar.getXSCEntry(lang);
				if (ent != null)
				{
					writeFile(buf, jar, ent, new File(workDir, filename + ".xsc"));
				}
				ent = jar.getXMFEntry(lang);
				if (ent != null)
				{
					writeFile(buf, jar, ent, new File(workDir, filename + ".xmf"));
				}
			}

			// These static defaults come from the configuration and are set before the extracted
			// metadata is parsed below.
			StreamMetaData.setInstanceMap(configParser.getStreamMap());

			Project.setDefaultMetaData(configParser.getProjectMetaData());
			FunctionLib.setDefaultMetaData(configParser.getFunctionLibMetaData());

			ComponentManager cmpMgr = new ComponentManager();
			ComponentParserIgnorePropertyListener componentParser = new ComponentParserIgnorePropertyListener(new ComponentPropertyFactory(configParser.getChoiceItemMap()));
			componentParser.addParserListener(pl);

			FunctionManager fMgr = new FunctionManager();
			FunctionMetaDataParser functionParser = new FunctionMetaDataParser(new FunctionPropertyFactory(configParser.getChoiceItemMap()));
			functionParser.addParserListener(pl);

			// Each extracted .xsc/.xmf file is sent to the component or function parser registered
			// under "Component" or "Function", which fills cmpMgr or fMgr.
			MetaDataParser parser = new MetaDataParser();
			parser.addParser("Component", cmpMgr, componentParser);
			parser.addParser("Function", fMgr, functionParser);
			for (File conf : workDir.listFiles())
			{
				parser.parse(conf);
			}

			mgr.addObjectManager(cmpMgr);
			mgr.addObjectManager(fMgr);

			// The palette is parsed last because it refers to parts already loaded into the
			// managers added to mgr.
			PaletteParser platteparser = new PaletteParser(mgr);
			platteparser.addParserListener(pl);
			platteparser.parse(paletteDefine);
		}
		finally
		{
			FileUtil.deleteRecursive(workDir);
		}

		return mgr;
	}

	/**
	 *
	 * @param buf byte buffer
	 * @param jar jar file
	 * @param entry jar entry
	 * @param out output file
	 * @throws IOException IOException
	 */
	protected void writeFile(byte[] buf, FlowJarFile jar, JarEntry entry, File out)
		throws IOException
	{
		File parent = out.getParentFile();
		// Missing parent directories are created first so that FileOutputStream can open the file.
		if (parent != null && parent.exists() == false)
		{
			parent.mkdirs();
		}

		// The nested finally blocks close the output stream before the input stream, even if the
		// copy throws.
		InputStream is = jar.getInputStream(entry);
		try
		{
			OutputStream os = new FileOutputStream(out);
			try
			{
				for (int n = is.read(buf); n != -1; n = is.read(buf))
				{
					os.write(buf, 0, n);
				}
			}
			finally
			{
				os.close();
			}
		}
		finally
		{
			is.close();
		}
	}

	public void buildListIndexHtml(String type, File templateFile, File outputFile)
		throws Exception
	{
		JarInfo2Html gen = new JarInfo2Html(templateFile, _encoding);

		Palette palette = _manager.getPalette(type);
		Iterator it = palette.getPartsTabs();
		while (it.hasNext())
		{
			PartsTab tab = (PartsTab)it.next();
			// Tabs whose visibility value is 3 are left out here, as in buildAllHtml.
			if (tab.getVisible() == 3)
			{
				continue;
			}
			Iterator it2 = tab.getObjects();
			while (it2.hasNext())
			{
				BaseObjectMetaData meta = (BaseObjectMetaData)it2.next();
				JarInfo.ItemInfo item = new JarInfo.ItemInfo(tab.getName(), meta.getName(), meta.getTooltip());
				item.setDisplayName(meta.getDisplayName());
				item.setIcon(meta.getDefaultIcon());

				gen.addItemInfo(type, item);
			}
		}

		gen.generate(outputFile);
	}

	public void buildConnectionListHtml(List<HelpUtil.ConnectionInfo> connectionInfoList, File templateFile, File outputFile)
		throws Exception
	{
		JarInfo2Html gen = new JarInfo2Html(templateFile, _encoding);
		gen.setConnectionInfoList(connectionInfoList);
		gen.generate(outputFile);
	}

	public void buildMcHtml(List<HelpUtil.ConnectionInfo> connectionInfoList, Map<String, String> connectionBodyMap, File templateFile, File outputFile)
	throws Exception
	{
		JarInfo2Html gen = new JarInfo2Html(templateFile, _encoding);
		gen.setConnectionInfoList(connectionInfoList);
		gen.setConnectionBodyMap(connectionBodyMap);
		gen.generate(outputFile);
	}

	public void buildAllHtml(String type, File outputFile)
	{
		// Only the "Component" type, in any letter case, gets start components and a
		// ComponentManager; for any other type cmgr stays null and is never used.
		final boolean bComponent = "Component".equalsIgnoreCase(type);
		Palette palette = _manager.getPalette(type);

		ComponentManager cmgr = null;
		if (bComponent)
		{
			cmgr = (ComponentManager)_manager.getObjectManager(type);
		}
		try
		{
			PrintStream out = new PrintStream(outputFile, _encoding);
			try
			{
				// bFirst stays true until one help file has been copied. That first copy also
				// emits the page head up to <body> and its tab heading. Start components come
				// first under UI.LABEL_START_TAB.
				boolean bFirst = true;

				if (bComponent)
				{
					BaseObjectMetaData[] starts = cmgr.getStartComponents();
					for (int i = 0; i < starts.length; ++i)
					{
						 if (processMakeAll(UI.LABEL_START_TAB, starts[i], out, bFirst))
						 {
							 bFirst = false;
						 }
					}
				}

				Iterator it = palette.getPartsTabs();
				while (it.hasNext())
				{
					PartsTab tab = (PartsTab)it.next();
					if (tab.getVisible() == 3)
					{
						continue;
					}
					// After the head has been written, each visible tab gets an h1 heading before
					// its parts, even if none of them has a usable help file.
					if (bFirst == false)
					{
						out.println("<h1>" + tab.getName() + "</h1>");
					}
					Iterator it2 = tab.getObjects();
					while (it2.hasNext())
					{
						BaseObjectMetaData meta = (BaseObjectMetaData)it2.next();
						if (processMakeAll(tab.getName(), meta, out, bFirst))
						{
							bFirst = false;
						}
					}
				}
				out.println("</body>\n</html>");
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			// Open and write failures are printed and not rethrown, so the caller cannot tell
			// whether the output file is complete.
			e.printStackTrace();
		}
	}

	private boolean processMakeAll(String tabName, BaseObjectMetaData meta, PrintStream out, boolean bFirst)
		throws IOException
	{
		File helpFile = meta.getHelpFile();
		if (_finder != null)
		{
			// The finder's result is used directly, so it must not return null.
			helpFile = _finder.find(helpFile);
		}
		if (helpFile.exists() == false)
		{
			return false;
		}

		// Help files are always decoded as UTF-8. _encoding governs only the PrintStream that
		// writes the result.
		String text = new String(FileUtil.readFile(helpFile), "utf-8");
		int idx1 = text.indexOf("<body>");
		int idx2 = text.lastIndexOf("</body>");
		if (idx1 != -1 && idx2 != -1)
		{
			if (bFirst)
			{
				// idx1 + 6 moves past the six characters of "<body>", so the head is copied
				// through the opening tag.
				out.println(text.substring(0, idx1 + 6));
				out.println("<h1>" + tabName + "</h1>");
			}
			// Only the text between the first <body> and the last </body> is copied. A file
			// lacking either tag adds nothing and returns false.
			String content = text.substring(idx1 + 6, idx2);
			out.println(content);
			out.println("<p></p>");
			return true;
		}
		return false;
	}

	/**
	 * An inner parser that leaves processPropertyListener empty, so property-listener definitions
	 * are not processed while help metadata is loaded.
	 */
	class ComponentParserIgnorePropertyListener extends ComponentMetaDataParser
	{
		public ComponentParserIgnorePropertyListener(PropertyFactory f)
		{
			super(f);
		}
		@Override
		protected void processPropertyListener(BaseObjectMetaData meta, Element el)
		{
		}
	}

	/**
	 * Lets callers point help lookups at another location before the existence check in
	 * processMakeAll.
	 */
	public interface HelpFileFinder
	{
		public File find(File f);
	}



}
