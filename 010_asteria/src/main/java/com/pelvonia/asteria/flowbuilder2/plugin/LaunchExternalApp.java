/*
 * Lets a component launch an external program on double click, or from an optional popup-menu
 * entry, and exchanges property values with it through files. setup parses the command line, the
 * working directory, the dialog name and a list of SaveProperty entries. On double click,
 * preExecute writes each listed property to its file in the toolshed directory and the process is
 * started. A modal dialog stays up until a background thread sees the process end. postExecute
 * then reads each file back into its property as an undoable change and deletes the file, and any
 * exception in this sequence is shown in an error dialog.
 */
package com.pelvonia.asteria.flowbuilder2.plugin;

import com.pelvonia.asteria.flowbuilder2.AppConstants;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectAdapter;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectMenuEvent;
import com.pelvonia.asteria.flowbuilder2.event.BaseObjectUndoableEvent;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.util.file.FileUtil;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.util.MetaData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code><pre>
 * <plugin class="com.pelvonia.asteria.flowbuilder2.plugin.LaunchExternalApp" command="TestTarget.exe" execDir="installDir||toolshedDir||dir">
 *     <加工対象となるプロパティ名、保存するファイル名、および対象となるファイルのエンコーディングを指定する。 />
 *     <SaveProperty name="プロパティ名" filename="ファイル名" encoding="エンコーディング"/>
 *          <encoding 指定がない場合は、jvm の標準エンコーディングが適用される。 />
 * </plugin>
 *     command は、外部アプリケーションを呼び出す際のコマンドを設定する。
 *     execDir は、そのアプリケーションを起動するときにワーキングディレクトリとして使用されるディレクトリを指定する。
 * </pre></code>
 */
