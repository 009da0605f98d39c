/*
 * Modal dialog for editing a mapper layer's name, condition, each-row flag and description;
 * getLayer returns a new Layer built from the fields. The condition field gets code completion
 * from the current flow for components, or from the function itself for composite functions.
 * Listeners keep OK enabled only while the name is non-empty, and each-row enabled only while a
 * condition is typed. doCanClose rejects a rename to a title already used by a tab in the owning
 * tabbed pane. Callers check isOK and then call getLayer after the dialog returns.
 */
package com.pelvonia.asteria.flowbuilder2.mapper;

import com.pelvonia.asteria.flowbuilder2.AppUtil;
import com.pelvonia.asteria.flowbuilder2.component.Component;
import com.pelvonia.asteria.flowbuilder2.dialog.MessageDialog;
import com.pelvonia.asteria.flowbuilder2.flow.Flow;
import com.pelvonia.asteria.flowbuilder2.funclib.CompositeFunction;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryItem;
import com.pelvonia.asteria.flowbuilder2.property.category.CategoryProperty;
import com.pelvonia.asteria.flowbuilder2.property.editor.CompositeFunctionCodeComplete;
import com.pelvonia.asteria.flowbuilder2.property.editor.FlowCodeComplete;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.gui.namedef.NameDef;
import com.pelvonia.gui.property.inspector.PropertyEditable;
import com.pelvonia.gui.util.CodeComplete;
import com.pelvonia.gui.util.DialogCloser;
import com.pelvonia.gui.util.SpringLayoutUtil;
import com.pelvonia.gui.util.TextHandler;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

class LayerDialog extends JDialog{
	
	private JTabbedPane _tab;
	private JTextField _txtName;
	private JTextField _txtCond;
	private JCheckBox _chkEachRow;
	private JTextArea _txtDesc;
	private DialogCloser _closer;
	/**
	 * Name on entry; leaving it unchanged skips the duplicate-tab check.
	 */
	private String _name;
	
	public LayerDialog(JTabbedPane tab, String title, Layer layer, PropertyEditable c){
		// The tab pane's window ancestor is cast to JFrame, so the pane must sit in a JFrame or in
		// no window when the dialog is built.
		super((JFrame)SwingUtilities.getWindowAncestor(tab), title, true);
		_tab = tab;
		_name = layer.getName();
		
		_txtName = new JTextField(20);
		_txtName.setText(_name);
		
		_chkEachRow = new JCheckBox(UI.LABEL_LAYER_EACHROW, layer.isEachRow());
		
		_txtCond = new JTextField(20);
		// With no condition, each-row starts disabled, matching the listener below that enables it
		// only for non-empty conditions.
		if(layer.getCondition() != null)
			_txtCond.setText(layer.getCondition());
		else
			_chkEachRow.setEnabled(false);
		setupCodeComplete(_txtCond, c);
		
		// For composite functions each-row is never enabled, since the condition listener below is
		// also skipped for them.
		if(c instanceof CompositeFunction)
			_chkEachRow.setEnabled(false);
		
		_txtDesc = new JTextArea(5, 20);
		_txtDesc.setWrapStyleWord(true);
		if(layer.getDescription() != null)
			_txtDesc.setText(layer.getDescription());
		
		SpringLayout springLayout = new SpringLayout();
		JPanel pnlHead = new JPanel(springLayout);
		pnlHead.add(new JLabel(UI.LAYER_NAME));
		pnlHead.add(_txtName);
		
		pnlHead.add(new JLabel(UI.LABEL_CONDITION));
		pnlHead.add(_txtCond);
		
		pnlHead.add(new JLabel());
		pnlHead.add(_chkEachRow);

		SpringLayoutUtil.makeCompactGrid(springLayout, pnlHead,
                                     3, 2,	//rows, cols
                                     15, 15, //initX, initY
                                     15, 5);//xPad, yPad
									 
		JScrollPane scDesc = new JScrollPane(_txtDesc);
		scDesc.setBorder(new TitledBorder(UI.LABEL_DESCRIPTION));
		
		// OK closes the dialog only when doCanClose accepts the name.
		_closer = new DialogCloser(this, true, true){
			protected boolean canClose(){
				return LayerDialog.this.doCanClose();
			}
		};
		getContentPane().add(pnlHead, BorderLayout.NORTH);
		getContentPane().add(scDesc, BorderLayout.CENTER);
		getContentPane().add(_closer, BorderLayout.SOUTH);
		
		final JButton okButton = _closer.getOKButton();
		
		// Clearing the name disables OK, which also makes isEditable report false.
		_txtName.getDocument().addDocumentListener(new TextHandler(){
			public void textChanged(String s){
				okButton.setEnabled((s != null && s.length() > 0));
			}
		});

		if(!(c instanceof CompositeFunction)){
			_txtCond.getDocument().addDocumentListener(new TextHandler(){
				public void textChanged(String s){
					_chkEachRow.setEnabled((s != null && s.length() > 0));
				}
			});
		}

		pack();
		setLocationRelativeTo(getParent());
	}

