/*
 * Chooses the cursor shown while a file node is dragged, checking first the tree that is the drag
 * source and then the application's file pane. Each check returns null when the point lies outside
 * its component, so dragEnter falls back from tree to file pane and finally to the copy cursor;
 * dragOver and dropActionChanged reuse dragEnter. The move cursor appears when the target is the
 * source root context with a move action, or another root context with a copy action. With
 * _bAllowMove false, copy is shown wherever a drop is possible.
 */
package com.pelvonia.asteria.flowbuilder2.dnd;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.file.DirectoryNode;
import com.pelvonia.asteria.flowbuilder2.file.FileNode;
import com.pelvonia.asteria.flowbuilder2.file.FilePane;
import com.pelvonia.asteria.repository.FileInfo;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * ファイルノードのドラッグハンドラです。<br>
 */

public class FileNodeDragHandler implements DragSourceListener {
    private RootContext _root;
    private FileNode _node;
    /**
     * When false the copy cursor is forced; when true, move or copy depends on the target root
     * context and the user action.
     */
    private boolean _bAllowMove;

    public FileNodeDragHandler(RootContext root, FileNode node, boolean bAllowMove) {
        _root = root;
        _node = node;
        _bAllowMove = bAllowMove;
    }

    public void dragEnter(DragSourceDragEvent dsde) {
        DragSourceContext context = dsde.getDragSourceContext();
        Cursor c = checkTreePane(context, dsde.getLocation(), dsde.getUserAction());
        if (c == null) {
            c = checkFilePane(context, dsde.getLocation(), dsde.getUserAction());
        }
        if (c == null) {
            c = DragSource.DefaultCopyDrop;
        }
        context.setCursor(c);
    }

    /**
     * Returns null outside the tree's visible rectangle so the file pane is tried next.
     */
    private Cursor checkTreePane(DragSourceContext context, Point p, int userAction) {
        JTree tree = (JTree)context.getComponent(); //ツリーそのものをコンポーネントとして返す
        SwingUtilities.convertPointFromScreen(p, tree); //p(スクリーンPoint)をtreeのPointに変換
        if (!tree.getVisibleRect().contains(p)) {
            return null;        //ツリーの表示領域外
        }

        if (!_bAllowMove) {
            return DragSource.DefaultCopyDrop;
        }

        // The target is the deepest RootContext on the path under the pointer; no path or no root
        // context gives copy.
        RootContext target = getRootContext(tree.getPathForLocation(p.x, p.y));
        if (target != null) {
            // Same root with ACTION_MOVE shows move, another root with ACTION_COPY also shows
            // move, and same root with ACTION_COPY shows copy.
            boolean bMove = target == _root && userAction == DnDConstants.ACTION_MOVE ||
                target != _root && userAction == DnDConstants.ACTION_COPY;
            return bMove ? DragSource.DefaultMoveDrop : DragSource.DefaultCopyDrop;
        }
        return DragSource.DefaultCopyDrop;
    }

    private Cursor checkFilePane(DragSourceContext context, Point p, int userAction) {
        FilePane pane = ((DesignerApp)Application.getInstance()).getFilePane();
        SwingUtilities.convertPointFromScreen(p, pane);
        if (!pane.getVisibleRect().contains(p)) {
            return null;
        }

        // A directory node can never be dropped onto the file pane.
        if (_node instanceof DirectoryNode) {
            return DragSource.DefaultCopyNoDrop;
        }

        // Only the table or its viewport accepts a drop here; any other component under the
        // pointer shows no-drop.
        Component comp = SwingUtilities.getDeepestComponentAt(pane, p.x, p.y);
        if (!(comp instanceof JTable || comp instanceof JViewport)) {
            return DragSource.DefaultCopyNoDrop;
        }

        FileInfo info = null;
        JTable table = pane.getTable();
        p = SwingUtilities.convertPoint(pane, p, table);
        int row = table.rowAtPoint(p);          //テーブルの行番号
        if (row != -1) {
            // Column 0 of the row is read as that row's FileInfo.
            info = (FileInfo)table.getValueAt(row, 0);
        }
        RootContext target = pane.getModel().getHomeNode();
        // Hovering a directory row selects it as the drop target; otherwise the selection is
        // cleared and the pane's current directory is the target.
        if (info != null && info.isDirectory()) {
            table.setRowSelectionInterval(row, row);
        } else {
            table.clearSelection();
            // Within the same root, dropping into the directory the file already sits in is
            // refused: "a/b.xml" has parent "a" and is refused when the pane shows "a"; a path
            // without '/' is refused when the pane directory is null, empty or ".".
            if (target == _root) {
                String path = pane.getModel().getDirectory();
                int idx = _node.getFilePath().lastIndexOf('/');
                if (idx == -1) {
                    if (path == null || path.length() == 0 || ".".equals(path)) {
                        return DragSource.DefaultCopyNoDrop;
                    }
                } else {
                    String path2 = _node.getFilePath().substring(0, idx);
                    if (path2.equals(path)) {
                        return DragSource.DefaultCopyNoDrop;
                    }
                }
            }
        }

        if (!_bAllowMove) {
            return DragSource.DefaultCopyDrop;
        }

        boolean bMove = target == _root && userAction == DnDConstants.ACTION_MOVE ||
            target != _root && userAction == DnDConstants.ACTION_COPY;
        return bMove ? DragSource.DefaultMoveDrop : DragSource.DefaultCopyDrop;
    }

    public void dragDropEnd(DragSourceDropEvent dsde) {
        // do nothing
    }

    public void dragOver(DragSourceDragEvent dsde) {
        dragEnter(dsde);
    }

    public void dropActionChanged(DragSourceDragEvent dsde) {
        dragEnter(dsde);
    }

    /**
     * Leaving a drop site shows the no-drop cursor.
     */
    public void dragExit(DragSourceEvent dse) {
        dse.getDragSourceContext().setCursor(DragSource.DefaultCopyNoDrop);
    }

    private static RootContext getRootContext(TreePath path) {
        if (path == null) {
            return null;
        }
        Object[] objs = path.getPath();
        if (objs == null || objs.length == 0) {
            return null;
        }
        // Searched from the leaf upward so the RootContext nearest the pointer wins over an
        // enclosing one.
        for (int i = objs.length - 1; i >= 0; i--) {
            Object o = objs[i];
            if (o instanceof RootContext) {
                return (RootContext)o;      //ツリー上の最も下部にあるRootContextを返す
            }
        }
        return null;
    }
}
