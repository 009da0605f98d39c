/*
 * Editing canvas for one flow: it places components on a grid, links their connectors, and handles
 * dropped flows and external-variables files, popup menus, paste and delete rules for paired
 * components, and the debugger's highlighting of components and links. User profile settings are
 * loaded into static fields through setupProfile and read back by collectProfile; they steer
 * auto-linking, the shut-in distance and delete behaviour in every panel. Mouse, drag and
 * selection events pass through overrides that call the GridPanel superclass and then recompute
 * the dashed line joining a selected loop end to its loop start, which paintChildren draws over
 * the children. Debugger state lives in one DebuggerInfo object that the setDebugger methods
 * update and the link-colour helpers read.
 */
package com.pelvonia.asteria.flowbuilder2.flow;

import com.pelvonia.asteria.communication.LicenseInfo;
import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.app.DesignerApp;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.base.BaseObjectManager;
import com.pelvonia.asteria.flowbuilder2.base.Connector;
import com.pelvonia.asteria.flowbuilder2.base.ConnectorSet;
import com.pelvonia.asteria.flowbuilder2.base.FrameInfo;
import com.pelvonia.asteria.flowbuilder2.base.Link;
import com.pelvonia.asteria.flowbuilder2.command.DropObjectCommand;
import com.pelvonia.asteria.flowbuilder2.command.LogItemChangeCommand;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentInputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentManager;
import com.pelvonia.asteria.flowbuilder2.component.ComponentMetaData;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentTransferable;
import com.pelvonia.asteria.flowbuilder2.component.ComponentUtil;
import com.pelvonia.asteria.flowbuilder2.component.LogItem;
import com.pelvonia.asteria.flowbuilder2.component.PairComponent;
import com.pelvonia.asteria.flowbuilder2.connection.ConnectionProvider;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.context.RootContext;
import com.pelvonia.asteria.flowbuilder2.core.CoreUtil;
import com.pelvonia.asteria.flowbuilder2.core.GridPanel;
import com.pelvonia.asteria.flowbuilder2.core.Selection;
import com.pelvonia.asteria.flowbuilder2.dialog.LogItemEditor;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.dnd.ExVarTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.FlowSelectionTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.FlowTransferable;
import com.pelvonia.asteria.flowbuilder2.dnd.SelectionTransferable;
import com.pelvonia.asteria.flowbuilder2.event.ApplicationEvent;
import com.pelvonia.asteria.flowbuilder2.event.SelectionEvent;
import com.pelvonia.asteria.flowbuilder2.execute.DebuggerInfo;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariables;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesNode;
import com.pelvonia.asteria.flowbuilder2.exvar.ExternalVariablesUtil;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.FlowMapperController;
import com.pelvonia.asteria.flowbuilder2.flow.mapper.MultiFieldMapperController;
import com.pelvonia.asteria.flowbuilder2.formula.AddFormulaAction;
import com.pelvonia.asteria.flowbuilder2.formula.SelectFormulaAction;
import com.pelvonia.asteria.flowbuilder2.frame.FrameContent;
import com.pelvonia.asteria.flowbuilder2.menu.MenuProvider;
import com.pelvonia.asteria.flowbuilder2.menu.edit.InlineSubFlowAction;
import com.pelvonia.asteria.flowbuilder2.menu.edit.SelectionAction;
import com.pelvonia.asteria.flowbuilder2.menu.execute.DebuggerRunHereAction;
import com.pelvonia.asteria.flowbuilder2.menu.file.SaveImageToFileAction;
import com.pelvonia.asteria.flowbuilder2.menu.view.ShowReferenceAction;
import com.pelvonia.asteria.flowbuilder2.palette.Palette;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.ExceptionProperty;
import com.pelvonia.asteria.flowbuilder2.property.editor.SubFlowPropertyRenderer;
import com.pelvonia.asteria.flowbuilder2.quickicon.QuickIcon;
import com.pelvonia.asteria.flowbuilder2.quickicon.QuickIconItem;
import com.pelvonia.asteria.flowbuilder2.resource.BuilderInfo;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.server.ServerHomeNode;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.StreamMetaData;
import com.pelvonia.asteria.flowbuilder2.stream.StreamPane;
import com.pelvonia.asteria.flowbuilder2.stream.StreamType;
import com.pelvonia.asteria.flowbuilder2.util.SingletonMap;
import com.pelvonia.asteria.flowengine2.execute.debugger.LinkNameToCountMap;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;
import com.pelvonia.asteria.gui.util.UIUtil;
import com.pelvonia.asteria.usutils.swing.DefaultDialog;
import com.pelvonia.asteria.util.StringUtil;
import com.pelvonia.gui.description.Description;
import com.pelvonia.gui.line.DirectLink;
import com.pelvonia.gui.line.DragHandle;
import com.pelvonia.gui.line.LinkLine;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyUtil;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.gui.util.GuiUtil;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

public class FlowPanel extends GridPanel implements FrameContent {
    /**
     * Auto-linking default; getConnectorForAutoLink inverts it when Ctrl is held, so with true a
     * plain drop links and a Ctrl drop does not.
     */
    private static boolean B_AUTOLINK = true;
    /**
     * When true, auto-linking skips output connectors that already carry at least one link.
     */
    private static boolean B_AUTOLINK_EMPTY_ONLY = true;
    /**
     * Returned by getShutinDistance to the superclass; being static, a profile change affects
     * every open panel at once.
     */
    private static int SHUTIN_DISTANCE = 68;
    /**
     * Returned by isDeleteWithRestoreLink to tell the superclass whether a delete should also
     * restore the surrounding link.
     */
    private static boolean B_DELETE_WITH_RESTORE_LINK = true;

    /**
     * Writes the four static settings under the "Flow." keys so that setupProfile can restore them
     * later; the key names must match in both methods.
     */
    public static void collectProfile(UserProfile profile) {
        profile.set("Flow.autoLink", B_AUTOLINK);
        profile.set("Flow.autoLinkEmptyOnly", B_AUTOLINK_EMPTY_ONLY);
        profile.set("Flow.shutinDistance", SHUTIN_DISTANCE);
        profile.set("Flow.deleteWithRestoreLink", B_DELETE_WITH_RESTORE_LINK);
    }

    /**
     * Reads each setting back from the profile, falling back to the current static value when a
     * key is absent, so a profile without these keys leaves the defaults unchanged.
     */
    public static void setupProfile(UserProfile profile) {
        B_AUTOLINK = profile.getBoolean("Flow.autoLink", B_AUTOLINK);
        B_AUTOLINK_EMPTY_ONLY= profile.getBoolean("Flow.autoLinkEmptyOnly", B_AUTOLINK_EMPTY_ONLY);
        SHUTIN_DISTANCE = profile.getInt("Flow.shutinDistance", SHUTIN_DISTANCE);
        B_DELETE_WITH_RESTORE_LINK = profile.getBoolean("Flow.deleteWithRestoreLink", B_DELETE_WITH_RESTORE_LINK);
    }

    /**
     * Created lazily by getContentPane and reused afterwards; getReferenceArea casts the content
     * pane back to JScrollPane.
     */
    private JScrollPane _scrollPane = null;
    private Flow _flow;
    /**
     * Shared by all debugger methods: it holds the current and next components and the passed
     * links with their counts, which the colouring helpers read.
     */
    private final DebuggerInfo _debuggerObjectInfo = new DebuggerInfo();
	/**
	 * The component that currently carries the red border given by setLoopStartComponent, kept so
	 * that border can be removed when the loop start changes.
	 */
	private Component _loopStartComponent = null;
    /**
     * Set by drawLoopEndLine on selection, drag and release, and read by paintChildren to decide
     * whether the loop-end line is painted.
     */
    private boolean _drawLoopEndLine = false;
    /**
     * Dashed line from a selected LoopEnd or ParallelSubFlow to its loop start; its end points and
     * bend handles are recomputed in drawLoopEndLine.
     */
    private DirectLink _loopEndLine;

    public FlowPanel(Flow flow) {
        super(flow, ComponentTransferable.COMPONENT_FLAVOR);
        _flow = flow;

        // Each change of an end point calls initLines, so the drawn segments are rebuilt from the
        // new points instead of keeping the previous path.
        _loopEndLine = new DirectLink(new Point(), 4, new Point(), 2) {
            protected void doSetStartPoint(Point p) {
                initLines();
            }
            protected void doSetEndPoint(Point p) {
                initLines();
            }
        };
        _loopEndLine.setStroke(CoreUtil.DASHED_STROKE);
        _loopEndLine.setColor(Color.red);
        _loopEndLine.setDragableLength(10);

        // Runs after _flow is assigned, because the colour is looked up through the flow's root
        // context.
        setBackgroundFromRootContext();
    }
    
    /**
     * Only a root context that is a ServerHomeNode with a non-empty colour string changes the
     * background; any other case keeps the inherited colour.
     */
    private void setBackgroundFromRootContext() {
    	RootContext rootContext = _flow.getFlowContext().getRootContext();
    	if (rootContext instanceof ServerHomeNode) {
    		ServerHomeNode serverHomeNode = (ServerHomeNode)rootContext;
    		String color = serverHomeNode.getBackgroundColorString();
    		if (!StringUtil.isEmpty(color)) {
    			setBackground(ParserUtil.hexStringToColor(color));
    		}
    	}
    }

