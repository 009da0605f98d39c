package com.pelvonia.asteria.flowbuilder2;

import static com.pelvonia.asteria.flowbuilder2.DesignerTests.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.connection.SystemConnectionManager;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.config.ConfigurationParser;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.event.ParserListener;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.jar.JarManager;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeModel;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.client.FlowDeployClient;
import com.pelvonia.asteria.flowengine2.framework.ServerEngineAccepter;
import com.pelvonia.asteria.flowlibrary2.component.Connections;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.asteria.gui.login.LoginUtil;
import com.pelvonia.asteria.rest.RestCallHandler;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.asteria.testutil.Framework;
import com.pelvonia.asteria.testutil.Http;
import com.pelvonia.asteria.testutil.Install;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.aws.AwsPeer;
import standin.kintone.KintoneServer;
import standin.tableau.ExtractFile;

/**
 * The designer's cloud editors, joined to their components by the definitions, browse the
 * stand-in services through the designer's plugin call: the designer is connected to the shipped
 * flow service (its engine process below the licence check, {@link ServerEngineAccepter}, with the
 * components put in), whose components answer the plugin call over the connections of the
 * service's data folder, which point at the stand-ins.
 */
public class DesignerCloudEditorsIT {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String AMAZON = "com.pelvonia.asteria.flowlibrary2.component.amazon.";
	private static final String TOPIC = "arn:aws:sns:us-east-1:000000000000:designer-topic";
	private static final String KINTONE = "com.pelvonia.asteria.flowlibrary2.component.kintone.";
	private static final JFrame frame = new JFrame("DesignerCloudEditorsIT");
	private static final String APPLICATION = "arn:aws:sns:us-east-1:000000000000:app/GCM/designer-app";
	private static AwsPeer aws;
	private static KintoneServer kintone;
	private static String queue;
	private static Framework aac;
	private static Framework service;
	private static Flow flow;
	private static ServerHomeNode node;
	private static final List<Message> messages = new java.util.concurrent.CopyOnWriteArrayList<Message>();

