/*
 * A string property whose value names a flow, either in the current project or as a project name
 * and flow name joined by a tab, and which keeps its owner component in step with that flow. When
 * the value changes, the property resolves the flow and watches it through an inner observer. It
 * rebuilds a linked category property of parameters from the flow's variables, and the owner's
 * output stream definition from the flow's output stream. The resulting undoable edits are
 * attached to the change event. A shared skip flag stops the property's own listener from reacting
 * when the observer copies a flow rename back into it. When kept parameter defaults differ from
 * the flow's, a modal table dialog lets the user choose which new defaults to apply.
 */
package com.pelvonia.asteria.flowbuilder2.property;

import com.pelvonia.asteria.flowbuilder2.Application;
import com.pelvonia.asteria.flowbuilder2.base.BaseHolder;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.component.ComponentOutputConnector;
import com.pelvonia.asteria.flowbuilder2.component.ComponentUtil;
import com.pelvonia.asteria.flowbuilder2.context.Context;
import com.pelvonia.asteria.flowbuilder2.context.ContextUtil;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.flow.FlowContext;
import com.pelvonia.asteria.flowbuilder2.flow.Project;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectContext;
import com.pelvonia.asteria.flowbuilder2.flow.ProjectManager;
import com.pelvonia.asteria.flowbuilder2.parser.ParseException;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.property.editor.SubFlowPropertyEditor;
import com.pelvonia.asteria.flowbuilder2.property.editor.SubFlowPropertyRenderer;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowbuilder2.stream.StreamDefinition;
import com.pelvonia.asteria.flowbuilder2.variable.Variable;
import com.pelvonia.asteria.flowbuilder2.variable.VariableDefinition;
import com.pelvonia.asteria.value.Value;
import com.pelvonia.gui.property.Property;
import com.pelvonia.gui.property.PropertyException;
import com.pelvonia.gui.property.PropertyHolder;
import com.pelvonia.gui.property.StringProperty;
import com.pelvonia.gui.property.editor.EditorCache;
import com.pelvonia.gui.property.event.PropertyChangeEvent;
import com.pelvonia.gui.property.event.PropertyChangeListener;
import com.pelvonia.gui.property.event.PropertyChangeVetoException;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.gui.util.DialogCloser;
import com.pelvonia.gui.util.MetaData;
import com.pelvonia.gui.util.SpringLayoutUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SpringLayout;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Element;

/**
 * The property is its own change listener: both constructors register it, and clone registers the
 * copy, so vetoing and syncing run on every value change.
 */
public class SubFlowProperty extends StringProperty implements PropertyChangeListener, MetaData
{
	/**
	 * Offered as the single extra choice through getAdditions.
	 */
	public static final String NONE = UI.LABEL_NONE2;
	public static final String EXCEPTION_HANDLER_PREFIX = "@$@system@$@";

	/**
	 * The next three names are XML attribute names that setup reads.
	 */
	private static final String A_PARAM = "param";
	private static final String A_ALLOW_RECURSIVE = "allowRecursive";
	private static final String A_STREAM = "stream";

	public static final String PROPERTY_TYPE = "subflow";
	
	@Override
	public String getType() { return PROPERTY_TYPE; }

	/**
	 * Only setRelatedFlow assigns this, so observer listeners are always detached from the old
	 * flow before they are attached to the new one.
	 */
	private Flow _relatedFlow = null;
	private RelatedFlowObserver _flowObserver = null;

	/**
	 * Maps a variable id to the category item that shows it. It is null until a flow is related
	 * while a param property exists. replaceParam refills it in place so the observer keeps
	 * finding current items.
	 */
	private Map _fieldMap = null;
	/**
	 * Set only while the observer writes a renamed flow name into this property. Both listener
	 * methods then return at once, so no recursion check and no rebuild run.
	 */
	private boolean _bSkip = false;
	
	/**
	 * Read from setup. Only when it is true does getConnector return a connector, which enables
	 * stream syncing.
	 */
	private boolean _bStream = false;
	/**
	 * Name of the owner's additional property that holds the parameter list. When it is null, all
	 * parameter handling is disabled.
	 */
	private String _param = null;
	private boolean _bAllowRecursive = false;
	
