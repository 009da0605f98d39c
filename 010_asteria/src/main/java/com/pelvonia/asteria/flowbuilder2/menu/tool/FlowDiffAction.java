/*
 * Compares a project, flow, function library or function with another one the user chooses, by
 * producing two files and passing them to the DiffCommand found for the node's binder file. Each
 * constructor fixes a mode and the node. actionPerformed gets the target file first, then the
 * current file, refuses a pair of equal files and runs the diff with a title. Whole projects and
 * libraries are compared as downloaded or freshly serialized files, while a single flow or
 * function is cut out of its serialized project or library into a temporary file in the
 * application work directory. The chosen target's names are kept in fields between getTargetFile
 * and getDiffTitle.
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
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Tool Menu の「差分表示」です。
 */
public class FlowDiffAction extends AbstractAction{

    /**
     * Only children of the document element in this namespace are examined when a Flow or Function
     * element is filtered out of a serialized document.
     */
    private static final String NSURI = "http://www.pelvonia.com/asteria/flowengine";

    /**
     * Chosen by the constructor used; they decide which chooser or selection dialog getTargetFile
     * shows, how getCurrentFile builds the current side and whether getDiffTitle returns a title.
     */
    private static final int MODE_PROJECT = 1;
    private static final int MODE_FLOW = 2;
    private static final int MODE_FUNCTIONLIB = 3;
    private static final int MODE_FUNCTION = 4;

    /**
     * Supplies the FileManager used to choose and download files and the FunctionLibManager used
     * in function mode.
     */
    private HomeNode _hn;

    /** プロジェクト、Flow、ファンクションライブラリあるいはファンクションであるノード */
    private FlowTreeNode _node;

    /** どのアクションなのかを示すフラグ */
    private int _mode;

    /** 「他Flowと比較」「他ファンクションと比較」のときにダイアログを表示する位置 */
    private Point _point;

    /**
     * These three are set only when a target file is built from a selected flow or function, and
     * are read by getDiffTitle, so the title is valid only after getTargetFile has run.
     */
    private String _targetBinderName;

    private String _targetFileName;

    private String _targetName;

    /**
     * 「他プロジェクトと比較」のアクションを作成します。
     * @param hn HomeNode
     * @param node プロジェクトノード
     */
    public FlowDiffAction(HomeNode hn, ProjectNode node){
        super(UI.LABEL_DIFF_OTHER_PROJECT);
        init(hn, node);
        _mode = MODE_PROJECT;
    }

    /**
     * 「他Flowと比較」のアクションを作成します。
     * @param hn HomeNode
     * @param node FlowContext を保持するノード
     * @param p ダイアログを表示する位置
     */
    public FlowDiffAction(HomeNode hn, FlowContext node, Point p){
        super(UI.LABEL_DIFF_OTHER_FLOW);
        init(hn, node);
        _mode = MODE_FLOW;
        _point = p;
    }

    /**
     * 「他ファンクションライブラリと比較」のアクションを作成します。
     * @param hn HomeNode
     * @param node ファンクションライブラリノード
     */
    public FlowDiffAction(HomeNode hn, FunctionLibNode node){
        super(UI.LABEL_DIFF_OTHER_FUNCTIONLIB);
        init(hn, node);
        _mode = MODE_FUNCTIONLIB;
    }

    /**
     * 「他ファンクションと比較」のアクションを作成します。
     * @param hn HomeNode
     * @param node FunctionContext を保持するノード
     * @param p ダイアログを表示する位置
     */
    public FlowDiffAction(HomeNode hn, FunctionContext node, Point p){
        super(UI.LABEL_DIFF_OTHER_FUNCTION);
        init(hn, node);
        _mode = MODE_FUNCTION;
        _point = p;
    }

    /**
     * Shared by all constructors: the action is enabled only for a non-null node and is disabled
     * when its binder file has no diff command; if no binder node is found it stays enabled, and
     * actionPerformed then does nothing.
     */
    private void init(HomeNode hn, FlowTreeNode node){
        _hn = hn;
        _node = node;
        setEnabled(node != null);

        BinderNode bn = TreeUtil.getBinderNode(node);
        if(bn != null){
            // 差分コマンドが取得できない場合は無効。
            if(DiffCommand.getDiffCommand(bn.getFilePath()) == null){
                setEnabled(false);
            }
        }
    }

    /**
     * アクション実行。
     */
    public void actionPerformed(ActionEvent e){

        // The node and diff command are checked again here, because the enabled state is set only
        // in init.
        if(_node == null){
            return;
        }
        BinderNode bn = TreeUtil.getBinderNode(_node);
        DiffCommand diff = (bn == null) ? null : DiffCommand.getDiffCommand(bn.getFilePath());
        if(diff == null){
            return;
        }

        try{
            // The target comes before the current file so that the target name fields are filled
            // before getDiffTitle reads them; a cancelled dialog gives null and ends the action
            // silently.
            File targetFile = getTargetFile();
            if(targetFile == null){
                return;
            }
            File currentFile = getCurrentFile();
            if(currentFile == null){
                return;
            }
            // Both are temporary files named from the source file name plus the flow or function
            // name, so comparing a flow with itself gives equal files and shows error 3006 instead
            // of a diff.
            if (targetFile.equals(currentFile)){
                MessageDialog.showError(3006, currentFile);
                return;
            }
            // getDiffTitle gives null for project and function library comparisons.
            diff.execute(currentFile, targetFile, getDiffTitle());

        }catch(ParseException ex){
            MessageDialog.showError(ex);
        }catch(IOException ex){
            MessageDialog.showError(ex);
        }
    }