	@BeforeClass
	public static void start() throws Exception {
		aws = new AwsPeer(0);
		aws.createBucket("designer-bucket");
		aws.putObject("designer-bucket", "in/orders.csv", "1,2");
		aws.topics.put(TOPIC, new java.util.concurrent.ConcurrentSkipListMap<>());
		queue = aws.createQueue("designer-queue");
		aws.createTable("designer-table", "id", null);
		aws.createDomain("designer-domain");
		aws.applications.put(APPLICATION, "key");

		kintone = new KintoneServer(0, "alice", "secret");
		kintone.addApp(7, "Orders").field("Customer", "SINGLE_LINE_TEXT").field("Amount", "NUMBER");

		FlowRunner.start();
		File data = Install.newDataFolder(tmp.newFolder("service"));
		File home = new File(data, "home/asu");
		home.mkdirs();
		// the super user's designer needs a project in its home
		Files.write(new File(home, "Cloud.xfp").toPath(), FlowRunner.project("Cloud", "").getBytes(StandardCharsets.UTF_8));
		// an extract file there, as the Hyper extract stand-in keeps it
		ExtractFile extract = ExtractFile.create(new File(home, "sales.hyper"));
		extract.addTable("Extract").columns.addAll(Arrays.asList(new String[] {"Region", "UNICODE_STRING", "BINARY"},
				new String[] {"Amount", "DOUBLE", "BINARY"}));
		extract.save();
		File dir = new File(data, "system/conf/connections");
		dir.mkdirs();
		SystemConnectionManager connections = new SystemConnectionManager(dir, FlowEngine.getConnectionManager().getConnectionFactory());
		connections.init(7200, 0, 0);
		for (String[] c : new String[][] {{"aws", AwsPeer.ACCESS_KEY}, {"awsWrongKey", "AKIDWRONG"}}) {
			connections.setConnectionEntry(Connections.entry("AWSConnection", c[0], "accessKey", c[1], "secretKey", AwsPeer.SECRET_KEY,
					"timeout", "20000", "protocol", "HTTP", "region", "us-east-1", "endPoint", aws.endPoint()));
		}
		for (String[] c : new String[][] {{"kintone", "secret"}, {"kintoneWrongPassword", "wrong"}}) {
			connections.setConnectionEntry(Connections.entry("KintoneConnection", c[0], "url", kintone.getUrl(), "auth", "PASSWORD",
					"loginName", "alice", "password", c[1], "timeout", "10000"));
		}
		connections.setConnectionEntry(Connections.entry("CommonConnection", "awsCommon", "Param.accessKey", AwsPeer.ACCESS_KEY,
				"Param.secretKey", AwsPeer.SECRET_KEY, "Param.timeout", "20000", "Param.protocol", "HTTP", "Param.region", "us-east-1",
				"Param.endPoint", aws.endPoint()));
		connections.term();

		// the AAC service that the flow service asks for its users and the certificates of an HTTPS client
		int aacPort = Framework.freePort();
		aac = Framework.start(data, "aac.ifx", Framework.shipped("aac.ifx").replace(">21384<", ">" + aacPort + "<"), aacPort);
		int port = Framework.freePort();
		String components = "AWS_S3List=" + AMAZON + "s3.S3ListComponent,AWS_SNSPublish=" + AMAZON + "sns.SNSPublishComponent,"
				+ "AWS_SNSCreateEndpoint=" + AMAZON + "sns.SNSCreateEndpointComponent,AWS_SimpleDB(Get)=" + AMAZON + "SimpleDBGetComponent,"
				+ "AWS_SQS(Get)=" + AMAZON + "sqs.SQSGetComponent,AWS_DynamoDBScan=" + AMAZON + "dynamodb.DynamoDBScanComponent,"
				+ "KintoneRecord(Get)=" + KINTONE + "KintoneGetComponent,"
				+ "TableauMakeHyper=com.pelvonia.asteria.flowlibrary2.component.tableau.TableauMakeHyperComponent";
		// every engine process of the service below the check (the parallel one too, where the service has it)
		String ifx = Framework.shipped("flowservice.ifx").replaceFirst("(?s)<standalone .*?</standalone>", "")
				.replaceAll("com\\.pelvonia\\.asteria\\.flowengine2\\.(framework|parallel)\\.(Parallel)?FlowAccepter",
						ServerEngineAccepter.class.getName())
				.replace("<param name=\"REST_PORT\">:21381</param>", "<param name=\"REST_PORT\">:" + port + "</param>"
						+ "<param name=\"components\">" + components + "</param>")
				.replace("<param name=\"port\">21381</param>", "<param name=\"port\">" + port + "</param>")
				.replace("<param name=\"port\">21380</param>", "<param name=\"port\">" + Framework.freePort() + "</param>");
		service = Framework.launch(data, "designerservice.ifx", ifx, System.getProperty("java.class.path"));
		Http.await("http://127.0.0.1:" + port + "/flow-rpc", service::output);

		// the designer, its definitions from the install folder's component jar
		File user = tmp.newFolder("user");
		new JarManager(new File(Install.HOME, "lib/components"), new File(user, "conf"), new File(user, "docs/reference")).execute();
		IconConstants.setIconDirectory(new File(user, "conf/icons"));
		Application.setupUI(null);
		new Application(user) {
			public String getApplicationName() { return "DesignerCloudEditorsIT"; }
			public JFrame getMainFrame() { return frame; }
			public void postMessage(Message msg) { messages.add(msg); }
			protected void doInit(ConfigurationParser parser, ParserListener listener) { }
			protected void doSetup(ConfigurationParser parser) { }
			protected Context getDefaultContext() { return null; }
			protected void doContextSwitch(Context oldContext, Context newContext) { }
		};
		// connected to the service as File > Connect Server does after its login dialog
		String host = "127.0.0.1:" + port;
		FlowDeployClient client = new FlowDeployClient(new RestCallHandler(LoginUtil.getRESTBaseURLfromAddress(host, false)));
		client.login("/asu", new Password(new char[0]), LoginUtil.getDefaultLifetime());
		node = new ServerHomeNode(host, false, "/asu", null);
		new FlowTreeModel().addRootContext(node);
		assertTrue(node.connect(client));
		Project project = new Project("Editors", "Editors.xfp");
		flow = project.createFlow("Main");
		project.addFlow(flow);
		node.getProjectManager().addProject(project);
		Application.getInstance().setCurrentContext(flow.getFlowContext());
	}