	static {
		// Runs once at class load, so the editor cache can create the editor and renderer for the
		// subflow type.
		EditorCache.getInstance().registerEditor(PROPERTY_TYPE, SubFlowPropertyEditor.class);
		EditorCache.getInstance().registerRenderer(PROPERTY_TYPE, SubFlowPropertyRenderer.class);
	}
	
	public SubFlowProperty(PropertyHolder owner, String name)
	{
		super(owner, name);
		addPropertyChangeListener(this);
	}

	public SubFlowProperty(String name)
	{
		super(name);
		addPropertyChangeListener(this);
	}
	
	public Object[] getAdditions() { return new Object[] { NONE }; }

	@Override
	public void setup(Element el)
	{
		// The presence checks keep the defaults when an attribute is absent. Otherwise DOM
		// getAttribute would give an empty string, turning a missing param into "" instead of
		// null.
		if (el.getAttributeNode(A_PARAM) != null) {
			_param = el.getAttribute(A_PARAM);
		}
		if (el.getAttributeNode(A_ALLOW_RECURSIVE) != null) {
			_bAllowRecursive = Boolean.valueOf(el.getAttribute(A_ALLOW_RECURSIVE));
		}
		if (el.getAttributeNode(A_STREAM) != null) {
			_bStream = Boolean.valueOf(el.getAttribute(A_STREAM));
		}
	}
	
	@Override
	public Object clone()
	{
		// Copied flow links are cleared before setRelatedFlow, because that method does nothing
		// when the flow equals the current one. The copy therefore gets its own observer instead
		// of sharing one that writes into the original.
		SubFlowProperty ret = (SubFlowProperty)super.clone();
		ret.addPropertyChangeListener(ret);

		ret._relatedFlow = null;
		ret._flowObserver = null;
		ret._fieldMap = null;
		
		if (_relatedFlow != null) {
			ret.setRelatedFlow(_relatedFlow);
		}
		return ret;
	}

	/**
	 * When _bStream is true, the owner must be a Component, or the cast fails.
	 */
	public ComponentOutputConnector getConnector()
	{
		if (_bStream) {
			Component c = (Component)getOwner();
			return (ComponentOutputConnector)c.getDefaultOutputConnector();
		}
		return null;
	}

	/**
	 * Reattaches only when the flow actually changes. The name listener is always added; the
	 * variable listener and field map are added only while a param property exists.
	 */
	public void setRelatedFlow(Flow flow)
	{
		if (flow != _relatedFlow) {
			if (_relatedFlow != null) {
				_relatedFlow.getNameProperty().removePropertyChangeListener(_flowObserver);
				if (getParamProperty() != null) {
					_relatedFlow.getFlowVariables().removeFieldDefinitionListener(_flowObserver);
				}
				_flowObserver = null;
				_fieldMap = null;
			}
			if (flow != null) {
				_flowObserver = new RelatedFlowObserver();
				flow.getNameProperty().addPropertyChangeListener(_flowObserver);
				if (getParamProperty() != null) {
					flow.getFlowVariables().addFieldDefinitionListener(_flowObserver);
					initFieldMap(flow.getFlowVariables());
				}
			}
			_relatedFlow = flow;
		}
	}
	
	public Flow getRelatedFlow()
	{
		return _relatedFlow;
	}

	public String getParamPropertyName()
	{
		return _param;
	}
	
	/**
	 * The event argument is not used. Owners that are neither BaseObject nor BaseHolder count as
	 * not loading.
	 */
	private boolean isLoading(PropertyChangeEvent e)
	{
		if (getOwner() instanceof BaseObject) {
			return ((BaseObject)getOwner()).isLoading();
		} else if (getOwner() instanceof BaseHolder) {
			return ((BaseHolder)getOwner()).isLoading();
		}
		return false;
	}
	
	/**
	 * Vetoes a value that names the flow currently being edited, unless recursion is allowed. Null
	 * values, loading and observer writes skip the check. For example, with current flow Main,
	 * "Main" is vetoed, while "Lib\tMain" passes because the strings differ.
	 */
	public void propertyChanging(PropertyChangeEvent e) throws PropertyChangeVetoException
	{
		if (_bSkip) return;
		if (e.getNewValue() == null) return;
		if (isLoading(e)) return;
		
		String flowname = e.getNewValue().toString();
		//check for a recursive call
		Application app = Application.getInstance();
		if (app == null) return;
		
		FlowContext fc = ContextUtil.getFlowContext(app.getCurrentContext());
		if (!_bAllowRecursive && fc != null 
			&& fc.getFlow().getName().equals(flowname)) {

			//can't call self flow.
			MessageDialog.showError(
					2259, 
					UI.LABEL_FLOW, flowname);
			throw new PropertyChangeVetoException();
		}
	}