    /**
     * For flow and function modes the title reads "binder(file) - node : targetBinder(targetFile)
     * - targetName", e.g. sales(sales.xfp) - main : stock(stock.xfp) - load; other modes get null.
     */
    private String getDiffTitle(){
        if( _mode != MODE_PROJECT && _mode != MODE_FUNCTIONLIB){
            BinderNode bn = TreeUtil.getBinderNode(_node);
            StringBuilder buf = new StringBuilder();
            buf.append(bn.getBinderName()).append('(').append(bn.getFileName()).append(')');
            buf.append(" - ").append(_node.toString());
            buf.append(" : ");
            buf.append(_targetBinderName).append("(").append(_targetFileName).append(")");
            buf.append(" - ").append(_targetName);
            return buf.toString();
        }
        return null;
    }

    /**
     * Diff ターゲットのファイルを取得します。
     */
    private File getTargetFile() throws IOException, ParseException{
        Application app = Application.getInstance();
        String filepath = null;
        // Whole-file modes: the user picks a file in the FileManager's chooser, filtered to
        // project or function library files, and it is downloaded into a temp file; these modes
        // never set the target name fields.
        if(_mode == MODE_PROJECT || _mode == MODE_FUNCTIONLIB){
            FileManager fm = _hn.getFileManager();
            JFileChooser chooser = fm.getFileChooser(null);
            FileFilter filter = (_mode == MODE_PROJECT) ? FileFilterImpl.getXFPFilter() : FileFilterImpl.getXMPFilter();
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
            int ret = chooser.showOpenDialog(app.getMainFrame());
            if(ret != JFileChooser.APPROVE_OPTION){
                return null;
            }
            filepath = fm.normalizeFilePath(chooser.getSelectedFile());
            File f = createTempFile(filepath);
            _hn.getFileManager().downloadToFile(filepath, f);
            return f;

        }else if(_mode == MODE_FLOW){
            // プロジェクトツリーからターゲットグラフを選択
            ProjectContext pc = (ProjectContext)((FlowContext)_node).getParentContext();
            if(pc == null){
                return null;
            }
            // The current project context lists the projects unless the ProjectManager supplies
            // its own provider.
            ProjectListProvider pp = pc;
            ProjectManager pm = pc.getRootContext().getProjectManager();
            if(pm.getProjectListProvider() != null){
                pp = pm.getProjectListProvider();
            }
            FlowSelectDialog dlg = new FlowSelectDialog(app.getMainFrame(), pp);
            try{
                dlg.pack();
                // Placed at the point given to the constructor; the finally block disposes the
                // dialog on every path.
                dlg.setLocation(_point);
                dlg.setVisible(true);
                if(!dlg.isOK() || !dlg.isFlowSelected()){
                    return null;
                }

                String projectName = dlg.getSelectedProjectName();
                String flowName = dlg.getSelectedFlowName();
                Document doc = null;
                // An open project is serialized from memory so unsaved edits take part; otherwise
                // the saved document is loaded from the path the manager resolves for the name.
                Project project = pm.getActiveProject(projectName);
                if(project != null){
                    filepath = project.getFilePath();
                    doc = new ProjectSerializer().serialize(project); // オープンされている場合は、オンメモリを優先します
                }else{
                    filepath = pm.getProjectFilePath(projectName);
                    doc = pm.loadDocument(filepath);
                }

                // true records the target binder, file and flow names for the title.
                File f = createTempFile(filepath, doc, flowName, true);
                return f;
            }finally{
                dlg.dispose();
            }
        }else{
            // ファンクションライブラリツリーからターゲットグラフを選択
            FunctionLibManager flm = _hn.getFunctionLibManager();
            // Without a function library list provider there is nothing to select, so the action
            // ends.
            if(flm.getFunctionLibListProvider() == null){
                return null;
            }
            FunctionLibListProvider fp = flm.getFunctionLibListProvider();
            FunctionSelectDialog dlg = new FunctionSelectDialog(app.getMainFrame(), fp);
            try{
                dlg.pack();
                dlg.setLocation(_point);
                dlg.setVisible(true);
                if(!dlg.isOK()){
                    return null;
                }

                FunctionSelectDialog.Result ret = dlg.getSelected();
                filepath = ret.getSource().getFilePath();
                Document doc = null;
                // The open library is looked up by the selected source's name, while the file path
                // always comes from the selection.
                FunctionLib lib = flm.getActiveFunctionLib(ret.getSource().getName());
                if(lib != null){
                    doc = new FunctionLibSerializer().serialize(lib); // オープンされている場合は、オンメモリを優先します
                }else{
                    doc = flm.loadDocument(filepath);
                }

                File f = createTempFile(filepath, doc, ret.getName(), true);
                return f;
            }finally{
                dlg.dispose();
            }
        }
    }

