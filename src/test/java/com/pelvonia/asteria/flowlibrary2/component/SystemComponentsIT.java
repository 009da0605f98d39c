/*
 * Runs the system components (Log, Sleep, EXE, JavaInterpreter) and the Validation component in
 * small flows on the engine. startEngine() boots the engine and registers each class under its
 * parts name. Each test compiles a project through flow(), or from its own flow XML, runs it with
 * a text input and checks one of these: the output text, a stream variable, the End reached or the
 * failure code.
 */
package com.pelvonia.asteria.flowlibrary2.component;

import static com.pelvonia.asteria.flowlibrary2.component.Components.assertCode;
import static com.pelvonia.asteria.flowlibrary2.component.Components.comp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.component.system.ExeCallComponent;
import com.pelvonia.asteria.flowlibrary2.component.system.JavaInterpreterComponent;
import com.pelvonia.asteria.flowlibrary2.component.system.LogComponent;
import com.pelvonia.asteria.flowlibrary2.component.system.SleepComponent;
import com.pelvonia.asteria.flowlibrary2.component.validation.ValidationComponent;
import com.pelvonia.asteria.testutil.FlowRunner;
import com.pelvonia.log.AppenderSkeleton;
import com.pelvonia.log.Logger;
import com.pelvonia.log.spi.LoggingEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * System and validation components (parts 012, 013, 015) in flows run by the engine.
 */
public class SystemComponentsIT {
	/**
	 * Numbers the compiled projects so that each gets a fresh name (System1, System2, ...) within
	 * the class.
	 */
	private static int count;

	@BeforeClass
	public static void startEngine() throws Exception {
		FlowRunner.start();
		FlowRunner.register("Log", LogComponent.class);
		FlowRunner.register("Sleep", SleepComponent.class);
		FlowRunner.register("EXE", ExeCallComponent.class);
		FlowRunner.register("JavaInterpreter", JavaInterpreterComponent.class);
		FlowRunner.register("Validation", ValidationComponent.class);
	}

	private static Project flow(String startOutput, String... components) throws Exception {
		return FlowRunner.compile("System" + (++count), FlowRunner.chain("Main", startOutput, components));
	}

	@Test
	public void logWritesTheMessage() throws Exception {
		// A copy-on-write list, so an append from any thread is seen by the test's read after the
		// run.
		List<String> messages = new CopyOnWriteArrayList<>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				// Each entry is the level followed by the rendered message, which the final check
				// matches by prefix and content.
				messages.add(event.getLevel() + " " + event.getRenderedMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		// The appender sits on the root logger and is removed in the finally block, so later tests
		// do not feed it even when this run fails.
		Logger.getRootLogger().addAppender(appender);
		try {
			Project p = flow(FlowRunner.output("Text"), comp("Log", "Message", "checkpoint 42", "LogLevel", "warn"));
			// Log passes its input through unchanged, so the text at the End is the same payload.
			assertEquals("payload", FlowRunner.text(FlowRunner.run(p, "Main", "payload", null)));
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
		assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.startsWith("WARN") && m.contains("checkpoint 42")));
	}

	@Test
	public void sleepWaits() throws Exception {
		Project p = flow(FlowRunner.output("Text"), comp("Sleep", "SleepTime", "1000"));
		long start = System.nanoTime();
		assertEquals("x", FlowRunner.text(FlowRunner.run(p, "Main", "x", null)));
		// Nanoseconds divided by 1_000_000 give milliseconds, and the run must take at least the
		// 1000 ms asked for.
		assertTrue((System.nanoTime() - start) / 1_000_000 >= 1000);
		Project negative = flow(FlowRunner.output("Text"), comp("Sleep", "SleepTime", "-1"));
		// A SleepTime of -1 makes the run fail with code 1.
		assertCode("1", FlowRunner.failure(negative, "Main", "x", null));
	}

	@Test
	public void exeCallRunsACommand() throws Exception {
		// tr with a-z A-Z turns each lower-case letter of the input into upper case, so the
		// command must be on the machine's PATH.
		Project p = flow(FlowRunner.output("Text"), comp("EXE", "FilePath", "tr", "Argument", "a-z A-Z", FlowRunner.output("Text")));
		assertEquals("HELLO EXE", FlowRunner.text(FlowRunner.run(p, "Main", "hello exe", null)));
		Project missing = flow(FlowRunner.output("Text"), comp("EXE", "FilePath", "no-such-command", FlowRunner.output("Text")));
		// the start failure is reported with the message of code 1
		assertTrue(FlowRunner.failure(missing, "Main", "x", null).getMessage().endsWith(": 1"));
	}

	@Test
	public void javaInterpreter() throws Exception {
		Project p = flow(FlowRunner.output("Text"), comp("JavaInterpreter",
				"Source", "String s = component.getInputConnector().getStream().strValue(); return s.toUpperCase() + \"!\";",
				"UserProperties", "<Row Name=\"Mark\" Type=\"String\" Default=\"m\"/>", FlowRunner.output("Text")));
		ExecuteResult r = FlowRunner.run(p, "Main", "java", null);
		assertEquals("JAVA!", FlowRunner.text(r));
		// The UserProperties row defines the stream variable Mark, which is read from the result
		// stream with its default value m.
		assertEquals("m", r.getStream().getStreamVariable("Mark").strValue());
		Project bad = flow(FlowRunner.output("Text"), comp("JavaInterpreter", "Source", "return undefinedThing.call();", FlowRunner.output("Text")));
		// The source refers to an undefined name, and the run fails with code 3.
		assertCode("3", FlowRunner.failure(bad, "Main", "x", null));
	}

	@Test
	public void validationBranchesValidAndInvalidRows() throws Exception {
		String rules = "<ValidationData streamtype=\"Record\"><ConditionSet operator=\"and\">"
				+ "<Condition field=\"Age\" type=\"int\"><range_min>0</range_min><range_max>150</range_max></Condition>"
				+ "</ConditionSet></ValidationData>";
		// The flow is written out by hand because Validation needs two Ends: L2, whose input is
		// marked branch, leads to Valid and L3 to Invalid. The rules go in XML-escaped as a
		// property's text.
		String flow = " <Flow name=\"Main\">\n"
				+ "  <Component parts=\"Start\" name=\"Start1\">" + FlowRunner.output("CSV", "Name:String", "Age:Integer") + "</Component>\n"
				+ "  <Component parts=\"Validation\" name=\"Check\"><Property name=\"ValidationData\">"
				+ rules.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</Property></Component>\n"
				+ "  <Component parts=\"End\" name=\"Valid\"/><Component parts=\"End\" name=\"Invalid\"/>\n"
				+ "  <Link name=\"L1\"><Input name=\"Start1\"/><Output name=\"Check\"/></Link>\n"
				+ "  <Link name=\"L2\"><Input name=\"Check\" state=\"branch\"/><Output name=\"Valid\"/></Link>\n"
				+ "  <Link name=\"L3\"><Input name=\"Check\"/><Output name=\"Invalid\"/></Link>\n"
				+ " </Flow>\n";
		Project p = FlowRunner.compile("System" + (++count), flow);
		// Both ages, 36 and 41, lie within range_min 0 and range_max 150, so the run ends at
		// Valid.
		assertEquals("Valid", FlowRunner.run(p, "Main", "Ada,36\nAlan,41\n", null).getEndComponent().getName());
		// One age of 200 exceeds range_max 150, so the whole run ends at Invalid even though the
		// other row passes.
		ExecuteResult bad = FlowRunner.run(p, "Main", "Ada,36\nOld,200\n", null);
		assertEquals("Invalid", bad.getEndComponent().getName());
	}
}
