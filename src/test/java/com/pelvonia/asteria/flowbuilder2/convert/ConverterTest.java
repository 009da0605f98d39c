/*
 * Writes two old-namespace projects into a temporary input folder, runs the converter's main on
 * the input and output folders, and checks what it wrote. One project has a valid name and one
 * does not. The assertions read the converted project text and its variables file, parse the
 * result again with the designer's parser, and confirm that the invalid project produced no
 * output.
 */
package com.pelvonia.asteria.flowbuilder2.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowbuilder2.flow.ProjectParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Converter IN-DIR OUT-DIR: a folder of old flow projects (flowbuilder namespace) is converted
 * with the shipped conf/xfp-convert.xsl; a project with an invalid name is left out.
 */
public class ConverterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Template whose %s is filled with the project name by String.format. Filter1 sits at x=100,
	 * so its description is expected at 100 + 18 = 118.
	 */
	private static final String OLD =
		"<Project xmlns='http://www.pelvonia.com/asteria/flowbuilder' name='%s' created='Mon Jan 05 10:20:30 UTC 2004'>"
		+ "<Property name='CreatedVersion'>V3.1</Property>"
		+ "<External><Field name='Limit' type='Integer'/></External>"
		+ "<Flow name='Main' id='f1'>"
		+ "<Component name='Start1' type='Start' x='10' y='20'/>"
		+ "<Component name='Filter1' type='RecordFilter' x='100' y='20'>"
		+ "<Property name='Condition'>$project.Limit &gt; 3</Property>"
		+ "<Description x='0' y='0'><Property name='Text'>keeps big ones</Property></Description>"
		+ "</Component>"
		+ "<Link><Input name='Start1'/><Output name='Filter1'/></Link>"
		+ "</Flow></Project>";

	@Test
	public void convertsAFolderOfOldFlows() throws Exception {
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		Files.write(new File(in, "Orders.xfp").toPath(), String.format(OLD, "Orders").getBytes(StandardCharsets.UTF_8));
		// The project named "bad name?" is the one the converter must leave out.
		Files.write(new File(in, "Bad.xfp").toPath(), String.format(OLD, "bad name?").getBytes(StandardCharsets.UTF_8));

		Converter.main(new String[] { in.getPath(), out.getPath() });

		String xfp = new String(Files.readAllBytes(new File(out, "Orders.xfp").toPath()), StandardCharsets.UTF_8);
		assertTrue(xfp, xfp.contains("<fe:Project") && xfp.contains("<fe:Flow id=\"f1\" name=\"Main\">"));
		assertTrue(xfp, xfp.contains("fb:x=\"100\""));
		// The old created attribute is expected to be rewritten in this timestamp form.
		assertTrue(xfp, xfp.contains("fb:created=\"2004-01-05T10:20:30.000 UTC\""));
		// The CreatedVersion value "V3.1" is expected to lose its leading V.
		assertTrue(xfp, xfp.contains(">3.1</Property>"));
		// $project in conditions becomes the project's external variables
		assertTrue(xfp, xfp.contains("$exvar.Orders.Limit &gt; 3"));
		// the description is placed beside its component: x + 18
		assertTrue(xfp, xfp.contains("x=\"118\""));
		String xvar = new String(Files.readAllBytes(new File(out, "Orders.xvar").toPath()), StandardCharsets.UTF_8);
		assertTrue(xvar, xvar.contains("ExternalVariables") && xvar.contains("Limit"));

		// the designer reads the link back (named, with its line)
		assertEquals("Filter1", new ProjectParser().parse(new File(out, "Orders.xfp")).getFlow("Main").getLink("Link1")
				.getEndConnector().getOwnerObject().getName());

		assertFalse(new File(out, "Bad.xfp").exists());
		// The output folder holds exactly Orders.xfp and Orders.xvar, so the bad project left
		// neither file.
		assertEquals(2, out.list().length);
	}
}
