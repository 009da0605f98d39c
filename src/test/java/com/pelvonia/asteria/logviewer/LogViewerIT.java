package com.pelvonia.asteria.logviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.gui.login.ServerInfo;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.profile.UserProfileParser;
import com.pelvonia.asteria.gui.profile.UserProfileSerializer;
import com.pelvonia.asteria.log.analyze.AnalyzeRequest;
import com.pelvonia.asteria.log.analyze.FlowExecuteResult;
import com.pelvonia.asteria.log.parser.LogEngine;
import com.pelvonia.asteria.log.parser.LogItem;
import com.pelvonia.asteria.log.parser.SearchRequest;
import com.pelvonia.asteria.logviewer.tree.HomeNode;
import com.pelvonia.asteria.logviewer.tree.LogHolderNode;
import com.pelvonia.asteria.logviewer.tree.LogNode;
import com.pelvonia.asteria.logviewer.tree.ServerNode;
import com.pelvonia.asteria.logviewer.tree.ServerTreeModel;
import com.pelvonia.asteria.logviewer.util.DirectoryInfo;
import com.pelvonia.asteria.security.aac.Password;
import com.pelvonia.asteria.testutil.FlowService;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The log viewer as LogApp.main builds it on the folder and the server of its profile: a data
 * folder's log folder, and the flow service on that data folder (run below its licence check),
 * whose log REST service reads the same FlowService.log. In each, the log opens as its tree node
 * opens it and its analysis finds the flow run; the View menu hides a column of the open logs and
 * the Tool menu offers the analysis of a flow service log.
 */