	@AfterClass
	public static void stop() throws Exception {
		if (service != null) {
			service.stop();
		}
		if (aac != null) {
			aac.stop();
		}
		if (aws != null) {
			aws.close();
		}
		if (kintone != null) {
			kintone.close();
		}
	}

	/** A component of the palette placed in the flow with the given properties (name, value, ...). */
	private static Component place(String name, String... props) throws Exception {
		Component c = Application.getInstance().getComponentManager().newInstance(name);
		c.setName(flow.getObjectNameDefault(c.getDisplayName()));
		flow.addObject(c);
		for (int i = 0; i < props.length; i += 2) {
			c.getProperty(props[i]).setValueAsString(props[i + 1]);
		}
		return c;
	}

	/** Double-clicks the component as the flow panel does and returns the modal dialog that opens. */
	private static JDialog doubleClick(Component c) throws Exception {
		List<Window> before = Arrays.asList(Window.getWindows());
		SwingUtilities.invokeLater(() -> c.doubleClick(flow, true));
		return dialog(w -> !before.contains(w));
	}

	/** The first showing dialog that the condition accepts, waited for. */
	private static JDialog dialog(Predicate<Window> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && condition.test(w)) {
					Thread.sleep(500);
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog opened; service:\n" + service.output());
	}

	private static void close(JDialog dialog) throws Exception {
		SwingUtilities.invokeAndWait(() -> dialog.setVisible(false));
	}