    private File getCurrentFile() throws IOException{
        Application app = Application.getInstance();
        // A closed binder is diffed as its saved file; an open one is serialized from memory and
        // written as indented XML to a temp file of the same name, so unsaved changes show in the
        // diff.
        if(_mode == MODE_PROJECT || _mode == MODE_FUNCTIONLIB){
            BinderNode bn = (BinderNode)_node;
            if( !bn.isOpened()){
                String filepath = bn.getFilePath();
                File f = createTempFile(filepath);
                _hn.getFileManager().downloadToFile(filepath, f);
                return f;
            }else{
                Document doc = null;
                if(_mode == MODE_PROJECT){
                    Project project = (Project)bn.getBinder();
                    doc = new ProjectSerializer().serialize(project);
                }else{
                    FunctionLib lib = (FunctionLib)bn.getBinder();
                    doc = new FunctionLibSerializer().serialize(lib);
                }
                String filepath = bn.getFilePath();
                File f = createTempFile(filepath);
                // The stream is closed in finally even when writing fails.
                OutputStreamByFile os = new OutputStreamByFile(f);
                try{
                    XMLWriter writer = new XMLWriter(os);
                    writer.setIndent(true);
                    writer.write(doc);
                }finally{
                    os.close();
                }
                return f;
            }
        }else if(_mode == MODE_FLOW){
            // Flow and function modes always serialize the owning project or library from memory
            // and keep only this node's flow or function; false leaves the target name fields
            // untouched.
            FlowContext fc = (FlowContext)_node;
            String flowname = fc.getFlow().getName();
            Project project = fc.getFlow().getOwnerProject();

            Document doc = new ProjectSerializer().serialize(project);
            return this.createTempFile(project.getFilePath(), doc, flowname, false);

        }else{
            FunctionContext fc = (FunctionContext)_node;
            String funcname = fc.getFunction().getName();
            FunctionLib lib = fc.getFunction().getOwnerLib();

            Document doc = new FunctionLibSerializer().serialize(lib);
            return this.createTempFile(lib.getFilePath(), doc, funcname, false);
        }
    }

    /**
     * ファイルを作成します。
     * ファイル名は filepath と同じ名前となります。
     * 作成したファイルはアプリケーション終了時に削除されます。
     * @param filepath ファイルのパス
     * @return 作成したTempファイル
     */
    private File createTempFile(String filepath) throws IOException{
        // Only the last path component is kept, so every temp file sits directly in the work
        // directory and equal names map to the same path.
        String filename = new File(filepath).getName();
        File f = new File(Application.getInstance().getWorkDir(), filename);
        f.deleteOnExit();

        return f;
    }

    /**
     * Document を元に Flow または Function を抜き出したファイルを作成します。
     * ファイル名は filepath & flowname を元に作成されます。
     * (filepath = /usr/local/sales.xfp, flowname = main -> sales-main.xfp)
     * 作成したファイルはアプリケーション終了時に削除されます。
     * @param filepath ファイルのパス
     * @param doc Document
     * @param targetName flow name
     * @param bTarget ターゲットなら true
     * @return 作成したTempファイル
     */
    private File createTempFile(String filepath, Document doc, String targetName, boolean bTarget) throws IOException{
        if(bTarget){
            // The target binder name is the root element's name attribute.
            _targetBinderName = doc.getDocumentElement().getAttribute("name");
            _targetFileName = new File(filepath).getName();
            _targetName = targetName;
        }

        // The target name goes before the last dot; a path with no dot is used unchanged, so the
        // file is named after the source alone.
        int idx = filepath.lastIndexOf('.');
        if(idx != -1){
            String ext = filepath.substring(idx);
            filepath = filepath.substring(0, idx) + "-" + targetName + ext;
        }

        File f = createTempFile(filepath);

        // In flow mode Flow elements are filtered, in every other mode Function elements.
        String elName = (_mode == MODE_FLOW) ? "Flow" : "Function";
        // Only direct children of the root element are examined; the next sibling is read before a
        // possible removal, since a removed node no longer has siblings to step to.
        for(Node node = doc.getDocumentElement().getFirstChild(); node != null; ){
            Node next = node.getNextSibling();
            if(NSURI.equals(node.getNamespaceURI())){
                if(elName.equals(node.getLocalName())){
                    Element elTarget = (Element)node;
                    String name = elTarget.getAttribute("name");
                    if(targetName.equals(name)){
                        // The kept element gets the id temp; children of other namespaces or other
                        // element kinds stay untouched.
                        elTarget.setAttribute("id", "temp");
                    }else{
                        node.getParentNode().removeChild(node);
                    }
                }
            }
            node = next;
        }

        // The pruned document is written indented to the temp file, and the stream is closed in
        // finally.
        OutputStreamByFile os = new OutputStreamByFile(f);
        try{
            XMLWriter writer = new XMLWriter(os);
            writer.setIndent(true);
            writer.write(doc);
        }finally{
            os.close();
        }

        return f;
    }
}
