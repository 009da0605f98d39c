/*
 * Modal dialog that edits version-control properties in a component supplied by SVNProperties and
 * turns the edits into one SetProperty command. The constructor creates the editor component and
 * dispose hands it back to SVNProperties, so the two calls come in pairs. Closing through the
 * DialogCloser first stops any cell edit still in progress, so the typed value is in the table
 * before getSetProperty reads it.
 */
package com.pelvonia.asteria.flowbuilder2.vc;

import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.vc.command.SetProperty;
import com.pelvonia.gui.util.DialogCloser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * 버전관리 속성 설정 대화상자.
 *
 */
class SVNPropertiesDialog extends JDialog
{
	private DialogCloser _closer;
	/**
	 * Property names that existed before editing; they are compared with the edited rows to find
	 * removals.
	 */
	private List _propList;
	private SVNProperties _svnProps;
	private Component _editorComponent;
	
	
	/**
	 * 버전관리 속성 대화상자 생성
	 * 
	 * @param parent	부모 프레임 
	 * @param propList 	구 버전 속성 리스트
	 * @param svnProps	신 버전 속성 
	 */
	public SVNPropertiesDialog(JFrame parent, List propList, SVNProperties svnProps)
	{
		super(parent, UI.LABEL_EDIT_VC_PROPERTY, true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		_propList = propList;
		_svnProps = svnProps;		
		_editorComponent = _svnProps.createEditorComponent();
		
		_closer = new DialogCloser(this, true, true) {
			protected boolean canClose()
			{
				stopEditing(_editorComponent);
				return true;
			}
		};
		
		this.getContentPane().add(_editorComponent);
		this.getContentPane().add(_closer, BorderLayout.SOUTH);
		
		this.pack();
		// The fixed 320 by 200 size replaces the packed one.
		this.setSize(320, 200);
		this.setLocationRelativeTo(getParent());
	}
	
	public void dispose()
	{
		_svnProps.releaseEditorComponent(_editorComponent);
		super.dispose();
	}
	
	private void stopEditing(Component c)
	{
		if (c instanceof JScrollPane) {
			// The editor may be a table wrapped in a scroll pane; any other non-table component is
			// left alone.
			c = ((JScrollPane)c).getViewport().getView();
		}
		
		if (!(c instanceof JTable)) return;
		
		JTable table = (JTable)c;
		TableCellEditor editor = table.getCellEditor();		
		if (editor != null)
			editor.stopCellEditing();
	}
	
	public boolean isOK()
	{
		return _closer.isOK();
	}
	
	/**
	 * 신/구 버전관리 속성을 비교해서 변경된 부분을 버전관리 도구에 반영하기 위한
	 * SetProperty 커맨드 객체를 반환한다.
	 * 
	 * @return SetProperty
	 */
	public SetProperty getSetProperty()
	{
		SetProperty ret = new SetProperty();
		
		for (int i = 0; i < _svnProps.getRowCount(); i++)
		{
			CategoryItem item = _svnProps.getItem(i);
			String name = (String)item.getValue("name");
			String value = (String)item.getValue("value");
			ret.setProperty(name, value);
		}
		
		for (int i = 0; i < _propList.size(); i++)
		{
			String name = (String)_propList.get(i);
			// Names missing from the edited rows are set to null. Example: old names a and b with
			// edited rows a=1 and c=2 give a=1, c=2 and b=null.
			if (_svnProps.getItemByKey(name) == null)
				ret.setProperty(name, null);
		}
		
		return ret;
	}
}
