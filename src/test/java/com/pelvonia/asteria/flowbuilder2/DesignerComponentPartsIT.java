package com.pelvonia.asteria.flowbuilder2;

import static com.pelvonia.asteria.flowbuilder2.DesignerTests.find;
import static com.pelvonia.asteria.flowbuilder2.DesignerTests.findAll;
import static com.pelvonia.asteria.flowbuilder2.DesignerTests.link;
import static com.pelvonia.asteria.flowbuilder2.DesignerTests.saveAndOpen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvonia.asteria.connection.RDBConnectionEntry;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.compile.ProjectCompileHandler;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentManager;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionController;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionWrapper;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibSerializer;
import com.pelvonia.asteria.flowbuilder2.function.Function;
import com.pelvonia.asteria.flowbuilder2.jar.JarManager;
import com.pelvonia.asteria.flowbuilder2.local.LocalHomeNode;
import com.pelvonia.asteria.flowbuilder2.mapper.Mappings;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.specs.SpecOutputDialog;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.stream.field.Field;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.flowengine2.interfaces.FlowRequest;
import com.pelvonia.asteria.flowlibrary2.component.format.PDFPrintComponent;
import com.pelvonia.asteria.flowlibrary2.component.network.RestComponent;
import com.pelvonia.asteria.flowlibrary2.component.storage.RDBGetComponent;
import com.pelvonia.asteria.flowlibrary2.component.system.JavaInterpreterComponent;
import com.pelvonia.asteria.flowlibrary2.stream.FieldType;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.sqlbuilder.ui.SQLBuilderDialog;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.Install;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.XMLDocumentProperty;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.inspector.Inspector;
import com.pelvonia.gui.property.inspector.InspectorTableModel;
import com.pelvonia.gui.property.provider.ChoiceItemProvider;
import com.pelvonia.gui.util.DialogCloser;
import com.pelvonia.swing.table.ButtonTextCellEditor;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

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
		// the look and feel as the designer sets it up
		Application.setupUI(null);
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

		Component opened = (Component) saveAndOpen(flow.getOwnerProject(), tmp.getRoot()).getFlow("Main").getObject("Switch1");
		CategoryProperty rows = (CategoryProperty) opened.getAdditionalProperty("Branches");
		assertEquals("pear", rows.getItem(1).getName());
		assertEquals(3, opened.getOutputConnectorSetCount());
		assertEquals(1, opened.getOutputConnectorSet(state).getDefaultConnector().getLinkCount());
	}

	// ------------------------------------------------------------------ control

	/**
	 * DynamicConnection: the Type chosen in the inspector (one of the connection types of the
	 * home) offers that type's connections and takes the first, and the component gets that
	 * connection's properties, also when the project is opened again. HttpStart: its Cookie and
	 * Header rows are the output's stream variables.
	 */
	@Test(timeout = 60000)
	public void connectionTypeAndHttpRequestRows() throws Exception {
		registerPostgres(home, "pg");
		Flow flow = place("Control", "DynamicConnection");
		Component dc = (Component) flow.getObject("DynamicConnection1");
		assertTrue(List.of(((ChoiceItemProvider) dc.getProperty("Type").getAdapter(ChoiceItemProvider.class))
				.getChoiceItems()).contains("RDBConnection"));
		// on the event thread, as the inspector sets it: the controllers' replacement runs after both values are set
		Component placed = dc;
		SwingUtilities.invokeAndWait(() -> inspector(placed, "Type", "RDBConnection"));
		String first = home.getConnectionProvider().getConnectionNames("RDBConnection")[0];
		assertEquals(first, dc.getProperty("Connection").getValueAsString());
		SwingUtilities.invokeAndWait(() -> { });
		dc = (Component) saveAndOpen(flow.getOwnerProject(), tmp.getRoot()).getFlow("Main").getObject("DynamicConnection2");
		assertEquals("RDBConnection", dc.getProperty("Type").getValueAsString());
		assertEquals(first, dc.getProperty("Connection").getValueAsString());
		// remade with the properties of its connection type, the connection's values
		assertEquals("org.postgresql.Driver", dc.getProperty("driver").getValueAsString());

		Component start = add(place("Http"), "HttpStart");
		addRow((CategoryProperty) start.getAdditionalProperty("Cookie"), "Name", "session");
		addRow((CategoryProperty) start.getAdditionalProperty("Header"), "Name", "User-Agent");
		FieldDefinition vars = ((ComponentOutputConnector) start.getDefaultOutputConnector()).getStreamVariables();
		assertEquals(2, vars.size());
		assertEquals("User-Agent", vars.getField(1).getName());
	}

	// ------------------------------------------------------------------ format

	/**
	 * HTML (Output): the template editor shows the template file of the project owner's home that
	 * the component names, and an inline template written in it is the component's Template
	 * (saved and opened again); leaving File mode without a file name is refused with its
	 * message.
	 */
	@Test(timeout = 60000)
	public void templateEditorSetsTheHtmlTemplate() throws Exception {
		Files.write(new File(home.getBaseDir(), "page.vm").toPath(), "<p>$title</p>".getBytes(StandardCharsets.UTF_8));
		Flow flow = place("Html", "HTML (Output)");
		Component html = component(flow, "HTML (Output)");
		inspector(html, "TemplateHome", "ProjectOwner");
		inspector(html, "TemplateFilename", "page.vm");
		modal(doubleClick(flow, html), d -> {
			JTextArea template = find(d, JTextArea.class, t -> t.isEditable() && t.getText().length() > 0);
			assertEquals("<p>$title</p>", template.getText());
			find(d, JRadioButton.class, r -> "Inline".equals(r.getText())).doClick();
			template.setText("<h1>$title</h1>");
			ok(d);
		});
		assertEquals("Inline", inspector(html, "Mode"));
		assertEquals("<h1>$title</h1>", inspector(html, "Template"));
		Component opened = component(saveAndOpen(flow.getOwnerProject(), tmp.getRoot()).getFlow("Main"), "HTML (Output)");
		assertEquals("<h1>$title</h1>", opened.getProperty("Template").getValueAsString());

		JDialog[] editor = new JDialog[1];
		String[] refused = new String[1];
		modal(popup(flow, html, "Template Editor..."), d -> {
			editor[0] = d;
			find(d, JRadioButton.class, r -> "File".equals(r.getText())).doClick();
			find(d, JTextField.class, t -> t.isEnabled()).setText("");
			ok(d);
		}, m -> {
			refused[0] = message(m);
			press(m, "OK");
			SwingUtilities.invokeLater(() -> cancel(editor[0]));
		});
		assertEquals("The template file name is not set.", refused[0]);
		assertEquals("Inline", inspector(html, "Mode"));
	}

	/**
	 * The Excel and PDF builders run in Excel: on a machine without it the Excel builder asks for
	 * the program (its file chooser), and starting what was chosen shows the program's own error;
	 * the PDF builder then starts the same program and shows the same error. The mapping (EMF) a
	 * builder writes back gives the component a record connector per table and the sheets it maps.
	 */
	@Test(timeout = 60000)
	public void excelAndPdfBuildersShowTheProgramsError() throws Exception {
		File excel = tmp.newFile("EXCEL.EXE");
		String error = "Cannot run program \"" + excel.getAbsolutePath() + "\": error=13, Permission denied";
		Flow flow = place("Builders", "Excel(Output)", "PDF");
		String[] shown = new String[2];
		modal(popup(flow, component(flow, "Excel(Output)"), "Excel Builder..."), d -> {
			JFileChooser chooser = find(d, JFileChooser.class, c -> true);
			chooser.setSelectedFile(excel);
			chooser.approveSelection();
		}, m -> {
			shown[0] = message(m);
			press(m, "OK");
		});
		modal(doubleClick(flow, component(flow, "PDF")), m -> {
			shown[1] = message(m);
			press(m, "OK");
		});
		assertEquals(error, shown[0]);
		assertEquals(error, shown[1]);

		// the mapping the builder writes back: a record connector per table and the sheets it maps
		Component input = add(flow, "Excel(Input)");
		Document emf = DOMUtil.newInstance().parse(new StringReader("<EMF><component><header><text area=\"Summary!A1\"/></header>"
				+ "<records><table name=\"orders\" area=\"Orders!A2:C9\"/><table name=\"items\" area=\"Items!A2:B9\"/></records></component></EMF>"));
		((XMLDocumentProperty) PropertyUtil.getNakedProperty(input.getProperty("EMF"))).setValue(emf);
		assertEquals(2, input.getOutputConnectorSet(0).getConnectorCount());
		assertEquals("items", input.getOutputConnectorSet(0).getConnectors()[1].getAlias());
		CategoryProperty sheets = (CategoryProperty) input.getAdditionalProperty("Sheet");
		assertEquals(List.of("Summary", "Orders", "Items"), List.of(sheets.getItem(0).getName(), sheets.getItem(1).getName(), sheets.getItem(2).getName()));
	}

	/**
	 * PDFPrint asks the engine (a plugin call) for the printers its Java sees: with none, the
	 * component's message; else the print settings list them and the printer chosen is saved.
	 */
	@Test(timeout = 60000)
	public void pdfPrintListsThePrintersJavaSees() throws Exception {
		FlowRunner.register("PDFPrint", PDFPrintComponent.class);
		List<String> printers = new ArrayList<String>();
		for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
			printers.add(service.getName());
		}
		Flow flow = place("Print", "PDFPrint");
		Component print = component(flow, "PDFPrint");
		if (printers.isEmpty()) {
			String[] shown = new String[1];
			modal(doubleClick(flow, print), m -> {
				shown[0] = message(m);
				press(m, "OK");
			});
			assertEquals("No printer is found.", shown[0]);
		} else {
			modal(doubleClick(flow, print), d -> {
				JComboBox<?> names = find(d, JComboBox.class, c -> true);
				List<Object> listed = new ArrayList<Object>();
				for (int i = 0; i < names.getItemCount(); i++) {
					listed.add(names.getItemAt(i));
				}
				assertEquals(printers, listed);
				names.setSelectedIndex(printers.size() - 1);
				press(d, "Save");
			});
			assertEquals(printers.get(printers.size() - 1), inspector(print, "PrinterName"));
		}
	}

	/**
	 * RecordAggregate's Keys and AggregationItem rows are its output's fields (strings and
	 * decimals); Converter's output takes the input's record fields; the spreadsheet mapper's
	 * editor lists the input fields and its mapping is saved and opened again.
	 */
	@Test(timeout = 60000)
	public void formatComponentsFollowTheirRowsAndInput() throws Exception {
		Flow flow = place("Format", "RecordAggregate", "Converter", "SpreadsheetMapper");
		Component converter = component(flow, "Converter");
		StreamDefinition converted = ((ComponentOutputConnector) converter.getDefaultOutputConnector()).getStreamDefinition();
		converted.setStreamType(StreamType.RECORDS);
		Component aggregate = component(flow, "RecordAggregate");
		addRow((CategoryProperty) aggregate.getAdditionalProperty("Keys"), "Name", "region");
		addRow((CategoryProperty) aggregate.getAdditionalProperty("AggregationItem"), "Name", "total", "Type", "SUM", "Default", "amount");
		FieldDefinition out = ((ComponentOutputConnector) aggregate.getDefaultOutputConnector()).getStreamDefinition().getFieldDefinition();
		assertEquals("region", out.getField(0).getName());
		assertEquals(FieldType.DECIMAL, out.getField(1).getType());
		assertEquals("total", converted.getFieldDefinition().getField(1).getName());

		Component mapper = component(flow, "SpreadsheetMapper");
		modal(doubleClick(flow, mapper), d -> press(d, "OK"));
		assertEquals("region", inputField(mapper, 0));
		assertEquals("total", inputField(mapper, 1));
		Flow opened = saveAndOpen(flow.getOwnerProject(), tmp.getRoot()).getFlow("Main");
		assertEquals("total", inputField(component(opened, "SpreadsheetMapper"), 1));
		assertEquals("total", ((CategoryProperty) component(opened, "RecordAggregate").getAdditionalProperty("AggregationItem")).getItem(0).getName());
	}

	// ------------------------------------------------------------------ record SQL

	/**
	 * RecordJoin: with one input its editor refuses with the component's message; with two the
	 * join editor lists both inputs' fields, and those checked are the OutputField rows (in[1|2]
	 * names) and the output's fields, saved and opened again.
	 */
	@Test(timeout = 60000)
	public void joinEditorPicksTheOutputFields() throws Exception {
		Flow flow = place("Join", "RecordJoin");
		records(flow.getStartComponent(), "id", "name");
		Component join = component(flow, "RecordJoin");
		String[] refused = new String[1];
		modal(popup(flow, join, "Join Editor..."), m -> {
			refused[0] = message(m);
			press(m, "OK");
		});
		assertEquals("Link two inputs that have field definitions.", refused[0]);

		Component orders = add(flow, "FileSystem(Get)");
		records(orders, "id", "amount");
		link(flow, orders.getDefaultOutputConnector(), join);
		modal(popup(flow, join, "Join Editor..."), d -> {
			for (AbstractButton b : findAll(d, AbstractButton.class, x -> "Select All".equals(x.getText()))) {
				b.doClick();
			}
			ok(d);
		});
		CategoryProperty fields = (CategoryProperty) join.getAdditionalProperty("OutputField");
		assertEquals(4, fields.getRowCount());
		assertEquals("in[2].id", fields.getItem(2).getValue("Default"));
		assertEquals("id_2", fields.getItem(2).getName());
		assertEquals("amount", ((ComponentOutputConnector) join.getDefaultOutputConnector()).getStreamDefinition().getFieldDefinition().getField(3).getName());
		Component opened = component(saveAndOpen(flow.getOwnerProject(), tmp.getRoot()).getFlow("Main"), "RecordJoin");
		assertEquals("in[2].amount", ((CategoryProperty) opened.getAdditionalProperty("OutputField")).getItem(3).getValue("Default"));
	}

	// ------------------------------------------------------------------ validation

	/**
	 * Validation: the rule builder (its popup item) writes the rules as the component's
	 * ValidationData and marks ValidationDataSet; a custom expression that does not parse is
	 * refused with the builder's message.
	 */
	@Test(timeout = 60000)
	public void validationBuilderWritesTheRules() throws Exception {
		Flow flow = place("Valid", "Validation");
		Component validation = component(flow, "Validation");
		String[] refused = new String[1];
		JDialog[] builder = new JDialog[1];
		modal(popup(flow, validation, "Validation Builder..."), d -> {
			builder[0] = d;
			press(d, "Add");
			JTable conditions = find(d, JTable.class, t -> true);
			conditions.setValueAt("amount", 0, 1);
			press(d, "Custom");
			find(d, JTextField.class, t -> t.isEnabled() && t.isEditable()).setText("1 &");
			press(d, "OK");
		}, m -> {
			refused[0] = message(m);
			press(m, "OK");
			SwingUtilities.invokeLater(() -> {
				press(builder[0], "All of the conditions (AND)");
				press(builder[0], "OK");
			});
		});
		assertEquals("The condition is not valid.", refused[0]);
		assertEquals(Boolean.TRUE, validation.getProperty("ValidationDataSet").getValue());
		String rules = validation.getProperty("ValidationData").getValueAsString();
		assertTrue(rules, rules.contains("amount"));
		Component opened = component(saveAndOpen(flow.getOwnerProject(), tmp.getRoot()).getFlow("Main"), "Validation");
		assertEquals(rules, opened.getProperty("ValidationData").getValueAsString());
	}

	// ------------------------------------------------------------------ storage

	/**
	 * RDB(Put) and RDB(Diff): the table editor reads the named table of the connection (the local
	 * PostgreSQL database) and makes its columns the Field(Input) rows (the primary key a key) and
	 * the input's fields; RDB(Diff)'s output gets them and the diff result. A connection that
	 * cannot be reached gives its message. SQLCall's SQL mode and Stream(Remove)'s PassStream pass
	 * the input stream on.
	 */
	@Test(timeout = 60000)
	public void tableEditorsTakeTheDatabaseTablesColumns() throws Exception {
		sql("DROP TABLE IF EXISTS parts_orders", "CREATE TABLE parts_orders (id INT PRIMARY KEY, item VARCHAR(20), amount INT)");
		registerPostgres(home, "pg");
		RDBConnectionEntry down = new RDBConnectionEntry("down");
		down.setValue(RDBConnectionEntry.PROP_DRIVER, "org.postgresql.Driver");
		down.setValue(RDBConnectionEntry.PROP_URL, "jdbc:postgresql://127.0.0.1:1/asteria");
		home.getConnectionProvider().registConnectionEntry(down);
		Flow flow = place("Storage", "RDB(Put)", "RDB(Diff)", "SQLCall", "Stream(Remove)");
		records(flow.getStartComponent());
		Component put = component(flow, "RDB(Put)");
		Component diff = component(flow, "RDB(Diff)");
		for (Component c : List.of(put, diff)) {
			inspector(c, "Connection", "pg");
			inspector(c, "TableName", "public.parts_orders");
			modal(doubleClick(flow, c), d -> {
				press(d, UI.LABEL_SELECT_ALL);
				ok(d);
			});
		}
		CategoryProperty columns = (CategoryProperty) put.getAdditionalProperty("Field(Input)");
		assertEquals(3, columns.getRowCount());
		assertEquals("true", columns.getItem(0).getValue("Key"));
		assertEquals("amount", ((ComponentInputConnector) put.getDefaultInputConnector()).getStreamDefinition().getFieldDefinition().getField(2).getName());
		assertEquals("Key1", ((CategoryProperty) diff.getAdditionalProperty("Field(Input)")).getItem(0).getValue("Kind"));
		FieldDefinition diffOut = ((ComponentOutputConnector) diff.getDefaultOutputConnector()).getStreamDefinition().getFieldDefinition();
		assertEquals("DIFF_RESULT", diffOut.getField(3).getName());

		inspector(diff, "Connection", "down");
		String[] refused = new String[1];
		modal(doubleClick(flow, diff), m -> {
			refused[0] = message(m);
			press(m, "OK");
		}, d -> cancel(d));
		assertTrue(refused[0], refused[0].startsWith("Failure connectiing database : "));

		Component call = component(flow, "SQLCall");
		inspector(call, "Mode", "SQL-Record");
		assertTrue(call.getProperty("LoopProcess").isVisible());
		inspector(call, "Mode", "SQL");
		assertTrue(((ComponentOutputConnector) call.getDefaultOutputConnector()).isStreamPassThrough());
		assertTrue(!call.getProperty("LoopProcess").isVisible());
		Component remove = component(flow, "Stream(Remove)");
		inspector(remove, "NotFoundOperation", "Error");
		assertTrue(!((ComponentOutputConnector) remove.getDefaultOutputConnector()).isStreamPassThrough());
		inspector(remove, "NotFoundOperation", "PassStream");
		assertTrue(((ComponentOutputConnector) remove.getDefaultOutputConnector()).isStreamPassThrough());

		Flow opened = saveAndOpen(flow.getOwnerProject(), tmp.getRoot()).getFlow("Main");
		assertEquals("item", ((CategoryProperty) component(opened, "RDB(Put)").getAdditionalProperty("Field(Input)")).getItem(1).getName());
		assertEquals("DIFF_RESULT", ((ComponentOutputConnector) component(opened, "RDB(Diff)").getDefaultOutputConnector())
				.getStreamDefinition().getFieldDefinition().getField(3).getName());
	}

	/**
	 * Connection types (the component jar's ConnectionDefine): an RDB connection made as the
	 * connection pane makes it, from its type's properties, is refused without its required driver,
	 * then saved and tested; a double-click on an RDB(Get) without a connection offers it; the
	 * flow, saved and opened again with it, compiled and run on the local engine reads the table
	 * through it.
	 */
	@Test(timeout = 60000)
	public void connectionMadeInTheDesignerRunsTheRdbGet() throws Exception {
		sql("DROP TABLE IF EXISTS parts_fruit", "CREATE TABLE parts_fruit (name VARCHAR(20))", "INSERT INTO parts_fruit VALUES ('pear'), ('plum')");
		ConnectionController pane = new ConnectionController(Application.getInstance().getConnectionManager());
		pane.setConnectionProvider(home.getConnectionProvider());
		ConnectionWrapper made = pane.getManager().newInstance("RDBConnection");
		made.setName("made");
		pane.addConnection(made);
		try {
			pane.updateConnection(made);
			fail();
		} catch (IOException e) {
			assertEquals("Required property undefined : driver", e.getMessage());
		}
		made.getProperty("driver").setValueAsString("org.postgresql.Driver");
		made.getProperty("url").setValueAsString(POSTGRES);
		made.getProperty("username").setValueAsString("asteria");
		pane.updateConnection(made);
		assertTrue(home.getConnectionProvider().testConnection("RDBConnection", "made").isSucceed());

		FlowRunner.register("RDB(Get)", RDBGetComponent.class);
		Flow flow = place("Connection", "RDB(Get)");
		Component get = component(flow, "RDB(Get)");
		modal(doubleClick(flow, get), d -> {
			find(d, JComboBox.class, c -> true).setSelectedItem("made");
			ok(d);
		}, d -> cancel(d));
		assertEquals("made", component(saveAndOpen(flow.getOwnerProject(), tmp.getRoot()).getFlow("Main"), "RDB(Get)").getProperty("Connection").getValueAsString());
		get.getProperty("SQL").setValueAsString("SELECT name FROM parts_fruit ORDER BY name");
		records(get, "name");
		home.getProjectManager().compileProject(flow.getOwnerProject(), new ProjectCompileHandler(flow.getOwnerProject()));
		FlowRequest request = new FlowRequest();
		request.setUserName(home.getUserName());
		request.setProjectName("Connection");
		request.setFlowName("Main");
		String records = home.getFlowExecuter().execute(request).getStream().strValue();
		assertTrue(records, records.indexOf(">pear</Field>") > 0 && records.indexOf(">plum</Field>") > records.indexOf(">pear</Field>"));
	}

	/**
	 * A saved connection renamed together with a change the engine refuses to store (XA on a
	 * driver that has no XA data source) keeps its saved entry under the old name.
	 */
	@Test(timeout = 60000)
	public void connectionRenameThatCannotBeStoredKeepsTheSavedOne() throws Exception {
		ConnectionController pane = new ConnectionController(Application.getInstance().getConnectionManager());
		pane.setConnectionProvider(home.getConnectionProvider());
		ConnectionWrapper kept = pane.getManager().newInstance("RDBConnection");
		kept.setName("kept");
		kept.getProperty("driver").setValueAsString("org.hsqldb.jdbc.JDBCDriver");
		kept.getProperty("url").setValueAsString("jdbc:hsqldb:mem:kept");
		kept.getProperty("username").setValueAsString("sa");
		pane.addConnection(kept);
		pane.updateConnection(kept);
		kept.setName("renamed");
		kept.getProperty("xa").setValueAsString("true");
		try {
			pane.updateConnection(kept);
			fail();
		} catch (IOException e) {
			// the engine's message for XA without an XA data source
		}
		assertNotNull(home.getConnectionProvider().getConnectionEntry("RDBConnection", "kept"));
	}

	// ------------------------------------------------------------------ system

	/**
	 * JavaInterpreter: its Source editor's Test runs the source on the engine (a plugin call) with
	 * the UserProperties rows and shows the result; a source that does not run shows its error;
	 * the source written there is the component's.
	 */
	@Test(timeout = 60000)
	public void javaSourceEditorTestsTheSource() throws Exception {
		FlowRunner.register("JavaInterpreter", JavaInterpreterComponent.class);
		Flow flow = place("Java", "JavaInterpreter");
		Component java = component(flow, "JavaInterpreter");
		addRow((CategoryProperty) java.getAdditionalProperty("UserProperties"), "Name", "who", "Type", "String", "Default", "world");
		List<String> results = new ArrayList<String>();
		JDialog[] editor = new JDialog[1];
		modal(editProperty(java, "Source"), d -> {
			editor[0] = d;
			find(d, JTextArea.class, t -> t.isEditable()).setText("undefinedCall(");
			press(d, UI.LABEL_TEST);
		}, r -> {
			results.add(r.getTitle());
			r.dispose();
			SwingUtilities.invokeLater(() -> {
				find(editor[0], JTextArea.class, t -> t.isEditable())
						.setText("return \"hello \" + component.getProperty(\"UserProperties\").getValue(\"who\");");
				press(editor[0], UI.LABEL_TEST);
			});
		}, r -> {
			results.add(r.getTitle() + ": " + find(r, JTextArea.class, t -> true).getText());
			r.dispose();
			SwingUtilities.invokeLater(() -> ok(editor[0]));
		});
		assertEquals(List.of(UI.LABEL_TEST_RESULT + " - " + UI.LABEL_FAILED,
				UI.LABEL_TEST_RESULT + " - " + UI.LABEL_SUCCEED + ": hello world"), results);
		assertTrue(String.valueOf(inspector(java, "Source")).startsWith("return \"hello"));
	}

	// ------------------------------------------------------------------ web service

	/**
	 * WebService: the WSDL import (its popup item) reads the WSDL file of the home that WSDLFile
	 * names and sets the service, port and operation; a WSDL that does not parse gives its error.
	 * SOAPRPCEncoder's Field(Input) rows are its input's fields.
	 */
	@Test(timeout = 60000)
	public void wsdlImportSetsTheOperation() throws Exception {
		Files.write(new File(home.getBaseDir(), "greeter.wsdl").toPath(), WSDL.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(home.getBaseDir(), "broken.wsdl").toPath(), "<definitions".getBytes(StandardCharsets.UTF_8));
		Flow flow = place("Soap", "WebService", "SOAPRPCEncoder");
		Component ws = component(flow, "WebService");
		inspector(ws, "WSDLFile", "broken.wsdl");
		String[] refused = new String[1];
		modal(popup(flow, ws, "WSDL Import..."), m -> {
			refused[0] = message(m);
			press(m, "OK");
		});
		assertTrue(refused[0], refused[0].contains("XML document structures must start and end within the same entity"));
		inspector(ws, "WSDLFile", "greeter.wsdl");
		modal(popup(flow, ws, "WSDL Import..."), d -> ok(d));
		assertEquals("GreeterService", inspector(ws, "ServiceName"));
		assertEquals("GreeterSoap", inspector(ws, "PortName"));
		assertEquals("greet", inspector(ws, "OperationName"));
		Component opened = component(saveAndOpen(flow.getOwnerProject(), tmp.getRoot()).getFlow("Main"), "WebService");
		assertEquals("greet", opened.getProperty("OperationName").getValueAsString());

		Component encoder = component(flow, "SOAPRPCEncoder");
		addRow((CategoryProperty) encoder.getAdditionalProperty("Field(Input)"), "Name", "who", "Type", "String");
		assertEquals("who", ((ComponentInputConnector) encoder.getDefaultInputConnector()).getStreamDefinition().getFieldDefinition().getField(0).getName());
	}

	private static final String WSDL = "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
			+ " xmlns:tns=\"urn:greeter\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:greeter\" name=\"Greeter\">"
			+ "<types><xsd:schema targetNamespace=\"urn:greeter\" elementFormDefault=\"qualified\">"
			+ "<xsd:element name=\"greet\"><xsd:complexType><xsd:sequence><xsd:element name=\"who\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element>"
			+ "<xsd:element name=\"greetResponse\"><xsd:complexType><xsd:sequence><xsd:element name=\"text\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element>"
			+ "</xsd:schema></types>"
			+ "<message name=\"greetIn\"><part name=\"parameters\" element=\"tns:greet\"/></message>"
			+ "<message name=\"greetOut\"><part name=\"parameters\" element=\"tns:greetResponse\"/></message>"
			+ "<portType name=\"GreeterPort\"><operation name=\"greet\"><input message=\"tns:greetIn\"/><output message=\"tns:greetOut\"/></operation></portType>"
			+ "<binding name=\"GreeterBinding\" type=\"tns:GreeterPort\"><soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
			+ "<operation name=\"greet\"><soap:operation soapAction=\"urn:greet\"/><input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation></binding>"
			+ "<service name=\"GreeterService\"><port name=\"GreeterSoap\" binding=\"tns:GreeterBinding\"><soap:address location=\"http://127.0.0.1:9/greet\"/></port></service>"
			+ "</definitions>";

	// ------------------------------------------------------------------ network

	/**
	 * REST: its test dialog sends the request through the engine (a plugin call) and shows the
	 * response of a local HTTP server; the OpenAPI import (plugin calls that name the receiver's
	 * method) reads a YAML file of the home and sets the server, the path chosen among two, the
	 * method and the header parameter; a file that is no OpenAPI document gives the parser's
	 * errors.
	 */
	@Test(timeout = 60000)
	public void restTestAndOpenApiImport() throws Exception {
		FlowRunner.register("REST", RestComponent.class);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/items/7", x -> {
			byte[] body = "{\"id\":7,\"name\":\"pear\"}".getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().add("Content-Type", "application/json");
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		String api = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
		try {
			Flow flow = place("Rest", "REST");
			Component rest = component(flow, "REST");
			inspector(rest, "UseConnection", "false");
			inspector(rest, "URL", api);
			inspector(rest, "Path", "/items/7");
			String[] response = new String[1];
			modal(popup(flow, rest, "REST Test..."), d -> {
				press(d, "Test");
				response[0] = find(d, JTextArea.class, t -> t.getText().startsWith("HTTP/")).getText();
				press(d, UI.LABEL_CLOSE);
			});
			assertTrue(response[0], response[0].startsWith("HTTP/1.1 200 OK") && response[0].contains("\"name\":\"pear\""));

			Files.write(new File(home.getBaseDir(), "shop.yaml").toPath(), openApi(api).getBytes(StandardCharsets.UTF_8));
			Files.write(new File(home.getBaseDir(), "nothing.yaml").toPath(), "title: no api\n".getBytes(StandardCharsets.UTF_8));
			String[] refused = new String[1];
			modal(popup(flow, rest, "Import OpenAPI..."), d -> choose(d, "nothing.yaml"), m -> {
				refused[0] = message(m);
				press(m, "OK");
			});
			assertTrue(refused[0], refused[0].contains("Validation errors occurred when parsing OpenApi document"));
			modal(popup(flow, rest, "Import OpenAPI..."), d -> choose(d, "shop.yaml"), d -> {
				JTable paths = find(d, JTable.class, t -> true);
				for (int i = 0; i < paths.getRowCount(); i++) {
					if ("/items/{id}".equals(paths.getValueAt(i, 0))) {
						paths.setRowSelectionInterval(i, i);
					}
				}
				press(d, UI.LABEL_SELECT);
			});
			assertEquals(api, inspector(rest, "URL"));
			assertEquals("/items/{id}", inspector(rest, "Path"));
			assertEquals("GET", inspector(rest, "HTTPMethod"));
			assertEquals("X-Trace", ((CategoryProperty) rest.getAdditionalProperty("RequestHeaders")).getItem(0).getName());
			Component opened = component(saveAndOpen(flow.getOwnerProject(), tmp.getRoot()).getFlow("Main"), "REST");
			assertEquals("/items/{id}", opened.getProperty("Path").getValueAsString());
		} finally {
			server.stop(0);
		}
	}

	/** An OpenAPI document of two paths on the given server. */
	private static String openApi(String server) {
		return "openapi: 3.0.0\ninfo:\n  title: Shop\n  version: \"1\"\nservers:\n  - url: " + server + "\npaths:\n"
				+ "  /items:\n    get:\n      responses:\n        \"200\":\n          description: all\n"
				+ "  /items/{id}:\n    get:\n      parameters:\n"
				+ "        - name: id\n          in: path\n          required: true\n          schema:\n            type: integer\n"
				+ "        - name: X-Trace\n          in: header\n          schema:\n            type: string\n"
				+ "      responses:\n        \"200\":\n          description: one\n";
	}

	/** Chooses a file of the home in the home's file chooser. */
	private static void choose(JDialog dialog, String name) {
		JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
		chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), name));
		chooser.approveSelection();
	}

	// ------------------------------------------------------------------ mapper functions

	/**
	 * In a Mapper's mapping: a new DateTimeEx starts on today's date; FORMATDATE's Format is
	 * chosen in the date format dialog (its inspector button); CALC's popup replaces it with a
	 * CALC of another calculation that keeps its data; TABLE has an output per CSV value column;
	 * TABLEDB without a connection refuses with its message, and with one its SQL is written in
	 * the SQL builder on the connection's tables, each selected column an output when split. All
	 * of it is saved and opened again.
	 */
	@Test(timeout = 60000)
	public void functionEditorsInTheMapper() throws Exception {
		sql("DROP TABLE IF EXISTS parts_prices", "CREATE TABLE parts_prices (id INT PRIMARY KEY, item VARCHAR(20), price INT)");
		registerPostgres(home, "pg");
		Flow flow = place("Mapping", "Mapper");
		Component mapper = component(flow, "Mapper");
		// its mapping opened as a double-click opens it
		SwingUtilities.invokeAndWait(() -> mapper.doubleClick(flow, true));
		Mappings mappings = (Mappings) mapper.getAttribute(Mappings.KEY);

		Function today = function(mappings, "DateTimeEx");
		assertEquals((long) LocalDate.now().getDayOfMonth(), today.getProperty("Day").getValue());

		Function format = function(mappings, "FORMATDATE");
		modal(editProperty(format, "Format"), d -> {
			find(d, JComboBox.class, c -> c.isEditable()).setSelectedItem("yyyy-MM-dd");
			ok(d);
		});
		assertEquals("yyyy-MM-dd", format.getProperty("Format").getValueAsString());

		Function calc = function(mappings, "CALC");
		calc.getProperty("Calculation").setValueAsString("Add");
		calc.getProperty("Data").setValueAsString("2");
		modal(() -> {
			JPopupMenu menu = new JPopupMenu();
			calc.fireMenuPopup(mappings, true, menu);
			JMenu replace = find(menu, JMenu.class, m -> "Replace function".equals(m.getText()));
			((JMenuItem) replace.getMenuComponent(2)).doClick();
		});
		Function multiply = (Function) mappings.getObject("CALC2");
		assertEquals("Multiply", multiply.getProperty("Calculation").getValueAsString());
		assertEquals("2", multiply.getProperty("Data").getValueAsString());

		Function table = function(mappings, "TABLE");
		table.getProperty("ValueColumn").setValueAsString("2,3");
		assertEquals(2, table.getOutputConnectorSet(0).getConnectorCount());

		Function tabledb = function(mappings, "TABLEDB");
		String[] refused = new String[1];
		modal(() -> tabledb.doubleClick(mappings, true), m -> {
			refused[0] = message(m);
			press(m, "OK");
		});
		assertEquals("ConnectionName is empty", refused[0]);
		tabledb.getProperty("Connection").setValueAsString("pg");
		tabledb.getProperty("MultiFields").setValueAsString("split");
		modal(() -> tabledb.doubleClick(mappings, true), d -> {
			((SQLBuilderDialog) d).setSQL("SELECT item, price FROM public.parts_prices WHERE id = ?input1?");
			ok(d);
		});
		assertEquals("SELECT item, price FROM public.parts_prices WHERE id = ?", tabledb.getProperty("SQL").getValueAsString());
		assertEquals(2, tabledb.getOutputConnectorSet(0).getConnectorCount());

		Component opened = component(saveAndOpen(flow.getOwnerProject(), tmp.getRoot()).getFlow("Main"), "Mapper");
		Mappings reopened = (Mappings) opened.getAttribute(Mappings.KEY);
		assertEquals("yyyy-MM-dd", reopened.getObject(format.getName()).getProperty("Format").getValueAsString());
		assertEquals("Multiply", reopened.getObject("CALC2").getProperty("Calculation").getValueAsString());
		assertEquals(2, ((Function) reopened.getObject(tabledb.getName())).getOutputConnectorSet(0).getConnectorCount());
	}

	// ------------------------------------------------------------------ spec document

	/**
	 * Tool > Spec Document of a local home with a project of two flows (the first reading through
	 * a connection), a function library and the connection: the dialog writes the document from
	 * the templates the first start copies to the user folder, and its index leads to each flow's
	 * page, the library's function and the connection, which names the component that uses it.
	 */
	@Test(timeout = 120000)
	public void specDocumentOfAHome() throws Exception {
		// the program's own user folder, where the spec builder reads its templates
		Application.copyShippedConf(ClientPathManager.getConfDir());
		File dir = tmp.newFolder("spec");
		Project project = new Project("Orders", "Orders.xfp");
		for (String name : List.of("Main", "Second")) {
			project.addFlow(project.createFlow(name));
		}
		Component get = add(project.getFlow("Main"), "RDB(Get)");
		get.getProperty("Connection").setValueAsString("db");
		saveAndOpen(project, dir);
		FunctionLib lib = new FunctionLib("Lib", "Lib.xmp");
		lib.addFunction(lib.createFunction("Twice", new VariableDefinition()));
		new FunctionLibSerializer().saveToFile(lib, new File(dir, "Lib.xmp"));
		LocalHomeNode specHome = new LocalHomeNode(dir);
		FlowTreeModel model = new FlowTreeModel();
		model.addRootContext(specHome);
		specHome.connect();
		registerPostgres(specHome, "db");

		File out = tmp.newFolder("document");
		modal(() -> new SpecOutputDialog(null, model, specHome).setVisible(true), d -> {
			find(d, JTextField.class, f -> true).setText(out.getPath());
			press(d, UI.OK);
		});
		Set<String> pages = new TreeSet<String>();
		follow(out, "index.html", pages);
		assertTrue(pages.toString(), pages.containsAll(List.of("project/Orders/F1.html", "project/Orders/F2.html",
				"funclib/Lib/F1.html", "connection/connections.html")));
		String connections = Files.readString(new File(out, "connection/connections.html").toPath());
		assertTrue(connections, connections.contains("<h2 id=\"RDBConnection_db\">") && connections.contains("Orders.Main.RDB(Get)1"));
		assertTrue(new File(out, "project/Orders/F1.jpeg").length() > 0);
	}

	/** Collects the pages of the document that a page links to, and theirs, as a browser follows them. */
	private static void follow(File root, String page, Set<String> pages) throws IOException {
		if (!pages.add(page)) {
			return;
		}
		File f = new File(root, page);
		assertTrue(page, f.isFile());
		Matcher m = Pattern.compile("(?:href|src)=\"([^\"#]+\\.html)").matcher(Files.readString(f.toPath()));
		while (m.find()) {
			follow(root, root.toPath().relativize(f.toPath().resolveSibling(m.group(1)).normalize()).toString(), pages);
		}
	}

	// ------------------------------------------------------------------ helpers

	private static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/asteria";

	/** An RDB connection of a local home to the local PostgreSQL database. */
	private static void registerPostgres(LocalHomeNode home, String name) throws Exception {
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

	/**
	 * Opens the editor of a property as a double-click on its inspector row does (its cell
	 * editor's button).
	 */
	private static Runnable editProperty(BaseObject c, String property) {
		return () -> {
			InspectorTableModel model = new InspectorTableModel();
			model.setPropertyEditable(c);
			Inspector inspector = new Inspector(model);
			assertTrue(inspector.editCellAt(model.indexOf(c.getProperty(property)), 1));
			((ButtonTextCellEditor) EditorCache.getNakedEditor(inspector.getCellEditor())).doClick();
		};
	}

	/** A function placed in a mapping from the function palette. */
	private static Function function(Mappings mappings, String name) {
		Function f = Application.getInstance().getFunctionManager().newInstance(name);
		f.setName(mappings.getObjectNameDefault(f.getDisplayName()));
		mappings.addObject(f);
		return f;
	}

	/** Runs SQL statements on the local PostgreSQL database. */
	private static void sql(String... statements) throws Exception {
		try (java.sql.Connection con = DriverManager.getConnection(POSTGRES, "asteria", "asteria");
				Statement st = con.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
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
	 * shows up next, in turn, to the next handler (run later on the event thread, so that a
	 * handler may open a dialog of its own); returns when the action ends.
	 */
	@SafeVarargs
	private static void modal(Runnable action, Consumer<JDialog>... handlers) throws Exception {
		List<Window> before = List.of(Window.getWindows());
		Set<Window> seen = new HashSet<Window>(before);
		CountDownLatch done = new CountDownLatch(1);
		List<Throwable> failures = new CopyOnWriteArrayList<Throwable>();
		SwingUtilities.invokeLater(() -> {
			try {
				action.run();
			} catch (Throwable t) {
				failures.add(t);
			} finally {
				done.countDown();
			}
		});
		for (Consumer<JDialog> handler : handlers) {
			JDialog dialog = null;
			for (long end = System.currentTimeMillis() + 30000; dialog == null; Thread.sleep(50)) {
				if (!failures.isEmpty() || done.getCount() == 0 || System.currentTimeMillis() > end) {
					throw new AssertionError("no dialog", failures.isEmpty() ? null : failures.get(0));
				}
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && !seen.contains(w)) {
						dialog = (JDialog) w;
					}
				}
			}
			seen.add(dialog);
			JDialog d = dialog;
			SwingUtilities.invokeLater(() -> {
				try {
					handler.accept(d);
				} catch (Throwable t) {
					failures.add(t);
				}
			});
		}
		for (long end = System.currentTimeMillis() + 30000; !done.await(50, TimeUnit.MILLISECONDS) && failures.isEmpty();) {
			if (System.currentTimeMillis() > end) {
				failures.add(new AssertionError("the action did not end"));
			}
		}
		if (!failures.isEmpty()) {
			// the dialogs left open, named in the failure
			StringBuilder open = new StringBuilder();
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && !before.contains(w)) {
					JOptionPane pane = find((JDialog) w, JOptionPane.class, p -> true);
					open.append(" [").append(((JDialog) w).getTitle()).append(pane == null ? "" : ": " + pane.getMessage()).append("]");
					w.dispose();
				}
			}
			throw new AssertionError("open:" + open, failures.get(0));
		}
	}

	/** Closes a dialog with its OK button. */
	private static void ok(JDialog dialog) {
		DialogCloser closer = find(dialog, DialogCloser.class, c -> true);
		if (closer != null) {
			closer.getOKButton().doClick();
		} else {
			press(dialog, "Ok");
		}
	}

	/** Closes a dialog with its Cancel button. */
	private static void cancel(JDialog dialog) {
		find(dialog, DialogCloser.class, c -> true).getCancelButton().doClick();
	}

	/** The name of an input field of the spreadsheet mapper's mapping (ExcelMappings/Sheet/Inputs/Field). */
	private static String inputField(Component mapper, int index) {
		Document mapping = ((XMLDocumentProperty) PropertyUtil.getNakedProperty(mapper.getProperty("Mappings"))).getDocument();
		return ((Element) mapping.getElementsByTagName("Field").item(index)).getAttribute("name");
	}

	/** A component's output as a Records stream of string fields, as the stream pane sets it. */
	private static void records(Component c, String... fields) {
		StreamDefinition sd = ((ComponentOutputConnector) c.getDefaultOutputConnector()).getStreamDefinition();
		sd.setStreamType(StreamType.RECORDS);
		for (String f : fields) {
			sd.getFieldDefinition().add(new Field(f, FieldType.STRING));
		}
	}

	/** The first component of a flow that the named definition makes. */
	private static Component component(Flow flow, String definition) {
		for (Iterator<?> it = flow.objects(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof Component && ((Component) o).getMetaData().getName().equals(definition)) {
				return (Component) o;
			}
		}
		return null;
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

}
