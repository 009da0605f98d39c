/*
 * Shows one stream definition as a panel, with a property inspector table on top and a scrollable
 * field table below, both bound to the same definition. The constructor registers the panel as a
 * field-definition listener, so when the definition's field layout is replaced the lower table
 * swaps its model. release() undoes that registration and detaches the undo manager. Fonts, undo
 * managers and editability go to both child tables, while stream-only settings go to the inspector
 * alone.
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
	private FieldEditor _fieldEditor;
	private StreamDefinition _streamDef;

	public StreamEditor(StreamDefinition sd)
	{
		this(sd, true);
	}

	public StreamEditor(StreamDefinition sd, boolean streamTypeEditable)
	{
		setLayout(new BorderLayout());
		setInheritsPopupMenu(true);

		//stream definition
		_streamDef = sd;
		_streamInspector = new StreamInspector(sd);
        // getStreamTableModel casts the inspector's model, so this relies on StreamInspector
        // building a StreamTableModel; any other model type throws ClassCastException here.
        getStreamTableModel().streamTypeEditable(streamTypeEditable);

        //field definition
		_fieldEditor = new FieldEditor();
		_fieldEditor.setStreamDefinition(sd);
        FieldDefinition fd = _streamDef.getFieldDefinition();
        // A missing or non-user-definable field definition leaves the field editor with whatever
        // model it was created with.
        if(fd != null && fd.isUserDefinable())
        {
            _fieldEditor.setModel(fd.getModel());
        }

        //組み立て
		JPanel pnlHead = new JPanel(new BorderLayout());
		// The header is added by hand because the inspector is not inside a JScrollPane, which is
		// what normally shows a JTable header.
		pnlHead.add(_streamInspector.getTableHeader(), "North");
		pnlHead.add(_streamInspector, "Center");

		JScrollPane sc = new JScrollPane(_fieldEditor);
		// The scroll pane also passes its own clicks to the field editor, so clicks on the area
		// not covered by table rows still reach it.
		sc.addMouseListener(_fieldEditor);

		add(pnlHead, "North");
		add(sc, "Center");

		// Until release() removes it, the definition keeps a reference to this panel and keeps
		// sending it field events.
		sd.addFieldDefinitionListener(this);
	}

	public Font getPropertyFont()
	{
		return _streamInspector.getFont();
	}

	public void setPropertyFont(Font f)
	{
		_streamInspector.setFont(f);
		_fieldEditor.setFont(f);
	}

	public StreamDefinition getStreamDefinition()
	{
		return _streamDef;
	}

	public void setPopupMenuAdapter(PopupMenuAdapter a)
	{
		// The adapter is attached to the panel and the inspector only; the field table does not
		// get it.
		addMouseListener(a);
		_streamInspector.addMouseListener(a);
	}

	public void requestFocus2()
	{
		_streamInspector.requestFocus();
	}

	public void setUndoManager(UndoManager um)
	{
		_streamInspector.setUndoManager(um);
		_fieldEditor.setUndoManager(um);
	}

    public void setEditable(boolean b)
    {
        _streamInspector.setEditable(b);
        _fieldEditor.setEditable(b);
    }

    public void setStreamEditable(boolean b)
    {
        // Only the inspector changes here; the field table keeps its editable state.
        _streamInspector.setEditable(b);
    }

    public void release()
    {
    	//リリース
        _streamDef.removeFieldDefinitionListener(this);
        // Passing null detaches both child tables from any undo manager.
        setUndoManager(null);
    }

	public boolean isEditable()
	{
		return _streamInspector.isEditable();
	}

	//レコード定義が変更された場合
	public void fieldChanged(FieldDefinitionEvent e)
    {
    	// Only event id 101 is handled. A user-definable new definition shows its own model; a
    	// null or non-definable one gets an empty DefaultTableModel, so fields from the old
    	// definition are not left on screen.
    	switch(e.getId())
        {
            case 101:
            {
                FieldDefinition fd = e.getNewFieldDefinition();
                if (fd != null && fd.isUserDefinable())
                {
                    _fieldEditor.setModel(fd.getModel());
                }
                else
                {
                    _fieldEditor.setModel(new DefaultTableModel());
                }
                break;
            }
        }
    }

    private StreamTableModel getStreamTableModel()
	{
		return (StreamTableModel)_streamInspector.getModel();
	}

	//編集モードを強制終了
	public void removeEditor()
	{
		// The editable property is cleared before the cell editor is removed.
		getStreamTableModel().setPropertyEditable(null);
		_streamInspector.removeEditor();
	}

    public FieldTableModel getFieldTableModel()
    {
        // Returns null while the empty DefaultTableModel from fieldChanged, or any model that is
        // not a FieldTableModel, is installed.
        if (_fieldEditor.getModel() instanceof FieldTableModel)
        {
	        return (FieldTableModel)_fieldEditor.getModel();
        }
        return null;
    }

	public boolean isExpand()
	{
		return getStreamTableModel().isExpand();
	}

	public void setExpand(boolean b)
	{
		getStreamTableModel().setExpand(b);
	}

}
