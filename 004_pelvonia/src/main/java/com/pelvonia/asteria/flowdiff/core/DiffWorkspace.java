/*
 * Shows one BinderDiff at a time: a header with a clickable icon, a combo of its child holder
 * diffs and a zoom combo sits above a tabbed document pane holding one DualPane per opened child.
 * setDiff swaps the whole diff, releasing the previous binders and opening the first child.
 * openDocument either activates the existing tab for a child or asks the DiffFrame to build a pane
 * for it. The three ignore flags and the mapper sync flag are kept here so they survive diff
 * changes and reach each new diff and pane. Activating a tab pushes its context and holder diff
 * back to the frame and its list and report panes.
 */
package com.pelvonia.asteria.flowdiff.core;

import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.core.ScaleComboBox;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowdiff.diff.BaseHolderDiff;
import com.pelvonia.asteria.flowdiff.diff.BinderDiff;
import com.pelvonia.asteria.flowdiff.list.PropertyEditableDiffRenderer;
import com.pelvonia.asteria.gui.img.IconConstants;
import com.pelvonia.gui.util.GuiUtil;
import com.jidesoft.document.DocumentComponent;
import com.jidesoft.document.DocumentComponentAdapter;
import com.jidesoft.document.DocumentComponentEvent;
import com.jidesoft.document.DocumentPane;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 차이점 보고서를 Merge 시키거나 비교 내용을 보기 위해 Context 정보를 보여주는 Pane
 */
public class DiffWorkspace extends JPanel {
    private DiffFrame _frame;
    private BinderDiff _diff;
    /**
     * Disabled until a diff is set; clicking it switches the frame between the two binders'
     * contexts.
     */
    private JLabel _lblIcon = new JLabel(IconConstants.getImageIcon("newproject.png"));
    private JLabel _lblNames = new JLabel(UI.FLOW_NAME);
    private JComboBox _cmbNames = new JComboBox();
    private DocumentPane _docPane = new DocumentPane();
    private MyListener _listener = new MyListener();
    /**
     * True only while setDiff closes every tab, so the closing listener lets the last tab go too.
     */
    private boolean _bClosingAll = false;
    private ScaleComboBox _cmbScale = new ScaleComboBox(false);

    /**
     * All four flags default to true; setDiff reapplies the ignore flags to each new diff, and
     * openDocument applies the sync flag to each new pane.
     */
    private boolean _bIgnoreDesc = true;
    private boolean _bIgnoreLocation = true;
    private boolean _bIgnoreLink = true;
    private boolean _bSyncMapper = true;