	public void propertyChanged(PropertyChangeEvent e)
	{
		if (_bSkip) return;
		if (isLoading(e)) return;
		
		// While an undo or redo is replaying edits, the parameter and stream edits below are not
		// built again.
		UndoManager um = UndoManager.getCurrentUndoManager();
		if (um != null && um.inProcess()) {
			// skip while an undo/redo is in process
			return;
		}
		
		Application app = Application.getInstance();
		if (app == null) return;
		
		Context context = app.getCurrentContext();
		String flowname = getValueAsString();
		if (flowname == null) {
			setRelatedFlow(null);
			replaceParam(null, false);
		} else {
			// A tab marks a flow in another project. That flow is still resolved to sync
			// parameters and stream, but it is not observed, so its renames are not tracked.
			int idx = flowname.indexOf('\t');
			try {
				Flow flow = getRelatedFlow(context, flowname);
				if (idx == -1) {
					setRelatedFlow(flow);
				} else {
					setRelatedFlow(null);
				}
				if (flow != null) {
					if (_param != null) {
						// Attaching the edits to the event lets undoing the value change also undo
						// the parameter and stream rebuild.
						e.addUndo(replaceParam(flow.getFlowVariables(), false));
					}
					
					ComponentOutputConnector con = getConnector();
					if (con != null && !con.isStreamPassThrough()) {
						e.addUndo(replaceStream(flow.getOutputStream()));
					}
				}
			} catch (IOException ex) {
				MessageDialog.showError(ex.getMessage());
			} catch (ParseException ex) {
				MessageDialog.showError(ex.getMessage());
			}
		}
	}
	
	/**
	 * Returns null when no param name is set or the owner is not a BaseObject. Otherwise the named
	 * additional property is cast to CategoryProperty.
	 */
	public CategoryProperty getParamProperty()
	{
		if (_param == null) return null;
		if (!(getOwner() instanceof BaseObject)) return null;
		BaseObject obj = (BaseObject)getOwner();
		return (CategoryProperty)obj.getAdditionalProperty(_param);
	}
	
	/**
	 * Variables whose access specifier is not 1 are skipped, the same filter replaceParam uses, so
	 * the map covers exactly the listed items. Each such variable is asserted to already have an
	 * item keyed by its name.
	 */
	private void initFieldMap(VariableDefinition vd)
	{
		CategoryProperty paramProp = getParamProperty();
		if (paramProp == null) return;
		
		_fieldMap = new HashMap();
		
		for (int i=0;i<vd.size();i++) {
			Variable v = (Variable)vd.getField(i);
			if (v.getAccessSpecifier() != 1) continue;
			
			String name = v.getName();
			String type = v.getType().toString();
			
			CategoryItem item = paramProp.getItemByKey(v.getName());
			assert(item != null);
			_fieldMap.put(v.getId(), item);
		}
	}
	
