package com.pelvonia.asteria.flowbuilder2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentManager;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMetaData;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.plugin.SubFunctionController;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.MapperVariables;
import com.pelvonia.asteria.flowbuilder2.property.fixedlengthcategory.FixedLengthButton;
import com.pelvonia.asteria.flowbuilder2.property.xpath.XPathProperty;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldFixedLength;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowPanel;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectContext;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectParser;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectSerializer;
import com.pelvonia.asteria.flowbuilder2.jar.JarManager;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.function.FunctionManager;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperTableModel;
import com.pelvonia.asteria.flowbuilder2.plugin.DefaultInspectorAdapter;
import com.pelvonia.asteria.flowbuilder2.plugincall.connection.ConnectionAdapter;
import com.pelvonia.asteria.flowbuilder2.property.ChoiceProperty;
import com.pelvonia.asteria.flowbuilder2.property.ComponentNameProperty;
import com.pelvonia.asteria.flowbuilder2.property.ConditionProperty;
import com.pelvonia.asteria.flowbuilder2.property.PathResolverProperty;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.SQLBuilderProperty;
import com.pelvonia.asteria.flowbuilder2.compile.CompileStatus;
import com.pelvonia.asteria.flowbuilder2.compile.ProjectCompileHandler;
import com.pelvonia.asteria.flowbuilder2.execute.ExecuteDialog;
import com.pelvonia.asteria.flowbuilder2.local.LocalHomeNode;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowlibrary2.component.storage.FileSystemGetComponent;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.Install;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.gui.description.DescriptionEditor;
import com.pelvonia.gui.line.DefaultLinkFactory;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyDecorator;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.inspector.InspectorTableModel;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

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
		// the local engine first: it sets the data folder that the program's paths are read from
		FlowRunner.start();
		File base = tmp.newFolder("user");
		// the component jars of the install folder, as the designer extracts them on start
		new JarManager(JAR.getParentFile(), new File(base, "conf"), new File(base, "docs/reference")).execute();
		// their icons, which the designer looks up in its own user folder's conf
		IconConstants.setIconDirectory(new File(base, "conf/icons"));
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
			Matcher m = Pattern.compile("<Component [^>]*?name=\"([^\"]*)\"").matcher(xml);
			while (m.find()) {
				names.add(m.group(1));
			}
		}
		return names;
	}

	/**
	 * Every component and function of the jar is registered in the designer, each name defined
	 * once, with no refusal of a definition element (a plugin class that cannot be made, a property
	 * type, a name defined twice); each gets the default inspector for a double-click.
	 */
	@Test
	public void everyComponentParses() throws Exception {
		ComponentManager cm = Application.getInstance().getComponentManager();
		List<String> missing = new ArrayList<String>();
		Set<String> seen = new HashSet<String>();
		for (String name : definedNames()) {
			if (cm.getMetaData(name) == null) {
				missing.add(name);
			}
			assertTrue("defined twice: " + name, seen.add(name));
		}
		Set<String> errors = new TreeSet<String>();
		for (Message m : messages) {
			if (m.getType() == Message.ERROR) {
				errors.add(m.getMessage());
			}
		}
		assertTrue("not registered: " + missing, missing.isEmpty());
		assertEquals(new TreeSet<String>(), errors);
		assertNotNull(cm.newInstance("RDB(Get)").getBaseObjectListener(DefaultInspectorAdapter.class));
		assertNotNull(Application.getInstance().getFunctionManager().newInstance("CONST").getBaseObjectListener(DefaultInspectorAdapter.class));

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
		Flow main = saveAndOpen(place("P", "Sleep")).getFlow("Main");
		assertNotNull(main);
		assertEquals(3, main.getObjectCount());
		assertEquals(2, main.getLinkCount());
		assertEquals("Sleep", ((Component) main.getObject("Sleep1")).getMetaData().getName());
		assertTrue(((Component) main.getObject("End1")).isEnd());
	}

	/**
	 * A placed component has the properties of its definition (defaults, a choice's items); values
	 * set in the inspector are saved and opened again; a wrong number is refused with the
	 * property's own message.
	 */
	@Test
	public void componentPropertiesSetInInspectorSavedAndOpened() throws Exception {
		Project project = place("Q", "CSVFile(Get)");
		Component csv = (Component) project.getFlow("Main").getObject("CSVFile(Get)1");
		Property startRow = csv.getProperty("StartRow");
		Property separator = csv.getProperty("Separator");
		assertEquals(Long.valueOf(1), startRow.getValue());
		assertEquals(",", separator.getValue());
		assertEquals(Arrays.asList("<tab>", ",", "<space>", ";", "<none>"),
				Arrays.asList(((ChoiceProperty) ((PropertyDecorator) separator).getWrappedProperty()).getChoiceItems()));

		InspectorTableModel inspector = new InspectorTableModel();
		inspector.setPropertyEditable(csv);
		inspector.setValueAt("3", inspector.indexOf(startRow), 1);
		inspector.setValueAt(";", inspector.indexOf(separator), 1);
		try {
			startRow.setValueAsString("3x");
			fail();
		} catch (PropertyException e) {
			assertEquals("java.lang.NumberFormatException: For input string: \"3x\"", e.getMessage());
		}

		Component opened = (Component) saveAndOpen(project).getFlow("Main").getObject("CSVFile(Get)1");
		assertEquals(Long.valueOf(3), opened.getProperty("StartRow").getValue());
		assertEquals(";", opened.getProperty("Separator").getValue());
	}

	/**
	 * Choice's branch count set in the inspector gives it as many exits (its property listener
	 * from the definition), which are saved and opened again; a count of 0 is refused.
	 */
	@Test
	public void branchCountGivesChoiceItsExits() throws Exception {
		Project project = place("R", "Choice");
		Component choice = (Component) project.getFlow("Main").getObject("Choice1");
		Property count = choice.getProperty("BranchCount");
		assertEquals(1, choice.getOutputConnectorSetCount());

		InspectorTableModel inspector = new InspectorTableModel();
		inspector.setPropertyEditable(choice);
		inspector.setValueAt("3", inspector.indexOf(count), 1);
		inspector.setValueAt("0", inspector.indexOf(count), 1);
		assertEquals(Long.valueOf(3), count.getValue());
		assertEquals("3", choice.getOutputConnectorSet(2).getState());

		Component opened = (Component) saveAndOpen(project).getFlow("Main").getObject("Choice1");
		assertEquals(Long.valueOf(3), opened.getProperty("BranchCount").getValue());
		assertEquals(3, opened.getOutputConnectorSetCount());
		assertEquals("2", opened.getOutputConnectorSet(1).getState());
	}

	/**
	 * A double-click on a Mapper opens its mapping editor (FlowMapperController, joined by its
	 * definition) on the fields linked into it; the CONST and FORMATDATE placed there have their
	 * properties (FunctionDefine), whose values are saved and opened again.
	 */
	@Test
	public void mapperEditorAndFunctionPropertiesSavedAndOpened() throws Exception {
		Project project = place("M", "FileSystem(Get)", "Mapper");
		project.setBinderContext(new ProjectContext(new HistoryContext(), project));
		Flow main = project.getFlow("Main");
		Component get = (Component) main.getObject("FileSystem(Get)1");
		StreamDefinition csv = ((ComponentOutputConnector) get.getDefaultOutputConnector()).getStreamDefinition();
		csv.setStreamType(StreamType.CSV);
		csv.getFieldDefinition().add(new Field("fruit", FieldType.STRING));
		Component mapper = (Component) main.getObject("Mapper1");
		mapper.doubleClick(main, true);
		Mappings map = (Mappings) mapper.getAttribute(Mappings.KEY);
		assertSame(map.getContext(), Application.getInstance().getCurrentContext());
		assertTrue(map.getInputModel().toString(), indexOf(map.getInputModel(), "fruit") >= 0);

		FunctionManager fm = Application.getInstance().getFunctionManager();
		Function cnst = fm.newInstance("CONST");
		cnst.setName("CONST1");
		map.addObject(cnst);
		Function date = fm.newInstance("FORMATDATE");
		date.setName("FORMATDATE1");
		map.addObject(date);
		cnst.getProperty("Data").setValueAsString("pears");
		date.getProperty("Format").setValueAsString("yyyy-MM-dd");

		Mappings opened = (Mappings) ((Component) saveAndOpen(project).getFlow("Main").getObject("Mapper1")).getAttribute(Mappings.KEY);
		assertEquals("pears", opened.getObject("CONST1").getProperty("Data").getValueAsString());
		assertEquals("yyyy-MM-dd", opened.getObject("FORMATDATE1").getProperty("Format").getValueAsString());
	}

	/** The row of the mapper table model that shows the name, or -1. */
	private static int indexOf(MapperTableModel model, String name) {
		for (int i = 0; i < model.getRowCount(); i++) {
			if (name.equals(String.valueOf(model.getValueAt(i, 0)))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The designer's types and plugins that the definitions name: RecordFilter's condition, the
	 * file components' home choice, a LoopEnd offered the loop start before it, RDB(Get)'s SQL
	 * builder in its popup menu.
	 */
	@Test
	public void typedPropertiesAndPluginsOfTheDefinitions() throws Exception {
		Project project = place("T", "RecordLoop", "RecordFilter", "FileSystem(Get)", "RDB(Get)", "LoopEnd");
		project.setBinderContext(new ProjectContext(new HistoryContext(), project));
		Flow main = project.getFlow("Main");
		Application.getInstance().setCurrentContext(main.getFlowContext());
		assertTrue(naked(main, "RecordFilter1", "Condition") instanceof ConditionProperty);
		PathResolverProperty home = (PathResolverProperty) naked(main, "FileSystem(Get)1", "HomeDirectory");
		assertEquals("[Relative, ProjectOwner, ExecuteUser]", Arrays.toString(home.getChoiceItems()));
		assertTrue(home.isTargetProperty("FilePath"));
		assertEquals("[RecordLoop1]", Arrays.toString(((ComponentNameProperty) naked(main, "LoopEnd1", "LoopStart")).getChoiceItems()));

		Component rdb = (Component) main.getObject("RDB(Get)1");
		assertTrue(naked(main, "RDB(Get)1", "SQLBuilder") instanceof SQLBuilderProperty);
		assertNotNull(rdb.getBaseObjectListener(ConnectionAdapter.class));
		JPopupMenu menu = new JPopupMenu();
		rdb.fireMenuPopup(main, true, menu);
		List<String> items = new ArrayList<String>();
		for (java.awt.Component item : menu.getComponents()) {
			if (item instanceof JMenuItem) {
				items.add(((JMenuItem) item).getText());
			}
		}
		assertTrue(items.toString(), items.contains("SQL Builder..."));
	}

	/**
	 * The field lists (categories) of the definitions in the inspector: XMLUpdate's Insert rows
	 * with an XPath-typed TargetPath, FixedLength(Put)'s fields copied by its button from the
	 * fixed-length stream linked in, Mapper2's variables, one a stream variable of its output; all
	 * saved and opened again.
	 */
	@Test
	public void fieldListsEditedInTheInspectorSavedAndOpened() throws Exception {
		Project project = place("C", "XMLUpdate", "FixedLengthFile(Get)", "FixedLengthFile(Put)", "Mapper2");
		Flow main = project.getFlow("Main");
		Component update = (Component) main.getObject("XMLUpdate1");
		CategoryProperty insert = (CategoryProperty) update.getAdditionalProperty("Insert");
		assertTrue(PropertyUtil.getNakedProperty(insert.getProperty("TargetPath")) instanceof XPathProperty);
		CategoryItem row = insert.createNewItem();
		row.setValue("Name", "n1");
		row.setValue("TargetPath", "/order/item");
		insert.addItem(row);

		StreamDefinition fixed = ((ComponentOutputConnector) ((Component) main.getObject("FixedLengthFile(Get)1")).getDefaultOutputConnector()).getStreamDefinition();
		fixed.setStreamType(StreamType.FIXED_STRING);
		fixed.getFieldDefinition().add(new FieldFixedLength("code", FieldType.STRING, 0, 4, 0));
		fixed.getFieldDefinition().add(new FieldFixedLength("price", FieldType.INTEGER, 4, 6, 0));
		Component put = (Component) main.getObject("FixedLengthFile(Put)1");
		// its tab in the inspector, as the inspector makes it
		CategoryProperty fixedLength = (CategoryProperty) put.getAdditionalProperty("FixedLength");
		fixedLength.setUndoManager(new UndoManager());
		find((java.awt.Container) fixedLength.createEditorComponent(), FixedLengthButton.class, b -> b.isEnabled()).doClick();

		Component mapper = (Component) main.getObject("Mapper21");
		CategoryProperty vars = (CategoryProperty) mapper.getAdditionalProperty("Variables");
		assertTrue(vars instanceof MapperVariables);
		CategoryItem total = vars.createNewItem();
		total.setValue("Name", "total");
		vars.addItem(total);
		total.setValue("streamVariables", Boolean.TRUE);
		assertEquals("total", ((ComponentOutputConnector) mapper.getDefaultOutputConnector()).getStreamVariables().getField(0).getName());

		Flow opened = saveAndOpen(project).getFlow("Main");
		assertEquals("/order/item", ((CategoryProperty) ((Component) opened.getObject("XMLUpdate1")).getAdditionalProperty("Insert")).getItem(0).getValue("TargetPath"));
		CategoryProperty fields = (CategoryProperty) ((Component) opened.getObject("FixedLengthFile(Put)1")).getAdditionalProperty("FixedLength");
		assertEquals(2, fields.getRowCount());
		assertEquals("Integer", fields.getItem(1).getValue("Type"));
		assertEquals(Long.valueOf(6), fields.getItem(1).getValue("Length"));
		assertEquals(Boolean.TRUE, ((CategoryProperty) ((Component) opened.getObject("Mapper21")).getAdditionalProperty("Variables")).getItem(0).getValue("streamVariables"));
	}

	/**
	 * A SubFunction set to a function of a library (as a drop or the update menu sets it) takes its
	 * file, its variables as properties and its counts of inputs and outputs as ports.
	 */
	@Test
	public void subFunctionTakesTheLibraryFunction() throws Exception {
		FunctionLib lib = new FunctionLib("Lib", new File(tmp.getRoot(), "Lib.xmp").getPath());
		VariableDefinition vd = new VariableDefinition();
		vd.add(new Variable("rate", FieldType.INTEGER));
		CompositeFunction tax = lib.createFunction("Tax", vd);
		tax.setMaxInputCount(2);
		tax.setOutputCount(3);
		lib.addFunction(tax);
		Function sub = Application.getInstance().getFunctionManager().newInstance("SubFunction");
		assertNotNull(sub.getBaseObjectListener(SubFunctionController.class));

		sub.getProperty("FunctionName").setValue(tax, true);
		assertEquals(lib.getFilePath(), sub.getProperty("FilePath").getValue());
		assertNotNull(sub.getProperty("rate"));
		assertEquals(2, sub.getInputConnectorSet().getDefaultConnector().getAcceptLinkCount());
		assertEquals(3, sub.getOutputConnectorSet(0).getConnectorCount());
	}

	/** The Start's and HttpEnd's icons switch with their properties to icons the jar ships. */
	@Test
	public void iconControllersSwitchToShippedIcons() throws Exception {
		Component start = (Component) place("I").getFlow("Main").getObject("Start1");
		Component end = Application.getInstance().getComponentManager().newInstance("HttpEnd");
		start.getProperty("BeginTransaction").setValueAsString("false");
		start.getProperty("BeginTransaction").setValueAsString("true");
		end.getProperty("ReturnValue").setValueAsString("302");
		for (Component c : new Component[] {start, end}) {
			assertTrue(String.valueOf(c.getIcon()), c.getIcon() != IconConstants.UNKNOWN_OBJECT);
		}
		assertTrue(String.valueOf(start.getIcon()), start.getIcon().toString().endsWith("start2.png"));
		assertTrue(String.valueOf(end.getIcon()), end.getIcon().toString().endsWith("HttpRedirect.png"));
	}

	private static Property naked(Flow flow, String component, String property) {
		return PropertyUtil.getNakedProperty(((Component) flow.getObject(component)).getProperty(property));
	}

	/**
	 * On the flow's panel as the designer shows it: a link dragged with the mouse from Sleep's exit
	 * to End's entrance is saved and opened again; Sleep copied and pasted comes back as Sleep2
	 * (its definition's icon is known); the description editor opens.
	 */
	@Test(timeout = 60000)
	public void linkDrawnAndComponentPastedOnTheFlowPanel() throws Exception {
		Project project = place("L", "Sleep");
		project.setBinderContext(new ProjectContext(new HistoryContext(), project));
		Flow main = project.getFlow("Main");
		main.removeLink(main.getLink("Link2"));
		Component sleep = (Component) main.getObject("Sleep1");
		Component end = (Component) main.getObject("End1");
		sleep.setIconLocation(new Point(100, 20));
		end.setIconLocation(new Point(200, 100));
		FlowPanel panel = new FlowPanel(main);
		Point from = sleep.getDefaultOutputConnector().getLinkPoint();
		Point to = end.getDefaultInputConnector().getLinkPoint();
		panel.mousePressed(mouse(panel, MouseEvent.MOUSE_PRESSED, from));
		panel.mouseDragged(mouse(panel, MouseEvent.MOUSE_DRAGGED, new Point(from.x + 5, from.y + 5)));
		panel.mouseDragged(mouse(panel, MouseEvent.MOUSE_DRAGGED, to));
		panel.mouseReleased(mouse(panel, MouseEvent.MOUSE_RELEASED, to));

		panel.getSelection().selectSingleObject(sleep);
		panel.pasteSelection(panel.getSelectionTransferable(), 0, 0, 1);
		assertEquals("Sleep", ((Component) main.getObject("Sleep2")).getMetaData().getName());

		Flow opened = saveAndOpen(project).getFlow("Main");
		assertEquals(2, opened.getLinkCount());
		assertEquals("End1", opened.getLink("Link2").getEndConnector().getOwnerObject().getName());
		DescriptionEditor editor = DescriptionEditor.newInstance(null);
		assertEquals("Edit description", editor.getTitle());
		editor.dispose();
	}

	private static MouseEvent mouse(FlowPanel panel, int id, Point p) {
		return new MouseEvent(panel, id, 0, InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON1_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1);
	}

	/**
	 * A flow placed in the designer and compiled on the local engine (LocalHomeNode, as PitmanApp
	 * runs flows), then run from the execute dialog, which shows the flow's output stream. The
	 * engine starts as ConsoleApp starts it; the component classes are put in below its licence
	 * check.
	 */
	@Test(timeout = 120000)
	public void flowRunLocallyShowsItsResultInTheExecuteDialog() throws Exception {
		FlowRunner.register("FileSystem(Get)", FileSystemGetComponent.class);
		File home = tmp.newFolder("local");
		Files.write(new File(home, "in.txt").toPath(), "pears,2\r\nplums,3\r\n".getBytes(StandardCharsets.UTF_8));
		// the designer's tree with the local home, as PitmanApp makes it
		LocalHomeNode node = new LocalHomeNode(home);
		new FlowTreeModel().addRootContext(node);
		node.connect();
		Project project = place(new Project("Local", "Local.xfp"), "FileSystem(Get)");
		Flow main = project.getFlow("Main");
		Component get = (Component) main.getObject("FileSystem(Get)1");
		get.getProperty("FilePath").setValueAsString("in.txt");
		// its output a CSV stream of one field, as set in the designer's stream pane
		StreamDefinition csv = ((ComponentOutputConnector) get.getDefaultOutputConnector()).getStreamDefinition();
		csv.setStreamType(StreamType.CSV);
		csv.getFieldDefinition().add(new Field("fruit", FieldType.STRING));
		node.getProjectManager().addProject(project);
		node.getProjectManager().compileProject(project, new ProjectCompileHandler(project));
		assertEquals(CompileStatus.COMPILE_OK, main.getFlowContext().getCompileStatus());

		ExecuteDialog dialog = new ExecuteDialog(null, UI.LABEL_EXECUTE_FLOW);
		try {
			SwingUtilities.invokeAndWait(() -> {
				dialog.clear();
				dialog.setFlow(main);
				dialog.pack();
			});
			SwingUtilities.invokeLater(() -> dialog.setVisible(true));
			JButton exec = find(dialog, JButton.class, b -> UI.LABEL_EXEC.equals(b.getText()));
			JTextArea result = find(dialog, JTextArea.class, t -> true);
			SwingUtilities.invokeAndWait(exec::doClick);
			while (result.getText().isEmpty()) {
				Thread.sleep(100);
			}
			assertEquals("\"pears\"\n\"plums\"\n", result.getText().replace("\r", ""));
		} finally {
			SwingUtilities.invokeAndWait(dialog::dispose);
		}
	}

	/** The first component of the given class in a container's tree that the condition accepts. */
	private static <T> T find(java.awt.Container c, Class<T> type, java.util.function.Predicate<T> condition) {
		for (java.awt.Component child : c.getComponents()) {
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

	/** A project with a flow Main: Start -> the named components -> End, placed from the palette. */
	private static Project place(String name, String... components) throws Exception {
		return place(new Project(name, new File(tmp.getRoot(), name + ".xfp").getPath()), components);
	}

	private static Project place(Project project, String... components) throws Exception {
		ComponentManager cm = Application.getInstance().getComponentManager();
		Flow flow = project.createFlow("Main");
		project.addFlow(flow);

		Component prev = flow.getStartComponent();
		List<String> names = new ArrayList<String>(Arrays.asList(components));
		names.add("End");
		for (String n : names) {
			Component c = cm.newInstance(n);
			c.setName(flow.getObjectNameDefault(c.getDisplayName()));
			flow.addObject(c);
			link(flow, prev, c);
			prev = c;
		}
		return project;
	}

	/** Saves the project to its file as the designer does and parses the file again. */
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
