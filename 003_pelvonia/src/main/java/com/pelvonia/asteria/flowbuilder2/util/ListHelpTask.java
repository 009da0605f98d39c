/*
 * Ant task that writes the palette listing page. doExecute takes its HelpBuilder from
 * AbstractHelpMakeTask and passes the configured type, template and destination file to
 * buildListIndexHtml. Any failure is printed and rethrown as a BuildException so the build stops.
 */
package com.pelvonia.asteria.flowbuilder2.util;

import java.io.File;

import org.apache.tools.ant.BuildException;

public class ListHelpTask extends AbstractHelpMakeTask
{
	private File _template = null;

	public ListHelpTask()
	{
	}

	public void setTemplate(File temp)
	{
		_template = temp;
	}

	@Override
	protected void doExecute() throws BuildException
	{
		try
		{
			HelpBuilder builder = getBuilder();
			builder.buildListIndexHtml(getType(), _template, getDestFile());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new BuildException(e);
		}
	}

	public static void main(String[] args) throws Exception
	{
		ListHelpTask task = new ListHelpTask();
		// Arguments are positional: template, encoding, type, library directory, palette
		// definition, builder configuration, destination and language. A ninth argument, if
		// present, sets the country.
		task.setTemplate(new File(args[0]));
		task.setEncoding(args[1]);
		task.setType(args[2]);
		task.setLibDir(new File(args[3]));
		task.setPaletteDefine(new File(args[4]));
		task.setBuilderConf(new File(args[5]));
		task.setDestFile(new File(args[6]));
		task.setLang(args[7]);
		if (args.length > 8)
		{
			task.setCountry(args[8]);
		}
		task.doExecute();
	}


}