	/**
	 * Rebuilds the parameter list from the variables and returns the edit, or null if nothing was
	 * set. A null vd yields an empty list. Example: the old items are A with Default "x", and B.
	 * The flow has B, A, and C with default 5. The new list is B, then A keeping "x", then C with
	 * "5".
	 */
	public UndoableEdit replaceParam(VariableDefinition vd, boolean bConfirm)
	{
		CategoryProperty paramProp = getParamProperty();
		if (paramProp == null) return null;
		
		List confirmList = (bConfirm) ? new ArrayList() : null;
		List oldList = paramProp.getItemList();
		List newList = new ArrayList();
		Map newFieldMap = new HashMap();
		if (vd != null) {
			for (int i=0;i<vd.size();i++) {
				Variable v = (Variable)vd.getField(i);
				if (v.getAccessSpecifier() != 1) continue;
				
				String name = v.getName();
				String type = v.getType().toString();
				
				CategoryItem item = paramProp.createNewItem();
				item.setValue("Name", name);
				item.setValue("Type", type);

				// Items are matched by name, so a renamed variable loses its old default and takes
				// the flow's default.
				CategoryItem oldItem = paramProp.getItemByKey(name);
				if (oldItem != null) {
					Object oldValue, newValue;
					//리스트의 순서가 바뀐경우 기존값을 그대로 사용
					oldValue = oldItem.getValue("Default");
					item.setValue("Default", oldValue);
					// With bConfirm, if A's flow default is "y" while "x" is kept, A is queued for
					// the dialog.
					if (bConfirm) {
						newValue = (v.getDefaultValue() == null) ? 
								null : v.getDefaultValue().toString();
						if (newValue != null 
							&& !newValue.equals(oldValue)) {
							//initial value changed
							confirmList.add(new ParamConfirmInfo(item, newValue));
						}
					}
				} else if (v.getDefaultValue() != null) {
					item.setValue("Default", v.getDefaultValue().toString());
				}
				newList.add(item);
				
				newFieldMap.put(v.getId(), item);
			}
		}
		
		// Cancelling returns null before anything is set, leaving the current list untouched. On
		// OK, the defaults the user ticked are written into the new items before they are
		// installed.
		if (bConfirm && confirmList.size() > 0) {
			ParamConfirmDialog dlg = new ParamConfirmDialog(confirmList);
			try {
				dlg.setVisible(true);
				if (!dlg.isOK()) return null;
				dlg.applyNewValue();
			} finally {
				dlg.dispose();
			}
		}
		// When the rebuilt list equals the current one, nothing is set, the field map is left as
		// it is, and null is returned.
		if (oldList.equals(newList)) return null;
		UndoableEdit undo = paramProp.setItemList(newList);
		if (_fieldMap != null) {
			// The map must point at the new items, since the old ones have been replaced.
			_fieldMap.clear();
			_fieldMap.putAll(newFieldMap);
		}
		return undo;
	}

	/**
	 * Acts only on a connector that does not pass the stream through. A null source resets the
	 * stream type to -1 and turns on PassStream. A comparison result of 1 needs no change. Any
	 * other result imports the source definition.
	 */
	public UndoableEdit replaceStream(StreamDefinition src)
	{
		ComponentOutputConnector con = getConnector();
		if (con != null && !con.isStreamPassThrough()) {
			StreamDefinition dest = con.getStreamDefinition();
			if (src == null) {
				UndoableEdit undo = dest.setStreamType(-1);
				//no source stream: turn on stream pass-through
				Component c = (Component)getOwner();
				Property streamPassThroughProp = 
					c.getProperty("PassStream");
				if (streamPassThroughProp != null) {
					try {
						UndoableEdit undo2 = 
							streamPassThroughProp.setValue(Boolean.TRUE);
						if (undo == null) {
							if (undo2 != null) {
								undo = undo2;
							}
						} else if (undo2 != null) {
							// Combining both edits makes one undo revert the stream type and the
							// PassStream flag together.
							CompoundEdit ce = new CompoundEdit();
							ce.addEdit(undo);
							ce.addEdit(undo2);
							ce.end();
							undo = ce;
						}
					} catch (PropertyException e) {}
				}
				return undo;
			} else if (
					ComponentUtil.compareStreamDefinition(src, dest) == 1) {
				return null;
			} else {
				return dest.importStreamDefinition(src);
			}
		}
		return null;
	}

	/**
	 * Watches the related flow. Name changes are mirrored into this property's value, and variable
	 * changes are mirrored into the parameter items.
	 */
	private class RelatedFlowObserver implements PropertyChangeListener, FieldDefinitionListener
	{
		public void propertyChanging(PropertyChangeEvent e)
		{
		}
		
		public void propertyChanged(PropertyChangeEvent e)
		{
			// Set before setValue so this property's own listener ignores the write. It is cleared
			// in finally even if setValue throws.
			_bSkip = true;
			try {
				setValue(e.getNewValue());
			} catch (PropertyException ex) {
				ex.printStackTrace();
				return;
			} finally {
				_bSkip = false;
			}
		}

