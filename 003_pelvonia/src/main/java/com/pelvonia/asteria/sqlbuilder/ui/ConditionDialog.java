/*
 * Modal dialog that edits one condition on a column as a literal comparison, a comparison with a
 * named parameter, or free text. When a column is given, radio buttons pick the kind and show the
 * matching panel; each panel's edits rewrite the shared text area with a preview, and that area is
 * enabled only in free-text mode. Without a column only the text area and the closing buttons
 * appear. getCondition builds a new condition of the chosen kind from the current widgets, and
 * isOK delegates to the DialogCloser.
 */
package com.pelvonia.asteria.sqlbuilder.ui;

import com.pelvonia.asteria.sqlbuilder.model.Column;
import com.pelvonia.asteria.sqlbuilder.model.ColumnCondition;
import com.pelvonia.asteria.sqlbuilder.model.Condition;
import com.pelvonia.asteria.sqlbuilder.model.FreeFormatCondition;
import com.pelvonia.asteria.sqlbuilder.model.LiteralCondition;
import com.pelvonia.asteria.sqlbuilder.model.ParamCondition;
import com.pelvonia.asteria.sqlbuilder.model.SQLBuilder;
import com.pelvonia.asteria.sqlbuilder.model.Table;
import com.pelvonia.asteria.sqlbuilder.resource.Resource;
import com.pelvonia.gui.util.DialogCloser;
import com.pelvonia.gui.util.GuiUtil;
import com.pelvonia.gui.util.TextHandler;
import com.jidesoft.swing.JideBoxLayout;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ConditionDialog extends JDialog
{
	/**
	 * Shared by both panels; strToOp turns the selected string back into an operator when a
	 * condition is built.
	 */
	private static final String[] OP_ARRAY = { "=", ">", ">=", "<", "<=", "LIKE",	"<>", };
	private static final int KIND_LITERAL   = 1;
	private static final int KIND_PARAM     = 2;
	private static final int KIND_FREE      = 3;
	
	/**
	 * Any condition that is neither literal nor parameter maps to free text, and null gives def.
	 */
	private static int condToKind(Condition cond, int def)
	{
		if(cond == null)
			return def;
		if(cond instanceof LiteralCondition)
			return KIND_LITERAL;
		if(cond instanceof ParamCondition)
			return KIND_PARAM;
		return KIND_FREE;
	}
	
	private SQLBuilder _builder;
	private Column _column;
	private JTextArea _text;
	private LiteralPanel _pnlLiteral;
	private ParamPanel _pnlParam;
	private DialogCloser _closer;
	/**
	 * Stays free text when no column is given, because the radio buttons are built only for a
	 * column.
	 */
	private int _kind = KIND_FREE;
	
	public ConditionDialog(JDialog owner, SQLBuilder builder, Column col, Condition cond)
	{
		super(owner, Resource.getString("ConditionDialog.TITLE"), true);
		_builder = builder;
		_column = col;
		
		getContentPane().setLayout(new JideBoxLayout(getContentPane(), JideBoxLayout.Y_AXIS));
		
		_text = new JTextArea(10, 40);
		_text.setWrapStyleWord(true);
		
		if(col != null)
		{
			// A new condition on a column starts in literal mode.
			_kind = condToKind(cond, KIND_LITERAL);
			
			JPanel pnlKind = new JPanel(new FlowLayout(FlowLayout.LEFT));
			ButtonGroup bg = new ButtonGroup();
			final JRadioButton rbLiteral = new JRadioButton(
					Resource.getString("ConditionDialog.rbLiteral"), _kind == KIND_LITERAL);
			final JRadioButton rbParam = new JRadioButton(
					Resource.getString("ConditionDialog.rbParam"), _kind == KIND_PARAM);
			final JRadioButton rbFree = new JRadioButton(
					Resource.getString("ConditionDialog.rbFree"), _kind == KIND_FREE);
			ActionListener rbListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(e.getSource() == rbLiteral)
						_kind = KIND_LITERAL;
					else if(e.getSource() == rbParam)
						_kind = KIND_PARAM;
					else
						_kind = KIND_FREE;
					calcKind();
				}
			};
			rbLiteral.addActionListener(rbListener);
			rbParam.addActionListener(rbListener);
			rbFree.addActionListener(rbListener);
	
			bg.add(rbLiteral);
			bg.add(rbParam);
			bg.add(rbFree);
			pnlKind.add(rbLiteral);
			pnlKind.add(rbParam);
			pnlKind.add(rbFree);
			
			getContentPane().add(pnlKind, JideBoxLayout.FIX);
			
			_pnlLiteral = new LiteralPanel();
			getContentPane().add(_pnlLiteral, JideBoxLayout.FIX);
			// Each panel is filled only from a condition of its own class, so the others keep
			// their defaults.
			if(cond instanceof LiteralCondition)
				_pnlLiteral.assign((LiteralCondition)cond);
			
			_pnlParam = new ParamPanel();
			getContentPane().add(_pnlParam, JideBoxLayout.FIX);
			if(cond instanceof ParamCondition)
				_pnlParam.assign((ParamCondition)cond);
		}

		getContentPane().add(new JScrollPane(_text), JideBoxLayout.VARY);
		if(cond instanceof FreeFormatCondition)
			_text.setText(((FreeFormatCondition)cond).getText());
		
		_closer = new DialogCloser(this, true, true);
		getContentPane().add(_closer, JideBoxLayout.FIX);
		
		// Runs after both panels are filled so the preview comes from the loaded values; free-text
		// mode leaves the loaded text untouched.
		if(col != null)
			calcKind();
		
		pack();
		setLocationRelativeTo(owner);
	}
	
	/**
	 * Calling the active panel's handler with null regenerates the preview at once, replacing
	 * whatever the text area held.
	 */
	private void calcKind()
	{
		_pnlLiteral.setVisible(_kind == KIND_LITERAL);
		_pnlParam.setVisible(_kind == KIND_PARAM);
		_text.setEnabled(_kind == KIND_FREE);
		
		if(_kind == KIND_LITERAL)
			_pnlLiteral.actionPerformed(null);
		else if(_kind == KIND_PARAM)
			_pnlParam.actionPerformed(null);
	}
	
	/**
	 * Each call creates a fresh condition; in free mode the text area content becomes its text, on
	 * a column that is null when none was given.
	 */
	public Condition getCondition()
	{
		switch(_kind)
		{
		case KIND_LITERAL:
			return _pnlLiteral.createCondition();
		case KIND_PARAM:
			return _pnlParam.createCondition();
		default:
			FreeFormatCondition ret = new FreeFormatCondition(_column);
			ret.setText(_text.getText());
			return ret;
		}
	}
	
	public boolean isOK()
	{
		return _closer.isOK();
	}
	
	private class LiteralPanel extends JPanel
		implements ActionListener
	{
	
		private JComboBox _cmbOp = new JComboBox(OP_ARRAY);
		private JTextField _txtValue = new JTextField(20);
		private JCheckBox _chkQuote =
			new JCheckBox(Resource.getString("ConditionDialog.QuoteValue"), true);
	
		public LiteralPanel()
		{
			setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));
			
			GuiUtil.adjustPreferredSize(_cmbOp);
	
			JPanel pnl1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
			pnl1.add(new JLabel(_column.getName()));
			pnl1.add(_cmbOp);
			pnl1.add(_txtValue);
	
			JPanel pnl2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
			pnl2.add(_chkQuote);
			
			add(pnl1, JideBoxLayout.FIX);
			add(pnl2, JideBoxLayout.FIX);
	
			_cmbOp.addActionListener(this);
			_chkQuote.addActionListener(this);
			
			_txtValue.getDocument().addDocumentListener(
					new TextHandler()
					{
						public void textChanged(String str)
						{
							// Every edit of the value field refreshes the preview, as operator and
							// quote changes do through the listeners above.
							LiteralPanel.this.actionPerformed(null);
						}
					});
		}
		
		public void assign(LiteralCondition c)
		{
			// The operator combo is not editable, so a string absent from OP_ARRAY leaves the
			// current operator selected.
			_cmbOp.setSelectedItem(c.getOpString());
			_txtValue.setText(c.getLiteral());
			_chkQuote.setSelected(c.isQuote());
		}
	
		public Condition createCondition()
		{
			LiteralCondition ret = new LiteralCondition(_column);
			ret.setOp(ColumnCondition.strToOp((String)_cmbOp.getSelectedItem()));
			ret.setLiteral(_txtValue.getText());
			ret.setQuote(_chkQuote.isSelected());
			return ret;
		}
	
		public void actionPerformed(ActionEvent e)
		{
			// Column PRICE, operator >= and value 100 give PRICE >= 100 unquoted and PRICE >=
			// '100' quoted; the value is inserted exactly as typed.
			StringBuffer buf = new StringBuffer();
			buf.append(_column.getName()).append(" ")
				.append(_cmbOp.getSelectedItem()).append(" ");
			if(_chkQuote.isSelected()) buf.append("'");
			buf.append(_txtValue.getText());
			if(_chkQuote.isSelected()) buf.append("'");
			_text.setText(buf.toString());
		}
	}
	
	private class ParamPanel extends JPanel
		implements ActionListener
	{
	
		private JComboBox _cmbOp = new JComboBox(OP_ARRAY);
		private JComboBox _cmbParam = new JComboBox();
	
		public ParamPanel()
		{
			super(new FlowLayout(FlowLayout.LEFT));
			
			GuiUtil.adjustPreferredSize(_cmbOp);
			GuiUtil.adjustPreferredSize(_cmbParam, 80);
			// One parameter name per column of the builder's params table; the combo is editable
			// so a name not in that table can also be typed.
			Table params = _builder.getParams();
			for(int i = 0; i < params.getColumnCount(); i++)
				_cmbParam.addItem(params.getColumn(i).getName());
			_cmbParam.setEditable(true);
	
			add(new JLabel(_column.getName()));
			add(_cmbOp);
			add(_cmbParam);
	
			_cmbOp.addActionListener(this);
			_cmbParam.addActionListener(this);
		}
		
		public void assign(ParamCondition c)
		{
			_cmbOp.setSelectedItem(c.getOpString());
			// The editable combo accepts any stored name, even one missing from the list.
			_cmbParam.setSelectedItem(c.getParamName());
		}
	
		public Condition createCondition()
		{
			ParamCondition ret = new ParamCondition(_column);
			ret.setOp(ColumnCondition.strToOp((String)_cmbOp.getSelectedItem()));
			ret.setParamName((String)_cmbParam.getSelectedItem());
			return ret;
		}
	
		/**
		 * Column ID, operator = and parameter userId give ID = ?userId?; an empty selection gives
		 * ID = ??.
		 */
		public void actionPerformed(ActionEvent e)
		{
			String item = (String)_cmbParam.getSelectedItem();
			if(item == null)
				item = "";
			
			StringBuffer buf = new StringBuffer();
			buf.append(_column.getName()).append(" ")
				.append(_cmbOp.getSelectedItem())
				.append(" ?").append(item).append("?");
			_text.setText(buf.toString());
		}
	}
}