public class LaunchExternalApp
    extends BaseObjectAdapter
    implements MetaData
{
    private static final String A_COMMAND = "command";
    private static final String A_APPLICATIONNAME = "appName";
    private static final String A_MENUITEM = "menuItem";
    private static final String E_SAVE_PROPERTY = "SaveProperty";
    private static final String A_NAME = "name";
    private static final String A_FILENAME = "filename";
    private static final String A_ENCODING = "encoding";
    private static final String A_EXECDIR = "execDir";
    private static final String V_TOOLSHED = "toolshedDir";
    private static final String V_INSTALL = "installDir";

    /**
     * Creates the toolshed directory if needed before returning it, so callers can write files
     * into it directly.
     */
    protected static File getToolshedDir() {
        File dir = ClientPathManager.getToolShedDir();
        dir.mkdirs();
        return dir;
    }

    /**
     * One SaveProperty entry: the property to exchange, its file name relative to the toolshed
     * directory, and its charset, where null means the platform default.
     */
    private static class PropertyInfo {
        public String property;
        public String filename;
        public String encoding;

        public PropertyInfo(String prop, String file, String enc) {
            property = prop;
            filename = file;
            encoding = enc;
        }
    }

    private String[] _commandArray = null;
    private String _applicationName = null;
    private String _menuItem = null;
    private PropertyInfo[] _props = null;
    private File _execDir = null;

    public void setup(Element el) {
        if( el.getAttributeNode(A_COMMAND)!=null ) {
            _commandArray = parseCommand(el.getAttribute(A_COMMAND));
        }

        if (el.getAttributeNode(A_APPLICATIONNAME) != null){
            _applicationName = el.getAttribute(A_APPLICATIONNAME);
        }

        if (el.getAttributeNode(A_MENUITEM) != null){
            _menuItem = el.getAttribute(A_MENUITEM);
        }

        // installDir, an unknown name, or a path that is not an existing directory all leave
        // _execDir null. exec then starts the process in the current process's working directory.
        if( el.getAttributeNode(A_EXECDIR)!=null ) {
            String dir = el.getAttribute(A_EXECDIR);
            if( dir.equals(V_TOOLSHED) ) {
                _execDir = getToolshedDir();
            } else if( !dir.equals(V_INSTALL) ) {
                File dirFile = new File(dir);
                if( dirFile.exists() && dirFile.isDirectory() ) {
                    _execDir = dirFile;
                }
            }
        }

        // プロパティ保存データを初期化
        ArrayList list = new ArrayList();
        // Only direct SaveProperty children are read, matched by local name and in document order;
        // an empty encoding attribute becomes null.
        for(Node node=el.getFirstChild(); node!=null; node=node.getNextSibling()) {
            if( node.getNodeType()==Node.ELEMENT_NODE
                && E_SAVE_PROPERTY.equals(node.getLocalName()) )
            {
                Element elProp = (Element)node;
                String prop = elProp.getAttribute(A_NAME);
                String filename = elProp.getAttribute(A_FILENAME);
                String enc = elProp.getAttribute(A_ENCODING);
                if( enc.length()==0 ) enc = null;
                list.add(new PropertyInfo(prop, filename, enc));
            }
        }
        // _props stays null when there are no entries, and then preExecute and postExecute skip
        // all file exchange.
        if( list.size()>0 ) {
            _props = new PropertyInfo[list.size()];
            list.toArray(_props);
        }
    }

    /**
     * Splits on single spaces with no quoting, and runs of spaces yield no empty tokens: "tool.exe
     * -a b" becomes [tool.exe, -a, b], so an argument containing a space cannot be passed.
     */
    private String[] parseCommand(String command) {
        ArrayList list = new ArrayList();
        StringTokenizer st = new StringTokenizer(command, " ");
        while( st.hasMoreTokens() ) {
            list.add(st.nextToken());
        }

        String[] ret = new String[list.size()];
        return (String[]) list.toArray(ret);
    }

    public String[] getCommandArray() {
        return _commandArray;
    }

    public void setCommandArray(String[] commandArray){
        _commandArray = commandArray;
    }

    public File getExecuteDir() {
        return _execDir;
    }

    public void setExecuteDir(File execDir) {
        _execDir = execDir;
    }

    /**
     * Always throws, so instances of this plugin are never cloned.
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * 対象コンポーネントのポップアップメニュー構築イベント。
     * ダブルクリックコマンドをメニューで提供する。
     *
     */
    public void menuPopup(BaseObjectMenuEvent event) {
        // The entry is added only when menuItem was configured, and it is disabled while the
        // holder is not editable.
        if (_menuItem != null){
            Action a = getDoubleClickAction(event, _menuItem);
            a.setEnabled(event.isBaseHolderEditable());
            event.addAction(a);
        }
    }

    /**
     * 対象コンポーネントエディタのダブルクリックイベント。
     * 外部アプリケーションプロセスの起動を行う。
     *
     */
    public void onDoubleClick(BaseObjectUndoableEvent e) {
        e.getBaseHolder();
        e.getBaseObject();
        // Nothing is launched when the holder is read-only.
        if( !e.isBaseHolderEditable() ) {
            // 編集不可状態
            return;
        }

        try {
            // 実行前
            this.preExecute(e);

            // ワーキングディレクトリを設定し、外部アプリケーションを実行。
            final Process p = Runtime.getRuntime().exec(_commandArray, null, _execDir);
            // Both output streams are read and discarded on daemon threads so the child process
            // cannot stall on a full pipe buffer.
            drain(p.getInputStream());
            drain(p.getErrorStream());
            final RunningDialog dlg = new RunningDialog(
                Application.getInstance().getMainFrame(),
                AppConstants.APPLICATION_NAME,
                _applicationName);

            // 別スレッドでプロセスの終了を待ち、終了後にダイアログを閉じる。
            Thread t = new Thread(){
                public void run(){
                    try{
                        // Waits two seconds before waitFor, so the dialog stays up for at least
                        // that long even when the program exits at once. An interrupt destroys the
                        // process.
                        Thread.sleep(2000);
                        p.waitFor();
                    }
                    catch(InterruptedException ex){
                        ex.printStackTrace();
                        p.destroy();
                    }

                    // Hiding and disposing run on the event thread, and hiding the modal dialog
                    // releases the setVisible call below.
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                            dlg.setVisible(false);
                            dlg.dispose();
                        }
                    });
                }
            };
            t.start();

            // Blocks here, with events still dispatched, until the watcher thread hides the
            // dialog; the exit code is read only after that.
            dlg.setVisible(true);

            // 実行後
            this.postExecute(e, p.exitValue());
        } catch (Exception ex) {
            MessageDialog.showError( ex);
        }
    }

    private static void drain(final InputStream in) {
        Thread t = new Thread() {
            public void run() {
                // Reads into a fixed 4 KB buffer until end of stream or an I/O error, then closes
                // the stream.
                byte[] buf = new byte[4096];
                try {
                    while( in.read(buf)!=-1 ) {
                    }
                } catch (IOException ex) {
                } finally {
                    try { in.close(); } catch (IOException ex) { }
                }
            }
        };
        // The thread is a daemon, so an undrained stream never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Writes each listed property's text to its file; properties the object lacks are skipped.
     */
    protected void preExecute(BaseObjectUndoableEvent e) throws Exception {
        if( _props!=null ) {
            BaseObject obj = e.getBaseObject();
            for(int i=0; i<_props.length; i++) {
                Property prop = obj.getProperty(_props[i].property);
                if( prop!=null ) {
                    saveStringToFile(
                        _props[i].filename,
                        prop.getValueAsString(),
                        _props[i].encoding);
                }
            }
        }
    }

    /**
     * Reads each listed property back from its file, adds the resulting undo step to the event and
     * deletes the file. A property the object lacks keeps its file.
     */
    protected void postExecute(BaseObjectUndoableEvent e, int exitValue)
        throws Exception
    {
        if( _props!=null ) {
            BaseObject obj = e.getBaseObject();
            for(int i=0; i<_props.length; i++) {
                Property prop = obj.getProperty(_props[i].property);
                if( prop!=null ) {
                    String filename = _props[i].filename;
                    e.addUndo(prop.setValueAsString(
                        loadStringFromFile(filename, _props[i].encoding)));

                    // 不要となったファイルを削除
                    new File(getToolshedDir(), filename).delete();
                }
            }
        }
    }

    protected void saveStringToFile(String filename, String value, String encoding)
        throws IOException
    {
        // A null value is written as an empty file, and with no encoding the platform default
        // charset is used.
        if( value==null ) value = "";
        byte[] data = encoding==null
            ? value.getBytes() : value.getBytes(encoding);
        File file = new File(getToolshedDir(), filename);
        FileUtil.writeFile(file, data);
    }

    protected String loadStringFromFile(String filename, String encoding)
        throws IOException
    {
        File file = new File(getToolshedDir(), filename);
        byte[] data = FileUtil.readFile(file);

        // Null or empty data gives null rather than an empty string, and that null is what
        // postExecute passes to setValueAsString.
        if( data==null || data.length==0 ) return null;
        return encoding==null
            ? new String(data) : new String(data, encoding);
    }

    private static class RunningDialog extends JDialog{
        public RunningDialog(JFrame frame, String title, String appname){
            super(frame, title, true);

            // The window close button does nothing, so only the watcher thread in onDoubleClick
            // can close this dialog.
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

            String msg = BuilderInfo.getInstance().getFormatString(
                2274,
                appname);

            // The message is shown in a read-only text field, filled from a formatted resource
            // string with the application name.
            JTextField label = new JTextField(msg);
            label.setEditable(false);

            getContentPane().add(label);

            pack();
            setLocationRelativeTo(frame);

            setResizable(false);
        }
    }
}
