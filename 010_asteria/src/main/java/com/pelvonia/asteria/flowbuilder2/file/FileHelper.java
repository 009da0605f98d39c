/*
 * Carries out file operations in the space managed by a FileManager: it checks names, imports
 * dropped local files, and deletes, renames, moves, copies and saves files. Each item gets its own
 * result message through Application.postMessage, and most failures are reported that way or in a
 * MessageDialog rather than thrown. Directories are handled by recursion, in which each child is
 * handled like a top-level item. One piece of state is shared across all methods: the _bConfirm
 * flag. Once the user picks the "all" choice in any delete or overwrite prompt, every later prompt
 * on the same instance is skipped, so a fresh helper is needed to get prompting back.
 */
package com.pelvonia.asteria.flowbuilder2.file;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.message.Message;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.util.uuid.UUID;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.swing.UIManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The helper class to access file.
 */
public class FileHelper {

    /**
     * The file extension for external variable.
     */
    public static final String EXTERNAL_VARIABLES_FILE_EXTENSTION = ".xvar";
    
    /**
     * UIManager key for the option pane's cancel button label. It is swapped for an "all" label
     * while a confirm dialog is up and always restored in a finally block, so other dialogs keep
     * their normal label.
     */
    private static final String CANCEL_BUTTON_KEY = "OptionPane.cancelButtonText";

    private FileManager _manager;
    /**
     * Starts true and is only ever set to false, when a confirm dialog returns 2. From then on
     * deleteFiles deletes without asking and confirmOverwrite returns true at once.
     */
    private boolean _bConfirm = true;

