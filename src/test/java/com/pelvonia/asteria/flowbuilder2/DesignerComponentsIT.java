package com.pelvonia.asteria.flowbuilder2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentManager;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMetaData;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectParser;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectSerializer;
import com.pelvonia.asteria.flowbuilder2.jar.JarManager;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.testutil.Install;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.gui.line.DefaultLinkFactory;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The designer's components from the install folder's component jar: its definitions, extracted
 * and parsed as the designer starts (JarManager, ComponentMetaDataParser), and a flow Start ->
 * a palette component -> End built with the designer's model, saved and opened again.
 */
public class DesignerComponentsIT {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final File JAR = new File(Install.HOME, "lib/components/asteria-components.jar");
	private static final List<Message> messages = new ArrayList<Message>();

	@BeforeClass
	public static void designer() throws Exception {
		File base = tmp.newFolder("user");
		// the component jars of the install folder, as the designer extracts them on start
		new JarManager(JAR.getParentFile(), new File(base, "conf"), new File(base, "docs/reference")).execute();
		new Application(base) {
			public String getApplicationName() { return "DesignerComponentsIT"; }
			public JFrame getMainFrame() { return null; }
			public void postMessage(Message msg) { messages.add(msg); }
			protected void doInit(ConfigurationParser parser, ParserListener listener) { }
			protected void doSetup(ConfigurationParser parser) { }
			protected Context getDefaultContext() { return null; }
			protected void doContextSwitch(Context oldContext, Context newContext) { }
		};
	}

	/** The component names of the jar's definition, in order, as often as they are defined. */
	private static List<String> definedNames() throws Exception {
		List<String> names = new ArrayList<String>();
		try (JarFile jar = new JarFile(JAR)) {
			String xml = new String(jar.getInputStream(jar.getEntry("META-INF/asteria/en/ComponentDefine.xconf")).readAllBytes(), "UTF-8");
			Matcher m = Pattern.compile("<Component name=\"([^\"]*)\"").matcher(xml);
			while (m.find()) {
				names.add(m.group(1));
			}
		}
		return names;
	}

	/**
	 * Every component of the jar is registered in the designer. The only refusals are the second
	 * definitions of a name that two engine classes share (message 2003, name already exists).
	 */
	@Test
	public void everyComponentParses() throws Exception {
		ComponentManager cm = Application.getInstance().getComponentManager();
		List<String> missing = new ArrayList<String>();
		Set<String> seen = new HashSet<String>();
		Set<String> expected = new TreeSet<String>();
		for (String name : definedNames()) {
			if (cm.getMetaData(name) == null) {
				missing.add(name);
			}
			if (!seen.add(name)) {
				expected.add(BuilderInfo.getInstance().getFormatString(2003, "Component", name, null));
			}
		}
		Set<String> errors = new TreeSet<String>();
		for (Message m : messages) {
			if (m.getType() == Message.ERROR) {
				errors.add(m.getMessage());
			}
		}
		assertTrue("not registered: " + missing, missing.isEmpty());
		assertEquals(expected, errors);

		ComponentMetaData start = (ComponentMetaData) cm.getMetaData("Start");
		assertTrue(start.isStart());
		assertNull(start.getInputConnectorSet());
		assertEquals(1, start.getOutputConnectorSetCount());
		ComponentMetaData sleep = (ComponentMetaData) cm.getMetaData("Sleep");
		assertNotNull(sleep.getInputConnectorSet());
		assertEquals(1, sleep.getOutputConnectorSetCount());
		ComponentMetaData end = (ComponentMetaData) cm.getMetaData("End");
		assertTrue(end.isEnd());
		assertEquals(0, end.getOutputConnectorSetCount());
	}

	@Test
	public void flowStartComponentEndSavedAndOpened() throws Exception {
		ComponentManager cm = Application.getInstance().getComponentManager();
		
		File file = new File(tmp.getRoot(), "P.xfp");
		Project project = new Project("P", file.getPath());
		Flow flow = project.createFlow("Main");
		project.addFlow(flow);

		Component prev = flow.getStartComponent();
		for (String name : new String[] { "Sleep", "End" }) {
			Component c = cm.newInstance(name);
			c.setName(flow.getObjectNameDefault(c.getDisplayName()));
			flow.addObject(c);
			link(flow, prev, c);
			prev = c;
		}

		OutputStreamByFile os = new OutputStreamByFile(file, "utf-8");
		try {
			XMLWriter writer = new XMLWriter(os);
			writer.setIndent(true);
			writer.write(new ProjectSerializer().serialize(project));
		} finally {
			os.close();
		}

		Project opened = new ProjectParser().parse(file);
		Flow main = opened.getFlow("Main");
		assertNotNull(main);
		assertEquals(3, main.getObjectCount());
		assertEquals(2, main.getLinkCount());
		assertEquals("Sleep", ((Component) main.getObject("Sleep1")).getMetaData().getName());
		assertTrue(((Component) main.getObject("End1")).isEnd());
	}

	/**
	 * A link from the default output of one component to the default input of the next, drawn as
	 * the designer's default straight line (its grid panel needs a screen).
	 */
	private static void link(Flow flow, Component from, Component to) {
		Connector out = from.getDefaultOutputConnector();
		Connector in = to.getDefaultInputConnector();
		LinkLine line = DefaultLinkFactory.getInstance().getLinkLine("Direct",
				out.getLinkPoint(), out.getLocation(), out.isOutputConnector());
		line.setDragPoint(in.getLinkPoint());
		flow.addLink(new Link(flow.getLinkNameDefault(), out, in, line));
	}
}
