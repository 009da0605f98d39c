/*
 * Builds a panel that edits one StreamDefinition: a StreamInspector table of stream properties
 * sits at the top with its header, and a scrollable FieldEditor for the field rows fills the rest.
 * The panel registers itself as a field-definition listener on the stream. When the stream's field
 * definition is replaced, fieldChanged swaps the field editor's model. release() undoes that
 * registration and removes the undo manager from both child editors.
 */
package com.pelvonia.asteria.flowbuilder2.stream;

import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionEvent;
import com.pelvonia.asteria.flowbuilder2.event.FieldDefinitionListener;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldDefinition;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldEditor;
import com.pelvonia.asteria.flowbuilder2.stream.field.FieldTableModel;
import com.pelvonia.gui.undo.UndoManager;
import com.pelvonia.swing.menu.PopupMenuAdapter;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

public class StreamEditor extends JPanel implements FieldDefinitionListener
{
	private StreamInspector _streamInspector;
	private FieldEditor     _fieldEditor;
	private StreamDefinition _streamDef;

	public StreamEditor(StreamDefinition streamDef)
	{
		this(streamDef, true);
	}

	public StreamEditor(StreamDefinition streamDef, boolean streamTypeEditable)
	{
		this.setLayout(new BorderLayout());
		this.setInheritsPopupMenu(true);
		_streamDef = streamDef;
		_streamInspector = new StreamInspector(streamDef);
		// The inspector's model is the StreamTableModel that StreamInspector creates, so this call
		// must come after the inspector is built. The flag decides whether the stream-type row can
		// be changed.
		this.getStreamTableModel().streamTypeEditable(streamTypeEditable);
		_fieldEditor = new FieldEditor();
		_fieldEditor.setStreamDefinition(streamDef);

		// ヘッダ部設定
		FieldDefinition fd = _streamDef.getFieldDefinition();
		// At construction only a user-definable field definition installs its model; otherwise the
		// FieldEditor keeps the model it starts with, while fieldChanged would install an empty
		// DefaultTableModel.
		if( fd != null )
		{
			if( fd.isUserDefinable() )
			{
				_fieldEditor.setModel(fd.getModel());
			}
		}

		JPanel pnlHead = new JPanel(new BorderLayout());
		// The header is added by hand because the inspector is not placed in a JScrollPane, which
		// would otherwise show a JTable's header.
		pnlHead.add(_streamInspector.getTableHeader(),
					BorderLayout.NORTH);
		pnlHead.add(_streamInspector, BorderLayout.CENTER);

		JScrollPane scrollPane = new JScrollPane(_fieldEditor);
		// The FieldEditor also listens on the scroll pane, so clicks on scroll-pane area not
		// covered by the table reach it.
		scrollPane.addMouseListener(_fieldEditor);

		this.add(pnlHead, BorderLayout.NORTH);
		this.add(scrollPane, BorderLayout.CENTER);

		// Registered last, after both editors exist, because fieldChanged replaces the field
		// editor's model.
		streamDef.addFieldDefinitionListener(this);
	}

	public Font getPropertyFont()
	{
		return _streamInspector.getFont();
	}

	public void setPropertyFont(Font font)
	{
		_streamInspector.setFont(font);
		_fieldEditor.setFont(font);
	}

	public StreamDefinition getStreamDefinition()
	{
		return _streamDef;
	}

	/***
	 * 拡張ポップアップメニューを設定する
	 *
	 * @param adapter <code>PopupMenuAdapter</code>
	 */
	public void setPopupMenuAdapter(PopupMenuAdapter adapter)
	{
		// The adapter is attached to the panel and the inspector, but not to the field editor.
		this.addMouseListener(adapter);
		_streamInspector.addMouseListener(adapter);
	}

	public void requestFocus2()
	{
		_streamInspector.requestFocus();
	}

	public void setUndoManager(UndoManager undoManager)
	{
		_streamInspector.setUndoManager(undoManager);
		_fieldEditor.setUndoManager(undoManager);
	}

	public void setEditable(boolean editable)
	{
		_streamInspector.setEditable(editable);
		_fieldEditor.setEditable(editable);
	}

	/**
	 * Changes only the stream property table; the field editor keeps its own editable state.
	 */
	public void setStreamEditable(boolean editable)
	{
		_streamInspector.setEditable(editable);
	}

	public void release()
	{
		_streamDef.removeFieldDefinitionListener(this);
		// Goes through setUndoManager so both child editors drop their undo manager.
		this.setUndoManager(null);
	}

	public boolean isEditable()
	{
		// Reports only the inspector's state, so after setStreamEditable it can differ from the
		// field editor's state.
		return _streamInspector.isEditable();
	}

	// stream definition のフィールド定義が差し替えられた場合に発生する
	public void fieldChanged(FieldDefinitionEvent event)
	{
		// Only events with this id react; any other id leaves the model as is. A new definition
		// that is null or not user-definable gets an empty DefaultTableModel, which clears the
		// field table.
		if( event.getId() == 101 )
		{
			FieldDefinition fd = event.getNewFieldDefinition();
			if( fd != null )
			{
				if( fd.isUserDefinable() )
				{
					_fieldEditor.setModel(fd.getModel());
				}
				else
				{
					_fieldEditor.setModel(new DefaultTableModel());
				}
			}
			else
			{
				_fieldEditor.setModel(new DefaultTableModel());
			}
		}
	}

	private StreamTableModel getStreamTableModel()
	{
		return (StreamTableModel)_streamInspector.getModel();
	}

	public FieldTableModel getFieldTableModel()
	{
		// Returns null while the field editor holds a plain model, such as the empty
		// DefaultTableModel set by fieldChanged.
		if( _fieldEditor.getModel() instanceof FieldTableModel )
			return (FieldTableModel)_fieldEditor.getModel();
		else
			return null;
	}

	public boolean isExpand()
	{
		// The expansion state lives in the StreamTableModel, which the inspector's click handler
		// also toggles.
		return getStreamTableModel().isExpand();
	}

	public void setExpand(boolean expand)
	{
		getStreamTableModel().setExpand(expand);
	}
}