		/**
		 * Id 1 updates an item's Name and id 2 its Type. Id 32 fills Default only when it is
		 * empty, and the listed ids rebuild the whole list unless the series type is 2. _fieldMap
		 * is non-null here because setRelatedFlow adds this listener and builds the map under the
		 * same param-property check.
		 */
		@Override
		public void fieldChanged(FieldDefinitionEvent e)
		{
			assert getParamProperty() != null;

			switch (e.getId()) {
			case 1:
				{
					Variable v = (Variable)e.getField();
					CategoryItem item = (CategoryItem)_fieldMap.get(v.getId());
					if (item != null) {
						item.setValue("Name", v.getName());
					}
				}
				break;
			case 2:
				{
					Variable v = (Variable)e.getField();
					CategoryItem item = (CategoryItem)_fieldMap.get(v.getId());
					if (item != null) {
						item.setValue("Type", v.getType().toString());
					}
				}
				break;
			case 32:
				{
					/*
					 * should deal with parameter->variable edit.
					 * and should not disturb FlowProperty->FlowVariable edit.
					 */
					Variable v = (Variable)e.getField();
					Value def = v.getDefaultValue();
					if (def != null) {
						CategoryItem item = (CategoryItem)_fieldMap.get(v.getId());
						// Only an empty Default is filled, so a value already set in the parameter
						// survives a change to the variable's initial value.
						if (item != null && item.getValue("Default") == null) {
							item.setValue("Default", def.toString());
						}
					}
				}
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 9:
			case 31:
				// The rebuild edit is returned to no one, so it is not recorded for undo here.
				if (e.getSeriesType() != 2) {
					replaceParam(
						(VariableDefinition)e.getFieldDefinition(), false);
				}
				break;
			}
		}
	}
	
	/**
	 * Returns null for a null context or an empty name. For "Lib\tMain", it looks up project Lib
	 * and then flow Main. An inactive project is loaded from its file path and added to the
	 * manager. It is made read-only when the file lock fails. This lookup can therefore open
	 * projects as a side effect.
	 */
	public Flow getRelatedFlow(Context context, String flowname)
		throws IOException, ParseException
	{
		if (context == null || flowname == null || flowname.length() == 0) {
			return null;
		}
		
		int idx;
		Project project = null;
		
		idx = flowname.indexOf('\t');
		if (idx != -1) {
			//other project's file
			String pn = flowname.substring(0, idx);
			flowname = flowname.substring(idx + 1);
			ProjectManager pm = context.getRootContext().getProjectManager();
			if (pm == null) return null;
			project = pm.getActiveProject(pn);
			if (project == null) {
				String filepath = pm.getProjectFilePath(pn);
				if (filepath == null) {
					return null;
				}
				boolean bEditable = context.getRootContext().lockFile(filepath);
				project = pm.loadProject(filepath);
				if (project == null) return null;
				pm.addProject(project);
				project.getContext().setReadOnly(!bEditable);
			}
		} else {
			ProjectContext pc = ContextUtil.getProjectContext(context);
			if (pc == null) return null;
			project = pc.getProject();
		}
		// project is non-null here, because every branch that could leave it null has already
		// returned.
		return project.getFlow(flowname);
	}
	
	/*****************************************************************************
	 * Inner classes
	 ****************************************************************************/
	private static class ParamConfirmInfo
	{
		/**
		 * Starts false, so no new default is applied unless the user ticks its row.
		 */
		public boolean bChange = false;
		public CategoryItem newItem;
		public Object newValue;
		
		public ParamConfirmInfo(CategoryItem newItem, Object newValue)
		{
			this.newItem = newItem;
			this.newValue = newValue;
		}
	}
	
	/**
	 * Modal, so setVisible in replaceParam blocks until the user closes it.
	 */
	private static class ParamConfirmDialog extends JDialog
	{
		private DialogCloser _closer;
		private ParamConfirmModel _model;
		