    /**
     * Always reports frame type 0 for this content.
     */
    public int getFrameType() {
        return 0;
    }

    /**
     * Accepts a link only if the superclass accepts it and the two connectors are one input and
     * one output of components, in either argument order.
     */
    protected boolean confirmLink(Connector con1, Connector con2, boolean bCheckAcceptLinkCount) {
        if (!super.confirmLink(con1, con2, bCheckAcceptLinkCount)) {
            return false;
        }

        // Each variable is filled from whichever argument matches its class; two inputs or two
        // outputs leave one of them null and the link is refused below.
        ComponentInputConnector icon = null;
        ComponentOutputConnector ocon = null;
        if (con1 instanceof ComponentInputConnector) {
            icon = (ComponentInputConnector)con1;
        } else if (con1 instanceof ComponentOutputConnector) {
            ocon = (ComponentOutputConnector)con1;
        }
        if (con2 instanceof ComponentInputConnector) {
            icon = (ComponentInputConnector)con2;
        } else if (con2 instanceof ComponentOutputConnector) {
            ocon = (ComponentOutputConnector)con2;
        }

        if (icon == null || ocon == null) {
            // エラーではない
            return false;
        }

        // Results 1 and 2 accept the link at once; results 3 and 4 need the user's confirmation;
        // any other value refuses it.
        int ret = icon.getAcceptType(ocon);
        if (ret == 1 || ret == 2) {
            return true;
        } else if (ret == 3 || ret == 4) {
            // A stream definition with a reference id is not changed here: the user gets a message
            // and the link is refused.
            if (ocon.getStreamDefinition().getReferenceId() != null) {
                MessageDialog.showMessage(UI.CANT_CHANGE_STREAM_DEF);
                return false;
            }

            // The message names the component that defined the output's stream, found by
            // ComponentUtil.
            Component c = ComponentUtil.getStreamDefinedComponent(ocon);
            BuilderInfo builderInfo = BuilderInfo.getInstance();
            String msg = null;
            if (ret == 3) {
                msg = builderInfo.getFormatString(2255, c.getName());
            } else {
                // For result 4 the message shows the stream type that will result: the input's own
                // type when it copies its stream definition, otherwise one type picked from the
                // formats both sides accept.
                int type = 0;
                if (icon.isCopyStreamDef()) {
                    type = icon.getStreamDefinition().getStreamType();
                } else {
                    // Bitwise AND of the input's accepted formats with the output's narrowed
                    // formats keeps only formats that both sides allow.
                    type = (icon.getAcceptStreamFormat() & ComponentUtil.getNarrowAcceptStreamFormat(ocon));
                    // An input with no links yet is narrowed further by its own narrowed format;
                    // an input that already has links keeps the wider mask.
                    if (icon.getLinkCount() == 0) {
                        type = (type & ComponentUtil.getNarrowAcceptStreamFormat(icon));
                    }
                    // If the remaining mask contains the input's default format, that default is
                    // shown; otherwise the first name that StreamType.toStringArray lists for the
                    // mask is converted back to a type.
                    if ((type & icon.getDefaultStreamFormat()) != 0) {
                        type = icon.getDefaultStreamFormat();
                    } else {
                        type = StreamType.strToType(StreamType.toStringArray(type)[0]);
                    }
                }
                msg = builderInfo.getFormatString(2254, c.getName(), StreamType.toString(type));
            }

            // The link goes ahead only when the user answers Yes; No or closing the dialog refuses
            // it.
            return MessageDialog.showConfirm(msg, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
        }

        return false;
    }

    /**
     * Reports whether flow dropping is allowed for the current root context; with no current root
     * context or no license information it returns true.
     */
    private boolean checkStandardLicense() {
        RootContext root = Application.getInstance().getCurrentRootContext();
        if (root != null) {
            LicenseInfo licenseInfo = root.getLicenseInfo();
            if (licenseInfo != null) {
                return licenseInfo.hasLicense("plan-standard");
            }
        }
        // ライセンス情報が無い場合は制限しない
        return true;
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
        // Flow drops need the license check, external-variables drops do not; both are accepted
        // only over empty canvas or over an object without its own drop handler.
        if (isEditable()
                && ((dtde.isDataFlavorSupported(FlowTransferable.FLOW_FLAVOR) && checkStandardLicense())
                || dtde.isDataFlavorSupported(ExVarTransferable.EXVAR_FLAVOR))) {
            Point p = dtde.getLocation();
            BaseObject obj = getObjectByInversePoint(p);
            if (obj == null || obj.getDnDHandler() == null) {
                dtde.acceptDrag(dtde.getDropAction());
                return;
            }
        }

        // Every other case, including drops onto objects that handle drops themselves, is left to
        // the grid panel.
        super.dragOver(dtde);
    }
    
    public void drop(DropTargetDropEvent dtde) {
        if (isEditable()) {
            Application app = Application.getInstance();

            // A copy drop action is treated as Ctrl being held, which later inverts the auto-link
            // setting in getConnectorForAutoLink.
            boolean bCtrlDown = dtde.getDropAction() == DnDConstants.ACTION_COPY;
            Point p = dtde.getLocation();
            BaseObject obj = getObjectByInversePoint(p);
            // Only drops on empty canvas or on an object without a drop handler are handled here;
            // otherwise the superclass drop runs at the end.
            if (obj == null || obj.getDnDHandler() == null) {
                if (!checkStandardLicense()) {
                    super.drop(dtde); //スタンダードライセンスが無ければ既定の処理
                    return;
                }
                if (dtde.isDataFlavorSupported(FlowTransferable.FLOW_FLAVOR)) {
                    // The current context is switched to this flow before the component is created
                    // and placed.
                    app.setCurrentContext(_flow.getContext());

                    ComponentManager cm = app.getComponentManager();
                    // A dragged flow becomes a new SubFlow2 component; if the manager cannot
                    // create one the drop is reported as failed.
                    Component c = cm.newInstance("SubFlow2");
                    if (c == null) {
                        dtde.dropComplete(false);
                        return;
                    }

					Property prop = c.getProperty("AssociatedFlow");
                    if (prop != null) {
                        try {
                            Flow flow = (Flow)dtde.getTransferable().getTransferData(FlowTransferable.FLOW_FLAVOR);
                            // A flow from a different root context is refused with an error and a
                            // failed drop.
                            if (ContextUtil.getRootContext(_flow.getContext()) != ContextUtil.getRootContext(flow.getContext())) {
                                MessageDialog.showError(2260, UI.LABEL_FLOW);
                                dtde.dropComplete(false);
                                return;
                            }
                            String flowname = flow.getName();
                            // A flow of another project is stored as the project name, a tab, then
                            // the flow name; in the same project the bare name is used, and a flow
                            // cannot be dropped onto itself.
                            if (flow.getOwnerProject() != _flow.getOwnerProject()) {
                                flowname = flow.getOwnerProject().getName() + "\t" + flowname;
                            } else if (flowname.equals(_flow.getName())) {
                                MessageDialog.showError(2259, UI.LABEL_FLOW, flowname);
                                dtde.dropComplete(false);
                                return;
                            }

                            prop.setValue(flowname);
                            // The description shows the stored name with the tab turned into a
                            // dot; for project "P" and flow "F" the property holds "P\tF" and the
                            // description starts "P.F".
                            Description desc = new Description(flowname.replace('\t', '.'));
                            if (flow.getDescription() != null
                                    && flow.getDescription().getText() != null
                                    && flow.getDescription().getText().length() > 0) {
                                // The dropped flow's own description text, when present and
                                // non-empty, is appended on a new line.
                                desc.setText(desc.getText() + "\n" + flow.getDescription().getText());
                            }
                            c.setDescription(desc);
                        } catch (UnsupportedFlavorException e) {
							e.printStackTrace();
                        } catch (IOException e) {
							e.printStackTrace();
                        } catch (PropertyException e) {
                            e.printStackTrace();
                        }
                    }
                    // The component is placed at the raw drop location; dropObject converts it to
                    // model coordinates.
                    dropObject(c, dtde.getLocation(), bCtrlDown); 
                    dtde.dropComplete(true);
                    return;
                } else if (dtde.isDataFlavorSupported(ExVarTransferable.EXVAR_FLAVOR)) {
                    app.setCurrentContext(_flow.getContext());

                    try {
                        // A dragged external-variables node becomes an ExternalVariables component
                        // that refers to the node's file.
                        ExternalVariablesNode node
                                = (ExternalVariablesNode)dtde.getTransferable().getTransferData(ExVarTransferable.EXVAR_FLAVOR);

                        // An unopened node is opened first so its variables can be read; an I/O or
                        // parse error shows a message and fails the drop.
                        if (!node.isOpened()) {
                            try {
                                node.open();
                            } catch (IOException e) {
                                MessageDialog.showError(e);
                                dtde.dropComplete(false);
                                return;
                            } catch (ParseException e) {
                                MessageDialog.showError(e);
                                dtde.dropComplete(false);
                                return;
                            }
                        }

                        ExternalVariables ev = node.getExternalVariables();
                        // The node must belong to the same root context as this flow, otherwise
                        // the drop is refused.
                        if (ContextUtil.getRootContext(_flow.getContext()) != node.getRootContext()) {
                            MessageDialog.showError(2260, node.getLabel());
                            dtde.dropComplete(false);
                            return;
                        }

                        ComponentManager cm = app.getComponentManager();
                        Component c = cm.newInstance("ExternalVariables");
                        if (c == null) {
                            dtde.dropComplete(false);
                            return;
                        }

                        Project project = _flow.getOwnerProject();
                        // The file path is converted by the owner project, and a file already
                        // referenced from this flow is refused so it is not added twice.
                        String filepath = project.getTargetPath(ev.getFilePath());
                        if (project.isExternalVariablesReferenced(filepath, _flow)) {
                            MessageDialog.showError(2262, filepath);
                            dtde.dropComplete(false);
                            return;
                        }

                        // The file path property and the variables property are both set before
                        // placement, so the placed component already carries the node's variables.
                        ExternalVariablesUtil.getFilePathProperty(c).setValue(filepath);
                        ExternalVariablesUtil.getVariablesProperty(c).setVariables(ev);

                        Description desc = new Description(ev.getName());
                        if (ev.getDescription() != null
                                && ev.getDescription().getText() != null
                                && ev.getDescription().getText().length() > 0) {
                            desc.setText(desc.getText() + "\n" + ev.getDescription().getText());
                        }
                        c.setDescription(desc);

                        dropObject(c, dtde.getLocation(), bCtrlDown);

                        // When the external variables return a non-null result for kind 3 and the
                        // flow's CloseSession property is true, that property is set to false as
                        // its own undoable edit and a hint is shown.
                        if (ev.getVariables(3) != null) {
                            Property prop = _flow.getProperty("CloseSession");
                            if (prop != null) {
                                if (Boolean.valueOf(prop.getValueAsString()).booleanValue()) {
                                    try {
                                        // A null edit means the property did not change, so
                                        // neither the undo event nor the hint is fired.
                                        UndoableEdit undo = prop.setValueAsString(Boolean.FALSE.toString());
                                        if (undo != null) {
                                            fireUndoableEditHappened(undo);
                                            app.getHintManager().showHint("addSessionVar");
                                        }
                                    } catch (PropertyException e) {
                                    }
                                }
                            }
                        }
                        dtde.dropComplete(true);
                    } catch (UnsupportedFlavorException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (PropertyException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        }
        super.drop(dtde);
    }

    /**
     * Paired components are placed as two objects side by side with one undo step; all other
     * objects use the superclass placement.
     */
    protected void dropObject(BaseObject obj, Point p, boolean bCtrlDown) {
        if (isEditable() && obj instanceof PairComponent) {
            // The drop point arrives in view coordinates and is converted to model coordinates
            // before snapping.
            p = _scale.inversePoint(p);
            if (isAdjustObject(false)) {
                p = getAdjustPoint(p);
            }
            // The partner goes one object width to the right at the same height; a drop at (100,
            // 50) with width 40 puts it at (140, 50) before snapping.
            Point p2 = new Point(p.x + obj.getBounds().width, p.y);
            if (isAdjustObject(false)) {
                p2 = getAdjustPoint(p2);
            }
            Component c1 = (Component)obj;
			PairComponent pair1 = (PairComponent)obj;
			
            // Each component gets a default name built from its display name by the flow, so the
            // two members of the pair receive separate names.
            c1.setName(_flow.getObjectNameDefault(c1.getDisplayName()));
            c1.setIconLocation(p);
            setupObject(c1);

            PairComponent pair2 = pair1.createPairComponent();
            Component c2 = (Component)pair2;
            c2.setName(_flow.getObjectNameDefault(c2.getDisplayName()));
            c2.setIconLocation(p2);
            setupObject(c2);

            // The link is set in both directions; paste, copy and delete in this class look up the
            // partner through getPairComponent.
            pair1.setPairComponent(pair2);
            pair2.setPairComponent(pair1);

			// 1つのUndoableEditにまとめる
			undoLock(true);
			try {
				_flow.addObject(c1);
				_flow.addObject(c2);

				CompoundEdit undo = new CompoundEdit();
				undo.addEdit(new DropObjectCommand(_flow, c1));
				undo.addEdit(new DropObjectCommand(_flow, c2));
				undo.end();
				fireUndoableEditHappened(undo);
			} finally {
				undoLock(false);
			}

			// Both new components are selected inside one beginUpdate and endUpdate block so
			// listeners see one selection change.
			Selection sel = getSelection();
            sel.beginUpdate();
            try {
                sel.clear();
                sel.addObject(c1);
                sel.addObject(c2);
            } finally {
                sel.endUpdate();
            }

			checkValidity();
            return;
        }
        super.dropObject(obj, p, bCtrlDown);
    }

    /**
     * Inserts an object into a link with the mapper controllers held in update mode, so mapping
     * changes caused by the shut-in are gathered until the finally block ends the update.
     */
    protected void shutin(Link link, BaseObject obj, CompoundEdit ce) {
        FlowMapperController.beginUpdate();
        MultiFieldMapperController.beginUpdate();
        try {
            Component c = (Component)obj;
            ComponentMetaData meta = (ComponentMetaData)obj.getMetaData();
            // The component's metadata prepares it before the superclass rewires the link; this
            // runs inside the try so the controllers are always released.
            meta.prepareShutin(c);

            super.shutin(link, obj, ce);
        } finally {
            FlowMapperController.endUpdate();
            MultiFieldMapperController.endUpdate();
        }
    }

    protected int getShutinDistance() {
        return SHUTIN_DISTANCE;
    }

    /**
     * Builds the right-click menu: an empty selection gets canvas actions, and any other selection
     * gets actions for the selected items.
     */
    protected JPopupMenu createPopupMenu(Selection sel, MouseEvent e) {
        JPopupMenu menu = new JPopupMenu();

        // The canvas menu is built only in the DesignerApp; other applications with an empty
        // selection fall through to the selection branch.
        if (sel.size() == 0 && Application.getInstance() instanceof DesignerApp) {
            DesignerApp app = (DesignerApp)Application.getInstance();
            Palette palette = app.getPaletteManager().getPalette("Component");
            // The favourites submenu appears only when the component palette has a common tab with
            // at least one entry.
            if (palette.hasCommonTab() && palette.getCommonTab().size() > 0) {
                menu.add(createFavoriteMenu(palette.getCommonTab(), e.getPoint()));
                menu.addSeparator();
            }
            menu.add(new NewDescriptionAction(e.getPoint()));

            menu.addSeparator();
            menu.add(new SaveImageToFileAction(this));

            SelectionAction selAction = (SelectionAction)SingletonMap.get(SelectionAction.class);
            if (selAction != null) {
                menu.addSeparator();
                menu.add(selAction.getCutAction());
                menu.add(selAction.getCopyAction());
                // Paste is given the click position so pasted objects appear where the menu was
                // opened.
                menu.add(selAction.getPasteAction(e.getX(), e.getY()));
            }
        } else {
            // オブジェクトを含む場合はそのオブジェクトに関する処理
            if (sel.size() == 1 && sel.getObjectCount() == 1) {
                // With exactly one selected item that is an object, the menu gets
                // component-specific actions.
                Component c = (Component)sel.getObject(0);

                // ヘルプファイルを表示
                menu.add(new ShowReferenceAction(c.getMetaData().getHelpFile()));
                menu.addSeparator();

                // ストリーム編集
                if (!c.isEnd() && c.getStreamDefinitionNames().length != 0) {
                    menu.add(new StreamEditAction(c));
                }

                // コンポーネント特有のメニュー
                c.fireMenuPopup(_flow, isEditable(), menu);

                // 設定順序変更
                if (isEditable()) {
                    JMenuItem sim = getSortInputMenu(c);
                    if (sim != null) {
                        menu.add(sim);
                    }
                    JMenuItem som = getSortOutputMenu(c);
                    if (som != null) {
                        menu.add(som);
                    }
                }

                // 選択・追加
                if (isEditable() && "Mapper2".equals(c.getObjectName()) == false) {
                    // A separator is added only when the last menu entry is an item, which avoids
                    // two separators in a row; the menu is never empty here because the help item
                    // was added first.
                    if (menu.getComponent(menu.getComponentCount() - 1) instanceof JMenuItem) {
                        menu.addSeparator();
                    }
                    menu.add(new SelectFormulaAction(c));
                    menu.add(new AddFormulaAction(c));
                }

                // ログ設定・ブレークポイント
                if (menu.getComponent(menu.getComponentCount() - 1) instanceof JMenuItem) {
                    menu.addSeparator();
                }
                menu.add(new EditLogItemAction(c));
                addBreakPointAction(menu);
            }

            // Turns the selected components into an inline sub-flow; enabled only when one link enters
            // the selection and one leaves it.
            if (sel.getObjectCount() > 0) {
                menu.add(new InlineSubFlowAction(this, sel));
            }
            menu.add(new SaveImageToFileAction(this));
            menu.addSeparator();

            SelectionAction selAction = (SelectionAction)SingletonMap.get(SelectionAction.class);
            if (selAction != null) {
                menu.add(selAction.getCutAction());
                menu.add(selAction.getCopyAction());
                menu.add(selAction.getPasteAction(e.getX(), e.getY()));
                menu.addSeparator();
            }
            menu.add(getSelectionDeleteAction(false));
            menu.add(getSelectionDeleteAction(true));

            // The bring-to-front and send-to-back actions appear only when the single selected
            // item is a description that can be reordered.
            if (sel.size() == 1 && sel.getDescriptionCount() == 1
                    && sel.getDescription(0).isOrderable()) {
                menu.addSeparator();
                menu.add(getDescriptionBringToFrontAction(sel));
                menu.add(getDescriptionSendToBackAction(sel));
            }
        }

        return menu;
    }
    /**
     * Adds debugger actions from the MenuProvider; the RunHere action is added only when it is a
     * DebuggerRunHereAction whose debugger exists and reports status 2.
     */
    private void addBreakPointAction(JPopupMenu menu) {
        MenuProvider mp = (MenuProvider)SingletonMap.get(MenuProvider.class);
        if (mp != null) {
            Action action = mp.getAction("Debugger.BreakPoint");
            if (action != null) {
                menu.add(action);
            }
            action = mp.getAction("Debugger.RunHere");
            if (action != null && action instanceof DebuggerRunHereAction) {
                DebuggerRunHereAction runHereAction = (DebuggerRunHereAction)action;
                if (runHereAction.getDebugger() != null) {
                    int statusTmp = runHereAction.getDebugger().getStatus();
                    if (statusTmp == 2) {
                        menu.add(runHereAction);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the component has no input set or no input connector has more than one
     * link, because there is nothing to reorder.
     */
    private JMenuItem getSortInputMenu(Component c) {
        ConnectorSet cs = c.getInputConnectorSet();
        if (cs == null) {
            return null;
        }
        Connector[] cons = cs.getConnectors();

        boolean bAdd = false;
        for (int i = 0; i < cons.length; i++) {
            if (cons[i].getLinkCount() > 1) {
                bAdd = true;
                break;
            }
        }
        if (!bAdd) {
            return null;
        }

        // A single input connector gets one plain item; with several, each gets a submenu entry,
        // disabled when that connector has fewer than two links.
        if (cons.length == 1) {
            ComponentInputConnector con = (ComponentInputConnector)cons[0];
            return new JMenuItem(new SortOrderAction(con, UI.POPUPMENU_SORT_INPUT));
        } else {
            JMenu menu = new JMenu(UI.POPUPMENU_SORT_INPUT);
            for (int i = 0; i < cons.length; i++) {
                ComponentInputConnector con = (ComponentInputConnector)cons[i];
                JMenuItem item = null;
                if (con.getLinkCount() > 1) {
                    item = new JMenuItem(new SortOrderAction(con, con.getDisplayName()));
                } else {
                    item = new JMenuItem(con.getDisplayName());
                    item.setEnabled(false);
                }
                menu.add(item);
            }
            return menu;
        }
    }

    /**
     * Searches every output set and stops at the first connector with more than one link; if none
     * has one, no menu is returned.
     */
    private JMenuItem getSortOutputMenu(Component c) {
        boolean bAdd = false;
        for (int i = 0; i < c.getOutputConnectorSetCount(); i++) {
            Connector[] cons = c.getOutputConnectorSet(i).getConnectors();
            for (int j = 0; j < cons.length; j++) {
                if (cons[j].getLinkCount() > 1) {
                    bAdd = true;
                    break;
                }
            }
            if (bAdd) {
                break;
            }
        }

        if (!bAdd) {
            return null;
        }

        // Only exactly one output set holding exactly one connector gives a plain item; any other
        // layout gives a submenu over all output connectors, with single-link ones disabled.
        if (c.getOutputConnectorSetCount() == 1
                && c.getOutputConnectorSet(0).getConnectorCount() == 1
        ) {
            ComponentOutputConnector con
                    = (ComponentOutputConnector)c.getOutputConnectorSet(0).getDefaultConnector();
            return new JMenuItem(new SortOrderAction(con, UI.POPUPMENU_SORT_OUTPUT));
        } else {
            JMenu menu = new JMenu(UI.POPUPMENU_SORT_OUTPUT);
            Iterator it = c.getOutputConnectors();
            while (it.hasNext()) {
                ComponentOutputConnector con = (ComponentOutputConnector)it.next();
                JMenuItem item = null;
                if (con.getLinkCount() > 1) {
                    item = new JMenuItem(new SortOrderAction(con, con.getDisplayName()));
                } else {
                    item = new JMenuItem(con.getDisplayName());
                    item.setEnabled(false);
                }
                menu.add(item);
            }
            return menu;
        }
    }

    /**
     * Opens the log settings dialog for one component and records any change as an undoable
     * LogItemChangeCommand; the action is enabled only while the panel is editable.
     */
    private class EditLogItemAction extends AbstractAction {
        private Component _component;
        public EditLogItemAction(Component c) {
            _component = c;
            putValue(Action.NAME, UI.LABEL_LOGSETTING);
            setEnabled(isEditable());
        }
        public void actionPerformed(ActionEvent e) {
            doAction();
        }
        public void doAction() {
            JFrame frame = (JFrame)SwingUtilities.getWindowAncestor(FlowPanel.this);
            LogItemEditor dlg = new LogItemEditor(frame, _flow, _component);
            try {
                // The dialog offers the names of the root context's LogSetting connections;
                // without a connection provider the list is not set.
                ConnectionProvider cp = ContextUtil.getRootContext(_flow.getContext()).getConnectionProvider();
                if (cp != null) {
                    dlg.setLogSettingNames(cp.getConnectionNames("LogSetting"));
                }
                LogItem oldItem = _component.getLogItem();
                dlg.setLogItem(oldItem);
                dlg.setLocationRelativeTo(frame);

                UIUtil.showWindowFitOntoScreen(dlg);

                UndoableEdit undo = null;

                // The state is read after the dialog has been shown: state 1 applies the edited
                // item only if it differs from the old one, state 3 removes the item, and any
                // other state changes nothing.
                switch (dlg.getState()) {
                case 1:
                    LogItem newItem = dlg.getLogItem();
                    if (!newItem.equals(oldItem)) {
                        _component.setLogItem(newItem);
                        undo = new LogItemChangeCommand(_component, oldItem, newItem);
                    }
                    break;
                case 3:
                    _component.setLogItem(null);
                    undo = new LogItemChangeCommand(_component, oldItem, null);
                    break;
                }

                if (undo != null) {
                    fireUndoableEditHappened(undo);
                }
            } catch (IOException ex) {
                MessageDialog.showError(ex);
                return;
            } finally {
                // The dialog is disposed in every case, including after an I/O error.
                dlg.dispose();
            }
        }
    }

    /**
     * Wraps the range from start to end in a new InlineSubFlowStart and InlineSubFlowEnd pair;
     * both given components must have a link on their default connector, because the first link of
     * each is used.
     */
    public void makeInlineSubFlow(Component start, Component end) {
        Link sLink = start.getDefaultInputConnector().getLink(0);
        Link eLink = end.getDefaultOutputConnector().getLink(0);

        // 追加位置を、ペアになるコンポーネント同士の中間に
        Component sPair = (Component)sLink.getStartConnector().getOwnerObject();
        Component ePair = (Component)eLink.getEndConnector().getOwnerObject();

        Application app = Application.getInstance();
        ComponentManager cm = app.getComponentManager();
        InlineSubFlowComponent isStart = (InlineSubFlowComponent)cm.newInstance("InlineSubFlowStart");
        isStart.setName(_flow.getObjectNameDefault(isStart.getDisplayName()));
        isStart.setIconLocation(getMidPoint(sPair, start));
        setupObject(isStart);
        
        InlineSubFlowComponent isEnd = (InlineSubFlowComponent)cm.newInstance("InlineSubFlowEnd");
        isEnd.setName(_flow.getObjectNameDefault(isEnd.getDisplayName()));
        isEnd.setIconLocation(getMidPoint(end, ePair));
        setupObject(isEnd);

        // Both components point at each other, which the pair rules for delete and copy in this
        // class rely on.
        isStart.setPairComponent(isEnd);
        isEnd.setPairComponent(isStart);

        // 1つのUndoableEditにまとめる
        undoLock(true);
        try {
            CompoundEdit ce = new CompoundEdit();

            _flow.addObject(isStart);
            ce.addEdit(new DropObjectCommand(_flow, isStart));

            _flow.addObject(isEnd);
            ce.addEdit(new DropObjectCommand(_flow, isEnd));

            // Shut-in inserts each new component into the existing link, so the flow runs through
            // InlineSubFlowStart before start and through InlineSubFlowEnd after end.
            shutin(sLink, isStart, ce);
            shutin(eLink, isEnd, ce);
            
            ce.end();
            fireUndoableEditHappened(ce);
        } finally {
            undoLock(false);
        }
    }

    /**
     * Midpoint of two icon locations with integer division, snapped to the grid when adjusting is
     * on; (100, 40) and (200, 80) give (150, 60).
     */
    private Point getMidPoint(Component c1, Component c2) {
        Point p1 = c1.getIconLocation();
        Point p2 = c2.getIconLocation();
        Point ret = new Point((p1.x + p2.x)/2, (p1.y + p2.y)/2);
        if (isAdjustObject(false)) {
            ret = getAdjustPoint(ret);
        }
        return ret;
    }

    /**
     * Deleting one member of a pair deletes its partner and the partner's links too; the lists are
     * extended on copies, so the caller's lists are not changed.
     */
    protected UndoableEdit doDelete(List objList, List linkList, List descList) {
        boolean b = false;
        // A first pass only checks whether any selected pair member lacks its partner; without one
        // the lists are passed on unchanged.
        for (int i = 0; i < objList.size(); i++) {
            Object o = objList.get(i);
            if (o instanceof PairComponent) {
                PairComponent pair = (PairComponent)o;
                if (!objList.contains(pair.getPairComponent())) {
                    b = true;
                    break;
                }
            }
        }
        if (b) {
            List newObjList = new ArrayList(objList);
            List newLinkList = new ArrayList(linkList);
            for (int i = 0; i < objList.size(); i++) {
                Object o = objList.get(i);
                if (o instanceof PairComponent) {
                    PairComponent pair = (PairComponent)o;
                    pair = pair.getPairComponent();
                    if (!objList.contains(pair)) {
                        newObjList.add(pair);
                        Component c = (Component)pair;
                        for (Iterator it = c.getConnectors(); it.hasNext(); ) {
                            Connector con = (Connector)it.next();
                            for (int j = 0; j < con.getLinkCount(); j++) {
                                Link link = con.getLink(j);
                                // A link attached to several added partners, or already in the
                                // list, is added only once.
                                if (!newLinkList.contains(link)) {
                                    newLinkList.add(link);
                                }
                            }
                        }
                    }
                }
            }
            objList = newObjList;
            linkList = newLinkList;
        }
        

        // The superclass delete runs with both mapper controllers in update mode, and the finally
        // block ends the update even if the delete throws.
        FlowMapperController.beginUpdate();
        MultiFieldMapperController.beginUpdate();
        try {
            return super.doDelete(objList, linkList, descList);
        } finally {
            FlowMapperController.endUpdate();
            MultiFieldMapperController.endUpdate();
        }
    }

    protected SelectionTransferable createSelectionTransferable(Selection sel) {
        return new FlowSelectionTransferable(_flow, sel);
    }

    protected BaseObjectManager getBaseObjectManager() {
        return ComponentManager.getInstance();
    }

    /**
     * Copy is refused when any selected paired component's partner is not selected, because a pair
     * cannot be pasted as a lone half.
     */
    public boolean canCopySelection() {
        boolean ret = super.canCopySelection();
        if (!ret) {
            return false;
        }
        Selection sel = getSelection();
        for (int i = 0; i < sel.getObjectCount(); i++) {
            Component c = (Component)sel.getObject(i);
            if (c instanceof PairComponent) {
                Component c2 = (Component)((PairComponent)c).getPairComponent();
                if (!sel.contains(c2)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only selections copied from a flow panel can be pasted, and only while the panel is
     * editable.
     */
    public boolean canPasteSelection(Transferable t) {
        return isEditable() && t instanceof FlowSelectionTransferable;
    }

    /**
     * Called before a paste; returns false to cancel it when an external-variables component would
     * add a file this flow already references.
     */
    protected boolean doPasteStart(Selection sel) {
        for (int i = 0; i < sel.getObjectCount(); i++) {
            Component c = (Component)sel.getObject(i);
            if (ComponentManager.isExternalVariablesComponent(c)) {
                String filepath = ExternalVariablesUtil.getFilePath(c);
                if (_flow.getOwnerProject().isExternalVariablesReferenced(filepath, _flow)) {
                    MessageDialog.showError(2262, filepath);
                    return false;
                }
            }
        }

        // The refusal check covers the whole selection before any mapper controller prepares, so a
        // cancelled paste leaves no controller half prepared.
        for (int i = 0; i < sel.getObjectCount(); i++) {
            Component c = (Component)sel.getObject(i);
            FlowMapperController fmc = (FlowMapperController)c.getAttribute(FlowMapperController.KEY);
            if (fmc != null) {
                fmc.preparePaste(sel, _flow);
            }
            MultiFieldMapperController mfmc = (MultiFieldMapperController)c.getAttribute(MultiFieldMapperController.KEY);
            if (mfmc != null) {
                mfmc.preparePaste(sel, _flow);
            }
        }

        return true;
    }

    /**
     * Counterpart of doPasteStart: each component's flow and multi-field mapper controllers, when
     * present, finish the paste.
     */
    protected void doPasteEnd(Selection sel) {
        for (int i = 0; i < sel.getObjectCount(); i++) {
            Component c = (Component)sel.getObject(i);
            FlowMapperController fmc = (FlowMapperController)c.getAttribute(FlowMapperController.KEY);
            if (fmc != null) {
                fmc.endPaste(sel, _flow);
            }
            MultiFieldMapperController mfmc = (MultiFieldMapperController)c.getAttribute(MultiFieldMapperController.KEY);
            if (mfmc != null) {
                mfmc.endPaste(sel, _flow);
            }
        }
    }
    /**
     * Reverts every recorded link, resets the debugger info and repaints, so no highlighting from
     * a previous run remains.
     */
    public void initDebuggerInfo() {
        _debuggerObjectInfo.revertAllLink();
        _debuggerObjectInfo.init();
        repaint();
    }
    
    /**
     * Shorthand for a running step with no input link names, no loop-back and no inline sub-flow
     * target.
     */
    public void setDebuggerComponent(Component current, Component next) {
        setDebuggerComponent(current, next, null, false, null, true);
    }
    /**
     * Moves the debugger highlight: the current component gets a bold border in the running or
     * finished colour, and the next one gets a dashed border.
     */
    public void setDebuggerComponent(Component current, Component next, List<String> currentInputLinkNameList, boolean loopBack, Component inlineSubFlowStartNextComponent, boolean isRunning) {
        // When the next component is a start component, the current one is cleared, so only the
        // start shows a highlight.
        if (next != null && next.isStart()) {
            current = null;
        }
        // Links highlighted for the previous step return to the trail colour before the new step's
        // links are coloured.
        clearCurrentPassedLinkColor();
        // A non-null inline sub-flow target replaces next, so the dashed border goes to that
        // component.
        if (inlineSubFlowStartNextComponent != null) {
            next = inlineSubFlowStartNextComponent;
        }
        // Whatever component each setter returns loses its border colour and stroke before the new
        // ones are drawn.
        Component c = _debuggerObjectInfo.setCurrentComponent(current);
        clearComponentBorder(c);

        c = _debuggerObjectInfo.setNextComponent(next);
        clearComponentBorder(c);

        c = _debuggerObjectInfo.getCurrentComponent();
        if (c != null) {
            scrollRectToVisible(c);
            c.setBorderColor(isRunning ? DebuggerInfo.Configuration.getCurrentComponentBorderColor() : DebuggerInfo.Configuration.getFinishComponentBorderColor());
            c.setBorderStroke(BaseObject.BOLD_STROKE);
            // Input links are coloured only while running; a finished step changes only the border
            // colour.
            if (isRunning) {
                changeCurrentLinkColor(currentInputLinkNameList, loopBack);
            }
        }
        c = _debuggerObjectInfo.getNextComponent();
        if (c != null) {
            c.setBorderColor(DebuggerInfo.Configuration.getNextComponentBorderColor());
            c.setBorderStroke(BaseObject.DASH_STROKE);
        }

        repaint();
    }
    /**
     * Colours every link named in the map with the trail colour and records its pass count; names
     * without a link in this flow are skipped.
     */
    public void setDebuggerAllLinkLines(LinkNameToCountMap linkNameToCountMap) {
        for (Map.Entry<String, Long> entry : linkNameToCountMap.entrySet()) {
            String linkName = entry.getKey();
            Long passedCount = entry.getValue();
            
            Link link = _flow.getLink(linkName);
            if (link == null) {
                continue;
            }

            DebuggerInfo.LinkInfo linkInfo = _debuggerObjectInfo.addPassedLink(link, passedCount);
            changeLinkColor(linkInfo, DebuggerInfo.Configuration.getTrailColor());
        }
    }
    /**
     * Marks the input links by which the current component was reached; only links already
     * recorded in the debugger info change colour.
     */
    private void changeCurrentLinkColor(List<String> inputNameList, boolean loopBack) {
        Component current = _debuggerObjectInfo.getCurrentComponent();
        if (current.getInputConnectorSet() == null) {
            return;
        }
        List<Link> targetLinkList = new ArrayList<Link>();

        // Links are first matched by name against every input connector, so one name can match on
        // any of them.
        if (inputNameList != null) {
            for (String linkName : inputNameList) {
                for (Connector inputConnector : current.getInputConnectorSet().getConnectors()) {
                    Link link = inputConnector.getLink(linkName);
                    if (link != null) {
                        targetLinkList.add(link);
                    }
                }
            }
        }
        // Without loop-back, if no name matched or no names were given, every input link is taken;
        // with loop-back and no match, no link is highlighted.
        if (!loopBack && (inputNameList == null || targetLinkList.isEmpty())) {
            //loopBackでなく、名前で特定できる結線も無ければ、全結線に対してカレントかける
            for (Connector inputConnector : current.getInputConnectorSet().getConnectors()) {
                for (int i = 0; i < inputConnector.getLinkCount(); i++) {
                    Link link = inputConnector.getLink(i);
                    targetLinkList.add(link);
                }
            }
        }

        List<DebuggerInfo.LinkInfo> currentPassedLinkInfoList = new ArrayList<DebuggerInfo.LinkInfo>();
        for (Link link : targetLinkList) {
            DebuggerInfo.LinkInfo targetLinkInfo = _debuggerObjectInfo.getLink(link);
            if (targetLinkInfo != null) {
                changeLinkColor(targetLinkInfo, DebuggerInfo.Configuration.getCurrentTrailColor());
                currentPassedLinkInfoList.add(targetLinkInfo);
            }
        }
        // The list is kept so clearCurrentPassedLinkColor can return exactly these links to the
        // trail colour at the next step.
        _debuggerObjectInfo.setCurrentPassedLinks(currentPassedLinkInfoList);
    }

    /**
     * Returns the last step's highlighted links to the trail colour rather than the default, since
     * they were passed, and then forgets the list.
     */
    private void clearCurrentPassedLinkColor() {
        List<DebuggerInfo.LinkInfo> linkInfoList = _debuggerObjectInfo.getCurrentPassedLink();
        if (linkInfoList != null && !linkInfoList.isEmpty()) {
            for (DebuggerInfo.LinkInfo linkInfo : linkInfoList) {
                clearLinkColor(linkInfo);
            }
            _debuggerObjectInfo.setCurrentPassedLinks(null);
        }
        
    }
    private void clearLinkColor(DebuggerInfo.LinkInfo linkInfo) {
        changeLinkColor(linkInfo, DebuggerInfo.Configuration.getTrailColor());
    }
    /**
     * Sets the line colour, a width growing with the pass count, and a count label from two passes
     * on.
     */
    private void changeLinkColor(DebuggerInfo.LinkInfo linkInfo, Color color) {
        LinkLine line = linkInfo.getLink().getLinkLine();
        line.setColor(color);

        //結線の通過カウントによる太さ
        long count = linkInfo.getCount();
        float width = 0F;
        float maxWidth = DebuggerInfo.Configuration.getLineMaxWidth();
        // Width is the initial width plus the step width per ten passes, capped at the maximum;
        // with initial 1, step 0.5 and 20 passes it is 1 + 0.5 × 2 = 2.
        width = DebuggerInfo.Configuration.getLineInitialWidth() + DebuggerInfo.Configuration.getLineStepWidth() * (count / 10F);
        if (width > maxWidth) {
            width = maxWidth;
        }
        line.setStroke(new BasicStroke(width));

        //結線ラベルに通過カウントの表示
        if (count > 1) { //2回から
            LinkLine.Label loopCountLabel = new LinkLine.Label(String.valueOf(count));
            loopCountLabel.setForeground(DebuggerInfo.Configuration.getLoopCountColor());
            // The label background uses the line colour, so the current-trail and trail colours
            // also show on the label.
            loopCountLabel.setBackground(color);
            line.setLabel(loopCountLabel);
        }
    }
    private void clearComponentBorder(Component c) {
        if (c != null) {
            c.setBorderColor(null);
            c.setBorderStroke(null);
        }
    }

    /**
     * Picks the output connector closest to the drop point that will accept the dropped object's
     * default input, or null when auto-linking is off or no candidate fits.
     */
    protected Connector getConnectorForAutoLink(BaseObject obj, Point p, boolean bCtrlDown) {
        boolean bAutoLink = B_AUTOLINK;
        if (bCtrlDown) {
            bAutoLink = !bAutoLink;
        }
        if (!bAutoLink) {
            return null;
        }

        // An object without a default input connector cannot be auto-linked.
        ComponentInputConnector icon = (ComponentInputConnector)obj.getDefaultInputConnector();
        if (icon == null) {
            return null;
        }

        ComponentOutputConnector target = null;
        double d = 0.0;

        for (Iterator it = _flow.objects(); it.hasNext(); ) {
            Component c = (Component)it.next();
            if (obj == c) {
                continue;
            }

            ComponentOutputConnector ocon = (ComponentOutputConnector)c.getDefaultOutputConnector();
            if (ocon == null) {
                continue;
            }

            Point p2 = ocon.getLinkPoint();
            double d2 = p.distance(p2);
            // Candidates no nearer than the best so far are skipped before the other tests, so the
            // result is the nearest connector that passes them all; on equal distance the first
            // found stays.
            if (target != null && d2 >= d) {
                continue;
            }

			//オプションにより、コネクタが空いているとき限定
            if (B_AUTOLINK_EMPTY_ONLY && ocon.getLinkCount() > 0) {
                continue;
            }
			//受け入れ可能なコネクタに限定
            if (!icon.isAccept(ocon, true)) {
                continue;
            }
            
            target = ocon;
            d = d2;
        }
       
        return target;
    }
    
    /**
     * The scroll pane is created on first call and the same one is returned afterwards.
     */
    public JComponent getContentPane() {
        if (_scrollPane == null) {
            _scrollPane = new JScrollPane(this);
            GuiUtil.adjustScrollBarIncrement(_scrollPane);
        }
        return _scrollPane;
    }
    
    public String getTitleString() {
        return _flow.getFlowContext().getTitleString();
    }

	public void applyFrameInfo(FrameInfo fi) {
	}

    public Icon getIcon() {
        return FlowContext.FLOW_ICON;
    }

    public String getShortTitle() {
        return _flow.getName();
    }

    /**
     * The visible area of the scroll pane's viewport, which depends on getContentPane returning a
     * JScrollPane.
     */
    protected Rectangle getReferenceArea() {
        JScrollPane scrollPane = (JScrollPane)getContentPane();
        JViewport vp = scrollPane.getViewport();
        return getViewPortBounds(vp);
    }

    /**
     * On top of the superclass rules, the first selected component's default output must pass
     * through to its default input, otherwise its link cannot be restored.
     */
    protected boolean canRestoreLink(Selection sel) {
        if (!super.canRestoreLink(sel)) {
            return false;
        }

        Component c = (Component)sel.getObject(0);
        ComponentInputConnector icon = (ComponentInputConnector)c.getDefaultInputConnector();
        ComponentOutputConnector ocon = (ComponentOutputConnector)c.getDefaultOutputConnector();
        return ocon.getPassThroughConnector() == icon;
    }

    /**
     * Handles clicks on icons drawn beside components; only the first component whose exception
     * icon or stream label contains the point handles it, with the exception icon tested first.
     */
    protected void mouseReleasedEx(MouseEvent e) {
        // The click is converted to model coordinates because component hit tests work in unscaled
        // coordinates.
        Point p = _scale.inversePoint(e.getPoint());

        for (Iterator it = _flow.objects(); it.hasNext(); ) {
            Component c = (Component)it.next();
            if (c.containsByExceptionIcon(p)) {
                exceptionIconClicked(e, c);
                return;
            }

            ComponentOutputConnector con = c.getConnectorByStreamLabelPoint(p);
            if (con != null) {
                streamLabelClicked(e, con);
                return;
            }
        }
    }

	/**
	 * A double click on the component body goes to the superclass; one on its log icon opens the
	 * log settings; anywhere else it is not handled.
	 */
	protected boolean doDoubleClickAction(MouseEvent e, BaseObject obj) {
		Point p = _scale.inversePoint(e.getPoint());
		Component c = (Component)obj;
		
		if (c.contains(p)) {
			return super.doDoubleClickAction(e, c);
		}
		if (c.containsByLogIcon(p)) {
			new EditLogItemAction(c).doAction();
			return true;
		}
		return false;
	}

    /**
     * Offers one menu entry per exception property of the component; with none, no menu is shown.
     */
    private void exceptionIconClicked(MouseEvent e, Component c) {
        List list = new ArrayList();
        for (Iterator it = c.getProperties(true); it.hasNext(); ) {
            Property prop = (Property)it.next();
            if (prop.getType().equals("exception")) {
                // The naked property is stored because each entry is later cast to
                // ExceptionProperty.
                list.add(PropertyUtil.getNakedProperty(prop));
            }
        }

        if (list.size() == 0) {
            return;
        }

        JPopupMenu menu = new JPopupMenu();
        for (int i = 0; i < list.size(); i++) {
            ExceptionProperty prop = (ExceptionProperty)list.get(i);
            OpenExceptionFlowAction action = new OpenExceptionFlowAction(prop);
            menu.add(action);
        }

        menu.show(this, e.getX(), e.getY());
    }

    /**
     * Offers a menu of stream types for an output connector's stream label; it does nothing unless
     * the panel is editable and the definition exists, is writable, and has neither a sync
     * definition nor a reference id.
     */
    private void streamLabelClicked(MouseEvent e, ComponentOutputConnector con) {
        if (!isEditable()) {
            return;
        }
        if (!con.isStreamDefined()) {
            return;
        }

        StreamDefinition sd = con.getStreamDefinition();
        if (sd == null || sd.isReadOnly()) {
            return;
        }
        if (sd.getSyncDefinition() != null) {
            return;
        }
        if (sd.getReferenceId() != null) {
            // 参照Idがある場合は変更不可
            return;
        }

        
        int accepts = sd.getStreamTypeProperty().getNarrowAcceptStreamFormat();
        // When the narrowed format equals the current type there is only one choice, so no menu is
        // shown.
        if (accepts == sd.getStreamType()) {
            return;
        }

        // The owning component is selected first, so the menu belongs to what the user sees
        // selected.
        getSelection().selectSingleObject(con.getOwnerObject());

        String[] strs = StreamType.toStringArray(accepts);
        JPopupMenu menu = new JPopupMenu();
        for (int i = 0; i < strs.length; i++) {
            menu.add(new StreamTypeChangeAction(con, strs[i]));
        }
        // An extra entry named by StreamType.toString(-1) is added only when the type property
        // both allows it and passes its own check.
        if (sd.getStreamTypeProperty().isAllowAny() && sd.getStreamTypeProperty().checkAllowAny()) {
            menu.add(new StreamTypeChangeAction(con, StreamType.toString(-1)));
        }
        // The quick icon is cleared so it does not stay visible over the popup.
        getQuickIcon().clear();
        menu.show(this, e.getX(), e.getY());
    }

    /**
     * Menu action that sets one stream type on an output connector's stream definition, disabled
     * when that type is already current.
     */
    private class StreamTypeChangeAction extends AbstractAction {
        private ComponentOutputConnector _con;
        private int _type;

        public StreamTypeChangeAction(ComponentOutputConnector con, String str) {
            _con = con;
            _type = StreamType.strToType(str);
            putValue(Action.NAME, str);
            StreamMetaData meta = StreamMetaData.getInstance(_type);
            if (meta != null) {
                putValue(Action.SMALL_ICON, meta.getIcon());
            }
            setEnabled(con.getStreamType() != _type);
        }

        public void actionPerformed(ActionEvent e) {
            // The type is checked again at run time, since it may have changed after the menu was
            // built; only a returned edit is recorded and repainted.
            if (_con.getStreamType() != _type) {
                UndoableEdit undo = _con.getStreamDefinition().setStreamType(_type);
                if (undo != null) {
                    fireUndoableEditHappened(undo);
                    repaint();
                }
            }
        }
    }

    /**
     * Adds 50 scaled pixels of space to the right of the preferred width; at scale 1.5 the width
     * grows by 75.
     */
    public Dimension preferredLayoutSize() {
        Dimension dim = super.preferredLayoutSize();

        // 右側に余白を追加
        dim.width += 50 * _scale.getScale();

        return dim;
    }

    protected boolean isDeleteWithRestoreLink() {
        return B_DELETE_WITH_RESTORE_LINK;
    }

    private class OpenExceptionFlowAction extends AbstractAction {
        ExceptionProperty _prop;
        public OpenExceptionFlowAction(ExceptionProperty prop) {
            _prop = prop;
            String name = prop.getDisplayName();
            String flow = prop.getValueAsString();
            boolean bEnabled = false;
            if (flow != null && flow.length() > 0) {
                bEnabled = !flow.startsWith("@$@system@$@");
                // The label appends the rendered value to the property's display name, separated
                // by " - ".
                name = name + " - " + SubFlowPropertyRenderer.getRenderingValue(flow);
            }
            putValue(Action.NAME, name);
            setEnabled(bEnabled);
        }
        public void actionPerformed(ActionEvent e) {
            doAction();
        }
        public void doAction() {
            String flowname = _prop.getValueAsString();
            try {
                // The flow is resolved from this flow's context; when none is found, the name is
                // shown with its tab turned into a dot.
                Flow targetFlow = _prop.getRelatedFlow(_flow.getContext(), flowname);
                if (targetFlow == null) {
                    MessageDialog.showError(2257, flowname.replace('\t', '.'));
                    return;
                }

                FlowContext flowContext = targetFlow.getFlowContext();
                Application app = Application.getInstance();
                // Switching the current context to the target flow's context is how the flow is
                // brought up.
                app.setCurrentContext(flowContext);
                
            } catch (IOException ex) {
                MessageDialog.showError(ex.getMessage());
            } catch (ParseException ex) {
                MessageDialog.showError(ex.getMessage());
            }
        }
    }

    /**
     * The loop-end line and the quick icons are recomputed before the superclass handles the
     * change.
     */
    public void selectionChanged(SelectionEvent e) {
        _drawLoopEndLine = drawLoopEndLine(e.getSelection());
        if (QUICK_ICON_DISPLAY) {
            checkSelectionForQuickIcon(e.getSelection());
        }
        super.selectionChanged(e);
    }
    
    /**
     * After the superclass handles the quick icon, a Stream action on a component opens the stream
     * editor later on the event thread, once the current event has finished.
     */
    protected void processQuickIcon(QuickIconItem item, Point p) {
        super.processQuickIcon(item, p);
        QuickIcon.ActionType actionType = item.getActionType();
        final Object obj = getQuickIcon().getTargetObject();
        if (obj instanceof Component && actionType == QuickIcon.ActionType.Stream) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    StreamEditAction action = new StreamEditAction((Component)obj);
                    action.doAction();
                }
            });
        }
    }
    /**
     * Action that opens the stream editing dialog for one component; it is enabled only when the
     * panel is editable, the component is not an end component and it has stream definitions.
     */
    private class StreamEditAction extends AbstractAction {
        private Component _component;
        
        public StreamEditAction(Component c) {
            _component = c;
            putValue(Action.NAME, UI.EDIT_STREAM);
            setEnabled(isEditable() && !c.isEnd() && c.getStreamDefinitionNames().length != 0);
        }

        public void actionPerformed(ActionEvent e) {
            doAction();
        }

        public void doAction() {
            StreamDialog dialog = new StreamDialog(_component);
            // The dialog is disposed even if showing it throws, which also clears the stream
            // pane's listeners.
            try {
                UIUtil.showWindowFitOntoScreen(dialog);
            } finally {
                dialog.dispose();
            }
        }
    }
    /**
     * Dialog holding a StreamPane bound to the current application context; it requires the
     * application to be a DesignerApp.
     */
    class StreamDialog extends DefaultDialog {
        private StreamPane _streamPane = null;
        public StreamDialog(BaseObject obj) {
            super(Application.getInstance().getMainFrame(),
                    UI.EDIT_STREAM, true);
            DesignerApp app = (DesignerApp)Application.getInstance();
            PropertyEditable propertyEditable = app.getInspectorPane().getPropertyEditable();
            
            _streamPane = new StreamPane();
            _streamPane.setDefaultEditorExpand(true);
            
            JRootPane root = getRootPane();
            Container contentPane = root.getContentPane();
            contentPane.setLayout(new BorderLayout());
            contentPane.add(_streamPane, BorderLayout.CENTER);
            contentPane.add(createButtonPanel(), BorderLayout.SOUTH);

            setSize(400, 500);
            
            JPanel mainPanel = new JPanel();
            SpringLayout layout = new SpringLayout();
            mainPanel.setLayout(layout);
            
            // The pane is switched to the current context and then given the inspector's property
            // editor, so edits go through the inspector.
            _streamPane.switchContext(new ApplicationEvent(app, "", null, app.getCurrentContext()));
            _streamPane.setPropertyEditable(propertyEditable);
        }

        /**
         * Listeners of the stream pane are cleared before the window is disposed.
         */
        public void dispose() {
            _streamPane.clearListener();
            super.dispose();
        }

        private JPanel createButtonPanel() {
            JButton closeButton = new JButton(UI.LABEL_CLOSE);
            closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Close only hides the dialog; disposal is left to the code that opened it.
                    StreamDialog.this.setVisible(false);
                }
            });

            JPanel buttonPanel = new JPanel(new BorderLayout());
            JPanel buttons = new JPanel(new FlowLayout());
            buttons.add(closeButton);
            buttonPanel.add(buttons, BorderLayout.CENTER);

            return buttonPanel;
        }
    }
    
    /**
     * クイックアイコンの表示処理
     */
    private void checkSelectionForQuickIcon(Selection selection) {
        // One component alone, or one link alone, gets its own quick icon menu; a mixed or larger
        // selection gets a combined quick icon at the selection point.
        clearQuickIcon();
        Point selectedPoint = getMultiSelectPoint();
        if (selection.getObjectCount() == 1 && selection.getLinkCount() == 0) {
            BaseObject object = selection.getObject(0);
            if (object instanceof Component) {
                setQuickIconComponent((Component)object);
                getQuickIcon().showMenu(this);
            }
        } else if (selection.getObjectCount() == 0 && selection.getLinkCount() == 1) {
            Link link = selection.getLink(0);
            setQuickIconLink(link);
            getQuickIcon().showMenu(this);
        } else if (selectedPoint != null && (selection.getObjectCount() >= 1 || selection.getLinkCount() >= 1)) {
			//スタートコンポーネントが含まれていたらもう処理しない
            for (Object object : selection.getObjectList()) {
                if (object instanceof Component) {
                    if (((Component)object).isStart()) {
                         return;
                    }
                }
            }
            // The selection point is converted to model coordinates; the flag tells whether any
            // objects, and not only links, are selected.
            setQuickIconMulti(_scale.inversePoint(selectedPoint), selection.getObjectCount() != 0);
            getQuickIcon().showMenu(this);
        }
    }

    /**
     * Recomputes the loop-end line for the current selection and repaints, for use when the loop
     * start changes without a selection change.
     */
    public void fireLoopStartChange() {
        _drawLoopEndLine = drawLoopEndLine(getSelection());
        repaint();
    }
	/**
	 * Moves the red border from the previous loop start to the new one; calling it again with the
	 * same component does nothing.
	 */
	private void setLoopStartComponent(Component c) {
		if (c != _loopStartComponent) {
			if (_loopStartComponent != null) {
				_loopStartComponent.setBorderColor(null);
			}
			_loopStartComponent = c;
			if (c != null) {
				c.setBorderColor(Color.red);
			}
		}
	}

    /**
     * Finds the loop start for the current selection, places the dashed line between the two
     * icons, and returns whether the line should be drawn.
     */
    private boolean drawLoopEndLine(Selection sel) {
        Component loopStart = getLoopStartComponent(sel);
		// Called before the null check so a previous loop start loses its red border even when no
		// line is drawn.
		setLoopStartComponent(loopStart);

        if (loopStart == null) {
            return false;
        }

        // The line starts at the loop end and ends at the loop start.
        Component loopEnd = (Component)sel.getObject(0);

        Point spos = getIconCenter(loopEnd);
        Point epos = getIconCenter(loopStart);

        Point spos2 = null;
        Point epos2 = null;

        // When the loop end lies straight below its start by more than 64 pixels, the line bends
        // out 32 pixels to the right; centres (100, 300) and (100, 100) give bend points (132,
        // 268) and (132, 132).
        if (spos.x == epos.x && spos.y - epos.y > 64) {
            spos2 = new Point(spos.x+32, spos.y-32);
            epos2 = new Point(epos.x+32, epos.y+32);

            Rectangle workRect = new Rectangle();
            
            calcWorkRect(loopEnd, workRect);            
            // Each end is moved from the icon centre to where the line crosses a rectangle 4
            // pixels larger than the icon, so it starts at the icon's edge.
            spos = calcCrossPoint(workRect, spos, spos2);
            
            calcWorkRect(loopStart, workRect);
            epos = calcCrossPoint(workRect, epos, epos2);
        } else {
            Rectangle workRect = new Rectangle();
            calcWorkRect(loopEnd, workRect);
            spos = calcCrossPoint(workRect, spos, epos);
            calcWorkRect(loopStart, workRect);
            epos = calcCrossPoint(workRect, spos, epos);
        }

        // Unchanged end points return early, since setting them again would call initLines through
        // the constructor's overrides and rebuild the line.
        if (spos.equals(_loopEndLine.getStartPoint()) && epos.equals(_loopEndLine.getEndPoint())) {
            return true;
        }

        _loopEndLine.setStartPoint(spos);
        _loopEndLine.setEndPoint(epos);
        if (spos2 != null) {
            // The first handle is moved to the first bend point; after clearing, the handles are
            // read again and the last one is moved to the second bend point.
            DragHandle[] handles = _loopEndLine.getDragHandles();
            if (handles.length > 0) {
                handles[0].setPoint(spos2.x, spos2.y);
            }
            _loopEndLine.clearDragHandles();
            handles = _loopEndLine.getDragHandles();
            if (handles.length > 1) {
                handles[handles.length-1].setPoint(epos2.x, epos2.y);
            }
        }

        return true;
    }
    /**
     * Only a single selected LoopEnd or ParallelSubFlow component with a non-null LoopStart
     * property yields a loop start, found by name in the flow, which may be null.
     */
    private Component getLoopStartComponent(Selection sel) {
        if (sel.size() != 1 || sel.getObjectCount() != 1) {
            return null;
        }
        Component loopEnd = (Component)sel.getObject(0);

        String name = loopEnd.getObjectName();
        if (!name.equals("LoopEnd") && !name.equals("ParallelSubFlow")) {
            return null;
        }
        Property prop = loopEnd.getProperty("LoopStart");
        if (prop == null) {
            return null;
        }
        String loopStartName = prop.getValueAsString();
        if (loopStartName == null) {
            return null;
        }

        // ParallelSubFlow lines are drawn blue and LoopEnd lines red; the colour is set here each
        // time the start is looked up.
        if (name.equals("ParallelSubFlow")) {
			_loopEndLine.setColor(Color.blue);
		} else {
			_loopEndLine.setColor(Color.red);
		}

        return _flow.getComponent(loopStartName);
    }
    private Point getIconCenter(Component c) {
        Rectangle r = c.getIconBounds();
        return new Point(r.x + r.width/2, r.y + r.height/2);
    }
    /**
     * Writes into the given rectangle so one instance can be reused for both icons; the result is
     * the icon bounds grown by 4 on each side.
     */
    private void calcWorkRect(Component c, Rectangle ret) {
		int margin = 4;
        Rectangle r = c.getIconBounds();
        ret.setBounds(r.x - margin, r.y - margin, r.width + margin*2, r.height + margin * 2);
    }

    /**
     * The loop-end line is painted over the children in model coordinates and the scale is then
     * undone; the quick icon is painted only while not dragging.
     */
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);

        if (_drawLoopEndLine) {
            Graphics2D g2 = (Graphics2D)g;
            g2.scale(_scale.getScale(), _scale.getScale());
            _loopEndLine.paint(g2);
            g2.scale(_scale.getInverse(), _scale.getInverse());
        }
		
        QuickIcon quickIcon = getQuickIcon();
        if (isEditable() && QUICK_ICON_DISPLAY && _dragStatus == 0 && quickIcon != null) {
            paintQuickIcon(g, quickIcon);
        }
    }

    /**
     * The drag status is saved before the superclass call, which may change it; only status 1
     * recomputes the loop-end line.
     */
    public void mouseDragged(MouseEvent e) {
		int status = _dragStatus;
        super.mouseDragged(e);

		if (status == 1) {
			_drawLoopEndLine = drawLoopEndLine(getSelection());
		}
    }

    /**
     * Same pattern as mouseDragged: the status from before the release decides whether the
     * loop-end line is recomputed.
     */
    public void mouseReleased(MouseEvent e) {
		int status = _dragStatus;
        super.mouseReleased(e);
        
		if (status == 1) {
			_drawLoopEndLine = drawLoopEndLine(getSelection());
		}
    }

    /**
     * Tests the rectangle's top, left, bottom and right edges in turn against the segment and
     * returns the first crossing point; if no edge crosses it throws IllegalStateException.
     */
    private Point calcCrossPoint(Rectangle r, Point spos, Point epos) {
        Point ret = new Point();
        Point p1 = r.getLocation();
        Point p2 = new Point(r.x + r.width, r.y);
        
        if (calcCrossPoint(p1, p2, spos, epos, ret)) {
            return ret;
        }

        p2.setLocation(r.x, r.y + r.height);
        if (calcCrossPoint(p1, p2, spos, epos, ret)) {
            return ret;
        }

        p1.setLocation(r.x + r.width, r.y + r.height);
        if (calcCrossPoint(p1, p2, spos, epos, ret)) {
            return ret;
        }
        
        p2.setLocation(r.x + r.width, r.y);
        if (calcCrossPoint(p1, p2, spos, epos, ret)) {
            return ret;
        }
        
        throw new IllegalStateException();        
    }
    /**
     * Intersects two segments written as lines a·x + b·y = c and solved by Cramer's rule; parallel
     * lines (det 0) or a point outside either segment's bounding box give false.
     */
    private boolean calcCrossPoint(Point lineStart, Point lineEnd,
        Point otherStart, Point otherEnd, Point ret) {

        int dy1 = lineEnd.y - lineStart.y;
        int dx1 = lineStart.x - lineEnd.x;
        // For the edge (0,0)–(10,0) and the segment (5,-5)–(5,5), the coefficients are dy1=0,
        // dx1=-10, c1=0, dy2=10, dx2=0, c2=50, so det = 100 and the point is (500/100, 0/100) =
        // (5, 0).
        int c1 = (lineEnd.y - lineStart.y)*lineStart.x - (lineEnd.x - lineStart.x)*lineStart.y;
        int dy2 = otherEnd.y - otherStart.y;
        int dx2 = otherStart.x - otherEnd.x;
        int c2 = (otherEnd.y - otherStart.y)*otherStart.x - (otherEnd.x - otherStart.x)*otherStart.y;

        int det = dy1*dx2 - dx1*dy2;

        if (det == 0) {
            return false;
        }

        // Integer division truncates toward zero, so a crossing can be up to one pixel off the
        // exact point.
        ret.x = (dx2 * c1 - dx1 * c2) / det;
        ret.y = (dy1 * c2 - dy2 * c1) / det;

        int x1 = lineStart.x < lineEnd.x ? lineStart.x : lineEnd.x;
        int x2 = lineStart.x > lineEnd.x ? lineStart.x : lineEnd.x;
        int y1 = lineStart.y < lineEnd.y ? lineStart.y : lineEnd.y;
        int y2 = lineStart.y > lineEnd.y ? lineStart.y : lineEnd.y;
        // The point must lie in the bounding box of the first segment, which for an axis-aligned
        // edge means on the edge itself.
        if (!(ret.x >= x1 && ret.x <= x2 && ret.y >= y1 && ret.y <= y2)) {
            return false;
        }

        x1 = otherStart.x < otherEnd.x ? otherStart.x : otherEnd.x;
        x2 = otherStart.x > otherEnd.x ? otherStart.x : otherEnd.x;
        y1 = otherStart.y < otherEnd.y ? otherStart.y : otherEnd.y;
        y2 = otherStart.y > otherEnd.y ? otherStart.y : otherEnd.y;
        if (ret.x >= x1 && ret.x <= x2 && ret.y >= y1 && ret.y <= y2) {
            return true;
        } else {
            return false;
        }
    }
}
