/*
 * Shows a floating, draggable panel that reports one mapping execution result: a read-only
 * property inspector for the target object above a two-column table of input and output values.
 * The constructor builds the title label, close button and split pane once and leaves the panel
 * hidden. setItem then fills the title, inspector and table for each target, and the close button
 * hides the panel again through actionPerformed. createItemList turns a MappingResultItem into the
 * table rows: an input group and an output group, each holding its values as children.
 */
package com.pelvonia.asteria.flowbuilder2.execute;

import com.pelvonia.asteria.flowbuilder2.aspect.CloseIcon;
import com.pelvonia.asteria.flowbuilder2.base.BaseObject;
import com.pelvonia.asteria.flowbuilder2.property.inspector.InspectorPane;
import com.pelvonia.asteria.flowbuilder2.resource.UI;
import com.pelvonia.asteria.flowengine2.execute.MappingResultItem;
import com.pelvonia.asteria.gui.img.IconConstants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.UIManager;

public class MappingResultBalloon extends JComponent
	implements ActionListener
{
	private Color borderColor = Color.lightGray;
	/**
	 * Corner arc for the painted outline and also the margin used in every layout constraint, so
	 * changing it moves the children as well as the border.
	 */
	private int round = 4;
	
	private InspectorPane inspector;
	private JTable valueTable;
	
	public MappingResultBalloon()
	{
		this(null);
	}
	
	/**
	 * When no listener is passed, a new DragListener bound to this panel is created. The same
	 * instance receives both click and motion events from the title and from the panel, so a drag
	 * can start on either.
	 */
	public MappingResultBalloon(DragListener draglistener)
	{
		setBackground(UIManager.getColor("Panel.background"));
		setBorderColor(Color.DARK_GRAY);
		// Starts hidden; callers show it after calling setItem.
		setVisible(false);

		// Actual and preferred size are both set, so the panel has a size whether or not its
		// parent lays it out.
		Dimension size = new Dimension(300, 500);
		setSize(size);
		setPreferredSize(size);
		
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		
		// Text starts empty and is filled by setItem. The label must be the first child added,
		// because setItem reads it back as component 0.
		JLabel title = new JLabel("");
		DragListener listener = draglistener == null ? 
				new DragListener(this) : draglistener;
		title.addMouseListener(listener);
		title.addMouseMotionListener(listener);
		addMouseListener(listener);
		addMouseMotionListener(listener);
		
		JButton close = CloseIcon.createCloseButton();
		close.addActionListener(this);
		
		inspector = new InspectorPane();
		
		ItemTableModel model = new ItemTableModel();
		valueTable = new JTable(model);
		MappingCellRenderer renderer = new MappingCellRenderer();
		// Both columns share one renderer instance.
		valueTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
		valueTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
		valueTable.getTableHeader().setReorderingAllowed(false);
		valueTable.setShowVerticalLines(false);
		valueTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		valueTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if(!(e.getSource() instanceof JTable)) return;
				
				// Only a double click acts. Group rows that have children return early, so only
				// leaf values open a value dialog.
				if(e.getClickCount() == 2)
				{
					JTable table = (JTable) e.getSource();
					Point p = e.getPoint();
					Object o = table.getValueAt(table.rowAtPoint(p), table.columnAtPoint(p));
					if(!(o instanceof MappingExpandItem)) return;
					MappingExpandItem item = (MappingExpandItem) o;
					if(item.hasChildren()) return;

					JDialog dlg = MappingExpandItem.createValueDialog(item);
					try
					{
						dlg.setVisible(true);
					}
					finally
					{
						// The dialog is disposed in finally, so it is released even if showing it
						// throws.
						dlg.dispose();
					}
				}
			}
		});
		
		JScrollPane sptab = new JScrollPane(valueTable);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, inspector, sptab);
		// Gives the inspector 55% of the height: 500 * 0.55 = 275 pixels.
		split.setDividerLocation((int) (size.height * 0.55));
		
		add(title);
		add(close);
		add(split);
		
		// The title sits in the top-left corner and the close button in the top-right, each inset
		// by round.
		layout.putConstraint(SpringLayout.WEST , title, round, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.NORTH, title, round, SpringLayout.NORTH, this);
		
		layout.putConstraint(SpringLayout.EAST , close, -round, SpringLayout.EAST, this);
		layout.putConstraint(SpringLayout.NORTH, close, round, SpringLayout.NORTH, this);
		
		// The split pane hangs below the title, so the title's height decides where the inspector
		// and table begin; its other three edges are inset by round.
		layout.putConstraint(SpringLayout.NORTH, split, round, SpringLayout.SOUTH, title);
		layout.putConstraint(SpringLayout.WEST , split, round, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.EAST , split, -round, SpringLayout.EAST, this);
		layout.putConstraint(SpringLayout.SOUTH , split, -round, SpringLayout.SOUTH, this);
	}

	public void setBorderColor(Color c)
	{
		borderColor = c;
	}
	
	public Color getBorderColor()
	{
		return borderColor;
	}
	
	/**
	 * target must be non-null because its name becomes the title. A null result is allowed and
	 * produces placeholder rows. The inspector shows the target's properties but is switched to
	 * non-editable.
	 */
	public void setItem(BaseObject target, MappingResultItem result)
	{
		// component 0 is the title label
		JLabel label = (JLabel) getComponent(0);
		label.setText(target.getName());

		inspector.setPropertyEditable(target);
		inspector.getInspector().setEditable(false);
		((ItemTableModel) valueTable.getModel()).setData(createItemList(result));
	}
	
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		Color old = g.getColor();
		g.setColor(getBackground());
		// Fills the rounded background first, then draws the outline at width-1 and height-1 so
		// the stroke stays inside the bounds. The original colour is restored for the painting
		// that follows.
		g.fillRoundRect(0, 0, getWidth(), getHeight(), round, round);
		g.setColor(borderColor);
		g.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, round, round);
		g.setColor(old);
	}
	
	/**
	 * Only the close button is registered, so any action simply hides the balloon.
	 */
	public void actionPerformed(ActionEvent e)
	{
		setVisible(false);
	}
	
	/**
	 * Two fixed columns, name and value. Cells are never editable, and setValueAt ignores writes,
	 * so the table cannot change the result data.
	 */
	class ItemTableModel extends MappingTableModel
	{
		private final String[] COLUMN_NAMES = {
			UI.LABEL_NAME, UI.LABEL_VALUE
		};
		
		ItemTableModel()
		{
			super(null);
		}
		
		public int getColumnCount()
		{
			return COLUMN_NAMES.length;
		}
		
		public String getColumnName(int c)
		{
			return COLUMN_NAMES[c];
		}
		
		public boolean isCellEditable(int r, int c)
		{
			return false;
		}
		
		public void setValueAt(Object aValue, int row, int column)
		{
			
		}
	}
	
	/**
	 * Always returns two rows: input first, marked as first leaf, then output, marked as last
	 * leaf. For example, an item with inputs a and b and countValues() of 3 with sub-value names y
	 * and x gives input → a, b and output → "1" (holding getValue()), x, y.
	 */
	List<MappingExpandItem> createItemList(MappingResultItem item)
	{
		List<MappingExpandItem> list = new ArrayList<MappingExpandItem>();
		
		MappingExpandItem input = new MappingExpandItem(UI.MAPPING_INPUT);
		input.setIcon(IconConstants.getImageIcon("funcinput16.png"));
		input.setFirstLeaf(true);
		input.setLastLeaf(false);
		
		Icon valueIcon = IconConstants.getImageIcon("funcinput_value16.png");
		int len = 0;
		// A null item and an item with zero inputs both get a single placeholder child, so the
		// input group is never empty.
		if(item == null)
		{
			MappingExpandItem i = new MappingExpandItem(UI.LABEL_NONE2);
			i.setIcon(valueIcon);
			input.addChild(i);
		}
		else
		{
			len = item.countInputs();
			if(len == 0)
			{
				MappingExpandItem i = new MappingExpandItem(UI.LABEL_NONE2);
				i.setIcon(valueIcon);
				input.addChild(i);
			}
			else
			{
				for(int ii=0; ii<len; ii++)
				{
					MappingResultItem ritem = item.getInput(ii);
					MappingExpandItem i = new MappingExpandItem(ritem.getName());
					i.setIcon(valueIcon);
					i.setValue(ritem.getValue());
					i.setCellType(1012);
					input.addChild(i);
				}
			}
		}
		
		MappingExpandItem output = new MappingExpandItem(UI.MAPPING_OUTPUT);
		output.setIcon(IconConstants.getImageIcon("funcoutput16.png"));
		output.setLastLeaf(true);
		
		// The output children use their own icon; the variable is reused from the input section.
		valueIcon = IconConstants.getImageIcon("funcoutput_value16.png");
		MappingExpandItem i = null;
		if(item == null)
		{
			i = new MappingExpandItem(UI.LABEL_NONE2);
			i.setIcon(valueIcon);
			output.addChild(i);
		}
		else
		{
			// The main result value is always the first output child, labelled "1".
			i = new MappingExpandItem("1");
			i.setIcon(valueIcon);
			i.setValue(item.getValue());
			i.setCellType(1012);
			output.addChild(i);
			
			// Named sub-values are listed only when the item reports more than one value.
			if(item.countValues() > 1)
			{
				List<String> names = new ArrayList<String>();
				
				Iterator<String> subNames = item.getSubValueNames();
				while(subNames.hasNext())
				{
					String s = subNames.next();
					names.add(s);
				}
				// Sorting puts the sub-value rows in alphabetical order, whatever order the
				// iterator returned.
				Collections.sort(names);
				len = names.size();
				for(int nn=0; nn<len; nn++)
				{
					String s = names.get(nn);
					i = new MappingExpandItem(s);
					i.setIcon(valueIcon);
					i.setValue(item.getSubValue(s));
					i.setCellType(1012);
					output.addChild(i);
				}
			}
		}
		
		list.add(input);
		list.add(output);

		return list;
	}
}
