/*
 * Answers a getDefinition request by opening a Hyper extract file under the project owner's home
 * directory and listing the columns of its table named Extract. The filePath parameter is resolved
 * against the home directory and canonicalized. A path that leaves that directory is rejected with
 * IOException, which response in ReceiverBase turns into a FlowException. Each column becomes a
 * Row with three D cells: name, type name and collation name, with binary collation written as an
 * empty cell.
 */
package com.pelvonia.asteria.flowlibrary2.component.tableau.plugin;

import com.pelvonia.asteria.flowengine2.execute.TestContext;
import com.pelvonia.asteria.flowengine2.interfaces.PluginRequest;
import com.pelvonia.asteria.flowengine2.interfaces.PluginResponse;
import com.pelvonia.asteria.flowlibrary2.FlowException;
import com.pelvonia.asteria.security.aac.User;
import com.pelvonia.asteria.util.file.FileUtil;
import com.tableausoftware.TableauException;
import com.tableausoftware.common.Collation;
import com.tableausoftware.hyperextract.Extract;
import com.tableausoftware.hyperextract.Table;
import com.tableausoftware.hyperextract.TableDefinition;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReceiverHyper extends ReceiverBase implements TableauPlugin {

    public ReceiverHyper(TestContext ctx) {
        super(ctx);
    }

    public PluginResponse getDefinition(PluginRequest req) throws FlowException {
        return response(new Communicate() {
            @Override
            public PluginResponse process() throws IOException, TableauException {
                Document doc = getContentsDocument(true);
                String path = req.getParamString("filePath");
                File file = getFile(path);
                // Canonical paths resolve ".." and links, so a filePath like ../other/x.hyper
                // lands outside the home directory and is rejected.
                if (!isInHomeDirectory(file)) {
                    throw new IOException("Invalid file path: " + path);
                }
                // try-with-resources closes the extract even when reading its definition fails.
                try (Extract extract = new Extract(file.getCanonicalPath())) {
                    // A file without a table named Extract yields a Contents document with an
                    // empty Tab, not an error.
                    if (extract.hasTable("Extract")) {
                        Table table = extract.openTable("Extract");
                        TableDefinition tableDef = table.getTableDefinition();
                        int numColumns = tableDef.getColumnCount();
                        // The Tab is the first child because getContentsDocument(true) added it as
                        // the root's only child.
                        Element tab = (Element)doc.getDocumentElement().getFirstChild();
                        for (int i = 0; i < numColumns; i++) {
                            Element row = doc.createElement(ELEMENT_ROW);
                            tab.appendChild(row);
                            row.appendChild(createDataElement(doc, tableDef.getColumnName(i)));
                            row.appendChild(createDataElement(doc, tableDef.getColumnType(i).name()));
                            String collation = tableDef.getColumnCollation(i).name();
                            // Binary collation becomes an empty cell, which differs from a null
                            // cell carrying isnull.
                            if (collation.equals(Collation.BINARY.name())) {
                                collation = "";
                            }
                            row.appendChild(createDataElement(doc, collation));
                        }
                    }
                }
                return new PluginResponse(doc);
            }
        });
    }

    private File getFile(String filePath) {
        User user = _context.getProjectOwner();

        // A null filePath is treated as empty, which resolves to the home directory itself.
        String path = (filePath == null) ? "" : filePath;

        if (path.length() > 0) {
            path = FileUtil.replaceSeparator(path);
        }
        File baseDir = new File(FileUtil.normalizeSeparator(user.getHomeDirectory()));
        File ret = new File(baseDir, path);
        return ret;
    }

    private boolean isInHomeDirectory(File file) throws IOException {
        User user = _context.getProjectOwner();
        // Both sides are canonicalized so the prefix test compares resolved paths.
        File baseDir = new File(FileUtil.normalizeSeparator(user.getHomeDirectory())).getCanonicalFile();
        // Path.startsWith compares whole name elements, so a file under /home/user2 does not match
        // the base /home/user.
        return file.getCanonicalFile().toPath().startsWith(baseDir.toPath());
    }

}
