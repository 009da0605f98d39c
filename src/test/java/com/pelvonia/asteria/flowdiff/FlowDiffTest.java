package com.pelvonia.asteria.flowdiff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectContext;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectParser;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.specs.SpecBuilder;
import com.pelvonia.asteria.flowbuilder2.specs.SpecOption;
import com.pelvonia.asteria.flowdiff.context.DiffContext;
import com.pelvonia.asteria.flowdiff.diff.BaseHolderDiff;
import com.pelvonia.asteria.flowdiff.diff.BaseObjectDiff;
import com.pelvonia.asteria.flowdiff.diff.FlowMergeDiff;
import com.pelvonia.asteria.flowdiff.diff.MergeDiff;
import com.pelvonia.asteria.flowdiff.diff.ProjectDiff;
import com.pelvonia.asteria.gui.util.ClientPathManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The flow difference engine below DiffApp: two projects read by the designer's ProjectParser and
 * compared by ProjectDiff; MergeApp's merge of two projects (MergeDiff).
 */
public class FlowDiffTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** The designer's definitions of the two component types the flows use. */
	private static final String DEFINE =
		"<ComponentDefine xmlns='http://www.pelvonia.com/asteria/flowengine/definition'>"
		+ "<Component name='Start' type='start' category='Basic'><Output accept='ALL' count='-1'/></Component>"
		+ "<Component name='Echo' category='Basic'><Input accept='ALL' count='1'/><Output accept='ALL' count='-1'/>"
		+ "<Property name='Text' type='string'/></Component>"
		+ "</ComponentDefine>";

	@BeforeClass
	public static void definitions() throws Exception {
		File base = tmp.newFolder("user");
		File conf = new File(base, "conf");
		conf.mkdirs();
		Files.write(new File(conf, "test.xsc").toPath(), DEFINE.getBytes(StandardCharsets.UTF_8));
		// the designer's base as DiffApp and MergeApp start it (shipped settings, the definitions
		// of the conf folder), without a window
		new Application(base) {
			public String getApplicationName() { return "FlowDiffTest"; }
			public JFrame getMainFrame() { return null; }
			public void postMessage(Message msg) { }
			protected void doInit(ConfigurationParser parser, ParserListener listener) { }
			protected void doSetup(ConfigurationParser parser) { }
			protected Context getDefaultContext() { return null; }
			protected void doContextSwitch(Context oldContext, Context newContext) { }
		};
	}

	static File project(String name, String components) throws Exception {
		return project(name, components, "");
	}

	static File project(String name, String components, String moreFlows) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), ("<Project xmlns='http://www.pelvonia.com/asteria/flowengine'"
				+ " xmlns:fb='http://www.pelvonia.com/asteria/flowbuilder' name='P'>"
				+ "<Flow name='Main'>" + components + "</Flow>" + moreFlows + "</Project>").getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static String echo(String name, String text) {
		return "<Component name='" + name + "' type='Echo' fb:x='100' fb:y='10'><Property name='Text'>" + text
				+ "</Property></Component>";
	}

	@Test
	public void differencesOfTwoFlows() throws Exception {
		String start = "<Component name='Start1' type='Start' fb:x='10' fb:y='10'/>";
		Project p1 = new ProjectParser().parse(project("a.xfp", start + echo("Echo1", "hello") + echo("Echo2", "same")));
		Project p2 = new ProjectParser().parse(project("b.xfp", start + echo("Echo1", "bye") + echo("Echo2", "same") + echo("Echo3", "new")));

		ProjectDiff diff = new ProjectDiff(p1, p2);
		List<BaseHolderDiff> flows = diff.getChildList();
		assertEquals(1, flows.size());
		BaseHolderDiff flow = flows.get(0);
		assertTrue(flow.isModified());

		Map<String, BaseObjectDiff> byName = new HashMap<String, BaseObjectDiff>();
		for (BaseObjectDiff d : flow.getChildList()) {
			byName.put(d.getNewerName(), d);
		}
		assertTrue(byName.get("Echo1").isModified());
		assertFalse(byName.get("Echo2").isModified());
		assertTrue(byName.get("Echo3").isAdded());
		assertEquals(2, flow.getModifiedChildCount(true, true, true));
	}

	/**
	 * With DiffApp's Ignore Link on, as it starts, a component whose input comes from another
	 * component in the second version is modified; only links in another order are passed over.
	 */
	@Test
	public void changedLinkWithIgnoreLink() throws Exception {
		String components = "<Component name='Start1' type='Start' fb:x='10' fb:y='10'/>" + echo("Echo1", "same")
				+ echo("Echo2", "same") + "<Link name='L1'><Input name='Start1'/><Output name='Echo1'/><fb:Line/></Link>";
		Project p1 = new ProjectParser().parse(project("link1.xfp",
				components + "<Link name='L2'><Input name='Echo1'/><Output name='Echo2'/><fb:Line/></Link>"));
		Project p2 = new ProjectParser().parse(project("link2.xfp",
				components + "<Link name='L2'><Input name='Start1'/><Output name='Echo2'/><fb:Line/></Link>"));

		BaseHolderDiff flow = new ProjectDiff(p1, p2).getChildList().get(0);
		assertTrue(flow.isIgnoreLink());
		for (BaseObjectDiff d : flow.getChildList()) {
			if ("Echo2".equals(d.getNewerName())) {
				assertTrue(d.isModified());
				return;
			}
		}
		throw new AssertionError("no Echo2");
	}

	/**
	 * DiffApp's File > Output HTML (OutputFileAction's SpecBuilder) of two versions of a project as
	 * DiffFrame opens them, with the templates the first start copies to the user folder: the page
	 * of the differences names each flow's change and links the flow's page of each version.
	 */
	@Test
	public void outputHtmlOfTwoVersions() throws Exception {
		// the program's own user folder, where the spec builder reads its templates
		Application.copyShippedConf(ClientPathManager.getConfDir());
		String start = "<Component name='Start1' type='Start' fb:x='10' fb:y='10'/>";
		ProjectParser parser = new ProjectParser();
		Project p1 = parser.parse(project("v1.xfp", start + echo("Echo1", "hello")));
		Project p2 = parser.parse(project("v2.xfp", start + echo("Echo1", "bye"), "<Flow name='Extra'>" + start + "</Flow>"));
		DiffContext context = new DiffContext();
		for (Project p : new Project[] { p1, p2 }) {
			p.setBinderContext(new ProjectContext(context, p));
			p.getContext().setReadOnly(true);
		}
		File dir = tmp.newFolder("html");
		assertTrue(new SpecBuilder(dir, new SpecOption(false, false, false, false)).execute(new ProjectDiff(p1, p2)));

		String index = new String(Files.readAllBytes(new File(dir, "index.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(index, index.contains("src=\"diff.html\""));
		String diff = new String(Files.readAllBytes(new File(dir, "diff.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(diff, diff.contains("<td>Main</td><td>Modified</td><td><a href=\"project/old/F1.html\">Main</a></td><td><a href=\"project/new/F1.html\">Main</a></td>"));
		assertTrue(diff, diff.contains("<td>Extra</td><td>Added</td><td>&nbsp;</td><td><a href=\"project/new/F2.html\">Extra</a></td>"));
		String flow = new String(Files.readAllBytes(new File(dir, "project/new/F1.html").toPath()), StandardCharsets.UTF_8);
		assertTrue(flow, flow.contains("bye"));
	}

	/**
	 * MergeApp's merge as DiffFrame opens it: the merged project starts as the left one, a flow
	 * only on the right is merged into it, dropped and merged again, and the result is saved.
	 */
	@Test
	public void mergeOfTwoProjects() throws Exception {
		String start = "<Component name='Start1' type='Start' fb:x='10' fb:y='10'/>";
		File f1 = project("left.xfp", start + echo("Echo1", "hello"));
		File f2 = project("right.xfp", start + echo("Echo1", "bye"),
				"<Flow name='Extra'>" + start + echo("Echo9", "extra") + "</Flow>");
		File f3 = new File(tmp.getRoot(), "merged.xfp");

		ProjectParser parser = new ProjectParser();
		Project p1 = parser.parse(f1);
		Project p2 = parser.parse(f2);
		DiffContext context = new DiffContext();
		p1.setBinderContext(new ProjectContext(context, p1));
		p2.setBinderContext(new ProjectContext(context, p2));
		Project p3 = parser.parse(f1);
		p3.setFilePath(f3.getCanonicalPath());
		p3.setBinderContext(new ProjectContext(new HistoryContext(), p3));

		MergeDiff merge = new MergeDiff(p1, p2, p3);
		FlowMergeDiff extra = null;
		for (BaseHolderDiff d : merge.getChildList()) {
			if ("Extra".equals(d.getNewerName())) {
				extra = (FlowMergeDiff) d;
			}
		}
		assertTrue(extra.isAdded());
		assertEquals("Echo9", p3.getFlow("Extra").getObject("Echo9").getName());

		merge.deleteMergedFlow(extra);
		assertEquals(null, p3.getFlow("Extra"));
		merge.mergeFlow(extra);
		merge.saveMergedProject();

		Project saved = new ProjectParser().parse(f3);
		assertEquals(2, saved.getFlowCount());
		String xml = new String(Files.readAllBytes(f3.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("hello") && xml.contains("extra") && !xml.contains("bye"));
	}

	/**
	 * A flow merged in from the right project is renamed in after the compared projects are
	 * released, as DiffWorkspace does when another comparison is opened.
	 */
	@Test
	public void mergedFlowRenamedAfterTheComparedProjectsAreReleased() throws Exception {
		String start = "<Component name='Start1' type='Start' fb:x='10' fb:y='10'/>";
		File f1 = project("left2.xfp", start);
		ProjectParser parser = new ProjectParser();
		Project p1 = parser.parse(f1);
		Project p2 = parser.parse(project("right2.xfp", start, "<Flow name='Extra'>" + start + echo("Echo9", "extra") + "</Flow>"));
		DiffContext context = new DiffContext();
		p1.setBinderContext(new ProjectContext(context, p1));
		p2.setBinderContext(new ProjectContext(context, p2));
		Project p3 = parser.parse(f1);
		p3.setBinderContext(new ProjectContext(new HistoryContext(), p3));
		new MergeDiff(p1, p2, p3);
		p1.release();
		p2.release();

		p3.getFlow("Extra").getObject("Echo9").setName("Echo10");
		assertEquals("Echo10", p3.getFlow("Extra").getObject("Echo10").getName());
	}
}