	/**
	 * Passing false disables each-row as well, but passing true never re-enables a box that is
	 * already disabled.
	 */
	public void setConditionEnabled(boolean b){
		_txtCond.setEnabled(b);
		
		String cond = _txtCond.getText();
		if(_chkEachRow.isEnabled()){
			_chkEachRow.setEnabled((cond != null && cond.length() > 0 && b));
		}
	}
	
	public boolean isConditionEnabled(){
		return _txtCond.isEnabled();
	}
	
	public boolean isOK(){
		return _closer.isOK();
	}

	/**
	 * Example: renaming layer "A" to "B" while a tab titled "B" exists shows message 2005 and
	 * keeps the dialog open, whereas keeping "A" always passes.
	 */
	private boolean doCanClose(){
		String name = _txtName.getText();
		
		if(_name.equals(name))
			return true;
		
		if(_tab.indexOfTab(name) != -1){
			MessageDialog.showError(2005, name);
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Empty condition and description stay unset rather than being stored as "". Each-row is read
	 * from the checkbox selection even when the box is disabled.
	 */
	public Layer getLayer(){
		String name = _txtName.getText();
		Layer result = new Layer(name);
		
		String cond = _txtCond.getText();
		if(cond != null && cond.length() > 0){
			result.setCondition(cond);
		}
		
		result.setEachRow(_chkEachRow.isSelected());
		
		String desc = _txtDesc.getText();
		if(desc != null && desc.length() > 0){
			result.setDescription(desc);
		}
		
		return result;
	}

	/**
	 * For a component with a current flow, completion uses FlowCodeComplete set up for that
	 * component, plus a "local" group with one entry per row of its "Variables" property. A
	 * composite function uses its own provider instead. In every other case no completion is
	 * attached.
	 */
	private void setupCodeComplete(JTextField textfield, PropertyEditable pe){
		Flow flow = AppUtil.getCurrentFlow();
		if(flow != null && (pe instanceof Component)){
			Component c = (Component)pe;
			FlowCodeComplete fcc = new FlowCodeComplete(flow);
			if(c != null){
				fcc.setupComponent(c, true);
				
				//ローカル変数追加
				CategoryProperty prop =
					(CategoryProperty)c.getAdditionalProperty("Variables");
				if(prop != null){
					NameDef[] vars = new NameDef[prop.getRowCount()];
					for(int i=0;i<prop.getRowCount();i++){
						CategoryItem ci = prop.getItem(i);
						vars[i] = new NameDef(ci.getName());
					}
					fcc.addItem("local", vars);
				}
			}
			new CodeComplete(textfield, fcc);
		}else if(pe instanceof CompositeFunction){
			CompositeFunction c = (CompositeFunction)pe;
			CompositeFunctionCodeComplete cfcc = new CompositeFunctionCodeComplete(c);
			new CodeComplete(textfield, cfcc);
		}
	}
	
	/**
	 * Read-only mode also disables OK, and isEditable reads that button state back.
	 */
	public void setEditable(boolean b){
		_txtName.setEditable(b);
		_txtCond.setEditable(b);
		_chkEachRow.setEnabled(b);
		_txtDesc.setEditable(b);
		_closer.getOKButton().setEnabled(b);
	}
	
	public boolean isEditable(){
		return _closer.getOKButton().isEnabled();
	}
}
