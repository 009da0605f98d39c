/*
 * Carries repository files with their home node for drag and drop. They are offered as FILE_FLAVOR
 * data, as a Java file list built by a subclass, and, when exactly one item is held and single
 * flavors are on, as SINGLE_FILE_FLAVOR or SINGLE_DIR_FLAVOR. The three custom flavors are created
 * once in a static block and all return the same Data object, which also derives the source
 * directory from the first file's relative path. DefaultDnDHandler picks among the single flavors
 * to decide whether a property accepts a file or a directory.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.gui.util.ClientPathManager;
import com.pelvonia.asteria.repository.FileInfo;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * ファイルの Transferable です。
 * FileTransferable が持つデータフレーバーは以下の通りです。
 * 
 * <ul>
 *   <li>{@link #FILE_FLAVOR FILE_FLAVOR}（Data）</li>
 *   <li>{@link java.awt.datatransfer.DataFlavor#javaFileListFlavor DataFlavor.javaFileListFlavor}</li>
 *   <li>{@link #SINGLE_FILE_FLAVOR SINGLE_FILE_FLAVOR} （Data。１ファイルのみの場合）</li>
 *   <li>{@link #SINGLE_DIR_FLAVOR SINGLE_DIR_FLAVOR} （Data。１ディレクトリのみの場合）</li>
 * </ul>
 *
 * @see #isSupportSingleFlavor
 */
public abstract class FileTransferable implements Transferable {
    /**
     * Custom MIME types whose representation class is Data; because one Data instance is returned
     * for all three, receivers tell them apart only by the flavor they asked for.
     */
    public static final DataFlavor FILE_FLAVOR;
    public static final DataFlavor SINGLE_FILE_FLAVOR;
    public static final DataFlavor SINGLE_DIR_FLAVOR;

    private static final String TEMP_DIR = ".asteria/temp";

    /**
     * Creates the client temp directory on first use; ExVarTransferable writes its exported file
     * here.
     */
    public static File getTempDirectory() {
        File ret = ClientPathManager.getTempDir();
        if (!ret.exists()) {
            ret.mkdirs();
        }
        return ret;
    }

    private Data _data;
    /**
     * Defaults to true, so a single item also gets a single flavor unless this is switched off
     * before flavors are queried.
     */
    private boolean _bSupportSingleFlavor = true;

    static {
        // This class's loader resolves Data named in the MIME class parameter; a
        // ClassNotFoundException becomes IllegalStateException, failing class initialization.
        try {
            FILE_FLAVOR = new DataFlavor("application/x-asteria-file; class=" +
                Data.class.getName(), "ASTERIA File", FileTransferable.class.getClassLoader());
            SINGLE_FILE_FLAVOR = new DataFlavor("application/x-asteria-single-file; class=" +
                Data.class.getName(), "ASTERIA File", FileTransferable.class.getClassLoader());
            SINGLE_DIR_FLAVOR = new DataFlavor("application/x-asteria-single-dir; class=" +
                Data.class.getName(), "ASTERIA Dir", FileTransferable.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException();      // something wrong
        }
    }

    public FileTransferable(HomeNode home, FileInfo[] files) {
        _data = new Data(home, files);
    }

    public HomeNode getHomeNode() {
        return _data.getHomeNode();
    }

    public FileInfo[] getFiles() {
        return _data.getFiles();
    }

    public boolean isSupportSingleFlavor() {
        return _bSupportSingleFlavor;
    }

    public void setSupportSingleFlavor(boolean b) {
        _bSupportSingleFlavor = b;
    }

    /**
     * 転送可能なデータフレーバーを返します。
     * 単一フレーバーが有効で転送対象が１つだけの場合は、
     * SINGLE_FILE_FLAVOR または SINGLE_DIR_FLAVOR も含みます。
     */
    public DataFlavor[] getTransferDataFlavors() {
        ArrayList list = new ArrayList();
        list.add(FILE_FLAVOR);
        list.add(DataFlavor.javaFileListFlavor);
        // One directory yields FILE_FLAVOR, javaFileListFlavor and SINGLE_DIR_FLAVOR; two files
        // yield only the first two. The presentable name is set to the item's name on the static
        // flavor object itself.
        if (_bSupportSingleFlavor && _data.getFiles().length == 1) {
            FileInfo info = _data.getFiles()[0];
            DataFlavor df =  info.isDirectory() ? SINGLE_DIR_FLAVOR : SINGLE_FILE_FLAVOR;
            df.setHumanPresentableName(info.getName());
            list.add(df);
        }
        DataFlavor[] ret = new DataFlavor[list.size()];
        return (DataFlavor[])list.toArray(ret);
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // The list is rebuilt on each call, so single-flavor support follows the current file
        // count and setting.
        DataFlavor[] flavors = getTransferDataFlavors();
        for (int i = 0; i < flavors.length; i++) {
            if (flavors[i].equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException {
        if (flavor.equals(FILE_FLAVOR) ||
            flavor.equals(SINGLE_FILE_FLAVOR) ||
            flavor.equals(SINGLE_DIR_FLAVOR)) {
            // The three custom flavors share the same Data object, whichever was requested.
            return _data;
        } else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
            return getJavaFileList();
        }
        throw new UnsupportedFlavorException(flavor);
    }

    /**
     * 具象クラスは、転送データのファイルのリストを返すために
     * このメソッドを実装しなければなりません。
     */

    abstract protected List getJavaFileList() throws IOException;

    /**
     * ファイルのTransferは、このクラスが保持するデータです。
     */

    public static class Data {
        private HomeNode _home;
        private FileInfo[] _files;

        public Data(HomeNode home, FileInfo[] files) {
            _home = home;
            _files = files;
        }

        public HomeNode getHomeNode() {
            return _home;
        }

        public FileInfo[] getFiles() {
            return _files;
        }

        /**
         * Directory part of the first file's relative path: "a/b/c.xml" gives "a/b" and "c.xml"
         * gives "."; an empty file array throws ArrayIndexOutOfBoundsException.
         */
        public String getSourceDirectory() {
            String filepath =_files[0].getRelativePath();
            int idx = filepath.lastIndexOf('/');
            return idx == -1 ? "." : filepath.substring(0, idx);
        }
    }
}