public class LogViewerIT {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 180000)
	public void showsAndAnalysesTheLogOfAFolderAndOfAServer() throws Exception {
		FlowService service = FlowService.start(tmp.getRoot(), "Hello", FlowService.nameToTextFlow(""));
		try {
			File logs = new File(tmp.getRoot(), "data/log");
			String run = "[2026-01-05T10:00:0%d.000 UTC] INFO  [Main,FlowService.FlowService-Engine.worker.1] FLEX_I_000%d: [r1] %s Flow: /asu.Hello.Main\n";
			Files.writeString(new File(logs, "FlowService.log").toPath(), String.format(run, 1, 1, "Start")
					+ String.format(run, 2, 2, "End") + "[2026-01-05T10:00:03.000 UTC] ERROR [http,main] refused\n");
			Application.setupUI(null);
			ServerInfo server = new ServerInfo("127.0.0.1", service.port, false, "/", "asu", null);
			LogApp app = new LogApp(new ServerInfo[] {server}, new DirectoryInfo[] {new DirectoryInfo("data", logs.getPath(), "utf-8")});
			ServerTreeModel tree = app.getServerTreePane().getServerTreeModel();
			ServerNode serverNode = (ServerNode) tree.getChildAt(0);
			assertTrue(serverNode.login(server, new Password(new char[0])));
			for (HomeNode home : new HomeNode[] {(HomeNode) tree.getChildAt(1), serverNode}) {
				// the newest log of its FlowService.log holder, opened as Open Log opens it
				LogNode node = (LogNode) home.getChildAt(1).getChildAt(0);
				app.openLog(home.getLogItemProvider(node.getFileName()), home.getFullName(), node.getFullName(), node);
				LogPane pane = app.getActiveLogPane();
				assertEquals(3, pane.getTableModel().getRowCount());
				FlowExecuteResult runs = (FlowExecuteResult) pane.getLogItemProvider().analyze(new AnalyzeRequest(3600))
						.getResult(FlowExecuteResult.class.getName());
				assertEquals(1, runs.size());
				assertEquals("/asu.Hello.Main", runs.getFlowExecuteInfo(0).getFlowName());
			}
			assertTrue(item(app.getJMenuBar(), "Tool", "Analyze").isEnabled());
			item(app.getJMenuBar(), "View", "Level").doClick();
			for (String name : app.getLogPaneNames()) {
				assertEquals(5, app.getLogPane(name).getTable().getColumnCount());
			}
			app.dispose();
		} finally {
			service.stop();
		}
	}

	/** A server of the log viewer's profile, saved and read back, keeps its port and its display name. */
	@Test
	public void profileServerKeepsItsPortAndDisplayName() {
		UserProfile profile = new UserProfile();
		profile.setServers(new ServerInfo[] {new ServerInfo("example.com", 8080, false, "/", "asu", "Sales")});
		ServerInfo read = new UserProfileParser("urn:p").parse(new UserProfileSerializer("urn:p", "LogApp").serialize(profile)).getServers()[0];
		assertEquals(8080, read.getPort());
		assertEquals("Sales", read.getDisplayName());
	}

	/** A past log added to a log's node is reported at that node's path from the tree's root. */
	@Test(timeout = 60000)
	public void addsAPastLogUnderItsNodeOfTheTree() throws Exception {
		File logs = tmp.newFolder("log");
		Files.writeString(new File(logs, "FlowService.log").toPath(), "[2026-01-05T10:00:01.000 UTC] INFO  [Main,main] line 1\n");
		ServerTreeModel tree = new ServerTreeModel(null, new DirectoryInfo[] {new DirectoryInfo("past", logs.getPath(), "utf-8")});
		// the tree's nodes are shared by every tree of the viewer, so this folder leaves it again
		HomeNode home = (HomeNode) tree.getChildAt(tree.getChildCount() - 1);
		try {
			LogHolderNode holder = (LogHolderNode) home.getChildAt(1);
			int count = holder.getChildCount();
			TreeModelEvent[] inserted = new TreeModelEvent[1];
			tree.addTreeModelListener(new TreeModelListener() {
				public void treeNodesInserted(TreeModelEvent e) {
					inserted[0] = e;
				}
				public void treeNodesChanged(TreeModelEvent e) {
				}
				public void treeNodesRemoved(TreeModelEvent e) {
				}
				public void treeStructureChanged(TreeModelEvent e) {
				}
			});
			holder.addChild(new LogNode(holder, holder.getPastLogName("FlowService.log.1"), "FlowService.log.1"));
			assertArrayEquals(new Object[] {tree, home, holder}, inserted[0].getPath());
			assertArrayEquals(new int[] {count}, inserted[0].getChildIndices());
		} finally {
			tree.removeNode(home);
		}
	}

	/** A long log read once to count its pages keeps skip points, which later searches jump to. */
	@Test
	public void findsALineAndADateOfALongLogAfterCountingItsPages() throws Exception {
		StringBuilder log = new StringBuilder();
		for (int i = 1; i <= 2500; i++) {
			log.append(String.format("[2026-01-05T10:%02d:%02d.000 UTC] INFO  [Main,main] line %d\n", i / 60, i % 60, i));
		}
		File f = tmp.newFile("FlowService.log");
		Files.writeString(f.toPath(), log);
		LogEngine engine = new LogEngine(f, null);
		SearchRequest request = new SearchRequest(10);
		request.setCountPage(true);
		engine.search(request);
		assertEquals("line 1", first(engine, request(1, null)).getMessage().trim());
		assertEquals("line 1500", first(engine, request(1500, null)).getMessage().trim());
		assertEquals("line 500", first(engine, request(1, "2026-01-05T10:08:20.000")).getMessage().trim());
		engine.close();
	}

	/** A line longer than the reverse reader's 16 KiB buffer comes back whole, as read backward. */
	@Test
	public void readsALineLongerThanItsBufferBackward() throws Exception {
		String text = "x".repeat(40000);
		File f = tmp.newFile("FlowService.log");
		Files.writeString(f.toPath(), "[2026-01-05T10:00:01.000 UTC] INFO  [Main,main] " + text + "\n"
				+ "[2026-01-05T10:00:02.000 UTC] INFO  [Main,main] line 2\n");
		SearchRequest request = request(1, null);
		request.setReverse(true);
		LogEngine engine = new LogEngine(f, null);
		assertEquals(text, engine.search(request).getLogPage().getItem(1).getMessage().trim());
		engine.close();
	}

	private static SearchRequest request(long line, String date) {
		SearchRequest request = new SearchRequest(10);
		request.setStartLineNumber(line);
		request.setStartDateStr(date);
		request.setReturnNew(false);
		return request;
	}

	private static LogItem first(LogEngine engine, SearchRequest request) throws Exception {
		return engine.search(request).getLogPage().getItem(0);
	}

	private static JMenuItem item(JMenuBar bar, String menu, String item) {
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenu m = bar.getMenu(i);
			for (int j = 0; m.getText().startsWith(menu) && j < m.getItemCount(); j++) {
				if (m.getItem(j) != null && m.getItem(j).getText().startsWith(item)) {
					return m.getItem(j);
				}
			}
		}
		throw new AssertionError(menu + " > " + item);
	}
}
