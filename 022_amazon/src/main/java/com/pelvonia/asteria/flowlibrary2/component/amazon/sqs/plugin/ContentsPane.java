/*
 * Shows a titled two-column table of names and values built from a small XML document. setContents
 * clears the pane, takes the title from the root element's "title" attribute and passes the root's
 * first child to parseTable, which adds one row per element child. The table panel stays hidden
 * until a document with a root element arrives, and clearPane resets the title, the rows and the
 * visibility.
 */
package com.pelvonia.asteria.flowlibrary2.component.amazon.sqs.plugin;

import com.pelvonia.asteria.flowbuilder2.config.UIProfile;
import com.pelvonia.asteria.gui.profile.UserProfile;
import com.pelvonia.asteria.gui.util.ParserUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ContentsPane extends JComponent {
	private static final int BUTTON_SPACING_X = 5;
	private JLabel _infoTitle = null;
	private DefaultTableModel _tableModel = null;
	private JPanel _tablePanel = null;

	public ContentsPane(Context context) {
		super();
		setLayout(new BorderLayout());
		
		//pane
		JPanel basicInfoPanel = new JPanel();
		basicInfoPanel.setLayout(new BoxLayout(basicInfoPanel, BoxLayout.Y_AXIS));
		//table
		_infoTitle = new JLabel("");
		_infoTitle.setFont(new Font( "Serif", Font.BOLD, 16));
		_infoTitle.setHorizontalAlignment(SwingConstants.LEFT);
		_infoTitle.setBorder(new EmptyBorder(0, 10, 0, 0));
		
		JTable table = new JTable();
		List<String> columns = new ArrayList<String>();
		columns.add(context.getString(161));
		columns.add(context.getString(162));
		// Cells are made read-only by overriding isCellEditable; the column headers come from
		// context strings 161 and 162.
		_tableModel = new DefaultTableModel(columns.toArray(new String[columns.size()]), 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		table.setModel(_tableModel);
		table.setDefaultRenderer(Object.class , new DescriptionTableCellRenderer());
		
		JTableHeader jHeader = table.getTableHeader();
		jHeader.setReorderingAllowed(false);
		_tablePanel = new JPanel(new BorderLayout());
		_tablePanel.add(table, BorderLayout.CENTER);
		// The header is added by hand because the table sits inside a panel, and JTable shows its
		// header by itself only when it is the view of a JScrollPane.
		_tablePanel.add(table.getTableHeader(), BorderLayout.NORTH);
		//add
		basicInfoPanel.add(createBox(_infoTitle, true), BorderLayout.NORTH);
		basicInfoPanel.add(_tablePanel, BorderLayout.CENTER);
		
		add(new JScrollPane(basicInfoPanel), BorderLayout.CENTER);
		clearPane();
	}

	public void clearPane() {
		//basic
		_infoTitle.setText("");
		//table
		int rowCount = _tableModel.getRowCount();
		// Removing index 0 once per original row empties the model; removing by i would skip rows
		// as the remaining ones shift up.
		for (int i = 0; i < rowCount; i++) {
			_tableModel.removeRow(0);
		}
		_tablePanel.setVisible(false);
	}

	public void setContents(Document document) {
		clearPane();
		if(document == null){
			return;
		}
		Element contents = document.getDocumentElement();
		if(contents == null){
			return;
		}
		// The root's first child must be an Element holding the rows; a text node there would fail
		// the cast.
		Element table = (Element) contents.getFirstChild();
		_infoTitle.setText(contents.getAttribute( "title" ));
		parseTable(table);
		
	}

	private void parseTable(Element table) {
		_tablePanel.setVisible(true);
		// Non-element children such as whitespace text are skipped; each element adds its tag name
		// and full text content, so <Name>q1</Name> gives the row "Name", "q1".
		Node row = table.getFirstChild();
		for (; row != null; row = row.getNextSibling()) {
			if (row.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Object[] rowData = new Object[2];
			rowData[0] = row.getNodeName();
			rowData[1] = row.getTextContent();
			_tableModel.addRow(rowData);
		}// for end
	}
	
	/**
	 * Lays out the component, a 5-pixel gap, then each extra component followed by its own gap (a
	 * null entry leaves only the gap), and optional glue that pushes everything to the left.
	 */
	private Box createBox(Component component, boolean glue, Component... extraComponents) {
		Box box		= Box.createHorizontalBox();
		Component	c	= null;
		box.add(component);
		box.add(Box.createRigidArea(new Dimension(BUTTON_SPACING_X, 0)));
		if(extraComponents != null) {
			int l	= extraComponents.length;
			for(int i=0;i<l;i++) {
				c	= extraComponents[i];
				if(c != null) {
					box.add(c);
				}
				box.add(Box.createRigidArea(new Dimension(BUTTON_SPACING_X, 0)));
			}
		}
        if(glue) {
        	box.add(Box.createHorizontalGlue());
        }
        return box;
	}
	//テーブルのセルの色分け
	class DescriptionTableCellRenderer extends DefaultTableCellRenderer{
		private Color DEFAULT_BACKGROUND = null;
		DescriptionTableCellRenderer() {
			// default render color.
			UserProfile profile	= UIProfile.getInstance();
			DEFAULT_BACKGROUND  = ParserUtil.strToColor(profile.getString("Inspector.name.background.default"), null);
		}
		public Component getTableCellRendererComponent(JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
			Component comp = super.getTableCellRendererComponent(table, value, isSelected
                       											, hasFocus, row, column);
	
			// Selected cells keep the selection colors set by the default renderer. Unselected
			// cells get the profile color in column 0 and the table background elsewhere. The
			// color must be set on every call because the same renderer component is reused for
			// every cell.
			if ( !isSelected )   {
            
				switch ( column ) {
					case 0:
						comp.setBackground( DEFAULT_BACKGROUND );
						break;
					default:
						comp.setBackground( table.getBackground() );
			            break;
				}
			}
			return comp;
		}
	}//DescriptionTableCellRenderer END
	

}
