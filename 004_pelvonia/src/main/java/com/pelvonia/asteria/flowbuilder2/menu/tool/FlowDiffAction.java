/*
 * Compares a project, flow, function library or function with another one the user picks by
 * writing both sides as XML files in the application work directory. It then hands them to the
 * DiffCommand found for the binder's file path. Each constructor fixes _mode, and init disables
 * the action when there is no node or no diff command. actionPerformed calls getTargetFile before
 * getCurrentFile and getDiffTitle. This order matters because, in flow and function modes,
 * createTempFile records the target binder, file and item names that the title reads. In those
 * modes each document is cut down to the single named Flow or Function element before it is
 * written.
 */
package com.pelvonia.asteria.flowbuilder2.menu.tool;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.binder.BinderNode;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.diff.DiffCommand;
import com.pelvonia.asteria.flowbuilder2.file.FileManager;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectContext;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectNode;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectSerializer;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionContext;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLib;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibManager;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibNode;
import com.pelvonia.asteria.flowbuilder2.funclib.FunctionLibSerializer;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.tree.FlowTreeNode;
import com.pelvonia.asteria.flowbuilder2.tree.TreeUtil;
import com.pelvonia.asteria.flowengine2.provider.FunctionLibListProvider;
import com.pelvonia.asteria.flowengine2.provider.ProjectListProvider;
import com.pelvonia.asteria.gui.dialog.FlowSelectDialog;
import com.pelvonia.asteria.gui.dialog.FunctionSelectDialog;
import com.pelvonia.asteria.gui.util.FileFilterImpl;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * フローまたは関数のxml差分実行
 */
public class FlowDiffAction extends AbstractAction {
	/**
	 * Only direct children of the root in this namespace count as Flow or Function elements when
	 * documents are trimmed.
	 */
	private static final String NSURI = "http://www.pelvonia.com/asteria/flowengine";		// 名前空間URI

	/**
	 * _mode selects how both getTargetFile and getCurrentFile obtain their documents.
	 */
	private static final int MODE_PROJECT = 1;		// Asteriaプロジェクトデータ
	private static final int MODE_FLOW = 2;			// フローデータ
	private static final int MODE_FUNCTIONLIB = 3;	// Asteria関数ライブラリデータ
	private static final int MODE_FUNCTION = 4;		// Java関数データ

	/**
	 * The two prefixes keep the two sides apart in the shared work directory. For example, a.xfp
	 * becomes ComparisonSource-a.xfp and ComparisonDestination-a.xfp.
	 */
	private static final String SOURCE_FILE_PREFIX = "ComparisonSource-";		// 比較元ファイル
	private static final String DESTINATION_FILE_PREFIX = "ComparisonDestination-";		// 比較先ファイル

	private HomeNode _hn;			// HomeNode
	private FlowTreeNode _node;			// FlowTreeNode
	private int _mode;				// 比較対象の種類
	private Point _point;			// AsteriaフローまたはJava関数の選択時にダイアログを表示する位置
	/**
	 * These fields are filled only by createTempFile with bTarget true, during getTargetFile, and
	 * are read by getDiffTitle.
	 */
	private String _targetBinderName;
	private String _targetFileName;
	private String _targetName;

	/**
	 * コンストラクタ
	 */
	public FlowDiffAction(HomeNode hn, ProjectNode node) {
		putValue(Action.NAME, UI.LABEL_DIFF_OTHER_PROJECT);

		init(hn, node);
		_mode = MODE_PROJECT;
	}

	/**
	 * コンストラクタ
	 */
	public FlowDiffAction(HomeNode hn, FlowContext node, Point point) {
		putValue(Action.NAME, UI.LABEL_DIFF_OTHER_FLOW);

		init(hn, node);
		_mode = MODE_FLOW;
		_point = point;
	}

	/**
	 * コンストラクタ
	 */
	public FlowDiffAction(HomeNode hn, FunctionLibNode node) {
		putValue(Action.NAME, UI.LABEL_DIFF_OTHER_FUNCTIONLIB);

		init(hn, node);
		_mode = MODE_FUNCTIONLIB;
	}

	/**
	 * コンストラクタ
	 */
	public FlowDiffAction(HomeNode hn, FunctionContext node, Point point) {
		putValue(Action.NAME, UI.LABEL_DIFF_OTHER_FUNCTION);

		init(hn, node);
		_mode = MODE_FUNCTION;
		_point = point;
	}

	private void init(HomeNode hn, FlowTreeNode node) {
		_hn = hn;
		_node = node;
		// The action stays enabled when a node exists but has no binder; actionPerformed then
		// returns at the null diff check.
		setEnabled(node != null);

		BinderNode bn = TreeUtil.getBinderNode(node);
		if (bn != null && DiffCommand.getDiffCommand(bn.getFilePath()) == null) {
			setEnabled(false);
		}
	}

