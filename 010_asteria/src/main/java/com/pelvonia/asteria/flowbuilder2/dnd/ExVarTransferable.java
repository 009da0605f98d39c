/*
 * Exposes an external-variables node for drag and drop in five forms: the node itself, file data
 * for its file, a DocumentData, a temporary XML file inside a list, and the XML as a string. The
 * last three build their Document through getDocument, which serializes the in-memory variables
 * when the node is open and otherwise loads and parses the stored file through the home node's
 * file manager. So for an open node, its current in-memory state is transferred rather than the
 * stored file.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesNode;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesSerializer;
import com.pelvonia.asteria.flowbuilder2.file.HomeNode;
import com.pelvonia.asteria.repository.FileInfo;
import com.pelvonia.asteria.util.xml.DOMUtil;
import com.pelvonia.asteria.util.xml.ProcessorException;
import com.pelvonia.asteria.util.xml.XMLWriter;
import com.pelvonia.ipex.stream.OutputStreamByFile;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * 外部変数の Transferableです。
 * ExVarTransferable が持つデータフレーバーは以下の通りです。
 * 
 * <ul>
 *   <li>EXVAR_FLAVOR</li>
 *   <li>FileTransferable.FILE_FLAVOR</li>
 *   <li>DOCUMENT_DATA_FLAVOR</li>
 *   <li>DataFlavor.javaFileListFlavor</li>
 *   <li>DataFlavor.stringFlavor</li>
 * </ul>
 */

public class ExVarTransferable extends ASTERIATransferable {
    /**
     * Passed to the superclass in this order; EXVAR_FLAVOR and DOCUMENT_DATA_FLAVOR come from
     * ASTERIATransferable.
     */
    private static final DataFlavor[] SUPPORT_FLAVORS =
        {
            EXVAR_FLAVOR,
            FileTransferable.FILE_FLAVOR, DOCUMENT_DATA_FLAVOR,
            DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor
        };

    private ExternalVariablesNode _node;

    public ExVarTransferable(RootContext root, ExternalVariablesNode node) {
        super(root, SUPPORT_FLAVORS);
        _node = node;
    }

    public ExternalVariablesNode getExternalVariablesNode() {
        return _node;
    }

    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException {
        if (flavor.equals(EXVAR_FLAVOR)) {
            return _node;
        } else if (flavor.equals(FileTransferable.FILE_FLAVOR)) {
            // Wraps the one file in a single-element array; the root context is cast to HomeNode
            // as FileTransferable.Data requires.
            FileInfo[] files = new FileInfo[1];
            files[0] = _node.getFileInfo();
            return new FileTransferable.Data((HomeNode)_node.getRootContext(), files);
        } else {
            Document doc = getDocument();
            // When the stored file could not be loaded, every document-based flavor fails with
            // IOException.
            if (doc == null) {
                throw new IOException();
            }

            if (flavor.equals(DOCUMENT_DATA_FLAVOR)) {
                return new DocumentData(_root, _node.getFilePath(), doc);
            } else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
                // Writes an indented copy into the client temp directory under the node's file
                // name so a drop outside the application receives a real file; the stream is
                // closed in finally even when writing fails.
                File f = new File(FileTransferable.getTempDirectory(), _node.getFileName());
                OutputStreamByFile os = new OutputStreamByFile(f);
                try {
                    XMLWriter writer = new XMLWriter(os);
                    writer.setIndent(true);
                    writer.write(doc);
                } finally {
                    os.close();
                }
                ArrayList ret = new ArrayList();
                ret.add(f);
                return ret;
            } else if (flavor.equals(DataFlavor.stringFlavor)) {
                return DOMUtil.getAsString(doc, true);
            }
        }
        // Reached for any flavor not matched above, including after the document has been built.
        throw new UnsupportedFlavorException(flavor);
    }

    private Document getDocument() throws IOException {
        Document ret = null;
        // An open node is serialized from its live ExternalVariables; a closed one is read from
        // storage, and a ProcessorException while parsing becomes an IOException with the same
        // message.
        if (_node.isOpened()) {
            ExternalVariables ev = _node.getExternalVariables();
            ret = new ExternalVariablesSerializer(true).serialize(ev);
        } else {
            HomeNode hn = (HomeNode)_node.getRootContext();
            try {
                InputStream is = hn.getFileManager().load(_node.getFilePath());
                if (is != null) {
                    try {
                        ret = DOMUtil.newInstance().parse(is);
                    } finally {
                        is.close();
                    }
                }
            } catch (ProcessorException e) {
                throw new IOException(e.getMessage());
            }
        }
        return ret;
    }
}
