package com.pelvonia.asteria.testutil;

import static org.junit.Assert.assertNotNull;

import com.pelvonia.asteria.flowengine2.ClientEngine;
import com.pelvonia.asteria.flowengine2.FlowEngine;
import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Flow;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowengine2.flow.ProjectCompiler;
import com.pelvonia.asteria.flowengine2.framework.FlowWorkInfo;
import com.pelvonia.asteria.flowengine2.framework.FlowWorker;
import com.pelvonia.asteria.flowengine2.storage.TestRegistration;
import com.pelvonia.asteria.flowlibrary2.component.control.EndComponent;
import com.pelvonia.asteria.flowlibrary2.component.control.StartComponent;
import com.pelvonia.asteria.flowlibrary2.stream.StreamFactory;
import com.pelvonia.asteria.iframework.PathManager;
import com.pelvonia.asteria.log.AConfigurator;
import com.pelvonia.asteria.log.Logger;
import com.pelvonia.asteria.pitman.ConsoleApp;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.value.Mapable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Runs flows in the engine below the component registration check, once per test JVM: the engine
 * starts as ConsoleApp starts it (no licence, so no component is registered from the component
 * jar), then a test puts the component classes it needs into the ComponentManager with
 * {@link #register}, compiles a project with the program's ProjectCompiler and runs a flow with
 * the FlowWorker.
 */
public final class FlowRunner {
	public static final String NS = "http://www.pelvonia.com/asteria/flowengine";
	public static final String MNS = "http://www.pelvonia.com/asteria/mapper";

	private static File root;
	private static User user;

	private FlowRunner() {
	}

	/** Starts the engine if this JVM has not yet; returns the folder the flows work in. */
	public static synchronized File start() throws Exception {
		if (root != null) {
			return root;
		}
		// failsafe runs with -ea: ICU4J 4.8 asserts a canonical id for the UTC zones it makes itself and fails
		ClassLoader.getSystemClassLoader().setPackageAssertionStatus("com.ibm.icu.impl", false);
		File dir = Files.createTempDirectory("flowrunner").toFile();
		System.setProperty("asteria.data.home", Install.newDataFolder(dir).getPath());
		Logger.initialize("Pitman");
		AConfigurator.configure(ConsoleApp.class.getResource("conf/logsetting.xconf"));
		Properties props = new Properties();
		props.setProperty("JARFILE_DIR", new File(Install.HOME, "lib/components").getPath());
		props.setProperty("TRANSACTION_DIR", new File(dir, "transaction").getPath());
		props.setProperty("AAC_HOME", new File(dir, "home").getPath());
		// the system connections of the data folder, where the server engine reads them
		props.setProperty("CONNECTION_DIR", new File(PathManager.getDataDirPath(), "system/conf/connections").getPath());
		FlowEngine.init(new ClientEngine(props));
		user = FlowEngine.getSuperUser();
		FlowEngine.getAACClient().setHomeDirectory(user, user.getCanonicalName(), dir.getCanonicalPath());
		register("Start", StartComponent.class);
		register("End", EndComponent.class);
		Runtime.getRuntime().addShutdownHook(new Thread(FlowEngine::term));
		root = dir;
		return root;
	}

	/** Puts a component class into the engine under the name a flow's parts attribute gives. */
	public static void register(String name, Class<?> clazz) {
		TestRegistration.register(FlowEngine.getComponentManager(), name, clazz);
	}

	/** The text of a project document (.xfp) of the given name and Flow elements. */
	public static String project(String name, String flows) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Project xmlns=\"" + NS + "\" xmlns:m=\"" + MNS + "\" name=\"" + name + "\">\n" + flows + "</Project>\n";
	}

	/** Compiles a project document (its Flow elements given) and registers it with the engine. */
	public static Project compile(String name, String flows) throws Exception {
		String xfp = project(name, flows);
		Document doc = DOMUtil.newInstance().parse(new ByteArrayInputStream(xfp.getBytes(StandardCharsets.UTF_8)));
		doc.getDocumentElement().setAttribute("filename", new File(start(), name + ".xfp").getPath().replace('\\', '/'));
		Project project = new ProjectCompiler().compile(doc, user);
		FlowEngine.getProjectManager().regist(project);
		return project;
	}

	/** A chain flow with a Variables element of the given Field elements right after its Start component. */
	public static String withVariables(String flow, String fields) {
		return flow.replaceFirst("</Component>\n", "</Component>\n  <Variables>" + fields + "</Variables>\n");
	}

	/**
	 * A flow of Start, the given components linked one after the other, and End. startOutput is
	 * the Start's Output element (or empty), components the Component elements in order.
	 */
	public static String chain(String flowName, String startOutput, String... components) {
		StringBuilder sb = new StringBuilder(" <Flow name=\"" + flowName + "\">\n");
		sb.append("  <Component parts=\"Start\" name=\"Start1\">").append(startOutput).append("</Component>\n");
		String previous = "Start1";
		StringBuilder links = new StringBuilder();
		for (int i = 0; i <= components.length; i++) {
			String name = i < components.length ? "C" + (i + 1) : "End1";
			sb.append(i < components.length
					? components[i].replaceFirst("<Component ", "<Component name=\"" + name + "\" ")
					: "  <Component parts=\"End\" name=\"End1\"/>\n");
			links.append("  <Link name=\"L").append(i + 1).append("\"><Input name=\"").append(previous)
					.append("\"/><Output name=\"").append(name).append("\"/></Link>\n");
			previous = name;
		}
		return sb.append(links).append(" </Flow>\n").toString();
	}

	/** Runs a flow with an input stream (may be null) and parameters (may be null); fails on an exception. */
	public static ExecuteResult run(Project project, String flowName, String input, Mapable params) throws Exception {
		ExecuteResult result = execute(project, flowName, input, params).getExecuteResult();
		for (int i = 0; i < result.getExceptionCount(); i++) {
			throw new AssertionError("flow failed", result.getException(i));
		}
		return result;
	}

	/** Runs a flow and returns its work info as it ended, exceptions included. */
	public static FlowWorkInfo execute(Project project, String flowName, String input, Mapable params) throws Exception {
		Flow flow = project.getFlow(flowName);
		assertNotNull("flow " + flowName + " compiled", flow);
		FlowWorkInfo info = new FlowWorkInfo();
		info.setFlow(flow);
		info.setParam(params);
		if (input != null) {
			StreamFactory factory = flow.getStartComponent().getStreamFactory();
			info.setStream(factory.create(input.getBytes(StandardCharsets.UTF_8)));
		}
		new FlowWorker().run(info);
		return info;
	}

	/** The first exception of a run that should have failed. */
	public static Exception failure(Project project, String flowName, String input, Mapable params) throws Exception {
		ExecuteResult result = execute(project, flowName, input, params).getExecuteResult();
		if (result.getExceptionCount() == 0) {
			throw new AssertionError("flow " + flowName + " did not fail");
		}
		return result.getException(0);
	}

	/** A Fields property from "name:Type" pairs. */
	public static String fields(String... fields) {
		StringBuilder sb = new StringBuilder("<Property name=\"Fields\">");
		for (String f : fields) {
			String[] nt = f.split(":");
			sb.append("<Field name=\"").append(nt[0]).append("\" type=\"").append(nt[1]).append("\"/>");
		}
		return sb.append("</Property>").toString();
	}

	/** An Output element of the given stream type with fields. */
	public static String output(String stream, String... fields) {
		return "<Output stream=\"" + stream + "\">" + (fields.length == 0 ? "" : fields(fields)) + "</Output>";
	}

	/** The text of a result stream, line ends made \n. */
	public static String text(ExecuteResult result) throws Exception {
		return result.getStream().strValue().replace("\r\n", "\n");
	}
}
