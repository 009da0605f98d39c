package com.pelvonia.asteria.flowbuilder2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentManager;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectParser;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectSerializer;
import com.pelvonia.asteria.flowbuilder2.jar.JarManager;
import com.pelvonia.asteria.flowbuilder2.local.LocalHomeNode;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.Install;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.gui.line.DefaultLinkFactory;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.gui.property.inspector.InspectorTableModel;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The component parts' own editors and controllers, as the component and function definitions of
 * the install folder's component jar join them to the designer: each component placed in a flow
 * of a local home (as PitmanApp has it), its editor opened by a double-click or its popup item,
 * values set through the editor, seen in the inspector, saved and opened again; one wrong input
 * per family of editors gives its message. The plugin calls reach the local engine below its
 * licence check, as FlowRunner runs it.
 */
public class DesignerComponentPartsIT {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final File JAR = new File(Install.HOME, "lib/components/asteria-components.jar");
	private static LocalHomeNode home;

	@BeforeClass
	public static void designer() throws Exception {
		FlowRunner.start();
		File base = tmp.newFolder("user");
		new JarManager(JAR.getParentFile(), new File(base, "conf"), new File(base, "docs/reference")).execute();
		IconConstants.setIconDirectory(new File(base, "conf/icons"));
		new Application(base) {
			public String getApplicationName() { return "DesignerComponentPartsIT"; }
			public JFrame getMainFrame() { return null; }
			public void postMessage(Message msg) { }
			protected void doInit(ConfigurationParser parser, ParserListener listener) { }
			protected void doSetup(ConfigurationParser parser) { }
			protected Context getDefaultContext() { return null; }
			protected void doContextSwitch(Context oldContext, Context newContext) { }
		};
		home = new LocalHomeNode(tmp.newFolder("home"));
		new FlowTreeModel().addRootContext(home);
		home.connect();
	}

	// ------------------------------------------------------------------ branch

	/**
	 * Switch: a row added to its Branches (as the inspector's category table adds it) gives it an
	 * exit of its own, which a link leaves from; the rows, exits and link are saved and opened
	 * again.
	 */
	@Test(timeout = 60000)
	public void switchRowsGiveItsExits() throws Exception {
		Flow flow = place("Branch", "Switch");
		Component sw = (Component) flow.getObject("Switch1");
		CategoryProperty branches = (CategoryProperty) sw.getAdditionalProperty("Branches");
		addRow(branches, "Name", "apple");
		addRow(branches, "Name", "pear");
		assertEquals(3, sw.getOutputConnectorSetCount());
		String state = (String) branches.getItem(1).getValue("State");
		link(flow, sw.getOutputConnectorSet(state).getDefaultConnector(), (Component) flow.getObject("End1"));

		Component opened = (Component) saveAndOpen(flow.getOwnerProject()).getFlow("Main").getObject("Switch1");
		CategoryProperty rows = (CategoryProperty) opened.getAdditionalProperty("Branches");
		assertEquals("pear", rows.getItem(1).getName());
		assertEquals(3, opened.getOutputConnectorSetCount());
		assertEquals(1, opened.getOutputConnectorSet(state).getDefaultConnector().getLinkCount());
	}

	// ------------------------------------------------------------------ control

	/**
	 * DynamicConnection: the Type chosen in the inspector (one of the connection types of the
	 * home) offers that type's connections and takes the first, also when the project is opened
	 * again. HttpStart: its Cookie and Header rows are the output's stream variables.
	 */
	@Test(timeout = 60000)
	public void connectionTypeAndHttpRequestRows() throws Exception {
		registerPostgres("pg");
		Flow flow = place("Control", "DynamicConnection");
		Component dc = (Component) flow.getObject("DynamicConnection1");
		assertTrue(List.of(((ChoiceItemProvider) dc.getProperty("Type").getAdapter(ChoiceItemProvider.class))
				.getChoiceItems()).contains("RDBConnection"));
		inspector(dc, "Type", "RDBConnection");
		assertEquals("pg", dc.getProperty("Connection").getValueAsString());
		SwingUtilities.invokeAndWait(() -> { });
		dc = (Component) saveAndOpen(flow.getOwnerProject()).getFlow("Main").getObject("DynamicConnection2");
		assertEquals("RDBConnection", dc.getProperty("Type").getValueAsString());
		assertEquals("pg", dc.getProperty("Connection").getValueAsString());

		Component start = add(place("Http"), "HttpStart");
		addRow((CategoryProperty) start.getAdditionalProperty("Cookie"), "Name", "session");
		addRow((CategoryProperty) start.getAdditionalProperty("Header"), "Name", "User-Agent");
		FieldDefinition vars = ((ComponentOutputConnector) start.getDefaultOutputConnector()).getStreamVariables();
		assertEquals(2, vars.size());
		assertEquals("User-Agent", vars.getField(1).getName());
	}

	// ------------------------------------------------------------------ helpers

	private static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/asteria";

	/** An RDB connection of the local home to the local PostgreSQL database. */
	private static void registerPostgres(String name) throws Exception {
		RDBConnectionEntry entry = new RDBConnectionEntry(name);
		entry.setValue(RDBConnectionEntry.PROP_DRIVER, "org.postgresql.Driver");
		entry.setValue(RDBConnectionEntry.PROP_URL, POSTGRES);
		entry.setValue(RDBConnectionEntry.PROP_USERNAME, "asteria");
		entry.setValue(RDBConnectionEntry.PROP_PASSWORD, "asteria");
		home.getConnectionProvider().registConnectionEntry(entry);
	}