	/**
	 * アクションの実行
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (_node == null) {
			return;
		}

		BinderNode bn = TreeUtil.getBinderNode(_node);
		// The diff command is looked up again at run time, so an action enabled earlier still does
		// nothing if no command is found now.
		DiffCommand diff = (bn == null) ? null : DiffCommand.getDiffCommand(bn.getFilePath());
		if (diff == null) {
			return;
		}
		try {
			// A null result means the user cancelled or no selection source existed, and the
			// action ends quietly.
			File targetFile = getTargetFile();
			if (targetFile == null) {
				return;
			}

			File currentFile = getCurrentFile();
			if (currentFile == null) {
				return;
			}

			if (targetFile.equals(currentFile)) {
				// 同じファイル同士は比較できない
				MessageDialog.showError(3006, currentFile);
				return;
			}

			diff.execute(currentFile, targetFile, getDiffTitle());
		}
		catch (ParseException ex) {
			MessageDialog.showError(ex);
		}
		catch (IOException ex) {
			MessageDialog.showError(ex);
		}
	}

	private String getDiffTitle() {
		// Whole-file comparisons get no title, so DiffCommand receives null.
		if (_mode == MODE_PROJECT || _mode == MODE_FUNCTIONLIB) {
			return null;
		}

		BinderNode bn = TreeUtil.getBinderNode(_node);
		StringBuilder buf = new StringBuilder();
		// For example, this builds "Binder(a.xfp) - flow1 : Other(b.xfp) - flow2", with the
		// current side first.
		buf.append(bn.getBinderName()).append("(").append(bn.getFileName()).append(") - ").append(_node.toString()).append(" : ");
		buf.append(_targetBinderName).append("(").append(_targetFileName).append(") - ").append(_targetName);
		return buf.toString();
	}

	private File getTargetFile() throws IOException, ParseException {
		Application app = Application.getInstance();

		// Project and library targets are whole files picked in a chooser filtered to XFP or XMP.
		// The chosen file is downloaded unchanged into a destination temp file.
		if (_mode == MODE_PROJECT || _mode == MODE_FUNCTIONLIB) {
			FileManager fm = _hn.getFileManager();
			JFileChooser chooser = fm.getFileChooser(null);
			FileFilter filter = (_mode == MODE_PROJECT) ? FileFilterImpl.getXFPFilter() : FileFilterImpl.getXMPFilter();
			chooser.addChoosableFileFilter(filter);
			chooser.setFileFilter(filter);

			if (chooser.showOpenDialog(app.getMainFrame()) != JFileChooser.APPROVE_OPTION) {
				return null;
			}

			String filepath = fm.normalizeFilePath(chooser.getSelectedFile());
			File f = createTempFile(filepath, DESTINATION_FILE_PREFIX);
			_hn.getFileManager().downloadToFile(filepath, f);
			return f;
		}

		if (_mode == MODE_FLOW) {
			// A flow without a parent project context cancels the comparison.
			ProjectContext pc = (ProjectContext) ((FlowContext) _node).getParentContext();
			if (pc == null) {
				return null;
			}

			// The project manager's list provider takes precedence when it is set; otherwise the
			// project context itself lists the projects.
			ProjectListProvider pp = pc;
			ProjectManager pm = ((ProjectContext) pc).getRootContext().getProjectManager();
			if (pm.getProjectListProvider() != null) {
				pp = pm.getProjectListProvider();
			}

			FlowSelectDialog dlg = new FlowSelectDialog(app.getMainFrame(), pp);
			try {
				dlg.pack();
				dlg.calcDialogPosition(_point);
				dlg.setVisible(true);

				// The dialog must end with OK and with a flow, not only a project, selected.
				if (!dlg.isOK() || !dlg.isFlowSelected()) {
					return null;
				}

				String projectName = dlg.getSelectedProjectName();
				String flowName = dlg.getSelectedFlowName();

				String filepath = null;
				Document doc = null;

				// An active project is serialized from memory, and any other project is loaded
				// from its stored file path.
				Project project = pm.getActiveProject(projectName);
				if (project != null) {
					filepath = project.getFilePath();
					doc = new ProjectSerializer().serialize(project);
				}
				else {
					filepath = pm.getProjectFilePath(projectName);
					doc = pm.loadDocument(filepath);
				}
				return createTempFile(filepath, doc, flowName, true, DESTINATION_FILE_PREFIX);
			}
			finally {
				dlg.dispose();
			}
		}
		else {
			FunctionLibManager flm = _hn.getFunctionLibManager();
			// When the library manager has no list provider, the function comparison ends without
			// a dialog.
			if (flm.getFunctionLibListProvider() == null) {
				return null;
			}
			FunctionLibListProvider fp = flm.getFunctionLibListProvider();

			FunctionSelectDialog dlg = new FunctionSelectDialog(app.getMainFrame(), fp);
			try {
				dlg.pack();
				dlg.setLocation(_point);
				dlg.setVisible(true);

				if (!dlg.isOK()) {
					return null;
				}

				FunctionSelectDialog.Result ret = dlg.getSelected();

				String filepath = null;
				Document doc = null;
				filepath = ret.getSource().getFilePath();

				// As with projects, an active library is serialized from memory, and otherwise the
				// document is loaded from the selected source's file path.
				FunctionLib lib = flm.getActiveFunctionLib(ret.getSource().getName());
				if (lib != null) {
					doc = new FunctionLibSerializer().serialize(lib);
				}
				else {
					doc = flm.loadDocument(filepath);
				}
				return createTempFile(filepath, doc, ret.getName(), true, DESTINATION_FILE_PREFIX);

			}
			finally {
				dlg.dispose();
			}
		}
	}

	private File getCurrentFile() throws IOException {
		Application.getInstance();

		if (_mode == MODE_PROJECT || _mode == MODE_FUNCTIONLIB) {
			BinderNode bn = (BinderNode) _node;
			// An unopened binder is downloaded as stored. An opened one is serialized from its
			// in-memory project or library and written as indented XML.
			if (!bn.isOpened()) {
				String filepath = bn.getFilePath();
				File f = createTempFile(filepath, SOURCE_FILE_PREFIX);
				_hn.getFileManager().downloadToFile(filepath, f);
				return f;
			}
			else {
				Document doc = null;
				if (_mode == MODE_PROJECT) {
					Project project = (Project) bn.getBinder();
					doc = new ProjectSerializer().serialize(project);
				}
				else {
					FunctionLib lib = (FunctionLib) bn.getBinder();
					doc = new FunctionLibSerializer().serialize(lib);
				}

				String filepath = bn.getFilePath();
				File f = createTempFile(filepath, SOURCE_FILE_PREFIX);
				OutputStreamByFile os = new OutputStreamByFile(f);
				try {
					XMLWriter writer = new XMLWriter(os);
					writer.setIndent(true);
					writer.write(doc);
				}
				finally {
					// The stream is closed in finally so the file handle is released if writing
					// fails.
					os.close();
				}
				return f;
			}
		}

		if (_mode == MODE_FLOW) {
			// The current flow's whole owner project is serialized and then trimmed to this flow;
			// bTarget is false, so the target fields are left alone.
			FlowContext fc = (FlowContext) _node;
			String flowname = fc.getFlow().getName();

			Project project = fc.getFlow().getOwnerProject();
			Document doc = new ProjectSerializer().serialize(project);

			return createTempFile(project.getFilePath(), doc, flowname, false, SOURCE_FILE_PREFIX);
		}
		else {
			FunctionContext fc = (FunctionContext) _node;
			String funcname = fc.getFunction().getName();

			FunctionLib lib = fc.getFunction().getOwnerLib();
			Document doc = new FunctionLibSerializer().serialize(lib);

			return createTempFile(lib.getFilePath(), doc, funcname, false, SOURCE_FILE_PREFIX);
		}
	}

	/**
	 * This only names the file, as prefix plus base name in the work directory, and marks it for
	 * deletion on exit. Callers write the content.
	 */
	private File createTempFile(String filepath, String prefix) throws IOException {
		String filename = new File(filepath).getName();
		File f = new File(Application.getInstance().getWorkDir(), prefix + filename);
		f.deleteOnExit();
		return f;
	}

