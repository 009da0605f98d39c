/*
 * Runs Queue(Put) and Queue(Get) in one-component flows against an Artemis broker that setUp
 * starts in this JVM with persistence and security off. setUp has to finish before any test runs.
 * It starts FlowRunner and the broker, defines the JNDI connection and then the queue connection
 * that names it, and registers both components. Each test compiles a project of its own through
 * project(), whose static counter keeps the project names distinct.
 */
package com.pelvonia.asteria.flowlibrary2.component.storage;

import static org.junit.Assert.assertEquals;

import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.Connections;
import com.pelvonia.asteria.testutil.FlowRunner;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queue(Put) and Queue(Get) (021) run in flows against an embedded ActiveMQ Artemis broker, reached
 * in-VM through a JNDI connection and a queue connection as the program defines them.
 */
public class QueueComponentsIT {
	private static EmbeddedActiveMQ broker;
	private static int seq;

	@BeforeClass
	public static void setUp() throws Exception {
		FlowRunner.start();
		broker = new EmbeddedActiveMQ();
		// The acceptor URL must be the one the JNDI connection factory below points at, or the
		// clients would not reach this broker.
		broker.setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false).setSecurityEnabled(false)
				.addAcceptorConfiguration("in-vm", "vm://1207"));
		broker.start();
		Connections.define("JNDIConnection", "QueueIT-jndi",
				"Param.java.naming.factory.initial", "org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory",
				"Param.connectionFactory.QueueIT", "vm://1207");
		// This entry names the JNDI entry "QueueIT-jndi" and the factory "QueueIT" that the JNDI
		// entry binds, so it has to be defined after that entry.
		Connections.define("QueueConnection", "QueueIT-queue", "jndi", "QueueIT-jndi", "queueConnectionFactory", "QueueIT");
		FlowRunner.register("Queue(Put)", QueuePutComponent.class);
		FlowRunner.register("Queue(Get)", QueueGetComponent.class);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		broker.stop();
	}

	private static Project project(String startOutput, String parts, String queue, String... props) throws Exception {
		StringBuilder sb = new StringBuilder("<Component parts=\"" + parts + "\"><Property name=\"Connection\">QueueIT-queue</Property>"
				+ "<Property name=\"QueueName\">dynamicQueues/" + queue + "</Property>");
		// The props are read as name/value pairs, two at a time; an odd count reads past the array
		// end and throws.
		for (int i = 0; i < props.length; i += 2) {
			sb.append("<Property name=\"").append(props[i]).append("\">").append(props[i + 1]).append("</Property>");
		}
		sb.append(FlowRunner.output("Text")).append("</Component>\n");
		return FlowRunner.compile("QueueIT" + (++seq), FlowRunner.chain("Main", startOutput, sb.toString()));
	}

	@Test
	public void queuePutThenGet() throws Exception {
		// The start component outputs Text, so the input string goes onto the queue named orders;
		// the Get below reads it back from there.
		FlowRunner.run(project(FlowRunner.output("Text"), "Queue(Put)", "orders"), "Main", "order 1", null);
		String got = FlowRunner.text(FlowRunner.run(project("", "Queue(Get)", "orders", "Timeout", "5000"), "Main", null, null));
		assertEquals("order 1", got);
	}

	@Test
	public void queueGetOnEmptyQueueIsMessageNotFound() throws Exception {
		// Nothing is ever put on the queue named empty, so Get fails once its Timeout of 200 runs
		// out, and the test expects state 1.
		FlowException e = (FlowException) FlowRunner.failure(project("", "Queue(Get)", "empty", "Timeout", "200"), "Main", null, null);
		assertEquals(1, e.getState());
	}
}