    /**
     * Returns {@code true} if the specified file name is valid.
     * This method shows error message when returns {@code false}.
     * @param name the file name to be checked
     * @return {@code true} if the specified file name is valid
     */
    public static boolean checkFileName(String name) {
        // Every character is checked, and the first forbidden one ends the check. An empty name
        // passes, and a null name throws NullPointerException here.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            switch (c) {
                case '"': case '*': case '/': case ':':
                case '<': case '>': case '?': case '\\':
                case '|':
                    // The error names both the whole name and the offending character, so the user
                    // sees which one to remove.
                    MessageDialog.showError(2253, name, new Character(c));
                    return false;
                default:
                    // do nothing.
            }
        }

        return true;
    }

    /**
     * Creates a file helper.
     */
    public FileHelper(FileManager manager) {
        _manager = manager;
    }

    /**
     * Accepts dropped local files (files on client machine).
     * @param dir the directory in this file space
     * @param files the local files
     * @throws java.io.IOException if an I/O error occurred
     */
    public void dropLocalFiles(String dir, File[] files) throws IOException {
        // Returns quietly on null or an empty array, which also covers a null result from
        // listFiles in the recursive call below.
        if (files == null || files.length == 0)
            return;

        Application app = Application.getInstance();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].exists()) {
                continue;
            }
            // "." stands for the root, so the bare name is used there. For example, dir "flows"
            // and local "a.xml" give "flows/a.xml", while dir "." gives "a.xml".
            String path = dir.equals(".") ? files[i].getName() : dir + '/' + files[i].getName();
            FileInfo info = _manager.getFileInfo(path);
            // A local directory merges into an existing remote directory of the same name. A clash
            // with a remote file is reported and skipped, and nothing beneath it is imported.
            if (files[i].isDirectory()) {
                if (info != null) {
                    if (!info.isDirectory()) {
                        app.postMessage(2241, path, 3);
                        continue;
                    }
                } else {
                    if (!_manager.mkdir(path)) {
                        String msg = BuilderInfo.getInstance().getFormatString(2241, path);
                        app.postMessage(new Message(msg, 3));
                        continue;
                    }
                }
                // Recurses with the new remote path as the parent, so nested local trees are
                // rebuilt level by level.
                dropLocalFiles(path, files[i].listFiles());
            } else {
                if (info != null) {
                    if (info.isDirectory()) {
                        app.postMessage(2242, path, 3);
                        continue;
                    }
                    // An existing remote file is replaced only after confirmation, or without
                    // asking once "all" was chosen.
                    if (!confirmOverwrite(path)) {
                        continue;
                    }
                }
                // The file's contents are streamed to the manager together with their byte length.
                _manager.save(path, new BufferedInputStream(new FileInputStream(files[i])), (int)files[i].length());
                app.postMessage(2243, path);
            }
        }
    }

    /**
     * Deletes the specified files.
     * @param files the files to be deleted
     * @throws java.io.IOException if an I/O error occurred
     */
    public void deleteFiles(FileInfo[] files) throws IOException {
        if (files == null || files.length == 0)
            return;

        Application app = Application.getInstance();
        for (int i = 0; i < files.length; i++) {
            FileInfo info = files[i];
            // Items the manager refuses to delete are reported and skipped without asking the
            // user.
            if (!_manager.canDelete(info)) {
                app.postMessage(2248, info.getRelativePath());
                continue;
            }

            if (_bConfirm) {
                Object temp = UIManager.get(CANCEL_BUTTON_KEY);
                try {
                    UIManager.put(CANCEL_BUTTON_KEY, UI.ALL);

                    // op is 0 only for the last item and 1 for all others. For example, with three
                    // files, i = 2 gives 0.
                    int op = (i + 1 == files.length) ? 0 : 1;
                    String label = info.isDirectory() ? UI.DIRECTORY :UI.LABEL_FILE;
                    int ret = MessageDialog.showConfirm(1005, label,
                            info.getRelativePath(), op);
                    // A return of 2 (the relabelled button) stops all later delete prompts on this
                    // helper, 0 deletes this item, and any other value skips it.
                    if (ret == 2) {
                        _bConfirm = false;
                    } else if (ret != 0) {
                        continue;
                    }
                } finally {
                    UIManager.put(CANCEL_BUTTON_KEY, temp);
                }
            }

            // The true flag is passed for every item confirmed here, and the message reports
            // success or failure according to whether the item is a directory or a file.
            if (_manager.delete(info, true)) {
                if (info.isDirectory()) {
                    app.postMessage(2245, info.getRelativePath());
                } else {
                    app.postMessage(2247, info.getRelativePath());
                }
            } else {
                if (info.isDirectory()) {
                    app.postMessage(2244, info.getRelativePath(), 3);
                } else {
                    app.postMessage(2246, info.getRelativePath(), 3);
                }
            }
        }
    }

    /**
     * Renames the specified file.
     * @param info the file to be renamed
     * @param newname the new name of the file
     * @throws java.io.IOException if an I/O error occurred
     */
    public boolean rename(FileInfo info, String newname) throws IOException {
        // The parent directory is kept and only the last segment is replaced. For example,
        // "flows/old.xml" renamed to "new.xml" becomes "flows/new.xml", and "old.xml" becomes
        // "new.xml".
        String oldname = info.getRelativePath();    // original name include directory
        int idx = oldname.lastIndexOf('/');
        String filepath = newname;                  // filepath after rename
        if (idx != -1) {
            filepath = oldname.substring(0, idx) + '/' + newname;
        }

        // When the manager returns false, an error dialog is shown and false is passed on to the
        // caller. An IOException propagates unchanged.
        boolean ret = _manager.rename(info, filepath);
        if (!ret) {
            String label = info.isDirectory() ? UI.LABEL_DIRECTORY_NAME : UI.FILENAME;
            MessageDialog.showError(2294, label);
        }
        return ret;
    }

    /**
     * Moves the specified files to the specified directory.
     * @param src the files to be moved
     * @param destDir the destination directory in this file space
     * @throws java.io.IOException if an I/O error occurred
     */
    public void moveFiles(FileInfo[] src, String destDir) throws IOException {
        if (src == null || src.length == 0)
            return;
        // Normalizes the destination so a name can simply be appended. Both "" and "." become ""
        // (the root), and "out" becomes "out/".
        if (destDir.length() != 0 && !destDir.equals(".")) {
            destDir += '/';
        } else {
            destDir = "";
        }

        Application app = Application.getInstance();
        for (int i = 0; i < src.length; i++) {
            FileInfo info = src[i];
            String newname = destDir + info.getName();
            // An item already sitting in the destination would be moved onto itself, so it is
            // skipped.
            if (newname.equals(info.getRelativePath())) {
                continue;
            }
            FileInfo destFile = _manager.getFileInfo(newname);
            // With no clash, a single manager move is enough.
            if (destFile == null) {
                if (_manager.move(info, newname)) {
                    app.postMessage(2252, newname);
                } else {
                    app.postMessage(2251, newname, 3);
                }
                continue;
            }

            // A directory onto an existing directory merges: its children are moved into the
            // target by recursion, and the now-emptied source is then deleted with the false flag.
            if (info.isDirectory()) {
                if (destFile.isFile()) {
                    app.postMessage(2251, newname, 3);
                    continue;
                }
                if (!confirmOverwrite(newname)) {
                    continue;
                }
                moveFiles(_manager.list(info.getRelativePath()), newname);
                _manager.delete(info, false);
            } else {
                if (destFile.isDirectory()) {
                    app.postMessage(2251, newname, 3);
                    continue;
                }
                if (!confirmOverwrite(newname)) {
                    continue;
                }
                // A file over a file is copied and then the source is deleted. Because of
                // short-circuit evaluation, the delete is tried only if the copy succeeded.
                if (_manager.copy(info, newname) && _manager.delete(info)) {
                    app.postMessage(2252, newname);
                } else {
                    app.postMessage(2251, newname, 3);
                }
            }
        }
    }

    /**
     * Copies the specified files to the specified directory.
     * @param src the files to be copied
     * @param destDir the destination directory in this file space
     * @throws java.io.IOException if an I/O error occurred
     */
    public void copyFiles(FileInfo[] src, String destDir) throws IOException {
        // Each top-level copy starts with a new empty set, so skipping works only within one
        // operation.
        copyFiles(src, destDir, new HashSet());
    }

    /**
     * copied holds the destination paths created in this operation, and any source whose path is
     * in it is skipped. For example, copying "a" into "a/sub" creates "a/sub/a". When the listing
     * of "a/sub" later contains "a/sub/a", it is skipped instead of being copied into itself
     * without end.
     */
    private void copyFiles(FileInfo[] src, String destDir, Set copied) throws IOException {
        if (src == null || src.length == 0)
            return;
        if (destDir.length() != 0 && !destDir.equals(".")) {
            destDir += '/';
        } else {
            destDir = "";
        }

        Application app = Application.getInstance();
        for (int i = 0; i < src.length; i++) {
            FileInfo info = src[i];
            if (copied.contains(info.getRelativePath())) {
                continue;
            }
            FileInfo[] childs = null;
            if (info.isDirectory()) {
                // Children are listed before the destination is made, so a destination created
                // inside the source never shows up in this listing.
                childs = _manager.list(info.getRelativePath());
            }
            String newname = destDir + info.getName();
            if (newname.equals(info.getRelativePath())) {
                // Copying an item into its own directory gets a fresh name instead of landing on
                // itself.
                newname = getCopyFileName(newname);
            }
            FileInfo destFile = _manager.getFileInfo(newname);
            if (destFile == null) {
                if (info.isDirectory()) {
                    if (!_manager.mkdir(newname)) {
                        app.postMessage(2249, newname, 3);
                    } else {
                        copied.add(newname);
                        copyFiles(childs, newname, copied);
                    }
                } else {
                    if (_manager.copy(info, newname)) {
                        // Newly created copies go through updateCopiedFile before being recorded,
                        // so external-variable copies get new field ids.
                        updateCopiedFile(newname);
                        copied.add(newname);
                        app.postMessage(2250, newname);
                    } else {
                        app.postMessage(2249, newname, 3);
                    }
                }
                continue;
            }

            if (info.isDirectory()) {
                if (destFile.isFile()) {
                    app.postMessage(2249, newname, 3);
                    continue;
                }
                if (!confirmOverwrite(newname)) {
                    continue;
                }
                // Merges into the existing directory by copying the children into it and keeping
                // whatever is already there.
                copyFiles(childs, newname, copied);
            } else {
                if (destFile.isDirectory()) {
                    app.postMessage(2249, newname, 3);
                    continue;
                }
                if (!confirmOverwrite(newname)) {
                    continue;
                }
                if (_manager.copy(info, newname)) {
                	copied.add(newname);
                    app.postMessage(2252, newname);
                } else {
                    app.postMessage(2251, newname, 3);
                }
            }
        }
    }

    /**
     * Splits the path at its last dot and retries with a number until a free name is found. For
     * "flows/a.xml" the first try is "flows/a" + suffix + ".xml", then "(2)", "(3)" and so on.
     * Numbering starts at 2 because the unnumbered name counts as the first copy.
     */
    private String getCopyFileName(String name) throws IOException {
        int idx = name.lastIndexOf('.');
        String base = (idx == -1) ? name : name.substring(0, idx);
        String ext =  (idx == -1) ? "" : name.substring(idx);
        int n = 2;
        String ret = base + UI.FILE_COPY_SUFFIX + ext;
        while (_manager.exists(ret)) {
            ret = base + UI.FILE_COPY_SUFFIX + '(' + Integer.toString(n++) + ')' + ext;
        }

        return ret;
    }

    /**
     * Returns true to go ahead with the overwrite. A return of 2 from the dialog also turns off
     * every later prompt on this helper.
     */
    private boolean confirmOverwrite(String filename) {
        if (!_bConfirm) {
            return true;
        }

        Object temp = UIManager.get(CANCEL_BUTTON_KEY);
        try {
            UIManager.put(CANCEL_BUTTON_KEY, UI.OVERWRITE_ALL);
            int ret = MessageDialog.showConfirm(1001, filename,
                    1);
            if (ret == 2) {
                _bConfirm = false;
            } else if (ret != 0) {
                return false;
            }
            return true;
        } finally {
            UIManager.put(CANCEL_BUTTON_KEY, temp);
        }
    }

    /**
     * Saves the specified text to the file.
     * @param text the text to be saved
     * @param enc the file enconding
     * @param filepath the destination file path in this file manager
     * @throws java.io.IOException if an I/O error occurred
     */
    public void saveTextFile(String text, String filepath, String enc) throws IOException {
        // A null encoding uses the platform default charset. Any IOException, including one for an
        // unknown encoding, is shown in a dialog, so callers never see it despite the throws
        // clause.
        try {
            // new byte[] byte array doesn't have free area (no excess capacity).
            byte[] data = null;
            if (enc == null) {
                data = text.getBytes();
            } else {
                data = text.getBytes(enc);
            }
            // The length passed to save is exactly the array length, since getBytes returns an
            // array sized to its content.
            ByteArrayInputStream is = new ByteArrayInputStream(data);
            try {
                _manager.save(filepath, is, data.length);
            } finally {
                is.close();
            }
        } catch (IOException ex) {
            MessageDialog.showError(ex);
        }
    }

    /**
     * Acts only on ".xvar" paths. It gives every Field element that has an id attribute, under
     * every Variables element in the flow-engine namespace, a new UUID and writes the document
     * back, so a copy does not share field ids with its source. Fields without an id are left
     * unchanged.
     */
    private void updateCopiedFile(String path) {
        if (path.endsWith(EXTERNAL_VARIABLES_FILE_EXTENSTION)) {
            try {
                InputStream is = _manager.load(path);
                // A null stream leaves the file untouched.
                if (is != null) {
                    Document doc = DOMUtil.newInstance().parse(is);
                    Element root = doc.getDocumentElement();
                    NodeList variablesList =
                        root.getElementsByTagNameNS("http://www.pelvonia.com/asteria/flowengine", "Variables");
                    for (int i = 0; i < variablesList.getLength(); i++) {
                        Element variables = (Element)variablesList.item(i);
                        NodeList fieldList =
                            variables.getElementsByTagNameNS("http://www.pelvonia.com/asteria/flowengine", "Field");
                        for (int f = 0; f < fieldList.getLength(); f++) {
                            Element field = (Element)fieldList.item(f);
                            if (field.getAttributeNode("id") != null) {
                                field.setAttribute("id", new UUID().toString());
                            }
                        }
                    }
                    FileUtil.saveDocument(_manager, doc, path);
                }
            } catch (IOException ex) {
                MessageDialog.showError(ex);
            } catch (ProcessorException e) {
                // Parse failures are wrapped in an IOException only so they use the same error
                // dialog.
                MessageDialog.showError(new IOException(e.getMessage()));
            }
        }
    }
}