	private File createTempFile(String filepath, Document doc, String targetName, boolean bTarget, String prefix)
			throws IOException {

		// Only the target side records its root name attribute, file name and item name for the
		// diff title.
		if (bTarget) {
			_targetBinderName = doc.getDocumentElement().getAttribute("name");
			_targetFileName = new File(filepath).getName();
			_targetName = targetName;
		}

		// The item name goes before the extension, so proj.xfp with flow1 gives proj-flow1.xfp. A
		// path with no dot keeps its name unchanged.
		int idx = filepath.lastIndexOf('.');
		if (idx != -1) {
			String ext = filepath.substring(idx);
			filepath = filepath.substring(0, idx) + "-" + targetName + ext;
		}
		File f = createTempFile(filepath, prefix);

		// Flow mode matches Flow elements and function mode matches Function elements; the
		// whole-file modes never reach this overload.
		String elName = (_mode == MODE_FLOW) ? "Flow" : "Function";
		// The next sibling is saved before any removal, because a removed node no longer links to
		// its siblings.
		for (Node node = doc.getDocumentElement().getFirstChild(); node != null;) {
			Node next = node.getNextSibling();

			if (NSURI.equals(node.getNamespaceURI()) && elName.equals(node.getLocalName())) {
				Element elTarget = (Element) node;
				String name = elTarget.getAttribute("name");

				// Every element with the target name is kept, and its id is set to "temp" so both
				// files carry the same id value. Other elements of that kind are removed from the
				// document in place.
				if (targetName.equals(name)) {
					elTarget.setAttribute("id", "temp");
				}
				else {
					node.getParentNode().removeChild(node);
				}
			}
			node = next;
		}

		OutputStreamByFile os = new OutputStreamByFile(f);
		try {
			XMLWriter writer = new XMLWriter(os);
			writer.setIndent(true);
			writer.write(doc);
		}
		finally {
			os.close();
		}
		return f;

	}
}
