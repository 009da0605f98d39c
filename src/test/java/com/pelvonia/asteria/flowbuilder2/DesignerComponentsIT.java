package com.pelvonia.asteria.flowbuilder2;

import static com.pelvonia.asteria.flowbuilder2.DesignerTests.find;
import static com.pelvonia.asteria.flowbuilder2.DesignerTests.findAll;
import static com.pelvonia.asteria.flowbuilder2.DesignerTests.link;
import static com.pelvonia.asteria.flowbuilder2.DesignerTests.saveAndOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.flow.creator.CreatorHolder;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.aspect.AspectUtil;
import com.pelvonia.asteria.flowengine2.aspect.AspectModel;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.flow.creator.table.ui.TableInfoPane;
import com.pelvonia.asteria.flowbuilder2.menu.help.MakeHelpIndexAction;
import com.pelvonia.asteria.flowbuilder2.menu.help.ShowHelpAction;
import com.pelvonia.asteria.flowbuilder2.palette.PaletteManager;
import com.pelvonia.asteria.flowbuilder2.palette.PaletteParser;
import com.pelvonia.asteria.flowbuilder2.sdk.BaseObjectBuilder;
import com.pelvonia.asteria.flowbuilder2.sdk.BuildPage;
import com.pelvonia.asteria.flowbuilder2.sdk.PropertyBuilder;
import com.pelvonia.asteria.flowbuilder2.sdk.PropertyPage;
import com.pelvonia.asteria.util.MapWrapper;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldEditor;
import com.pelvonia.asteria.flowlibrary2.component.control.HttpEndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.HttpStartComponent;
import com.pelvonia.asteria.flowlibrary2.component.kintone.KintoneGetComponent;
import com.pelvonia.asteria.flowlibrary2.component.kintone.connection.KintoneConnectionEntry;
import com.pelvonia.asteria.flowlibrary2.component.network.RestComponent;
import com.pelvonia.asteria.flowlibrary2.component.recordsql.RecordSortComponent;
import com.pelvonia.asteria.flowlibrary2.component.storage.RDBPutComponent;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMappings;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibSerializer;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperConnector;
import com.pelvonia.asteria.flowbuilder2.specs.SpecBuilder;
import com.pelvonia.asteria.flowbuilder2.specs.SpecOption;
import com.pelvonia.asteria.flowdiff.context.DiffContext;
import com.pelvonia.asteria.flowdiff.diff.ProjectDiff;
import com.pelvonia.asteria.flowbuilder2.mapper.MapperUtil;
import com.pelvonia.asteria.flowbuilder2.mapper.MappingItemWrapper;
import com.pelvonia.asteria.flowengine2.storage.TestRegistration;
import com.pelvonia.asteria.flowlibrary2.mapper.MapperComponent2;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataObject;
import com.pelvonia.asteria.flowlibrary2.stream.StreamDataRecordByList;
import com.pelvonia.asteria.gui.foundation.ApplicationLocaleController;
import com.pelvonia.asteria.gui.migration.MigrationDialog;
import com.pelvonia.asteria.gui.migration.MigrationTool;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.gui.util.DialogCloser;
import standin.kintone.KintoneServer;
import com.pelvonia.asteria.flowbuilder2.flow.creator.FlowCreator;
import com.pelvonia.asteria.flowbuilder2.flow.creator.WizardManager;
import com.pelvonia.asteria.flowbuilder2.plugin.ChangeStreamType;
import com.pelvonia.asteria.flowbuilder2.sqlbuilder.TableSelectDialog;
import com.pelvonia.asteria.flowlibrary2.component.storage.RDBGetComponent;
import com.jidesoft.wizard.WizardDialog;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.flow.InlineSubFlowComponent;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.SDKConstants;
import com.pelvonia.asteria.flowbuilder2.util.ResourceLoader;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowengine2.interfaces.FlowResponse;
import com.pelvonia.asteria.flowlibrary2.component.control.InlineSubFlowEndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.InlineSubFlowStartComponent;
import com.pelvonia.asteria.flowlibrary2.component.system.SleepComponent;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.local.LocalFileManager;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldJSON;
import com.pelvonia.asteria.flowbuilder2.stream.field.JSONFieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.CSVOption;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.Exporter;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.IOType;
import com.pelvonia.asteria.flowbuilder2.stream.field.io.Importer;
import com.pelvonia.asteria.flowbuilder2.vc.VersionControlMenu;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.flow.ProjectId;
import com.pelvonia.asteria.flowengine2.vc.FlowServiceVcProjectUpdater;
import com.pelvonia.asteria.vc.command.Command;
import com.pelvonia.asteria.vc.command.CommandResult;
import com.pelvonia.asteria.vc.command.InitRepository;
import com.pelvonia.asteria.vc.command.Stash;
import com.pelvonia.asteria.vc.git.GitManager;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentManager;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMetaData;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMetaDataParser;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.config.ui.ConfigDialog;
import com.pelvonia.asteria.flowbuilder2.menu.tool.ApplicationSetupAction;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.HistoryContext;
import com.pelvonia.asteria.flowbuilder2.event.ParserEvent;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.plugin.SubFunctionController;
import com.pelvonia.asteria.flowbuilder2.formula.FormulaFile;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.property.category.MapperVariables;
import com.pelvonia.asteria.flowbuilder2.property.fixedlengthcategory.FixedLengthButton;
import com.pelvonia.asteria.flowbuilder2.property.xpath.XPathProperty;
import com.pelvonia.asteria.flowbuilder2.quickicon.menu.MultiSelectionQuickIconMenu;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldFixedLength;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowPanel;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectContext;
import com.pelvonia.asteria.flowbuilder2.jar.JarManager;
import com.pelvonia.asteria.flowbuilder2.jsonpath.JsonPathDialog;
import com.pelvonia.asteria.flowbuilder2.jsonpath.JsonPathProperty;
import com.pelvonia.asteria.flowbuilder2.jsonpath.JsonPathTestDialog;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.function.FunctionManager;
import com.pelvonia.asteria.flowbuilder2.mapper.Layer;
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
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreeParser;
import com.pelvonia.asteria.flowbuilder2.tree.TreeSerializer;
import com.pelvonia.asteria.flowlibrary2.component.storage.FileSystemGetComponent;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.Install;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.description.DescriptionEditor;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyDecorator;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.inspector.InspectorTableModel;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.eclipse.jgit.api.Git;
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
		// the shipped conf also in the program's own user folder, where IconConstants reads the wizard logo
		Application.copyShippedConf(ClientPathManager.getConfDir());
		// their icons, which the designer looks up in its own user folder's conf
		IconConstants.setIconDirectory(new File(base, "conf/icons"));
		newApplication(base);
	}

	/** The designer's application object, without its windows. */
	private static void newApplication(File base) {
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

	/** A read-only column list of a component's output stream naming an unknown column: reported, and the output still made. */
	@Test
	public void unknownReadOnlyColumnOfAComponentOutputIsReported() throws Exception {
		ComponentMetaDataParser parser = new ComponentMetaDataParser(null);
		List<String> errors = new ArrayList<String>();
		parser.addParserListener(new ParserListener() {
			public void onWarning(ParserEvent e) {
			}

			public void onError(ParserEvent e) {
				errors.add(e.getMessage());
			}
		});
		assertNotNull(parser.createOutputConnector(DOMUtil.newInstance().parse(new ByteArrayInputStream(
				("<Output xmlns=\"http://www.pelvonia.com/asteria/flowengine/definition\" name=\"Out\" accept=\"CSV\">"
						+ "<FieldDef readonly=\"Name,Nmae\"/></Output>").getBytes(StandardCharsets.UTF_8))).getDocumentElement()));
		assertTrue(errors.toString(), !errors.isEmpty() && errors.get(0).endsWith(": Nmae"));
	}

	/**
	 * A component jar whose extension is upper case, which the jar folder's filter takes, is
	 * extracted as the same jar with a lower-case one.
	 */
	@Test
	public void upperCaseJarExtracted() throws Exception {
		File dir = tmp.newFolder("upper");
		Files.copy(JAR.toPath(), new File(dir, "ASTERIA-COMPONENTS.JAR").toPath());
		File conf = new File(dir, "conf");
		assertEquals(1, new JarManager(dir, conf, new File(dir, "docs/reference")).execute());
		List<String> made = new ArrayList<String>();
		for (String ext : new String[] { "xcn", "xsc", "xmf" }) {
			if (new File(tmp.getRoot(), "user/conf/asteria-components." + ext).exists()) {
				made.add("ASTERIA-COMPONENTS." + ext);
			}
		}
		assertFalse(made.isEmpty());
		for (String name : made) {
			assertTrue(name, new File(conf, name).exists());
		}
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
		Flow main = saveAndOpen(place("P", "Sleep"), tmp.getRoot()).getFlow("Main");
		assertNotNull(main);
		assertEquals(3, main.getObjectCount());
		assertEquals(2, main.getLinkCount());
		assertEquals("Sleep", ((Component) main.getObject("Sleep1")).getMetaData().getName());
		assertTrue(((Component) main.getObject("End1")).isEnd());
	}

	/**
	 * A mapper that passes its stream on takes RDB(Put)'s definition and gives it to the first
	 * link into it (CSVFile(Get)), not to a second one from an Excel output that passes its own
	 * stream on. Removing the links takes the definition back from the first link's output only,
	 * and the Excel output keeps its own definition.
	 */
	@Test
	public void linksRemovedFromAPassingMapperClearOnlyTheChainGivenItsDefinition() throws Exception {
		ComponentManager cm = Application.getInstance().getComponentManager();
		Project project = new Project("PT", new File(tmp.getRoot(), "PT.xfp").getPath());
		Flow main = project.createFlow("Main");
		project.addFlow(main);
		String[] names = { "Mapper", "RDB(Put)", "CSVFile(Get)", "ExcelSimpleOutput" };
		Component[] c = new Component[names.length];
		for (int i = 0; i < names.length; i++) {
			c[i] = cm.newInstance(names[i]);
			c[i].setName(main.getObjectNameDefault(c[i].getDisplayName()));
			main.addObject(c[i]);
		}
		c[0].getProperty("PassStream").setValueAsString("true");
		c[3].getProperty("PassStream").setValueAsString("true");
		link(main, c[0].getDefaultOutputConnector(), c[1]);
		link(main, c[2].getDefaultOutputConnector(), c[0]);
		link(main, c[3].getDefaultOutputConnector(), c[0]);
		StreamDefinition put = ((ComponentInputConnector) c[1].getDefaultInputConnector()).getStreamDefinition();
		StreamDefinition csv = ((ComponentOutputConnector) c[2].getDefaultOutputConnector()).getStreamDefinition();
		ComponentInputConnector excel = (ComponentInputConnector) c[3].getDefaultInputConnector();
		StreamDefinition own = excel.getStreamDefinition();
		assertSame(put, csv.getSyncDefinition());

		main.removeLink(c[2].getDefaultOutputConnector().getLink(0));
		assertNull(csv.getSyncDefinition());
		main.removeLink(c[3].getDefaultOutputConnector().getLink(0));
		assertNotNull(own);
		assertSame(own, excel.getStreamDefinition());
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

		Component opened = (Component) saveAndOpen(project, tmp.getRoot()).getFlow("Main").getObject("CSVFile(Get)1");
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

		Component opened = (Component) saveAndOpen(project, tmp.getRoot()).getFlow("Main").getObject("Choice1");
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

		Mappings opened = (Mappings) ((Component) saveAndOpen(project, tmp.getRoot()).getFlow("Main").getObject("Mapper1")).getAttribute(Mappings.KEY);
		assertEquals("pears", opened.getObject("CONST1").getProperty("Data").getValueAsString());
		assertEquals("yyyy-MM-dd", opened.getObject("FORMATDATE1").getProperty("Format").getValueAsString());
	}

	/** A TABLE on a Properties file keeps its one output when its ValueColumn names several columns. */
	@Test
	public void tableOfPropertiesKeepsOneOutputForValueColumns() throws Exception {
		Project project = place("TP", "Mapper");
		project.setBinderContext(new ProjectContext(new HistoryContext(), project));
		Component mapper = (Component) project.getFlow("Main").getObject("Mapper1");
		Context before = Application.getInstance().getCurrentContext();
		mapper.doubleClick(project.getFlow("Main"), true);
		try {
			Function table = Application.getInstance().getFunctionManager().newInstance("TABLE");
			table.setName("TABLE1");
			((Mappings) mapper.getAttribute(Mappings.KEY)).addObject(table);
			table.getProperty("FileType").setValueAsString("Properties");
			table.getProperty("ValueColumn").setValueAsString("2,3");
			assertEquals(1, table.getOutputConnectorSet(0).getConnectorCount());
		} finally {
			// the mapping editor's context would make later tests' library paths relative
			Application.getInstance().setCurrentContext(before);
		}
	}

	/**
	 * The shipped palette's mapper (the first of its Mapper tab) between a Start of two CSV fields
	 * and the End, its mapping made in the designer: both fields, a CONST and a SubFunction of a
	 * library function (UPPER of its input); the flow compiles on the local engine (the mappers and
	 * SubFunction put in below its licence check) and its output holds the mapped values.
	 */
	@Test(timeout = 120000)
	public void paletteMapperRunsItsMapping() throws Exception {
		File base = new File(tmp.getRoot(), "user");
		DesignerApp app = designerApp(base);
		String name;
		try {
			new PaletteParser(app.getPaletteManager()).parse(new File(app.getConfDir(), AppConstants.PALETTE_FILENAME));
			name = app.getPaletteManager().getPalette("Component").getPartsTab("Mapper").getMetaData(0).getName();
		} finally {
			newApplication(base);
		}
		LocalHomeNode node = wizardHome("palette");
		FunctionManager fm = Application.getInstance().getFunctionManager();
		FunctionLib lib = new FunctionLib("Lib", "Lib.xmp");
		CompositeFunction upper = lib.createFunction("Upper", new VariableDefinition());
		lib.addFunction(upper);
		Function up = fm.newInstance("UPPER");
		up.setName("UPPER1");
		upper.addObject(up);
		link(upper, item(upper.getInputModel(), "In/1"), up.getInputConnectorSet().getDefaultConnector());
		link(upper, up.getDefaultOutputConnector(), item(upper.getOutputModel(), "Out/1"));
		new FunctionLibSerializer().saveToFile(lib, new File(node.getBaseDir(), "Lib.xmp"));

		Project project = place(new Project("Pal", "Pal.xfp"), name);
		project.setBinderContext(new ProjectContext(new HistoryContext(), project));
		Flow main = project.getFlow("Main");
		for (String[] out : new String[][] { { "Start1", "a", "b" }, { name + "1", "x", "y", "k", "u" } }) {
			StreamDefinition sd = ((ComponentOutputConnector) ((Component) main.getObject(out[0])).getDefaultOutputConnector()).getStreamDefinition();
			sd.setStreamType(StreamType.CSV);
			for (int i = 1; i < out.length; i++) {
				sd.getFieldDefinition().add(new Field(out[i], FieldType.STRING));
			}
		}
		Component mapper = (Component) main.getObject(name + "1");
		mapper.doubleClick(main, true);
		Mappings map = (Mappings) mapper.getAttribute(Mappings.KEY);
		Function cnst = fm.newInstance("CONST");
		cnst.setName("CONST1");
		map.addObject(cnst);
		cnst.getProperty("Data").setValueAsString("kiwi");
		Function sub = fm.newInstance("SubFunction");
		sub.setName("SubFunction1");
		map.addObject(sub);
		sub.getProperty("FunctionName").setValue(upper, true);
		link(map, item(map.getInputModel(), "SD/SD:Start1/SD:F/a"), item(map.getOutputModel(), "SD/SD:F/x"));
		link(map, item(map.getInputModel(), "SD/SD:Start1/SD:F/b"), item(map.getOutputModel(), "SD/SD:F/y"));
		link(map, cnst.getDefaultOutputConnector(), item(map.getOutputModel(), "SD/SD:F/k"));
		link(map, item(map.getInputModel(), "SD/SD:Start1/SD:F/a"), sub.getInputConnectorSet().getDefaultConnector());
		link(map, sub.getDefaultOutputConnector(), item(map.getOutputModel(), "SD/SD:F/u"));

		FlowRunner.register("Mapper", MapperComponent.class);
		FlowRunner.register("Mapper2", MapperComponent2.class);
		TestRegistration.register(FlowEngine.getFunctionManager(), "SubFunction", com.pelvonia.asteria.flowlibrary2.mapper.SubFunction.class);
		String out = runWithStartStream(node, project, "Main", "fig,pear\n".getBytes(StandardCharsets.UTF_8)).getStream().strValue();
		assertEquals("fig,pear,kiwi,FIG\n", out.replace("\"", "").replace("\r", ""));
	}

	/** The connector of an item of a mapping's table, by its path ("SD/SD:F/x"), made as the table makes it. */
	private static Connector item(MapperTableModel model, String path) {
		MappingItemWrapper item = (MappingItemWrapper) MapperUtil.searchItem(model, path);
		if (item.getConnector() == null) {
			item.setConnector(new MapperConnector(!model.isInputModel()));
		}
		return item.getConnector();
	}

	/**
	 * Renaming a component moves the fields hidden under its stream to the new name, and leaves
	 * those of a component whose name only starts with the old one.
	 */
	@Test
	public void mapperHiddenFieldsFollowComponentRename() throws Exception {
		Project project = place("HideRename", "Mapper2");
		project.setBinderContext(new ProjectContext(new HistoryContext(), project));
		Flow main = project.getFlow("Main");
		Component mapper = (Component) main.getObject("Mapper21");
		mapper.doubleClick(main, true);
		FlowMappings map = (FlowMappings) mapper.getAttribute(Mappings.KEY);
		map.addInputHideField("", "SD/SD:Start1/SD:F/a");
		map.addInputHideField("", "SD/SD:Start10/SD:F/a");
		map.changeHideComponentName("SD/SD:Start1", "SD/SD:Begin1");
		assertEquals(Arrays.asList("SD/SD:Start10/SD:F/a", "SD/SD:Begin1/SD:F/a"), map.getAllInputHideFields(""));
	}

	/**
	 * Fields hidden in a mapping on either side (as the mapper's field visibility dialog hides
	 * them) are hidden again when the project is saved and opened again.
	 */
	@Test
	public void mapperHiddenFieldsKeptOnReopen() throws Exception {
		Project project = place("Hide", "Mapper2");
		project.setBinderContext(new ProjectContext(new HistoryContext(), project));
		Flow main = project.getFlow("Main");
		Component mapper = (Component) main.getObject("Mapper21");
		mapper.doubleClick(main, true);
		FlowMappings map = (FlowMappings) mapper.getAttribute(Mappings.KEY);
		map.addInputHideField("", "SD/SD:Start1/SD:F/a");
		map.addOutputHideField("", "SD/SD:F/x");

		FlowMappings opened = (FlowMappings) ((Component) saveAndOpen(project, tmp.getRoot()).getFlow("Main").getObject("Mapper21")).getAttribute(Mappings.KEY);
		assertTrue(opened.isInputHideField("", "SD/SD:Start1/SD:F/a"));
		assertTrue(opened.isOutputHideField("", "SD/SD:F/x"));
	}

	/**
	 * DiffApp's File > Output HTML of two versions of a project whose flow has a Mapper2 with its
	 * mapping, opened as DiffFrame opens them: the page of the differences and each version's
	 * flow page with the mapper are written.
	 */
	@Test(timeout = 60000)
	public void diffOutputHtmlWithAMapper() throws Exception {
		Project project = place("Diffed", "Mapper2");
		project.setBinderContext(new ProjectContext(new HistoryContext(), project));
		Component mapper = (Component) project.getFlow("Main").getObject("Mapper21");
		mapper.doubleClick(project.getFlow("Main"), true);
		Function cnst = Application.getInstance().getFunctionManager().newInstance("CONST");
		cnst.setName("CONST1");
		((Mappings) mapper.getAttribute(Mappings.KEY)).addObject(cnst);
		cnst.getProperty("Data").setValueAsString("kiwi");
		Project p1 = saveAndOpen(project, tmp.newFolder("v1"));
		cnst.getProperty("Data").setValueAsString("plum");
		Project p2 = saveAndOpen(project, tmp.newFolder("v2"));
		// the look and feel as DiffApp.main sets it up (the mapper's picture draws its Jide tabs)
		Application.setupUI(null);
		DiffContext context = new DiffContext();
		for (Project p : new Project[] { p1, p2 }) {
			p.setBinderContext(new ProjectContext(context, p));
			p.getContext().setReadOnly(true);
		}
		File dir = tmp.newFolder("diff-html");
		assertTrue(new SpecBuilder(dir, new SpecOption(false, false, false, false)).execute(new ProjectDiff(p1, p2)));
		String diff = Files.readString(new File(dir, "diff.html").toPath());
		assertTrue(diff, diff.contains("<td>Main</td><td>Modified</td>"));
		assertTrue(Files.readString(new File(dir, "project/old/F1.html").toPath()).contains("Mapper21"));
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

		Flow opened = saveAndOpen(project, tmp.getRoot()).getFlow("Main");
		assertEquals("/order/item", ((CategoryProperty) ((Component) opened.getObject("XMLUpdate1")).getAdditionalProperty("Insert")).getItem(0).getValue("TargetPath"));
		CategoryProperty fields = (CategoryProperty) ((Component) opened.getObject("FixedLengthFile(Put)1")).getAdditionalProperty("FixedLength");
		assertEquals(2, fields.getRowCount());
		assertEquals("Integer", fields.getItem(1).getValue("Type"));
		assertEquals(Long.valueOf(6), fields.getItem(1).getValue("Length"));
		assertEquals(Boolean.TRUE, ((CategoryProperty) ((Component) opened.getObject("Mapper21")).getAdditionalProperty("Variables")).getItem(0).getValue("streamVariables"));
	}

	/**
	 * Renaming a Mapper2 variable rewrites the layer conditions that use it, but not those of a
	 * variable whose name begins with the renamed one.
	 */
	@Test
	public void mapperVariableRenameKeepsTheLongerNameInLayerConditions() throws Exception {
		Project project = place("R", "Mapper2");
		project.setBinderContext(new ProjectContext(new HistoryContext(), project));
		Component mapper = (Component) project.getFlow("Main").getObject("Mapper21");
		mapper.doubleClick(project.getFlow("Main"), true);
		CategoryProperty vars = (CategoryProperty) mapper.getAdditionalProperty("Variables");
		CategoryItem a = vars.createNewItem();
		a.setValue("Name", "a");
		vars.addItem(a);
		CategoryItem ab = vars.createNewItem();
		ab.setValue("Name", "ab");
		vars.addItem(ab);
		Layer layer = new Layer("L");
		layer.setCondition("$local.a > 1 && $local.ab > 2");
		((Mappings) mapper.getAttribute(Mappings.KEY)).addLayer(layer);

		a.setValue("Name", "c");
		assertEquals("$local.c > 1 && $local.ab > 2", layer.getCondition());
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

	/** A SubFunction in the inspector shows its properties, without the class's marker (SubFunction.PROPERTY_NULL). */
	@Test
	public void subFunctionShowsNoMarkerRow() throws Exception {
		Function sub = Application.getInstance().getFunctionManager().newInstance("SubFunction");
		InspectorTableModel inspector = new InspectorTableModel();
		inspector.setPropertyEditable(sub);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < inspector.getRowCount(); i++) {
			rows.add(inspector.getProperty(i) == null ? null : inspector.getProperty(i).getName());
		}
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("FilePath", "FunctionName")));
		assertFalse(rows.toString(), rows.contains(com.pelvonia.asteria.flowlibrary2.mapper.SubFunction.PROPERTY_NULL));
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

	/**
	 * JsonPathStream's JsonPath dialog (as its property editor opens it) and the test dialog that its
	 * Test button opens show their labels, which the component's definition carries.
	 */
	@Test(timeout = 60000)
	public void jsonPathDialogsShowTheirLabels() throws Exception {
		Project project = place("J", "JsonPathStream");
		project.setBinderContext(new ProjectContext(new HistoryContext(), project));
		Flow main = project.getFlow("Main");
		Application.getInstance().setCurrentContext(main.getFlowContext());
		JsonPathDialog dialog = new JsonPathDialog((java.awt.Frame) null, "JsonPath", (JsonPathProperty) naked(main, "JsonPathStream1", "JsonPath"));
		try {
			assertTrue(labels(dialog).toString(), labels(dialog).containsAll(Arrays.asList("JSONPath", "Copy to JSONPath", "Insert at Cursor")));
			SwingUtilities.invokeLater(find(dialog, JButton.class, b -> UI.LABEL_TEST.equals(b.getText()))::doClick);
			JsonPathTestDialog test = null;
			while (test == null) {
				Thread.sleep(100);
				for (Window w : Window.getWindows()) {
					test = w instanceof JsonPathTestDialog && w.isShowing() ? (JsonPathTestDialog) w : test;
				}
			}
			assertEquals("JSONPath Test", test.getTitle());
			assertTrue(labels(test).toString(), labels(test).containsAll(Arrays.asList("JSONPath", "Direct Input", "File")));
			SwingUtilities.invokeAndWait(test::dispose);
		} finally {
			SwingUtilities.invokeAndWait(dialog::dispose);
		}
	}

	/** A sample that does not parse leaves the JsonPath dialog with the sample it had and its tree. */
	@Test(timeout = 60000)
	public void jsonPathDialogKeepsItsSampleWhenANewOneDoesNotParse() throws Exception {
		Project project = place("JS", "JsonPathStream");
		project.setBinderContext(new ProjectContext(new HistoryContext(), project));
		Flow main = project.getFlow("Main");
		Application.getInstance().setCurrentContext(main.getFlowContext());
		JsonPathDialog dialog = new JsonPathDialog((java.awt.Frame) null, "JsonPath", (JsonPathProperty) naked(main, "JsonPathStream1", "JsonPath"));
		try {
			dialog.setSampleInstance("{\"fruit\": \"kiwi\"}");
			Object tree = dialog.getFieldDefinition();
			try {
				dialog.setSampleInstance("{\"fruit\": ");
				fail("a sample that does not parse was taken");
			} catch (Exception expected) {
				// shown to the user by the load button
			}
			assertEquals("{\"fruit\": \"kiwi\"}", dialog.getSampleInstance());
			assertSame(tree, dialog.getFieldDefinition());
		} finally {
			SwingUtilities.invokeAndWait(dialog::dispose);
		}
	}

	/** The texts of the labels and buttons of a window. */
	private static List<String> labels(Container window) {
		List<String> texts = new ArrayList<String>();
		for (JLabel l : findAll(window, JLabel.class, x -> true)) {
			texts.add(l.getText());
		}
		for (AbstractButton b : findAll(window, AbstractButton.class, x -> true)) {
			texts.add(b.getText());
		}
		return texts;
	}

	/**
	 * The aspect editor's stream and flow formats show their icons, and its update shows the loader
	 * (blank placeholders the jar ships).
	 */
	@Test
	public void aspectEditorFormatsHaveTheirIcons() throws Exception {
		List<Map.Entry<AspectModel.FormatType, javax.swing.Icon>> formats = new ArrayList<>(AspectUtil.getFormatList("stream"));
		formats.addAll(AspectUtil.getFormatList("flow"));
		for (Map.Entry<AspectModel.FormatType, javax.swing.Icon> f : formats) {
			assertNotNull(f.getKey().image(), f.getValue());
		}
		assertNotNull(IconConstants.getImageIcon("loader.gif"));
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

		Flow opened = saveAndOpen(project, tmp.getRoot()).getFlow("Main");
		assertEquals(2, opened.getLinkCount());
		assertEquals("End1", opened.getLink("Link2").getEndConnector().getOwnerObject().getName());
		DescriptionEditor editor = DescriptionEditor.newInstance(null);
		assertEquals("Edit description", editor.getTitle());
		editor.dispose();
	}

	/**
	 * Two linked components copied with their red link and pasted: the pasted link is red too,
	 * also once the project is saved and opened again.
	 */
	@Test(timeout = 60000)
	public void pastedLinkKeepsItsColor() throws Exception {
		Project project = place("R", "Sleep", "Sleep");
		project.setBinderContext(new ProjectContext(new HistoryContext(), project));
		Flow main = project.getFlow("Main");
		Link red = main.getLink("Link2");
		red.setColor(Color.RED);
		FlowPanel panel = new FlowPanel(main);
		panel.getSelection().selectSingleObject(main.getObject("Sleep1"));
		panel.getSelection().addObject(main.getObject("Sleep2"));
		panel.getSelection().addLink(red);
		panel.pasteSelection(panel.getSelectionTransferable(), 0, 0, 1);

		Flow opened = saveAndOpen(project, tmp.getRoot()).getFlow("Main");
		Link pasted = null;
		for (Iterator it = opened.links(); it.hasNext(); ) {
			Link l = (Link) it.next();
			if ("Sleep3".equals(l.getStartConnector().getOwnerObject().getName())) {
				pasted = l;
			}
		}
		assertEquals(Color.RED, pasted.getColor());
	}

	/**
	 * Clicking a component that is already selected (quick icons on) keeps it once in the
	 * selection, so copying and pasting it makes one copy.
	 */
	@Test
	public void componentClickedTwiceIsPastedOnce() throws Exception {
		Project project = place("S", "Sleep");
		project.setBinderContext(new ProjectContext(new HistoryContext(), project));
		Flow main = project.getFlow("Main");
		Component sleep = (Component) main.getObject("Sleep1");
		sleep.setIconLocation(new Point(100, 20));
		FlowPanel panel = new FlowPanel(main);
		Point p = new Point(sleep.getIconLocation().x + 5, sleep.getIconLocation().y + 5);
		for (int i = 0; i < 2; i++) {
			panel.mousePressed(mouse(panel, MouseEvent.MOUSE_PRESSED, p));
			panel.mouseReleased(mouse(panel, MouseEvent.MOUSE_RELEASED, p));
		}
		assertEquals(1, panel.getSelection().getObjectCount());
		panel.pasteSelection(panel.getSelectionTransferable(), 0, 0, 1);
		assertEquals(4, main.getObjectCount());
		assertNull(main.getObject("Sleep3"));
	}

	/** The quick icon menu of three selected nodes is made with one icon for each. */
	@Test
	public void multiSelectionQuickIconMenuHasAnIconPerNode() {
		assertEquals(3, MultiSelectionQuickIconMenu.newInstance(new Point(100, 100), new JPanel(), 3).getItemPoints(1.0).length);
	}

	/**
	 * A JSON stream's fields as text (the field list's inline editor): written, two fields added
	 * under the root, read back and written again the same.
	 */
	@Test
	public void jsonFieldDefinitionEditedAsText() throws Exception {
		StreamDefinition sd = outputStream(place("J", "Sleep"), "Sleep1");
		sd.setStreamType(StreamType.JSON);
		FieldDefinition fd = sd.getFieldDefinition();
		assertTrue(fd instanceof JSONFieldDefinition);
		CSVOption option = CSVOption.getInstance(fd);
		option.setQuote(false);
		String text = jsonText(fd, option) + "\tfruit,String\n\tprice,Integer\n";
		Importer.Result r = new Importer(IOType.JSON_TEXT, fd.getType(), fd.getAcceptTypes())
				.importFrom(new ByteArrayInputStream(text.getBytes(option.getEncoding())), option);
		assertEquals(512, r.getStreamType());
		FieldDefinition read = r.getFieldDefinition();
		assertEquals("price", read.getField(read.size() - 1).getName());
		assertEquals(FieldType.INTEGER, read.getField(read.size() - 1).getType());
		assertEquals(text, jsonText(read, option));
	}

	/**
	 * A JSON field moved down under the field before it, which has no child yet, while an earlier
	 * field has a child of the same name: the move is taken, with no message of a name used twice.
	 */
	@Test(timeout = 120000)
	public void jsonFieldMovedDownUnderAFieldWithoutChildren() throws Exception {
		StreamDefinition sd = outputStream(place("JD", "Sleep"), "Sleep1");
		sd.setStreamType(StreamType.JSON);
		JSONFieldDefinition fd = (JSONFieldDefinition) sd.getFieldDefinition();
		fd.add(new FieldJSON("a", FieldType.STRING, false, 1));
		fd.add(new FieldJSON("x", FieldType.STRING, false, 2));
		fd.add(new FieldJSON("b", FieldType.STRING, false, 1));
		FieldJSON x = new FieldJSON("x", FieldType.STRING, false, 1);
		fd.add(x);
		assertEquals(new ArrayList<String>(), closingDialogs(() -> fd.branchDown(x)));
		assertEquals(2, x.getDepth());
	}

	private static String jsonText(FieldDefinition fd, CSVOption option) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new Exporter(IOType.JSON_TEXT).exportTo(fd, os, option);
		return new String(os.toByteArray(), option.getEncoding());
	}

	/**
	 * The designer settings: a flow's system variables are those of the settings and are kept when
	 * saved; projects and flows have the properties the engine reads, a set one is saved; a
	 * fixed-length stream has its encoding and field count; the macros besides the flow's.
	 */
	@Test
	public void designerSettingsSystemVariablesPropertiesAndMacros() throws Exception {
		assertNotNull(Application.getInstance().getSystemVarDef().getNameDef("FlowName"));
		assertNotNull(Application.getInstance().getSystemVarDef().getNameDef("ExceptionMessage"));
		Project project = place("V", "Sleep");
		Flow main = project.getFlow("Main");
		main.setSystemVariables(new NameDef[] { Application.getInstance().getSystemVarDef().getNameDef("FlowName") });
		main.getProperty("Timeout").setValueAsString("30");
		assertNotNull(project.getProperty("CacheType"));
		Flow opened = saveAndOpen(project, tmp.getRoot()).getFlow("Main");
		assertEquals("FlowName", opened.getSystemVariables()[0].getName());
		assertEquals(Long.valueOf(30), opened.getProperty("Timeout").getValue());
		assertEquals(Boolean.FALSE, opened.getProperty("HttpExecute").getValue());

		StreamDefinition fixed = outputStream(project, "Sleep1");
		fixed.setStreamType(StreamType.FIXED_STRING);
		assertEquals("utf-8", fixed.getProperty("Encoding").getValueAsString());
		assertNotNull(fixed.getFieldCountProperty());
		assertTrue(StreamMetaData.getInstance(StreamType.FIXED_STRING).getPropertyChangeListeners("Encoding").length > 0);

		ConfigurationParser parser = new ConfigurationParser(new File(tmp.getRoot(), "user/conf"));
		parser.parse(new File(tmp.getRoot(), "user/conf/flowbuilder.xconf"));
		List<String> macros = new ArrayList<String>();
		for (com.pelvonia.asteria.flowbuilder2.macro.MacroItem m : parser.getMacroItems()) {
			macros.add(m.getName());
		}
		assertEquals(Arrays.asList("datetime", "date", "time", "uuid"), macros);
	}

	/**
	 * A Git home: the version control menu offers stashing and committing the ignore list; a change
	 * stashed is gone from the working copy, the menu then offers to apply it, and applying brings
	 * it back. The home's commands reach GitManager as the server passes them below its licence
	 * check.
	 */
	@Test(timeout = 120000)
	public void gitHomeStashesAndAppliesAChange() throws Exception {
		File remote = tmp.newFolder("stash.git");
		Git.init().setBare(true).setInitialBranch("master").setDirectory(remote).call().close();
		File seed = tmp.newFolder("stashseed");
		try (Git git = Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(seed).call()) {
			Files.write(new File(seed, "Main.xfp").toPath(), "v1\n".getBytes(StandardCharsets.UTF_8));
			git.add().addFilepattern("Main.xfp").call();
			git.commit().setMessage("start").setAuthor("seed", "seed@localhost").setCommitter("seed", "seed@localhost").call();
			git.push().call();
		}
		File dir = new File(tmp.getRoot(), "stashhome");
		GitManager man = new GitManager(remote.toURI().toString(), FlowEngine.getSuperUser(), "master", dir,
				new GitManager.GitAuthenticator("", ""));
		try {
			man.setVcProjectUpdater(new FlowServiceVcProjectUpdater());
			new InitRepository().issueCommand(man);
			GitHome home = new GitHome(dir, man);
			new FlowTreeModel().addRootContext(home);
			home.connect();
			assertEquals(Arrays.asList(UI.LABEL_STASH_CREATE, UI.LABEL_COMMIT_IGNORE_LIST), stashItems(home));

			File flow = new File(dir, "Main.xfp");
			Files.write(flow.toPath(), "v2\n".getBytes(StandardCharsets.UTF_8));
			List<String> shown = clickClosingDialogs(stashItem(home, UI.LABEL_STASH_CREATE));
			assertEquals("v1\n", new String(Files.readAllBytes(flow.toPath()), StandardCharsets.UTF_8));
			assertEquals(Arrays.asList(BuilderInfo.getInstance().getFormatString(1246)), shown);

			assertEquals(Arrays.asList(UI.LABEL_STASH_APPLY, UI.LABEL_COMMIT_IGNORE_LIST), stashItems(home));
			clickClosingDialogs(stashItem(home, UI.LABEL_STASH_APPLY));
			assertEquals("v2\n", new String(Files.readAllBytes(flow.toPath()), StandardCharsets.UTF_8));
		} finally {
			man.release();
		}
	}

	/** A local home whose version control is a Git working copy, its stash as the server home keeps it. */
	private static class GitHome extends LocalHomeNode {
		private final GitManager _man;

		GitHome(File dir, GitManager man) {
			super(dir);
			_man = man;
		}

		protected FileManager createFileManager() {
			return new LocalFileManager(getBaseDir()) {
				public CommandResult versionControl(Command command) throws IOException {
					try {
						return command.issueCommand(_man);
					} catch (Exception e) {
						throw new IOException(e);
					}
				}
			};
		}

		public boolean isVersionControl() { return true; }
		public String getVersionControlType() { return "GIT"; }
		public boolean isStashSupported() { return true; }

		public boolean stashExists() {
			try {
				return (Boolean) getFileManager().versionControl(new Stash(Stash.StashMode.STASH_EXISTS)).getList().get(0);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}

		public void createStash() throws IOException {
			getFileManager().versionControl(new Stash(Stash.StashMode.STASH_CREATE));
		}

		public CommandResult applyStash() throws IOException {
			return getFileManager().versionControl(new Stash(Stash.StashMode.STASH_APPLY));
		}
	}

	private static StreamDefinition outputStream(Project project, String component) {
		Component c = (Component) project.getFlow("Main").getObject(component);
		return ((ComponentOutputConnector) c.getDefaultOutputConnector()).getStreamDefinition();
	}

	/** The stash and ignore-list items of the home's version control menu. */
	private static List<String> stashItems(GitHome home) {
		List<String> ret = new ArrayList<String>();
		for (java.awt.Component c : new VersionControlMenu(home, null).getMenuComponents()) {
			String text = c instanceof JMenuItem ? ((JMenuItem) c).getText() : "";
			if (text.equals(UI.LABEL_STASH_CREATE) || text.equals(UI.LABEL_STASH_APPLY) || text.equals(UI.LABEL_COMMIT_IGNORE_LIST)) {
				ret.add(text);
			}
		}
		return ret;
	}

	private static JMenuItem stashItem(GitHome home, String text) {
		for (java.awt.Component c : new VersionControlMenu(home, null).getMenuComponents()) {
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
				return (JMenuItem) c;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	private static List<String> clickClosingDialogs(JMenuItem item) throws Exception {
		return closingDialogs(item::doClick);
	}

	/**
	 * Runs an action on a thread of its own and answers each dialog it opens with its first answer
	 * (a message's text is returned) until the action has ended.
	 */
	private static List<String> closingDialogs(Runnable action) throws Exception {
		List<String> shown = new ArrayList<String>();
		Thread t = new Thread(action);
		t.start();
		while (t.isAlive()) {
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isShowing()) {
					javax.swing.JOptionPane pane = find((Dialog) w, javax.swing.JOptionPane.class, o -> true);
					if (pane != null) {
						shown.add(String.valueOf(pane.getMessage()));
						// the first answer (OK, Yes)
						pane.setValue(pane.getOptions() == null ? Integer.valueOf(0) : pane.getOptions()[0]);
					}
					SwingUtilities.invokeAndWait(() -> w.setVisible(false));
				}
			}
			Thread.sleep(100);
		}
		return shown;
	}

	/**
	 * Sleep selected on the flow panel: its popup menu offers to make it an inline sub-flow, which
	 * puts a paired inline sub-flow start before it and end after it; the flow compiles and runs on
	 * the local engine (the component classes put in below its licence check).
	 */
	@Test(timeout = 120000)
	public void selectionTurnedIntoAnInlineSubFlowAndRun() throws Exception {
		File dir = tmp.newFolder("inline");
		LocalHomeNode node = new LocalHomeNode(dir);
		new FlowTreeModel().addRootContext(node);
		node.connect();
		Project project = place(new Project("Inline", "Inline.xfp"), "Sleep");
		project.setBinderContext(new ProjectContext(new HistoryContext(), project));
		Flow main = project.getFlow("Main");
		Component sleep = (Component) main.getObject("Sleep1");
		sleep.setIconLocation(new Point(100, 20));
		((Component) main.getObject("End1")).setIconLocation(new Point(200, 20));
		class Panel extends FlowPanel {
			Panel(Flow f) { super(f); }
			JPopupMenu popup(Selection sel) { return createPopupMenu(sel, mouse(this, MouseEvent.MOUSE_PRESSED, new Point(105, 25))); }
		}
		Panel panel = new Panel(main);
		panel.getSelection().selectSingleObject(sleep);
		JMenuItem item = find(panel.popup(panel.getSelection()), JMenuItem.class,
				i -> i.getText().startsWith(UI.POPUPMENU_INLINE_SUBFLOW));
		assertTrue(item.isEnabled());
		// the definitions name the pair's designer class and let its exit pass the stream on
		ComponentMetaData pair = (ComponentMetaData) Application.getInstance().getComponentManager().getMetaData("InlineSubFlowStart");
		assertTrue("InlineSubFlowStart's definition names its designer class and passes the stream on",
				pair instanceof InlineSubFlowComponent.MetaData
						&& ((ComponentOutputConnector) pair.getOutputConnectorSet(0).getDefaultConnector()).isStreamPassThrough());
		item.doClick();
		Component start = (Component) main.getObject("InlineSubFlowStart1");
		Component end = (Component) main.getObject("InlineSubFlowEnd1");
		assertEquals(end, ((InlineSubFlowComponent) start).getPairComponent());
		assertEquals(start, sleep.getDefaultInputConnector().getLink(0).getStartConnector().getOwnerObject());
		assertEquals(end, sleep.getDefaultOutputConnector().getLink(0).getEndConnector().getOwnerObject());

		FlowRunner.register("Sleep", SleepComponent.class);
		FlowRunner.register("InlineSubFlowStart", InlineSubFlowStartComponent.class);
		FlowRunner.register("InlineSubFlowEnd", InlineSubFlowEndComponent.class);
		node.getProjectManager().addProject(project);
		node.getProjectManager().compileProject(project, new ProjectCompileHandler(project));
		assertEquals(CompileStatus.COMPILE_OK, main.getFlowContext().getCompileStatus());
		FlowRequest request = new FlowRequest();
		request.setUserName(node.getUserName());
		request.setProjectName("Inline");
		request.setFlowName("Main");
		FlowResponse response = node.getFlowExecuter().execute(request);
		assertTrue(response.isSucceed());
	}

	/** The SDK wizards' texts: every code of SDKConstants has its message. */
	@Test
	public void sdkWizardMessagesShipped() throws Exception {
		Map<?, ?> msgs;
		try (java.io.InputStream is = SDKConstants.class.getResourceAsStream("sdkmsg.xml")) {
			msgs = new ResourceLoader(new String[] { "SDKConstants" }, Locale.ENGLISH).load(is);
		}
		for (java.lang.reflect.Field f : SDKConstants.class.getFields()) {
			assertNotNull(f.getName(), msgs.get(f.getInt(null)));
		}
	}

	/**
	 * File > New Flow's wizard "Read a table" of the shipped definitions, on a local PostgreSQL
	 * table: the connection and the table chosen in its dialogs give a flow whose RDB(Get) reads
	 * that table, and the flow runs on the local engine (components put in below its licence check).
	 */
	@Test(timeout = 120000)
	public void flowFromTheTableWizardReadsAPostgreSQLTable() throws Exception {
		sql("DROP TABLE IF EXISTS wizard_fruit", "CREATE TABLE wizard_fruit (name VARCHAR(20), price INTEGER)",
				"INSERT INTO wizard_fruit VALUES ('fig', 300)");
		LocalHomeNode node = wizardHome("wizard");
		Project project = new Project("Wiz", "Wiz.xfp");
		Wizard wizard = new Wizard("Read a table", node, project, "Fruit");
		wizard.chooseTable("wizard_fruit");
		Flow flow = wizard.finish(project);
		Component get = (Component) flow.getObject("RDBGet1");
		assertEquals("pg", get.getProperty("Connection").getValueAsString());
		assertEquals("SELECT * FROM public.wizard_fruit", get.getProperty("SQL").getValueAsString());

		FlowRunner.register("RDB(Get)", RDBGetComponent.class);
		String out = run(node, project, "Fruit", null).getStream().strValue();
		assertTrue(out, out.contains("fig") && out.contains("300"));
	}

	/**
	 * The wizard "Write to a table" (a table page and its key page): Next stays off until a table is
	 * chosen; the key page checks the table's primary key; the flow made writes the records it is
	 * given, updating the row of that key and inserting the other.
	 */
	@Test(timeout = 120000)
	public void writeWizardUpdatesAndInsertsByTheCheckedKey() throws Exception {
		sql("DROP TABLE IF EXISTS wizard_stock", "CREATE TABLE wizard_stock (id INTEGER PRIMARY KEY, qty INTEGER)",
				"INSERT INTO wizard_stock VALUES (1, 5)");
		LocalHomeNode node = wizardHome("write");
		Project project = new Project("Write", "Write.xfp");
		Wizard wizard = new Wizard("Write to a table", node, project, "Stock");
		assertFalse(wizard.button("Next >").isEnabled());
		wizard.chooseTable("wizard_stock");
		wizard.press("Next >");
		assertTrue(find(wizard.dialog, JCheckBox.class, b -> "id".equals(b.getText())).isSelected());
		assertFalse(find(wizard.dialog, JCheckBox.class, b -> "qty".equals(b.getText())).isSelected());
		wizard.finish(project);

		FlowRunner.register("RDB(Put)", RDBPutComponent.class);
		run(node, project, "Stock", new StreamDataRecordByList(List.of(
				new Value[] { new Value(Value.TYPE_INTEGER, "1"), new Value(Value.TYPE_INTEGER, "7") },
				new Value[] { new Value(Value.TYPE_INTEGER, "2"), new Value(Value.TYPE_INTEGER, "3") })));
		assertEquals("1:7 2:3 ", sql("SELECT id, qty FROM wizard_stock ORDER BY id"));
	}

	/**
	 * The wizard "Sort CSV records" (TemplateFlowCreator2): the fields defined on its field page are
	 * offered as keys, unchecked; it renames the project after its template (SortRecordsImpl) and
	 * keeps the template's flow Sort, which returns the records sorted by the checked field.
	 */
	@Test(timeout = 120000)
	public void sortWizardMakesItsProjectSortingByTheCheckedField() throws Exception {
		LocalHomeNode node = wizardHome("sort");
		Project project = new Project("New", "New.xfp");
		Wizard wizard = new Wizard("Sort CSV records", node, project, "Ignored");
		SwingUtilities.invokeAndWait(() -> {
			FieldDefinition fields = find(wizard.dialog, FieldEditor.class, e -> true).getStreamDefinition().getFieldDefinition();
			fields.add(new Field("fruit", FieldType.STRING));
			fields.add(new Field("rank", FieldType.INTEGER));
		});
		wizard.press("Next >");
		JCheckBox rank = find(wizard.dialog, JCheckBox.class, b -> "rank".equals(b.getText()));
		assertFalse(rank.isSelected());
		SwingUtilities.invokeAndWait(rank::doClick);
		Flow flow = wizard.finish(project);
		assertEquals("SortRecordsImpl", project.getName());
		assertEquals("Sort", flow.getName());

		CategoryProperty keys = (CategoryProperty) ((Component) flow.getObject("RecordSort1")).getAdditionalProperty("SortKey");
		assertEquals(1, keys.getRowCount());
		assertEquals("rank", keys.getItem(0).getName());

		FlowRunner.register("RecordSort", RecordSortComponent.class);
		String out = runWithStartStream(node, project, "Sort", "fig,3\npear,1\nplum,2\n".getBytes(StandardCharsets.UTF_8)).getStream().strValue();
		assertEquals("pear,1\nplum,2\nfig,3\n", out.replace("\"", "").replace("\r", ""));
	}

	/**
	 * The wizard "Read a kintone app" (table.TablePageItem on a kintone connection, whose tables are
	 * the apps): the app and its fields chosen in the dialog of its page give a flow whose
	 * KintoneRecord(Get) reads them from the local kintone stand-in.
	 */
	@Test(timeout = 120000)
	public void kintoneWizardReadsTheChosenAppsFields() throws Exception {
		KintoneServer server = new KintoneServer(0, "alice", "secret");
		try {
			server.addApp(5, "Fruit").field("Title", "SINGLE_LINE_TEXT").field("Qty", "NUMBER");
			LocalHomeNode node = wizardHome("kintone");
			KintoneConnectionEntry entry = new KintoneConnectionEntry("kin");
			entry.setValue(KintoneConnectionEntry.PROP_URL, server.getUrl());
			entry.setValue(KintoneConnectionEntry.PROP_AUTH, KintoneConnectionEntry.AUTH_PASSWORD);
			entry.setValue(KintoneConnectionEntry.PROP_LOGIN_NAME, "alice");
			entry.setValue(KintoneConnectionEntry.PROP_PASSWORD, "secret");
			entry.setValue(KintoneConnectionEntry.PROP_TIMEOUT, "10000");
			entry.init();
			node.getConnectionProvider().registConnectionEntry(entry);
			Project project = new Project("Kin", "Kin.xfp");
			Wizard wizard = new Wizard("Read a kintone app", node, project, "Fruit");
			JButton select = find(wizard.dialog, JButton.class, b -> "Select App...".equals(b.getText()));
			SwingUtilities.invokeLater(select::doClick);
			com.pelvonia.asteria.flowbuilder2.flow.creator.table.ui.TableSelectDialog apps = showing(
					com.pelvonia.asteria.flowbuilder2.flow.creator.table.ui.TableSelectDialog.class, wizard.thread);
			SwingUtilities.invokeAndWait(() -> {
				find(apps, JList.class, l -> true).setSelectedIndex(0);
				TableInfoPane fields = find(apps, TableInfoPane.class, p -> true);
				fields.selectAll(false);
				fields.setColumnSelected("Title", true);
				fields.setColumnSelected("Qty", true);
				find(apps, DialogCloser.class, c -> true).getOKButton().doClick();
			});
			Flow flow = wizard.finish(project);
			assertEquals("5", ((Component) flow.getObject("KintoneGet1")).getProperty("AppId").getValueAsString());

			// a record added through the stand-in's REST API, as a kintone user would
			java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(server.getUrl() + "k/v1/records.json").openConnection();
			post.setRequestMethod("POST");
			post.setDoOutput(true);
			post.setRequestProperty("X-Cybozu-Authorization", java.util.Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8)));
			post.getOutputStream().write("{\"app\":5,\"records\":[{\"Title\":{\"value\":\"fig\"},\"Qty\":{\"value\":\"3\"}}]}".getBytes(StandardCharsets.UTF_8));
			assertEquals(200, post.getResponseCode());
			FlowRunner.register(KintoneGetComponent.COMPONENT_NAME, KintoneGetComponent.class);
			String out = run(node, project, "Fruit", null).getStream().strValue();
			assertTrue(out, out.contains("fig") && out.contains("3"));
		} finally {
			server.close();
		}
	}

	/**
	 * The wizard "Flow from an OpenAPI file" (OpenApiFlowCreator, plugin calls to the REST component
	 * of the local engine): a file that is no OpenAPI document lists no path, so its option pages
	 * are skipped; an OpenAPI file's path, method and response type chosen give HttpStart the query
	 * parameter and the Mapper before HttpEnd the response's JSON fields, and the flow runs.
	 */
	@Test(timeout = 120000)
	public void openApiWizardMakesTheOperationsFlow() throws Exception {
		FlowRunner.register("REST", RestComponent.class);
		LocalHomeNode node = wizardHome("openapi");
		Application.getInstance().setCurrentContext(node);
		Files.write(new File(node.getBaseDir(), "nothing.yaml").toPath(), "title: no api\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(node.getBaseDir(), "shop.yaml").toPath(), ("openapi: 3.0.0\ninfo:\n  title: Shop\n  version: \"1\"\npaths:\n"
				+ "  /items:\n    get:\n      parameters:\n        - name: kind\n          in: query\n          schema:\n            type: string\n"
				+ "      responses:\n        \"200\":\n          description: items\n          content:\n            application/json:\n"
				+ "              schema:\n                type: object\n                properties:\n                  name:\n                    type: string\n")
				.getBytes(StandardCharsets.UTF_8));
		Project project = new Project("Api", "Api.xfp");
		Wizard wrong = new Wizard("Flow from an OpenAPI file", node, project, "Items");
		SwingUtilities.invokeAndWait(() -> find(wrong.dialog, JTextField.class, f -> true).setText("nothing.yaml"));
		wrong.press("Next >");
		assertEquals("Flow", wrong.dialog.getCurrentPage().getTitle());
		wrong.press("Cancel");
		wrong.thread.join();
		Wizard wizard = new Wizard("Flow from an OpenAPI file", node, project, "Items");
		SwingUtilities.invokeAndWait(() -> find(wizard.dialog, JTextField.class, f -> true).setText("shop.yaml"));
		for (String page : new String[] { "Path", "Method", "Response content type", "Flow" }) {
			wizard.press("Next >");
			assertEquals(page, wizard.dialog.getCurrentPage().getTitle());
		}
		Flow flow = wizard.finish(project);
		Component start = (Component) flow.getObject("HttpStart1");
		assertEquals("kind", ((CategoryProperty) start.getAdditionalProperty("RequestParameters")).getItem(0).getName());
		StreamDefinition response = ((ComponentOutputConnector) ((Component) flow.getObject("Mapper1")).getDefaultOutputConnector()).getStreamDefinition();
		assertEquals(StreamType.JSON, response.getStreamType());

		FlowRunner.register("HttpStart", HttpStartComponent.class);
		FlowRunner.register("HttpEnd", HttpEndComponent.class);
		FlowRunner.register("Mapper2", MapperComponent2.class);
		assertEquals(0x200, run(node, project, "Items", null).getStream().getType());
	}

	/**
	 * File > Register Template beside a user.xwz that does not parse fails with its error and
	 * leaves the file, and the templates it lists, as they were.
	 */
	@Test
	public void registerTemplateKeepsAnUnreadableUserWizard() throws Exception {
		File dir = tmp.newFolder("register-wizard");
		File user = new File(dir, "user.xwz");
		Files.writeString(user.toPath(), "<FlowBuilder");
		try {
			new WizardManager(dir).register("Mine", "Copy", null, place("R", "Sleep").getFlow("Main"));
			fail("registered");
		} catch (IOException expected) {
		}
		assertEquals("<FlowBuilder", Files.readString(user.toPath()));
	}

	/**
	 * A user template file of a component that cannot be read is not overwritten by the next
	 * template registered: the save fails and the file stays as it was.
	 */
	@Test
	public void registerTemplateKeepsAnUnreadableTemplateFile() throws Exception {
		Component sleep = Application.getInstance().getComponentManager().newInstance("Sleep");
		File file = FormulaFile.getFile(sleep);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "<Formula");
		try {
			FormulaFile formula = new FormulaFile(sleep);
			formula.setup();
			try {
				formula.save();
				fail("saved");
			} catch (IOException expected) {
			}
			assertEquals("<Formula", Files.readString(file.toPath()));
		} finally {
			file.delete();
		}
	}

	/**
	 * JavaInterpreter's popup item "Create Component..." (the SDK wizard, joined by the definitions):
	 * its basic page wants a name first; the Java source of a component with the interpreter's user
	 * property and source, its definition and build file are written from the shipped templates of
	 * conf/sdk, and the build file compiles them against the install folder's jars into a jar.
	 */
	@Test(timeout = 180000)
	public void componentWizardWritesAComponentThatBuilds() throws Exception {
		Component java = Application.getInstance().getComponentManager().newInstance("JavaInterpreter");
		CategoryProperty user = (CategoryProperty) java.getAdditionalProperty("UserProperties");
		CategoryItem who = user.createNewItem();
		who.setValue("Name", "who");
		who.setValue("Type", "String");
		user.addItem(who);
		java.getProperty("Source").setValueAsString("out = factory.create((\"hello \" + getProperty(\"who\")).getBytes());");
		try (JarFile jar = new JarFile(sdkWizard(java, "Create Component...", "Greet"))) {
			assertNotNull(jar.getEntry("sdk/test/Greet.class"));
			String def = new String(jar.getInputStream(jar.getEntry("META-INF/asteria/en/ComponentDefine.xconf")).readAllBytes(), "UTF-8");
			assertTrue(def, def.contains("<Class>sdk.test.Greet</Class>") && def.contains("name=\"who\""));
		}
	}

	/**
	 * The SDK wizard's property page, merged back into the builder it was made from, keeps a
	 * property's display name, tooltip and default with an ampersand as they were.
	 */
	@Test
	public void sdkPropertyPageKeepsAnAmpersand() {
		BaseObjectBuilder builder = new BaseObjectBuilder() { };
		PropertyBuilder pb = new PropertyBuilder();
		pb.setName("p");
		pb.setDisplayName("A & B");
		pb.setTooltip("A & B");
		pb.setDefaultValue("A & B");
		builder.addProperty(pb);
		new PropertyPage(builder, null, new MapWrapper(new HashMap<Object, Object>())).merge(builder);
		PropertyBuilder merged = builder.getProperty("p");
		assertEquals("A &amp; B", merged.getDisplayName());
		assertEquals("A &amp; B", merged.getTooltip());
		assertEquals("A &amp; B", merged.getDefaultValue());
	}

	/**
	 * A SubFunction's popup item "Create Function..." on a library function of two inputs and
	 * three outputs: the source of a function of those counts (a MultiOutputFunction) and its
	 * definition are written and built into a jar.
	 */
	@Test(timeout = 180000)
	public void functionWizardWritesTheLibraryFunctionsCountsThatBuild() throws Exception {
		FunctionLib lib = new FunctionLib("Lib", new File(tmp.getRoot(), "SdkLib.xmp").getPath());
		CompositeFunction tax = lib.createFunction("Tax", new VariableDefinition());
		tax.setMaxInputCount(2);
		tax.setOutputCount(3);
		lib.addFunction(tax);
		Function sub = Application.getInstance().getFunctionManager().newInstance("SubFunction");
		sub.getProperty("FunctionName").setValue(tax, true);
		try (JarFile jar = new JarFile(sdkWizard(sub, "Create Function...", "Tax"))) {
			assertNotNull(jar.getEntry("sdk/test/Tax.class"));
			String def = new String(jar.getInputStream(jar.getEntry("META-INF/asteria/en/FunctionDefine.xconf")).readAllBytes(), "UTF-8");
			assertTrue(def, def.contains("<Input count=\"2\"/>") && def.contains("<Output count=\"3\"/>"));
		}
	}

	/**
	 * Runs the SDK wizard of the object's popup item in a designer (the wizard takes its palette):
	 * the basic page's name, the class sdk.test.CLASS in a folder of its own, the other pages as
	 * they come, the jar "sdk" built on the install folder; builds it with the build file written.
	 */
	private static File sdkWizard(BaseObject obj, String item, String className) throws Exception {
		File out = tmp.newFolder(className);
		File base = new File(tmp.getRoot(), "user");
		designerApp(base);
		try {
			JPopupMenu menu = new JPopupMenu();
			Project project = place("Sdk" + className);
			project.setBinderContext(new ProjectContext(new HistoryContext(), project));
			obj.fireMenuPopup(project.getFlow("Main"), true, menu);
			Thread t = new Thread(find(menu, JMenuItem.class, m -> item.equals(m.getText()))::doClick);
			t.start();
			WizardDialog dlg = showing(WizardDialog.class, t);
			JButton next = find(dlg, JButton.class, b -> "Next >".equals(b.getText()));
			assertFalse(next.isEnabled());
			String[][] texts = { { className }, { className, "sdk.test", out.getPath() } };
			for (String[] values : texts) {
				SwingUtilities.invokeAndWait(() -> {
					List<JTextField> fields = findAll(dlg.getCurrentPage(), JTextField.class, f -> true);
					for (int i = 0; i < values.length; i++) {
						fields.get(i).setText(values[i]);
					}
				});
				SwingUtilities.invokeAndWait(next::doClick);
			}
			while (!(dlg.getCurrentPage() instanceof BuildPage)) {
				SwingUtilities.invokeAndWait(next::doClick);
			}
			SwingUtilities.invokeAndWait(() -> {
				List<JTextField> fields = findAll(dlg.getCurrentPage(), JTextField.class, f -> true);
				fields.get(0).setText("sdk");
				fields.get(fields.size() - 1).setText(Install.HOME.getPath());
				find(dlg, JButton.class, b -> "Finish".equals(b.getText())).doClick();
			});
			t.join();
		} finally {
			newApplication(base);
		}
		org.apache.tools.ant.Project ant = new org.apache.tools.ant.Project();
		org.apache.tools.ant.DefaultLogger log = new org.apache.tools.ant.DefaultLogger();
		log.setErrorPrintStream(System.err);
		log.setOutputPrintStream(System.out);
		log.setMessageOutputLevel(org.apache.tools.ant.Project.MSG_WARN);
		ant.addBuildListener(log);
		ant.init();
		// the build file's own folder (the test's JVM names the Maven project's as basedir)
		ant.setBasedir(out.getPath());
		org.apache.tools.ant.ProjectHelper.configureProject(ant, new File(out, "build.xml"));
		ant.executeTarget("jar");
		return new File(out, "sdk.jar");
	}

	/** A local home of its own, as PitmanApp's tree has it, with the PostgreSQL connection pg. */
	private static LocalHomeNode wizardHome(String name) throws Exception {
		LocalHomeNode node = new LocalHomeNode(tmp.newFolder(name));
		new FlowTreeModel().addRootContext(node);
		node.connect();
		RDBConnectionEntry entry = new RDBConnectionEntry("pg");
		entry.setValue(RDBConnectionEntry.PROP_DRIVER, "org.postgresql.Driver");
		entry.setValue(RDBConnectionEntry.PROP_URL, POSTGRES);
		entry.setValue(RDBConnectionEntry.PROP_USERNAME, "asteria");
		entry.setValue(RDBConnectionEntry.PROP_PASSWORD, "asteria");
		entry.init();
		node.getConnectionProvider().registConnectionEntry(entry);
		return node;
	}

	private static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/asteria";

	/** Runs statements on the local PostgreSQL database; the rows of the last one as "a:b " each. */
	private static String sql(String... statements) throws Exception {
		StringBuilder rows = new StringBuilder();
		try (Connection con = DriverManager.getConnection(POSTGRES, "asteria", "asteria"); Statement st = con.createStatement()) {
			for (String s : statements) {
				if (st.execute(s)) {
					java.sql.ResultSet rs = st.getResultSet();
					while (rs.next()) {
						rows.append(rs.getString(1)).append(':').append(rs.getString(2)).append(' ');
					}
				}
			}
		}
		return rows.toString();
	}

	/** Compiles the project on the home's local engine and runs one of its flows with the input stream. */
	private static FlowResponse run(LocalHomeNode node, Project project, String flow, StreamDataObject input) throws Exception {
		compile(node, project, flow);
		return execute(node, project, flow, input);
	}

	/** The same with the bytes made into the input by the compiled flow's Start, as FlowExec makes it. */
	private static FlowResponse runWithStartStream(LocalHomeNode node, Project project, String flow, byte[] input) throws Exception {
		compile(node, project, flow);
		com.pelvonia.asteria.flowengine2.flow.Flow compiled = FlowEngine.getProjectManager()
				.getProject(new ProjectId(node.getUserName(), project.getName())).getFlow(flow);
		return execute(node, project, flow, compiled.getStartComponent().getStreamFactory().create(input));
	}

	private static void compile(LocalHomeNode node, Project project, String flow) throws Exception {
		node.getProjectManager().addProject(project);
		node.getProjectManager().compileProject(project, new ProjectCompileHandler(project));
		assertEquals(CompileStatus.COMPILE_OK, project.getFlow(flow).getFlowContext().getCompileStatus());
	}

	private static FlowResponse execute(LocalHomeNode node, Project project, String flow, StreamDataObject input) throws Exception {
		FlowRequest request = new FlowRequest();
		request.setUserName(node.getUserName());
		request.setProjectName(project.getName());
		request.setFlowName(flow);
		request.setStream(input);
		FlowResponse response = node.getFlowExecuter().execute(request);
		assertTrue(String.valueOf(response.getException()), response.isSucceed());
		return response;
	}

	/**
	 * A creator of the shipped wizard definitions (the user folder's conf/wizard, as File > New
	 * Flow lists them) making its flows in a thread of its own, and its wizard dialog.
	 */
	private static class Wizard {
		private final Thread thread;
		private final WizardDialog dialog;
		private Flow[] made;

		Wizard(String name, LocalHomeNode node, Project project, String flowName) throws Exception {
			FlowCreator creator = null;
			for (CreatorHolder h : new WizardManager(new File(tmp.getRoot(), "user/conf/wizard")).getCreators()) {
				for (FlowCreator c : h.getCreators()) {
					creator = name.equals(c.getDisplayName()) ? c : creator;
				}
			}
			assertNotNull(name, creator);
			// a wizard left open by a failed test is closed
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof WizardDialog && w.isDisplayable()) {
						w.dispose();
					}
				}
			});
			FlowCreator wizard = creator;
			thread = new Thread(() -> made = wizard.create(node, project, flowName));
			thread.start();
			dialog = showing(WizardDialog.class, thread);
		}

		JButton button(String text) {
			return find(dialog, JButton.class, b -> text.equals(b.getText()));
		}

		void press(String text) throws Exception {
			SwingUtilities.invokeAndWait(button(text)::doClick);
		}

		/** Chooses a table of the connection in the SQL builder's table dialog of the page. */
		void chooseTable(String table) throws Exception {
			JButton select = button(UI.LABEL_SELECT_TABLE);
			SwingUtilities.invokeLater(select::doClick);
			TableSelectDialog tables = showing(TableSelectDialog.class, thread);
			SwingUtilities.invokeAndWait(() -> {
				JTree tree = find(tables, JTree.class, x -> true);
				for (int i = 0; i < tree.getRowCount(); i++) {
					tree.expandRow(i);
					if (table.equals(tree.getPathForRow(i).getLastPathComponent().toString())) {
						tree.setSelectionRow(i);
					}
				}
				find(tables, JButton.class, b -> "Ok".equals(b.getText())).doClick();
			});
		}

		/** Finishes the wizard; its first flow, added to the project. */
		Flow finish(Project project) throws Exception {
			press("Finish");
			thread.join();
			for (Flow f : made) {
				project.addFlow(f);
			}
			return made[0];
		}
	}

	/** A designer, without its windows, whose palettes hold the registered components and functions. */
	private static DesignerApp designerApp(File base) {
		return new DesignerApp(base) {
			PaletteManager palettes = new PaletteManager();
			{
				palettes.addObjectManager(getComponentManager());
				palettes.addObjectManager(getFunctionManager());
			}
			public String getApplicationName() { return "DesignerComponentsIT"; }
			public JFrame getMainFrame() { return null; }
			public PaletteManager getPaletteManager() { return palettes; }
			public void postMessage(Message msg) { messages.add(msg); }
			protected void doInit(ConfigurationParser parser, ParserListener listener) { }
			protected void doSetup(ConfigurationParser parser) { }
			protected void setupProfile(UserProfile profile, boolean bFirst) { }
			protected FlowTreeModel createDefaultTreeModel() { return null; }
			protected Context getDefaultContext() { return null; }
			protected void doContextSwitch(Context oldContext, Context newContext) { }
		};
	}

	/** Help > Help finds the help's page in the user folder, where the first start copies it. */
	@Test
	public void helpFindsItsPage() throws Exception {
		class Help extends ShowHelpAction {
			URL page() throws Exception {
				return getDocumentURL(false, null, Locale.ENGLISH, "en");
			}
		}
		URL page = new Help().page();
		assertEquals(new File(ClientPathManager.getDocsDir(), "flow/designer/index.html").toURI().toURL(), page);
		assertTrue(new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8).contains("href=\"componentList.html\""));
	}

	/**
	 * Help > Make Help Index writes the help's lists from the designer's palettes (the shipped
	 * palette definition) and its connection types, with the templates of the user folder.
	 */
	@Test(timeout = 60000)
	public void makeHelpIndexWritesTheLists() throws Exception {
		File base = new File(tmp.getRoot(), "user");
		DesignerApp app = designerApp(base);
		try {
			new PaletteParser(app.getPaletteManager()).parse(new File(app.getConfDir(), AppConstants.PALETTE_FILENAME));
			new MakeHelpIndexAction().actionPerformed(null);
		} finally {
			newApplication(base);
		}
		File designer = new File(ClientPathManager.getDocsDir(), "flow/designer");
		String list = Files.readString(new File(designer, "componentList.html").toPath());
		assertTrue(list, list.contains("<h2>Amazon</h2>") && list.contains("href=\"reference/component/RDB(Get).html\""));
		String index = Files.readString(new File(designer, "functionIndex.html").toPath());
		assertTrue(index, index.contains("href=\"reference/function/CONST.html\""));
		String connections = Files.readString(new File(designer, "flowservice/topic_connection_set.html").toPath());
		assertTrue(connections, connections.contains("<h2 id=\"RDBConnection\">"));
	}

	/**
	 * A file reader whose file name matches a JSON pattern (its ChangeStreamType listener, as the
	 * definitions set it on FileSystem(Get)) gets a JSON output stream with the fields of the file,
	 * once the user agrees.
	 */
	@Test(timeout = 60000)
	public void jsonFileNameGivesTheReaderTheFileFields() throws Exception {
		File dir = tmp.newFolder("cst");
		Files.write(new File(dir, "fruit.json").toPath(), "{\"name\": \"fig\", \"price\": 300}".getBytes(StandardCharsets.UTF_8));
		LocalHomeNode node = new LocalHomeNode(dir);
		new FlowTreeModel().addRootContext(node);
		node.connect();
		Application.getInstance().setCurrentContext(node);
		Project project = place(new Project("Cst", "Cst.xfp"), "FileSystem(Get)");
		Component get = (Component) project.getFlow("Main").getObject("FileSystem(Get)1");
		ChangeStreamType listener = new ChangeStreamType();
		listener.setup(DOMUtil.newInstance().parse(new ByteArrayInputStream(("<PropertyListener xmlns=\"http://www.pelvonia.com/asteria/flowengine/definition\">"
				+ "<File pattern=\"*.json\" type=\"JSON\"/></PropertyListener>").getBytes(StandardCharsets.UTF_8))).getDocumentElement());
		get.getProperty("FilePath").addPropertyChangeListener(listener);
		closingDialogs(() -> {
			try {
				get.getProperty("FilePath").setValueAsString("fruit.json");
			} catch (PropertyException e) {
				throw new AssertionError(e);
			}
		});
		StreamDefinition sd = outputStream(project, "FileSystem(Get)1");
		assertEquals(StreamType.JSON, sd.getStreamType());
		Set<String> fields = new TreeSet<String>();
		for (int i = 0; i < sd.getFieldDefinition().size(); i++) {
			fields.add(sd.getFieldDefinition().getField(i).getName());
		}
		assertTrue(fields.toString(), fields.containsAll(Arrays.asList("name", "price")));
	}

	/** A server connection over SSL kept in the tree of the user profile comes back over SSL. */
	@Test
	public void serverHomeKeepsItsSslInTheSavedTree() throws Exception {
		String ns = "http://www.pelvonia.com/asteria/flowengine/definition";
		FlowTreeModel model = new FlowTreeModel();
		model.addRootContext(new ServerHomeNode("flows.example:21381", true, "asu", null));
		org.w3c.dom.Document doc = DOMUtil.newInstance().createDocument(ns, "FlowBuilder", null);
		FlowTreeModel read = new TreeParser(ns).parse(new TreeSerializer(doc).serialize(model));
		assertTrue(((ServerHomeNode) read.getChild(0)).isSsl());
	}

	/** Waits for a window of the given class to show while the thread that opens it runs. */
	private static <T extends Window> T showing(Class<T> type, Thread opener) throws InterruptedException {
		while (opener.isAlive()) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					return type.cast(w);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError(type.getSimpleName() + " not shown");
	}

	private static MouseEvent mouse(FlowPanel panel, int id, Point p) {
		return new MouseEvent(panel, id, 0, InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON1_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1);
	}

	/**
	 * A project saved in a local home, whose file leaves out fb:modified, opens again with the
	 * file's date and no "Failed to parse" error.
	 */
	@Test
	public void localProjectOpensWithoutADateError() throws Exception {
		LocalHomeNode node = new LocalHomeNode(tmp.newFolder("dates"));
		new FlowTreeModel().addRootContext(node);
		node.connect();
		Project project = place(new Project("Dated", "Dated.xfp"), "Sleep");
		node.getProjectManager().addProject(project);
		node.getProjectManager().saveProject(project);
		int before = messages.size();
		Project opened = node.getProjectManager().loadProject("Dated.xfp");
		assertEquals("[]", messages.subList(before, messages.size()).toString());
		assertEquals(new File(node.getBaseDir(), "Dated.xfp").lastModified(), opened.lastModified().getTime());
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

	/**
	 * The user folder's setup runs where the designer starts (DesignerApp.main, in the install
	 * folder, in a JVM of its own: main below): the first start's; at the next start the one that
	 * Tool > Configuration's Application setup asked for (a conf define the user edited is the
	 * install's again) and then the one that Language change asked for (the palette definition is
	 * the language's again, the setup marked done); a start with nothing asked for shows none.
	 */
	@Test(timeout = 600000)
	public void setupAskedForRunsAtTheNextStart() throws Exception {
		File home = tmp.newFolder("setup-home");
		File conf = new File(Install.HOME, "i18n/en/conf");
		File root = started(home, "first", 1);
		assertEquals(Files.readString(new File(conf, "MenuDefine.xconf").toPath()), Files.readString(new File(root, "conf/MenuDefine.xconf").toPath()));
		assertTrue(Files.readString(new File(root, "conf/application.properties").toPath()).contains("language.setup.condition=complete"));

		started(home, "config", 1);
		assertEquals(Files.readString(new File(conf, "MenuDefine.xconf").toPath()), Files.readString(new File(root, "conf/MenuDefine.xconf").toPath()));
		assertFalse(new File(root, MigrationTool.INCOMPLETE_FILE_NAME).exists());

		started(home, "language", 1);
		assertEquals(Files.readString(new File(conf, "PaletteDefine.xconf").toPath()), Files.readString(new File(root, "conf/PaletteDefine.xconf").toPath()));
		assertTrue(Files.readString(new File(root, "conf/application.properties").toPath()).contains("language.setup.condition=complete"));

		started(home, "none", 0);
	}

	/**
	 * The first start's template wizards: the setup's dialog shows before the user folder is made,
	 * and the wizard logo is read from that folder when a wizard opens, so File > New Project's "Sort
	 * CSV records" opens its wizard (main below).
	 */
	@Test(timeout = 300000)
	public void firstStartOpensTheTemplateWizard() throws Exception {
		started(tmp.newFolder("wizard-home"), "wizard", 1);
	}

	/**
	 * Tool > Configuration's Application setup, both parts chosen (main below), runs to its end and
	 * closes its progress dialog (the install holds the lib/flowlib it copies from), and the next
	 * start runs the setup it asked for.
	 */
	@Test(timeout = 600000)
	public void applicationSetupCompletesAtTheNextStart() throws Exception {
		File home = tmp.newFolder("appsetup-home");
		started(home, "none", 1);
		File root = started(home, "appsetup", 0);
		assertEquals("config", Files.readString(new File(root, MigrationTool.INCOMPLETE_FILE_NAME).toPath()));
		started(home, "none", 1);
		assertFalse(new File(root, MigrationTool.INCOMPLETE_FILE_NAME).exists());
	}

	/** Starts the designer (main below) with the user home; checks the setup dialogs shown; the user folder. */
	private static File started(File home, String asked, int dialogs) throws Exception {
		Install.Ended run = Install.runTestMain(180, tmp.newFile(), Install.HOME, List.of("-Duser.home=" + home),
				DesignerComponentsIT.class, asked);
		Matcher m = Pattern.compile("setup dialogs: (\\d+) (.*)").matcher(run.output());
		assertTrue(run.output(), run.exitValue() == 0 && m.find());
		assertEquals(run.output(), dialogs, Integer.parseInt(m.group(1)));
		return new File(m.group(2).trim());
	}

	/**
	 * The designer's start (setupAskedForRunsAtTheNextStart): what Application setup ("config") or
	 * Language change ("language", as choosing another language leaves it) leaves for the next start,
	 * after a user's edit of the conf define it restores; then DesignerApp.main, whose setup dialogs
	 * a user confirms; then File > New Project's "Sort CSV records" wizard ("wizard") or Tool >
	 * Configuration's Application setup ("appsetup"); prints how many were shown and the user folder.
	 */
	public static void main(String[] args) {
		Install.main(() -> {
			File root = ClientPathManager.getUserRootDir();
			if ("config".equals(args[0])) {
				Files.writeString(new File(root, "conf/MenuDefine.xconf").toPath(), "<edited/>");
				new MigrationTool(ClientPathManager.getUserRootDir()).createIncompleteFile(MigrationTool.TYPE_CONFIG_SETUP);
			} else if ("language".equals(args[0])) {
				Files.writeString(new File(root, "conf/PaletteDefine.xconf").toPath(), "<edited/>");
				ApplicationLocaleController ctl = ApplicationLocaleController.getController();
				ctl.setSetupCondition(ApplicationLocaleController.CONDITION_UPDATE);
				ctl.store();
			}
			Set<Window> shown = ConcurrentHashMap.newKeySet();
			Thread user = new Thread(() -> {
				while (true) {
					for (Window w : Window.getWindows()) {
						if (w instanceof MigrationDialog && w.isShowing() && shown.add(w)) {
							SwingUtilities.invokeLater(find((MigrationDialog) w, JButton.class, b -> true)::doClick);
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			});
			user.setDaemon(true);
			user.start();
			DesignerApp.main(new String[0]);
			DesignerApp app = (DesignerApp) Application.getInstance();
			if ("wizard".equals(args[0])) {
				FlowCreator sort = null;
				for (CreatorHolder h : app.getWizardManager().getCreators()) {
					for (FlowCreator c : h.getCreators()) {
						sort = "Sort CSV records".equals(c.getDisplayName()) ? c : sort;
					}
				}
				FlowCreator wizard = sort;
				Thread opener = new Thread(() -> wizard.create(app.getHistoryContext(), new Project("New", "New.xfp"), "Flow1"));
				opener.start();
				showing(WizardDialog.class, opener);
			} else if ("appsetup".equals(args[0])) {
				JMenuItem item = null;
				for (int i = 0; i < app.getMainFrame().getJMenuBar().getMenuCount(); i++) {
					for (java.awt.Component c : app.getMainFrame().getJMenuBar().getMenu(i).getMenuComponents()) {
						item = c instanceof JMenuItem && "Configuration".equals(((JMenuItem) c).getText()) ? (JMenuItem) c : item;
					}
				}
				SwingUtilities.invokeLater(item::doClick);
				ConfigDialog config = showing(ConfigDialog.class, Thread.currentThread());
				SwingUtilities.invokeLater(find(config, JButton.class,
						b -> Arrays.stream(b.getActionListeners()).anyMatch(l -> l instanceof ApplicationSetupAction))::doClick);
				JDialog confirm = null;
				while (confirm == null) {
					for (Window w : Window.getWindows()) {
						confirm = w instanceof JDialog && w.isShowing() && UI.LABEL_APP_SETTING_EXECUTE.equals(((JDialog) w).getTitle()) ? (JDialog) w : confirm;
					}
					Thread.sleep(100);
				}
				JDialog parts = confirm;
				SwingUtilities.invokeAndWait(() -> {
					find(parts, JCheckBox.class, b -> !b.isSelected()).doClick();
					find(parts, JButton.class, b -> UI.OK.equals(b.getText())).doClick();
				});
				// Read on the event thread, between its events: within the click's own event the main
				// frame is already hidden before the progress dialog shows.
				boolean[] showing = { true };
				for (long end = System.currentTimeMillis() + 60000; showing[0]; Thread.sleep(100)) {
					assertTrue("the setup's progress dialog left open", System.currentTimeMillis() < end);
					SwingUtilities.invokeAndWait(() -> showing[0] = Arrays.stream(Window.getWindows()).anyMatch(Window::isShowing));
				}
			}
			return "setup dialogs: " + shown.size() + " " + root;
		});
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
			link(flow, prev.getDefaultOutputConnector(), c);
			prev = c;
		}
		return project;
	}

}