		public ParamConfirmDialog(List confirmList)
		{
			super(Application.getInstance().getMainFrame(), 
					UI.LABEL_CHANGE_PARAMETER, true);
			
			// define panels
			SpringLayout layout = new SpringLayout();
			JPanel pnlHead = new JPanel(layout);
			JLabel lblHead = new JLabel(UI.CONFIRM_CHANGE_PARAMETER);
			final JButton btnSelect = new JButton(UI.LABEL_SELECT_ALL);
			btnSelect.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The button's current label decides the action: "select all" ticks every row,
					// then the label switches to "clear all", and the reverse.
					boolean b = btnSelect.getText().equals(UI.LABEL_SELECT_ALL);
					_model.selectAll(b);
					btnSelect.setText(
						(b) ? UI.LABEL_CLEAR_ALL : UI.LABEL_SELECT_ALL);
				}
			});
			pnlHead.add(lblHead);
			pnlHead.add(btnSelect);
			SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, pnlHead, 
					new java.awt.Component[] { lblHead }, 
					5, 5, 5);
			SpringLayoutUtil.makeLine(layout, pnlHead, pnlHead, lblHead, 
					new java.awt.Component[] { btnSelect }, 
					5, 5, 5);
			layout.putConstraint(SpringLayout.SOUTH, pnlHead, 5, 
					SpringLayout.SOUTH, btnSelect);
			
			_model = new ParamConfirmModel(confirmList);
			JTable table = new JTable(_model);
			table.getTableHeader().setReorderingAllowed(false);
			TableColumnModel cm = table.getColumnModel();
			// The select and type columns get a fixed width of their header label's preferred
			// width plus 40 pixels.
			int w = new JLabel(UI.LABEL_SELECT).getPreferredSize().width + 40;
			cm.getColumn(0).setMinWidth(w);
			cm.getColumn(0).setMaxWidth(w);
			w = new JLabel(UI.LABEL_TYPE).getPreferredSize().width + 40;
			cm.getColumn(2).setMinWidth(w);
			cm.getColumn(2).setMaxWidth(w);
			
			_closer = new DialogCloser(this, true, true);
			getContentPane().add(pnlHead, BorderLayout.NORTH);
			getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
			getContentPane().add(_closer, BorderLayout.SOUTH);
			
			pack();
			setLocationRelativeTo(getParent());
		}
		
		public boolean isOK()
		{
			return _closer.isOK();
		}
		
		/**
		 * Writes the flow's default into each ticked item's Default. Unticked items keep the old
		 * value.
		 */
		public void applyNewValue()
		{
			List list = _model.getList();
			for (int i=0;i<list.size();i++) {
				ParamConfirmInfo info = (ParamConfirmInfo)list.get(i);
				if (info.bChange) {
					info.newItem.setValue("Default", info.newValue);
				}
			}
		}
	}
	
	private static class ParamConfirmModel extends AbstractTableModel
	{
		/**
		 * Column order here must match the indices used in getColumnClass, getValueAt and the
		 * width settings in the dialog.
		 */
		private static final String[] COLUMN_NAMES = new String[] {
			UI.LABEL_SELECT,
			UI.LABEL_NAME,
			UI.LABEL_TYPE,
			UI.LABEL_CURRENT_PARAMETER,
			UI.LABEL_FLOWVAR_INITIAL,
		};
		
		private List _list;
		public ParamConfirmModel(List list)
		{
			_list = list;
		}
		
		@Override public int getColumnCount() { return 5; }
		public List getList() { return _list; }
		public void selectAll(boolean b)
		{
			for (int i=0;i<_list.size();i++) {
				ParamConfirmInfo info = (ParamConfirmInfo)_list.get(i);
				info.bChange = b;
			}
			fireTableDataChanged();
		}
		
		@Override public Class getColumnClass(int col)
		{
			switch (col) {
			case 0: return Boolean.class;
			case 1: return String.class;
			case 2: return String.class;
			case 3: return String.class;
			case 4: return String.class;
			default: return super.getColumnClass(col);
			}
		}
		
		@Override
		public int getRowCount()
		{
			return _list.size();
		}
	
		@Override
		public String getColumnName(int column)
		{
			return COLUMN_NAMES[column];
		}
	
		@Override
		public Object getValueAt(int row, int column)
		{
			// Rows past the end give null instead of an index error.
			if (row >= _list.size()) return null;
			ParamConfirmInfo info = (ParamConfirmInfo)_list.get(row);
			Object ret = null;
			switch (column) {
			case 0: ret = (Object)info.bChange; break;
			case 1: ret = info.newItem.getValue("Name"); break;
			case 2: ret = info.newItem.getValue("Type"); break;
			case 3: ret = info.newItem.getValue("Default"); break;
			case 4: ret = info.newValue; break;
			}
			return ret;
		}
	
		@Override
		public boolean isCellEditable(int row, int col) { return col == 0; }
		
		@Override
		public void setValueAt(Object o, int row, int col)
		{
			if (col != 0) return;
			if (row >= _list.size()) return;
			ParamConfirmInfo info = (ParamConfirmInfo)_list.get(row);
			info.bChange = ((Boolean)o).booleanValue();
		}
	}	
}