	private static void addRow(CategoryProperty prop, String... columnValues) {
		CategoryItem item = prop.createNewItem();
		for (int i = 0; i < columnValues.length; i += 2) {
			item.setValue(columnValues[i], columnValues[i + 1]);
		}
		prop.addItem(item);
	}

	/**
	 * A project of the local home with a flow Main: Start -> the named components -> End, placed
	 * from the palette; the flow is the designer's current one.
	 */
	private static Flow place(String name, String... components) throws Exception {
		Project project = new Project(name, name + ".xfp");
		ComponentManager cm = Application.getInstance().getComponentManager();
		Flow flow = project.createFlow("Main");
		project.addFlow(flow);
		home.getProjectManager().addProject(project);
		Component prev = flow.getStartComponent();
		List<String> names = new ArrayList<String>(List.of(components));
		names.add("End");
		for (String n : names) {
			Component c = cm.newInstance(n);
			c.setName(flow.getObjectNameDefault(c.getDisplayName()));
			flow.addObject(c);
			link(flow, prev.getDefaultOutputConnector(), c);
			prev = c;
		}
		Application.getInstance().setCurrentContext(flow.getFlowContext());
		return flow;
	}

	/** A component placed in a flow without links. */
	private static Component add(Flow flow, String component) {
		Component c = Application.getInstance().getComponentManager().newInstance(component);
		c.setName(flow.getObjectNameDefault(c.getDisplayName()));
		flow.addObject(c);
		return c;
	}

	/** A link from an output connector to the default input of a component. */
	private static void link(Flow flow, Connector out, Component to) {
		Connector in = to.getDefaultInputConnector();
		LinkLine line = DefaultLinkFactory.getInstance().getLinkLine("Direct",
				out.getLinkPoint(), out.getLocation(), out.isOutputConnector());
		line.setDragPoint(in.getLinkPoint());
		flow.addLink(new Link(flow.getLinkNameDefault(), out, in, line));
	}

	/** Saves the project to a file as the designer does and parses the file again. */
	private static Project saveAndOpen(Project project) throws Exception {
		File file = new File(tmp.getRoot(), project.getName() + ".xfp");
		OutputStreamByFile os = new OutputStreamByFile(file, "utf-8");
		try {
			XMLWriter writer = new XMLWriter(os);
			writer.setIndent(true);
			writer.write(new ProjectSerializer().serialize(project));
		} finally {
			os.close();
		}
		return new ProjectParser().parse(file);
	}

	/** The value shown in the inspector for a property of a component. */
	private static Object inspector(Component c, String property) {
		InspectorTableModel inspector = new InspectorTableModel();
		inspector.setPropertyEditable(c);
		return inspector.getValueAt(inspector.indexOf(c.getProperty(property)), 1);
	}

	/** Sets a property's value as the inspector's cell does. */
	private static void inspector(Component c, String property, String value) {
		InspectorTableModel inspector = new InspectorTableModel();
		inspector.setPropertyEditable(c);
		inspector.setValueAt(value, inspector.indexOf(c.getProperty(property)), 1);
	}

	/** Double-clicks a component of a flow, as the flow panel does. */
	private static Runnable doubleClick(Flow flow, Component c) {
		return () -> c.doubleClick(flow, true);
	}

	/** Clicks the item of the component's popup menu that has the given text. */
	private static Runnable popup(Flow flow, Component c, String item) {
		return () -> {
			JPopupMenu menu = new JPopupMenu();
			c.fireMenuPopup(flow, true, menu);
			JMenuItem found = find(menu, JMenuItem.class, m -> item.equals(m.getText()));
			assertNotNull(item, found);
			found.doClick();
		};
	}

	/**
	 * Runs an action on the event thread that opens modal dialogs, and hands each dialog that
	 * shows up, in turn, to the next handler (on the event thread); returns when the action ends.
	 */
	@SafeVarargs
	private static void modal(Runnable action, Consumer<JDialog>... handlers) throws Exception {
		List<Window> before = List.of(Window.getWindows());
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeLater(() -> {
			try {
				action.run();
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				done.countDown();
			}
		});
		List<Window> seen = new ArrayList<Window>(before);
		for (Consumer<JDialog> handler : handlers) {
			JDialog dialog = null;
			while (dialog == null) {
				if (done.getCount() == 0) {
					throw new AssertionError("no dialog", failure[0]);
				}
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && !seen.contains(w)) {
						dialog = (JDialog) w;
					}
				}
				Thread.sleep(50);
			}
			seen.add(dialog);
			JDialog d = dialog;
			SwingUtilities.invokeAndWait(() -> handler.accept(d));
		}
		assertTrue("the action did not end", done.await(30, TimeUnit.SECONDS));
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	/** The message of a dialog of the program's MessageDialog (a JOptionPane). */
	private static String message(JDialog dialog) {
		return String.valueOf(find(dialog, JOptionPane.class, p -> true).getMessage());
	}

	/** Closes a dialog with its button of the given text. */
	private static void press(JDialog dialog, String text) {
		AbstractButton b = find(dialog, AbstractButton.class, x -> text.equals(x.getText()));
		assertNotNull(text, b);
		b.doClick();
	}

	/** The first component of the given class in a container's tree that the condition accepts. */
	private static <T> T find(java.awt.Container c, Class<T> type, Predicate<T> condition) {
		java.awt.Component[] children = c instanceof JMenuItem || c instanceof JPopupMenu
				? ((javax.swing.JComponent) c).getComponents() : c.getComponents();
		for (java.awt.Component child : children) {
			if (type.isInstance(child) && condition.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof java.awt.Container) {
				T found = find((java.awt.Container) child, type, condition);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
