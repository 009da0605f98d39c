package com.pelvonia.asteria.flowbuilder2.util;

import java.io.File;
import java.util.Locale;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Base of the Ant tasks that build help pages outside the designer. It holds the settings shared
 * by those tasks and makes the HelpBuilder from the builder configuration, the palette definition
 * and the library directory, for the language given.
 */
public abstract class AbstractHelpMakeTask extends Task
{
	private String _encoding = null;
	private String _type = null;
	private File _libDir = null;
	private File _paletteDefine = null;
	private File _builderConf = null;
	private File _destFile = null;
	private String _lang = null;
	private String _country = null;

	public void setEncoding(String encoding) { _encoding = encoding; }
	public void setType(String type) { _type = type; }
	public String getType() { return _type; }
	public void setLibDir(File dir) { _libDir = dir; }
	public void setPaletteDefine(File f) { _paletteDefine = f; }
	public void setBuilderConf(File f) { _builderConf = f; }
	public void setDestFile(File f) { _destFile = f; }
	public File getDestFile() { return _destFile; }
	public void setLang(String lang) { _lang = lang; }
	public void setCountry(String country) { _country = country; }

	/**
	 * The default locale is set from lang and country first, so resources read while building
	 * are in that language.
	 */
	@Override
	public void execute() throws BuildException
	{
		if (_lang != null)
		{
			Locale.setDefault(new Locale(_lang, _country == null ? "" : _country));
		}
		doExecute();
	}

	protected abstract void doExecute() throws BuildException;

	protected HelpBuilder getBuilder() throws Exception
	{
		HelpBuilder builder = new HelpBuilder(_lang, _builderConf, _paletteDefine, _libDir);
		if (_encoding != null)
		{
			builder.setEncoding(_encoding);
		}
		return builder;
	}
}