    public DiffWorkspace(DiffFrame frame) {
        super(new BorderLayout());
        _frame = frame;

        _lblIcon.setEnabled(false);
        _lblIcon.addMouseListener(new IconListener());

        JPanel pnlHead = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        pnlHead.add(_lblIcon);
        pnlHead.add(_lblNames);
        pnlHead.add(_cmbNames);
        _cmbNames.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Swing fires this for deselection as well as selection, and also while setDiff
                // refills the combo. Repeated calls are cheap because openDocument only activates
                // a tab that is already open.
                doNameChanged();
            }
        });
        _cmbNames.setRenderer(new PropertyEditableDiffRenderer());

        _cmbScale.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // The scale combo zooms one content at a time, so it is pointed at each non-null
                // content of the active pane in turn and replayed with the same event: first,
                // second, then the merged content when the pane is a TriplePane.
                DualPane pane = getCurrentPane();
                if (pane == null) return;

                if (pane.getContent1() != null) {
                    _cmbScale.setFrameContent(pane.getContent1());
                    _cmbScale.itemStateChanged(e);
                }
                if (pane.getContent2() != null) {
                    _cmbScale.setFrameContent(pane.getContent2());
                    _cmbScale.itemStateChanged(e);
                }
                if (pane instanceof TriplePane) {
                    if (((TriplePane) pane).getContentMerged() != null) {
                        _cmbScale.setFrameContent(((TriplePane) pane).getContentMerged());
                        _cmbScale.itemStateChanged(e);
                    }
                }
            }
        });
        pnlHead.add(_cmbScale);

        _docPane.setTabbedPaneCustomizer(new DocumentPane.TabbedPaneCustomizer() {
            public void customize(JideTabbedPane tabbedPane) {
                // Replaces the default per-tab close behaviour with explicit close buttons on the
                // tabs, and hides the tab scroll buttons.
                tabbedPane.setUseDefaultShowCloseButtonOnTab(false);
                tabbedPane.setShowCloseButton(true);
                tabbedPane.setShowCloseButtonOnTab(true);
                tabbedPane.setShowTabButtons(false);
            }
        });

        add(pnlHead, BorderLayout.NORTH);
        add(_docPane);
    }

    public ScaleComboBox getScaleComboBox() { return _cmbScale; }

    private void doNameChanged() {
        // The combo holds only BaseHolderDiff items, added in setDiff.
        BaseHolderDiff hDiff = (BaseHolderDiff) _cmbNames.getSelectedItem();
        if (hDiff == null) return;
        openDocument(hDiff);
    }

    public void setDiff(BinderDiff diff) {
        // Setting the same diff again, including null twice, changes nothing.
        if (_diff == diff) return;

        _bClosingAll = true;
        try {
            // The finally block resets the flag even if closing throws, so later user closes are
            // again limited to keep one tab open.
            _docPane.closeAll();
        } finally {
            _bClosingAll = false;
        }
        _cmbNames.removeAllItems();

        if (_diff != null) {
            if (_diff.getBinder1() != null) {
                // The old binders are released only after their tabs are closed and before the new
                // diff is installed.
                _diff.getBinder1().release();
            }
            if (_diff.getBinder2() != null) {
                _diff.getBinder2().release();
            }
        }

        _diff = diff;
        if (_diff != null) {
            _lblIcon.setEnabled(true);
            _lblIcon.setIcon(diff.getIcon());
            _lblNames.setText(diff.getChildLabel());
            // Pushes the stored ignore flags so the new diff compares with the same settings as
            // the previous one.
            _diff.setIgnoreDescription(_bIgnoreDesc);
            _diff.setIgnoreLink(_bIgnoreLink);
            _diff.setIgnoreLocation(_bIgnoreLocation);
            List<BaseHolderDiff> list = _diff.getChildList();
            for (int i = 0; i < list.size(); i++) {
                _cmbNames.addItem(list.get(i));
            }
            // The preferred size is cleared first so that GuiUtil.adjustPreferredSize recomputes
            // it from the new items.
            _cmbNames.setPreferredSize(null);
            GuiUtil.adjustPreferredSize(_cmbNames, 40);

            if (_diff.getChildList().size() > 0) {
                // Adding the first item to an empty combo normally selects it, which already opens
                // that child through doNameChanged; this call then just activates it.
                openDocument(_diff.getChildList().get(0));
            }
        } else {
            _lblIcon.setEnabled(false);
        }
    }

    public BinderDiff getDiff() { return _diff; }

    public void openDocument(BaseHolderDiff hDiff) {
        // Tabs are matched to the child diff by identity, so each child is open in at most one
        // tab.
        for (int i = 0; i < _docPane.getDocumentCount(); i++) {
            String name = _docPane.getDocumentNameAt(i);
            DualPaneComponent c = (DualPaneComponent) _docPane.getDocument(name);
            if (c.getBaseHolderDiff() == hDiff) {
                _docPane.setActiveDocument(name);
                return;
            }
        }

        DualPane pane = _frame.createMultiPane(hDiff);
        DualPaneComponent c = new DualPaneComponent(pane);
        // The pane stays hidden while it is added and its divider is placed. It is then shown,
        // activated, set up and given the current sync flag, in that order.
        pane.setVisible(false);
        c.addDocumentComponentListener(_listener);
        _docPane.openDocument(c);
        pane.setCorrectDividerLocation();
        pane.setVisible(true);
        _docPane.setActiveDocument(c.getName());
        pane.setup();
        pane.setSyncMapper(_bSyncMapper);
    }

    public boolean isIgnoreDescription() { return _bIgnoreDesc; }

    public boolean isIgnoreLocation() { return _bIgnoreLocation; }

    public boolean isIgnoreLink() { return _bIgnoreLink; }

    public boolean isSyncMapper() { return _bSyncMapper; }

    /**
     * Each setter stores the flag for later diffs and forwards it to the current diff when there
     * is one.
     */
    public void setIgnoreDescription(boolean b) {
        _bIgnoreDesc = b;
        if (_diff != null) _diff.setIgnoreDescription(b);
    }

    public void setIgnoreLocation(boolean b) {
        _bIgnoreLocation = b;
        if (_diff != null) _diff.setIgnoreLocation(b);
    }

    public void setIgnoreLink(boolean b) {
        _bIgnoreLink = b;
        if (_diff != null) _diff.setIgnoreLink(b);
    }

    public void setSyncMapper(boolean b) {
        _bSyncMapper = b;
        // Unlike the ignore flags, this one goes to every open pane rather than to the diff.
        for (int i = 0; i < _docPane.getDocumentCount(); i++) {
            String name = _docPane.getDocumentNameAt(i);
            DualPaneComponent c = (DualPaneComponent) _docPane.getDocument(name);
            c.getDualPane().setSyncMapper(_bSyncMapper);
        }
    }

    public DualPane getCurrentPane() {
        DocumentComponent c = _docPane.getActiveDocument();
        // Null when no tab is active.
        return c == null ? null : (DualPane) c.getComponent();
    }

    ///////////////////// Class for document listener. /////////////////////
    private class MyListener extends DocumentComponentAdapter {
        public void documentComponentActivated(DocumentComponentEvent e) {
            DualPaneComponent c = (DualPaneComponent) e.getDocumentComponent();
            DualPane pane = c.getDualPane();
            // The frame context is changed only when the pane reports one, but the list and report
            // panes are always switched to this tab's holder diff.
            Context context = pane.getActiveContext();
            if (context != null) {
                _frame.setCurrentContext(context);
            }
            _frame.getListPane().setDiff(pane.getBaseHolderDiff());
            _frame.getReportPane().setDiff(pane.getBaseHolderDiff());
        }

        public void documentComponentClosed(DocumentComponentEvent e) {
            DualPaneComponent c = (DualPaneComponent) e.getDocumentComponent();
            // Each component gets this listener in openDocument and drops it here once closed.
            c.removeDocumentComponentListener(this);
        }

        public void documentComponentClosing(DocumentComponentEvent e) {
            DualPaneComponent c = (DualPaneComponent) e.getDocumentComponent();
            // The last remaining document cannot be closed, except when all are closed for a new diff.
            c.setAllowClosing(_bClosingAll || _docPane.getDocumentCount() > 1);
        }
    }

    ///////////////////// Class for mouse listener. /////////////////////
    private class IconListener extends MouseAdapter {
        @Override
        public void mouseEntered(MouseEvent e) {
            if (_diff != null) {
                // The hand cursor is set on the whole workspace panel, and only once a diff
                // exists.
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (_diff == null) return;
            Context c = _frame.getCurrentContext();
            // Toggles from binder 1's context to binder 2's, and from binder 2's or any other
            // context to binder 1's. The report pane then shows the whole binder diff instead of
            // one child.
            if (c == _diff.getBinder1().getBinderContext()) {
                c = _diff.getBinder2().getBinderContext();
            } else {
                c = _diff.getBinder1().getBinderContext();
            }
            _frame.setCurrentContext(c);
            _frame.getReportPane().setDiff(_diff);
        }
    }
}