	/** Runs the action on the event thread and waits for it (an action that opens no modal dialog). */
	private static void edt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	/** Clicks the button of the given text, later on the event thread (it may open a modal dialog). */
	private static void click(java.awt.Container c, String text) throws Exception {
		JButton b = find(c, JButton.class, x -> text.equals(x.getText()));
		assertNotNull(text, b);
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Waits until the condition holds. */
	private static void await(java.util.function.BooleanSupplier condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not seen: " + what + "\nservice:\n" + service.output());
			}
			Thread.sleep(100);
		}
	}

	/** The cells of a table, a row a line, cells separated by '|'. */
	private static String cells(JTable t) {
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < t.getRowCount(); r++) {
			for (int c = 0; c < t.getColumnCount(); c++) {
				sb.append(c > 0 ? "|" : "").append(t.getValueAt(r, c));
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/** The rows a tree shows, a row a line. */
	private static String rows(JTree t) {
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < t.getRowCount(); r++) {
			sb.append(t.getPathForRow(r).getLastPathComponent()).append('\n');
		}
		return sb.toString();
	}

	/** The message of the error the designer shows (MessageDialog), closed. */
	private static String error() throws Exception {
		JDialog d = dialog(w -> find((JDialog) w, JOptionPane.class, p -> true) != null);
		String message = String.valueOf(find(d, JOptionPane.class, p -> true).getMessage());
		close(d);
		return message;
	}

	/**
	 * The service's project opened from the server home (whose load stamps it with the file's date)
	 * takes that date, without an error about it.
	 */
	@Test(timeout = 60000)
	public void serverProjectOpensWithTheFilesDate() throws Exception {
		messages.clear();
		Project cloud = node.getProjectManager().loadProject("Cloud.xfp");
		List<String> errors = new ArrayList<String>();
		for (Message m : messages) {
			if (m.getType() == Message.ERROR && m.getMessage().contains(UI.LABEL_LAST_MODIFIED)) {
				errors.add(m.getMessage());
			}
		}
		assertEquals(new ArrayList<String>(), errors);
		assertEquals(new File(tmp.getRoot(), "service/data/home/asu/Cloud.xfp").lastModified() / 1000, cloud.lastModified().getTime() / 1000);
	}

	/**
	 * The S3 editor of AWS_S3List lists the buckets; a bucket selected lists its folders, a folder
	 * its objects; OK sets the bucket and object chosen.
	 */
	@Test(timeout = 180000)
	public void s3EditorListsBucketsAndObjects() throws Exception {
		Component c = place("AWS_S3List", "Connection", "aws");
		JDialog dialog = doubleClick(c);
		JTree tree = find(dialog, JTree.class, t -> true);
		assertEquals("designer-bucket\n", rows(tree));
		edt(() -> tree.setSelectionRow(0));
		edt(() -> tree.expandRow(0));
		await(() -> rows(tree).contains("in"), "folder in");
		edt(() -> tree.setSelectionRow(1));
		edt(() -> tree.expandRow(1));
		await(() -> rows(tree).contains("orders.csv"), "object in/orders.csv");
		edt(() -> tree.setSelectionRow(2));
		click(dialog, "OK");
		await(() -> !dialog.isShowing(), "closed");
		assertEquals("designer-bucket", c.getProperty("BucketName").getValueAsString());
		assertEquals("in/orders.csv", c.getProperty("ObjectName").getValueAsString());
	}

	/** A wrong access key: the S3 editor shows the service's refusal instead of the buckets. */
	@Test(timeout = 180000)
	public void s3EditorShowsTheRefusalOfAWrongKey() throws Exception {
		Component c = place("AWS_S3List", "Connection", "awsWrongKey");
		SwingUtilities.invokeLater(() -> c.doubleClick(flow, true));
		String message = error();
		assertTrue(message, message.contains("The AWS Access Key Id you provided does not exist"));
	}

	/**
	 * The SNS topic picker lists the topics and OK sets the one chosen, the application chooser the
	 * platform applications; the SQS browser lists the queues.
	 */
	@Test(timeout = 180000)
	public void snsAndSqsAdaptersListTopicsAndQueues() throws Exception {
		Component publish = place("AWS_SNSPublish", "Connection", "aws");
		JDialog dialog = doubleClick(publish);
		JTable topics = find(dialog, JTable.class, t -> true);
		assertTrue(cells(topics), cells(topics).contains("designer-topic"));
		edt(() -> topics.setRowSelectionInterval(0, 0));
		click(dialog, "OK");
		await(() -> !dialog.isShowing(), "closed");
		assertEquals(TOPIC, publish.getProperty("TopicArn").getValueAsString());

		Component endpoint = place("AWS_SNSCreateEndpoint", "Connection", "aws");
		JDialog applications = doubleClick(endpoint);
		JTable apps = find(applications, JTable.class, t -> true);
		assertEquals("designer-app|FCM\n", cells(apps));
		edt(() -> apps.setRowSelectionInterval(0, 0));
		click(applications, "OK");
		await(() -> !applications.isShowing(), "closed");
		assertEquals(APPLICATION, endpoint.getProperty("PlatformApplicationArn").getValueAsString());

		Component get = place("AWS_SQS(Get)", "Connection", "aws");
		JDialog queues = doubleClick(get);
		JTable list = find(queues, JTable.class, t -> true);
		assertTrue(cells(list), cells(list).contains("designer-queue"));
		// a queue selected shows its attributes
		edt(() -> list.setRowSelectionInterval(0, 0));
		click(queues, "OK");
		await(() -> !queues.isShowing(), "closed");
		assertEquals(queue, get.getProperty("QueueName").getValueAsString());
	}

	/** The browser of the first AWS components (AWS_SimpleDB) lists the buckets, queues and domains of a common connection. */
	@Test(timeout = 180000)
	public void awsBrowserListsBucketsQueuesAndDomains() throws Exception {
		JDialog dialog = doubleClick(place("AWS_SimpleDB(Get)", "Connection", "awsCommon"));
		StringBuilder all = new StringBuilder();
		edt(() -> {
			for (java.awt.Component t : tables(dialog)) {
				all.append(cells((JTable) t));
			}
		});
		assertTrue(all.toString(), all.toString().contains("designer-bucket") && all.toString().contains("/designer-queue")
				&& all.toString().contains("designer-domain"));
		close(dialog);
	}

	/** The tables of a container's tree. */
	private static List<java.awt.Component> tables(java.awt.Container c) {
		List<java.awt.Component> found = new ArrayList<java.awt.Component>();
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JTable) {
				found.add(child);
			} else if (child instanceof java.awt.Container) {
				found.addAll(tables((java.awt.Container) child));
			}
		}
		return found;
	}

	/** The DynamoDB browser lists the tables. */
	@Test(timeout = 180000)
	public void dynamoDbAdapterListsTables() throws Exception {
		JDialog dialog = doubleClick(place("AWS_DynamoDBScan", "Connection", "aws"));
		JTree tree = find(dialog, JTree.class, t -> true);
		await(() -> rows(tree).contains("designer-table"), "table designer-table");
		close(dialog);
	}

	/** The kintone settings dialog of KintoneRecord(Get) lists the apps of its connection and an app's fields. */
	@Test(timeout = 180000)
	public void kintoneAdapterListsAnAppsFields() throws Exception {
		Component get = place("KintoneRecord(Get)", "Connection", "kintone");
		JDialog dialog = doubleClick(get);
		JList<?> apps = find(dialog, JList.class, l -> true);
		assertEquals(1, apps.getModel().getSize());
		assertEquals("Orders", apps.getModel().getElementAt(0));
		edt(() -> apps.setSelectedIndex(0));
		JTable fields = find(dialog, JTable.class, t -> t.getColumnCount() > 1 && "Field Code".equals(t.getColumnName(1)));
		assertTrue(cells(fields), cells(fields).contains("Customer|SINGLE_LINE_TEXT") && cells(fields).contains("Amount|NUMBER"));
		click(dialog, "Save");
		await(() -> !dialog.isShowing(), "closed");
		assertEquals("7", get.getProperty("AppId").getValueAsString());
	}

	/** A query edited by hand, not the one the dialog's search items make, is kept by Save. */
	@Test(timeout = 180000)
	public void kintoneAdapterKeepsAHandEditedQuery() throws Exception {
		Component get = place("KintoneRecord(Get)", "Connection", "kintone", "AppId", "7", "Query", "Amount > 10", "Sync", "true");
		JDialog dialog = doubleClick(get);
		click(dialog, "Save");
		await(() -> !dialog.isShowing(), "closed");
		assertEquals("Amount > 10", get.getProperty("Query").getValueAsString());
	}

	/** A wrong password: the kintone dialog shows the service's refusal. */
	@Test(timeout = 180000)
	public void kintoneAdapterShowsTheRefusalOfAWrongPassword() throws Exception {
		Component get = place("KintoneRecord(Get)", "Connection", "kintoneWrongPassword");
		List<Window> before = Arrays.asList(Window.getWindows());
		SwingUtilities.invokeLater(() -> get.doubleClick(flow, true));
		assertEquals("Failed to update the App list.", error());
		// the dialog then opens with no app
		JDialog dialog = dialog(w -> !before.contains(w) && find((JDialog) w, JList.class, l -> true) != null);
		assertEquals(0, find(dialog, JList.class, l -> true).getModel().getSize());
		close(dialog);
	}

	/**
	 * The field editor of TableauMakeHyper reads the fields of an extract file chosen in the home
	 * folder on the server; OK sets them as the component's fields and input fields.
	 */
	@Test(timeout = 180000)
	public void tableauEditorReadsTheFieldsOfAChosenFile() throws Exception {
		Component hyper = place("TableauMakeHyper");
		JDialog dialog = doubleClick(hyper);
		List<Window> before = Arrays.asList(Window.getWindows());
		click(dialog, "Read File");
		JDialog chooserDialog = dialog(w -> !before.contains(w));
		JFileChooser chooser = find(chooserDialog, JFileChooser.class, c -> true);
		File file = null;
		for (File f : chooser.getFileSystemView().getFiles(chooser.getCurrentDirectory(), true)) {
			if (f.getName().equals("sales.hyper")) {
				file = f;
			}
		}
		assertNotNull(file);
		File chosen = file;
		edt(() -> {
			chooser.setSelectedFile(chosen);
			chooser.approveSelection();
		});
		await(() -> !chooserDialog.isShowing(), "chooser closed");
		click(dialog, "OK");
		await(() -> !dialog.isShowing(), "closed");
		CategoryProperty fields = (CategoryProperty) hyper.getAdditionalProperty("Fields");
		assertEquals(2, fields.getRowCount());
		assertEquals("Region", fields.getItem(0).getValue("Name"));
		assertEquals("DOUBLE", fields.getItem(1).getValue("Type"));
	}
}
