package com.pelvonia.asteria.flowlibrary2.component.network;

import static org.junit.Assert.assertEquals;

import com.pelvonia.asteria.flowengine2.execute.ExecuteResult;
import com.pelvonia.asteria.flowengine2.flow.Project;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.flowlibrary2.component.Connections;
import com.pelvonia.asteria.flowlibrary2.stream.Record;
import com.pelvonia.asteria.testutil.FlowRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import slack.web.SlackWebApiStandIn;

/**
 * The Slack components (027) run in flows against the stand-in of the Slack Web API (stubs/), which
 * the setting asteria.slack.api.url points them at.
 */
public class SlackComponentsIT {
	private static final String TOKEN = "xoxb-test-token";
	private static SlackWebApiStandIn api;
	private static File home;
	private static int seq;
	private static final String MESSAGES = FlowRunner.output("Record", "Type:String", "User:String", "BotId:String", "Text:String",
			"Timestamp:String", "Hidden:Boolean", "ParentUserId:String", "ThreadTimestamp:String");

	@BeforeClass
	public static void setUp() throws Exception {
		home = FlowRunner.start();
		api = new SlackWebApiStandIn(0, TOKEN);
		System.setProperty(SlackComponentBase.SLACK_API_URL_SETTING, api.url());
		FlowRunner.register("SlackPost", SlackPostComponent.class);
		FlowRunner.register("SlackGet", SlackGetComponent.class);
		FlowRunner.register("SlackUpload", SlackUploadComponent.class);
		FlowRunner.register("SlackDelete", SlackDeleteComponent.class);
	}

	@AfterClass
	public static void tearDown() {
		System.clearProperty(SlackComponentBase.SLACK_API_URL_SETTING);
		api.close();
	}

	private static String slack(String parts, String channel, String output, String... props) {
		StringBuilder sb = new StringBuilder("<Component parts=\"" + parts + "\"><Property name=\"UseConnection\">false</Property>"
				+ "<Property name=\"SlackToken\">" + TOKEN + "</Property><Property name=\"SlackChannel\">" + channel + "</Property>"
				+ "<Property name=\"RetryCount\">0</Property>");
		for (int i = 0; i < props.length; i += 2) {
			sb.append("<Property name=\"").append(props[i]).append("\">").append(props[i + 1]).append("</Property>");
		}
		return sb.append(output).append("</Component>\n").toString();
	}

	private static Project project(String startOutput, String... components) throws Exception {
		return FlowRunner.compile("SlackIT" + (++seq), FlowRunner.chain("Main", startOutput, components));
	}

	private static String channel() {
		String c = "C" + (++seq);
		api.addChannel(c);
		return c;
	}

	private static List<String> column(ExecuteResult result, String field) throws Exception {
		List<String> values = new ArrayList<>();
		Record r = result.getStream().getRecord();
		for (boolean more = r.first(); more; more = r.next()) {
			values.add(r.getValue(field).strValue());
		}
		return values;
	}

	@Test
	public void slackPost() throws Exception {
		String c = channel();
		ExecuteResult result = FlowRunner.run(project("", slack("SlackPost", c, FlowRunner.output("Text"), "SlackMessageText", "Hello channel",
				"SlackUsername", "flow")), "Main", null, null);
		assertEquals(List.of("Hello channel"), api.texts(c));
		assertEquals(200, result.getStream().getStreamVariable("StatusCode").intValue());
	}

	@Test
	public void slackPostToUnknownChannelIsApiError() throws Exception {
		FlowException e = (FlowException) FlowRunner.failure(project("", slack("SlackPost", "C-none", FlowRunner.output("Text"),
				"SlackMessageText", "lost")), "Main", null, null);
		assertEquals("1", e.getErrorCode());
		assertEquals(1, e.getState());
	}

	@Test
	public void slackGet() throws Exception {
		String c = channel();
		Project post = project("", slack("SlackPost", c, FlowRunner.output("Text"), "SlackMessageText", "first"),
				slack("SlackPost", c, FlowRunner.output("Text"), "SlackMessageText", "second"));
		FlowRunner.run(post, "Main", null, null);
		ExecuteResult result = FlowRunner.run(project("", slack("SlackGet", c, MESSAGES)), "Main", null, null);
		assertEquals(List.of("second", "first"), column(result, "Text"));
	}

	@Test
	public void slackUpload() throws Exception {
		String c = channel();
		File f = new File(home, "slackit/report.txt");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "report body".getBytes(StandardCharsets.UTF_8));
		FlowRunner.run(project("", slack("SlackUpload", c, FlowRunner.output("Text"), "UploadFilePath", f.getPath(),
				"SlackFilename", "report.txt", "SlackFileTitle", "Report", "SlackMessageText", "see file")), "Main", null, null);
		assertEquals("report body", new String(api.file("report.txt"), StandardCharsets.UTF_8));
		assertEquals(List.of("see file"), api.texts(c));
	}

	@Test
	public void slackDelete() throws Exception {
		String c = channel();
		FlowRunner.run(project("", slack("SlackPost", c, FlowRunner.output("Text"), "SlackMessageText", "keep"),
				slack("SlackPost", c, FlowRunner.output("Text"), "SlackMessageText", "drop")), "Main", null, null);
		// the messages SlackGet gives, filtered to "drop" by a Mapper, go to SlackDelete by their Timestamp
		ExecuteResult got = FlowRunner.run(project("", slack("SlackGet", c, MESSAGES)), "Main", null, null);
		String ts = column(got, "Timestamp").get(column(got, "Text").indexOf("drop"));
		ExecuteResult result = FlowRunner.run(project(FlowRunner.output("CSV", "Timestamp:String"),
				"<Component parts=\"Mapper\"><Property name=\"Mappings\"><m:Mapping name=\"T\"><m:Input name=\"Timestamp\" type=\"field\"/>"
						+ "<m:Output name=\"Timestamp\" type=\"field\"/></m:Mapping></Property>"
						+ FlowRunner.output("Record", "Timestamp:String") + "</Component>\n",
				slack("SlackDelete", c, FlowRunner.output("Record", "Deleted:Boolean", "Timestamp:String"))), "Main", ts + "\n", null);
		assertEquals(List.of("keep"), api.texts(c));
		assertEquals(List.of("true"), column(result, "Deleted"));
	}

	@Test
	public void slackPostThroughASlackConnection() throws Exception {
		String c = channel();
		Connections.define("SlackConnection", "SlackIT-" + c, "apiToken", TOKEN, "channel", c, "timeout", "30", "retryCount", "0",
				"retryInterval", "1");
		FlowRunner.run(project("", "<Component parts=\"SlackPost\"><Property name=\"UseConnection\">true</Property>"
				+ "<Property name=\"Connection\">SlackIT-" + c + "</Property><Property name=\"SlackMessageText\">via connection</Property>"
				+ FlowRunner.output("Text") + "</Component>\n"), "Main", null, null);
		assertEquals(List.of("via connection"), api.texts(c));
	}
}
